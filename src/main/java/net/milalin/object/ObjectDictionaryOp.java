package net.milalin.object;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

/**
 * Operator of ObjectDictionary
 * 
 */
public class ObjectDictionaryOp extends ObjectOp {

	// 语言字典缓存
	private static final Map<String, String> LANGUAGE = new LinkedHashMap<String, String>();

	/**
	 * Creates object operator.
	 * 
	 * @param host
	 *            host.
	 */
	public ObjectDictionaryOp(Host host) {
		super(host);
	}

	/**
	 * Creates session operator.
	 *
	 * @param tokenCode
	 *            Token code
	 * @param clientIp
	 *            client ip address
	 * @param listener
	 *            message listener 消息传递模块
	 */
	public ObjectDictionaryOp(String tokenCode, String clientIp, MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}

	/**
	 * Creates session operator.
	 *
	 * @param tokenCode
	 *            Token code
	 * @param clientIp
	 *            Client ip address
	 * @param parameters
	 *            parameters
	 * @param listener
	 *            message listener 消息传递模块
	 */
	public ObjectDictionaryOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Gets role right. Subclass should override it if necessary.
	 *
	 * @return Right.
	 */
	@Override
	protected int _getRight() {
		// Every caller gets right 1, whatever the session.
		int right = 0;

		right = 1;

		return right;
	}

	/**
	 * Gets object name this class operating.
	 *
	 * @return Object name.
	 */
	@Override
	public String getObjectName() {
		return "ObjectDictionary";
	}

	/**
	 * Gets structure represented by information.
	 *
	 * @param info
	 *            Information.
	 * @return Structure.
	 */
	@Override
	public ObjectStructure getStructure(StringHash info) {
		return getObjectDictionary(info);
	}

	/**
	 * Gets Dictionary represented by information.
	 *
	 * @param info
	 *            Information.
	 * @return Dictionary.
	 */
	public ObjectDictionary getObjectDictionary(StringHash info) {
		// Null info gives null rather than an empty dictionary.
		if (info != null) {
			return new ObjectDictionary(info);
		}
		return null;
	}

	/**
	 * 重写获取对象属性
	 */
	@Override
	public Field getField(TObject tobject, StringHash info, Unit unit, boolean detail) {
		Field field = super.getField(tobject, info, unit, detail);

		// Only the dictionary_language unit is changed; every other field is returned as built by
		// the superclass.
		if (field != null && unit.getName().equals("dictionary_language")) {
			Map<String, String> lan = getLanguageMap();
			if (lan != null && lan.size() > 0) {
				// 增加与编辑时，该字段为下拉
				if ("add".equals(getCommandName()) || "edit".equals(getCommandName())) {
					// Both arrays are filled in the same pass, so selects[i] and shows[i] always
					// pair a key with its name.
					int i = 0;
					String[] selects = new String[lan.size()];
					String[] shows = new String[lan.size()];
					Set<Map.Entry<String, String>> set = lan.entrySet();
					for (Map.Entry<String, String> entry : set) {
						selects[i] = entry.getKey();
						shows[i] = entry.getValue();
						i++;
					}
					field.setSelects(selects);
					field.setShows(shows);
				}

				// A blank value defaults to the current locale's string form. The lookup below
				// then shows that locale's name, or null when the locale is not in the list.
				if (field.getValue().isEmpty()) {
					String defaultLanguage = getLocaleManager().getLocale().toString();
					field.setValue(defaultLanguage);
				}

				if (!field.getValue().isEmpty()) {
					field.setShow(lan.get(field.getValue()));
				}
			}
		}

		return field;
	}

	/**
	 * Builds the language list once and keeps it in the shared static cache for all later calls.
	 * It stays empty, and is rebuilt on the next call, while no locale manager is available. The
	 * map keeps insertion order, so the sorted order below is the order the choices appear in.
	 */
	private Map<String, String> getLanguageMap() {

		synchronized (LANGUAGE) {
		if (LANGUAGE.size() <= 0) {
			LocaleManager localeManager = getLocaleManager();
			if (localeManager != null) {
				// 获取环境支持的语言列表(语言代码／语言名称／国家代码／国家名称)
				String[][] l = localeManager.getValidLocales();

				int len = l.length;
				// 按语言代码、国家代码进行排序
				if (len > 1) {
					int low, high, i;
					low = 0;
					high = len - 1;
					// bubbling sort
					while (low < high) {
						for (i = low; i < high; i++) {
							if (l[i][0].compareTo(l[i + 1][0]) > 0
									|| ((l[i][0].compareTo(l[i + 1][0]) == 0) && (l[i][2].compareTo(l[i + 1][2]) > 0))) {
								String[] tmp = l[i];
								l[i] = l[i + 1];
								l[i + 1] = tmp;
							}
						}
						high--;
						for (i = high; i > low; i--) {
							if (l[i][0].compareTo(l[i - 1][0]) < 0
									|| ((l[i][0].compareTo(l[i - 1][0]) == 0) && (l[i][2].compareTo(l[i - 1][2]) < 0))) {
								String[] tmp = l[i];
								l[i] = l[i - 1];
								l[i - 1] = tmp;
							}
						}
						low++;
					}
				}

				for (int i = 0; i < len; i++) {
					// Rows missing the language code, language name or country code are dropped.
					// The country name is optional.
					if (l[i][0] == null || l[i][0].isEmpty() || l[i][1] == null || l[i][1].isEmpty() || l[i][2] == null || l[i][2].isEmpty()) {
						continue;
					}
					// 保存格式语言ISO代码_国家ISO代码
					String k = l[i][0] + "_" + l[i][2];
					
					// 保存格式语言名称(国家名称)
					String v = l[i][1];
					// Key "en_US" maps to "English(United States)", or just "English" when the
					// country name is blank.
					if (l[i][3] != null && !l[i][3].isEmpty()) {
						v += "(" + l[i][3] + ")";
					}
					
					LANGUAGE.put(k, v);
				}
			}
		}

		return new LinkedHashMap<String, String>(LANGUAGE);
		}
	}

}

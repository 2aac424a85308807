package net.milalin.object;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Operator of ObjectOption
 * 
 */
public class ObjectOptionOp extends ObjectOp {

	/** 页面类型 */
	private static final String KEY_PAGE_INDEX = "indexPage";

	/**
	 * Creates object operator.
	 * 
	 * @param host
	 *            host.
	 */
	public ObjectOptionOp(Host host) {
		super(host);
	}

	/**
	 * Creates session operator.
	 * 
	 * @param tokenCode
	 *            Token code
	 * @param clientIp
	 *            Client IP address
	 * @param listener
	 *            消息传递模块
	 */
	public ObjectOptionOp(String tokenCode, String clientIp, MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}

	/**
	 * Creates session operator.
	 * 
	 * @param tokenCode
	 *            Token code
	 * @param clientIp
	 *            Client IP address
	 * @param parameters
	 *            Parameters
	 * @param listener
	 *            消息传递模块
	 */
	public ObjectOptionOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * 获取角色权限
	 */
	@Override
	protected int _getRight() {
		int right = 0;

		User user = getUser();
		// Only normal users get right 1; anyone else, including no user, gets 0.
		if (user != null && user.isNormalUser(getHost())) {
			right = 1;
		}
		return right;
	}

	/**
	 * Gets object name this class operating.
	 * 
	 * @return Object name.
	 */
	@Override
	public String getObjectName() {
		return ObjectOption.OBJECT;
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
		return getObjectOption(info);
	}

	/**
	 * Gets Option represented by information.
	 * 
	 * @param info
	 *            Information.
	 * @return Option.
	 */
	public ObjectOption getObjectOption(StringHash info) {
		// Unlike the dictionary operator, null info is passed through rather than returning null.
		return new ObjectOption(info);
	}

	/**
	 * Check information and generate realistic information.
	 * 
	 * @param originInfo
	 *            Origin information.
	 * @param checkInfo
	 *            Information to be checked.
	 * @param isAdd
	 *            Whether adding.
	 * @return Information.
	 */
	@Override
	protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		StringHash info = super.checkInfo(originInfo, checkInfo, isAdd);

		if (info != null) {
			int repeatNum = recordExistCheck(originInfo, info, isAdd);
			// A count of -1 means the check could not run, because a key field was missing or the
			// host was down. It is treated like a duplicate, so the save is refused either way.
			if (repeatNum > 0 || repeatNum == -1) {
				foregroundMessage(getLocaleObjectString("message.error.infoIsExist"));
				info = null;
			}
		}

		return info;
	}

	/**
	 * 检查选项是否已经存在
	 * 
	 * @param originInfo
	 *            原始信息
	 * @param info
	 *            信息
	 * @param isAdd
	 *            增加状态
	 * @return 重复记录数，无法检查时为 -1
	 */
	private int recordExistCheck(StringHash originInfo, StringHash info, boolean isAdd) {
		int flag = -1;

		if (originInfo == null || info == null) {
			return flag;
		}

		/** 选项名称 */
		String name = getInfoValue(ObjectOption.FIELD_NAME, info, originInfo);
		/** 对象名称 */
		String objectName = getInfoValue(ObjectOption.FIELD_OBJECTNAME, info, originInfo);
		/** 对象ID */
		String objectId = getInfoValue(ObjectOption.FIELD_OBJECTID, info, originInfo);
		/** 所属人 */
		String owner = getInfoValue(ObjectOption.FIELD_OWNER, info, originInfo);

		// Uniqueness is over the combination of name, target name, target id and owner. All four
		// must be non-empty before any search runs.
		if (name != null && !name.isEmpty() && objectName != null && !objectName.isEmpty() && objectId != null && !objectId.isEmpty() && owner != null
				&& !owner.isEmpty()) {
			Condition condition = new Condition();
			condition.add(ObjectOption.FIELD_NAME, name);
			condition.add(ObjectOption.FIELD_OBJECTNAME, objectName);
			condition.add(ObjectOption.FIELD_OBJECTID, objectId);
			condition.add(ObjectOption.FIELD_OWNER, owner);

			Host host = getHost();
			TObject tobject = getObject();
			if (host != null && host.isAlive() && tobject != null) {
				Object[] objs = host.search(tobject, condition);
				if (objs != null) {
					// When adding, every match counts as a duplicate. When editing, matches with
					// the id being edited are skipped, so saving a record unchanged does not count
					// against itself.
					if (isAdd) {
						// 增加时
						flag = objs.length;
					} else {
						// 修改时
						flag = 0;
						for (int i = 0; i < objs.length; i++) {
							if (objs[i] instanceof StringHash) {
								ObjectOption oc = getObjectOption((StringHash) objs[i]);
								if (oc != null && getObjectId() != oc.getId()) {
									flag += 1;
								}
							}
						}
					}
				}
			}
		}

		return flag;
	}

	/**
	 * Gets object condition for search and list.
	 * 
	 * @param tobject
	 *            Schema object.
	 * @param para
	 *            Parameters.
	 * @return Condition.
	 */
	@Override
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		Condition condition = super.getObjectCondition(tobject, para);
		if (condition == null) {
			condition = new Condition();
		}
		if (condition != null) {
			User user = getUser();

			// 首页列表只显示公共选项与当前用户的选项
			if ("list".equals(getCommandName()) && user != null && DataUtility.StringToBoolean(para.get(KEY_PAGE_INDEX))) {
				String s = "(" + ObjectOption.FIELD_OWNER + "=0)";
				s += " OR " + ("(" + ObjectOption.FIELD_OWNER + "=" + user.getId() + ")");

				condition.addCommand(s);
			}
		}
		return condition;
	}

}

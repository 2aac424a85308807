/*
 * Remote system calls for a logged-in host: listing the valid languages with their labels,
 * switching and reading the host's language, and calling the host's keepAlive. Each method first
 * resolves the host from the token and client IP via getHost, passing the result along. It returns
 * code 401 when no host is found. Otherwise it sets an outcome code and a localized message on the
 * result it returns.
 */
package net.milalin.remoting;

import java.util.Locale;
import java.util.Vector;

import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLinProperties;

public class SystemRemoting extends Remoting {
	public ShowResult getLocalNames(String tokenCode, String clientIp) {
		ShowResult result = new ShowResult();

		Host host = this.getHost(tokenCode, clientIp, result);
		if (host == null) {
			result.setCode(ResultInterface.RESULT_ERROR_UNLOGIN);
			result.appendln("Host is null!");
			return result;
		}

		MilaLinProperties milalinProperties = this.getMilaLin().getXMLProperties();
		if (milalinProperties == null) {
			result.setCode(ResultInterface.RESULT_ERROR_INSIDE);
			result.setMessage(host.getLocaleString("message.resultMessage.error.inside"));
			return result;
		}

		// A null or empty language list is reported as an internal error, not as an empty success.
		Vector<String> language = this.getMilaLin().getLocaleManager().getValidLanguages();
		if (language == null || language.isEmpty()) {
			result.setCode(ResultInterface.RESULT_ERROR_INSIDE);
			result.setMessage(host.getLocaleString("message.resultMessage.error.inside"));
			return result;
		}

		result.setCode(ResultInterface.RESULT_OK);
		result.setMessage(host.getLocaleString("message.resultMessage.ok"));
		
		int length = language.size();
		String[] names = new String[length];
		String[] shows = new String[length];
		// names and shows stay parallel. A null or empty code leaves both slots null, e.g. ["en",
		// "", "fr"] gives names ["en", null, "fr"].
		for (int i = 0; i < length; i++) {
			String l = language.get(i);
			if (l != null && l.length() > 0) {
				
				Locale locale = new Locale(l);
				// A separate LocaleManager is built for each language, and its label is read under
				// key "language." + code, e.g. "language.fr" with a French locale.
				LocaleManager lm = new LocaleManager(milalinProperties, locale);
				
				names[i] = l;
				shows[i] = lm.getString("language." + l);
			}
		}
		result.setNames(names);
		result.setShows(shows);
		
		return result;
	}

	public Result setLanguage(String tokenCode, String clientIp, String language) {
		Result result = new Result();

		Host host = this.getHost(tokenCode, clientIp, result);
		if (host == null) {
			// Unlike the other methods, no text is appended on this path.
			result.setCode(ResultInterface.RESULT_ERROR_UNLOGIN);
			return result;
		}

		// Taken before setLocaleManager runs, so the reply text comes from this manager. When the
		// host had none, no text is added.
		LocaleManager localeManager = host.getLocaleManager();
		boolean flag = host.setLocaleManager(language, result);
		if (flag) {
			result.setCode(ResultInterface.RESULT_OK);
			if (localeManager != null) {
				result.appendln(localeManager.getString("message.resultMessage.ok"));
			}
		} else {
			result.setCode(ResultInterface.RESULT_ERROR_EXECUTE);
			if (localeManager != null) {
				result.appendln(localeManager.getString("message.resultMessage.error.execute"));
			}
		}
		return result;
	}

	public StringResult getLanguage(String tokenCode, String clientIp) {
		StringResult result = new StringResult();

		Host host = this.getHost(tokenCode, clientIp, result);
		if (host == null) {
			result.setCode(ResultInterface.RESULT_ERROR_UNLOGIN);
			result.appendln("Host is null!");
			return result;
		}

		Locale locale = null;
		LocaleManager localeManager = host.getLocaleManager();
		// When the host has no locale manager, the result is returned without a code or message
		// set here.
		if (localeManager != null) {
			locale = localeManager.getLocale();
			if (locale != null) {
				result.setValue(locale.getLanguage());
				result.setCode(ResultInterface.RESULT_OK);
				result.appendln(localeManager.getString("message.resultMessage.ok"));
			} else {
				result.setCode(ResultInterface.RESULT_ERROR_INSIDE);
				result.appendln(localeManager.getString("message.error.hostLocaleNotFound"));
			}
		}
		return result;
	}

	public Result keepAlive(String tokenCode, String clientIp) {
		Result result = new Result();

		Host host = this.getHost(tokenCode, clientIp, result);
		if (host == null) {
			result.setCode(ResultInterface.RESULT_ERROR_UNLOGIN);
			result.appendln("Host is null!");
			return result;
		}

		// A false return from keepAlive is reported as 401, the same code as a missing host.
		boolean flag = host.keepAlive();
		if (flag) {
			result.setCode(ResultInterface.RESULT_OK);
			result.appendln(host.getLocaleString("message.resultMessage.ok"));
		} else {
			result.setCode(ResultInterface.RESULT_ERROR_UNLOGIN);
			result.appendln(host.getLocaleString("message.resultMessage.error.unlogin"));
		}
		return result;
	}
}

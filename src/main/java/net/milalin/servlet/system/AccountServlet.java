/*
 * Guards account requests before handing them to ObjectServlet: a remote object that is not an
 * AccountRm, or an empty action, is answered with code 419 and a localized message. For the getNew
 * and addInfo actions it first derives the site base address from the request and puts it into the
 * parameter hash under domain. It then delegates to the inherited getResult.
 */
package net.milalin.servlet.system;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.milalin.http.Parameters;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Result;
import net.milalin.remoting.ResultInterface;
import net.milalin.remoting.system.AccountRm;
import net.milalin.servlet.ObjectServlet;
import net.milalin.util.StringHash;

public class AccountServlet extends ObjectServlet {

	private static final long serialVersionUID = 5885255712545563264L;

	@Override
	protected ResultInterface getResult(HttpServletRequest request,
			HttpServletResponse response, ObjectRm objectRm, Parameters parameters,
			String tokenCode, String clientIp, String action, InputStream is) {

		ResultInterface result = null;
		if (objectRm != null && (objectRm instanceof AccountRm)) {
			StringHash info = parameters.getParameters();

			// 如果指令为空，退出。
			if (action == null || action.isEmpty()) {
				result = new Result();
				result.setCode(419);
				result.setMessage(getLocaleString("message.servlet.error.actionIsNull"));
				return result;
			}

			if (action.equals("getNew") || action.equals("addInfo")) {
				if (info == null) {
					info = new StringHash();
				}

				StringBuffer requestUrl = request.getRequestURL();
				String servletPath = request.getServletPath();
				if (requestUrl != null && requestUrl.length() > 0
						&& servletPath != null) {
					// For a URL ending in /app/account with servlet path /account, lastIndexOf
					// finds the last /account, so domain becomes the URL up to and ending in /app;
					// domain is set only when the servlet path occurs after the start of the URL.
					int loc = requestUrl.lastIndexOf(servletPath);
					if (loc > 0) {
						info.put("domain", requestUrl.substring(0, loc));
					}
				}
			}

			result = super.getResult(request, response, objectRm, parameters,
					tokenCode, clientIp, action, is);
		} else {
			result = new Result();
			result.setCode(419);
			result.setMessage(getLocaleString("message.servlet.error.objectName"));
		}

		return result;
	}
}

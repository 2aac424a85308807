/*
 * Delegates every request to ObjectServlet and, for setInfo on a UserRm, afterwards refreshes the
 * profile kept in the session's tokenResult. It finds the login host from the token code and the
 * client IP converted to a number, and updates only when the edited record is the logged-in user's
 * own.
 */
package net.milalin.servlet.system;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.remoting.MyInfo;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.ResultInterface;
import net.milalin.remoting.TokenResult;
import net.milalin.remoting.user.UserRm;
import net.milalin.servlet.ObjectServlet;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class UserServlet extends ObjectServlet {

	private static final long serialVersionUID = 5885255712545563264L;

	@Override
	protected ResultInterface getResult(HttpServletRequest request,
			HttpServletResponse response, ObjectRm objectRm, Parameters parameters,
			String tokenCode, String clientIp, String action, InputStream is) {

		ResultInterface result = null;
		// The parent call comes first and its result is returned unchanged; the refresh below runs
		// whether or not that result reports success.
		result = super.getResult(request, response, objectRm, parameters,
				tokenCode, clientIp, action, is);

		//更新我的信息
		if (objectRm != null && (objectRm instanceof UserRm) && action != null
				&& !action.isEmpty()) {
			if (action.equals("setInfo")) {
				HostManager hostManager = getHostManager();
				if (hostManager != null) {
					long ip = DataUtility.IpToLong(clientIp);

					Host host = hostManager.getLoginHost(tokenCode, ip, null);
					if (host != null) {
						User user = host.getUser();
						StringHash info = parameters.getParameters();
						// 用户编辑自己
						if (user != null) {
							// Either my set to true or a user_id equal to the logged-in id selects
							// a self-edit; user 42 sending user_id "42" matches even with my
							// false.
							if (DataUtility.StringToBoolean(info.get("my"))
									|| (user.getId() == DataUtility
											.StringToLong(info.get("user_id")))) {
								TokenResult tokenResult = (TokenResult) HttpUtility
										.GetSessionAttribute(request, "tokenResult");
								if (tokenResult != null) {
									MyInfo myInfo = tokenResult.getMy();
									if (myInfo != null) {
										myInfo.updateUser(host, user);
										// The icon is refreshed only when the request carried a
										// body stream.
										if (is != null) {
											myInfo.updateIcon(host);
										}
										
										tokenResult.setMy(myInfo);
										HttpUtility.SetSessionAttribute(request, "tokenResult", tokenResult);
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}
}

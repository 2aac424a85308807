/*
 * Handles the password-token steps and account activation for AuthorityRm remote objects and
 * passes every other case to ObjectServlet. The getEdit step keeps a password-token in the session
 * so that the later setInfo save can read it, and the save removes it afterwards. An empty action
 * or a remote object of another type goes straight to the parent, as does any branch that leaves
 * result null.
 */
package net.milalin.servlet.system;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.ResultInterface;
import net.milalin.remoting.system.AuthorityRm;
import net.milalin.servlet.ObjectServlet;
import net.milalin.util.StringHash;

/**
 * 用于处理账号权限的主命令处理Servlet
 * */
public class AuthorityServlet extends ObjectServlet {

	private static final long serialVersionUID = -4265830407156091047L;

	@Override
	protected ResultInterface getResult(HttpServletRequest request,
			HttpServletResponse response, ObjectRm objectRemote,
			Parameters parameters, String tokenCode, String clientIp,
			String action, InputStream is) {
		ResultInterface result = null;

		// 如果指令或客户端对象为空，交由父类处理。
		if (action == null || action.isEmpty() || objectRemote == null
				|| !(objectRemote instanceof AuthorityRm))
			return super.getResult(request, response, objectRemote,
					parameters, tokenCode, clientIp, action, is);

		AuthorityRm authorityRemote = (AuthorityRm) objectRemote;

		StringHash info = parameters.getParameters();
		// url-root is added only when a parameter hash exists.
		if (info != null) {
			// 获取根地址
			info.put("url-root", HttpUtility.GetRootURL(request));
		}

		String command = null;
		// getEdit with any command other than password leaves result null and falls through to the
		// parent handler.
		if (action.equals("getEdit")) { // 编辑查询
			command = parameters.getParameter("command");

			// 密码重置令牌不存在时采用空字符串。
			if ("password".equals(command)) {
				// 填入会话的验证编码
				String token = (String) HttpUtility.GetSessionAttribute(request,
						"password-token");
				// The form step takes the password token (a type-129 user token, AuthorityOp.getUser)
				// from the request into the session, where the save reads it once.
				if (token == null) {
					token = parameters.getParameter("password-token");
					HttpUtility.SetSessionAttribute(request, "password-token", token);
				}
				// A missing token is sent as "", so the remote side always receives the
				// password-token key.
				if (token == null) {
					token = "";
				}
				info.put("password-token", token);
				result = objectRemote.getEdit(tokenCode, clientIp, info);
			}
		} else if (action.equals("setInfo")) { // 添加或修改保存
			command = parameters.getParameter("command");

			// 密码重置保存
			if ("password".equals(command)) {
				String token = (String) HttpUtility.GetSessionAttribute(request,
						"password-token");
				if (token == null) {
					token = "";
				}
				info.put("password-token", token);

				// The session token is removed right after the remote save whatever its result, so
				// a second save in the same session sends "" unless a later getEdit stores a token
				// again from the request.
				result = objectRemote.setInfo(tokenCode, clientIp, info, is);
				// 保存后消除会话的验证编码。
				HttpUtility.RemoveSessionAttribute(request, "password-token");
			}
		} else if (action.equals("active")) { // 激活账号
			// active bypasses the command check and calls the AuthorityRm-specific method with the
			// full parameter hash.
			result = authorityRemote.active(tokenCode, clientIp, info);
		}

		// Null here means no branch above produced a result, including setInfo with a command
		// other than password.
		if (result == null)
			result = super.getResult(request, response, objectRemote,
					parameters, tokenCode, clientIp, action, is);

		return result;
	}
}

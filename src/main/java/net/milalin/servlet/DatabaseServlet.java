/*
 * Serves database administration actions: action() maps backup, restore, getLoginCounts,
 * removeLoginCount and clearLoginCount to the DatabaseRemoting method of the same name and returns
 * its Result as JSON. Each call receives the caller's token code, remote address and full
 * parameter map; an empty or unknown action yields code 419.
 */
package net.milalin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.Parameters;
import net.milalin.remoting.DatabaseRemoting;
import net.milalin.remoting.Result;
import net.milalin.system.Token;
import net.milalin.util.StringHash;

public class DatabaseServlet extends AbstractServlet
{
	private static final long serialVersionUID = -4681609081944713236L;

	/**
	 * 子类实现的方法，用于处理具体action信息
	 */
	@Override
	protected JSONObject action(HttpServletRequest request, HttpServletResponse response, Parameters parameters, String action)
	{
		// Any missing input returns null rather than an error JSON, so callers must handle a null
		// reply.
		if (request == null || response == null || parameters == null)
		{//没有设置request,response或parameters
			return	null;
		}

		JSONObject	json = null;
		if (action == null || action.isEmpty())
		{//操作为空
			json = new JSONObject();
			json.accumulate("code", 419);
			json.accumulate("message", this.getLocaleString("message.servlet.error.actionIsNull"));
		}
		else
		{//操作不为空
			Result						result = null;
			DatabaseRemoting	databaseRm = new DatabaseRemoting();
			String						tokenCode = null;
			// A missing token is not rejected here; tokenCode stays null and is forwarded, leaving
			// the access decision to DatabaseRemoting.
			Token							token = this.getToken(request, response);
			if (token != null)
			{//TOKEN不为空
				tokenCode = token.getTokenCode();
			}
			// The raw socket address is used here, whereas LoginServlet resolves the client
			// through HttpUtility.GetGuestIp.
			String	clientIp = request.getRemoteAddr();
			StringHash	info = parameters.getParameters();

			if (action.equals("backup"))
			{//执行备份
				result = databaseRm.backup(tokenCode, clientIp, info);
			}
			else if (action.equals("restore"))
			{
				result = databaseRm.restore(tokenCode, clientIp, info);
			}
			else if (action.equals("getLoginCounts"))
			{//获取登录次数记录
				result = databaseRm.getLoginCounts(tokenCode, clientIp, info);
			}
			else if (action.equals("removeLoginCount"))
			{//移除登录次数记录
				result = databaseRm.removeLoginCount(tokenCode, clientIp, info);
			}
			else if (action.equals("clearLoginCount"))
			{//清空登录次数记录
				result = databaseRm.clearLoginCount(tokenCode, clientIp, info);
			}
			else
			{//不支持的操作
				json = new JSONObject();
				json.accumulate("code", 419);
				json.accumulate("message", this.getLocaleString("message.servlet.error.actionNotSupport"));
			}
			// For a supported action a null Result leaves json null; for an unsupported one result
			// was never set, so the 419 reply survives this check.
			if (result != null)
			{//结果不为空
				json = result.toJSON();
			}
		}

		return	json;
	}

}

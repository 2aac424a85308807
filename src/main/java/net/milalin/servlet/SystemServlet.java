/*
 * Handles system-level requests in two layers. doAction intercepts the agent action and relays a
 * POST to another URL, returning the reply text, while every other action goes to the parent's
 * doAction. action dispatches the remaining action names to a fresh SystemRm, passing each the
 * caller's token code (null without a token), the remote address and all request parameters, then
 * converts the Result to JSON. Unknown or empty actions answer code 419 with a localized message.
 */
package net.milalin.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.http.MultipartParameters;
import net.milalin.http.Parameters;
import net.milalin.remoting.Result;
import net.milalin.remoting.SystemRm;
import net.milalin.system.Token;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SystemServlet extends AbstractServlet
{

	private static final long serialVersionUID = -4681609081944713236L;
	private static final String ACTION_AGENT = "agent";
	private static final String ACTION_GET_OBJECTNAMES = "getObjectNames";
	private static final String ACTION_GET_SERVER_TIME = "getServerTime";
	private static final String ACTION_GET_AUTH_URL = "getAuthUrl";
	private static final String ACTION_UPLOAD_TEMP_FILE = "uploadTempFile";
	private static final String ACTION_CLEAR_CACHE = "clearCache";
	public static final String KEY_REDIRECT_URL = "redirect-url";
	public static final String KEY_REDIRECT_PARAM = "redirect-param";

	@Override
	protected String doAction(HttpServletRequest request, HttpServletResponse response, Parameters parameters,
			String action) throws ServletException, IOException
	{
		String result = null;
		// For agent, redirect-url names the target; without it the reply is the localized
		// parameter-error text instead of a relayed response.
		if (ACTION_AGENT.equals(action))
		{
			String url = parameters.getParameter(KEY_REDIRECT_URL);
			if (url != null && !url.isEmpty())
			{
				String params = parameters.getParameter(KEY_REDIRECT_PARAM);
				// When redirect-param is absent, the parameters come from getHtmlParameter with
				// the action and redirect-url names; either way they are parsed by StringToInfo
				// with & as the separator.
				if (params == null)
				{
					params = parameters.getHtmlParameter("action", KEY_REDIRECT_URL);
				}
				StringHash p = DataUtility.StringToInfo(params, "&");
				// the values are URL-encoded and the POST encodes them again, so they are decoded once here
				if (p != null)
					for (Map.Entry<String, String> entry : p.entrySet())
						entry.setValue(URLDecoder.decode(entry.getValue(), parameters.getCharset()));
				// The decoded pairs are posted to the target URL, and the returned string becomes
				// this servlet's reply.
				result = HttpUtility.VisitUrlWithPost(null, url, p, null, null, null, null, null);
			}
			else
			{
				result = this.getLocaleString("message.resultMessage.error.param");
			}
		}
		else
		{
			result = super.doAction(request, response, parameters, action);
		}
		return result;
	}

	@Override
	protected JSONObject action(HttpServletRequest request, HttpServletResponse response, Parameters parameters,
			String action)
	{
		// If any of request, response or parameters is null, the method returns null rather than
		// an error JSON.
		if (request != null && response != null && parameters != null)
		{
			JSONObject json = null;
			if (action != null && !action.isEmpty())
			{
				Result result = null;
				SystemRm systemRm = new SystemRm();
				String tokenCode = null;
				Token token = this.getToken(request, response);
				if (token != null)
				{
					tokenCode = token.getTokenCode();
				}
				String clientIp = request.getRemoteAddr();
				StringHash info = parameters.getParameters();
				if (action.equals(ACTION_GET_SERVER_TIME))
				{
					result = systemRm.getServerTime(tokenCode, clientIp);
				}
				else if (action.equals(ACTION_GET_AUTH_URL))
				{
					result = systemRm.getAuthUrl(tokenCode, clientIp, info);
				}
				else if (action.equals(ACTION_GET_OBJECTNAMES))
				{
					result = systemRm.getObjectNames(tokenCode, clientIp, info);
				}
				else if (action.equals("getCommandItems"))
				{
					result = systemRm.getCommandItems(tokenCode, clientIp, info);
				}
				else if (action.equals("getList"))
				{
					result = systemRm.getList(tokenCode, clientIp, info);
				}
				else if (action.equals(ACTION_UPLOAD_TEMP_FILE))
				{
					// The upload stream is taken only from multipart requests that name it: the
					// input-stream parameter holds the key under which MultipartParameters keeps
					// the stream. Otherwise uploadTempFile receives a null stream. The cast relies
					// on multipart requests being parsed into MultipartParameters.
					InputStream is = null;
					if (ServletFileUpload.isMultipartContent(request))
					{
						String isKey = parameters.getParameter("input-stream");
						if (isKey != null)
						{
							is = ((MultipartParameters) parameters).getInputStream(isKey);
						}
					}
					result = systemRm.uploadTempFile(tokenCode, clientIp, info, is);
				}
				else if (action.equals(ACTION_CLEAR_CACHE))
				{
					result = systemRm.clearCache(tokenCode, clientIp, info);
				}
				else
				{
					// Unsupported actions build the 419 JSON directly because no Result exists;
					// result stays null, so the check below leaves this JSON in place.
					json = new JSONObject();
					json.accumulate("code", 419);
					json.accumulate("message", this.getLocaleString("message.servlet.error.actionNotSupport"));
				}
				if (result != null)
				{
					json = result.toJSON();
				}
			}
			else
			{
				json = new JSONObject();
				json.accumulate("code", 419);
				json.accumulate("message", this.getLocaleString("message.servlet.error.actionIsNull"));
			}
			return json;
		}
		return null;
	}

}

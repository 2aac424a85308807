/*
 * Adds an apply action for accredit users on top of the generic object servlet. When the remoting
 * object is an AccreditUserRm, apply gathers its parameters, merges them into the request's
 * parameters together with the site's root URL, and calls apply. Any other action, or an objectRm
 * of another type, falls back to the parent's getResult.
 */
package net.milalin.servlet.accredit;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Result;
import net.milalin.remoting.ResultInterface;
import net.milalin.remoting.accredit.AccreditUserRm;
import net.milalin.servlet.ObjectServlet;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class AccreditUserServlet extends ObjectServlet
{

	private static final long serialVersionUID = -4265830407156091047L;
	public static final String SESSION_APPLY = "session-apply";

	@Override
	protected ResultInterface getResult(HttpServletRequest request, HttpServletResponse response, ObjectRm objectRm,
			Parameters parameters, String tokenCode, String clientIp, String action, InputStream is)
	{
		ResultInterface result = null;
		if (action != null && !action.isEmpty() && objectRm != null && objectRm instanceof AccreditUserRm)
		{
			AccreditUserRm accreditUserRm = (AccreditUserRm) objectRm;
			StringHash info = parameters.getParameters();
			// A missing parameter map is replaced by an empty one so the apply parameters and
			// url-root can still be added.
			if(info == null)
			{
				info = new StringHash();
			}
			if(action.equals("apply"))
			{
				// Parameters stored in the session under session-apply take precedence over the
				// query string.
				String applyParams = (String) HttpUtility.GetSessionAttribute(request, SESSION_APPLY);
				// Without stored apply parameters, the apply link's own query string ("a=b&c=d": the client_token,
				// host_user_token and client_user_tokens of the client that sends its user here) carries them.
				if (applyParams == null)
				{
					applyParams = request.getQueryString();
				}
				if (applyParams != null && !applyParams.isEmpty())
				{
					StringHash p = DataUtility.StringToInfo(applyParams, "&");
					if (info != null)
					{
						// The parsed pairs, plus url-root taken from the request's root URL, are
						// added to the request parameters that are passed on to apply.
						info.putAll(p);
					}
					info.put("url-root", HttpUtility.GetRootURL(request));
					result = accreditUserRm.apply(tokenCode, clientIp, info);//申请权限
				}
				else
				{
					result = new Result();
					result.setCode(419);
					result.setMessage(this.getLocaleString("message.NoRight"));// no right
				}
			}
		}
		if(result == null)
		{
			result = super.getResult(request, response, objectRm, parameters, tokenCode, clientIp, action, is);
		}
		return result;
	}

}

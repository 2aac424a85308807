/*
 * Runs a two-step OAuth binding between a provider account and a local user, and the two steps
 * must run in the same session. getRequest asks the provider bind for an authorization URL, saves
 * the caller's callback-url, the client type and a request token and secret in the session, then
 * redirects to that URL. getAccess, also the default action, passes those saved values to the bind
 * for an access token. It then updates a stored Authority, adds one for the signed-in user, or
 * creates or updates a User. A visitor who was not signed in is then logged in, and the result
 * ends with a redirect to the saved callback URL if it points at this server.
 */
package net.milalin.servlet.bind;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.bind.BindFactory;
import net.milalin.bind.MilaLinBind;
import net.milalin.bind.OAuthBind;
import net.milalin.database.Condition;
import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.object.TObject;
import net.milalin.remoting.LoginRemoting;
import net.milalin.remoting.MyInfo;
import net.milalin.remoting.TokenResult;
import net.milalin.servlet.AbstractServlet;
import net.milalin.system.Authority;
import net.milalin.system.AuthorityOp;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.system.UserOp;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class BindServlet extends AbstractServlet {
	private static final long serialVersionUID = -2390567040258830687L;
	public static final String ACTION_GET_REQUEST = "getRequest";
	public static final String ACTION_GET_ACCESS = "getAccess";

	public static final String KEY_TYPE = "type";

	@Override
	@SuppressWarnings("unchecked")
	protected JSONObject action(HttpServletRequest request, HttpServletResponse response, 
									Parameters parameters, String action) {
		// Returns null without writing anything when request, parameters or host is missing.
		// Otherwise it returns code 419 for an unknown action, 417 for an unresolved client, or
		// the chosen step's result.
		JSONObject json = null;
		if(request != null && parameters != null) {
			Host host = getHost(request, response);
			if(host != null) {
				// The type falls back to the session value saved by getRequest, so a second-step
				// request that lacks this parameter still resolves the same client.
				String code = getParameter(request, parameters, KEY_TYPE);
				Client client = Client.GetCategoryClient(host, 2, code);
				if(client != null) {
					// An empty action runs the second step.
					if(action == null || action.isEmpty()) action = ACTION_GET_ACCESS;
					if(action.equals(ACTION_GET_REQUEST)) {
						json = getRequest(request, response, parameters, host, client);
					} else if(action.equals(ACTION_GET_ACCESS)) {
						json = getAccess(request, response, parameters, host, client);
					} else {
						json = new JSONObject();
						json.put("code", 419);
						json.put("message", getLocaleString("message.servlet.error.actionNotSupport"));
					}
				} else {//if(client != null)
					json = new JSONObject();
					json.put("code", 417);
					json.put("message", getLocaleString("message.error.invalidClient"));
				}
			}
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private JSONObject getRequest(HttpServletRequest request, HttpServletResponse response, Parameters parameters, 
							Host host, Client client) {
		JSONObject json = null;
		// The bind is chosen by the client code; an unknown code gives code 417 with the
		// invalid-client message.
		OAuthBind bind = BindFactory.GetOAuthBind(client.getCode());
		if(bind != null) {
			StringHash p = new StringHash();
			// The bind gets this servlet's own URL as callback-url. The caller's callback-url
			// parameter is kept in the session separately, for the final redirect.
			p.put("callback-url", request.getRequestURL().toString());
			p.put(MilaLinBind.PARA_ROOT_URL, HttpUtility.GetRootURL(request));
			StringHash req = bind.getRequest(host, client, p);
            if(req != null) {
				String url = req.get("url");
				if(url != null && !url.isEmpty()) {
					// All four session values are set before the redirect because getAccess reads
					// them back: the type finds the client again, the token and secret go to the
					// bind, and the callback URL is used at the end.
					HttpUtility.SetSessionAttribute(request, "callback-url", parameters.getParameter("callback-url"));
					HttpUtility.SetSessionAttribute(request, KEY_TYPE, client.getCode());
					HttpUtility.SetSessionAttribute(request, "token-code", req.get("token-code"));
					HttpUtility.SetSessionAttribute(request, "token-secret", req.get("token-secret"));
					// After a sent redirect json stays null. A redirect failure returns code 417
					// and logs the URL and the exception message through host.backgroundMessage.
					try {
						response.sendRedirect(url);
					} catch(IOException e) {
						json = new JSONObject();
						json.put("code", 417);
						if(e != null) json.put("message", "send redirect url error!");
						StringBuilder error = new StringBuilder();
						error.append("IOException when send redirect url![url=");
						error.append(url);
						error.append("] - ");
						if(e != null) error.append(e.getMessage());
						host.backgroundMessage(3, error.toString(), 1);
					}
				} else {//if(url != null && !url.isEmpty())
					json = new JSONObject();
					json.put("code", 417);
					json.put("message", getLocaleString("message.error.urlIsNull"));
				}
			} else {//if(req != null)
				// A null reply from the bind is reported with the message the host has pending.
				json = new JSONObject();
				json.put("code", 417);
				json.put("message", host.getForegroundMessage(true));
			}
		} else {//if(bind != null)
           	json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.invalidClient"));
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private JSONObject getAccess(HttpServletRequest request, HttpServletResponse response, Parameters parameters, 
							Host host, Client client) {
		JSONObject json = null;
		OAuthBind bind = BindFactory.GetOAuthBind(client.getCode());
		if(bind != null) {
			// The bind gets every request parameter plus this servlet's URL, the site root and the
			// request token and secret saved by getRequest; those two are null if getRequest did
			// not run in this session.
			StringHash p = parameters.getParameters();
			if(p == null) p = new StringHash();
			p.put("callback-url", request.getRequestURL().toString());
			p.put(MilaLinBind.PARA_ROOT_URL, HttpUtility.GetRootURL(request));
			p.put("token-code", (String)HttpUtility.GetSessionAttribute(request, "token-code"));
			p.put("token-secret", (String)HttpUtility.GetSessionAttribute(request, "token-secret"));
			StringHash access = bind.getAccess(host, client, p);
            if(access != null) {
                // The callback URL is read before the four session attributes are removed. They
                // are cleared as soon as the bind answers, even if a later step fails.
                String callbackURL = (String)HttpUtility.GetSessionAttribute(request, "callback-url");
                HttpUtility.RemoveSessionAttribute(request, KEY_TYPE);
                HttpUtility.RemoveSessionAttribute(request, "token-code");
                HttpUtility.RemoveSessionAttribute(request, "token-secret");
                HttpUtility.RemoveSessionAttribute(request, "callback-url");
				String tokenCode = access.get("token-code");
				String tokenSecret = access.get("token-secret");
				if(tokenCode != null && !tokenCode.isEmpty()) {
					boolean flag = false;
					User user = host.getUser();
					// An Authority already owned by a different signed-in user is refused with a
					// message; otherwise it is updated. With no Authority, a signed-in user gets a
					// new one, and a visitor who is not signed in gets a User created or updated
					// for the token.
					Authority authority = getAuthority(host, tokenCode, tokenSecret, client);
					if(authority != null) {
						if(user != null) {
							if(user.getId() != authority.getUserId()) {
								String msg = getLocaleObjectString("Authority", "message.error.hasAuthorityByOther");
								host.foregroundMessage(msg);
							} else {
								flag = true;
							}
						} else {
							flag = true;
						}
						if(flag) {
							flag = setAuthority(host, authority, tokenCode, tokenSecret, access, client);
						}
					} else {//if(authority != null)
						if(user != null) {
							flag = addAuthority(host, tokenCode, tokenSecret, access, user, client);
						} else {
							flag = setUser(host, access, client);
						}
					}
					// Only a visitor who was not signed in is logged in here. flag is reset first,
					// so a null or non-zero TokenResult fails the request; for a non-zero code the
					// login message is shown.
					if(flag && user == null) {
						flag = false;
						TokenResult tokenResult = bindLogin(request, response, parameters, access, client);
						if(tokenResult != null) {
							if(tokenResult.getCode() == 0) {
								HttpUtility.SetSessionAttribute(request, "tokenResult", tokenResult);
								flag = true;
							} else {
								host.foregroundMessage(tokenResult.getMessage());
							}
						}
					}
					if(flag) {
						// The saved callback URL is followed only when isLocalUrl accepts it.
						// Otherwise, or when none was saved, JSON code 0 with the ok message is
						// returned.
						if(callbackURL != null && isLocalUrl(request, callbackURL)) {
							try {
								response.sendRedirect(callbackURL);
							} catch(IOException e) {
								json = new JSONObject();
								json.put("code", 417);
								if(e != null) json.put("message", "send redirect url error!");
								StringBuilder error = new StringBuilder();
								error.append("IOException when send redirect url![url=");
								error.append(callbackURL);
								error.append("] - ");
								if(e != null) error.append(e.getMessage());
								host.backgroundMessage(3, error.toString(), 1);
							}
						} else {
							json = new JSONObject();
							json.put("code", 0);
							json.put("message", getLocaleString("message.resultMessage.ok"));
						}
					} else {
						json = new JSONObject();
						json.put("code", 417);
						// Prefers the message an earlier step reported through
						// host.foregroundMessage and falls back to the generic execute-error text.
						String msg = host.getForegroundMessage(true);
						if(msg == null) {
							msg = getLocaleString("message.resultMessage.error.execute");
						}
						json.put("message", msg);
					}
				} else {// if(tokenCode != null && !tokenCode.isEmpty())
					json = new JSONObject();
					json.put("code", 417);
					json.put("message", host.getForegroundMessage(true));
				}				
			} else {// if(access != null)
				json = new JSONObject();
				json.put("code", 417);
				json.put("message", host.getForegroundMessage(true));
			}
		} else {// if(bind != null)
			json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.invalidClient"));
		}
		return json;
	}

	/**
	 * Writes only when the provider sends a non-empty user-name that differs from the stored name,
	 * and then saves the new name, token and secret together. If the stored and provider names are
	 * both "Ann", nothing is written and true is returned.
	 */
	private boolean setAuthority(Host host, Authority authority, String tokenCode, String tokenSecret, StringHash access, Client client) {
		boolean flag = true;
		String userName = access.get("user-name");
		if(userName != null && !userName.isEmpty() && !userName.equals(authority.getName())) {//更新用户名称
			AuthorityOp authorityOp = new AuthorityOp(host);
			authorityOp.setCommand("edit");
			StringHash parameters = new StringHash();
			parameters.put("authority_id", authority.getId());
			authorityOp.setParameters(parameters);			
			StringHash info = new StringHash();
			info.put("authority_name", userName);
			info.put("authority_token", tokenCode);
			info.put("authority_tokenSecret", tokenSecret);
			flag = authorityOp.setInfo(info);
		}
		return flag;
	}

	/**
	 * Builds a new Authority for the client and the signed-in user from the operation's initial
	 * info. The name is the provider user-name, or the user's own name when that is empty. Returns
	 * true only when addInfo yields a non-zero id; a null initial info returns false.
	 */
	private boolean addAuthority(Host host, String tokenCode, String tokenSecret, StringHash access, User user, Client client) {
		boolean flag = false;
		AuthorityOp authorityOp = new AuthorityOp(host);
		authorityOp.setCommand("add");
		StringHash parameters = new StringHash();
		parameters.put("client_id", client.getId());
		parameters.put("user_id", user.getId());
		authorityOp.setParameters(parameters);
		StringHash info = authorityOp.getInitInfo();
        if(info != null) {
			String userName = access.get("user-name");
			if(userName == null || userName.isEmpty()) {
				userName = user.getName();
			}
			info.put("authority_name", userName);
			info.put("authority_type", 143);
			info.put("authority_status", 10);
			info.put("authority_token", tokenCode);
			info.put("authority_tokenSecret", tokenSecret);
			long aid = authorityOp.addInfo(info);
			if(aid != 0) flag = true;
		}
		return flag;
	}

    /**
     * Returns the first non-null row for this client whose token matches. Token and secret are
     * passed through host.passwordEncode for their fields before they are compared. With no
     * secret, the raw condition accepts a secret that is NULL or empty. Returns null when the
     * Authority object is unavailable or nothing matches.
     */
    private Authority getAuthority(Host host, String tokenCode, String tokenSecret, Client client) {
        TObject tobject = host.getObject("Authority");
        if(tobject == null) return null;
        Condition condition = new Condition();
        condition.add("authority_client", client.getId());
        tokenCode = host.passwordEncode(tobject, "authority_token", tokenCode);
        condition.add("authority_token", tokenCode);
        if(tokenSecret != null && !tokenSecret.isEmpty()) {
			tokenSecret = host.passwordEncode(tobject, "authority_tokenSecret", tokenSecret);
        	condition.add("authority_tokenSecret", tokenSecret);
		} else {
			StringBuilder sql = new StringBuilder();
			sql.append("authority_tokenSecret").append(" IS NULL");
			sql.append(" OR ");
			sql.append("authority_tokenSecret").append("=''");
			condition.addCommand(sql.toString());
		}
		condition.setCount(1);
		Authority authority = null;
        Object[] obs = host.search(tobject, condition);
        if(obs != null && obs.length > 0) {
            for(int i = 0; i < obs.length; i++) {
                if(obs[i] != null) {
                    authority = new Authority((StringHash)obs[i]);
                    break;
                }
            }
        }
        return authority;
    }

	/**
	 * Returns false when access has no token code. Otherwise it adds a User from the initial info
	 * or edits the found one. Add falls back to a localized anonymous name; edit keeps the stored
	 * name when the provider gives none.
	 */
	private boolean setUser(Host host, StringHash access, Client client) {
		String tokenCode = access.get("token-code");
		if(tokenCode != null && !tokenCode.isEmpty()) {
			boolean flag = false;
			String tokenSecret = access.get("token-secret");
			String userName = access.get("user-name");
			int sex = DataUtility.StringToInt(access.get("user_sex"));
			long birthday = DataUtility.StringToLong(access.get("user_birthday"));
			UserOp userOp = new UserOp(host);
			long uid = getUserId(host, tokenCode, tokenSecret, client);
			if(uid == 0) {//没有绑定帐号
				userOp.setCommand("add");
				StringHash parameters = new StringHash();
				parameters.put("client_id", client.getId());
				userOp.setParameters(parameters);
				StringHash info = userOp.getInitInfo();
				if(info != null) {
					info.put("user_token", tokenCode);
					info.put("user_tokenSecret", tokenSecret);
					if(userName == null || userName.isEmpty()) {
						userName = getLocaleObjectString("User", "message.anonymous");
					} 
					info.put("user_name", userName);
					// Sex is written only when it converts to 0 or more, and birthday only when
					// above 0. Other values leave the initial value on add and the stored value on
					// edit.
					if(sex >= 0) info.put("user_sex", sex);
					if(birthday > 0) info.put("user_birthday", birthday);
					uid = userOp.addInfo(info);
					if(uid != 0) flag = true;
				}
			} else {//已绑定帐号
				userOp.setCommand("edit");
				StringHash parameters = new StringHash();
				parameters.put("user_id", uid);
				userOp.setParameters(parameters);
				StringHash info = new StringHash();
				if(info != null) {
					info.put("user_token", tokenCode);
					info.put("user_tokenSecret", tokenSecret);
					if(userName != null && !userName.isEmpty()) {
						info.put("user_name", userName);
					}
					if(sex >= 0) info.put("user_sex", sex);
					if(birthday > 0) info.put("user_birthday", birthday);
					flag = userOp.setInfo(info);
				}
			}
			return flag;
		}
		return false;
	}

	/**
	 * Uses the same matching as getAuthority on the User object: encoded token, then an encoded
	 * secret or a NULL-or-empty secret, then the first non-null row. Returns 0 when the object is
	 * missing or nothing matches, and setUser then adds a new user.
	 */
	private long getUserId(Host host, String tokenCode, String tokenSecret, Client client) {
		TObject tobject = host.getObject("User");
		if(tobject == null) return 0;
		Condition condition = new Condition();
		condition.add("user_client", client.getId());
		condition.add("user_token", host.passwordEncode(tobject, "user_token", tokenCode));
		if(tokenSecret != null && !tokenSecret.isEmpty()) {
			tokenSecret = host.passwordEncode(tobject, "user_tokenSecret", tokenSecret);
        	condition.add("user_tokenSecret", tokenSecret);
		} else {
			StringBuilder sql = new StringBuilder();
			sql.append("user_tokenSecret").append(" IS NULL");
			sql.append(" OR ");
			sql.append("user_tokenSecret").append("=''");
			condition.addCommand(sql.toString());
		}
		condition.setCount(1);
		long uid = 0;
		Object[] obs = host.search(tobject, condition);
		if(obs != null && obs.length > 0) {
			for(int i = 0; i < obs.length; i++) {
				if(obs[i] != null) {
					uid = DataUtility.StringToLong(((StringHash)obs[i]).get("user_id"));
					break;
				}
			}
		}
		return uid;
	}

	/**
	 * Calls LoginRemoting.bindLogin with the client's token code, the provider token, the language
	 * from getLanguage, the visitor's guest info and IP, and the online parameter converted to
	 * int.
	 */
	private TokenResult bindLogin(HttpServletRequest request, HttpServletResponse response, Parameters parameters, StringHash access, Client client) {
		TokenResult result = null;
		LoginRemoting loginRm = new LoginRemoting();
		String tokenCode = access.get("token-code");
		String language = getLanguage(request, response);
		String clientOS = HttpUtility.GetGuestInfo(request);
		String clientIp = HttpUtility.GetGuestIp(request);
		int online = DataUtility.StringToInt(parameters.getParameter("online"));
		result = loginRm.bindLogin(client.getTokenCode(), tokenCode, language, clientOS, clientIp, online);
		return result;
	}

	/**
	 * A URL with no scheme, or with http or https, can pass. Without an authority it passes only
	 * when there is also no scheme, so "/home" is accepted. With an authority, including a value
	 * that begins with two slashes, its host must equal the request's server name, ignoring case.
	 * Unparsable strings return false.
	 */
	private boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if(scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return false;
			if(uri.getRawAuthority() == null) return scheme == null;
			String host = uri.getHost();
			return host != null && host.equalsIgnoreCase(request.getServerName());
		} catch(URISyntaxException e) {
			return false;
		}
	}

	/**
	 * A null or empty request parameter falls back to the session attribute of the same name.
	 */
	private String getParameter(HttpServletRequest request, Parameters parameters, String key) {
		String value = parameters.getParameter(key);
		if(value == null || value.isEmpty()) {
			value = (String)HttpUtility.GetSessionAttribute(request, key);
		}
		return value;
	}

	/**
	 * Tries the language cookie first, then the session TokenResult's info, then the locale
	 * manager, with "zh" when the locale yields no language. A value found this way is written
	 * back as a cookie, so later calls take it from the cookie.
	 */
	private String getLanguage(HttpServletRequest request, HttpServletResponse response) {
		String language = null;
		
		MilaLin milalin = getMilaLin();
		if(milalin != null) {
			language = HttpUtility.GetCookieValueWithDecode(request, milalin, "language");
		}
		if(language == null) {
			TokenResult tokenResult = (TokenResult)HttpUtility.GetSessionAttribute(request, "tokenResult");
			if(tokenResult != null) {
				MyInfo myInfo = tokenResult.getMy();
				if(myInfo != null) {
					language = myInfo.getLanguage();
				}
			}
			if(language == null && milalin != null) {				
				LocaleManager localeManager = milalin.getLocaleManager();
				if(localeManager != null) {
					Locale locale = localeManager.getLocale();
					if(locale != null) language = locale.getLanguage();
					if(language == null) language = "zh";
				}
			}
			if(language != null) HttpUtility.CreateCookieWithEncode(response, milalin, "language", language);
		}
		return language;
	}
}

/*
 * Stands in for the authorize endpoint of the MilaLin auth server (milalin.system.login.auth.serverN.url@authorize),
 * which the program asks (bind/MilaLinBind: actions request, access, logout; remoting/LoginRemoting.authorityLogin:
 * shareUser) but does not serve itself. It runs inside the second instance of the program, the auth server
 * (net.milalin.AuthServer in the tests), and answers from that instance's own data: the asking instance must be a
 * Client of type 2 (auth) there, named by its client-token, and a user signs in with the program's own /http/login
 * of that instance.
 * - request (client-token, callback-url): a new ticket; {"code":0, "temp-token":T, "login-url":<this>?action=login&temp-token=T}
 * - login (the browser, temp-token): if its session is signed in at this instance, the ticket goes to that user and
 *   the browser to the callback with st=T; else 401
 * - access (client-token, temp-token or st): a ticket of that client that a user took, once;
 *   {"code":0, "access-token":<the user's token here, its account id>, "user_name":..., "st":T}
 * - logout (st): the ticket is dropped
 * - shareUser (client-token, share-client, share-user): the user that the login Client (type 17) share-client holds
 *   under the login token share-user (its Authority of type 129); {"code":0, "value":<that user's token>}
 */
package stubs.milalinauth;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.milalin.http.HttpUtility;
import net.milalin.remoting.MyInfo;
import net.milalin.remoting.TokenResult;
import net.milalin.system.Authority;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.sf.json.JSONObject;

public class AuthorizeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	static class Ticket {
		final String client;
		final String callback;
		String user;
		String name;

		Ticket(String client, String callback) {
			this.client = client;
			this.callback = callback;
		}
	}

	static final Map<String, Ticket> TICKETS = new ConcurrentHashMap<>();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String action = request.getParameter("action");
		HostManager manager = HostManager.getInstance();
		Host host = manager == null ? null : manager.getSystemHost();
		JSONObject json = new JSONObject();
		if (host == null) {
			json.put("code", 500);
			json.put("message", "the program is not started");
		} else if ("login".equals(action)) {
			String ticket = request.getParameter("temp-token");
			Ticket granted = ticket == null ? null : TICKETS.get(ticket);
			TokenResult login = (TokenResult) HttpUtility.GetSessionAttribute(request, "tokenResult");
			MyInfo my = login == null ? null : login.getMy();
			if (granted != null && my != null && my.getTokenCode() != null
					&& manager.isLogin(login.getTokenCode(), DataUtility.IpToLong(HttpUtility.GetGuestIp(request)), null)) {
				granted.user = my.getTokenCode();
				granted.name = my.getName();
				response.sendRedirect(granted.callback + (granted.callback.indexOf('?') < 0 ? "?" : "&") + "st=" + ticket);
				return;
			}
			json.put("code", 401);
			json.put("message", granted == null ? "unknown ticket" : "sign in at this server first");
		} else {
			String clientToken = request.getParameter("client-token");
			if (Client.GetClient(host, Client.TYPE_AUTH, clientToken) == null) {
				json.put("code", 417);
				json.put("message", "client-token is no auth Client of this server");
			} else if ("request".equals(action)) {
				String ticket = UUID.randomUUID().toString().replace("-", "");
				TICKETS.put(ticket, new Ticket(clientToken, request.getParameter("callback-url")));
				json.put("code", 0);
				json.put("temp-token", ticket);
				json.put("login-url", HttpUtility.GetRootURL(request) + "/http/authorize?action=login&temp-token=" + ticket);
			} else if ("access".equals(action)) {
				String ticket = request.getParameter("temp-token");
				if (ticket == null || ticket.isEmpty()) {
					ticket = request.getParameter("st");
				}
				Ticket granted = ticket == null ? null : TICKETS.get(ticket);
				if (granted != null && granted.user != null && granted.client.equals(clientToken)) {
					TICKETS.remove(ticket);
					json.put("code", 0);
					json.put("access-token", granted.user);
					json.put("user_name", granted.name);
					json.put("st", ticket);
				} else {
					json.put("code", 401);
					json.put("message", "no granted ticket");
				}
			} else if ("logout".equals(action)) {
				String ticket = request.getParameter("st");
				if (ticket != null) {
					TICKETS.remove(ticket);
				}
				json.put("code", 0);
				json.put("message", "ok");
			} else if ("shareUser".equals(action)) {
				Client share = Client.GetClient(host, Client.TYPE_LOGIN, request.getParameter("share-client"));
				Authority authority = share == null ? null
						: Authority.GetAuthority(host, share.getId(), 129, request.getParameter("share-user"), null);
				User user = authority == null ? null : authority.getUser(host);
				if (user != null) {
					json.put("code", 0);
					json.put("value", user.getTokenCode());
				} else {
					json.put("code", 418);
					json.put("message", "no such shared user");
				}
			} else {
				json.put("code", 419);
				json.put("message", "action not supported: " + action);
			}
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
	}
}

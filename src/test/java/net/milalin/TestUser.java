package net.milalin;

import java.util.HashMap;
import java.util.Map;

import flex.messaging.io.amf.client.AMFConnection;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;

/**
 * Users other than the administrator, made once per test JVM as the setup makes the administrator: the account
 * registered by a visitor (AccountRm.addInfo), then its user's status, security and role set by the
 * administrator (UserRm.setInfo, command "security"). The administrator's remoting login closes the
 * administrator's other sessions from this address, so make users before logging in.
 */
public final class TestUser {
	/** A normal user's security (User.USER_NORMAL), a supervisor's is 240. */
	public static final int NORMAL = 16;
	/** The auditor role (User.ROLE_AUDITOR). */
	public static final int AUDITOR = 8;

	private static final String IP = "127.0.0.1";
	private static final Map<String, String> made = new HashMap<>();

	private TestUser() {
	}

	/** The user id of the user with this login (password = login + "1234"), made on first use. */
	public static synchronized String make(String login, int security, int role) throws Exception {
		String id = made.get(login);
		if (id == null) {
			AMFConnection amf = Setup.connect(TestWebapp.baseUrl());
			try {
				Object anonymous = amf.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "TestUser", IP, null, null);
				StringHash account = new StringHash();
				account.put("account_name", login);
				account.put("account_login", login);
				account.put("account_password", login + "1234");
				account.put("account_confirm", login + "1234");
				String accountId = TestClient.id(amf.call("AccountRm.addInfo", TestClient.prop(anonymous, "tokenCode"), IP, account));

				Object admin = amf.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD, "en",
						"TestUser", IP, 32, 0L, null, null);
				String token = (String) TestClient.prop(admin, "tokenCode");
				// the user whose user_token is the account id
				StringHash condition = new StringHash();
				condition.put("user_token", accountId);
				for (Object record : TestClient.items(TestClient.prop(amf.call("UserRm.getList", token, IP, condition), "records"))) {
					for (Object field : TestClient.items(TestClient.prop(record, "fields"))) {
						if ("user_token".equals(TestClient.prop(field, "name")) && accountId.equals(TestClient.prop(field, "value"))) {
							id = String.valueOf(((Number) TestClient.prop(record, "id")).longValue());
						}
					}
				}
				StringHash user = new StringHash();
				user.put("command", "security");
				user.put("user_id", id);
				user.put("user_status", 1);
				user.put("user_security", security);
				user.put("user_role", role);
				TestClient.ok(amf.call("UserRm.setInfo", token, IP, user));
				amf.call("LoginRemoting.userLogout", Setup.CLIENT_TOKEN, token, "TestUser", IP);
			} finally {
				amf.close();
			}
			made.put(login, id);
		}
		return id;
	}
}

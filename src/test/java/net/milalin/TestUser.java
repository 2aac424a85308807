package net.milalin;

import java.util.HashMap;
import java.util.Map;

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
			TestClient flex = new TestClient();
			try {
				String token = flex.amfLogin(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
				id = register(flex, token, login, login + "1234", security, role);
				flex.call("LoginRemoting.userLogout", Setup.CLIENT_TOKEN, token, "TestUser", IP);
			} finally {
				flex.close();
			}
			made.put(login, id);
		}
		return id;
	}

	/**
	 * An account registered by a visitor through AccountRm (its user comes with it), whose user the administrator
	 * (adminToken, over flex) then gives status 1, the security and, unless null, the role; the user id.
	 */
	public static String register(TestClient flex, String adminToken, String login, String password, int security, Integer role)
			throws Exception {
		Object anonymous = TestClient.ok(flex.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "TestUser", IP, null, null));
		StringHash account = TestClient.hash("account_name", login, "account_login", login, "account_password", password,
				"account_confirm", password);
		String accountId = TestClient.id(flex.call("AccountRm.addInfo", TestClient.prop(anonymous, "tokenCode"), IP, account));
		// the user whose user_token is the account id (getList matches user_token with LIKE)
		String id = null;
		Object users = TestClient.ok(flex.call("UserRm.getList", adminToken, IP, TestClient.hash("user_token", accountId)));
		for (Object record : TestClient.items(TestClient.prop(users, "records"))) {
			for (Object field : TestClient.items(TestClient.prop(record, "fields"))) {
				if (field != null && "user_token".equals(TestClient.prop(field, "name")) && accountId.equals(TestClient.prop(field, "value"))) {
					id = String.valueOf(((Number) TestClient.prop(record, "id")).longValue());
				}
			}
		}
		StringHash user = TestClient.hash("command", "security", "user_id", id, "user_status", 1, "user_security", security);
		if (role != null) {
			user.put("user_role", role.intValue());
		}
		TestClient.ok(flex.call("UserRm.setInfo", adminToken, IP, user));
		return id;
	}
}

/*
 * Drives AuthorityServlet over HTTP and AuthorityRm over remoting, each test with its own fresh
 * account made by Accounts.add and logged in by Accounts.login. One test sets a security password
 * and stores a password token of type 129. From a second client with no login, it then loads the
 * type 160 edit form with that token and saves a new password through it. The other tests bind a
 * new e-mail or mobile and take the link or six-digit code the program sends. Where they go on, a
 * reset-password ack to that identity answering 0 proves it is bound and active.
 */
package net.milalin.servlet.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestMail;
import net.milalin.TestSms;
import net.sf.json.JSONObject;

/**
 * The security password changed with a password token and no login (AuthorityServlet command=password);
 * A bound e-mail or mobile gets its activation code (AuthorityOp: e-mail, SMS), which AuthorityServlet active
 * and AuthorityRm.active take.
 */
public class AuthorityServletTest {

	@Test
	public void changesTheSecurityPasswordWithAPasswordToken() throws Exception {
		Accounts.add("token1", "Pass1234", "token1@example.test", "13800000301");
		TestClient user = Accounts.login("token1", "Pass1234");
		// With no old password, securityPassword uses addInfo, so this sets the first security
		// password Sec@12345a.
		JSONObject set = securityPassword(user, null, "Sec@12345a");
		assertEquals(set.toString(), "0", set.getString("code"));
		// a user token (type 129) of the user's own
		JSONObject token = user.post("/http/authority", "objectName", "Authority", "action", "addInfo", "authority_type", "129",
				"authority_status", "10", "authority_token", "token1-password-token", "authority_tokenSecret", "secret");
		assertEquals(token.toString(), "0", token.getString("code"));

		TestClient visitor = new TestClient();
		// getEdit with password-token runs on a session without login; the following setInfo
		// carries no token, so the save depends on what this call keeps in the visitor's session.
		JSONObject form = visitor.post("/http/authority", "objectName", "Authority", "action", "getEdit", "command", "password",
				"authority_type", "160", "password-token", "token1-password-token");
		assertEquals(form.toString(), "0", form.getString("code"));
		JSONObject saved = visitor.post("/http/authority", "objectName", "Authority", "action", "setInfo", "command", "password",
				"authority_type", "160", "authority_password", "Sec@12345a", "authority_new", "Sec@54321b", "authority_confirm", "Sec@54321b");
		assertEquals(saved.toString(), "0", saved.getString("code"));
		// the token is gone from the session after the save
		JSONObject again = visitor.post("/http/authority", "objectName", "Authority", "action", "setInfo", "command", "password",
				"authority_type", "160", "authority_password", "Sec@54321b", "authority_new", "Sec@00000d", "authority_confirm", "Sec@00000d");
		// Same visitor and the right current password, yet the code is not 0, because the save
		// dropped the token.
		assertTrue(again.toString(), !"0".equals(again.getString("code")));
		// The logged-in session proves the change: setInfo with Sec@54321b as the old password
		// answers 0.
		assertEquals("0", securityPassword(user, "Sec@54321b", "Sec@67890c").getString("code"));
	}

	@Test
	public void anAddedEmailGetsItsActivationLinkWhichActivatesIt() throws Exception {
		Accounts.add("bind1", "Pass1234", "bind1@example.test", "13800000401");
		TestClient user = Accounts.login("bind1", "Pass1234");
		JSONObject added = user.post("/http/authority", "objectName", "Authority", "action", "addInfo", "command", "identity",
				"authority_type", "2", "authority_new", "bind1-new@example.test");
		assertEquals(added.toString(), "0", added.getString("code"));

		String[] mail = TestMail.await("bind1-new@example.test", 0);
		assertTrue(mail[1], mail[1].contains("您好！感谢您使用<i style='color:#09F;'>MilaLin</i>。您申请了<i style='color:#C03;'>绑定您的邮箱</i>，请点击以下链接继续：<"));
		String link = Accounts.link(mail);
		Map<String, String> query = Accounts.query(link);
		// addInfo answers value authority_id=<id>, the same id the link carries as a parameter.
		assertEquals(added.getString("value"), "authority_id=" + query.get("authority_id"));
		// The active parameter of the link is a 32-character code.
		assertEquals(32, query.get("active").length());
		JSONObject active = new TestClient().get(link);
		assertEquals(active.toString(), "0", active.getString("code"));
		// active now: the reset of the login password sends its link there
		assertEquals(0, ack("bind1", "2", "bind1-new@example.test").getInt("code"));
		// the code is used
		assertEquals("403", new TestClient().get(link).getString("code"));
	}

	@Test
	public void aBoundMobileGetsItsCodeByTextWhichAuthorityRmActiveTakes() throws Exception {
		Accounts.add("bind2", "Pass1234", "bind2@example.test", "13800000402");
		TestClient user = Accounts.login("bind2", "Pass1234");
		JSONObject bound = user.post("/http/authority", "objectName", "Authority", "action", "setInfo", "command", "identity",
				"authority_type", "1", "authority_new", "13800000403");
		assertEquals(bound.toString(), "0", bound.getString("code"));
		// Reads the six-digit code from the text sent to the new number, not to the account's
		// first mobile.
		String code = Accounts.code(TestSms.gateway().await("13800000403", 0, 10000));

		// the Flex client: AuthorityRm.active with the code
		Object login = user.call("LoginRemoting.userLogin", "YOUR_CLIENT_TOKEN", "bind2", "Pass1234", "zh", "Test", TestClient.IP, 32, 0L,
				null, null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("authority_type", "1");
		params.put("authority_new", "13800000403");
		// A wrong code that differs from the real one: 000000 unless the real code is 000000, then
		// 111111.
		params.put("active", code.equals("000000") ? "111111" : "000000");
		// AuthorityRm.active answers 417 to the wrong code; the remoting calls pass the tokenCode
		// returned by userLogin and the client IP.
		assertEquals(417, TestClient.code(user.call("AuthorityRm.active", TestClient.prop(login, "tokenCode"), TestClient.IP, params)));
		params.put("active", code);
		Object active = user.call("AuthorityRm.active", TestClient.prop(login, "tokenCode"), TestClient.IP, params);
		assertEquals(String.valueOf(TestClient.prop(active, "message")), 0, TestClient.code(active));
		// A reset-password ack to the mobile as type 1 answering 0 shows the number is now bound
		// and active.
		assertEquals(0, ack("bind2", "1", "13800000403").getInt("code"));
	}

	@Test
	public void anAddedMobileGetsItsCodeByText() throws Exception {
		Accounts.add("bind3", "Pass1234", "bind3@example.test", "13800000404");
		TestClient user = Accounts.login("bind3", "Pass1234");
		JSONObject added = user.post("/http/authority", "objectName", "Authority", "action", "addInfo", "command", "identity",
				"authority_type", "1", "authority_new", "13800000405");
		assertEquals(added.toString(), "0", added.getString("code"));
		// Only the arrival of a text holding a six-digit code is checked here; no activation
		// follows.
		Accounts.code(TestSms.gateway().await("13800000405", 0, 10000));
	}

	/**
	 * Type 160 is the security password. A null old picks addInfo with an empty
	 * authority_password; any other value picks setInfo with old as the current password. new and
	 * confirm are both the given password.
	 */
	static JSONObject securityPassword(TestClient user, String old, String password) throws Exception {
		return user.post("/http/authority", "objectName", "Authority", "action", old == null ? "addInfo" : "setInfo", "command", "password",
				"authority_type", "160", "authority_password", old == null ? "" : old, "authority_new", password, "authority_confirm", password);
	}

	/** ResetPwdServlet req and ack to the identity, which must be a bound and active e-mail or mobile. */
	static JSONObject ack(String login, String type, String identity) throws Exception {
		TestClient visitor = new TestClient();
		// req answers the req-token in value, and ack is sent from the same client that made req.
		JSONObject req = visitor.post("/http/resetPwd", "action", "req", "account_login", login);
		return visitor.post("/http/resetPwd", "action", "ack", "req-token", req.getString("value"), "type", type, "identity", identity);
	}
}

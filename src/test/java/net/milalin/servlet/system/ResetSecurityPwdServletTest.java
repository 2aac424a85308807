/*
 * Runs the three steps of ResetSecurityPwdServlet (req, ack and reset) for an account that
 * account() gives the security password Sec@12345a. The e-mail path starts from a visitor naming
 * account_login and ends with a reset from a third client holding only the mail link's ack-token.
 * The SMS path runs in the logged-in session, with the texted code as ack-token. Each test ends by
 * changing the password away from Sec@54321b, which answers 0 only if the reset took.
 */
package net.milalin.servlet.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestMail;
import net.milalin.TestSms;
import net.sf.json.JSONObject;

/** ResetSecurityPwdServlet req → ack → reset of the security password, by the e-mail link and by the SMS code. */
public class ResetSecurityPwdServletTest {

	@Test
	public void resetsTheSecurityPasswordByTheEmailLink() throws Exception {
		TestClient user = account("safe1", "13800000501");
		TestClient visitor = new TestClient();
		JSONObject req = visitor.post("/http/resetSecurityPwd", "action", "req", "account_login", "safe1");
		assertEquals(req.toString(), 0, req.getInt("code"));
		JSONObject ack = visitor.post("/http/resetSecurityPwd", "action", "ack", "req-token", req.getString("value"), "type", "2",
				"identity", "safe1@example.test");
		assertEquals(ack.toString(), 0, ack.getInt("code"));

		// the link names the Authority "reset" page
		String[] mail = TestMail.await("safe1@example.test", 0);
		assertEquals("MilaLin - 重置安全密码", mail[0]);
		String link = Accounts.link(mail);
		// The link points at the resetPwd.html page under the base URL, carrying ack-token and
		// account_login.
		assertTrue(link, link.startsWith(visitor.baseUrl + "/resetPwd.html?"));
		Map<String, String> query = Accounts.query(link);
		assertEquals("safe1", query.get("account_login"));
		// A fresh client with no session: the ack-token and account_login from the link are all
		// the reset gets.
		JSONObject reset = new TestClient().post("/http/resetSecurityPwd", "action", "reset", "ack-token", query.get("ack-token"),
				"account_login", "safe1", "authority_new", "Sec@54321b", "authority_confirm", "Sec@54321b");
		assertEquals(reset.toString(), 0, reset.getInt("code"));
		assertEquals("0", AuthorityServletTest.securityPassword(user, "Sec@54321b", "Sec@67890c").getString("code"));
	}

	@Test
	public void resetsTheSecurityPasswordByTheSmsCode() throws Exception {
		TestClient user = account("safe2", "13800000502");
		// a logged-in user asks for the reset of its own security password
		JSONObject req = user.post("/http/resetSecurityPwd", "action", "req");
		assertEquals(req.toString(), 0, req.getInt("code"));
		JSONObject ack = user.post("/http/resetSecurityPwd", "action", "ack", "req-token", req.getString("value"), "type", "1",
				"identity", "13800000502");
		assertEquals(ack.toString(), 0, ack.getInt("code"));
		String code = Accounts.code(TestSms.gateway().await("13800000502", 0, 10000));
		String wrong = code.equals("000000") ? "111111" : "000000";
		JSONObject refused = user.post("/http/resetSecurityPwd", "action", "reset", "ack-token", wrong, "authority_new", "Sec@54321b",
				"authority_confirm", "Sec@54321b");
		// A wrong code answers 419 with the zh text of message.error.verificationCode.
		assertEquals(419, refused.getInt("code"));
		assertEquals(Accounts.text("message.error.verificationCode"), refused.getString("message"));
		// The right code still works after the refused try.
		JSONObject reset = user.post("/http/resetSecurityPwd", "action", "reset", "ack-token", code, "authority_new", "Sec@54321b",
				"authority_confirm", "Sec@54321b");
		assertEquals(reset.toString(), 0, reset.getInt("code"));
		assertEquals("0", AuthorityServletTest.securityPassword(user, "Sec@54321b", "Sec@67890c").getString("code"));
	}

	/** A logged-in user with its e-mail login@example.test and mobile, and the security password Sec@12345a. */
	static TestClient account(String login, String mobile) throws Exception {
		Accounts.add(login, "Pass1234", login + "@example.test", mobile);
		TestClient user = Accounts.login(login, "Pass1234");
		// old is null, so this sets the first security password through addInfo.
		assertEquals("0", AuthorityServletTest.securityPassword(user, null, "Sec@12345a").getString("code"));
		return user;
	}
}

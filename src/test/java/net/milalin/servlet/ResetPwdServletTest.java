/*
 * Exercises the three-step password reset on /http/resetPwd. req takes a login and answers a
 * req-token; ack takes that token with type 2 and an e-mail address, or type 1 and a mobile
 * number; reset takes the ack-token and the new password twice. On the e-mail path, the login and
 * the ack-token travel in a link, so reset works from a fresh client. On the SMS path only a code
 * is sent, so reset must run in the same client as req. TestMail and TestSms capture what the
 * server sends, and Accounts creates accounts, extracts tokens and logs in.
 */
package net.milalin.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestMail;
import net.milalin.TestSms;
import net.milalin.servlet.system.Accounts;
import net.sf.json.JSONObject;

/**
 * ResetPwdServlet req → ack → reset of a forgotten login password, by the e-mail link and by the SMS code;
 * the state lives in the type-241 Authority records.
 */
public class ResetPwdServletTest {

	@Test
	public void resetsTheLoginPasswordByTheEmailLink() throws Exception {
		// Each test adds its own account with a distinct login, mailbox and number, so the tests
		// do not depend on one another.
		Accounts.add("reset1", "Pass1234", "reset1@example.test", "13800000101");
		TestClient visitor = new TestClient();
		JSONObject req = visitor.post("/http/resetPwd", "action", "req", "account_login", "reset1");
		assertEquals(req.toString(), 0, req.getInt("code"));
		// req's value is the req-token; for type 2 the identity must be the address on record for
		// that login.
		JSONObject ack = visitor.post("/http/resetPwd", "action", "ack", "req-token", req.getString("value"), "type", "2",
				"identity", "reset1@example.test");
		assertEquals(ack.toString(), 0, ack.getInt("code"));

		// the link names the Account "reset" page with the 20-character code and the login, and works without the session
		String[] mail = TestMail.await("reset1@example.test", 0);
		// mail[0] holds the subject and mail[1] the HTML body, which must carry the fixed wording
		// including the ten-minute validity.
		assertEquals("MilaLin - 重置登录密码", mail[0]);
		assertTrue(mail[1], mail[1].contains("您申请了<i style='color:#C03;'>重置登录密码</i>，请点击以下链接继续：（有效期10分钟）"));
		String link = Accounts.link(mail);
		assertTrue(link, link.startsWith(visitor.baseUrl + "/resetPwd.html?"));
		Map<String, String> query = Accounts.query(link);
		assertEquals("reset1", query.get("account_login"));
		// The ack-token carried in the link must be 20 characters long.
		assertEquals(20, query.get("ack-token").length());
		// A new TestClient has no session from req, so account_login is sent in the form along
		// with the token.
		JSONObject reset = new TestClient().post("/http/resetPwd", "action", "reset", "ack-token", query.get("ack-token"),
				"account_login", "reset1", "account_password", "New12345", "account_confirm", "New12345");
		assertEquals(reset.toString(), 0, reset.getInt("code"));
		// Logging in with the new password proves the reset took effect.
		Accounts.login("reset1", "New12345");
	}

	@Test
	public void resetsTheLoginPasswordByTheSmsCode() throws Exception {
		Accounts.add("reset2", "Pass1234", "reset2@example.test", "13800000102");
		TestClient visitor = new TestClient();
		JSONObject req = visitor.post("/http/resetPwd", "action", "req", "account_login", "reset2");
		// With type 1 the code goes to the mobile number given as identity, which must match the
		// account.
		JSONObject ack = visitor.post("/http/resetPwd", "action", "ack", "req-token", req.getString("value"), "type", "1",
				"identity", "13800000102");
		assertEquals(ack.toString(), 0, ack.getInt("code"));

		// the 6-digit code takes the login from the session of req
		String sms = TestSms.gateway().await("13800000102", 0, 10000);
		String code = Accounts.code(sms);
		// Accounts.code pulls the code out of the message, and the assertion rebuilds the whole
		// expected text around it.
		assertEquals("【MilaLin】您的验证码是" + code + "。您正在进行“重置密码”操作，请勿将验证码告诉他人。", sms);
		// Same visitor as req: no account_login is sent, so the server must take the login from
		// the session.
		JSONObject reset = visitor.post("/http/resetPwd", "action", "reset", "ack-token", code, "account_password", "New12345",
				"account_confirm", "New12345");
		assertEquals(reset.toString(), 0, reset.getInt("code"));
		Accounts.login("reset2", "New12345");
	}

	@Test
	public void anUnknownAccountAWrongCodeAnExpiredOrUsedCodeAreRefused() throws Exception {
		TestClient visitor = new TestClient();
		JSONObject unknown = visitor.post("/http/resetPwd", "action", "req", "account_login", "nobody");
		// An unknown login fails at req already, with code 419 and the loginNotExist text.
		assertEquals(419, unknown.getInt("code"));
		assertEquals(Accounts.text("message.error.loginNotExist"), unknown.getString("message"));

		Accounts.add("reset3", "Pass1234", "reset3@example.test", "13800000103");
		JSONObject req = visitor.post("/http/resetPwd", "action", "req", "account_login", "reset3");
		JSONObject wrongReq = visitor.post("/http/resetPwd", "action", "ack", "req-token", "x" + req.getString("value"), "type", "1",
				"identity", "13800000103");
		// A token changed by a leading x is refused with code 419 and the param error message.
		assertEquals(419, wrongReq.getInt("code"));
		assertEquals(Accounts.text("message.resultMessage.error.param"), wrongReq.getString("message"));
		JSONObject wrongMobile = visitor.post("/http/resetPwd", "action", "ack", "req-token", req.getString("value"), "type", "1",
				"identity", "13800000199");
		// The right token with a number not on record is refused as well.
		assertEquals(419, wrongMobile.getInt("code"));
		// The correct ack; its SMS code is captured for the rest of the test.
		visitor.post("/http/resetPwd", "action", "ack", "req-token", req.getString("value"), "type", "1", "identity", "13800000103");
		String code = Accounts.code(TestSms.gateway().await("13800000103", 0, 10000));

		// Picks a six-digit value sure to differ from the real code: 000000, or 111111 when the
		// real code is 000000.
		String wrong = code.equals("000000") ? "111111" : "000000";
		JSONObject wrongCode = visitor.post("/http/resetPwd", "action", "reset", "ack-token", wrong, "account_password", "New12345",
				"account_confirm", "New12345");
		assertEquals(419, wrongCode.getInt("code"));

		// the code lives 10 minutes
		Accounts.sql("UPDATE t_authority SET authority_end=authority_end-600001 WHERE authority_type=241 AND authority_status=1"
				+ " AND authority_user=(SELECT user_id FROM t_user WHERE user_name='reset3')");
		// The SQL above moves authority_end of reset3's active type-241 record back by 600001, one
		// more than ten minutes in milliseconds. The real code is now past its end and must answer
		// the tokenExpire text.
		JSONObject expired = visitor.post("/http/resetPwd", "action", "reset", "ack-token", code, "account_password", "New12345",
				"account_confirm", "New12345");
		assertEquals(419, expired.getInt("code"));
		assertEquals(Accounts.text("message.error.tokenExpire"), expired.getString("message"));

		// an e-mail code, used once
		req = visitor.post("/http/resetPwd", "action", "req", "account_login", "reset3");
		// A fresh req and an e-mail ack for reset3 yield a link whose ack-token is used below.
		visitor.post("/http/resetPwd", "action", "ack", "req-token", req.getString("value"), "type", "2", "identity", "reset3@example.test");
		String token = Accounts.query(Accounts.link(TestMail.await("reset3@example.test", 0))).get("ack-token");
		// The same token is posted twice from new clients: the first reset, with New12345, answers
		// 0 and the second, with Other1234, answers 419, so a token works only once.
		for (String password : new String[] { "New12345", "Other1234" }) {
			JSONObject reset = new TestClient().post("/http/resetPwd", "action", "reset", "ack-token", token, "account_login", "reset3",
					"account_password", password, "account_confirm", password);
			assertEquals(reset.toString(), password.startsWith("New") ? 0 : 419, reset.getInt("code"));
		}
		// Logging in with the first password shows that the refused second reset changed nothing.
		Accounts.login("reset3", "New12345");
	}
}

package net.milalin.servlet.system;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestMail;
import net.sf.json.JSONObject;

/** AccountServlet getNew/addInfo registers an account and sends the activation e-mail; UserServlet setInfo edits my profile. */
public class AccountServletTest {

	@Test
	public void registersAnAccountAndSendsTheActivationMail() throws Exception {
		TestClient visitor = new TestClient();
		JSONObject form = visitor.post("/http/account", "objectName", "Account", "action", "getNew");
		assertEquals(form.toString(), "0", form.getString("code"));
		JSONObject added = visitor.post("/http/account", "objectName", "Account", "action", "addInfo", "account_login", "register1",
				"account_name", "Register One", "account_password", "Pass1234", "account_confirm", "Pass1234",
				"account_email", "register1@example.test");
		assertEquals(added.toString(), "0", added.getString("code"));

		// the link leads to AuthorityServlet active at the root of the request
		String link = Accounts.link(TestMail.await("register1@example.test", 0));
		Map<String, String> query = Accounts.query(link);
		assertEquals(visitor.baseUrl + "/http/authority?objectName=Authority&action=active&authority_id=" + query.get("authority_id")
				+ "&active=" + query.get("active"), link);
		assertEquals("0", new TestClient().get(link).getString("code"));
		// the new account logs in, and its e-mail is now an active binding
		Accounts.login("register1", "Pass1234");
		assertEquals(0, AuthorityServletTest.ack("register1", "2", "register1@example.test").getInt("code"));
	}

	@Test
	public void editsMyOwnProfile() throws Exception {
		Accounts.add("profile1", "Pass1234", "profile1@example.test", "13800000601");
		TestClient user = Accounts.login("profile1", "Pass1234");
		long id = user.post("/http/login", "action", "getMy").getLong("my_id");
		JSONObject edited = user.post("/http/user", "objectName", "User", "action", "setInfo", "user_id", id, "user_name", "Profile One");
		assertEquals(edited.toString(), "0", edited.getString("code"));
		// the session's copy of my profile follows
		assertEquals("Profile One", user.post("/http/login", "action", "getMy").getString("my_name"));
		edited = user.post("/http/user", "objectName", "User", "action", "setInfo", "my", "true", "user_name", "Profile Two");
		assertEquals(edited.toString(), "0", edited.getString("code"));
		assertEquals("Profile Two", user.post("/http/login", "action", "getMy").getString("my_name"));
	}
}

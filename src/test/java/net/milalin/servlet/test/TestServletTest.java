package net.milalin.servlet.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.example.Setup;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The self-test harness (TestServlet, test/TestOp, ServletTest2, WebTest2) run by a supervisor with the
 * auditor role, who uploads a workbook. The harness calls the program's servlets at &lt;root&gt;/servlet/*.
 * selftest.xlsx holds, after a header row in each sheet:
 * <pre>
 * users:   正常用户，审核员角色 | user | selftestAuditor | selftestAuditor1234
 *          匿名用户 | anonymous
 * changes: ObjectDictionary | servlet/tobject?objectName=ObjectDictionary&amp;action=addInfo | 新增词条 | 读取词条 | dictionary_code=selftest | dictionary_name=selftest
 *          (same) | servlet/tobject?objectName=ObjectDictionary&amp;action=getTotal | 读取词条
 *          (same) | dictionary_code='selftest' | 改名 | | dictionary_name=renamed
 * cases:   | | servlet | servlet/tobject
 *          | | case | objectName=ObjectDictionary | action=getTotal | dictionary_name=renamed
 *          新增词条 | 改名 | result | 正常用户，审核员角色 | code==0 | value&gt;=1
 *          | | result | 匿名用户 | code==0 | right&amp;4==0
 * </pre>
 */
public class TestServletTest {
	static byte[] workbook;

	@BeforeClass
	public static void prepare() throws Exception {
		TestUser.make("selftestAuditor", TestUser.NORMAL, TestUser.AUDITOR);
		try (InputStream in = TestServletTest.class.getResourceAsStream("selftest.xlsx")) {
			workbook = in.readAllBytes();
		}
	}

	@Test
	public void runsTheCasesOfTheWorkbook() throws Exception {
		TestClient admin = admin();
		JSONObject test = upload(admin, "action", "objectTest");
		assertEquals(test.toString(), "0", test.getString("code"));
		assertEquals(2, test.getInt("value"));
		List<String> types = new ArrayList<>();
		for (Object record : test.getJSONArray("record")) {
			JSONObject step = (JSONObject) record;
			types.add(value(step, "case_type"));
			assertEquals(step.toString(), "1", value(step, "case_result"));
		}
		assertTrue(types.toString(), types.containsAll(List.of("logout", "login", "change", "read", "result")));
		// the changes reached the database: added over the servlet, renamed by the SQL condition
		assertTrue(admin.post("/http/tobject", "objectName", "ObjectDictionary", "action", "getTotal", "dictionary_name", "renamed")
				.getInt("value") >= 1);
	}

	@Test
	public void loadsTheCasesForABrowser() throws Exception {
		TestClient admin = admin();
		JSONObject load = upload(admin, "action", "webTestLoad");
		assertEquals(2, load.getInt("value"));
		JSONObject reviewerCase = load.getJSONArray("record").getJSONObject(0);
		assertTrue(value(reviewerCase, "case_url"), value(reviewerCase, "case_url").startsWith(admin.baseUrl + "/servlet/tobject?"));
		assertEquals("selftestAuditor,selftestAuditor1234", value(reviewerCase, "case_message"));
	}

	/** webTest runs the changes up to the number-th case only, to show that case in a browser. */
	@Test
	public void makesTheChangesOfOneCase() throws Exception {
		JSONObject web = upload(admin(), "action", "webTest", "number", "1");
		assertEquals(web.toString(), "0", web.getString("code"));
		int changes = 0;
		for (Object record : web.getJSONArray("record")) {
			JSONObject step = (JSONObject) record;
			assertEquals(step.toString(), "1", value(step, "case_result"));
			changes += "change".equals(value(step, "case_type")) ? 1 : 0;
		}
		assertEquals(2, changes);
	}

	/** objectTest and webTestLoad need a supervisor who also has the auditor role. */
	@Test
	public void theHarnessNeedsASupervisorAuditor() throws Exception {
		TestUser.make("selftestSupervisor", 240, 0);
		for (String login : new String[] {"selftestAuditor", "selftestSupervisor"}) {
			TestClient user = login(login, login + "1234");
			assertEquals(login, "403", upload(user, "action", "objectTest").getString("code"));
			assertEquals(login, "403", upload(user, "action", "webTestLoad").getString("code"));
		}
	}

	static JSONObject upload(TestClient client, Object... form) throws Exception {
		Object[] fields = new Object[form.length + 2];
		System.arraycopy(form, 0, fields, 0, form.length);
		fields[form.length] = "input-stream";
		fields[form.length + 1] = "workbook";
		return client.postFile("/http/test", "workbook", "selftest.xlsx", workbook, fields);
	}

	static String value(JSONObject record, String field) {
		return record.getJSONObject(field).getString("value");
	}

	static TestClient admin() throws Exception {
		return login(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
	}

	static TestClient login(String login, String password) throws Exception {
		TestClient client = new TestClient();
		assertEquals("0", client.post("/http/login", "action", "login", "userlogin", login, "password", password).getString("code"));
		return client;
	}
}

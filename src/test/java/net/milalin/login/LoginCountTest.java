/*
 * Checks how the supervisor handles failed-login counters over two routes: the JSON database
 * servlet and the DatabaseRemoting AMF calls. Each test first makes a fresh counter with
 * failTwice. It then lists the counter, removes it by its count_id, checks that it is gone and
 * finally sweeps with clearLoginCount. times reads a count out of the record and field structure
 * of a getLoginCounts result.
 */
package net.milalin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/** The supervisor lists, removes and sweeps the failed-login counters. */
public class LoginCountTest {

	@Test
	public void countersThroughTheDatabaseServlet() throws Exception {
		String name = failTwice();
		TestClient admin = new TestClient();
		// The administrator must be logged in on this client before the supervisor actions are
		// allowed, as the 403 for the fresh client at the end shows.
		assertEquals("0", LoginRulesTest.login(admin, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD).getString("code"));

		// With all=true the type 2 list holds this counter after just two failures. The name is
		// looked for as the JSON fragment "value":"<name>".
		JSONObject counts = admin.post("/http/database", "action", "getLoginCounts", "type", "2", "all", "true");
		assertEquals(counts.toString(), "0", counts.getString("code"));
		assertTrue(counts.toString(), counts.toString().contains("\"value\":\"" + name + "\""));
		assertEquals("0", admin.post("/http/database", "action", "removeLoginCount", "type", "2", "count_id", name).getString("code"));
		assertFalse(admin.post("/http/database", "action", "getLoginCounts", "type", "2", "all", "true").toString().contains(name));
		assertEquals("0", admin.post("/http/database", "action", "clearLoginCount").getString("code"));

		// A fresh client has no administrator login, so the same listing is refused with "403".
		assertEquals("403", new TestClient().post("/http/database", "action", "getLoginCounts", "type", "2").getString("code"));
	}

	@Test
	public void countersThroughDatabaseRemoting() throws Exception {
		String name = failTwice();
		TestClient flex = new TestClient();
		String admin = Logins.admin(flex);
		StringHash parameters = new StringHash();
		parameters.put("type", 2);
		parameters.put("all", "true");

		// The counter made by two failures through the servlet shows count_times 2 over AMF as
		// well, so both routes read the same counters.
		Object counts = TestClient.ok(flex.call("DatabaseRemoting.getLoginCounts", admin, Logins.IP, parameters));
		assertEquals("2", times(counts, name));
		parameters.put("count_id", name);
		TestClient.ok(flex.call("DatabaseRemoting.removeLoginCount", admin, Logins.IP, parameters));
		// The parameters still hold count_id, but after the removal times finds no record with
		// that id and returns null.
		assertEquals(null, times(flex.call("DatabaseRemoting.getLoginCounts", admin, Logins.IP, parameters), name));
		TestClient.ok(flex.call("DatabaseRemoting.clearLoginCount", admin, Logins.IP, parameters));
	}

	/** Two failed logins of a new name through the servlet; the name. */
	static String failTwice() throws Exception {
		// A new name starts a new counter, so the two wrong attempts leave its count at 2.
		String name = Logins.unique("fail");
		TestClient browser = new TestClient();
		LoginRulesTest.login(browser, name, "wrong");
		LoginRulesTest.login(browser, name, "wrong");
		return name;
	}

	/** count_times of the counter with that count_id in a getLoginCounts result, or null. */
	static String times(Object result, String id) {
		// Walks the records, and in each the fields through Logins.field. The first record whose
		// count_id matches gives its count_times as a string. No match, including an empty list,
		// gives null.
		for (Object record : TestClient.items(TestClient.prop(result, "records"))) {
			if (id.equals(Logins.field(record, "count_id"))) {
				return String.valueOf(Logins.field(record, "count_times"));
			}
		}
		return null;
	}
}

/*
 * Checks the metadata calls of DatabaseRemoting as a Flex client makes them. The class logs in
 * once as the administrator and shares that client and token across all tests; AfterClass closes
 * the client. One test logs in separately as an auditor to check that initial and inport are
 * refused with 403.
 */
package net.milalin.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.example.Setup;

/**
 * The object metadata that DatabaseRemoting gives the Flex client: getObjectDefine, getVersions, getResource.
 */
public class DatabaseRemotingTest {
	static TestClient flex;
	static String token;

	@BeforeClass
	public static void login() throws Exception {
		// Creates the auditor that initialDataAndImportNeedASupervisor logs in as, with the
		// password "databaseAuditor1234".
		TestUser.make("databaseAuditor", TestUser.NORMAL, TestUser.AUDITOR);
		flex = new TestClient();
		token = UpgradeRemotingTest.login(flex, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
	}

	@AfterClass
	public static void close() {
		flex.close();
	}

	@Test
	public void definesAnObject() throws Exception {
		Object define = flex.call("DatabaseRemoting.getObjectDefine", token, TestClient.IP, "ObjectTag");
		assertEquals(0, TestClient.code(define));
		assertEquals("tag_id", TestClient.prop(define, "idField"));
		assertEquals("tag_name", TestClient.prop(define, "nameField"));
		// one attribute per property, in the configured order: tag_id, tag_code, ...
		assertEquals("tag_code", TestClient.prop(TestClient.items(TestClient.prop(define, "attributes"))[1], "name"));
		// Returns at the first mission named "add"; if none exists, the loop ends and the error
		// below is thrown.
		for (Object mission : TestClient.items(TestClient.prop(define, "missions"))) {
			if ("add".equals(TestClient.prop(mission, "name"))) {
				assertTrue(Arrays.asList(TestClient.items(TestClient.prop(mission, "fieldNames"))).contains("tag_name"));
				return;
			}
		}
		throw new AssertionError("no mission add");
	}

	@Test
	public void givesVersions() throws Exception {
		// Results line up with the requested names; the unknown name gets null at its position in
		// both arrays.
		Object versions = flex.call("DatabaseRemoting.getVersions", token, TestClient.IP, new String[] {"ObjectTag", "milalin", "NoSuchObject"});
		assertEquals(0, TestClient.code(versions));
		assertEquals(Arrays.asList("1.0", "1.0", null), Arrays.asList(TestClient.items(TestClient.prop(versions, "TObjectVersions"))));
		assertEquals(Arrays.asList("1.0", "1.0", null), Arrays.asList(TestClient.items(TestClient.prop(versions, "resourceVersions"))));
	}

	/** Loading the initial data and importing a file need a supervisor (exporting them: object/TransferJobsTest). */
	@Test
	public void initialDataAndImportNeedASupervisor() throws Exception {
		TestClient auditor = new TestClient();
		String auditorToken = UpgradeRemotingTest.login(auditor, "databaseAuditor", "databaseAuditor1234");
		assertEquals(403, TestClient.code(auditor.call("DatabaseRemoting.initial", auditorToken, TestClient.IP, null)));
		// Any bytes will do: the call must be refused before the content matters.
		byte[] bytes = {1};
		assertEquals(403, TestClient.code(auditor.call("DatabaseRemoting.inport", auditorToken, TestClient.IP, "ObjectTag.milalin", 1L, bytes)));
		auditor.close();
	}

	@Test
	public void givesTheResourceStrings() throws Exception {
		Object resource = flex.call("DatabaseRemoting.getResource", token, TestClient.IP, "ObjectTag");
		assertEquals(0, TestClient.code(resource));
		List<Object> names = Arrays.asList(TestClient.items(TestClient.prop(resource, "names")));
		// names and shows are parallel arrays, so the index of "name" picks its display string.
		assertEquals("Tag", TestClient.items(TestClient.prop(resource, "shows"))[names.indexOf("name")]);
	}
}

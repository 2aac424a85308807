/*
 * Tests ImportIconRemoting.importIcon. A file is placed at target/milalin/icon/User/<id>/User.png
 * and imported by the administrator, and the file is then deleted. readInfo with icon=true must
 * write the same bytes back from the icon tables. An auditor and a call without parameters both
 * get code 419.
 */
package net.milalin.remoting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import flex.messaging.io.amf.ASObject;
import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;

/**
 * ImportIconRemoting.importIcon reads &lt;icon dir&gt;/&lt;Object&gt;/&lt;id&gt;/&lt;Object&gt;* into the icon
 * tables of the object (User: milalin.object.User.icon); the program gives the icon back from there.
 */
public class ImportIconRemotingTest {
	/**
	 * A relative path, resolved against the working directory the tests run in.
	 */
	static final Path ICONS = Paths.get("target/milalin/icon/User");

	@Test
	public void importsIconsIntoTheIconTable() throws Exception {
		// make returns the new user's id, which names the icon directory.
		String id = TestUser.make("iconUser", TestUser.NORMAL, 0);
		Path dir = ICONS.resolve(id);
		Files.createDirectories(dir);
		Path icon = dir.resolve("User.png");
		// Arbitrary content; the final check compares it byte for byte.
		byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		Files.write(icon, bytes);

		TestClient flex = new TestClient();
		String token = UpgradeRemotingTest.login(flex, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		// (an empty Flex object as the parameters)
		flex.call("ImportIconRemoting.importIcon", token, TestClient.IP, new ASObject());
		// Deleting the source means the file found later can only come from the icon tables.
		Files.delete(icon);

		// asked for, the icon of a record is written out from its icon tables
		StringHash user = new StringHash();
		user.put("user_id", id);
		user.put("icon", "true");
		assertEquals(0, TestClient.code(flex.call("UserRm.readInfo", token, TestClient.IP, user)));
		// The rewritten file must match the imported bytes exactly.
		assertArrayEquals(bytes, Files.readAllBytes(icon));
		flex.close();
	}

	@Test
	public void onlyASupervisorImportsIcons() throws Exception {
		TestUser.make("iconAuditor", TestUser.NORMAL, TestUser.AUDITOR);
		TestClient flex = new TestClient();
		String token = UpgradeRemotingTest.login(flex, "iconAuditor", "iconAuditor1234");
		// The auditor is refused with 419.
		assertEquals(419, TestClient.code(flex.call("ImportIconRemoting.importIcon", token, TestClient.IP, new ASObject())));
		flex.close();
	}

	@Test
	public void noParametersIsAnError() throws Exception {
		TestClient flex = new TestClient();
		String token = UpgradeRemotingTest.login(flex, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		// Null parameters also give 419.
		assertEquals(419, TestClient.code(flex.call("ImportIconRemoting.importIcon", token, TestClient.IP, null)));
		flex.close();
	}
}

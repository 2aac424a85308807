/*
 * Checks that UpgradeRemoting.encryption rewrites stored field values as AES ciphertext, and that
 * it refuses a user without the needed role. The first test puts an encryption description for
 * ObjectDictionary under the webapp root and adds a record as administrator. It then runs
 * encryption for that object, reads the record back and decrypts the stored hex text itself.
 * login() and objects() build the token and the parameter map that each call needs.
 */
package net.milalin.remoting;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.TestWebapp;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;

/**
 * UpgradeRemoting.encryption encrypts the stored values of the fields that
 * &lt;user.dir&gt;/transfer/encryption/&lt;Object&gt;.xml names; user.dir is the webapp root once the program runs.
 */
public class UpgradeRemotingTest {

	@Test
	public void encryptsTheDescribedFields() throws Exception {
		// The description has to be on disk before encryption runs, and REPLACE_EXISTING lets a
		// rerun overwrite the copy from a previous run.
		Path description = TestWebapp.ROOT.resolve("transfer/encryption/ObjectDictionary.xml");
		Files.createDirectories(description.getParent());
		Files.copy(UpgradeRemotingTest.class.getResourceAsStream("ObjectDictionary.xml"), description, StandardCopyOption.REPLACE_EXISTING);

		TestClient flex = new TestClient();
		String token = login(flex, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		StringHash entry = new StringHash();
		entry.put("dictionary_code", "encrypted");
		entry.put("dictionary_name", "encrypted");
		entry.put("dictionary_original", "secret text");
		String value = (String) TestClient.prop(flex.call("ObjectDictionaryRm.addInfo", token, TestClient.IP, entry), "value");
		// addInfo answers with "key=id", so the text after the first '=' is the new record's id.
		String id = value.substring(value.indexOf('=') + 1);

		assertEquals(0, TestClient.code(flex.call("UpgradeRemoting.encryption", token, TestClient.IP, objects("ObjectDictionary"))));

		StringHash read = new StringHash();
		read.put("dictionary_id", id);
		String stored = null;
		// Only the first returned record is read, and stored stays null if it has no
		// dictionary_original field.
		Object record = TestClient.items(TestClient.prop(flex.call("ObjectDictionaryRm.readInfo", token, TestClient.IP, read), "records"))[0];
		for (Object field : TestClient.items(TestClient.prop(record, "fields"))) {
			if ("dictionary_original".equals(TestClient.prop(field, "name"))) {
				stored = (String) TestClient.prop(field, "value");
			}
		}
		// "AES" on its own selects the provider's default mode and padding, which in the JDK is
		// ECB with PKCS5 padding. The stored value is hex text, so it is parsed to bytes before
		// decrypting.
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
		assertEquals("secret text", new String(aes.doFinal(HexFormat.of().parseHex(stored)), StandardCharsets.UTF_8));
		flex.close();
	}

	@Test
	public void onlyASupervisorEncrypts() throws Exception {
		TestUser.make("encryptionAuditor", TestUser.NORMAL, TestUser.AUDITOR);
		TestClient flex = new TestClient();
		String token = login(flex, "encryptionAuditor", "encryptionAuditor1234");
		// A user made with only the NORMAL and AUDITOR roles gets 419 from encryption instead of
		// 0.
		assertEquals(419, TestClient.code(flex.call("UpgradeRemoting.encryption", token, TestClient.IP, objects("ObjectDictionary"))));
		flex.close();
	}

	static String login(TestClient flex, String login, String password) throws Exception {
		Object result = flex.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, login, password, "en", "UpgradeRemotingTest", TestClient.IP,
				32, 0L, null, null);
		assertEquals(0, TestClient.code(result));
		return (String) TestClient.prop(result, "tokenCode");
	}

	static StringHash objects(String names) {
		StringHash parameters = new StringHash();
		parameters.put("objects", names);
		return parameters;
	}
}

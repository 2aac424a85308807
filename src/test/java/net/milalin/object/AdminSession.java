package net.milalin.object;

import static net.milalin.TestClient.hash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;

import net.milalin.TestClient;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;

/**
 * The administrator's one session for the record jobs of a test class (a second login of the same user
 * ends the first): logged in through the servlet (browser), whose token the remoting calls (flex) use.
 */
public abstract class AdminSession {
	protected static TestClient browser;
	protected static TestClient flex;
	protected static String token;

	@BeforeClass
	public static void login() throws Exception {
		browser = new TestClient();
		token = browser.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD)
				.getString("tokenCode");
		flex = new TestClient();
	}

	/** "Destination.method"(token, ip, parameters), which must answer code 0. */
	protected static Object call(String command, StringHash parameters) throws Exception {
		return TestClient.ok(flex.call(command, token, TestClient.IP, parameters));
	}

	/** A tag (of the object Doc unless more names tag_object); the language keeps each test's tags apart. Its id. */
	protected static String addTag(String name, String language, String... more) throws Exception {
		StringHash tag = hash("tag_object", "Doc");
		tag.putAll(hash(more));
		tag.put("tag_name", name);
		tag.put("tag_language", language);
		return TestClient.id(call("ObjectTagRm.addInfo", tag));
	}

	/** The sorted names of the tags in that language. */
	protected static List<String> tagNames(String language) throws Exception {
		Object list = call("ObjectTagRm.getList", hash("tag_language", language));
		List<String> names = new ArrayList<String>();
		for (Object record : TestClient.items(TestClient.prop(list, "records"))) {
			names.add((String) TestClient.prop(record, "name"));
		}
		Collections.sort(names);
		return names;
	}
}

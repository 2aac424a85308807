/*
 * Calls SystemRemoting through a TestClient. Each test opens its own anonymous session with
 * anonymous() and passes the token and TestClient.IP to every call. The tests check the configured
 * languages with their display names, that a session starts in English and can switch only to a
 * listed language, and that keepAlive accepts a live token but rejects an unknown one.
 */
package net.milalin.remoting;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.example.Setup;

/**
 * SystemRemoting, for any session: the languages and their names, the session's language, keep-alive.
 */
public class SystemRemotingTest {

	@Test
	public void listsTheLanguages() throws Exception {
		TestClient flex = new TestClient();
		String token = anonymous(flex);
		Object names = flex.call("SystemRemoting.getLocalNames", token, TestClient.IP);
		assertEquals(0, TestClient.code(names));
		// names and shows are parallel arrays, so index 0 pairs zh with its display name and index
		// 1 pairs en with its display name.
		assertEquals(Arrays.asList("zh", "en"), Arrays.asList(TestClient.items(TestClient.prop(names, "names"))));
		assertEquals(Arrays.asList("中文", "English"), Arrays.asList(TestClient.items(TestClient.prop(names, "shows"))));
		flex.close();
	}

	@Test
	public void setsAndGetsTheSessionLanguage() throws Exception {
		TestClient flex = new TestClient();
		String token = anonymous(flex);
		// anonymous() opened the session with "en", so that is what getLanguage reports before any
		// setLanguage.
		assertEquals("en", TestClient.prop(flex.call("SystemRemoting.getLanguage", token, TestClient.IP), "value"));
		assertEquals(0, TestClient.code(flex.call("SystemRemoting.setLanguage", token, TestClient.IP, "zh")));
		assertEquals("zh", TestClient.prop(flex.call("SystemRemoting.getLanguage", token, TestClient.IP), "value"));
		// only the configured languages
		assertEquals(417, TestClient.code(flex.call("SystemRemoting.setLanguage", token, TestClient.IP, "fr")));
		flex.close();
	}

	@Test
	public void keepsASessionAlive() throws Exception {
		TestClient flex = new TestClient();
		assertEquals(0, TestClient.code(flex.call("SystemRemoting.keepAlive", anonymous(flex), TestClient.IP)));
		// A token that no login produced gets 401 instead of 0.
		assertEquals(401, TestClient.code(flex.call("SystemRemoting.keepAlive", "noSuchToken", TestClient.IP)));
		flex.close();
	}

	/** An anonymous session in English. */
	static String anonymous(TestClient flex) throws Exception {
		Object result = flex.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "SystemRemotingTest", TestClient.IP, null, null);
		assertEquals(0, TestClient.code(result));
		return (String) TestClient.prop(result, "tokenCode");
	}
}

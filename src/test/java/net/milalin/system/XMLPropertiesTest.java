/*
 * Parses a fixed XML string with XMLProperties and checks the lookups on it. These are attributes
 * by dotted path, child names in document order, and null for a missing path. It also covers $
 * turned into & in url attributes and %base.name% filled from another node. Per-object values fall
 * back to object.default, and writing to a failing stream gives false.
 */
package net.milalin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

/**
 * The configuration loader as MilaLin.reset reads it: dotted paths, attributes, child lists, markers and
 * the object fallback.
 */
public class XMLPropertiesTest {
	/**
	 * Each part feeds an assertion: the $ in the baidu url, the %base.name% marker in the log
	 * path, two driver children, and an object default that an absent Client object falls back to.
	 */
	static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<milalin ResourceBundle=\"milalin\">\n"
		+ " <base name=\"app\"/>\n <system><location><ip><baidu url=\"http://h/ip?a=1$b=2\"/></ip></location></system>\n"
		+ " <database><default driver=\"main\"/><driver><main><url value=\"jdbc:x://h/db\"/></main><spare/></driver></database>\n"
		+ " <locale><log><file path=\"%base.name%-log\"/></log></locale>\n"
		+ " <object><default ResourceBundle=\"obj\"><table nameIdentity=\"name\"/></default>\n"
		+ "  <User Structure=\"net.milalin.system.User\"><table><t_user identity=\"user_id\"/></table></User></object>\n"
		+ "</milalin>";

	XMLProperties load() {
		return new XMLProperties(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsPathsAttributesAndChildren() {
		XMLProperties p = load();
		assertEquals("milalin", p.get("milalin", "ResourceBundle"));
		assertEquals("main", p.get("milalin.database.default", "driver"));
		// getProperty reads the same attribute with its name as the last segment of the dotted
		// path.
		assertEquals("main", p.getProperty("milalin.database.default.driver", null));
		Vector<String> drivers = p.getProperties("milalin.database.driver");
		assertEquals(2, drivers.size());
		assertEquals("main", drivers.get(0));
		assertEquals("spare", drivers.get(1));
		assertNull(p.get("milalin.database.nothing", "driver"));
		// url values turn $ into &, markers are read from the ancestors
		assertEquals("jdbc:x://h/db", p.get("milalin.database.driver.main.url", "value"));
		assertEquals("http://h/ip?a=1&b=2", p.get("milalin.system.location.ip.baidu", "url"));
		assertEquals("app-log", p.get("milalin.locale.log.file", "path"));
	}

	@Test
	public void objectsFallBackToDefault() {
		XMLProperties p = load();
		assertEquals("net.milalin.system.User", p.getObjectAttribute("User", "Structure"));
		assertEquals("user_id", p.getObjectProperty("User", "table.t_user", "identity"));
		// No Client node exists, so ResourceBundle comes from object.default.
		assertEquals("obj", p.getObjectAttribute("Client", "ResourceBundle"));
		assertEquals("t_user", p.getObjectProperties("User", "table").get(0));
	}

	@Test
	public void aFailedWriteIsReported() {
		XMLProperties p = load();
		OutputStream broken = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		// Every byte written throws, and writeXMLProperties answers false instead of passing the
		// IOException on.
		assertFalse(p.writeXMLProperties(p, broken, "UTF-8"));
	}
}

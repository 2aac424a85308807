/*
 * Checks exporting tags to a .milalin file and importing them back through ObjectTagRm over AMF,
 * the object servlet's file upload and DatabaseRemoting. The first test puts an export through a
 * removal and a rename to show how overwrite decides what an import replaces. The next two first
 * write export and import template files under the program root. The last exports a whole table
 * and imports the bytes back. It then loads a password-protected export from program/initial with
 * initial. Each test uses its own tag language, so tagNames sees only that test's tags.
 */
package net.milalin.object;

import static net.milalin.TestClient.hash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestWebapp;
import net.sf.json.JSONObject;

/**
 * Export to a file and import from a file with their template lists, through ObjectRm (the export over
 * AMF, the import through ObjectServlet) and DatabaseRemoting (export, inport, initial).
 */
public class TransferJobsTest extends AdminSession {

	/**
	 * Lists the entry names of a zip held in memory, in their stored order; the .milalin exports
	 * are read this way.
	 */
	static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return names;
	}

	@Test
	public void objectRmExportIsReadBackByTheServletImport() throws Exception {
		// records are matched by their code (ObjectTag's codeIdentity)
		String a = addTag("ex-a", "export", "tag_code", "ex-a");
		String b = addTag("ex-b", "export", "tag_code", "ex-b");
		// Only the milalin type is offered, with no named templates after its '='.
		assertEquals("milalin=;", TestClient.prop(call("ObjectTagRm.getExportTempletNames", hash("objectName", "ObjectTag")), "value"));

		Object export = call("ObjectTagRm.export", hash("transfer-type", "milalin", "tag_language", "export"));
		File file = new File((String) TestClient.prop(export, "value"));
		assertEquals("ObjectTag.milalin", file.getName());
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The export holds one header entry and one info entry per record, named after the tag
		// ids, in the order the tags were added.
		assertEquals("[ObjectTag_header, ObjectTag_" + a + "_info, ObjectTag_" + b + "_info]", entries(bytes).toString());

		// Removing b and renaming a leave the database differing from the file in two ways the
		// import can settle.
		call("ObjectTagRm.removeInfo", hash("tag_id", b));
		call("ObjectTagRm.setInfo", hash("tag_id", a, "tag_name", "ex-a2", "tag_code", "ex-a", "tag_object", "Doc",
				"tag_language", "export"));
		assertEquals("[ex-a2]", tagNames("export").toString());

		// without overwrite the record that exists is not imported
		JSONObject inport = browser.postFile("/http/tobject", "file", file.getName(), bytes, "objectName", "ObjectTag",
				"action", "import", "input-stream", "file", "transfer-type", "milalin");
		assertEquals(inport.toString(), "0", inport.getString("code"));
		// Without overwrite only b, which no longer exists, is added, so value is 1 and a keeps
		// the name ex-a2.
		assertEquals("1", inport.getString("value"));
		assertEquals("[ex-a2, ex-b]", tagNames("export").toString());

		inport = browser.postFile("/http/tobject", "file", file.getName(), bytes, "objectName", "ObjectTag",
				"action", "import", "input-stream", "file", "transfer-type", "milalin", "overwrite", "1");
		// With overwrite 1 both records are written and a goes back to ex-a through its code, so
		// value is 2.
		assertEquals("2", inport.getString("value"));
		assertEquals("[ex-a, ex-b]", tagNames("export").toString());
	}

	@Test
	public void exportThroughATemplateInTheDocumentedLayout() throws Exception {
		String a = addTag("et-a", "templet");
		File dir = TestWebapp.ROOT.resolve("program/export/milalin").toFile();
		dir.mkdirs();
		// The template holds name: value lines with CRLF endings and a # remark, written as
		// ISO-8859-1. It is deleted in finally whatever the outcome.
		File templet = new File(dir, "tags-out");
		Files.write(templet.toPath(), ("ObjectName: ObjectTag # the tags\r\nExportClass: net.milalin.object.transfer.MilaLinExport\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		try {
			Object export = call("ObjectTagRm.export", hash("transfer-type", "milalin", "transfer-templet", "tags-out",
					"tag_language", "templet"));
			byte[] bytes = Files.readAllBytes(new File((String) TestClient.prop(export, "value")).toPath());
			// Through the template, only the one tag of the language templet is exported.
			assertEquals("[ObjectTag_header, ObjectTag_" + a + "_info]", entries(bytes).toString());
		} finally {
			templet.delete();
		}
	}

	@Test
	public void excelImportThroughItsTemplate() throws Exception {
		File dir = TestWebapp.ROOT.resolve("program/import/milalin").toFile();
		dir.mkdirs();
		// The import template maps the sheet header Name to tag_name; the other columns are headed
		// with field names directly.
		Files.write(new File(dir, "tags").toPath(), ("objectName=ObjectTag\nclass=net.milalin.object.transfer.ExcelImport\n"
				+ "property.Name=tag_name\n").getBytes(StandardCharsets.ISO_8859_1));
		// The template file just written is now listed under the milalin type.
		assertEquals("milalin=tags;", TestClient.prop(call("ObjectTagRm.getImportTempletNames", hash("objectName", "ObjectTag")), "value"));

		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet();
		// The first row holds the headers, followed by two data rows, so the import reports value
		// 2.
		String[][] rows = { { "Name", "tag_object", "tag_language" }, { "xl-a", "Doc", "excel" }, { "xl-b", "Doc", "excel" } };
		for (int i = 0; i < rows.length; i++) {
			XSSFRow row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				row.createCell(j).setCellValue(rows[i][j]);
			}
		}
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		wb.write(xlsx);
		wb.close();

		JSONObject inport = browser.postFile("/http/tobject", "file", "tags.xlsx", xlsx.toByteArray(), "objectName", "ObjectTag",
				"action", "import", "input-stream", "file", "transfer-type", "milalin", "transfer-templet", "tags");
		assertEquals(inport.toString(), "0", inport.getString("code"));
		assertEquals("2", inport.getString("value"));
		assertEquals("[xl-a, xl-b]", tagNames("excel").toString());
	}

	@Test
	public void databaseRemotingExportInportAndInitial() throws Exception {
		String id = addTag("db-a", "database");
		// The last argument is the export password; null here, and "secret" further down.
		Object export = flex.call("DatabaseRemoting.export", token, TestClient.IP, "ObjectTag", null);
		assertEquals(String.valueOf(TestClient.prop(export, "message")), 0, TestClient.code(export));
		// The file itself is read back from the administrator's home directory, not through the
		// blob.
		Object blob = TestClient.items(TestClient.prop(export, "blobs"))[0];
		assertEquals("ObjectTag.milalin", TestClient.prop(blob, "fileName"));
		// the private directory of the administrator (user 1): <milalin.path.home>/1
		byte[] bytes = Files.readAllBytes(new File("target/milalin/home/1/ObjectTag.milalin").toPath());

		call("ObjectTagRm.removeInfo", hash("tag_id", id));
		// inport takes the file name, its length as a long and the bytes.
		Object inport = flex.call("DatabaseRemoting.inport", token, TestClient.IP, "ObjectTag.milalin", (long) bytes.length, bytes);
		assertEquals(String.valueOf(TestClient.prop(inport, "message")), 0, TestClient.code(inport));
		assertEquals("[db-a]", tagNames("database").toString());

		// initial reads <root>/program/**/*.milalin; this one is exported with a password, into a subfolder
		Object secret = flex.call("DatabaseRemoting.export", token, TestClient.IP, "ObjectTag", "secret");
		assertEquals(0, TestClient.code(secret));
		call("ObjectTagRm.removeInfo", hash("tag_id", id));
		// The protected export is copied into program/initial so that initial finds it under
		// program.
		File initial = TestWebapp.ROOT.resolve("program/initial/ObjectTag.milalin").toFile();
		initial.getParentFile().mkdirs();
		Files.copy(new File("target/milalin/home/1/ObjectTag.milalin").toPath(), initial.toPath());
		try {
			Object wrong = flex.call("DatabaseRemoting.initial", token, TestClient.IP, "wrong");
			// With the wrong password the message contains ": 0" and no tag is restored.
			assertTrue(String.valueOf(TestClient.prop(wrong, "message")).contains(": 0"));
			assertEquals("[]", tagNames("database").toString());

			// The right password restores db-a.
			Object right = flex.call("DatabaseRemoting.initial", token, TestClient.IP, "secret");
			assertEquals(String.valueOf(TestClient.prop(right, "message")), 0, TestClient.code(right));
			assertEquals("[db-a]", tagNames("database").toString());
		} finally {
			// The copied file and then its folder are removed; the folder delete works only once
			// the folder is empty.
			initial.delete();
			initial.getParentFile().delete();
		}
	}
}

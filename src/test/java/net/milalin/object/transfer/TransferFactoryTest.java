/*
 * Tests TransferFactory without a database, using a Host built in setUp whose only setting is a
 * root path inside a temporary folder. The export test only checks which Export the factory picks.
 * The import tests hand the factory the class name of CountingEngine. That engine records in
 * static lists every record it receives, so the tests can read them afterwards. setUp clears those
 * lists, which makes each test's assertions cover only its own import calls. The last test writes
 * a file with a real MilaLinExport and then reads it back through Inport without a template.
 */
package net.milalin.object.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.milalin.object.BlobInfo;
import net.milalin.object.BlobRecord;
import net.milalin.object.TObject;
import net.milalin.remoting.Result;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLinProperties;
import net.milalin.system.XMLProperties;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TransferFactory without a database: a Host whose only configuration is milalin.path.root.
 */
public class TransferFactoryTest {
	/**
	 * Each test gets a fresh directory, and it is also the configured root. Template files and
	 * data files created under it are therefore what the factory sees.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Host host;
	private Result listener;
	private TObject doc;

	/** Accepts every record except name "bad" and remembers what it got. */
	public static class CountingEngine extends ImportEngine {
		/**
		 * These fields are static because the test passes only the engine's class name to Inport
		 * and never holds the instance the factory creates.
		 */
		static List<String> names = new ArrayList<String>();
		static List<TransferInfo> infos = new ArrayList<TransferInfo>();
		static boolean overwrite;

		/**
		 * Readiness depends only on whether an object was set on the engine.
		 */
		protected boolean _initial() {
			return getObject() != null;
		}

		/**
		 * Returning false for "bad" is what makes the factory count one failure: a, c and d
		 * succeed, so the expected counts are 3 and 1.
		 */
		public boolean inport(TransferInfo transferInfo, boolean overwrite, StringHash parameters) {
			CountingEngine.overwrite = overwrite;
			String name = transferInfo.getInfo().get("name");
			names.add(name);
			infos.add(transferInfo);
			return !"bad".equals(name);
		}

		/**
		 * These should not be reached while inport is overridden; if the factory did call them,
		 * the import under test would fail with this exception.
		 */
		protected boolean setInfo(TObject tobject, long id, StringHash info, StringHash parameters) {
			throw new UnsupportedOperationException();
		}

		protected long addInfo(TObject tobject, StringHash info, StringHash parameters) {
			throw new UnsupportedOperationException();
		}
	}

	@Before
	public void setUp() throws Exception {
		// Minimal configuration: only the root path, set to the temporary folder.
		String xml = "<milalin><path><root path=\"" + tmp.getRoot().getAbsolutePath() + "\"/></path></milalin>";
		final XMLProperties properties = new XMLProperties(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		host = new Host() {
			@Override
			public MilaLinProperties getMilaLinProperties() {
				return properties;
			}
		};
		listener = new Result();
		doc = new TObject("doc", null, null);
		// The static lists outlive each test, so they are emptied here.
		CountingEngine.names.clear();
		CountingEngine.infos.clear();
	}

	@Test
	public void exportIsChosenByType() {
		// The type "milalin" yields a MilaLinExport bound to this host and listener, and an
		// unknown type such as "csv" yields null.
		Export export = TransferFactory.GetExport(host, "milalin", null, listener);
		assertTrue(export instanceof MilaLinExport);
		assertSame(host, export.getHost());
		assertSame(listener, export.getListener());

		assertNull(TransferFactory.GetExport(host, "csv", null, listener));
	}

	@Test
	public void importReadsWithTheTemplateClassAndCountsTheEngineAnswers() throws Exception {
		// The template name is the file name in this directory, as the later GetImportTempletNames
		// check shows ("other", "sheet").
		File dir = new File(tmp.getRoot(), "program/import/milalin");
		assertTrue(dir.mkdirs());
		// objectName ties a template to one object: "sheet" matches doc, while "other" is for user
		// and is rejected below.
		write(new File(dir, "sheet"), "objectName=doc\nclass=net.milalin.object.transfer.ExcelImport\n");
		write(new File(dir, "other"), "objectName=user\nclass=net.milalin.object.transfer.ExcelImport\n");

		// header, a, bad, c, (row 4 missing), d
		File xlsx = tmp.newFile("doc.xlsx");
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet();
		// Row 0 is the header that names the field, and index 4 gets no row at all. The expected
		// names [a, bad, c, d] show that the header is not passed on as a record and the missing
		// row is skipped.
		String[] rows = { "name", "a", "bad", "c", null, "d" };
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null)
				sheet.createRow(i).createCell(0).setCellValue(rows[i]);
		}
		OutputStream os = new FileOutputStream(xlsx);
		wb.write(os);
		os.close();
		wb.close();

		String engine = CountingEngine.class.getName();
		// Arguments are type, engine class, template, object, file, then overwrite=true, which the
		// engine must receive unchanged.
		TransferCount count = TransferFactory.Inport(host, "milalin", engine, "sheet", doc, xlsx, null, true, null, listener);
		// On a null result the listener's message becomes the assertion text.
		assertNotNull(listener.getMessage(), count);
		assertEquals(3, count.getSuccessCount());
		assertEquals(1, count.getFailureCount());
		assertEquals("[a, bad, c, d]", CountingEngine.names.toString());
		assertTrue(CountingEngine.overwrite);

		// unknown engine, template of another object, no template (MilaLinImport: not a milalin file)
		assertNull(TransferFactory.Inport(host, "milalin", "net.milalin.object.transfer.NoEngine", "sheet", doc, xlsx, null, true, null, listener));
		assertNull(TransferFactory.Inport(host, "milalin", engine, "other", doc, xlsx, null, true, null, listener));
		assertNull(TransferFactory.Inport(host, "milalin", engine, null, doc, xlsx, null, true, null, listener));

		// Sorted because the assertion should not depend on the order the directory lists its
		// files in.
		String[] names = TransferFactory.GetImportTempletNames(host, "milalin");
		java.util.Arrays.sort(names);
		assertArrayEquals(new String[] { "other", "sheet" }, names);
		// No export template directory was created, so the names come back null.
		assertNull(TransferFactory.GetExportTempletNames(host, "milalin"));
	}

	@Test
	public void milalinExportIsReadBackWithoutATemplate() throws Exception {
		// A LocaleManager with UTF-8 encoding is added for the milalin export, which reuses the
		// properties from setUp.
		String xml = "<milalin><locale><characterEncoding value=\"UTF-8\"/></locale></milalin>";
		final LocaleManager locale = new LocaleManager(new XMLProperties(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		final MilaLinProperties properties = host.getMilaLinProperties();
		host = new Host() {
			@Override
			public MilaLinProperties getMilaLinProperties() {
				return properties;
			}

			@Override
			public LocaleManager getLocaleManager() {
				return locale;
			}
		};
		// The identity "doc_id" is the key that info() fills with the record id and that the
		// import later reports back.
		doc = new TObject("doc", null, null) {
			@Override
			public String getIdentity() {
				return "doc_id";
			}
		};

		// two records, the second with its file; a third record of another object in between
		File file = tmp.newFile("doc.milalin");
		// The call order is initial, then write for each record, then close. The file must be
		// closed before Inport reads it.
		Export export = TransferFactory.GetExport(host, "milalin", null, listener);
		assertTrue(listener.getMessage(), export.initial(file, doc, "issue", null));
		assertTrue(export.write(doc, info("1", "a", null), true));
		// A different object name with the same identity: its record, written between the two doc
		// records, must not reach the engine.
		TObject other = new TObject("doc_x", null, null) {
			@Override
			public String getIdentity() {
				return "doc_id";
			}
		};
		assertTrue(export.write(other, info("7", "other", null), true));
		// The separators ';' and '=' inside the name must survive the round trip unchanged.
		assertTrue(export.write(doc, info("2", "b;c=d", "content of b"), true));
		export.close();

		String engine = CountingEngine.class.getName();
		// A null template selects the milalin format, and overwrite=false is passed this time.
		TransferCount count = TransferFactory.Inport(host, "milalin", engine, null, doc, file, null, false, null, listener);
		assertNotNull(listener.getMessage(), count);
		assertEquals(2, count.getSuccessCount());
		assertEquals("[a, b;c=d]", CountingEngine.names.toString());
		assertEquals("1", CountingEngine.infos.get(0).getInfo().get("doc_id"));
		assertNull(CountingEngine.infos.get(0).getBlobInfo());
		BlobInfo blob = CountingEngine.infos.get(1).getBlobInfo();
		// 2 comes from DataUtility.StringToLong("2") in info().
		assertEquals(2, blob.getObjectId());
		assertEquals("content of b", new String(org.apache.commons.io.IOUtils.toByteArray(blob.getInputStream()), "UTF-8"));

		// the file of doc is no file of another object
		TObject user = new TObject("user", null, null);
		// The file holds doc records, so importing it for the user object yields null.
		assertNull(TransferFactory.Inport(host, "milalin", engine, null, user, file, null, false, null, listener));
	}

	/**
	 * Builds a TransferInfo with doc_id and name, and attaches a blob only when content is given.
	 * Each getInputStream call returns a new stream over the same bytes, so the content can be
	 * read more than once.
	 */
	private static TransferInfo info(String id, String name, String content) throws Exception {
		TransferInfo info = new TransferInfo();
		StringHash hash = new StringHash();
		hash.put("doc_id", id);
		hash.put("name", name);
		info.setInfo(hash);
		if (content != null) {
			final byte[] bytes = content.getBytes("UTF-8");
			info.setBlobInfo(new BlobInfo(DataUtility.StringToLong(id), new BlobRecord("doc", 0) {
				@Override
				public long getLength() {
					return bytes.length;
				}

				@Override
				public InputStream getInputStream() {
					return new ByteArrayInputStream(bytes);
				}
			}));
		}
		return info;
	}

	/**
	 * Writes template text in ISO-8859-1, one key=value per line.
	 */
	private static void write(File file, String text) throws Exception {
		OutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("ISO-8859-1"));
		os.close();
	}
}

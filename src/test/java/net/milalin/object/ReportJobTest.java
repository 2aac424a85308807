/*
 * Checks that ObjectTagRm.report writes an Excel file for the tags of one language: the title in
 * the first row, the column headers in the second and one row per record after that. The file is
 * read back with Apache POI.
 */
package net.milalin.object;

import static net.milalin.TestClient.hash;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import net.milalin.TestClient;

/**
 * An Excel report from the template program/report/default.xlsx (title, column-name, column-info).
 */
public class ReportJobTest extends AdminSession {

	@Test
	public void reportFillsTheTemplate() throws Exception {
		addTag("rp-a", "report");
		addTag("rp-b", "report");
		// report-fields lists the columns separated by ';'. tag_name-display renames the tag_name
		// header to Name. tag_language limits the records to the two tags added above.
		Object report = call("ObjectTagRm.report", hash("command", "report", "report-fields", "tag_name;tag_object",
				"tag_name-display", "Name", "title", "Tags", "tag_language", "report"));
		// <milalin.path.home>/<user id>/report.xlsx
		String path = (String) TestClient.prop(report, "value");
		// The path is relative to the working directory; 1 is the administrator's user id.
		assertEquals("target/milalin/home/1/report.xlsx", path);

		try (XSSFWorkbook wb = new XSSFWorkbook(new File(path))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("Tags", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("Name", sheet.getRow(1).getCell(0).getStringCellValue());
			StringBuilder rows = new StringBuilder();
			// Rows from index 2 on are data rows, each written as name/object and a space, so the
			// order of the two tags is checked as well.
			for (int i = 2; i <= sheet.getLastRowNum(); i++) {
				rows.append(sheet.getRow(i).getCell(0).getStringCellValue()).append('/')
						.append(sheet.getRow(i).getCell(1).getStringCellValue()).append(' ');
			}
			assertEquals("rp-a/Doc rp-b/Doc ", rows.toString());
		}
	}
}

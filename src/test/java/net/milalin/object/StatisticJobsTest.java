/*
 * Checks grouped totals of tags over AMF with statisticList, and a chart image through the object
 * servlet with statisticChart. Three tags in the language statistic are added once for the whole
 * class: two with tag_object A and one with B, each with its own tag_enforce and tag_private
 * values. Every expected total can be worked out from those values. table flattens a result into
 * one text line per record for comparison.
 */
package net.milalin.object;

import static net.milalin.TestClient.hash;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.sf.json.JSONObject;

/**
 * Grouped totals as a table (statisticList) and as a chart image (statisticChart, JFreeChart), over
 * AMF and through ObjectServlet.
 */
public class StatisticJobsTest extends AdminSession {

	@BeforeClass
	public static void tags() throws Exception {
		// Group A: enforce 1 with private 2, and enforce 0 with private 3. Group B: enforce 1 with
		// private 5.
		addTag("st-a1", "statistic", "tag_object", "A", "tag_enforce", "1", "tag_private", "2");
		addTag("st-a2", "statistic", "tag_object", "A", "tag_enforce", "0", "tag_private", "3");
		addTag("st-b1", "statistic", "tag_object", "B", "tag_enforce", "1", "tag_private", "5");
	}

	/** The records of a statisticList result as "group: name=total ..." lines. */
	static String table(Object result) {
		StringBuilder sb = new StringBuilder();
		for (Object record : TestClient.items(TestClient.prop(result, "records"))) {
			Object[] fields = TestClient.items(TestClient.prop(record, "fields"));
			// The first field holds the group value; the others follow as name=value pairs.
			sb.append(TestClient.prop(fields[0], "value")).append(":");
			for (int i = 1; i < fields.length; i++) {
				sb.append(' ').append(TestClient.prop(fields[i], "name")).append('=').append(TestClient.prop(fields[i], "value"));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void countsByGroupWithTheGroupTotal() throws Exception {
		Object result = call("ObjectTagRm.statisticList", hash("group-field", "tag_object", "group-total", "1",
				"tag_language", "statistic"));
		// With only group-field, each group gets a count under def: A 2 and B 1. group-total adds
		// a reportTotal row with the count of all, 3.
		assertEquals("A: def=2\nB: def=1\nreportTotal: groupTotal0=3\n", table(result));
	}

	@Test
	public void sumsByGroupAndReportValueWithTheReportTotal() throws Exception {
		// tag_enforce values become the columns and tag_private is summed in each cell. A has 0 at
		// 3 and 1 at 2; B has 0 at 0 and 1 at 5. report-total adds each group's row sum, which is
		// 5 for both groups.
		Object result = call("ObjectTagRm.statisticList", hash("group-field", "tag_object", "report-field", "tag_enforce",
				"statistic-field", "tag_private", "report-total", "1", "tag_language", "statistic"));
		// tag_private has no format: the sums are written as doubles
		assertEquals("A: 0=3.0 1=2.0 reportTotal0=5.0\nB: 0=0.0 1=5.0 reportTotal1=5.0\n", table(result));
	}

	@Test
	public void chartImageThroughTheServlet() throws Exception {
		// The chart settings go as plain form fields; the blob in the reply gives the directory
		// and file name of the written image.
		JSONObject chart = browser.post("/http/tobject", "objectName", "ObjectTag", "action", "statisticChart",
				"group-field", "tag_object", "tag_language", "statistic", "chart_type", "32", "chart_width", "400");
		assertEquals(chart.toString(), "0", chart.getString("code"));
		JSONObject blob = chart.getJSONObject("blob");
		BufferedImage image = ImageIO.read(new File(blob.getString("path"), blob.getString("filename")));
		// 400 x the default 600, less the margins
		assertEquals(280, image.getWidth());
		assertEquals(510, image.getHeight());
	}
}

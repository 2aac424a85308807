package net.milalin.object;

import static net.milalin.TestClient.hash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.milalin.TestClient;

/**
 * The audit log. A command whose "record" parameter is set writes ObjectRecord rows (read: 1, the latest
 * row per record and command; edit: 128, every time); a login writes its row with the city of the client IP
 * from the location stand-in.
 */
public class RecordJobsTest extends AdminSession {

	/** record_command and record_remark of the ObjectRecord rows of one record. */
	static List<String> records(String object, String id) throws Exception {
		Object list = call("ObjectRecordRm.getList", hash("record_object", object, "record_objectid", id));
		List<String> rows = new ArrayList<String>();
		for (Object record : TestClient.items(TestClient.prop(list, "records"))) {
			String command = null;
			String remark = null;
			for (Object field : TestClient.items(TestClient.prop(record, "fields"))) {
				if ("record_command".equals(TestClient.prop(field, "name"))) {
					command = (String) TestClient.prop(field, "value");
				} else if ("record_remark".equals(TestClient.prop(field, "name"))) {
					remark = (String) TestClient.prop(field, "value");
				}
			}
			rows.add(command + ":" + remark);
		}
		return rows;
	}

	static int count(List<String> rows, String command) {
		int n = 0;
		for (String row : rows) {
			n += row.startsWith(command + ":") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void readKeepsTheLatestRowAndEditEveryRow() throws Exception {
		String id = addTag("rc-a", "record");
		for (int i = 0; i < 2; i++) {
			call("ObjectTagRm.readInfo", hash("tag_id", id));
			call("ObjectTagRm.setInfo", hash("tag_id", id, "tag_name", "rc-a" + i, "tag_object", "Doc", "tag_language", "record"));
		}
		List<String> rows = records("ObjectTag", id);
		assertEquals(rows.toString(), 1, count(rows, "read"));
		assertEquals(rows.toString(), 2, count(rows, "edit"));
	}

	@Test
	public void loginRowHasTheCityOfTheClientIp() throws Exception {
		// the logins of the administrator (user 1) from 127.0.0.1, which is in Beijing in the stand-in's table
		List<String> rows = records("User", "1");
		assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.matches("login:.*-北京市")));
	}
}

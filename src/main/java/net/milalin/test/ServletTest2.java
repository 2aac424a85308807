/*
 * Runs a spreadsheet-driven servlet test. The workbook's first sheet defines test users and its
 * second defines data changes, each keyed by its remark text. The third sheet holds servlet, case
 * and result rows. For each result row, the listed changes are applied as the reviewer user,
 * either through a servlet call or a direct host update. The session then logs out, logs in as the
 * row's user, requests the servlet URL with the case parameters and checks fields of the JSON
 * reply against the row's conditions. Every logout, login, change, read and result step is
 * appended as a TestResult to one shared list, which is returned.
 */
package net.milalin.test;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.milalin.database.Condition;
import net.milalin.http.HttpUtility;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ServletTest2 extends AbstractServletTest {

	/**
	 * Returned by getRootPath when set; while it is null, getRootPath derives the root from the
	 * url-root parameter on each call.
	 */
	private String rootPath;

	public ServletTest2(Host host, StringHash parameters, MessageListener listener) {
		super(host, parameters, listener);

	}

	@Override
	public ArrayList<TestResult> test(InputStream ins) {
		// Without a root, no request URL can be built, so the run stops before the stream is read.
		String root = getRootPath();
		if(root == null || root.isEmpty()) {
			foregroundMessage("无法获取系统跟路径!");
			return null;
		}

		Workbook wb = null;
		try {
			wb = WorkbookFactory.create(ins);
		} catch (IOException | InvalidFormatException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException or InvalidFormatException when construct XSSFWorkbook!");
			error.append(" - ");
			if(e != null) {
				error.append(e.getMessage());
			}
			foregroundMessage(error.toString());
		}

		// WorkbookFactory detects the format from the stream; only an .xlsx workbook
		// (XSSFWorkbook) is accepted, because the readers below cast sheets to XSSFSheet.
		if(wb == null || !(wb instanceof XSSFWorkbook)) {
			foregroundMessage("无法读取文件!");
			return null;
		}

		ArrayList<TestResult> list = null;
		// Sheet order is fixed: index 0 holds users, index 1 holds changes and index 2 holds the
		// test rows.
		Hashtable<String, TestUser> testUsers = getTestUsers((XSSFSheet)wb.getSheetAt(0));
		if(testUsers == null || testUsers.isEmpty()) {
			foregroundMessage("无法取得测试用户工作簿的数据!");
		}
		else {
			// The reviewer is found by its remark text, so the users sheet must have a row whose
			// remark column matches this string exactly.
			TestUser adminUser = testUsers.get("正常用户，审核员角色");
			if(adminUser == null) {
				foregroundMessage("未定义审核员!");
			}
			else {
				Hashtable<String, TestChange> changes = getTestChanges((XSSFSheet)wb.getSheetAt(1));
				if(changes == null || changes.isEmpty()) {
					foregroundMessage("无法取得变更信息工作簿的数据!");
				}
				else {
					// The list exists only once users, reviewer and changes are all present; any
					// earlier failure makes the method return null rather than an empty list.
					list = new ArrayList<TestResult>();
					test((XSSFSheet)wb.getSheetAt(2), testUsers, changes, adminUser, list);
				}
			}
		}

		// Reached on every path past the format check, so the workbook is closed even when its
		// sheets lack data.
		try {
			wb.close();
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when close XSSFWorkbook!");
			error.append(" - ");
			if(e != null) {
				error.append(e.getMessage());
			}
			foregroundMessage(error.toString());
		}

		return list;
	}

	/**
	 * Skips the header row and reads columns remark, type, login and password; rows without a
	 * remark or a type are dropped, and a later row with the same remark replaces the earlier one.
	 */
	private Hashtable<String, TestUser> getTestUsers(XSSFSheet sheet) {
		if(sheet == null) {
			return null;
		}

		Hashtable<String, TestUser> hash = new Hashtable<String, TestUser>();
		for(int j = 1; j <= sheet.getLastRowNum(); j++) {
			XSSFRow row = sheet.getRow(j);

			if(row != null) {
				String remark = getCellValue(row.getCell(0));
				String type = getCellValue(row.getCell(1));
				String login = getCellValue(row.getCell(2));
				String password = getCellValue(row.getCell(3));
				if(remark != null && !remark.isEmpty()) {
					if(type != null && !type.isEmpty()) {
						TestUser ts = new TestUser(type, login, password, remark);
						hash.put(remark, ts);
					}
				}
			}
		}
		return hash;
	}

	private Hashtable<String, TestChange> getTestChanges(XSSFSheet sheet) {
		if(sheet == null) {
			return null;
		}

		Hashtable<String, TestChange> hash = new Hashtable<String, TestChange>();
		String objectName = null;
		String url = null;
		// Row 0 is a header; columns are object name, URL, remark, read, and from column 4 on any
		// number of key=value pairs.
		for(int j = 1; j <= sheet.getLastRowNum(); j++) {
			XSSFRow row = sheet.getRow(j);

			if(row != null) {
				String tempObject = getCellValue(row.getCell(0));
				// A blank or missing cell reads as null and inherits the object from the row
				// above, so one object heads a group of rows; a cell that trims to empty is not
				// null, so it resets the carried value and the row is skipped.
				if(tempObject != null) {
					objectName = tempObject;
				}
				else {
					tempObject = objectName;
				}
				if(tempObject == null || tempObject.isEmpty()) continue;

				String tempURL = getCellValue(row.getCell(1));
				// The URL column carries down the same way: a row with A="user", B="servlet/x"
				// followed by a row with both cells blank gives the second row the same object and
				// URL.
				if(tempURL != null) {
					url = tempURL;
				}
				else {
					tempURL = url;
				}

				if(tempURL == null || tempURL.isEmpty()) continue;

				String remark = getCellValue(row.getCell(2));
				if(remark == null || remark.isEmpty()) continue;
				String read = getCellValue(row.getCell(3));

				StringHash changeInfo = new StringHash();
				// getLastCellNum is one past the last cell index, so the loop covers every filled
				// column from index 4 onward.
				for(int k = 4; k < row.getLastCellNum(); k++) {
					String value = getCellValue(row.getCell(k));
					if(value != null && !value.isEmpty()) {
						int loc = value.indexOf("=");
						// loc > 0 rejects pairs with an empty key; only the first '=' splits, so
						// "a=b=c" stores key "a" with value "b=c".
						if(loc > 0) {
							changeInfo.put(value.substring(0, loc), value.substring(loc+1));
						}
					}
				}

				TestChange change = new TestChange(tempObject, tempURL, changeInfo, read, remark);
				hash.put(remark, change);
			}
		}
		return hash;
	}

	/**
	 * Interprets each test row as a small command language: a cell equal to "servlet", "case" or
	 * "result" sets the row's mode for the cells after it. The URL, the case parameters and the
	 * remark map persist across rows, so one servlet row and one case row serve every result row
	 * that follows them.
	 */
	private void test(XSSFSheet sheet, Hashtable<String, TestUser> testUsers, Hashtable<String, TestChange> testChanges, TestUser admin, ArrayList<TestResult> list) {
		if(sheet == null) {
			return;
		}

		String url = null;
		StringHash p = new StringHash();
		Hashtable<Integer, String> remark = new Hashtable<Integer, String>();
		for(int j = 1; j <= sheet.getLastRowNum(); j++) {
			XSSFRow row = sheet.getRow(j);

			if(row != null) {
				ArrayList<String> changes = new ArrayList<String>();
				String type = null;
				String userType = null;
				ArrayList<ResultCondition> cond = new ArrayList<ResultCondition>();
				for(int k = row.getFirstCellNum(); k < row.getLastCellNum(); k++) {
					String value = getCellValue(row.getCell(k));
					if(value == null) {
						value = "";
					}

					// Markers match exactly after trimming, and the marker cell itself is never
					// stored.
					if(value.equals("servlet") || value.equals("case") || value.equals("result")) {
						type = value;
						if(value.equals("case")) {
							// Only a new case clears the parameters and collected remarks; a new
							// servlet row keeps them.
							p = new StringHash();
							remark = new Hashtable<Integer, String>();
						}
						continue;
					}

					// Cells before any marker are change remarks; the non-empty ones are also kept
					// by column index, so a later row's text in the same column replaces an
					// earlier one.
					if(type == null) {
						changes.add(value);
						if(!value.isEmpty()) {
							remark.put(k, value);
						}
					}
					else if(type.equals("servlet")) {
						url = value;
						// In a servlet row only the first cell after the marker is used as the
						// URL.
						break;
					}
					else if(type.equals("case")) {
						setTestParameter(value, p);
					}
					else if(type.equals("result")) {
						// The first non-empty cell after "result" names the user by its remark;
						// each later cell is parsed as a condition, and cells without an operator
						// yield null and are dropped.
						if(userType == null || userType.isEmpty()) {
							userType = value;
						}
						else {
							ResultCondition rc = getResultCondition(value);
							if (rc != null) {
								cond.add(rc);
							}
						}
					}
				}

				// Rows without a result marker only update the carried state and run no request.
				if(type == null || !type.equals("result")) {
					continue;
				}

				String resultURL = HttpUtility.AppendUrlParameters(url, p);
				StringBuilder sb = new StringBuilder();
				// Joins the collected remark texts with ", " in the table's iteration order to
				// form the row's description.
				for(String text : remark.values()) {
					if(text == null || text.isEmpty()) {
						continue;
					}
					if(sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(text);
				}
				TestUser testUser = userType == null ? null : testUsers.get(userType);
				TestResult result = test(resultURL, sb.toString(), testUser, changes, admin, testChanges, cond, list);
				if(result != null) {
					list.add(result);
					if(!result.getResult()) {
						// With the error-break parameter true, the first failed result stops the
						// whole sheet; otherwise every result row runs.
						if(DataUtility.StringToBoolean(getParameterValue("error-break"))){
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Numeric cells are truncated to a long, so 3.7 reads "3"; formula cells give the formula
	 * text, not its value; other cell types give null.
	 */
	protected String getCellValue(XSSFCell cell) {
		if(cell == null) {
			return null;
		}
		String value = null;
        switch (cell.getCellType()) {
            case XSSFCell.CELL_TYPE_NUMERIC:
                value = new StringBuilder().append((long)cell.getNumericCellValue()).toString();
                break;
            case XSSFCell.CELL_TYPE_STRING:
                value = cell.getStringCellValue();
                break;
            case XSSFCell.CELL_TYPE_FORMULA:
            	value = cell.getCellFormula();
            	break;
        }

        if(value != null) {
        	value = value.trim();
        }
        return value;
	}

	/**
	 * Splits text at the first operator found, checked in the order &, !=, >=, <=, >, <, ==. For
	 * example "data.count>=3" gives key "data.count", relation ">=" and value "3". An operator at
	 * position 0 or a lone "=" gives null. With "&", the rest stays whole, so "flag&4==4" has
	 * value "4==4" for compare to split.
	 */
	protected ResultCondition getResultCondition(String text) {
		if(text == null || text.isEmpty()) {
			return null;
		}

		ResultCondition rc = null;
		int index = -1;
		// two-character operators are checked before their one-character prefixes
		if((index = text.indexOf("&")) > 0){
			rc = new ResultCondition();
			rc.key = text.substring(0, index);
			rc.relation = "&";
			rc.value = text.substring(index+1);
		}
		else if((index = text.indexOf("!=")) > 0) {
			rc = new ResultCondition();
			rc.key = text.substring(0, index);
			rc.relation = "!=";
			rc.value = text.substring(index+2);
		}
		else if((index = text.indexOf(">=")) > 0) {
			rc = new ResultCondition();
			rc.key = text.substring(0, index);
			rc.relation = ">=";
			rc.value = text.substring(index+2);
		}
		else if((index = text.indexOf("<=")) > 0) {
			rc = new ResultCondition();
			rc.key = text.substring(0, index);
			rc.relation = "<=";
			rc.value = text.substring(index+2);
		}
		else if((index = text.indexOf(">")) > 0) {
			rc = new ResultCondition();
			rc.key = text.substring(0, index);
			rc.relation = ">";
			rc.value = text.substring(index+1);
		}
		else if((index = text.indexOf("<")) > 0) {
			rc = new ResultCondition();
			rc.key = text.substring(0, index);
			rc.relation = "<";
			rc.value = text.substring(index+1);
		}
		else if((index = text.indexOf("==")) > 0) {
			rc = new ResultCondition();
			rc.key = text.substring(0, index);
			rc.relation = "==";
			rc.value = text.substring(index+2);
		}
		
		return rc;
	}

	/**
	 * Adds one key=value request parameter; text without '=' after its first character is ignored.
	 */
	protected void setTestParameter(String text, StringHash p) {
		if(text == null || text.isEmpty()) {
			return;
		}
		int index = text.indexOf("=");
		if(index > 0) {
			p.put(text.substring(0, index), text.substring(index+1));
		}
	}

	/**
	 * Fails early, with a message, when the URL is missing or the user is undefined. Otherwise it
	 * applies the row's changes as the reviewer, then logs out, logs in as the test user and
	 * checks the reply. Logout and login results go into the list as they happen; if either fails,
	 * the result is returned without the servlet being requested.
	 */
	private TestResult test(String url, String remark, TestUser testUser, ArrayList<String> changes, TestUser adminUser, Hashtable<String, TestChange> testChanges, ArrayList<ResultCondition> cond, ArrayList<TestResult> list) {
		TestResult result = new TestResult("result");

		if(url == null) {
			result.setResult(false);
			result.setURL(url);
			result.setRemark(remark);
			result.setMessage("Servlet URL不存在！");
			return result;
		}
		else {
			// Only the query string is recorded; Math.max turns a missing '?' (-1) into 0, so the
			// whole URL is kept.
			result.setURL(url.substring(Math.max(url.indexOf("?"), 0)));
		}

		if(testUser == null) {
			result.setResult(false);
			result.setRemark(remark);
			result.setMessage("未定义测试用户！");
			return result;
		}
		else {
			result.setRemark(new StringBuilder(remark).append("【").append(testUser.remark).append("】").toString());
		}

		if(cond == null) {
			result.setResult(false);
			result.setMessage("未定义测试结果判断条件！");
			return result;
		}

		boolean flag = true;
		if(changes != null && changes.size() > 0) {
			for(String changeRemark : changes) {
				// Leading cells that name no known change, such as plain description text, are
				// skipped silently; the first change that fails stops the rest.
				if(changeRemark == null || changeRemark.isEmpty()) continue;
				TestChange tc = testChanges.get(changeRemark);
				if(tc == null) continue;
				TestResult changeResult = change(tc, adminUser, testChanges, list);
				if(changeResult == null || !changeResult.getResult()) {
					flag = false;
					break;
				}
			}
		}

		if(!flag) {
			result.setResult(false);
			result.setMessage("变更数据错误！");
			return result;
		}

		TestResult tr = logout();
		if(tr != null) {
			list.add(tr);
			if(tr.getResult()) {
				tr = login(testUser);
				if(tr != null) {
					list.add(tr);
					if(tr.getResult()) {
						result = test(url, cond, result);
					}
				}
			}
		}
		return result;
	}

	/**
	 * A URL that is null or starts with "servlet/" is sent over HTTP as the reviewer with the
	 * change pairs appended; any other URL is run as a database command on the host.
	 */
	private TestResult change(TestChange change, TestUser adminUser, Hashtable<String, TestChange> testChanges, ArrayList<TestResult> list) {
		if(change.url == null || change.url.startsWith("servlet/")) {
			String url = HttpUtility.AppendUrlParameters(change.url, change.changeInfo);
			TestResult testResult = executeURL("change", url, adminUser, change.remark, list, true);
			if(testResult != null) {
				list.add(testResult);
				if(testResult.getResult()) {
					// After a successful servlet change, read may name another change whose URL is
					// requested as the reviewer. Its pairs are not appended, and its outcome does
					// not affect the returned change result.
					TestChange testRead = change.read == null ? null : testChanges.get(change.read);
					if(testRead != null) {
						TestResult readResult = executeURL("read", testRead.url, adminUser, testRead.remark, list, true);
						if(readResult != null) {
							list.add(readResult);
						}
					}
				}
			}
			return testResult;
		}

		return this.changeInDatabase(change, testChanges, list);
	}

	/**
	 * Looks up the object by name on the host and passes the change's URL text as the command of a
	 * Condition, then sets the change pairs through setInfo. The result is added to the list only
	 * on success.
	 */
	private TestResult changeInDatabase(TestChange change, Hashtable<String, TestChange> testChanges, ArrayList<TestResult> list) {
		TestResult testResult = new TestResult("change");
		// String.valueOf renders a null command as "null" instead of throwing.
		testResult.setURL(new StringBuilder(String.valueOf(change.url)).append("【").append(change.changeInfo).append("】").toString());
		testResult.setRemark(change.remark);

		TObject tobject = getHost().getObject(change.objectName);
		if(tobject == null) {
			testResult.setResult(false);
			testResult.setMessage(new StringBuilder("对象不存在：").append(change.objectName).toString());
			return testResult;
		}

		Condition condition = new Condition();
		condition.addCommand(change.url);
		boolean flag = getHost().setInfo(tobject, condition, change.changeInfo, true);
		if(flag) {
			testResult.setResult(true);
			list.add(testResult);
		}

		return testResult;
	}

	protected TestResult logout() {
		TestResult outcome = new TestResult("logout");

		// Success needs only a reply that parses as JSON; its code field is not checked.
		outcome.setRemark("退出登录");

		String url = "servlet/login?action=logout";
		outcome.setURL(url);

		JSONObject json = visit(url, outcome);
		if(json != null) {
			outcome.setResult(true);
		}
		else {
			outcome.setResult(false);
		}

		return outcome;
	}

	protected TestResult login(TestUser testUser) {
		TestResult outcome = new TestResult("login");

		outcome.setRemark(testUser.remark);

		// The user type "anonymous" skips the login request and succeeds, so the test then runs on
		// the logged-out session.
		if("anonymous".equals(testUser.type)) {
			outcome.setResult(true);
		}
		else {
			String url = "servlet/login?action=login";
			StringHash p = new StringHash();
			p.put("userlogin", testUser.login);
			p.put("password", testUser.password);

			url = HttpUtility.AppendUrlParameters(url, p);
			// Only the query part is recorded as this step's URL.
			outcome.setURL(url.substring(url.indexOf("?")));
			
			JSONObject json = visit(url, outcome);
			if(json != null) {
				int code = json.getInt("code");
				// A login counts as successful only when the reply's code is 0.
				if(code == 0) {
					outcome.setResult(true);
				}
			}
		}

		return outcome;
	}

	/**
	 * Conditions are combined with AND and evaluation stops at the first failure; an empty list
	 * passes as soon as the reply parses as JSON.
	 */
	private TestResult test(String url, ArrayList<ResultCondition> cond, TestResult objectTest) {
		boolean flag = false;
		JSONObject json = visit(url, objectTest);
		if(json != null) {
			flag = true;
			for(ResultCondition rc : cond) {
				if(rc == null) continue;
				flag = compare(getJSONValue(json, rc.key), rc.value, rc.relation);
				if(!flag) {
					break;
				}
			}
		}

		objectTest.setResult(flag);

		return objectTest;
	}

	/**
	 * Follows a dotted key such as "data.user.id" through nested JSON objects. A String, Integer
	 * or Long is returned as text only when it is the last segment; a missing segment gives null,
	 * and so does a path ending on an object or another value type.
	 */
	protected String getJSONValue(JSONObject json, String key) {
		String[] array = DataUtility.StringToArray(key, ".");
		if(array != null && array.length > 0) {
			String value = null;
			for(int i = 0; i < array.length; i++) {
				if(!json.containsKey(array[i])) {
					return null;
				}
				Object obj = json.get(array[i]);
				if(obj != null) {
					if(obj instanceof JSONObject) {
						json = (JSONObject)obj;
					}
					else if(obj instanceof String) {
						if(i+1 != array.length) {
							return null;
						}
						value = (String)obj;
					}
					else if(obj instanceof Integer) {
						if(i+1 != array.length) {
							return null;
						}
						value = new StringBuilder().append((Integer)obj).toString();
					}
					else if(obj instanceof Long) {
						if(i+1 != array.length) {
							return null;
						}
						value = new StringBuilder().append((Long)obj).toString();
					}
				}
			}
			return value;
		}

		return null;
	}

	/**
	 * value1 is the value from the reply and value2 is the expected text from the sheet.
	 */
	protected boolean compare(String value1, String value2, String relation) {

		boolean flag = false;

		// Text comparison applies only when the reply value is not a number and the relation is ==
		// or !=; null and empty count as equal, so an empty reply with expected "" passes "==".
		if(!DataUtility.IsNumber(value1) && ("==".equals(relation) || "!=".equals(relation))) {
			if(value1 == null || value1.isEmpty()) {
				if(value2 == null || value2.isEmpty()) {
					if("==".equals(relation)) {
						flag = true;
					}
				}
				else {
					if("!=".equals(relation)) {
						flag = true;
					}
				}
			}
			else {
				if(value2 == null || value2.isEmpty()) {
					if("!=".equals(relation)) {
						flag = true;
					}
				}
				else {
					if("==".equals(relation)) {
						if(value1.equals(value2)) {
							flag = true;
						}
					}
					else if("!=".equals(relation)) {
						if(!value1.equals(value2)) {
							flag = true;
						}
					}
				}
			}
		}
		else {
			// Bit test: value2 "4==4" checks (actual & 4) == 4. With actual 6, 6 & 4 = 4 and the
			// test passes; with no "==" or "!=" in value2 it fails.
			if("&".equals(relation)) {
				int v1 = DataUtility.StringToInt(value1);
				int loc = value2.indexOf("==");
				if(loc > 0) {
					int v2 = DataUtility.StringToInt(value2.substring(0, loc));
					int v3 = DataUtility.StringToInt(value2.substring(loc+2));
					if((v1 & v2) == v3) {
						flag = true;
					}
				}
				else {
					loc = value2.indexOf("!=");
					if(loc > 0) {
						int v2 = DataUtility.StringToInt(value2.substring(0, loc));
						int v3 = DataUtility.StringToInt(value2.substring(loc+2));
						if((v1 & v2) != v3) {
							flag = true;
						}
					}
				}
			}
			else {
				// Every other case, including non-numeric text under >, <, >= or <=, is compared
				// as doubles after DataUtility conversion, and == on doubles is exact.
				double v1 = DataUtility.StringToDouble(value1);
				double v2 = DataUtility.StringToDouble(value2);
				if("==".equals(relation)) {
					if(v1 == v2) {
						flag = true;
					}
				}
				else if("!=".equals(relation)) {
					if(v1 != v2) {
						flag = true;
					}
				}
				else if(">".equals(relation)) {
					if(v1 > v2) {
						flag = true;
					}
				}
				else if("<".equals(relation)) {
					if(v1 < v2) {
						flag = true;
					}
				}
				else if(">=".equals(relation)) {
					if(v1 >= v2) {
						flag = true;
					}
				}
				else if("<=".equals(relation)) {
					if(v1 <= v2) {
						flag = true;
					}
				}
			}
		}

		return flag;
	}

	/**
	 * Sends a URL as the reviewer: it fails with a message when the URL is missing, the reviewer
	 * is undefined or change is false. Callers in this class always pass true for change. It then
	 * logs out and logs in as the reviewer, adds both steps to the list and makes the request. The
	 * request's own result is left for the caller to add.
	 */
	protected TestResult executeURL(String type, String url, TestUser admin, String remark, ArrayList<TestResult> list, boolean change) {
		TestResult result = new TestResult(type);

		if(url == null) {
			result.setResult(false);
			result.setURL(url);
			result.setRemark(remark);
			result.setMessage("Servlet URL不存在！");
			return result;
		}

		int index = url.indexOf("?");
		if(index > 0) {
			// The query is split on '&' into pairs and rebuilt with AppendUrlParameters before
			// being recorded and requested.
			StringHash p = DataUtility.StringToInfo(url.substring(index+1), "&");
			url = HttpUtility.AppendUrlParameters(url.substring(0, index), p);
		}
		result.setURL(url);

		if(admin == null) {
			result.setResult(false);
			result.setRemark(remark);
			result.setMessage("审核员未定义！");
			return result;
		}
		else {
			result.setRemark(new StringBuilder(remark).append("【").append(admin.remark).append("】").toString());
		}

		if(!change) {
			result.setResult(false);
			result.setMessage("上一步数据变更错误！");
			return result;
		}

		TestResult tr = logout();
		if(tr != null) {
			list.add(tr);
			if(tr.getResult()) {
				tr = login(admin);
				if(tr != null) {
					list.add(tr);
					if(tr.getResult()) {
						result = executeURL(url, result);
					}
				}
			}
		}
		return result;
	}

	protected TestResult executeURL(String url, TestResult result) {
		JSONObject json = visit(url, result);
		// A change or read step passes only when the reply is JSON with code 0.
		if(json != null && json.getInt("code") == 0) {
			result.setResult(true);
		}
		else {
			result.setResult(false);
		}

		return result;
	}

	protected JSONObject visit(String url, MessageListener listener) {
		JSONObject json = null;

		// Request paths are relative, so the root path is prefixed.
		url = new StringBuilder(String.valueOf(this.getRootPath())).append(url).toString();
		String response = HttpUtility.VisitUrlWithGet(getHost(), url, null, null, "}", "UTF-8", "ObjectTest", listener);
		if(response != null && !response.isEmpty()) {
			try {
				json = JSONObject.fromObject(response);
			} catch (JSONException e) {
				json = null;
			}
		}

		// The listener, usually the TestResult of the current step, receives either the parsed
		// JSON or the raw response behind an error label.
		if(listener != null) {
			if(json != null) {
				listener.appendln(json.toString());
			}
			else {
				listener.appendln(new StringBuilder("访问错误: ").append(response).toString());
			}
		}

		return json;
	}

	private String getRootPath() {
		if(this.rootPath != null) return this.rootPath;

		String rootPath = getParameterValue("url-root");

		if(rootPath != null && !rootPath.endsWith("/")) {
			rootPath = new StringBuilder(rootPath).append("/").toString();
		}

		return rootPath;
	}

    /**
     * One row of the users sheet; remark is its lookup key, and type "anonymous" makes login skip
     * the request.
     */
    protected class TestUser {
    	private String type;
    	private String login;
    	private String password;
    	private String remark;

    	protected TestUser(String type, String login, String password, String remark) {
    		this.type = type;
    		this.login = login;
    		this.password = password;
    		this.remark = remark;
    	}
    }

    /**
     * One row of the changes sheet; read holds the remark of another change whose URL is requested
     * after this change succeeds.
     */
    protected class TestChange {
    	private String objectName;
    	private String url;
    	private StringHash changeInfo;
    	private String read;
    	private String remark;

    	protected TestChange(String objectName, String url, StringHash changeInfo, String read,String remark) {
    		this.objectName = objectName;
    		this.url = url;
    		this.changeInfo = changeInfo;
    		this.read = read;
    		this.remark = remark;
    	}
    }

    /**
     * A parsed check: a dotted JSON path, an operator and the expected text, filled by
     * getResultCondition.
     */
    protected class ResultCondition {
    	private String key;
    	private String relation;
    	private String value;
	}
}

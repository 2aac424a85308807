/*
 * Runs servlet tests described in a spreadsheet and returns TestResults for each HTTP step. Sheet
 * 0 lists test users and sheet 1 lists steps; test(InputStream) opens the workbook, builds the
 * user table, then walks the step rows, which switch the target servlet, collect parameters, run
 * data-changing or reading calls as the auditor user, and check JSON replies against conditions.
 * Each check logs out, logs in as the row's user and calls the URL, all through visit with one
 * session key, and the logout, login and check results are appended in order to one shared list.
 */
package net.milalin.test;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ServletTest1 extends AbstractServletTest{
	/**
	 * Passed as the session key to every HTTP call in visit, so logout, login and the checked call
	 * all use the same key.
	 */
	protected static final String SESSION_KEY = "ObjectTest";
	
	private String rootPath;
	
	public ServletTest1(Host host, StringHash parameters, MessageListener listener){
		super(host, parameters, listener);
	}
	
	/**
	 * Returns null when the root path or workbook is missing or no users are found, otherwise the
	 * list of step results; the workbook is closed in the finally block however the steps end.
	 */
	public ArrayList<TestResult> test(InputStream ins){
		//URL根目录
		String rootPath = getRootPath();
		if(rootPath == null || rootPath.isEmpty()){
			foregroundMessage("无法获取系统跟路径!");
			return null;
		}
		//读取文件
		Workbook wb = null;
		try {
			wb = WorkbookFactory.create(ins);
		} catch (IOException | InvalidFormatException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException or InvalidFormatException when construct XSSFWorkbook!");
			error.append(" - ");
			if(e != null){
				error.append(e.getMessage());
			}
			foregroundMessage(error.toString());
		}
		if(wb == null){
			foregroundMessage("无法读取文件!");
			return null;
		}
		ArrayList<TestResult> list = null;
		try{
		//获取测试用户
		XSSFSheet sheet = (XSSFSheet)wb.getSheetAt(0);
		if(sheet != null){
			//测试用户
			Hashtable<String, TestUser> testUsers = getTestUsers(sheet);
			if(testUsers != null && !testUsers.isEmpty()){
				//测试
				list = new ArrayList<TestResult>();
				// Steps are read from the second sheet.
				sheet = (XSSFSheet)wb.getSheetAt(1);
				if(sheet != null){
					test(sheet, testUsers, list);
				}
			}else{
				foregroundMessage("无法取得测试用户!");
			}
		}else{
			foregroundMessage("无法取得测试用户!");
		}
		}finally{
		//关闭
		try {
			wb.close();
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when close XSSFWorkbook!");
			error.append(" - ");
			if(e != null){
				error.append(e.getMessage());
			}
			foregroundMessage(error.toString());
		}
		}
		return list;
	}
	
	//获取测试用户
	private Hashtable<String, TestUser> getTestUsers(XSSFSheet sheet){
		// Columns are remark, type, login, password. Rows lacking remark or type are skipped,
		// every other row from the sheet's first row on becomes a user keyed by remark, and a
		// repeated remark replaces the earlier user.
		Hashtable<String, TestUser> hash = new Hashtable<String, TestUser>();
		//读取行信息
		for(int j = sheet.getFirstRowNum(); j <= sheet.getLastRowNum(); j++){
			XSSFRow row = sheet.getRow(j);
			if(row != null){
				String remark = getCellValue(row.getCell(0));
				String type = getCellValue(row.getCell(1));
				String login = getCellValue(row.getCell(2));
				String password = getCellValue(row.getCell(3));
				if(remark == null || remark.isEmpty() || type == null || type.isEmpty()){
					continue;
				}
				TestUser ts = new TestUser(type, login, password, remark);
				hash.put(remark, ts);
			}
		}
		return hash;
	}
	
	//测试
	private void test(XSSFSheet sheet, Hashtable<String, TestUser> testUsers, ArrayList<TestResult> list){
		//参数定义
		String url = null;
		// p holds the current case parameters, url the current servlet, userType and cond the
		// current result row; the temp fields hold a pending change or read call whose parameters
		// gather in tempP until the next non-param row.
		StringHash p = new StringHash();
		String userType = null;
		String remark = null;
		ArrayList<ResultCondition> cond = new ArrayList<ResultCondition>();
		//参数变更情况
		boolean change = true;
		String tempType = null;
		String tempURL = null;
		StringHash tempP = new StringHash();
		String tempRemark = null;
		//读取行信息
		for(int j = 1; j <= sheet.getLastRowNum(); j++){
			XSSFRow row = sheet.getRow(j);
			if(row != null){
				String type = null;
				String re = getCellValue(row.getCell(0));
				type = getCellValue(row.getCell(1));
				if(type == null || type.isEmpty()){
					//多行批注
					continue;
				}
				// A param row clears the case parameters and adds its cells to tempP in the loop
				// below; it does not run the pending call.
				if(type.equals("param")){
					p = new StringHash();
				}else{
					// Any other row first runs the pending change or read call as the user with
					// the fixed auditor remark and records whether it succeeded.
					if(tempURL != null && !tempURL.isEmpty()){
						//执行参数
						//参数连接到地址中
						tempURL = HttpUtility.AppendUrlParameters(tempURL, tempP);
						//执行地址
						TestResult ot = executeURL(tempType, 
								tempURL, 
								testUsers.get("正常用户，审核员角色"),
								tempRemark, 
								list, 
								change);
						//结果记录
						if(ot != null){
							list.add(ot);
						}
						//参数变更结果
						if(ot != null && ot.getResult()){
							change = true;
						}else{
							change = false;
						}
					}
					//定义参数
					if(type.equals("change") || type.equals("read")){
						tempType = type;
						tempRemark = re;
						tempP = new StringHash();
						tempURL = getCellValue(row.getCell(2));
						continue;
					}else if(type.equals("servlet")){
						url = getCellValue(row.getCell(2));
						tempURL = null;
						tempType = null;
						continue;
					}else if(type.equals("case")){
						p = new StringHash();
						if(re != null && !re.isEmpty()){
							remark = re;
						}
					}else if(type.equals("result")){
						cond = new ArrayList<ResultCondition>();
						if(re != null && !re.isEmpty()){
							remark = re;
						}
					}
					// case, result and other types drop the pending call, which has already run
					// above.
					tempURL = null;
					tempType = null;
				}
				// From column 2 on, case and param cells are name=value pairs; on a result row
				// column 2 is the user remark and later columns are conditions such as code==0.
				for(int k = 2; k < row.getLastCellNum(); k++){
					String value = getCellValue(row.getCell(k));
					if(value == null || value.isEmpty()){
						continue;
					}
					if(type.equals("case")){
						setTestParameter(value, p);
					}else if(type.equals("param")){
						setTestParameter(value, tempP);
					}else if(type.equals("result")){
						if(k == 2){
							userType = value;
						}else{
							ResultCondition rc = getResultCondition(value);
							if(rc != null){
								cond.add(rc);
							}
						}
					}
				}
				//测试
				if(type.equals("result")){
					// Check URL is the servlet URL plus the current case parameters; if column 2
					// was empty, userType keeps the previous result row's user.
					TestUser tu = testUsers.get(userType);
					//参数连接到地址中
					String caseUrl = HttpUtility.AppendUrlParameters(url, p);
					TestResult result = test(caseUrl, tu, remark, cond, list, change);
					//结果记录
					if(result != null){
						list.add(result);
					}
				}
			}
		}
	}
	
	//获取单元格内容
	private String getCellValue(XSSFCell cell){
		// Null for a missing cell. Numbers are cast to long, so 3.7 gives "3"; formulas give their
		// formula text, other types give null, and text is trimmed.
		if(cell == null){
			return null;
		}
		String value = null;
		switch(cell.getCellType()){
		case Cell.CELL_TYPE_STRING:
			value = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_NUMERIC:
			value = new StringBuilder().append((long)cell.getNumericCellValue()).toString();
			break;
		case Cell.CELL_TYPE_FORMULA:
			value = cell.getCellFormula();
			break;
		default: break;
		}
		if(value != null){
			value = value.trim();
		}
		return value;
	}
	
	//提取结果判断条件
	private ResultCondition getResultCondition(String condition){
		// Two-character operators are tried before one-character ones, so "n>=2" splits as n, >=,
		// 2 rather than n, >, =2. The operator must follow at least one character, and text
		// without one gives null. Example: "data.count!=0" gives key data.count, relation !=,
		// value 0.
		if(condition == null || condition.isEmpty()){
			return null;
		}
		ResultCondition rc = null;
		int index = -1;
		if((index = condition.indexOf("!=")) > 0){
			rc = new ResultCondition();
			rc.key = condition.substring(0, index);
			rc.relation = "!=";
			rc.value = condition.substring(index + 2);
		}else if((index = condition.indexOf(">=")) > 0){
			rc = new ResultCondition();
			rc.key = condition.substring(0, index);
			rc.relation = ">=";
			rc.value = condition.substring(index + 2);
		}else if((index = condition.indexOf("<=")) > 0){
			rc = new ResultCondition();
			rc.key = condition.substring(0, index);
			rc.relation = "<=";
			rc.value = condition.substring(index + 2);
		}else if((index = condition.indexOf(">")) > 0){
			rc = new ResultCondition();
			rc.key = condition.substring(0, index);
			rc.relation = ">";
			rc.value = condition.substring(index + 1);
		}else if((index = condition.indexOf("<")) > 0){
			rc = new ResultCondition();
			rc.key = condition.substring(0, index);
			rc.relation = "<";
			rc.value = condition.substring(index + 1);
		}else if((index = condition.indexOf("==")) > 0){
			rc = new ResultCondition();
			rc.key = condition.substring(0, index);
			rc.relation = "==";
			rc.value = condition.substring(index + 2);
		}
		return rc;
	}
	
	//设置测试参数
	private void setTestParameter(String assignment, StringHash p){
		// Splits at the first '=', so "a=b=c" stores a with "b=c"; text with no '=' or starting
		// with '=' is ignored.
		if(assignment == null || assignment.isEmpty()){
			return;
		}
		int index = assignment.indexOf("=");
		if(index > 0){
			p.put(assignment.substring(0, index), assignment.substring(index + 1));
		}
	}
	
	//执行测试
	private TestResult test(String url, TestUser testUser, String remark, ArrayList<ResultCondition> cond, ArrayList<TestResult> list, boolean change){
		// Checks run in order: URL, user, previous change result, conditions; the first that fails
		// returns a failed result with a message. The shown URL keeps only the query from '?' on.
		TestResult result = new TestResult("result");
		if(url == null){
			result.setResult(false);
			result.setURL(url);
			result.setRemark(remark);
			result.setMessage("Servlet URL不存在！");
			return result;
		}
		//测试地址
		result.setURL(url.substring(url.indexOf("?")));
		//测试用户
		if(testUser == null){
			result.setResult(false);
			result.setRemark(remark);
			result.setMessage("未定义测试用户！");
			return result;
		}
		// Remark becomes the step remark followed by the user's remark in 【】.
		result.setRemark(new StringBuilder(remark == null ? "" : remark).append("【").append(testUser.remark).append("】").toString());
		//上一步数据变更结果
		if(!change){
			result.setResult(false);
			result.setMessage("上一步数据变更错误！");
			return result;
		}
		//判断条件
		if(cond == null){
			result.setResult(false);
			result.setMessage("未定义测试结果判断条件！");
			return result;
		}
		//退出登录
		TestResult tr = logout();
		if(tr != null){
			list.add(tr);
			if(tr.getResult()){
				//登入
				tr = login(testUser);
				if(tr != null){
					list.add(tr);
					if(tr.getResult()){
						//测试地址
						result = test(url, cond, result);
					}
				}
			}
		}
		return result;
	}
	
	//退出登录
	private TestResult logout(){
		// Succeeds whenever the reply parses as JSON, whatever it contains.
		TestResult ot = new TestResult("logout");
		ot.setRemark("退出登录");
		String url = getRootPath() + "servlet/login?action=logout";
		ot.setURL(url.substring(url.indexOf("?")));
		JSONObject json = visit(url, ot);
		if(json != null){
			ot.setResult(true);
		}else{
			ot.setResult(false);
		}
		return ot;
	}
	
	//登入
	private TestResult login(TestUser testUser){
		// Users of type anonymous skip the request and count as logged in; others send userlogin
		// and password as query parameters and succeed only when the JSON code is 0.
		TestResult ot = new TestResult("login");
		ot.setRemark(testUser.remark);
		if("anonymous".equals(testUser.type)){
			ot.setResult(true);
		}else{
			String url = getRootPath() + "servlet/login?action=login";
			StringHash p = new StringHash();
			p.put("userlogin", testUser.login);
			p.put("password", testUser.password);
			url = HttpUtility.AppendUrlParameters(url, p);
			ot.setURL(url.substring(url.indexOf("?")));
			JSONObject json = visit(url, ot);
			if(json != null){
				int code = json.getInt("code");
				if(code == 0){
					ot.setResult(true);
				}
			}
		}
		return ot;
	}
	
	//测试地址
	private TestResult test(String url, ArrayList<ResultCondition> cond, TestResult objectTest){
		// Fails if the reply is not JSON; otherwise every condition must hold, stopping at the
		// first that fails, and an empty condition list passes.
		boolean flag = false;
		JSONObject json = visit(url, objectTest);
		if(json != null){
			flag = true;
			for(ResultCondition rc : cond){
				if(rc == null){
					continue;
				}
				flag = compare(getJSONValue(json, rc.key), rc.value, rc.relation);
				if(!flag){
					break;
				}
			}
		}
		objectTest.setResult(flag);
		return objectTest;
	}
	
	private String getJSONValue(JSONObject json, String key){
		// Walks a dotted key through nested objects: for data.name, json.data.name is returned if
		// it is a string. A missing segment or a string met before the last segment gives null,
		// and a final value that is not a string also leaves null.
		String[] array = DataUtility.StringToArray(key, ".");
		if(array == null || array.length <= 0){
			return null;
		}
		Object obj;
		String value = null;
		for(int i = 0; i < array.length; i++){
			if(!json.containsKey(array[i])){
				return null;
			}else{
				obj = json.get(array[i]);
				if(obj != null){
					if(obj instanceof JSONObject){
						json = (JSONObject)obj;
					}else if(obj instanceof String){
						if(i + 1 != array.length){
							return null;
						}
						value = (String)obj;
					}
				}
			}
		}
		return value;
	}
	
	private boolean compare(String value1, String value2, String relation){
		boolean flag = false;
		// Text comparison is used only when value1 is not a number and the relation is == or !=;
		// there null and empty count alike, so both empty passes == and one empty passes !=. All
		// other cases compare as doubles, e.g. "5" >= "3" is true; an unknown relation gives
		// false.
		if(!DataUtility.IsNumber(value1) && ("==".equals(relation) || "!=".equals(relation))){
			if(value1 != null && !value1.isEmpty()){
				if(value2 != null && !value2.isEmpty()){
					if("==".equals(relation)){
						if(value1.equals(value2)){
							flag = true;
						}
					}else if("!=".equals(relation)){
						if(!value1.equals(value2)){
							flag = true;
						}
					}
				}else if("!=".equals(relation)){
					flag = true;
				}
			}else{
				if(value2 != null && !value2.isEmpty()){
					if("!=".equals(relation)){
						flag = true;
					}
				}else{
					if("==".equals(relation)){
						flag = true;
					}
				}
			}
		}else{
			double v1 = DataUtility.StringToDouble(value1);
			double v2 = DataUtility.StringToDouble(value2);
			if("==".equals(relation)){
				if(v1 == v2){
					flag = true;
				}
			}else if("!=".equals(relation)){
				if(v1 != v2){
					flag = true;
				}
			}else if(">".equals(relation)){
				if(v1 > v2){
					flag = true;
				}
			}else if("<".equals(relation)){
				if(v1 < v2){
					flag = true;
				}
			}else if(">=".equals(relation)){
				if(v1 >= v2){
					flag = true;
				}
			}else if("<=".equals(relation)){
				if(v1 <= v2){
					flag = true;
				}
			}
		}
		return flag;
	}
	
	//执行地址
	private TestResult executeURL(String type, String url, TestUser admin, String remark, ArrayList<TestResult> list, boolean change){
		// Same checks and logout/login sequence as a check, but always as the given auditor user
		// and with no conditions. The query is split on '&' and re-appended through HttpUtility,
		// and the full URL is recorded.
		TestResult result = new TestResult(type);
		if(url == null){
			result.setResult(false);
			result.setURL(url);
			result.setRemark(remark);
			result.setMessage("Servlet URL不存在！");
			return result;
		}
		//测试地址
		int index = url.indexOf("?");
		if(index > 0){
			StringHash p = DataUtility.StringToInfo(url.substring(index + 1), "&");
			url = HttpUtility.AppendUrlParameters(url.substring(0, index), p);
		}
		result.setURL(url);
		//管理员
		if(admin == null){
			result.setResult(false);
			result.setRemark(remark);
			result.setMessage("审核员未定义！");
			return result;
		}
		result.setRemark(new StringBuilder(remark == null ? "" : remark).append("【").append(admin.remark).append("】").toString());
		//上一步数据变更结果
		if(!change){
			result.setResult(false);
			result.setMessage("上一步数据变更错误！");
			return result;
		}
		//退出登录
		TestResult tr = logout();
		if(tr != null){
			list.add(tr);
			if(tr.getResult()){
				//登入
				tr = login(admin);
				if(tr != null){
					list.add(tr);
					if(tr.getResult()){
						//执行地址
						result = executeURL(url, result);
					}
				}
			}
		}
		return result;
	}
	
	private TestResult executeURL(String url, TestResult result){
		// Succeeds only for a JSON reply whose code is 0.
		JSONObject json = visit(url, result);
		if(json != null && json.getInt("code") == 0){
			result.setResult(true);
		}else{
			result.setResult(false);
		}
		return result;
	}
	
	private JSONObject visit(String url, MessageListener listener){
		// The listener is the step's TestResult, so the parsed JSON, or the raw reply after an
		// error prefix, is written into that result. Empty or unparsable replies give null.
		JSONObject json = null;
		String response = HttpUtility.VisitUrlWithGet(getHost(), url, null, null, "}", "UTF-8", SESSION_KEY, listener);
		if(response != null && !response.isEmpty()){
			try{
				json = JSONObject.fromObject(response);
			}catch(JSONException e){
				json = null;
			}
		}
		if(listener != null){
			if(json != null){
				listener.appendln(json.toString());
			}else{
				listener.appendln(new StringBuilder("访问错误: ").append(response).toString());
			}
		}
		return json;
	}
	
	private String getRootPath(){
		// Taken from the url-root parameter with a trailing '/' added, so "x/app" becomes
		// "x/app/"; login and logout URLs are built on it.
		if(this.rootPath != null){
			return this.rootPath;
		}
		String rootPath = getParameterValue("url-root");
		if(rootPath != null && !rootPath.endsWith("/")){
			rootPath = new StringBuilder(rootPath).append("/").toString();
		}
		return rootPath;
	}
	
	/**
	 * One row of the user sheet; type anonymous means login sends no request.
	 */
	protected class TestUser{
		private String type;
		private String login;
		private String password;
		private String remark;
		
		protected TestUser(String type, String login, String password, String remark){
			this.type = type;
			this.login = login;
			this.password = password;
			this.remark = remark;
		}
	}
	
	/**
	 * A parsed condition: key is a dotted JSON path, relation one of == != > < >= <=, and value
	 * the text compared against.
	 */
	protected class ResultCondition{
		private String key;
		private String relation;
		private String value;
	}
}

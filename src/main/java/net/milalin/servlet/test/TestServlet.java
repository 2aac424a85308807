/*
 * Runs test plans uploaded in a multipart request and reports the outcome as an ObjectResult
 * converted to JSON. action picks one of three handlers by the action name, and each handler
 * follows the same path. It reads the uploaded stream, then builds a TestOp from the caller's
 * token code, client IP and request parameters, with the request root URL added. It then checks
 * the user's rights, runs the stream through one TestOp method and turns each TestResult into a
 * Record of named fields. The handlers keep no shared instance state, and each request builds its
 * own TestOp.
 */
package net.milalin.servlet.test;

import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.http.MultipartParameters;
import net.milalin.http.Parameters;
import net.milalin.remoting.Field;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.Record;
import net.milalin.remoting.Result;
import net.milalin.servlet.AbstractServlet;
import net.milalin.system.Host;
import net.milalin.system.Token;
import net.milalin.system.User;
import net.milalin.test.TestOp;
import net.milalin.test.TestResult;
import net.milalin.util.StringHash;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class TestServlet extends AbstractServlet {

	private static final long serialVersionUID = -2937503732046272295L;

	// 代码测试、返回测试结果处理
	private static final String ACTION_OBJECT_TEST = "objectTest";
	/**
	 * Action names compared with the action argument in action; any other name gives code 419 with
	 * a localized message.
	 */
	private static final String ACTION_WEB_TEST_LOAD = "webTestLoad";
	private static final String ACTION_WEB_TEST = "webTest";
	
	// 测试结果
	private static final String FIELD_TYPE = "case_type";
	/**
	 * Record field names: objectTest and webTest emit all five, starting with FIELD_TYPE, while
	 * webTestLoad emits four and leaves out FIELD_TYPE.
	 */
	private static final String FIELD_REMARK = "case_remark";
	private static final String FIELD_RESULT = "case_result";
	private static final String FIELD_URL = "case_url";
	private static final String FIELD_MESSAGE = "case_message";	
	
	@Override
	protected JSONObject action(HttpServletRequest request, HttpServletResponse response,	Parameters parameters, String action) {
		// Every branch below assigns json, so the returned object is never null.
		JSONObject json = null;
		
		if (ACTION_OBJECT_TEST.equals(action)) { // 测试Java服务器端代码
			Result result = objectTest(request, response, parameters);
			// A null handler result becomes a bare JSON object with code 417 and no message.
			if (result != null) {
				json = result.toJSON();
			} else {
				json = new JSONObject();
				json.put("code", 417);
			}
		}
		else if (ACTION_WEB_TEST_LOAD.equals(action)) { // 上传测试计划文件，初始化
			Result result = webTestLoad(request, response, parameters);
			if (result != null) {
				json = result.toJSON();
			} else {
				json = new JSONObject();
				json.put("code", 417);
			}
		}
		else if (ACTION_WEB_TEST.equals(action)) { // 执行一轮测试
			Result result = webTest(request, response, parameters);
			if (result != null) {
				json = result.toJSON();
			} else {
				json = new JSONObject();
				json.put("code", 417);
			}
		}
		else {
			json = new JSONObject();
			json.put("code", 419);
			// The message is looked up through the servlet's locale strings rather than written
			// inline.
			json.put("message", getLocaleString("message.servlet.error.actionNotSupport"));
		}

		return json;
	}

	/**
	 * 执行用例
	 */
	private ObjectResult objectTest(HttpServletRequest request, HttpServletResponse response, Parameters parameters) {
		ObjectResult result = new ObjectResult();

		// 读取上传的测试用例文件
		InputStream ins = null;
		// The stream is looked up only for multipart requests: the "input-stream" parameter holds
		// the key of the uploaded part, and the cast requires parameters to be a
		// MultipartParameters in that case.
		if (ServletFileUpload.isMultipartContent(request)) {
			String isKey = parameters.getParameter("input-stream");  
			if (isKey != null) {
				ins = ((MultipartParameters)parameters).getInputStream(isKey);
			}
		}

		// A missing file returns 419 before any token, user or host work is done.
		if (ins == null) {
			result.setCode(419);
			result.setMessage("未找到测试用例文件！");
			return result;
		}
		
		// tokenCode, clientIp, Host（域）的确认
		String tokenCode = null;
		// The token is optional; without one, TestOp receives a null token code and the user check
		// below decides access.
		Token token = getToken(request, response);
		if (token != null) {
			tokenCode = token.getTokenCode();
		}

		String clientIp = HttpUtility.GetGuestIp(request);
		
		// Adds this request's root URL under "url-root" to the map handed to TestOp; if the map is
		// null, nothing is added and null is passed on.
		StringHash params = parameters.getParameters();
		if (params != null) {
			params.put("url-root", HttpUtility.GetRootURL(request));
		}
		TestOp op = new TestOp(tokenCode, clientIp, params, null);
		
		User user = op.getUser();
		// Access needs a user who is supervisor of the op's host and also has the auditor role;
		// anything else returns 403 before the file is run.
		if (user == null || (user != null && !(user.isSupervisor(op.getHost()) && user.isAuditorRole()))) {
			result.setCode(403);
			result.setMessage("没有权限！");
			return result;
		}
		
		// Code 0 is set before the run, so a list that is empty or null still reports success with
		// value 0.
		result.setCode(0);
		
		Host host = op.getHost();
		// Called before the run with its return value discarded; the same call after the run
		// supplies the result message.
		if (host != null) host.getForegroundMessage(true);

		// 测试结果
		ArrayList<TestResult> testResults = op.servletTest(ins);
		// The value counts only entries whose type is "result", not every row: types [case, read,
		// result, case, result] give value 2 but five records.
		if (testResults != null && testResults.size() > 0) {
			int total = 0;
			for (TestResult ot : testResults) {
				if (ot != null && "result".equals(ot.getType())) {
					total++;
				}
			}
			result.setValue(total);

			int length = testResults.size();
			// The array matches the list size, and a null entry leaves a null slot at the same
			// index, so record positions line up with result positions.
			Record[] records = new Record[length];
			for (int i = 0; i < length; i++) {
				TestResult objectTest = testResults.get(i);
				if (objectTest != null) {
					records[i] = new Record();
					Field[] fields = new Field[5];

					fields[0] = new Field();
					fields[0].setName(FIELD_TYPE);
					fields[0].setDisplay("类型");
					String type = objectTest.getType();
					fields[0].setValue(type);
					String show = null;
					// Maps the raw type to a display label; an unknown type keeps its raw value,
					// but its show text stays null.
					if ("servlet".equals(type)) {
						show = "Servlet";
					}
					else if ("result".equals(type)) {
						show = "测试结果";
					}
					else if ("login".equals(type)) {
						show = "登录";
					}
					else if ("logout".equals(type)) {
						show = "退出登录";
					}
					else if ("case".equals(type)) {
						show = "测试用例";
					}
					else if ("change".equals(type)) {
						show = "变更数据";
					}
					else if ("read".equals(type)) {
						show = "读取";
					}
					fields[0].setShow(show);

					fields[1] = new Field();
					fields[1].setName(FIELD_RESULT);
					fields[1].setDisplay("测试结果");
					// Pass or fail is stored as "1" or "0", with a separate display word.
					fields[1].setValue(objectTest.getResult() ? "1" : "0");
					
					if (objectTest.getResult()) {
						fields[1].setShow("正确");
					}
					else {
						fields[1].setShow("错误");
					}

					fields[2] = new Field();
					fields[2].setName(FIELD_REMARK);
					fields[2].setDisplay("说明");
					fields[2].setValue(objectTest.getRemark());
					fields[2].setShow(objectTest.getRemark());

					fields[3] = new Field();
					fields[3].setName(FIELD_URL);
					fields[3].setDisplay("访问地址");
					fields[3].setValue(objectTest.getURL());
					fields[3].setShow(objectTest.getURL());

					fields[4] = new Field();
					fields[4].setName(FIELD_MESSAGE);
					fields[4].setDisplay("错误信息");
					fields[4].setValue(objectTest.getMessage());
					fields[4].setShow(objectTest.getMessage());

					records[i].setFields(fields);
				}
			}
			result.setRecords(records);
		}
		else {
			// A null or empty list gives value 0 and sets no records.
			result.setValue(0);
		}

		// The host message read after the run becomes the result message, replacing nothing set
		// earlier on success.
		result.setMessage(op.getHost().getForegroundMessage(true));
		
		return result;
	}

	/**
	 * 加载Web测试项目
	 */
	private ObjectResult webTestLoad(HttpServletRequest request, HttpServletResponse response, Parameters parameters) {
		// Loads a web test plan with the same file, token and permission steps as objectTest, but
		// runs it through TestOp.webTestLoad.
		ObjectResult result = new ObjectResult();

		// 读取上传的测试用例文件
		InputStream ins = null;
		if (ServletFileUpload.isMultipartContent(request)) {
			String isKey = parameters.getParameter("input-stream");  
			if (isKey != null) {
				ins = ((MultipartParameters)parameters).getInputStream(isKey);
			}
		}

		if (ins == null) {
			result.setCode(419);
			result.setMessage("未找到测试用例文件！");
			return result;
		}
		
		// tokenCode, clientIp, Host（域）的确认
		String tokenCode = null;
		Token token = getToken(request, response);
		if (token != null) {
			tokenCode = token.getTokenCode();
		}

		String clientIp = HttpUtility.GetGuestIp(request);
		
		StringHash params = parameters.getParameters();
		if (params != null) {
			params.put("url-root", HttpUtility.GetRootURL(request));
		}
		TestOp op = new TestOp(tokenCode, clientIp, params, null);
		
		User user = op.getUser();
		if (user == null || (user != null && !(user.isSupervisor(op.getHost()) && user.isAuditorRole()))) {
			result.setCode(403);
			result.setMessage("没有权限！");
			return result;
		}
		
		result.setCode(0);
		
		Host host = op.getHost();
		if (host != null) host.getForegroundMessage(true);

		// 测试结果
		ArrayList<TestResult> testResults = op.webTestLoad(ins);
		if (testResults != null && testResults.size() > 0) {			
			// Unlike objectTest, the value here is the full number of returned entries, whatever
			// their kind.
			result.setValue(testResults.size());

			int length = testResults.size();
			Record[] records = new Record[length];
			for (int i = 0; i < length; i++) {
				TestResult objectTest = testResults.get(i);
				if (objectTest != null) {
					records[i] = new Record();

					// 初始化测试用例，最后返回
					Field[] fields = new Field[4];
					fields[0] = new Field();
					fields[0].setName(FIELD_RESULT);
					fields[0].setDisplay("测试结果");
					fields[0].setValue(objectTest.getResult() ? "1" : "0");
					
					if (objectTest.getResult()) {
						fields[0].setShow("正常");
					}
					else {
						fields[0].setShow("错误");
					}

					fields[1] = new Field();
					fields[1].setName(FIELD_REMARK);
					fields[1].setDisplay("说明");
					fields[1].setValue(objectTest.getRemark());
					fields[1].setShow(objectTest.getRemark());

					fields[2] = new Field();
					fields[2].setName(FIELD_URL);
					// Same URL field name as in the other handlers, with a different display
					// label.
					fields[2].setDisplay("测试地址");
					fields[2].setValue(objectTest.getURL());
					fields[2].setShow(objectTest.getURL());

					fields[3] = new Field();
					fields[3].setName(FIELD_MESSAGE);
					fields[3].setDisplay("错误信息");
					fields[3].setValue(objectTest.getMessage());
					fields[3].setShow(objectTest.getMessage());

					records[i].setFields(fields);
				}
			}
			result.setRecords(records);
		}
		else {
			result.setValue(0);
		}

		// As in objectTest, the host message read after loading becomes the result message.
		result.setMessage(op.getHost().getForegroundMessage(true));
		
		return result;
	}
	
	/**
	 * 执行Web测试用例
	 */
	private ObjectResult webTest(HttpServletRequest request, HttpServletResponse response, Parameters parameters) {
		// Runs one round of web tests through TestOp.webTest, converting rows the same way as
		// objectTest.
		ObjectResult result = new ObjectResult();

		// 读取上传的测试用例文件
		InputStream ins = null;
		if (ServletFileUpload.isMultipartContent(request)) {
			String isKey = parameters.getParameter("input-stream");  
			if (isKey != null) {
				ins = ((MultipartParameters)parameters).getInputStream(isKey);
			}
		}

		if (ins == null) {
			result.setCode(419);
			result.setMessage("未找到测试用例文件！");
			return result;
		}
		
		// tokenCode, clientIp, Host（域）的确认
		String tokenCode = null;
		Token token = getToken(request, response);
		if (token != null) {
			tokenCode = token.getTokenCode();
		}

		String clientIp = HttpUtility.GetGuestIp(request);
		
		StringHash params = parameters.getParameters();
		if (params != null) {
			params.put("url-root", HttpUtility.GetRootURL(request));
		}
		TestOp op = new TestOp(tokenCode, clientIp, params, null);
		
		// Here code 0 and the first host message call come before the permission check, so a
		// refused user still triggers that host call before the 403 return.
		result.setCode(0);
		
		Host host = op.getHost();
		if (host != null) host.getForegroundMessage(true);

		// 测试结果
		User user = op.getUser();
		if (user == null || (user != null && !(user.isSupervisor(op.getHost()) && user.isAuditorRole()))) {
			result.setCode(403);
			result.setMessage("没有权限！");
			return result;
		}
		// Runs only after the permission check passes; the stream is the same uploaded part read
		// at the top.
		ArrayList<TestResult> testResults = op.webTest(ins);
		if (testResults != null && testResults.size() > 0) {			
			// The value is the total entry count, as in webTestLoad, rather than the "result"-only
			// count used by objectTest.
			result.setValue(testResults.size());
			
			int length = testResults.size();
			Record[] records = new Record[length];
			for (int i = 0; i < length; i++) {
				TestResult objectTest = testResults.get(i);
				if (objectTest != null) {
					records[i] = new Record();
					Field[] fields = new Field[5];

					fields[0] = new Field();
					fields[0].setName(FIELD_TYPE);
					fields[0].setDisplay("类型");
					String type = objectTest.getType();
					fields[0].setValue(type);
					String show = null;
					// Same type-to-label mapping as objectTest, so a new type has to be added in
					// both places to get a label.
					if ("servlet".equals(type)) {
						show = "Servlet";
					}
					else if ("result".equals(type)) {
						show = "测试结果";
					}
					else if ("login".equals(type)) {
						show = "登录";
					}
					else if ("logout".equals(type)) {
						show = "退出登录";
					}
					else if ("case".equals(type)) {
						show = "测试用例";
					}
					else if ("change".equals(type)) {
						show = "变更数据";
					}
					else if ("read".equals(type)) {
						show = "读取";
					}
					fields[0].setShow(show);

					fields[1] = new Field();
					fields[1].setName(FIELD_RESULT);
					fields[1].setDisplay("测试结果");
					fields[1].setValue(objectTest.getResult() ? "1" : "0");
					
					if (objectTest.getResult()) {
						fields[1].setShow("正确");
					}
					else {
						fields[1].setShow("错误");
					}

					fields[2] = new Field();
					fields[2].setName(FIELD_REMARK);
					fields[2].setDisplay("说明");
					fields[2].setValue(objectTest.getRemark());
					fields[2].setShow(objectTest.getRemark());

					fields[3] = new Field();
					fields[3].setName(FIELD_URL);
					fields[3].setDisplay("访问地址");
					fields[3].setValue(objectTest.getURL());
					fields[3].setShow(objectTest.getURL());

					fields[4] = new Field();
					fields[4].setName(FIELD_MESSAGE);
					fields[4].setDisplay("错误信息");
					fields[4].setValue(objectTest.getMessage());
					fields[4].setShow(objectTest.getMessage());

					records[i].setFields(fields);
				}
			}
			result.setRecords(records);
		}
		else {
			// No results still leaves code 0 from above, with value 0 and no records.
			result.setValue(0);
		}

		// The result message comes from the host after the run, as in the other two handlers.
		result.setMessage(op.getHost().getForegroundMessage(true));
		
		return result;
	}
}

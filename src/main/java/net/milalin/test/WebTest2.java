/*
 * Drives web tests from an Excel workbook whose first sheet lists test users, whose second defines
 * data changes and whose third holds test rows. load turns each "result" row into a TestResult
 * carrying the request URL, a remark and the user's "login,password" in its message, without
 * sending anything. change replays the change names gathered before the chosen result row. Servlet
 * changes run over HTTP as the reviewer user after a logout and login, and other changes are
 * written through the Host. Step results are collected in order, and every request is relative to
 * the url-root parameter.
 */
package net.milalin.test;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 测试工作簿 <br>
 * 第一个工作簿为“测试用户”，第二个为“变更信息”，第三个为测试内容。<br>
 * 。。。。。。。 <br>
 * “变更信息”工作簿的详细说明： <br>
 * 如果变更信息的URL不以“servlet/”开头，则该测试不是调用servlet来实现，而是直接修改对象数据。
 * 否则，变更行为需要影响并出现在“结果”中。
 * 该观察的“结果”通过“读取”这一项完成。如果“读取”一项为空，则不做变更行为后的观察。 <br>
 * 。。。。。。。 <br>
 * “测试用户”工作簿的详细说明： <br>
 * “正常用户，审核员角色” 为特殊定义，必须存在。anonymous 为匿名用户，此时只是“退出登录”。
 * 。。。。。。。 <br>
 */
public class WebTest2 extends AbstractWebTest
{
	/**
	 * Row keywords: a cell holding one of them decides how the remaining cells of that row are
	 * read.
	 */
	private final static String TYPE_SERVLET = "servlet";
	private final static String TYPE_CASE = "case";
	private final static String TYPE_DEFAULT = "default";
	private final static String TYPE_RESULT = "result";

	private String rootPath;

	public WebTest2(Host host, StringHash parameters, MessageListener listener)
	{
		super(host, parameters, listener);
	}

	@Override
	public ArrayList<TestResult> load(InputStream ins)
	{
		// Both entry points refuse to run without a root path, since every servlet URL is built
		// from it.
		String root = this.getRootPath();
		if(root == null || root.isEmpty())
		{
			this.foregroundMessage("无法获取系统跟路径!");
			return null;
		}

		Workbook wb = null;
		try
		{
			//根据Excel文件的存储类型自动生成相对应的Workbook对象
			wb = WorkbookFactory.create(ins);//根据目标文件流
		}
		catch(IOException | InvalidFormatException e)
		{
			StringBuilder error = new StringBuilder();
			error.append("IOException or InvalidFormatException when construct XSSFWorkbook!");
			error.append(" - ");
			if(e != null)
			{
				error.append(e.getMessage());
			}
			this.foregroundMessage(error.toString());
		}

		// A failed parse leaves wb null after the error message, which ends the load here.
		if(wb == null)
		{
			this.foregroundMessage("无法读取文件!");
			return null;
		}

		ArrayList<TestResult> list = null;
		try
		{
		Hashtable<String, TestUser> testUsers = this.getTestUsers((XSSFSheet)wb.getSheetAt(0));
		if(testUsers == null || testUsers.isEmpty())
		{
			this.foregroundMessage("无法取得测试用户工作簿的数据!");
		}
		else
		{
			// The reviewer user must be defined even though load never logs in; without it the
			// test sheet is not read.
			TestUser adminUser = testUsers.get("正常用户，审核员角色");
			if(adminUser != null)
			{
				list = this.load((XSSFSheet)wb.getSheetAt(2), testUsers);
			}
			else
			{
				this.foregroundMessage("未定义审核员!");
			}
		}

		}
		finally
		{
		// Closing in finally releases the workbook even if parsing throws. A close failure is only
		// reported, so list is still returned.
		try
		{
			wb.close();
		}
		catch(IOException e)
		{
			StringBuilder error = new StringBuilder();
			error.append("IOException when close XSSFWorkbook!");
			error.append(" - ");
			if(e != null)
			{
				error.append(e.getMessage());
			}
			this.foregroundMessage(error.toString());
		}

		}

		return list;
	}

	/**
	 * Scans the test sheet from row 1 and keeps state across rows. url persists until the next
	 * servlet row, parameters and remarks reset only on a case row, and default values reset after
	 * each result row.
	 */
	private ArrayList<TestResult> load(XSSFSheet sheet, Hashtable<String, TestUser> testUsers)
	{
		if(sheet == null)
		{
			return null;
		}

		ArrayList<TestResult> list = new ArrayList<TestResult>();

		String url = null;
		StringHash p = new StringHash();
		Hashtable<Integer, String> remark = new Hashtable<Integer, String>();
		StringHash defaultValues = new StringHash();
		for(int j = 1; j <= sheet.getLastRowNum(); j++)
		{
			XSSFRow row = sheet.getRow(j);
			if(row == null)
			{
				continue;
			}

			ArrayList<String> changes = new ArrayList<String>();
			String type = null;
			String userType = null;
			// Within a row, cells before any keyword name object changes; each cell after a
			// keyword is read by that keyword's rule.
			for(int k = row.getFirstCellNum(); k < row.getLastCellNum(); k++)
			{
				String value = this.getCellValue(row.getCell(k));
				if(value == null)
				{
					value = "";
				}
				if(value.equals(TYPE_SERVLET) || value.equals(TYPE_CASE)
						|| value.equals(TYPE_DEFAULT) || value.equals(TYPE_RESULT))
				{
					type = value; //类型
					if(value.equals(TYPE_CASE))
					{
						p = new StringHash();//参数
						remark = new Hashtable<Integer, String>();//说明
					}
					continue;
				}

				if(type == null)
				{
					changes.add(value); //对象变更
					if(!value.isEmpty())
					{
						// Keyed by column, so a later row naming a change in the same column
						// replaces the earlier one. These names become the result remark.
						remark.put(Integer.valueOf(k), value);
					}
					continue;
				}
				else if(type.equals(TYPE_SERVLET))
				{
					// Only the first cell after servlet is used as the path; the break ignores the
					// rest of the row.
					url = new StringBuilder().append(this.getRootPath()).append(value).toString();
					break;
				}
				else if(type.equals(TYPE_CASE))
				{
					this.setTestParameter(value, p);
				}
				else if(type.equals(TYPE_DEFAULT))
				{
					// Entries need key=value with a non-empty key. lang=zh becomes debug-lang=zh,
					// debug-x=1 is kept as is, and =x is skipped.
					int loc = value.indexOf("=");
					if(loc <= 0)
					{
						continue;
					}
					String key = value.substring(0, loc);
					String paramValue = value.substring(loc + 1);
					if(key == null || key.isEmpty())
					{
						continue;
					}
					if(!key.startsWith("debug-"))
					{
						key = new StringBuilder("debug-").append(key).toString();
					}
					defaultValues.put(key, paramValue);
				}
				else if(type.equals(TYPE_RESULT))
				{
					// Keeps the first non-empty cell as the user type, since an empty value is
					// overwritten by the next one.
					if(userType == null || userType.isEmpty())
					{
						userType = value; //用户类型
					}
				}
			} //for(int k=row.getFirstCellNum(); k<row.getLastCellNum(); k++)

			if(type != null && type.equals(TYPE_RESULT))
			{
				// Combines the last servlet path with the case parameters. When any defaults were
				// given, it also adds the debug- defaults plus debug=default.
				String resultURL = HttpUtility.AppendUrlParameters(url, p); //测试参数
				if(defaultValues != null && !defaultValues.isEmpty())
				{
					defaultValues.put("debug", "default");
					resultURL = HttpUtility.AppendUrlParameters(resultURL, defaultValues); //默认值
				}

				StringBuilder sb = new StringBuilder();
				// Hashtable iteration order is unspecified, so remarks are joined in no guaranteed
				// column order; empty ones are skipped.
				Iterator<String> iterator = remark.values().iterator();
				while(iterator.hasNext())
				{
					String remarkValue = iterator.next();
					if(remarkValue == null || remarkValue.isEmpty())
					{
						continue;
					}
					if(sb.length() > 0)
					{
						sb.append(", ");
					}
					sb.append(remarkValue);
				}
				sb.append("【").append(userType).append("】");

				TestResult result = new TestResult(TestResult.TYPE_RESULT);
				result.setURL(resultURL);
				result.setRemark(sb.toString());

				// An unknown user leaves the result false with an error line. A known user without
				// both login and password gets an empty message; otherwise the message is
				// login,password.
				TestUser testUser = userType == null ? null : testUsers.get(userType);
				if(testUser == null)
				{
					result.appendln("测试用户错误!");
				}
				else
				{
					result.setResult(true);
					if(testUser.login == null || testUser.login.isEmpty() ||
							testUser.password == null || testUser.password.isEmpty())
					{
						result.setMessage("");
					}
					else
					{
						result.setMessage(new StringBuilder()
								.append(testUser.login).append(",").append(testUser.password)
								.toString());
					}
				}

				list.add(result);

				//reset defaultValues for the next result
				defaultValues = new StringHash();
			} //if(type != null && type.equals("result"))
		}

		return list;
	}

	@Override
	public ArrayList<TestResult> change(InputStream ins, int number)
	{
		// Same workbook checks as load, and the change sheet must also yield at least one
		// definition before the test sheet is replayed.
		String root = this.getRootPath();
		if(root == null || root.isEmpty())
		{
			this.foregroundMessage("无法获取系统跟路径!");
			return null;
		}

		Workbook wb = null;
		try
		{
			//根据Excel文件的存储类型自动生成相对应的Workbook对象
			wb = WorkbookFactory.create(ins);//根据目标文件流
		}
		catch(IOException | InvalidFormatException e)
		{
			StringBuilder error = new StringBuilder();
			error.append("IOException or InvalidFormatException when construct XSSFWorkbook!");
			error.append(" - ");
			if(e != null)
			{
				error.append(e.getMessage());
			}
			this.foregroundMessage(error.toString());
		}

		if(wb == null)
		{
			this.foregroundMessage("无法读取文件!");
			return null;
		}

		ArrayList<TestResult> list = null;
		try
		{
		Hashtable<String, TestUser> testUsers = this.getTestUsers((XSSFSheet)wb.getSheetAt(0));
		if(testUsers == null || testUsers.isEmpty())
		{
			this.foregroundMessage("无法取得测试用户工作簿的数据!");
		}
		else
		{
			TestUser adminUser = testUsers.get("正常用户，审核员角色");
			if(adminUser != null)
			{
				Hashtable<String, TestChange> changes
						= this.getTestChanges((XSSFSheet)wb.getSheetAt(1));
				if(changes == null || changes.isEmpty())
				{
					this.foregroundMessage("无法取得变更信息工作簿的数据!");
				}
				else
				{
					list = this.change((XSSFSheet)wb.getSheetAt(2), number, testUsers, changes);
				}
			}
			else
			{
				this.foregroundMessage("未定义审核员!");
			}
		}

		}
		finally
		{
		try
		{
			wb.close();
		}
		catch(IOException e)
		{
			StringBuilder error = new StringBuilder();
			error.append("IOException when close XSSFWorkbook!");
			error.append(" - ");
			if(e != null)
			{
				error.append(e.getMessage());
			}
			this.foregroundMessage(error.toString());
		}

		}

		return list;
	}

	/**
	 * Reads the columns remark, type, login and password from row 1 on, skipping rows that lack
	 * remark or type. Users are keyed by remark, so a repeated remark keeps the last row.
	 */
	private Hashtable<String, TestUser> getTestUsers(XSSFSheet sheet)
	{
		if(sheet == null)
		{
			return null;
		}

		Hashtable<String, TestUser> hash = new Hashtable<String, TestUser>();
		for(int j = 1; j <= sheet.getLastRowNum(); j++)
		{
			XSSFRow row = sheet.getRow(j);
			if(row == null)
			{
				continue;
			}

			String remark = this.getCellValue(row.getCell(0));
			String type = this.getCellValue(row.getCell(1));
			String login = this.getCellValue(row.getCell(2));
			String password = this.getCellValue(row.getCell(3));

			if(remark == null || remark.isEmpty() || type == null || type.isEmpty())
			{
				continue;
			}

			TestUser ts = new TestUser(type, login, password, remark);
			hash.put(remark, ts);
		}

		return hash;
	}

	/**
	 * Reads object name, URL, remark and read name from columns 0 to 3, and key=value change pairs
	 * from column 4 on. Definitions are keyed by remark, and a later duplicate replaces an earlier
	 * one.
	 */
	private Hashtable<String, TestChange> getTestChanges(XSSFSheet sheet)
	{
		if(sheet == null)
		{
			return null;
		}

		Hashtable<String, TestChange> hash = new Hashtable<String, TestChange>();
		String objectName = null;
		String url = null;
		for(int j = 1; j <= sheet.getLastRowNum(); j++)
		{
			XSSFRow row = sheet.getRow(j);
			if(row == null)
			{
				continue;
			}

			// A missing or blank cell (null) inherits the object name from the row above, so one
			// name can cover several rows. An empty string is stored instead and skips the row.
			String tempObject = this.getCellValue(row.getCell(0));
			if(tempObject != null)
			{
				objectName = tempObject;
			}
			else
			{
				tempObject = objectName;
			}
			if(tempObject == null || tempObject.isEmpty())
			{
				continue;
			}

			// The URL carries down from earlier rows in the same way.
			String tempURL = this.getCellValue(row.getCell(1));
			if(tempURL != null)
			{
				url = tempURL;
			}
			else
			{
				tempURL = url;
			}
			if(tempURL == null || tempURL.isEmpty())
			{
				continue;
			}

			String remark = this.getCellValue(row.getCell(2));
			if(remark == null || remark.isEmpty())
			{
				continue;
			}

			String read = this.getCellValue(row.getCell(3));
			StringHash changeInfo = new StringHash();
			for(int k = 4; k < row.getLastCellNum(); k++)
			{
				String value = this.getCellValue(row.getCell(k));
				if(value == null || value.isEmpty())
				{
					continue;
				}
				// Pairs without = or with an empty key are ignored; a=b=c gives key a and value
				// b=c.
				int loc = value.indexOf("=");
				if(loc <= 0)
				{
					continue;
				}
				changeInfo.put(value.substring(0, loc), value.substring(loc + 1));
			}

			TestChange change = new TestChange(tempObject, tempURL, changeInfo, read, remark);
			hash.put(remark, change);
		}

		return hash;
	}

	/**
	 * Counts result rows until number reaches zero, then replays the change names gathered so far
	 * and stops. With number 2 the second result row triggers the replay; with 0 or less the first
	 * one does.
	 */
	private ArrayList<TestResult> change(XSSFSheet sheet, int number, Hashtable<String, TestUser> testUsers, Hashtable<String, TestChange> testChanges)
	{
		if(sheet == null)
		{
			return null;
		}

		ArrayList<TestResult> list = new ArrayList<TestResult>();

		// Keyed by column, so names replay in column order. The map is never cleared: later rows
		// only overwrite the columns they name, and earlier names carry forward.
		TreeMap<Integer, String> changes = new TreeMap<Integer, String>();
		for(int j = 1; j <= sheet.getLastRowNum(); j++)
		{
			XSSFRow row = sheet.getRow(j);
			if(row == null)
			{
				continue;
			}

			String type = null;
			for(int k = row.getFirstCellNum(); k < row.getLastCellNum(); k++)
			{
				String value = this.getCellValue(row.getCell(k));
				if(value == null)
				{
					value = "";
				}
				if(value.equals(TYPE_SERVLET) || value.equals(TYPE_CASE)
						|| value.equals(TYPE_DEFAULT) || value.equals(TYPE_RESULT))
				{
					type = value; //类型
					continue;
				}

				if(type == null)
				{
					if(!value.isEmpty())
					{
						changes.put(Integer.valueOf(k), value); //对象变更
					}
					continue;
				}
				else if(type.equals(TYPE_RESULT))
				{
					// The decrement happens only when a cell follows the result keyword, because
					// the break is reached from that next cell.
					number--;
					break;
				}
			} //for(int k=row.getFirstCellNum(); k<row.getLastCellNum(); k++)

			if(TYPE_RESULT.equals(type) && number <= 0)
			{
				TestUser adminUser = testUsers.get("正常用户，审核员角色");
				this.change(changes.values().iterator(), adminUser, testChanges, list);
				break;
			} //end if(TYPE_RESULT.equals(type) && number <= 0)
		}

		// An empty list means fewer result rows than number were found.
		return list;
	}

	protected String getCellValue(XSSFCell cell)
	{
		if(cell == null)
		{
			return null;
		}
		String value = null;
		// Blank and boolean cells give null, and formulas yield their text, not the computed
		// value. Numbers are truncated to long, so 3.7 reads as 3.
		switch(cell.getCellType())
		{
			case Cell.CELL_TYPE_BLANK: //空白
				break;
			case Cell.CELL_TYPE_BOOLEAN: //布尔
				break;
			case Cell.CELL_TYPE_FORMULA: //公式
				value = cell.getCellFormula();
				break;
			case Cell.CELL_TYPE_NUMERIC: //数值型
				value = new StringBuilder().append((long)(cell.getNumericCellValue())).toString();
				break;
			case Cell.CELL_TYPE_STRING: //字符串
				value = cell.getStringCellValue();
				break;
			default:
				break;
		}
		if(value != null)
		{
			value = value.trim();
		}
		return value;
	}

	/**
	 * Splits at the first =, so a=b=c stores a with value b=c. Input with no = or an empty key is
	 * dropped.
	 */
	protected void setTestParameter(String parameter, StringHash p)
	{
		if(parameter == null || parameter.isEmpty())
		{
			return;
		}
		int index = parameter.indexOf("=");
		if(index > 0)
		{
			p.put(parameter.substring(0, index), parameter.substring(index + 1));
		}
	}

	/**
	 * Replays change names in order and returns false at the first failure; an unknown name adds a
	 * failing change result. Servlet and null URLs go over HTTP, and all others go to the
	 * database.
	 */
	private boolean change(Iterator<String> changes, TestUser adminUser,
			Hashtable<String, TestChange> testChanges, ArrayList<TestResult> list)
	{
		boolean login = false;
		while(changes.hasNext())
		{
			String changeRemark = changes.next();
			if(changeRemark == null || changeRemark.isEmpty())
			{
				continue;
			}

			TestChange tc = testChanges.get(changeRemark);
			if(tc == null) //not defined
			{
				TestResult result = new TestResult(TestResult.TYPE_CHANGE);
				result.setResult(false);
				result.setMessage(new StringBuilder().append("不存在数据变更定义！【").append(changeRemark).append("】").toString());
				list.add(result);
				return false;
			}

			TestResult testResult = null;
			if(tc.url == null || tc.url.startsWith(TYPE_SERVLET + "/"))
			{
				// The login runs only before HTTP changes and is skipped once it has succeeded. A
				// failed login leaves testResult null, which ends the replay.
				if(!login)
				{
					login = this.login(adminUser, list);
				}
				if(login)
				{
					testResult = this.change(tc, adminUser, testChanges, list);
				}
			}
			else
			{
				testResult = this.changeInDatabase(tc, testChanges, list);
			}
			if(testResult == null || !testResult.getResult())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs out first so the following login starts a fresh session. Both results go into list, and
	 * only the login outcome is returned.
	 */
	private boolean login(TestUser adminUser, ArrayList<TestResult> list)
	{
		if(adminUser != null)
		{
			TestResult tr = this.logout(); //logout
			if(tr != null)
			{
				list.add(tr);
				if(tr.getResult())
				{
					tr = this.login(adminUser); //login
					if(tr != null)
					{
						list.add(tr);
						return tr.getResult();
					}
				}
			}
		}
		else //if(adminUser == null)
		{
			this.foregroundMessage("未定义审核员!");
		}
		return false;
	}

	/**
	 * Sends the change URL with its key=value pairs. Only after it succeeds does it run the read
	 * definition named in read, whose URL is sent without change parameters. The read result is
	 * recorded but does not affect the returned result.
	 */
	private TestResult change(TestChange change, TestUser adminUser,
			Hashtable<String, TestChange> testChanges, ArrayList<TestResult> list)
	{
		String url = HttpUtility.AppendUrlParameters(change.url, change.changeInfo);
		//change
		TestResult testResult = this.executeURL(
				TestResult.TYPE_CHANGE, url, adminUser, change.remark, list, true);
		if(testResult != null)
		{
			list.add(testResult);
			if(testResult.getResult()) //read
			{
				TestChange testRead = change.read == null ? null : testChanges.get(change.read);
				if(testRead != null)
				{
					TestResult readResult = this.executeURL(TestResult.TYPE_READ,
							testRead.url, adminUser, testRead.remark, list, true);
					if(readResult != null)
					{
						list.add(readResult);
					}
				}
			}
		} //end if(testResult != null)
		return testResult;
	}

	/**
	 * Uses the definition's URL as a query condition on the named object and writes changeInfo
	 * through the Host. Only a successful write is added to list; a failure is returned for the
	 * caller to stop on.
	 */
	private TestResult changeInDatabase(TestChange change,
			Hashtable<String, TestChange> testChanges, ArrayList<TestResult> list)
	{
		TestResult testResult = new TestResult(TestResult.TYPE_CHANGE);
		testResult.setURL(new StringBuilder().append(change.url).append("【").append(change.changeInfo).append("】").toString());
		testResult.setRemark(change.remark);

		TObject tobject = this.getHost().getObject(change.objectName);
		if(tobject == null)
		{
			testResult.setResult(false);
			testResult.setMessage(new StringBuilder().append("对象不存在：").append(change.objectName).toString());
			return testResult;
		}

		Condition condition = new Condition();
		condition.addCommand(change.url);
		boolean flag = this.getHost().setInfo(tobject, condition, change.changeInfo, true);
		if(flag)
		{
			testResult.setResult(true);
			list.add(testResult);
		}

		return testResult;
	}

	/**
	 * Success here only means the reply parsed as JSON; its code is not checked.
	 */
	private TestResult logout()
	{
		TestResult logoutResult = new TestResult(TestResult.TYPE_LOGOUT);
		logoutResult.setRemark("退出登录");
		String url = "servlet/login?action=logout";
		logoutResult.setURL(url);
		JSONObject json = this.visit(url, logoutResult);
		if(json != null)
		{
			logoutResult.setResult(true);
		}
		else
		{
			logoutResult.setResult(false);
		}
		return logoutResult;
	}

	private TestResult login(TestUser testUser)
	{
		TestResult loginResult = new TestResult(TestResult.TYPE_LOGIN);
		loginResult.setRemark(testUser.remark);

		// An anonymous user only needs the logout, so no request is sent.
		if("anonymous".equals(testUser.type))
		{
			loginResult.setResult(true);
		}
		else
		{
			String url = "servlet/login?action=login";
			StringHash p = new StringHash();
			p.put("userlogin", testUser.login);
			p.put("password", testUser.password);
			url = HttpUtility.AppendUrlParameters(url, p);
			// Only the query string, from the question mark on, is stored as the step URL.
			loginResult.setURL(url.substring(url.indexOf("?")));
			JSONObject json = this.visit(url, loginResult);
			if(json != null)
			{
				// Success needs code 0 in the JSON reply; any other code leaves the result false.
				int code = json.getInt("code");
				if(code == 0)
				{
					loginResult.setResult(true);
				}
			}
		}
		return loginResult;
	}

	/**
	 * A null URL, a missing reviewer or change false each produce a failed result without sending
	 * a request.
	 */
	private TestResult executeURL(String type, String url, TestUser admin,
			String remark, ArrayList<TestResult> list, boolean change)
	{
		TestResult result = new TestResult(type);
		if(url == null)
		{
			result.setResult(false);
			result.setURL(url);
			result.setRemark(remark);
			result.setMessage("Servlet URL不存在！");
			return result;
		}
		// Rebuilds the query by splitting it on & into a map and appending that map to the path
		// again.
		int index = url.indexOf("?");
		if(index > 0)
		{
			StringHash p = DataUtility.StringToInfo(url.substring(index + 1), "&");
			url = HttpUtility.AppendUrlParameters(url.substring(0, index), p);
		}
		result.setURL(url);
		if(admin == null)
		{
			result.setResult(false);
			result.setRemark(remark);
			result.setMessage("审核员未定义！");
			return result;
		}
		result.setRemark(new StringBuilder(remark).append("【").append(admin.remark).append("】").toString());
		if(!change)
		{
			result.setResult(false);
			result.setMessage("上一步数据变更错误！");
			return result;
		}

		return this.executeURL(url, result);
	}

	/**
	 * Passes only when the reply parses as JSON with code 0.
	 */
	protected TestResult executeURL(String url, TestResult result)
	{
		JSONObject json = this.visit(url, result);
		if(json != null)
		{
			int code = json.getInt("code");
			if(code == 0)
			{
				result.setResult(true);
			}
			else
			{
				result.setResult(false);
			}
		}
		else
		{
			result.setResult(false);
		}
		return result;
	}

	/**
	 * Prefixes the root path and sends a GET, reading the body as UTF-8. The reply JSON, or an
	 * error line with the raw body, is written to listener, which in this class is always the
	 * step's TestResult. A parse failure prints the stack trace and returns null.
	 */
	protected JSONObject visit(String url, MessageListener listener)
	{
		JSONObject json = null;
		url = new StringBuilder().append(this.getRootPath()).append(url).toString();
		String body = HttpUtility.VisitUrlWithGet(this.getHost(), url, null, null, "}",
				"UTF-8", "ObjectTest", listener);
		if(body != null && !body.isEmpty())
		{
			try
			{
				json = JSONObject.fromObject(body);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		if(listener != null)
		{
			if(json != null)
			{
				listener.appendln(json.toString());
			}
			else
			{
				listener.appendln(new StringBuilder().append("访问错误: ").append(body).toString());
			}
		}
		return json;
	}

	/**
	 * Returns rootPath when the field is set. Otherwise it reads url-root on each call and adds a
	 * missing trailing slash, so host/app becomes host/app/. The result is null when the parameter
	 * is absent.
	 */
	private String getRootPath()
	{
		if(this.rootPath != null)
		{
			return this.rootPath;
		}

		String rootPath = this.getParameterValue("url-root");
		if(rootPath != null && !rootPath.endsWith("/"))
		{
			rootPath = new StringBuilder().append(rootPath).append("/").toString();
		}
		return rootPath;
	}

	/**
	 * 测试用户(包括用户类型、登录名、密码及说明) <br>
	 * “正常用户，审核员角色” 为特殊定义，必须存在。anonymous 为匿名用户，此时只是“退出登录”。
	 */
	protected class TestUser
	{
		/**
		 * type is compared with anonymous at login, login and password feed the login request and
		 * the load message, and remark is the key in the user table.
		 */
		private String type;
		private String login;
		private String password;
		private String remark;

		protected TestUser(String type, String login, String password, String remark)
		{
			this.type = type;
			this.login = login;
			this.password = password;
			this.remark = remark;
		}
	}

	/**
	 * 数据变更定义(包括对象名、URL、变更信息、读取项及说明)
	 */
	protected class TestChange
	{
		/**
		 * Name passed to Host.getObject for non-servlet changes.
		 */
		private String objectName;
		private String url; //有可能不是servlet请求，此时作为对象的查询条件
		/**
		 * key=value pairs from column 4 on, sent as URL parameters or written as field values.
		 */
		private StringHash changeInfo;
		private String read; //如果为空，不执行读取动作
		/**
		 * Key in the change table; test rows and read entries refer to this change by it.
		 */
		private String remark;

		protected TestChange(String objectName, String url, StringHash changeInfo, String read, String remark)
		{
			this.objectName = objectName;
			this.url = url;
			this.changeInfo = changeInfo;
			this.read = read;
			this.remark = remark;
		}
	}

}

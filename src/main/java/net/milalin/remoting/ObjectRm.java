package net.milalin.remoting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import net.milalin.database.Condition;
import net.milalin.object.Attachment;
import net.milalin.object.BlobRecord;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Operation;
import net.milalin.object.Property;
import net.milalin.object.Statistic;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.object.ValueStructure;
import net.milalin.object.transfer.TransferCount;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.system.MilaLinProperties;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

//对象的远程访问方法

public abstract class ObjectRm extends Rm {

	/**
	 * Parameter key naming the Command to run; entry points that do not fix a command read it, and
	 * a null value lets each worker fall back to its own default such as "list", "read", "add" or
	 * "edit".
	 */
	public static final String KEY_COMMAND = "command";//命令关键字

	/**
	 * 新增或修改后读取的命令 - 用于在执行操作后读取对象的信息并返回
	 */
	public static final String KEY_READ_COMMAND = "read-command";

	/**
	 * Boolean parameter; when true, list, read and edit records also carry Blob descriptions, and
	 * for attachments the prefixed form "<child>-blob" (for a child named item, "item-blob")
	 * controls the same thing.
	 */
	public static final String KEY_BLOB = "blob";//二进制对象

	/**
	 * Used only as a suffix: an attachment whose object name is item is listed under each parent
	 * record only when the parameter "item-sub" converts to true.
	 */
	public static final String KEY_SUB = "sub";//子对象

	public static final String KEY_OVER = "over";//是否强行覆盖对象

	/**
	 * Boolean parameter; when true, each list or read record gets op.getIconURL for its
	 * ObjectStructure.
	 */
	public static final String KEY_ICON = "icon";//对象的图标

	public static final String KEY_RANDOM = "random";//标记随机生成

	/**
	 * Boolean parameter asking for full field definitions; getList honours it for the first
	 * non-null record only, while readInfo applies it to its single record.
	 */
	public static final String KEY_FIELD_DETAIL = "field-detail";//是否返回字段定义

	/**
	 * Integer parameter matched by equality against the CHARTTYPE_* codes in statisticChart; any
	 * other value, including a missing one, produces no chart and no blob.
	 */
	public static final String PARA_CHARTTYPE = "chart_type";//图形报表类型

	public static final String PARA_CHART_XDIFF = "chart_xdiff";//图表相对于左边的距离
	public static final String PARA_CHART_YDIFF = "chart_ydiff";//图表相对于上边的距离
	/**
	 * Width in pixels before scaling; statisticChart falls back to 800 when it is missing or not
	 * positive, and height likewise falls back to 600.
	 */
	public static final String PARA_CHART_WIDTH = "chart_width";//图表宽度
	public static final String PARA_CHART_HEIGHT = "chart_height";//图表高度
	/**
	 * Chart codes are compared with ==, not as bit flags, so a combined value such as 0x0021
	 * matches none of them.
	 */
	public static final int CHARTTYPE_PIE = 0x0001;//圆饼图
	public static final int CHARTTYPE_RING = 0x0010;//环图
	public static final int CHARTTYPE_BAR = 0x0020;//柱状图
	public static final int CHARTTYPE_LINE = 0x0040;//折线图

	public static final String PARA_ORIENTAL = "chart_oriental";//图表方向
	public static final String CHARTORIENTAL_VERTICAL = "vertical";//垂直
	public static final String CHARTORIENTAL_HORIZONTAL = "horizontal";//水平
	public static final int ORIENTAL_VERTICAL = 0x0010;//垂直
	public static final int ORIENTAL_HORIZONTAL = 0x0001;//水平

	public static final String PARA_REPORTXML = "report_xml";//报表导出格式XML

	public static final String PARA_TITLEHORIZONTIAL = "title_horizontal";//标题相对于直方图垂直居中

	public static final String PARA_TITLE = "title";//标题

	public static final String PARA_TITLEFONTSIZE = "title_font_size";//标题字体大小

	public static final String PARA_NORMALFONTSIZE = "normal_font_size";//图上所有文字的字体大小

	/**
	 * Integer multiplier for chart size; statisticChart raises values below 1 to 1 before applying
	 * it.
	 */
	public static final String PARA_SCALE = "scale";//图的缩放比例

	final static int HEADER_FONTSIZE = 20;

	final static int REPORT_FONTSIZE = 16;

	/**
	 * Marks the request as user-initiated by putting "outer-operate"=1 into the parameters,
	 * creating a map when none is given, so the caller's own StringHash is changed in place. It
	 * delegates to getObjectOp with the listener, which in every entry point here is the Result
	 * that will be returned, and returns null when no op can be built.
	 */
	@Override
	protected Operation getOperation(String ticket, String clientIP, StringHash parameters, MessageListener listener) {
		if (parameters == null) {
			parameters = new StringHash();
		}
		//标识该操作是外部调用-由用户发出的
		parameters.put("outer-operate", 1);
		ObjectOp op = getObjectOp(ticket, clientIP, parameters, listener);
		if (op == null)
			return null;

		Host host = op.getHost();
		// The host's foreground message is fetched and its value dropped before any command runs.
		if (host != null) {
			//取正在后台出现的消息
			host.getForegroundMessage(true);
		}
		return op;
	}

	/**
	 * Subclasses build the ObjectOp for this ticket, client IP and parameter set and attach the
	 * listener; returning null makes every entry point answer 417 "Fatal Error!".
	 */
	protected abstract ObjectOp getObjectOp(String ticket, String clientIP, StringHash parameters, MessageListener listener);

	/**
	 * 查询某个对象的相关动态
	 * 
	 */
	public ObjectResult getSearch(String ticket, String clientIP, String[] params, String values[], String quickSearch, String order, boolean desc,
			int skip, int count) {
		// params and values are paired by DataUtility.ArrayToInfo into one StringHash, then
		// handled exactly like the StringHash overload.
		return getSearch(ticket, clientIP, DataUtility.ArrayToInfo(params, values), quickSearch, order, desc, skip, count);
	}//end public ObjectResult getSearch(String ticket,
	 //String clientIP,

	/**
	 * 查询某个对象的相关动态
	 * 1 - 第一个传入的参数是ticket，可以为字符串
	 * 2 - 第二个传入的参数是clientIP，可以为字符串
	 * 3 - parameters是接口传入的参数，如果需要，是一个完整的TObject的StringHash对象
	 * 4 - 第四个传入的参数是quickSearch，可以为字符串
	 * 7 - 第五个传入的参数是order，可以为字符串
	 * 8 - 第六个传入的是是否desc
	 * 9 - 第七个传入的参数是skip
	 * 10- 第八个传入的参数是count
	 * 
	 */
	public ObjectResult getSearch(String ticket, String clientIP, StringHash parameters, String quickSearch, String order, boolean desc,
			int skip, int count) {
		if (parameters == null) {
			parameters = new StringHash();
		}
		// The paging and sort controls are written into the same map passed on, so the ObjectOp
		// reads them as ordinary parameters and any caller-supplied "skip" or "count" entries are
		// overwritten.
		parameters.put("quick-search", quickSearch);
		parameters.put("order", order);
		parameters.put("desc", desc);
		parameters.put("skip", skip);
		parameters.put("count", count);

		// "command" selects the search command (default "search") that builds the condition, and
		// "list-command" selects the command getList then runs with that condition (default
		// "list").
		String commandName = parameters.get(ObjectRm.KEY_COMMAND);

		String listName = parameters.get("list-command");

		return getSearch(ticket, clientIP, parameters, null, commandName, listName);
	}//public ObjectResult getSearch(String ticket,
	 //String clientIP,
	/**
	 * 
	 * 某个对象的相关动态查询
	 */
	protected ObjectResult getSearch(String ticket, String clientIP, StringHash parameters, Condition appendCondition, String commandName,
			String listName) {
		ObjectResult result = new ObjectResult();

		// Both identifiers must be non-empty before an op is built; otherwise the reply is 419 and
		// no subclass code runs.
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		// The result was passed to getOperation as listener, and the worker overload picks it back
		// up from op.getListener(), so it is normally one object throughout.
		if (op != null) {
			result = getSearch(op, parameters, appendCondition, commandName, listName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult getSearch(

	/**
	 * 某个对象的相关动态查询
	 */
	protected ObjectResult getSearch(ObjectOp op, StringHash parameters, Condition appendCondition, String commandName, String listName) {
		ObjectResult result = null;
		if (op == null) {
			return null;
		}
		// Reusing the op's listener keeps messages written while the op was being built; when the
		// listener is missing or of another type, a new ObjectResult is created and installed as
		// the listener.
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}
		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		TObject tobject = op.getObject();
		if (tobject != null) {
			// Without an explicit command the "search" command is used; an unknown name gives 417
			// with the commandNotFound message.
			if (commandName == null) {
				commandName = "search";
			}
			Command command = op.getCommand(commandName);
			if (command == null) {
				result.setCode(417);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
				return result;
			}
			// setCommand must run before isValidCommandType and getSearchCondition, since both
			// depend on the op's current command.
			op.setCommand(command);
			if (op.isValidCommandType("read")) {
				// The search command only produces a Condition; getList then switches the op to
				// listName, rechecks list rights and runs count and search under that command. It
				// picks up this same result from op.getListener().
				Condition c = op.getSearchCondition();
				result = this.getList(op, parameters, c, listName);
			}
			else {
				result.setCode(403);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				result.appendln(op.getLocaleString("message.NoRight"));
			}
		}
		else {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.objectNotFound"));
		}

		return result;
	}//protected ObjectResult getSearch(

	/**
	 * 查询某个对象的相关动态
	 */
	public ObjectResult getList(String ticket, String clientIP, String[] params, String values[]) {
		// Array overload of the StringHash list call; the command name still comes from the
		// "command" entry of the combined map.
		return getList(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public ObjectResult getList(String ticket,

	/**
	 * 某个对象的相关动态查询
	 */
	public ObjectResult getList(String ticket, String clientIP, StringHash parameters) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		// No extra condition is added here, so the list is limited only by what the op builds from
		// its parameters and command.
		return getList(ticket, clientIP, parameters, null, commandName);
	}//protected ObjectResult getList(

	/**
	 * 查询某个对象的相关动态
	 * 1 - 第一个传入的参数是ticket，可以为字符串
	 * 2 - 第二个传入的参数是clientIP，可以为字符串
	 * 3 - parameters是接口对象，可以为StringHash
	 * 4 - 第四个传入的参数是quickSearch，可以为字符串
	 * 7 - 第五个传入的参数是order，可以为字符串
	 * 8 - 第六个传入的是是否desc
	 * 9 - 第七个传入的参数是skip
	 * 10- 第八个传入的参数是count
	 * 
	 */
	public ObjectResult getList(String ticket, String clientIP, String[] params, String values[], String quickSearch, String order, boolean desc,
			int skip, int count) {
		// Array overload that converts params/values with ArrayToInfo before adding the paging
		// controls.
		return getList(ticket, clientIP, DataUtility.ArrayToInfo(params, values), quickSearch, order, desc, skip, count);
	}//end public ObjectResult getList(String ticket,

	/**
	 * 查询某个对象的相关动态
	 * 1 - 第一个传入的参数是ticket，可以为字符串
	 * 2 - 第二个传入的参数是clientIP，可以为字符串
	 * 3 - parameters是接口对象，可以为StringHash
	 * 4 - 第四个传入的参数是quickSearch，可以为字符串
	 * 7 - 第五个传入的参数是order，可以为字符串
	 * 8 - 第六个传入的是是否desc
	 * 9 - 第七个传入的参数是skip
	 * 10- 第八个传入的参数是count
	 * 
	 */
	public ObjectResult getList(String ticket, String clientIP, StringHash parameters, String quickSearch, String order, boolean desc, int skip,
			int count) {
		if (parameters == null) {
			parameters = new StringHash();
		}
		// As in getSearch, the controls are written into the map the op will read, replacing any
		// same-named entries.
		parameters.put("quick-search", quickSearch);
		parameters.put("order", order);
		parameters.put("desc", desc);
		parameters.put("skip", skip);
		parameters.put("count", count);

		String commandName = parameters.get(ObjectRm.KEY_COMMAND);

		return getList(ticket, clientIP, parameters, null, commandName);
	}//public ObjectResult getList(String ticket,
		//String clientIP,

	/**
	 * 查询某个对象的相关动态
	 */
	protected ObjectResult getList(String ticket, String clientIP, StringHash parameters, Condition complexCondition, String commandName) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		if (parameters != null) {
			// Any "info-exist" entry is dropped before the op is built, so list calls never pass
			// it to getObjectOp.
			parameters.remove("info-exist");
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			// Delegates to the worker with the optional complex condition; the worker's result
			// replaces the local one.
			result = getList(op, parameters, complexCondition, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult getList(

	/**
	 * 查询并返回数据列表
	 */
	protected ObjectResult getList(ObjectOp op, StringHash parameters, Condition complexCondition, String commandName) {
		// Counts, then searches the current object under the named command (default "list"),
		// turning each row into a Record with fields, optional icon and blobs, and selected
		// attachments. Error paths return 417 for a missing object or command, 403 without list
		// right, and 500 for a negative total.
		ObjectResult result = null;
		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}

		// The login-client flag of the host is copied into the reply before any check, so it is
		// present even on error results.
		Host host = op.getHost();
		if (host != null) {
			result.setLoginClient(host.isLoginClient());
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		TObject tobject = op.getObject();
		if (tobject == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.objectNotFound"));
			return result;
		}

		result.setObjectName(tobject.getName());

		if (commandName == null) {
			commandName = "list";
		}
		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		// Collection calls use the op's general right from getRight, while single-record calls use
		// getIdRight; the value is put into the result before the check so callers see it on 403
		// too.
		int right = op.getRight();
		result.setRight(right);

		// Both the command type must allow reading and the right must allow listing; failing
		// either gives 403.
		if (op.isValidCommandType("read") == false || Right.IsCanList(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		// A fresh Condition wraps the optional complex condition so the same object drives both
		// getTotal and search.
		Condition condition = new Condition();

		if (complexCondition != null) {
			condition.add(complexCondition);
		}

		//搜索总数
		int total = op.getTotal(condition);
		// The total is stored as the result value before it is checked, so a failed count still
		// reports the negative number.
		result.setValue(total);

		// The command is recorded once the count has run, including when the count then turns out
		// negative.
		op.recordCommand();
		if (total < 0) {
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.resultMessage.error.inside"));
			return result;
		}

		result.setCode(0);

		// A zero total is a success with code 0 and no records array at all, and search is not
		// called.
		if (total == 0) {
			return result;
		}

		//search
		Object[] obs = op.search(condition);
		// Each search row is a StringHash; a null row leaves a null slot at the same index in the
		// records array, so records.length always equals obs.length.
		if (obs != null) {
			boolean isIcon = DataUtility.StringToBoolean(parameters.get(ObjectRm.KEY_ICON));
			boolean blob = DataUtility.StringToBoolean(parameters.get(ObjectRm.KEY_BLOB));

			boolean detail = DataUtility.StringToBoolean(parameters.get(ObjectRm.KEY_FIELD_DETAIL));

			Record[] records = new Record[obs.length];
			for (int i = 0; i < obs.length; i++) {//对于每个对象
				StringHash info = (StringHash) obs[i];
				if (info != null) {
					// The record id is the row's identity field converted to long and the name is
					// the row's name-identity field.
					long id = DataUtility.StringToLong(info.get(tobject.getIdentity()));
					records[i] = new Record();
					// Full field definitions go only to the first non-null row: with
					// field-detail=true and three rows, row 0 gets detailed fields and rows 1 and
					// 2 plain ones.
					Field[] fields = op.getFields(op.getObject(), info, op.getItemUnits(), detail);
					if (detail) {
						detail = false;
					}
					records[i].setFields(fields);
					records[i].setId(id);
					records[i].setName(info.get(tobject.getNameIdentity()));
					if (isIcon) {
						records[i].setIcon(op.getIconURL(op.getStructure(info)));
					}
					if (blob) {
						// Blob access is decided per row from the row's own ObjectStructure right
						// for the host, not from the list right above.
						ObjectStructure objectStructure = op.getStructure(info);
						if (objectStructure != null) {
							int idRight = objectStructure.getRight(op.getHost());
							if (Right.IsCanReadBlob(idRight)) {
								Blob[] b = getObjectBlobs(op, id, info);
								records[i].setBlobs(b);
							}
						}
					}
					// Each row gets its own tables; they are attached only when getAttachments put
					// something into them.
					Hashtable<String, Record[]> subRecords = new Hashtable<String, Record[]>();

					Hashtable<String, String> subValues = new Hashtable<String, String>();

					// Attachments are listed only for children selected by "<child>-sub" in the
					// parameters, and the command name is passed so edit screens get editable
					// child fields.
					getAttachments(op, commandName, id, info, parameters, subRecords, subValues, result);

					if (subRecords.size() > 0) {
						records[i].setSubRecords(subRecords);
					}
					if (subValues.size() > 0) {
						records[i].setSubValues(subValues);
					}
				}
			}//end for(int i=0;i<obs.length;i++)//对于每个对象
			result.setRecords(records);
		}//end if(obs!=null)
		return result;
	}//end protected ObjectResult getList(ObjectOp op,

	/**
	 * 查询某个对象的个数
	 */
	public ObjectResult getTotal(String ticket, String clientIP, StringHash parameters) {
		// The command name comes from "command"; the count worker falls back to "list" when it is
		// null.
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return getTotal(ticket, clientIP, parameters, null, commandName);
	}//protected ObjectResult getTotal(

	/**
	 * 读取某个对象的个数
	 */
	protected ObjectResult getTotal(String ticket, String clientIP, StringHash parameters, Condition complexCondition, String commandName) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			// The worker's result replaces the local one; with a null op the reply is 417 "Fatal
			// Error!".
			result = getTotal(op, parameters, complexCondition, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult getTotal(

	/**
	 * 查询并返回数据总数
	 */
	protected ObjectResult getTotal(ObjectOp op, StringHash parameters, Condition complexCondition, String commandName) {
		// Same checks as getList (object, command, read type and list right) but returns only the
		// count; a negative total gives 500 and no value.
		ObjectResult result = null;
		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}
		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		TObject tobject = op.getObject();
		if (tobject == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.objectNotFound"));
			return result;
		}

		if (commandName == null) {
			commandName = "list";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			// Unlike the other workers this message is a fixed English text rather than a
			// localized one.
			result.appendln("Command is not exist!");
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();
		result.setRight(right);

		if (op.isValidCommandType("read") == false || Right.IsCanList(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		Condition condition = new Condition();

		if (complexCondition != null) {
			condition.add(complexCondition);
		}

		//搜索总数
		int total = op.getTotal(condition);
		if (total < 0) {
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.resultMessage.error.inside"));
			return result;
		}
		result.setCode(0);
		// On success the value is the plain total, for example 37, and no records are set.
		result.setValue(total);//只返回总数
		return result;
	}//protected ObjectResult getTotal(

	/**
	 * 查阅参数值
	 */
	public ObjectResult readInfo(String ticket, String clientIP, String[] params, String values[]) {
		// Array overload for reading one record; parameters must identify the record in whatever
		// way the op expects.
		return readInfo(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public ObjectResult readInfo(String ticket,

	/**
	 * 查阅参数
	 */
	public ObjectResult readInfo(String ticket, String clientIP, StringHash parameters) {

		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}
		// A null command lets the worker use "read".
		return readInfo(ticket, clientIP, parameters, commandName);
	}//end public ObjectResult readInfo(String ticket

	/**
	 * 查阅参数
	 */
	protected ObjectResult readInfo(String ticket, String clientIP, StringHash parameters, String commandName) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = readInfo(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult readInfo(

	/**
	 * 查阅参数
	 */
	protected ObjectResult readInfo(ObjectOp op, StringHash parameters, String commandName) {
		// Reads the single record the op points at and returns it as one Record with fields,
		// optional icon, blobs and selected attachments. A missing record gives 404, a missing
		// read right 403, and command recording happens only at the end on success.
		ObjectResult result = null;
		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}

		Host host = op.getHost();
		if (host != null) {
			result.setLoginClient(host.isLoginClient());
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		TObject tobject = op.getObject();
		if (tobject == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.objectNotFound"));
			return result;
		}

		if (commandName == null) {
			commandName = "read";
		}
		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		// The record is loaded before the right check, so a missing record gives 404 even for
		// callers without read right.
		StringHash info = op.getObjectInfo();

		if (info == null) {
			result.setCode(404);
			result.appendln(op.getLocaleObjectString("message.error.infoNotFound"));
			return result;
		}

		// getIdRight gives the right on this particular record, which decides both read access
		// and, below, blob access.
		int right = op.getIdRight();
		result.setRight(right);

		if (op.isValidCommandType("read") == false || Right.IsCanRead(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		// A record whose ObjectStructure cannot be built is treated like a missing one, with 404.
		ObjectStructure objectStructure = op.getStructure(info);
		if (objectStructure == null) {
			result.setCode(404);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.infoNotFound"));
			return result;
		}

		op.setAccess(op.getObject(), info);

		result.setCode(0);
		// On success the result value is the record's id, which is also the id of the only record.
		result.setValue(objectStructure.getId());
		Record[] records = new Record[1];
		records[0] = new Record();
		records[0].setId(objectStructure.getId());
		records[0].setName(objectStructure.getName());

		boolean isIcon = DataUtility.StringToBoolean(parameters.get(ObjectRm.KEY_ICON));
		if (isIcon) {
			records[0].setIcon(op.getIconURL(objectStructure));
		}

		boolean detail = DataUtility.StringToBoolean(parameters.get(ObjectRm.KEY_FIELD_DETAIL));

		Field[] fields = op.getFields(op.getObject(), info, op.getItemUnits(), detail);

		records[0].setFields(fields);

		boolean blob = DataUtility.StringToBoolean(parameters.get(ObjectRm.KEY_BLOB));

		if (blob) {
			// Blobs are added only when both "blob" is true and the record right allows reading
			// blobs; otherwise the flag is silently ignored.
			if (Right.IsCanReadBlob(right)) {
				Blob[] b = getObjectBlobs(op, op.getObjectId(), op.getObjectInfo());
				records[0].setBlobs(b);
			}
		}

		Hashtable<String, Record[]> subRecords = new Hashtable<String, Record[]>();
		Hashtable<String, String> subValues = new Hashtable<String, String>();

		// op.getObjectId() is the parent id given to children, so each selected child lists rows
		// linked to this record.
		getAttachments(op, commandName, op.getObjectId(), info, parameters, subRecords, subValues, result);

		if (subRecords.size() > 0) {
			records[0].setSubRecords(subRecords);
		}

		if (subValues.size() > 0) {
			records[0].setSubValues(subValues);
		}

		result.setRecords(records);

		// The read is recorded only after every check passed and the record was built.
		op.recordCommand();

		return result;
	}//end protected ObjectResult readInfo(ObjectOp op,

	/**
	 * 由ObjectOp得到Blob
	 */
	protected Blob[] getObjectBlobs(ObjectOp op, long objectId, StringHash objectInfo) {
		// Maps the op's BlobRecords one to one into Blob descriptions, keeping indexes: null or
		// non-full records leave null slots. It returns null when the op is null or there are no
		// blob records.
		Blob[] blobs = null;

		if (op != null) {
			BlobRecord[] blobRecords = op.getContent(objectId, objectInfo);
			if (blobRecords != null && blobRecords.length > 0) {
				int length = blobRecords.length;
				blobs = new Blob[length];
				for (int i = 0; i < length; i++) {
					if (blobRecords[i] != null && blobRecords[i].isFull()) {
						blobs[i] = new Blob();
						blobs[i].setLength(blobRecords[i].getLength());
						String fileName = null;
						String mime = blobRecords[i].getMimeType();
						if (mime != null) {
							// The download name comes first from the MIME type's "name" property;
							// when it is absent or empty and a File is known, the file's own name
							// is used.
							fileName = DataUtility.GetMimeProperty(mime, "name");
						}
						String path = null;
						File file = blobRecords[i].getFile();
						// A File gives its path; without one the record's stored path string is
						// used, and either is then shortened by GetFilePath.
						if (file != null) {
							path = file.getPath();
							if (fileName == null || fileName.isEmpty()) {
								fileName = file.getName();
							}
						}
						else {
							path = blobRecords[i].getFilePath();
						}
						blobs[i].setFileName(fileName);
						blobs[i].setPath(GetFilePath(op.getHost(), path));
						blobs[i].setModifyTime(blobRecords[i].getModifyTime());
					}
				}//end for(int i=0;i<length;i++)
			}//end if(blobRecords!=null)
		}//end if(op!=null)
		return blobs;
	}//end protected Blob[] getObjectBlobs(ObjectOp op,

	/**
	 * 填充子数据
	 * 1 - ObjectOp op
	 * 
	 */
	protected void getAttachments(ObjectOp objectOp, String commandName, long id, StringHash info, StringHash parameters,
			Hashtable<String, Record[]> subRecords, Hashtable<String, String> subValues, MessageListener listener) {
		// For each attachment of the parent object selected by "<child>-sub", builds a child op
		// with a copy of the parameters in which the parent identity is set to the parent id and
		// the generic controls are replaced by the child-prefixed ones. It then lists that child
		// into subRecords and subValues.
		Host host = objectOp.getHost();

		TObject tobject = objectOp.getObject();
		Attachment[] attachments = tobject.getAttachments();
		if (attachments == null || attachments.length <= 0) {
			return;
		}
		for (int j = 0; j < attachments.length; j++) {
			if (attachments[j] == null) {
				continue;
			}
			String subObjectName = attachments[j].getObjectName();
			// With a child named item, only "item-sub" converting to true selects it; unselected
			// and null attachments are skipped.
			boolean sub = DataUtility.StringToBoolean(parameters.get(subObjectName + "-" + ObjectRm.KEY_SUB));
			if (sub == false) {//如果子对象没有被选中，则跳过
				continue;
			}
			// A child without a support op is skipped without any message.
			ObjectOp attOp = getSupportObjectOp(host, subObjectName);
			if (attOp == null) {
				continue;
			}
			// A copy is used so the per-child rewriting below never changes the parent's
			// parameters or the other children's.
			StringHash attp = parameters.getCopy();

			// -- 建立attp为一个基于父主要对象record的引用参数信息-- //
			attp.put(tobject.getIdentity(), id);

			// Each generic key is replaced by its child-prefixed value, so "item-count=5" becomes
			// "count=5" for child item; keys without a prefixed value get whatever the DataUtility
			// conversion returns for null.
			attp.remove(ObjectRm.KEY_BLOB);
			attp.put(ObjectRm.KEY_BLOB, DataUtility.StringToBoolean(parameters.get(subObjectName + "-" + ObjectRm.KEY_BLOB)));

			attp.remove("quick-search");
			attp.put(
					"quick-search",
					parameters.get(subObjectName + "-quick-search")
					);

			attp.remove("order");
			attp.put(
					"order",
					parameters.get(subObjectName + "-order")
					);

			attp.remove("desc");
			attp.put(
					"desc",
					DataUtility.StringToBoolean(parameters.get(subObjectName + "-desc"))
					);

			attp.remove("skip");
			attp.put(
					"skip",
					DataUtility.StringToInt(parameters.get(subObjectName + "-skip"))
					);

			attp.remove("count");
			attp.put(
					"count",
					DataUtility.StringToInt(parameters.get(subObjectName + "-count"))
					);

			// The child op gets the rewritten parameters and shares the parent's listener, so
			// child messages land in the same reply.
			attOp.setParameters(attp);
			attOp.setListener(listener);

			// commandName is the parent's command and only decides which field definitions the
			// child rows get; the child itself always runs "list".
			getAttachments(commandName, attOp, subRecords, subValues, listener);
		}//end for(int j=0;j<attachments.length;j++)
	}//end protected void getAttachments

	/**
	 * 填充子数据
	 * 1 - String commandName
	 * 2 - ObjectOp attOp
	 * 3 - Hashtable<String, Record[]> subRecords
	 * 4 - Hashtable<String, String> subValues
	 */
	protected void getAttachments(String commandName, ObjectOp attOp,
			Hashtable<String, Record[]> subRecords, Hashtable<String, String> subValues, MessageListener listener) {

		// Any missing argument makes this a no-op, leaving both tables untouched.
		if (commandName == null
				|| attOp == null
				|| subRecords == null
				|| subValues == null) {
			return;
		}

		TObject tobject = attOp.getObject();
		if (tobject == null) {
			return;
		}

		// Children are always read with their "list" command; no such command or a missing list
		// right skips the child silently.
		Command command = attOp.getCommand("list");
		if (command == null) {
			return;
		}
		attOp.setCommand(command);

		int attRight = attOp.getRight();

		if (attOp.isValidCommandType("read") == false
				|| Right.IsCanList(attRight) == false) {
			return;
		}

		// The controls come from the parameters set on the child op, i.e. the prefixed values
		// copied by the caller.
		String select = attOp.getParameterValue("select");

		String quickSearch = attOp.getParameterValue("quick-search");

		String order = attOp.getParameterValue("order");
		boolean desc = DataUtility.StringToBoolean(attOp.getParameterValue("desc"));

		int skip = DataUtility.StringToInt(attOp.getParameterValue("skip"));
		int count = DataUtility.StringToInt(attOp.getParameterValue("count"));

		Condition condition = new Condition();

		//搜索总数
		int total = attOp.getTotal(quickSearch, condition);

		// The child's total is stored as text under the child object name, e.g. "item" maps to
		// "12", and it is stored even when the page below comes back empty.
		subValues.put(attOp.getObjectName(), total + "");

		//search
		Object[] obs = attOp.search(select, quickSearch, order, desc, skip, count, condition);
		// No rows means no entry in subRecords, so callers only attach non-empty tables.
		if (obs == null || obs.length <= 0) {
			return;
		}

		Record[] records = new Record[obs.length];
		for (int i = 0; i < obs.length; i++) {//对于每个对象
			StringHash info = (StringHash) obs[i];
			if (info == null) {
				continue;
			}

			// Child records are built like parent list rows, with id from the identity field and
			// name from the name identity; null rows leave null slots.
			long attId = DataUtility.StringToLong(info.get(tobject.getIdentity()));
			records[i] = new Record();

			Field[] fields = getAttachmentFields(commandName, attOp, info);
			records[i].setFields(fields);

			records[i].setId(attId);
			records[i].setName(info.get(tobject.getNameIdentity()));
			// Child blobs depend on the copied "blob" parameter, which holds the "<child>-blob"
			// value, and on the row's own read-blob right.
			boolean blob = DataUtility.StringToBoolean(attOp.getParameterValue(ObjectRm.KEY_BLOB));
			if (blob) {
				ObjectStructure objectStructure = attOp.getStructure(info);
				if (objectStructure != null) {
					int idRight = objectStructure.getRight(attOp.getHost());
					if (Right.IsCanReadBlob(idRight)) {
						Blob[] b = getObjectBlobs(attOp, attId, info);
						records[i].setBlobs(b);
					}
				}
			}
		}//end for(int i=0;i<obs.length;i++)//对于每个对象

		// The page of child records is stored under the child object name, so two attachments with
		// the same object name would share one entry.
		subRecords.put(attOp.getObjectName(), records);
	}//end protected void getAttachments

	/**
	 * 
	 * 根据命令 读取对象信息
	 * 1 - 命令名称
	 * 2 - ObjectOp对象
	 * 3 - 信息
	 */
	protected Field[] getAttachmentFields(String commandName, ObjectOp attOp, StringHash info) {
		// When the parent runs "add" or "edit", a fresh support op for the child is set to its
		// "edit" command and returns detailed, editable field definitions. Any other command uses
		// the list op's own fields without detail. It returns null when that op or its edit
		// command is missing.
		if (attOp == null || info == null) {
			return null;
		}

		Field[] fields = null;

		//在add和edit阶段使用edit命令的Field定义
		if (commandName != null
				&& (commandName.equals("add")
				|| commandName.equals("edit"))) {
			ObjectOp editOp = getSupportObjectOp(attOp.getHost(), attOp.getObjectName());
			if (editOp != null) {
				Command command = editOp.getCommand("edit");
				if (command != null) {
					editOp.setCommand(command);
					fields = editOp.getFields(editOp.getObject(), info, editOp.getItemUnits(), true);
				}
			}
		}
		else {
			fields = attOp.getFields(attOp.getObject(), info, attOp.getItemUnits(), false);
		}
		return fields;
	}//end protected Field[] getAttachmentFields(String commandName, ObjectOp attOp, StringHash info) {

	/**
	 * 读取某个对象的一个二进制数据
	 */
	public BlobResult download(String ticket, String clientIP, String[] params, String values[]) {
		// Array overload for downloading; the command name comes from "command", defaulting to
		// "download" in the worker.
		return download(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public BlobResult download(String ticket,

	/**
	 * 读取上传的内容
	 * 1 - 传入参数command用于指定一个命令代码，系统将执行和该命令代码下
	 *     对应的命令进行下载
	 */
	public BlobResult download(String ticket, String clientIP, StringHash parameters) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return download(ticket, clientIP, parameters, commandName);
	}//public BlobResult download(String ticket,

	/**
	 * 读取某个对象的一个二进制数据
	 */
	protected BlobResult download(String ticket, String clientIP, StringHash parameters, String commandName) {
		// Builds a BlobResult that becomes the op's listener, so download replies always carry the
		// BlobResult type.
		BlobResult result = new BlobResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = download(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected BlobResult download(

	/**
	 * 读取上传的内容
	 */
	protected BlobResult download(ObjectOp op, StringHash parameters, String commandName) {
		BlobResult result = null;
		if (op == null) {
			return null;
		}
		// Only a BlobResult listener is reused; any other listener type is replaced by a new
		// BlobResult.
		if (op.getListener() != null && op.getListener() instanceof BlobResult) {
			result = (BlobResult) op.getListener();
		}
		else {
			result = new BlobResult();
			op.setListener(result);
		}

		Host host = op.getHost();
		if (host != null) {
			result.setLoginClient(host.isLoginClient());
		}

		if (parameters == null) {
			parameters = new StringHash();
		}
		if (commandName == null) {
			commandName = "download";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		// The target record must exist (404) before the read-blob right on that record is checked
		// (403).
		StringHash info = op.getObjectInfo();

		if (info == null) {
			result.setCode(404);
			result.appendln(op.getLocaleObjectString("message.error.infoNotFound"));
			return result;
		}

		int right = op.getIdRight();

		if (op.isValidCommandType("read") == false || Right.IsCanReadBlob(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		ObjectStructure objectStructure = op.getStructure(info);

		if (objectStructure == null) {
			result.setCode(404);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.infoNotFound"));
			return result;
		}

		result.setCode(0);

		// All blobs of the record are returned as descriptions with paths shortened by
		// GetFilePath; the bytes themselves are not included.
		Blob[] b = getObjectBlobs(op, op.getObjectId(), op.getObjectInfo());
		result.setBlobs(b);

		op.recordCommand();

		return result;
	}//end protected BlobResult download(ObjectOp op, StringHash parameters, String commandName)

	/**
	 * 读取对象的结构信息
	 */
	public ObjectResult getFields(String ticket, String clientIP, String[] params, String values[]) {
		return getFields(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public ObjectResult getFields(String ticket,

	/**
	 * 读取对象的字段定义
	 */
	public ObjectResult getFields(String ticket, String clientIP, StringHash parameters) {
		// Returns the field definitions of the command named by "command", filled from an empty
		// info map, so they carry definitions but no record values. It does not check a command
		// type, and on success the reply holds the general right and one Record.
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op == null) {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}
		else {
			if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
				result = (ObjectResult) op.getListener();
			}
			else {
				result = new ObjectResult();
				op.setListener(result);
			}

			if (parameters == null) {
				parameters = new StringHash();
			}

			result.setObjectName(op.getObjectName());

			String commandName = null;
			// parameters cannot be null at this point because the line above replaced a null map.
			if (parameters != null) {
				commandName = parameters.get(ObjectRm.KEY_COMMAND);
			}

			Command command = op.getCommand(commandName);

			if (command == null) {
				result.setCode(417);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
				return result;
			}

			op.setCommand(command);

			// An empty map is passed so getFields produces definitions without record values.
			StringHash initInfo = new StringHash();

			int right = op.getRight();
			result.setRight(right);
			result.setCode(0);

			Record[] records = new Record[1];
			records[0] = new Record();
			Field[] fields = op.getFields(op.getObject(), initInfo, op.getItemUnits(), true);
			records[0].setFields(fields);
			result.setRecords(records);
		}
		return result;
	}//end public ObjectResult getFields(String ticket,

	/**
	 * 创建一个新的对象,由于不涉及到对象的读取，也就不存在新ObjectStructure的创建，所以不返回ObjectStructure
	 */
	public ObjectResult getNew(String ticket, String clientIP) {
		// Both arrays are null, so the StringHash reaching the worker comes from ArrayToInfo of
		// nulls.
		return getNew(ticket, clientIP, (String[]) null, (String[]) null);
	}//end public ObjectResult getNew(String ticket,

	/**
	 * 创建一个新的对象,由于不涉及到对象的读取，也就不存在新ObjectStructure的创建，所以不返回ObjectStructure
	 */
	public ObjectResult getNew(String ticket, String clientIP, String[] params, String values[]) {
		return getNew(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public ObjectResult getNew(String ticket,

	/**
	 * 创建一个新的对象
	 */
	public ObjectResult getNew(String ticket, String clientIP, StringHash parameters) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return getNew(ticket, clientIP, parameters, commandName);
	}//public ObjectResult getNew(String ticket,

	/**
	 * 创建一个新的对象
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	protected ObjectResult getNew(String ticket, String clientIP, StringHash parameters, String commandName) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = getNew(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult getNew(

	/**
	 * 创建一个新的对象
	 * @param op 操作对象
	 * @param parameters 传入的参数StringHash
	 * @param commandName 命令的名称
	 * @return ObjectResult
	 */
	protected ObjectResult getNew(ObjectOp op, StringHash parameters, String commandName) {
		// Prepares the form for a new record without saving anything: checks edit type and create
		// right, takes the op's initial info, overlays editable parameter values, and returns one
		// Record of detailed fields. A null initial info gives 404.
		ObjectResult result = null;
		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}
		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		if (commandName == null) {
			commandName = "add";
		}

		Command command = op.getCommand(commandName);
		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();
		result.setRight(right);

		// Creating requires the command type to allow editing and the general right to allow
		// creating; failing either gives 403.
		if (op.isValidCommandType("edit") == false || Right.IsCanCreate(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		StringHash initInfo = op.getInitInfo();

		//如果无法创建，直接返回
		if (initInfo == null) {
			// When the op gives no initial info the reply is 404 with only the host's message
			// appended.
			result.setCode(404);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			return result;
		}
		// Parameter values override the defaults for editable units, so a caller can pre-fill
		// fields in the new form.
		initInfo = appendParameterValues(op, initInfo);

		result.setCode(0);

		Record[] records = new Record[1];

		records[0] = new Record();

		Field[] fields = op.getFields(op.getObject(), initInfo, op.getItemUnits(), true);
		records[0].setFields(fields);

		result.setRecords(records);
		return result;
	}//protected ObjectResult getNew(ObjectOp op,

	/**
	 * 取传入参数中符合条件的参数值增加投入Info中，以用于新增和编辑时的定值需求
	 */
	protected StringHash appendParameterValues(ObjectOp op, StringHash info) {
		// For each editable, named unit of the current command, copies the parameter of the same
		// name into info when one exists. With an editable unit "status" and parameter status=2,
		// info gets status=2 whatever it held. The same map is changed and returned.
		if (op == null || info == null) {
			return info;
		}

		Unit[] units = op.getItemUnits();
		if (units == null || units.length <= 0) {
			return info;
		}

		for (Unit unit : units) {
			if (unit == null || unit.isEditable() == false) {
				continue;
			}
			String name = unit.getName();
			if (name == null || name.isEmpty()) {
				continue;
			}
			String value = op.getParameterValue(name);
			if (value != null) {
				info.put(name, value);
			}
		}

		return info;
	}//end protected StringHash appendParameterValues(ObjectOp op, StringHash info) {

	/**
	 * 增加一个新的对象到数据库
	 */
	public ObjectResult addInfo(String ticket, String clientIP, String[] params, String values[]) {
		return addInfo(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public ObjectResult addInfo(String ticket,

	/**
	 * 增加一个新的对象到数据库
	 */
	public ObjectResult addInfo(String ticket, String clientIP, StringHash parameters) {
		// No input stream is passed, so no uploaded content reaches setBlob from this overload.
		return addInfo(ticket, clientIP, parameters, null);
	}//end public ObjectResult addInfo(String ticket,

	/**
	 * 增加一个新的对象到数据库
	 */
	public ObjectResult addInfo(String ticket, String clientIP, String[] params, String values[], InputStream inputStream) {
		return addInfo(ticket, clientIP, DataUtility.ArrayToInfo(params, values), inputStream);
	}//end public ObjectResult addInfo(String ticket,

	/**
	 * 增加一个新的对象到数据库
	 */
	public ObjectResult addInfo(String ticket, String clientIP, StringHash parameters, InputStream inputStream) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return addInfo(ticket, clientIP, parameters, commandName, inputStream);
	}//public ObjectResult addInfo(String ticket,

	/**
	 * 增加一个新的对象到数据库
	 */
	protected ObjectResult addInfo(String ticket, String clientIP, StringHash parameters, String commandName, InputStream inputStream) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = addInfo(op, parameters, commandName, inputStream);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult addInfo(

	/**
	 * 增加一个新的对象到数据库
	 */
	protected ObjectResult addInfo(ObjectOp op, StringHash parameters, String commandName, InputStream inputStream) {
		// Inserts a record, optionally writes its blob and attachments, and returns "identity=id"
		// as value. When the blob write fails, the new record is removed again.
		ObjectResult result = null;

		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		if (commandName == null) {
			commandName = "add";
		}

		Command command = op.getCommand(commandName);
		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();
		result.setRight(right);

		if (op.isValidCommandType("edit") == false || Right.IsCanCreate(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		// Only the fields the op accepts from the parameters are inserted; addInfo returns the new
		// id, with 0 meaning the insert failed.
		StringHash info = op.getValidInfo(parameters);

		long id = op.addInfo(info);

		if (id != 0) {
			TObject tobject = op.getObject();
			if (tobject != null) {
				StringBuilder value = new StringBuilder();
				// The value names the identity field and new id, e.g. identity "uid" and id 42
				// give "uid=42".
				value.append(tobject.getIdentity()).append("=").append(id);
				result.setValue(value.toString());

				// When "read-command" is given, the stored record is read back and returned with
				// the fields of that command, or the op's current fields when the command is
				// unknown or has no units.
				String readCommand = parameters.get(ObjectRm.KEY_READ_COMMAND);
				if (readCommand != null && !readCommand.isEmpty()) {
					StringHash readInfo = op.getObjectInfo();
					ObjectStructure structure = op.getStructure(readInfo);
					if (structure != null) {
						Record[] records = new Record[1];
						records[0] = new Record();
						records[0].setId(id);
						records[0].setName(structure.getName());

						Unit[] items = null;

						Command readCmd = tobject.getCommand(readCommand);
						if (readCmd != null) {
							items = readCmd.getItemUnits();
						}

						if (items == null || items.length <= 0) {
							items = op.getItemUnits();
						}
						Field[] fields = op.getFields(tobject, readInfo, items, false);
						records[0].setFields(fields);
						result.setRecords(records);
					}
				}

				boolean flag = true;
				// The blob step runs only with a write-blob right; without it the flag stays true
				// and the add still succeeds.
				if (Right.IsCanWriteBlob(right)) {
					flag = setBlob(op, parameters, inputStream, result);
				}

				if (flag) {
					// The new id is put into the parameters under the parent identity so
					// attachment handling can link children to this record.
					parameters.put(tobject.getIdentity(), id);
					flag = setAttachments(op, parameters, result);
				}
				else {
					// A failed blob write removes the record just inserted, so a partial add is
					// not left behind.
					op.removeInfo();
				}
				// Code 0 and the add.ok message are set only when the insert, blob and attachment
				// steps all succeeded.
				if (flag) {//交易成功
					op.recordCommand();
					result.setCode(0);
					if (op.getHost() != null) {
						result.appendln(op.getHost().getForegroundMessage(true));
					}

					result.append(op.getLocaleObjectString("message.add.ok"));
				}
			}
		}//end if(id!=0)

		// A code still at -1 here means none of the branches above set one, for instance when the
		// insert returned 0; that is reported as 417 with the execute-error message.
		if (result.getCode() == -1) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.resultMessage.error.execute"));
		}

		return result;
	}//protected ObjectResult addInfo(

	/**
	 * 设置二进制信息
	 */
	protected boolean setBlob(ObjectOp op, StringHash parameters, InputStream inputStream, Result result) {
		// Returns true without writing when op or parameters is null; otherwise returns
		// op.setContent for the stream, which add, save and upload each take as the blob step's
		// success flag.
		if (op == null || parameters == null) {
			return true;
		}
		return op.setContent(inputStream, true);
	}//end protected boolean setBlob(ObjectOp op,

	/**
	 * 取得编辑时的信息
	 */
	public ObjectResult getEdit(String ticket, String clientIP, String[] params, String values[]) {
		// Array overload for opening an existing record for editing; the worker defaults the
		// command to "edit".
		return getEdit(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public ObjectResult getEdit(String ticket,

	/**
	 * 取得编辑时的信息
	 */
	public ObjectResult getEdit(String ticket, String clientIP, StringHash parameters) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return getEdit(ticket, clientIP, parameters, commandName);
	}//public ObjectResult getEdit(String ticket,

	/**
	 * 取得编辑时的信息
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	protected ObjectResult getEdit(String ticket, String clientIP, StringHash parameters, String commandName) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = getEdit(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult getEdit(

	/**
	 * 取得编辑时的信息
	 * @param op 操作对象
	 * @param parameters 其中sub参数(取得的子列表对象)可以支持多个对象，系统将依次取得这些对象列表信息
	 * @return ObjectResult
	 */
	protected ObjectResult getEdit(ObjectOp op, StringHash parameters, String commandName) {
		// Loads the current record with editable field definitions, requiring an edit-type command
		// and write right on the record. Parameter values are overlaid for editable units. Blobs
		// (with write-blob right) and selected attachments, whose fields use the child's edit
		// definitions, are added.
		ObjectResult result = null;
		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}
		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		if (commandName == null) {
			commandName = "edit";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		// The right on this specific record is used; it is put into the result before the check,
		// so a 403 reply still shows it.
		int right = op.getIdRight();
		result.setRight(right);

		if (op.isValidCommandType("edit") == false || Right.IsCanWrite(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		StringHash objectInfo = op.getObjectInfo();

		if (objectInfo != null) {
			// Parameter values overwrite stored values for editable units, so the form shows
			// requested values rather than saved ones.
			objectInfo = appendParameterValues(op, objectInfo);
		}

		ObjectStructure objectStructure = op.getStructure(objectInfo);

		// Either a missing record or a missing structure gives 404 with the execute-error message.
		if (objectInfo == null || objectStructure == null) {
			result.setCode(404);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.resultMessage.error.execute"));
			return result;
		}

		result.setCode(0);

		Record[] records = new Record[1];

		records[0] = new Record();
		records[0].setId(objectStructure.getId());
		records[0].setName(objectStructure.getName());

		Field[] field = op.getFields(op.getObject(), objectInfo, op.getItemUnits(), true);

		records[0].setFields(field);

		boolean blob = DataUtility.StringToBoolean(parameters.get(ObjectRm.KEY_BLOB));
		// Here blob descriptions require the write-blob right, not read-blob, since the listing
		// serves an edit form.
		if (blob && Right.IsCanWriteBlob(right)) {

			Blob[] b = getObjectBlobs(op, op.getObjectId(), op.getObjectInfo());
			records[0].setBlobs(b);
		}

		Hashtable<String, Record[]> subRecords = new Hashtable<String, Record[]>();
		Hashtable<String, String> subValues = new Hashtable<String, String>();

		// commandName is passed so getAttachmentFields gives children their edit field definitions
		// when the command is "add" or "edit".
		getAttachments(op, commandName, op.getObjectId(), op.getObjectInfo(), parameters, subRecords, subValues, result);

		if (subRecords.size() > 0) {
			records[0].setSubRecords(subRecords);
		}

		if (subValues.size() > 0) {
			records[0].setSubValues(subValues);
		}

		result.setRecords(records);

		return result;
	}//protected ObjectResult getEdit(

	/**
	 * 改变数据对象现有的信息到数据库
	 * 迁出:result
	 */
	public ObjectResult setInfo(String ticket, String clientIP, String[] params, String values[]) {
		return setInfo(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//end public ObjectResult setInfo(String ticket,

	/**
	 * 改变数据对象现有的信息到数据库
	 * 迁出:result
	 */
	public ObjectResult setInfo(String ticket, String clientIP, StringHash parameters) {
		// No input stream is passed, so only field values are saved unless setBlob handles a null
		// stream.
		return setInfo(ticket, clientIP, parameters, null);
	}//end public ObjectResult setInfo(String ticket,

	/**
	 * 改变数据对象现有的信息到数据库
	 * 迁出:result
	 */
	public ObjectResult setInfo(String ticket, String clientIP, String[] params, String values[], InputStream inputStream) {
		return setInfo(ticket, clientIP, DataUtility.ArrayToInfo(params, values), inputStream);
	}//end public ObjectResult setInfo(String ticket,

	/**
	 * 改变数据对象现有的信息到数据库
	 * 迁出:result
	 */
	public ObjectResult setInfo(String ticket, String clientIP, StringHash parameters, InputStream inputStream) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return setInfo(ticket, clientIP, parameters, commandName, inputStream);
	}//public ObjectResult setInfo(String ticket,

	/**
	 * 改变数据对象现有的信息到数据库
	 * 迁出:result
	 */
	protected ObjectResult setInfo(String ticket, String clientIP, StringHash parameters, String commandName, InputStream inputStream) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = setInfo(op, parameters, commandName, inputStream);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult setInfo(

	/**
	 * 改变数据对象现有的信息到数据库
	 * 迁出:result
	 */
	protected ObjectResult setInfo(ObjectOp op, StringHash parameters, String commandName, InputStream inputStream) {
		// Saves field changes to the record, optionally writes its blob, and can return the stored
		// record read back under "read-command". Code 0 with edit.ok, or 417 with edit.failure,
		// depends on the data write and, with write-blob right, the blob write.
		ObjectResult result = null;

		if (op == null) {
			return null;
		}

		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}
		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		if (commandName == null) {
			commandName = "edit";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			// A missing command gives 500 here, where most workers give 417.
			result.setCode(500);
			result.appendln(op.getHost().getForegroundMessage(true));
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getIdRight();
		result.setRight(right);

		if (op.isValidCommandType("edit") == false || Right.IsCanWrite(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		boolean flag = false;
		StringHash editInfo = op.getValidInfo(parameters);
		// Only the fields the op accepts from the parameters are written; a false result skips the
		// blob and read-back steps and ends in 417.
		flag = op.setInfo(editInfo);
		if (flag) {
			// The command is recorded as soon as the data write succeeds, before the blob step, so
			// a later blob failure still leaves it recorded.
			op.recordCommand();

			if (Right.IsCanWriteBlob(right)) {
				flag = setBlob(op, parameters, inputStream, result);
			}

			if (flag) {
				// The read-back uses the named command's units, or the op's current units when
				// that command is unknown or has none, and returns fields without detail.
				String readCommand = parameters.get(ObjectRm.KEY_READ_COMMAND);
				if (readCommand != null && !readCommand.isEmpty()) {
					TObject tobject = op.getObject();
					if (tobject != null) {
						StringHash readInfo = op.getObjectInfo();
						ObjectStructure structure = op.getStructure(readInfo);
						if (structure != null) {
							Record[] records = new Record[1];
							records[0] = new Record();
							records[0].setId(op.getObjectId());
							records[0].setName(structure.getName());

							Unit[] items = null;

							Command readCmd = tobject.getCommand(readCommand);
							if (readCmd != null) {
								items = readCmd.getItemUnits();
							}

							if (items == null || items.length <= 0) {
								items = op.getItemUnits();
							}
							Field[] fields = op.getFields(tobject, readInfo, items, false);
							records[0].setFields(fields);
							result.setRecords(records);
						}
					}
				}
			}
		}

		// The host message is appended once for both outcomes, before the success or failure text.
		if (op.getHost() != null) {
			result.appendln(op.getHost().getForegroundMessage(true));
		}

		if (flag) {
			result.setCode(0);
			result.append(op.getLocaleObjectString("message.edit.ok"));
		}
		else {
			result.setCode(417);
			result.append(op.getLocaleObjectString("message.edit.failure"));
		}

		return result;
	}//protected ObjectResult setInfo(ObjectOp op, StringHash parameters,

	/**
	 * Subclasses return a separate ObjectOp for the named object on the same host; attachment
	 * listing, attachment saving and edit-field lookup all rely on it, and a null return makes
	 * each caller skip that object.
	 */
	@Deprecated
	protected abstract ObjectOp getSupportObjectOp(Host host, String objectName);

	/**
	 * 设置附属数据
	 */
	protected boolean setAttachments(ObjectOp objectOp, StringHash parameters, Result result) {
		// Returns true when there is nothing to do (null op or parameters, missing object, no
		// attachments). Otherwise it ANDs setAttachment over each attachment whose support op
		// exists, and keeps going after a failure so every child is still attempted.
		if (objectOp == null || parameters == null)
			return true;

		boolean flag = true;

		TObject tobject = objectOp.getObject();

		//如果数据对象不存在，则直接返回
		if (tobject == null) {
			return flag;
		}

		Attachment[] attachments = tobject.getAttachments();

		//如果数据对象说明该数据对象没有子对象，则直接返回
		if (attachments == null || attachments.length <= 0) {
			return flag;
		}

		//对于每个子数据对象
		for (int i = 0; i < attachments.length; i++) {
			if (attachments[i] == null) {
				continue;
			}

			//支持对象
			ObjectOp attOp = getSupportObjectOp(objectOp.getHost(), attachments[i].getObjectName());
			if (attOp == null) {
				continue;
			}
			// The child op reports into the parent's result so its messages appear in the same
			// reply.
			attOp.setListener(result);

			flag &= setAttachment(attOp, parameters, result);
		}//end for(int i=0;i<attachments.length;i++)

		return flag;
	}//end protected boolean setAttachments(ObjectOp objectOp,

	/**
	 * 以add和edit命令设置子对象的数据
	 * 1 - objectOp 子对象
	 * 2 - parameters 参数
	 * 3 - result 结果
	 * 4 -- return
	 *     true - 成功
	 */
	protected boolean setAttachment(ObjectOp objectOp, StringHash parameters, Result result) {
		// Delegates with the "add" and "edit" command names for creating or updating child data.
		return this.setAttachment(objectOp, parameters, "add", "edit", result);
	}//end protected boolean setAttachment(ObjectOp objectOp, StringHash parameters, Result result)

	/**
	 * 设置子对象的数据，当前直接返回成功
	 * 1 - objectOp 子对象
	 * 2 - parameters 参数
	 * 3 - addCommand 新增命令
	 * 4 - editCommand 修改命令
	 * 5 - result 结果
	 * 6 -- return
	 *     true - 成功
	 */
	protected boolean setAttachment(ObjectOp objectOp, StringHash parameters, String addCommand, String editCommand, Result result) {
		boolean flag = true;
		return flag;
	}//end protected boolean setAttachment(ObjectOp objectOp, StringHash parameters,

	/**
	 * 上传文件
	 */
	public Result upload(String ticket, String clientIP, String[] params, String values[], InputStream inputStream) {
		// Array overload for uploading content to an existing record; the command defaults to
		// "upload".
		return upload(ticket, clientIP, DataUtility.ArrayToInfo(params, values), inputStream);
	}//public Result upload(String ticket, String clientIP, String[] params, String values[], InputStream inputStream) {

	/**
	 * 上传文件
	 * 投入:ticket
	 *      clientIP
	 *      parameters
	 *      inputStream
	 */
	public Result upload(String ticket, String clientIP, StringHash parameters, InputStream inputStream) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return upload(ticket, clientIP, parameters, commandName, inputStream);
	}//public Result upload(String ticket, String clientIP, StringHash parameters, InputStream inputStream) {

	/**
	 * 上传文件
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters
	 * 4 - String commandName
	 * 5 - InputStream inputStream
	 */
	protected Result upload(String ticket, String clientIP, StringHash parameters, String commandName, InputStream inputStream) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = upload(op, parameters, commandName, inputStream);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected Result upload(

	/**
	 * 上传文件
	 */
	protected Result upload(ObjectOp op, StringHash parameters, String commandName, InputStream inputStream) {
		// Writes the uploaded stream as the record's blob, requiring an edit-type command and
		// write-blob right on the record. Success records the command and gives code 0, while
		// failure gives 417 with upload.failure.
		Result result = null;

		if (op == null) {
			return null;
		}
		// Any Result listener is reused; otherwise a BlobResult is created and installed.
		if (op.getListener() != null && op.getListener() instanceof Result) {
			result = (Result) op.getListener();
		}
		else {
			result = new BlobResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		if (commandName == null) {
			commandName = "upload";
		}
		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			result.appendln(op.getHost().getForegroundMessage(true));
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getIdRight();

		if (op.isValidCommandType("edit") == false || Right.IsCanWriteBlob(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		boolean flag = setBlob(op, parameters, inputStream, result);

		if (op.getHost() != null) {
			result.appendln(op.getHost().getForegroundMessage(true));
		}
		if (flag) {
			op.recordCommand();
			result.setCode(0);
			// "remove-blob" only changes the success message to remove.ok; whatever the content
			// change is, setBlob does it.
			boolean remove = DataUtility.StringToBoolean(parameters.get("remove-blob"));
			if (remove) {
				result.append(op.getLocaleObjectString("message.remove.ok"));
			}
			else {
				result.append(op.getLocaleObjectString("message.upload.ok"));
			}
		}
		else {
			result.setCode(417);
			result.append(op.getLocaleObjectString("message.upload.failure"));
		}

		return result;
	}//protected Result upload(ObjectOp op, StringHash parameters,

	/**
	 * 删除对象
	 */
	public ObjectResult removeInfo(String ticket, String clientIP, String[] params, String values[]) {
		// Array overload for deleting the single record the op identifies; the worker defaults to
		// the "remove" command.
		return removeInfo(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}//public ObjectResult removeInfo(String ticket,

	/**
	 * 删除对象
	 */
	public ObjectResult removeInfo(String ticket, String clientIP, StringHash parameters) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return removeInfo(ticket, clientIP, parameters, commandName);
	}//public ObjectResult removeInfo(String ticket,

	/**
	 * 删除对象
	 */
	protected ObjectResult removeInfo(String ticket, String clientIP, StringHash parameters, String commandName) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || parameters == null) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = removeInfo(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult removeInfo(

	/**
	 * 删除对象
	 */
	protected ObjectResult removeInfo(ObjectOp op, StringHash parameters, String commandName) {
		// Deletes one record after checking a remove-type command and delete right on that record.
		// The value is the record id, and the message ends with " - " and the id, e.g. " - 42".
		ObjectResult result = null;

		if (op == null) {
			return null;
		}

		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		if (commandName == null) {
			commandName = "remove";
		}
		Command command = op.getCommand(commandName);

		if (command == null) {
			// A missing command gives 500 here rather than 417.
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		// The id is read before removeInfo so it can still be reported after the record is gone.
		long objectId = op.getObjectId();
		int right = op.getIdRight();
		result.setRight(right);

		if (op.isValidCommandType("remove") == false || Right.IsCanDelete(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		result.setValue(objectId);

		// removeInfo returns whether the delete succeeded; code 0 with remove.ok, or 417 with
		// remove.failure, follows from it.
		boolean flag = op.removeInfo();

		result.appendln(op.getHost().getForegroundMessage(true));

		if (flag) {
			op.recordCommand();
			result.setCode(0);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}

			result.append(op.getLocaleObjectString("message.remove.ok"));
		}
		else {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.append(op.getLocaleObjectString("message.remove.failure"));
		}
		result.appendln(new StringBuilder(" - ").append(objectId).toString());

		return result;
	}//protected ObjectResult removeInfo(

	/**
	 * 除去满足条件的所有的数据对象
	 */
	public ObjectResult removeList(String ticket, String clientIP, String[] params, String values[]) {
		// Array overload for deleting every record matching the request; the op decides the match
		// from the parameters.
		return removeList(ticket, clientIP, DataUtility.ArrayToInfo(params, values));
	}

	/**
	 * 除去满足条件的所有的数据对象
	 */
	public ObjectResult removeList(String ticket, String clientIP, StringHash parameters) {
		String commandName = null;
		if (parameters != null) {
			commandName = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return removeList(ticket, clientIP, parameters, commandName);
	}

	/**
	 * 除去满足条件的所有的数据对象
	 */
	protected ObjectResult removeList(String ticket, String clientIP, StringHash parameters, String commandName) {
		ObjectResult result = new ObjectResult();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || parameters == null) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成  ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = removeList(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}

	/**
	 * 除去满足条件的所有的数据对象
	 */
	protected ObjectResult removeList(ObjectOp op, StringHash parameters, String commandName) {
		// Deletes all matching records under a remove-type command with the general delete right
		// and returns the deleted count as value. A count above 0 is success; 0 or less gives 417.
		ObjectResult result = null;

		if (op == null) {
			return null;
		}

		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		result.setObjectName(op.getObjectName());

		if (commandName == null) {
			commandName = "remove";
		}
		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			result.appendln(op.getHost().getForegroundMessage(true));
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		// The general right is checked, not a per-record one, since no single record is targeted.
		int right = op.getRight();
		result.setRight(right);

		if (op.isValidCommandType("remove") == false || Right.IsCanDelete(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		int count = op.removeList();

		result.setValue(count);
		if (count > 0) {
			op.recordCommand();
			result.setCode(0);
			StringBuilder msg = new StringBuilder();
			// With 3 deletions the message reads the localized count label, then ":3", then the
			// localized remove.ok text, each line ended with CR LF.
			msg.append(op.getLocaleObjectString("message.remove.count")).append(":").append(count).append("\r\n");
			msg.append(op.getLocaleObjectString("message.remove.ok")).append("\r\n");
			result.append(msg.toString());

			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
		}
		else {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.remove.failure"));
		}

		return result;
	}

	/**
	 * 取得图标
	 */
	public Result getIcon(String ticket, String clientIP, StringHash parameters) {
		// A null command lets the worker choose "read" or "list" depending on whether the op
		// targets a record.
		return getIcon(ticket, clientIP, parameters, null);
	}//public Result getIcon(String ticket, String clientIP, StringHash parameters) {

	/**
	 * 取得图标
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	protected Result getIcon(String ticket, String clientIP, StringHash parameters, String commandName) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.append("Parameters error!");
			return result;
		}

		//变成ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = getIcon(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected Result getIcon(

	/**
	 * 取得图形
	 */
	protected Result getIcon(ObjectOp op, StringHash parameters, String commandName) {
		// Returns an icon URL as result value: for a targeted record (non-zero id) it needs read
		// right on that record and a structure, otherwise the general list right and a null
		// structure. Missing rights give 403, and a missing structure gives 417 with only the host
		// message.
		Result result = null;

		if (op == null) {
			return null;
		}

		if (op.getListener() != null && op.getListener() instanceof Result) {
			result = (Result) op.getListener();
		}
		else {
			result = new Result();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		long objectId = op.getObjectId();

		// The default follows the target: object id 42 picks "read", while id 0 picks "list".
		if (commandName == null) {
			if (objectId != 0) {
				commandName = "read";
			}
			else {
				commandName = "list";
			}
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		if (objectId != 0) {
			if (op.isValidCommandType("read") == false || Right.IsCanRead(op.getIdRight()) == false) {
				result.setCode(403);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				result.appendln(op.getLocaleString("message.NoRight"));
				return result;
			}

			// The record's structure is required for its icon; without one the reply is 417 with
			// no localized text.
			ObjectStructure objectStructure = op.getStructure(op.getObjectInfo());

			if (objectStructure == null) {
				result.setCode(417);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				return result;
			}

			result.setCode(0);
			result.appendln(op.getLocaleObjectString("message.resultMessage.ok"));
			result.setValue(op.getIconURL(objectStructure));
		}
		else {
			if (Right.IsCanList(op.getRight())) {
				result.setCode(0);
				result.appendln(op.getLocaleObjectString("message.resultMessage.ok"));
				// Passing null asks the op for the icon that is not tied to a particular record.
				result.setValue(op.getIconURL(null));
			}
			else {
				result.setCode(403);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				result.appendln(op.getLocaleString("message.NoRight"));
				return result;
			}
		}
		return result;
	}//protected Result getIcon(ObjectOp op, StringHash parameters,

	/**
	 * 设置图标
	 * 1 - 使用命令command=edit
	 */
	public Result setIcon(String ticket, String clientIP, StringHash parameters, InputStream inputStream) {
		// The command is fixed to "edit", so the "command" parameter is ignored for icon changes.
		return setIcon(ticket, clientIP, parameters, "edit", inputStream);
	}//public Result setIcon(String ticket, String clientIP, StringHash parameters, InputStream inputStream) {

	/**
	 * 设置图标
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	protected Result setIcon(String ticket, String clientIP, StringHash parameters, String commandName, InputStream inputStream) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || commandName == null || commandName.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成   ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = setIcon(op, parameters, commandName, inputStream);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected Result setIcon(

	/**
	 * 设置图标
	 * 1 - 命令名称为空时使用command=edit
	 */
	protected Result setIcon(ObjectOp op, StringHash parameters, String commandName, InputStream inputStream) {
		// Stores an uploaded icon for the targeted record. It needs an edit-type command and the
		// admin right on that record, and on success returns the icon URL.
		Result result = null;
		if (commandName == null) {
			commandName = "edit";
		}

		// A null op gets a 417 result rather than null, unlike the other workers.
		if (op == null) {
			result = new Result();
			result.setCode(417);
			result.appendln("Fatal Error!");
			return result;
		}

		if (op.getListener() != null && op.getListener() instanceof Result) {
			result = (Result) op.getListener();
		}
		else {
			result = new Result();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getIdRight();

		// Changing an icon needs the admin right on the record, stricter than the write right used
		// for saving data.
		if (op.isValidCommandType("edit") == false || Right.IsCanAdmin(right) == false) {//管理员权限
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		// A null stream gives 417 with fileNotFound, and setIconFile is never called.
		if (inputStream != null) {
			boolean flag = op.setIconFile(inputStream);
			if (flag) {
				result.setCode(0);
				result.appendln(op.getLocaleObjectString("message.resultMessage.ok"));
				result.setValue(op.getIconURL(op.getStructure(op.getObjectInfo())));
			}
			else {
				result.setCode(417);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
			}
		}
		else {
			result.setCode(417);
			result.appendln(op.getLocaleString("message.error.fileNotFound"));
		}
		return result;
	}//protected Result setIcon(

	/**
	 * 取得导出名称
	 */
	public Result getExportTempletNames(String ticket, String clientIP, StringHash parameters) {
		// The command is fixed to "export" for the template-name lookup.
		return getExportTempletNames(ticket, clientIP, parameters, "export");
	}//public Result getExportTempletNames(String ticket, String clientIP, StringHash parameters) {

	/**
	 * 取得导出名称
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	public Result getExportTempletNames(String ticket, String clientIP, StringHash parameters, String commandName) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || commandName == null || commandName.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成   ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = getExportTempletNames(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//public Result getExportTempletNames(

	/**
	 * 取得导出名称
	 */
	protected Result getExportTempletNames(ObjectOp op, StringHash parameters, String commandName) {
		// Lists export template names per export type, requiring an admin-type command and the
		// admin right.
		if (op == null) {
			return null;
		}

		// This Result is replaced just below by the listener or a new ObjectResult, so callers
		// always get an ObjectResult.
		Result result = new Result();

		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		if (commandName == null) {
			commandName = "export";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();

		if (op.isValidCommandType("admin") == false || Right.IsCanAdmin(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		result.setCode(0);
		// Format is "type=name,name;" per type: types "excel" with names "a", "" and "b" and
		// "text" with none give "excel=a,b;text=;". Empty types and empty names are skipped.
		StringBuilder sb = new StringBuilder();
		String[] types = op.getExportTypes();
		if (types != null && types.length > 0) {
			for (String t : types) {
				if (t == null || t.isEmpty()) {
					continue;
				}
				sb.append(t).append("=");
				String[] names = op.getExportTemplateNames(t);

				if (names != null && names.length > 0) {
					boolean delim = false;
					for (int j = 0; j < names.length; j++) {
						if (names[j] == null || names[j].isEmpty()) {
							continue;
						}
						if (delim) {
							sb.append(",");
						}
						else {
							delim = true;
						}
						sb.append(names[j]);
					}
				}
				sb.append(";");
			}
		}
		result.setValue(sb.toString());

		return result;
	}//protected Result getExportTempletNames(

	/**
	 * 导出
	 */
	public Result export(String ticket, String clientIP, StringHash parameters) {
		// The command is fixed to "export"; the caller's "command" parameter does not change it.
		return export(ticket, clientIP, parameters, "export");
	}//public Result export(String ticket, String clientIP, StringHash parameters) {

	/**
	 * 导出
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	public Result export(String ticket, String clientIP, StringHash parameters, String commandName) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || commandName == null || commandName.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成   ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = export(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//public Result export(

	/**
	 * 导出 - 该方法将先将数据写成私有目录中的文件
	 */
	protected Result export(ObjectOp op, StringHash parameters, String commandName) {
		// Writes the export into a file named after the object in the host's private directory and
		// returns its absolute path with success and error counts. It needs an admin-type command
		// and the admin right. An existing file of the same name is replaced.
		Result result = null;

		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof Result) {
			result = (Result) op.getListener();
		}
		else {
			// When no usable listener exists, an InputStreamResult is created and installed.
			result = new InputStreamResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		if (commandName == null) {
			commandName = "export";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();

		if (op.isValidCommandType("admin") == false || Right.IsCanAdmin(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		Host host = op.getHost();
		if (host == null) {
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln("Host is not exist!");
			return result;
		}
		// The file lives in the host's private directory; without one the reply is 500 with
		// privateHostPath.
		File dir = host.getPrivateHostDir();
		if (dir == null) {
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.privateHostPath"));
			return result;
		}

		String suffix = null;
		String type = op.getParameterValue("transfer-type");

		// "excel" maps to the suffix "xlsx"; any other value keeps only its last path element
		// through File.getName, so "dir/csv" becomes "csv".
		if (type != null && !type.isEmpty()) {
			if (type.equals("excel")) {
				suffix = "xlsx";
			}
			else {
				suffix = new File(type).getName();
			}
		}
		// The name is the object name, a dot and the suffix, e.g. object "customer" with type
		// "excel" gives "customer.xlsx".
		String filename = (new StringBuilder()).append(op.getObjectName()).append(".").append(suffix).toString();
		File file = new File(dir, filename);
		// An existing file is deleted and recreated so the export never appends to old content;
		// creation errors are only logged as background messages.
		if (file.exists()) {
			file.delete();
		}
		if (file.exists() == false) {
			try {
				file.createNewFile();
			}
			catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when create new file[")
						.append(file.getAbsolutePath()).append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(4, error.toString(), 1);
			}
		}
		// When the file still does not exist after the attempt, the export stops with 500 and
		// fileNotFound.
		if (file.exists() == false) {
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.fileNotFound"));
			return result;
		}

		OutputStream os = null;
		try {
			// A stream that cannot be opened is logged, leaving os null, which leads to the 500
			// branch below.
			os = new BufferedOutputStream(new FileOutputStream(file));
		}
		catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileOutputStream[")
					.append(file.getAbsolutePath()).append("]! - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			host.backgroundMessage(4, error.toString(), 1);
		}

		if (os != null) {
			// The op writes the whole export through the buffered stream and returns success and
			// failure counts, or null.
			TransferCount count = op.export(os);

			try {
				// The stream is closed before the result is built so the buffered data is flushed
				// to the file; close errors are only logged.
				os.close();
				os = null;
			}
			catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close os[")
						.append(file.getAbsolutePath()).append("]! - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(4, error.toString(), 1);
			}
			finally {
				os = null;
			}
			
			if (count != null) {
				result.setCode(0);
				// The value is the file's absolute server path, and the message reuses the import
				// success and error count labels.
				result.setValue(file.getAbsolutePath());
				StringBuilder msg = new StringBuilder();
				msg.append(op.getLocaleString("message.import.successCounts")).append(": ").append(count.getSuccessCount()).append("\r\n");
				msg.append(op.getLocaleString("message.import.errorCounts")).append(": ").append(count.getFailureCount()).append("\r\n");
				result.append(msg.toString());
				
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
			}
		}//end if(os != null)
		else {
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.fileNotFound"));
		}
		
		return result;
	}//end protected Result export(ObjectOp op,

	/**
	 * 取得导入模版名称
	 */
	public Result getImportTempletNames(String ticket, String clientIP, StringHash parameters) {
		// The command is fixed to "import" for the template-name lookup.
		return getImportTempletNames(ticket, clientIP, parameters, "import");
	}

	/**
	 * 取得导入模版名称
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	public Result getImportTempletNames(String ticket, String clientIP, StringHash parameters, String commandName) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || commandName == null || commandName.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成   ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = getImportTempletNames(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}

	/**
	 * 取得导入模版名称
	 */
	protected Result getImportTempletNames(ObjectOp op, StringHash parameters, String commandName) {
		// Lists import template names per import type in the same "type=name,name;" format as the
		// export lookup, e.g. "excel=a,b;".
		if (op == null) {
			return null;
		}

		Result result = new Result();

		if (op.getListener() != null && op.getListener() instanceof ObjectResult) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		if (commandName == null) {
			commandName = "import";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();

		// Import names need an admin-type command but only the create right, while the export side
		// needs the admin right.
		if (op.isValidCommandType("admin") == false || Right.IsCanCreate(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		result.setCode(0);
		StringBuilder sb = new StringBuilder();
		String[] types = op.getImportTypes();
		if (types != null && types.length > 0) {
			for (String t : types) {
				if (t == null || t.isEmpty()) {
					continue;
				}
				sb.append(t).append("=");
				String[] names = op.getImportTemplateNames(t);
				if (names != null && names.length > 0) {
					boolean delim = false;
					for (int j = 0; j < names.length; j++) {
						if (names[j] == null || names[j].isEmpty()) {
							continue;
						}
						if (delim) {
							sb.append(",");
						}
						else {
							delim = true;
						}
						sb.append(names[j]);
					}
				}
				sb.append(";");
			}
		}
		result.setValue(sb.toString());

		return result;
	}

	/**
	 * 导入
	 */
	public Result inport(String ticket, String clientIP, StringHash parameters, InputStream inputStream) {
		// The command is fixed to "import", and the stream is passed through unchanged.
		return inport(ticket, clientIP, parameters, inputStream, "import");
	}

	/**
	 * 导入
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - InputStream is
	 * 5 - String commandName 命令的名称
	 */
	protected Result inport(String ticket, String clientIP, StringHash parameters, InputStream is, String commandName) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || commandName == null || commandName.isEmpty()) {
			result.setCode(419);
			result.append("Parameters error!");
			return result;
		}

		//变成   ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = inport(op, parameters, is, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}

	/**
	 * 导入
	 */
	protected Result inport(ObjectOp op, StringHash parameters, InputStream is, String commandName) {
		// Runs the op's import on the stream, requiring an admin-type command and the admin right.
		// On success the value is the success count and the message gives success and error
		// counts; a null count result gives 417.
		Result result = null;

		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof Result) {
			result = (Result) op.getListener();
		}
		else {
			result = new Result();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		if (commandName == null) {
			commandName = "import";
		}

		Command command = op.getCommand(commandName);

		if (command == null) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();

		// Importing needs the admin right, while listing import templates needs only the create
		// right.
		if (op.isValidCommandType("admin") == false
				|| Right.IsCanAdmin(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		TransferCount c = op.inport(is);

		if (c != null) {
			result.setCode(0);
			StringBuilder msg = new StringBuilder();
			msg.append(op.getLocaleString("message.import.successCounts")).append(": ").append(c.getSuccessCount()).append("\r\n");
			msg.append(op.getLocaleString("message.import.errorCounts")).append(": ").append(c.getFailureCount()).append("\r\n");
			result.appendln(msg.toString());
			// Only the success count becomes the value; the failure count appears in the message
			// text.
			result.setValue(c.getSuccessCount());
		}
		else {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.resultMessage.error.execute"));
		}

		return result;
	}//protected Result inport(ObjectOp op,

	/**
	 * 导出报表
	 */
	public Result report(String ticket, String clientIP, StringHash parameters) {
		// The command comes from the "command" entry; the worker falls back to "list".
		String command = null;
		if (parameters != null) {
			command = parameters.get(ObjectRm.KEY_COMMAND);
		}
		return report(ticket, clientIP, parameters, command);
	}

	/**
	 * 导出报表
	 */
	public Result report(String ticket, String clientIP, StringHash parameters, String commandName) {
		Result result = new Result();

		//投入:ticket,clientIP
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		//变成   ObjectOp
		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = report(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//public Result report(String ticket, String clientIP, StringHash parameters, String commandName) {

	/**
	 * 报表导出
	 */
	protected Result report(ObjectOp op, StringHash parameters, String commandName) {
		// Builds a report file through op.report and returns a slash-separated location made of
		// the host home path, the user id and the file name. It requires an admin-type command and
		// the list right.
		Result result = null;

		if (op == null) {
			return null;
		}
		if (op.getListener() != null && op.getListener() instanceof Result) {
			result = (Result) op.getListener();
		}
		else {
			result = new InputStreamResult();
			op.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		if (commandName == null) {
			commandName = "list";
		}

		Command command = op.getCommand(commandName);

		// A missing command gives 500 here rather than 417.
		if (command == null) {
			result.setCode(500);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}

		op.setCommand(command);

		int right = op.getRight();

		if (op.isValidCommandType("admin") == false
				|| Right.IsCanList(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		File file = op.report();
		if (file != null) {
			Host host = op.getHost();
			if (host != null) {
				String url = host.getHomePath();
				User user = op.getUser();
				// Both the home path and the current user are needed to form the location; either
				// missing gives 417.
				if (url == null || user == null) {
					result.setCode(417);
					result.appendln(op.getLocaleString("message.resultMessage.error.execute"));
					return result;
				}
				else {
					result.setCode(0);
					StringBuilder sb = new StringBuilder();
					sb.append(url);
					// A separator is added only when the home path lacks one, then the user id and
					// file name follow.
					if (!url.endsWith(File.separator)) {
						sb.append(File.separator);
					}
					sb.append(user.getId()).append(File.separator);
					sb.append(file.getName());
					// All backslashes become slashes: home "C:\home", user id 12 and file "r.xls"
					// give "C:/home/12/r.xls".
					result.setValue(sb.toString().replaceAll("\\\\", "/"));
				}
			}
			else {
				result.setCode(417);
				result.appendln(op.getLocaleObjectString("message.error.hostIsNull"));
			}
		}
		else {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.report.error"));
		}

		return result;
	}//protected Result report(ObjectOp op,

	/**
	 * 取得当前权限
	 */
	public Result getRight(String ticket, String clientIP, StringHash parameters) {
		// The command comes from "command"; the worker falls back to "list" and reports the
		// general right.
		String command = null;
		if (parameters != null) {
			command = parameters.get(ObjectRm.KEY_COMMAND);
		}

		return getRight(ticket, clientIP, parameters, command);
	}

	/**
	 * 取得当前权限
	 */
	protected Result getRight(String ticket, String clientIP, StringHash parameters, String commandName) {
		// Returns the op's general right as an integer value for the given command. No right is
		// required to ask, and an unknown command gives 417.
		Result result = new Result();

		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			if (commandName == null) {
				commandName = "list";
			}
			Command command = op.getCommand(commandName);

			if (command != null) {
				// The command must be set first because the right depends on the command the op is
				// running.
				op.setCommand(command);
				int right = op.getRight();

				result.setValue(right);
				result.setCode(0);
			}
			else {
				result.setCode(417);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			}
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected Result getRight(

	/**
	 * 取得当前权限
	 */
	public Result getIdRight(String ticket, String clientIP, StringHash parameters) {
		// The command comes from "command"; the worker falls back to "read" and reports the right
		// on the targeted record.
		String command = null;
		if (parameters != null) {
			command = parameters.get(ObjectRm.KEY_COMMAND);
		}
		return getIdRight(ticket, clientIP, parameters, command);
	}

	/**
	 * 取得当前权限
	 */
	protected Result getIdRight(String ticket, String clientIP, StringHash parameters, String commandName) {
		Result result = new Result();

		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			if (commandName == null) {
				commandName = "read";
			}

			Command command = op.getCommand(commandName);

			if (command != null) {
				result.setCode(0);

				op.setCommand(command);
				// getIdRight reports the right on the record the op targets, not the general
				// right.
				int right = op.getIdRight();

				result.setValue(right);
			}
			else {
				// A missing command gives 500 here, where getRight gives 417.
				result.setCode(500);
				if (op.getHost() != null) {
					result.appendln(op.getHost().getForegroundMessage(true));
				}
				result.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
			}
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}

	/**
	 * 按统计方式列表
	 */
	public ObjectResult statisticList(String ticket, String clientIP, StringHash parameters) {
		// The command is fixed to "search" for statistic listings.
		return statisticList(ticket, clientIP, parameters, "search");
	}

	/**
	 * 按统计方式列表
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 * @return ObjectResult
	 */
	protected ObjectResult statisticList(String ticket, String clientIP, StringHash parameters, String commandName) {
		ObjectResult result = new ObjectResult();

		// The command name is required too; an empty one gives 419.
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || commandName == null || commandName.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = statisticList(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}//protected ObjectResult statisticList(

	/**
	 * 统计报表
	 */
	protected ObjectResult statisticList(ObjectOp op, StringHash parameters, String commandName) {
		// Turns the op's statistic table into records: each row has a group column followed by one
		// column per statistic, and the title is the value. It needs a read-type command and the
		// list right, and an empty statistic table gives 417.
		ObjectResult result = null;

		if (commandName == null) {
			commandName = "search";
		}

		if (op == null) {
			return null;
		}
		// Any existing listener is cast to ObjectResult without a type check.
		if (op.getListener() != null) {
			result = (ObjectResult) op.getListener();
		}
		else {
			result = new ObjectResult();
			op.setListener(result);
		}
		if (parameters == null) {
			parameters = new StringHash();
		}

		// Here the command is set by name directly, without the getCommand lookup and
		// commandNotFound reply the other workers use.
		op.setCommand(commandName);

		int right = op.getRight();

		if (op.isValidCommandType("read") == false
				|| Right.IsCanList(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleManager().getString("message.NoRight"));
			return result;
		}

		Statistic[][] statistics = op.getStatistic();

		if (statistics == null || statistics.length <= 0) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleObjectString("message.resultMessage.error.execute"));
			return result;
		}

		result.setCode(0);
		result.appendln(op.getLocaleObjectString("message.resultMessage.ok"));
		// The statistic title is the result value; the rows go into the records.
		result.setValue(op.getStatisticTitle());

		ValueStructure[] groupValues = op.getGroupValues();
		
		//是否有总计
		boolean isGroupTotal = op.isGroupTotal();
		
		Record[] records = new Record[statistics.length];
		//属性
		String groupFieldDisplay = null;
		// The display name of the group field comes from the object's property of that name,
		// localized; it stays null when the property is missing.
		TObject tobject = op.getObject();
		if(tobject !=null){
			Property property = tobject.getProperty(op.getGroupField());
			if(property !=null)
				groupFieldDisplay = property.getLocaleName(op.getLocaleManager());
		}
		
		for (int i = 0; i < statistics.length; i++) {
			if (statistics[i] == null) {
				continue;
			}
			records[i] = new Record();
			// Each row gets one extra leading field for the group, so with 2 statistics per group
			// a row has 3 fields.
			Field[] fields = new Field[statistics[i].length + 1];

			//第一个统计数据表示分类
			fields[0] = new Field();
			//属性名称
			if(i < groupValues.length){
				// Rows with a matching group value use the group's name both as field name and as
				// shown text, and its value as value.
				fields[0].setName(groupValues[i].getName());
	
				//属性显示名称
				fields[0].setDisplay(groupFieldDisplay);

				//属性值
				fields[0].setValue(groupValues[i].getValue());
				//属性显示值
				fields[0].setShow(groupValues[i].getName());
			}else{
				// Rows beyond the group values are treated as the grand total row when
				// isGroupTotal is true, named "reportTotal" with the groupTotal message as
				// display. Otherwise the first field stays an empty Field.
				if(isGroupTotal){
					//属性名称
					fields[0].setName("reportTotal");
	
					//属性显示名称
					fields[0].setDisplay(op.getLocaleObjectString("message.statistic.groupTotal"));
					//属性值
					fields[0].setValue("reportTotal");
					//属性显示值
					fields[0].setShow(op.getLocaleObjectString("message.statistic.groupTotal"));
				}
			}
			
			// Each statistic becomes a field whose value and shown text are both its total, e.g.
			// total "15" for both; null statistics leave a null field in that slot.
			for (int j = 0; j < statistics[i].length; j++) {
				if (statistics[i][j] == null) {
					continue;
				}
				fields[j+1] = new Field();
				//属性名称
				fields[j+1].setName(statistics[i][j].getName());
				
				//属性显示名称
				fields[j+1].setDisplay(statistics[i][j].getDisplay());
				
				//属性值
				fields[j+1].setValue(statistics[i][j].getTotal());
				//属性显示值
				fields[j+1].setShow(statistics[i][j].getTotal());
			}
			records[i].setFields(fields);
		}
		result.setRecords(records);

		return result;
	}//end protected ObjectResult statisticList(ObjectOp op

	/**
	 * 统计报表
	 */
	public BlobResult statisticChart(String ticket, String clientIP, StringHash parameters) {
		// The command is fixed to "search" for statistic charts.
		return statisticChart(ticket, clientIP, parameters, "search");
	}

	/**
	 * 统计报表
	 * 1 - String ticket
	 * 2 - String clientIP
	 * 3 - StringHash parameters 投入参数
	 * 4 - String commandName 命令的名称
	 */
	protected BlobResult statisticChart(String ticket, String clientIP, StringHash parameters, String commandName) {
		BlobResult result = new BlobResult();
		// The command name is required; an empty one gives 419.
		if (ticket == null || ticket.isEmpty() || clientIP == null || clientIP.isEmpty() || commandName == null || commandName.isEmpty()) {
			result.setCode(419);
			result.appendln("Parameters error!");
			return result;
		}

		ObjectOp op = (ObjectOp) getOperation(ticket, clientIP, parameters, result);
		if (op != null) {
			result = statisticChart(op, parameters, commandName);
		}
		else {
			result.setCode(417);
			result.appendln("Fatal Error!");
		}

		return result;
	}

	/**
	 * 统计图表报表
	 * 1 - ObjectOp op 
	 * 2 - StringHash parameters 参数
	 * 3 - String commandName 命令编码
	 * 4 - return BlobResult
	 *     成功执行的话，其中的Blob为生成的图表文件
	 */
	protected BlobResult statisticChart(ObjectOp op, StringHash parameters, String commandName) {
		// Renders the op's statistics as a bar, line, ring or pie chart chosen by "chart_type" and
		// saves it as a PNG in the host's private directory. The reply is a BlobResult describing
		// that file. With an unknown chart type the result has no code set and no blobs.
		BlobResult result = null;

		if (commandName == null) {
			commandName = "search";
		}

		if (op == null) {
			return null;
		}
		// Any existing listener is cast to BlobResult without a type check.
		if (op.getListener() != null) {
			result = (BlobResult) op.getListener();
		}
		else {
			result = new BlobResult();
			op.setListener(result);
		}
		if (parameters == null) {
			parameters = new StringHash();
		}

		op.setCommand(commandName);

		int right = op.getRight();

		if (op.isValidCommandType("read") == false
				|| Right.IsCanList(right) == false) {
			result.setCode(403);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}

		Statistic[][] statistics = op.getStatistic();

		if (statistics == null || statistics.length <= 0) {
			result.setCode(417);
			if (op.getHost() != null) {
				result.appendln(op.getHost().getForegroundMessage(true));
			}
			// An empty statistic table gives 417 with the statistic.none message before any chart
			// is built.
			result.appendln(op.getLocaleObjectString("message.statistic.none"));
			return result;
		}

		ValueStructure[] groupValues = op.getGroupValues();
		ValueStructure[] reportValues = op.getReportValues();

		JFreeChart chart = null;
		// Bar and line charts use the category dataset (group by statistic), while ring and pie
		// use the pie dataset (one slice per group).
		int chartType = DataUtility.StringToInt(parameters.get(ObjectRm.PARA_CHARTTYPE));

		if (chartType == ObjectRm.CHARTTYPE_BAR) {//柱状图表
			chart = createBarChart(op, getDefaultCategoryDataset(groupValues, reportValues, statistics));
		}
		else if (chartType == ObjectRm.CHARTTYPE_LINE) {//折线图
			chart = createLineChart(op, getDefaultCategoryDataset(groupValues, reportValues, statistics));
		}
		else if (chartType == ObjectRm.CHARTTYPE_RING) {//环图
			chart = createRingChart(op, getPieDataset(groupValues, reportValues, statistics));
		}
		else if (chartType == ObjectRm.CHARTTYPE_PIE) {//圆饼
			chart = createPieChart(op, getPieDataset(groupValues, reportValues, statistics));
		}

		//如果图形转换成功，则输出一个图片文件
		if (chart != null) {
			// Size is scale times the requested size minus a margin: defaults give 800-120=680 by
			// 600-90=510, and scale 2 with width 400 gives 2*400-120=680.
			int scale = DataUtility.StringToInt(parameters.get(ObjectRm.PARA_SCALE));
			if (scale < 1) {
				scale = 1;
			}
			int width = DataUtility.StringToInt(parameters.get(ObjectRm.PARA_CHART_WIDTH));
			if (width <= 0) {
				width = 800;
			}
			width = scale * width - 120;

			int height = DataUtility.StringToInt(parameters.get(ObjectRm.PARA_CHART_HEIGHT));
			if (height <= 0) {
				height = 600;
			}
			height = scale * height - 90;

			// The file name is "chart" plus the host's current time in milliseconds plus ".png",
			// so each request writes a new file.
			String filename = (new StringBuilder()).append("chart").append(op.getHost().currentTimeMillis()).append(".png").toString();

			File file = new File(op.getHost().getPrivateHostDir(), filename);

			try {
				// JFreeChart writes the PNG at the computed size; an IOException gives 417 with
				// the execute-error message.
				ChartUtilities.saveChartAsPNG(file, chart, width, height);
			}
			catch (IOException e) {
				e.printStackTrace();
				result.setCode(417);
				result.appendln(op.getLocaleObjectString("message.resultMessage.error.execute"));
				return result;
			}
			result.setCode(0);
			result.appendln(op.getLocaleObjectString("message.resultMessage.ok"));

			//按前台需求，本方法可以输出下载的路径
			Blob[] blobs = new Blob[1];
			blobs[0] = new Blob();
			blobs[0].setFileName(filename);

			// The blob carries the host's private path and the file name separately, along with
			// the written file's length.
			String path = op.getHost().getPrivateHostPath();
			blobs[0].setPath(path);
			blobs[0].setLength(file.length());
			result.setBlobs(blobs);
		}

		return result;
	}//protected BlobResult statisticChart(

	/**
	 * 生成柱状图
	 */
	private JFreeChart createBarChart(ObjectOp op, CategoryDataset dataset) {

		// The category axis is labelled with the localized group property name. The value axis
		// uses the localized statistic property name, or the statistic.count message when the
		// statistic field is null or "default".
		String groupField = op.getGroupField();
		String statisticField = op.getStatisticField();

		PlotOrientation oriental = PlotOrientation.HORIZONTAL;
		oriental = PlotOrientation.VERTICAL;

		String statDisplay = null;
		
		if(statisticField !=null && !statisticField.equals("default")){
			Property statProperty = op.getObject().getProperty(statisticField);
			if (statProperty != null) {
				statDisplay = statProperty.getLocaleName(op.getLocaleManager());
			}
		}else{
			statDisplay = op.getLocaleObjectString("message.statistic.count");
		}

		String groupDisplay = null;
		Property groupProperty = op.getObject().getProperty(groupField);
		if (groupProperty != null) {
			groupDisplay = groupProperty.getLocaleName(op.getLocaleManager());
		}

		// ChartFactory.createBarChart takes the title, category label, value label, dataset,
		// orientation, legend, tooltips and URLs flags, so here the legend and tooltips are on and
		// URLs off.
		JFreeChart chart = ChartFactory.createBarChart(
				op.getStatisticTitle(),//图表标题
				groupDisplay, //目录轴的显示标签
				statDisplay, //数值轴的显示标签
				dataset, //数据集
				oriental,//图表方向
				true, //是否显示图例
				true,
				false
				);//是否生成超链接
		Plot plot = chart.getPlot();
		// The localized nodata message is drawn when the dataset is empty or null.
		plot.setNoDataMessage(op.getLocaleObjectString("message.statistic.nodata"));
		return chart;
	}//private JFreeChart createBarChart

	/**
	 * 生成折线图
	 */
	private JFreeChart createLineChart(ObjectOp op, CategoryDataset dataset) {

		// Axis labels are worked out exactly as for the bar chart: the group property name, and
		// the statistic property name or the count message.
		String groupField = op.getGroupField();
		String statisticField = op.getStatisticField();

		PlotOrientation oriental = PlotOrientation.HORIZONTAL;
		oriental = PlotOrientation.VERTICAL;

		String statDisplay = null;
		
		if(statisticField !=null && !statisticField.equals("default")){
			Property statProperty = op.getObject().getProperty(statisticField);
			if (statProperty != null) {
				statDisplay = statProperty.getLocaleName(op.getLocaleManager());
			}
		}else{
			statDisplay = op.getLocaleObjectString("message.statistic.count");
		}

		String groupDisplay = null;
		Property groupProperty = op.getObject().getProperty(groupField);
		if (groupProperty != null) {
			groupDisplay = groupProperty.getLocaleName(op.getLocaleManager());
		}

		// Same argument order as createBarChart: title, axis labels, dataset, orientation, then
		// legend on, tooltips on, URLs off.
		JFreeChart chart = ChartFactory.createLineChart(
				op.getStatisticTitle(),//图表标题
				groupDisplay,
				statDisplay,
				dataset,
				oriental,//图表方向
				true,
				true,
				false
				);//是否生成超链接
		Plot plot = chart.getPlot();
		plot.setNoDataMessage(op.getLocaleObjectString("message.statistic.nodata"));
		return chart;
	}//private JFreeChart createLineChart

	/**
	 * 环图
	 */
	private JFreeChart createRingChart(ObjectOp op, PieDataset dataset) {
		// Ring chart with legend and tooltips on and URLs off, titled with the statistic title.
		JFreeChart chart = ChartFactory.createRingChart(
			op.getStatisticTitle(),
			dataset,
			true, // show legend
			true,
			false);
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setSectionOutlinesVisible(false);
		plot.setNoDataMessage(op.getLocaleObjectString("message.statistic.nodata"));
		// Non-circular drawing lets the ring stretch to the plot's proportions.
		plot.setCircular(false);
		// Labels show key, value and percentage, e.g. "Open: 30 (25%)".
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {1} ({2})"));
		plot.setLabelGap(0.02);
		return chart;
	}

	/**
	 * 圆饼图
	 */
	private JFreeChart createPieChart(ObjectOp op, PieDataset dataset) {
		// Pie chart set up exactly like the ring chart: legend and tooltips on, URLs off, no
		// section outlines.
		JFreeChart chart = ChartFactory.createPieChart(
			op.getStatisticTitle(),
			dataset,
			true, // show legend
			true,
			false);
		PiePlot plot = (PiePlot) chart.getPlot();

		plot.setSectionOutlinesVisible(false);
		plot.setNoDataMessage(op.getLocaleObjectString("message.statistic.nodata"));
		plot.setCircular(false);
		// Labels use the same "{0}: {1} ({2})" key, value and percentage pattern as the ring
		// chart.
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {1} ({2})"));
		plot.setLabelGap(0.02);
		return chart;
	}//private JFreeChart createPieChart(

	/**
	 * 设置柱图的值。
	 */
	private DefaultCategoryDataset getDefaultCategoryDataset(ValueStructure[] groupbyValues, ValueStructure[] reportValues, Statistic[][] stats) {
		DefaultCategoryDataset dataset = null;
		// Returns null unless both statistics and group values are non-empty. Each value's row key
		// is the group name and its column key the statistic's display: group "East" with
		// statistics "Count" 5 and "Sum" 20 adds (5, East, Count) and (20, East, Sum).
		if (stats != null && stats.length > 0 && groupbyValues != null && groupbyValues.length > 0) {
			dataset = new DefaultCategoryDataset();
			Number number;
			for (int i = 0; i < stats.length; i++) {
				//统计数据可能多于分类值(例如总计行)
				if (stats[i] != null && stats[i].length > 0 && i < groupbyValues.length && groupbyValues[i] != null) {
					for (int j=0;j<stats[i].length;j++) {
						if (stats[i][j] != null) {
							// Totals are converted with StringToNumber and null as fallback, so a
							// value that cannot be parsed is added as null.
							number = DataUtility.StringToNumber(stats[i][j].getTotal(), null);
							
							String row = groupbyValues[i].getName();
							String col = stats[i][j].getDisplay();
							dataset.addValue(number, row, col);
						}
					}
				}
			}
			return dataset;
		}
		return dataset;
	}//private DefaultCategoryDataset getDefaultCategoryDataset(

	/**
	 * PieDataset元素
	 */
	private DefaultPieDataset getPieDataset(ValueStructure[] groupbyValues, ValueStructure[] reportValues, Statistic[][] stats) {
		DefaultPieDataset dataset = null;
		// Returns null only for an empty statistic table. Each group gets one slice valued at the
		// total of its last statistic: group "East" with totals 5 and 20 becomes slice East=20.
		if (stats != null && stats.length > 0) {
			dataset = new DefaultPieDataset();
			for (int i = 0; i < stats.length; i++) {
				// Rows past the end of the group values, such as a grand total row, and rows with
				// a null first or last statistic are left out of the pie.
				if (stats[i] != null && stats[i].length > 0 && stats[i][0] != null && stats[i][stats[i].length-1] != null
						&& groupbyValues != null && i < groupbyValues.length && groupbyValues[i] != null) {
					dataset.setValue(groupbyValues[i].getName(), DataUtility.StringToNumber(stats[i][stats[i].length-1].getTotal(), null));
				}
			}
			return dataset;
		}
		return dataset;
	}//private DefaultPieDataset getPieDataset(

	/**
	 * 转换路径
	 */
	public static String GetFilePath(Host host, String path) {
		// Shortens an absolute path by cutting everything up to and including the configured cache
		// root, or failing that the home root. It returns null when the host, the path or the host
		// properties are missing.
		if (host == null || path == null || path.isEmpty())
			return null;

		MilaLinProperties tp = host.getMilaLinProperties();
		if (tp == null) {
			return null;
		}
		String root = null;
		// The cache root is the "path" attribute under key "milalin.path.cash" in the host's
		// properties.
		String keystr = (new StringBuilder()).append("milalin.path").append(".").append("cash").toString();
		root = tp.get(keystr, "path");
		int loc = -1;
		
		if(root !=null)
			loc = path.indexOf(root);
		if (loc >= 0) {
			// With cache root "/data/cash" the path "/data/cash/a/b.png" becomes "/a/b.png"; the
			// root may occur anywhere in the path.
			path = path.substring(loc + root.length());
		}
		else {
			// Only when the cache root is absent or not found is the "milalin.path.home" root
			// tried the same way.
			keystr = (new StringBuilder()).append("milalin.path").append(".").append("home").toString();
			root = tp.get(keystr, "path");
			loc = -1;
			if(root !=null)
				loc = path.indexOf(root);
			if (loc >= 0) {
				path = path.substring(loc + root.length());
			}
		}
		// A path containing neither root comes back unchanged.
		return path;
	}//end public static String GetFilePath(Host host, String path)
}//abstract class ObjectRm extends Rm {

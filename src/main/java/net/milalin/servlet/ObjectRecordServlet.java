/*
 * Keeps a per-object-type usage tally in a cookie: the "offen" action reads the cookie named by
 * GetCookieCountName, increments the count for one object ID or appends that ID with count 1, and
 * writes the cookie back. Every other action goes to the parent ObjectServlet. The cookie value is
 * a run of entries "id_count|", with COUNT_EQUAL separating ID from count and COUNT_DELIM ending
 * each entry.
 */
package net.milalin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.remoting.Result;
import net.milalin.util.DataUtility;

/**
 * 浏览记录管理类
 * <P>
 * 用于管理浏览记录内容的类
 * </p>
 * 
 */
public class ObjectRecordServlet extends ObjectServlet
{
	private static final long	serialVersionUID	= 5380513763745191375L;

	//COOKIE次数计量间隔符
	public static final String	COUNT_EQUAL					= "_";

	//COOKIE次数计量结束符
	public static final String	COUNT_DELIM					= "|";

	/**
	 * 子类实现的方法，用于处理具体action信息
	 */
	@Override
	protected JSONObject action(HttpServletRequest request, HttpServletResponse response, Parameters parameters, String action)
	{
		if (action != null && action.equals("offen"))
		{//常用内容设置
			return this.plusCount(request, response, parameters);
		}
		return super.action(request, response, parameters, action);
	}

	/**
	 * 记录常用信息
	 * <p>
	 * HTTP请求参数
	 * <ul>
	 * <li>record_object：对象名</li>
	 * <li>record_objectid：对象ID</li>
	 * </ul>
	 * 返回JSON数据格式：
	 * <ul>
	 * <li>{"code":"[0(成功)|419(无效数据)]","message":"[返回说明]"}</li>
	 * </ul>
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	private JSONObject plusCount(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{
		Result			result = new Result();
		String			objectName = parameters.getParameter("record_object");
		String			objectId = parameters.getParameter("record_objectid");
		// The object name picks the cookie and the ID picks the entry, so either one missing gives
		// 419 and no cookie is written.
		if (objectName == null || objectName.isEmpty() || objectId == null || objectId.isEmpty())
		{//对象名或对象ID为空
			result.setCode(419);
			result.appendln(this.getLocaleString("message.resultMessage.error.param"));
		}
		else
		{
			StringBuilder	count = new StringBuilder();
			//获取常用信息列表
			String			value = HttpUtility.GetCookieValue(request, GetCookieCountName(objectName));
			if (value != null && !value.isEmpty())
			{
				//有内容
				// a whole entry: "|id_" in "|" + value, whose index there is the entry's index in value
				int	loc = (COUNT_DELIM + value).indexOf(COUNT_DELIM + objectId + COUNT_EQUAL);
				// Example: value "12_3|45_1|", id "45": the match is at 5, loc moves past "45_" to
				// 8, count takes "12_3|45_", end is "1|" with its delimiter at 1, so 1+1 and the
				// rest are appended, giving "12_3|45_2|".
				if (loc >= 0)
				{//已存在指定内容的常用信息
					loc += objectId.length() + 1;
					count.append(value.substring(0, loc));
					String	end = value.substring(loc);
					loc = end.indexOf(COUNT_DELIM);
					if (loc > 0)
					{
						count.append(DataUtility.StringToInt(end.substring(0, loc)) + 1);
						count.append(end.substring(loc));
					}
					else
					{
						count.append(COUNT_EQUAL).append("1").append(COUNT_DELIM);
					}
				}
				else
				{//不存在指定内容的常用信息
					// A new ID goes after the existing entries, so "12_3|" with id "7" becomes
					// "12_3|7_1|".
					count.append(value).append(objectId).append(COUNT_EQUAL).append("1").append(COUNT_DELIM);
				}
			}
			else
			{//没有存在常用信息
				count.append(objectId).append(COUNT_EQUAL).append("1").append(COUNT_DELIM);
			}
			HttpUtility.CreateCookie(response, GetCookieCountName(objectName), count.toString());
			result.setCode(0);
			result.appendln(this.getLocaleString("message.resultMessage.ok"));
		}
		return	result.toJSON();
	}

	/**
	 * 获取保存有常用信息列表的COOKIE名称
	 * @param objectName
	 * @return
	 */
	public static String	GetCookieCountName(String objectName)
	{
		// For example "book" maps to "book-count"; a null or empty name gives null.
		if (objectName == null || objectName.isEmpty())
		{
			return	null;
		}
		return	new StringBuilder(objectName).append("-count").toString();
	}
}

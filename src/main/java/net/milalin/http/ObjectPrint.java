package net.milalin.http;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.milalin.remoting.Field;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.Record;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 对象字段的 HTML 输出
 */
public class ObjectPrint
{
	/**
	 * 内嵌 JSP 展示
	 */
	public static final int TYPE_JSP = 0;
	/**
	 * MacAdmin 系列项目
	 */
	public static final int TYPE_MACADMIN = 1;
	
	/**
	 * 返回字段定义
	 * @param fields 字段定义
	 * @param isTitle 是否需要字段名
	 * @return String
	 */
	public String printReadFields(Field[] fields, boolean isTitle)
	{		
		if (fields != null && fields.length > 0)
		{
			StringBuilder sb = new StringBuilder();		
			for (Field field : fields)
			{
				if (field != null)
				{
					sb.append("<ul id='")
					  .append(field.getName())
					  .append("_info")
					  .append("' class='")
					  .append(field.getName())
					  .append("_info")
					  .append("'>\r\n");
					//标题
					if (isTitle)
					{
						sb.append("<li id='")
						  .append(field.getName())
						  .append("_title")
						  .append("'").append(" class='")
						  .append(field.getName())
						  .append("_title")
						  .append("'>")
						  .append(field.getDisplay())
						  .append(":")
						  .append("</li>\r\n");
					}
					//值
					sb.append("<li id='")
					  .append(field.getName())
					  .append("_value")
					  .append("'").append(" class='")
					  .append(field.getName())
					  .append("_value")
					  .append("'>")
					  .append(field.getShow())
					  .append("</li>\r\n");
					
					sb.append("</ul>\r\n");
				}
			}
			
			return sb.toString();
		}
		else
			return "";
	}
	
	/**
	 * 返回字段定义
	 * @param fields 字段定义
	 * @return String
	 */
	public String printFields(Field[] fields)
	{		
		if (fields != null && fields.length > 0)
		{
			StringBuilder sb = new StringBuilder();		
			for (Field field : fields)
			{
				if (field != null)
				{
					String fieldHtml = printField(field, TYPE_JSP);
					if (fieldHtml != null && !fieldHtml.isEmpty())
					{
						sb.append("<ul id='")
						  .append(field.getName())
						  .append("_info")
						  .append("' class='")
						  .append(field.getName())
						  .append("_field_info")
						  .append("'>\r\n");
						//标题
						sb.append("<li id='")
						  .append(field.getName())
						  .append("_title")
						  .append("'").append(" class='")
						  .append(field.getName())
						  .append("_field_title")
						  .append("'>")
						  .append(field.getDisplay())
						  .append("</li>\r\n");
						//内容
						sb.append("<li id='")
						  .append(field.getName())
						  .append("_input")
						  .append("'").append(" class='")
						  .append(field.getName())
						  .append("_field_input")
						  .append("'>")
						  .append(fieldHtml)
						  .append("</li>\r\n");
						
						sb.append("</ul>\r\n");
					}
				}
			}
			
			return sb.toString();
		}
		else
			return "";
	}
	
	/**
	 * 返回字段定义
	 * @param field 字段定义
	 * @param type 类型
	 * @return String
	 */
	public String printField(Field field, int type)
	{		
		if (field == null)
			return "";
		
		String fieldName = field.getName();
		if (fieldName == null || fieldName.isEmpty())
			return "";
		
		StringBuilder print = new StringBuilder();
		//格式输出
		int format = field.getFormat();		
		//单选
		if (format == 2 || format == 16)
		{
			printSingle(field, type, print);
		}
		//多选
		else if (format == 32 || format == 33)
		{
			printMultiple(field, type, print);
		}
		//下拉选项
		else if (format == 18 || format == 20)
		{
			printOption(field, type, print);
		}
		//毫秒
		else if (format == 10)
		{
			printTime(field, type, print);
		}
		//日期时间
		else if (format == 8 || format == 9)
		{
			printDatetime(field, type, print);
		}
		//口令
		else if (format == 1)
		{
			printPassword(field, type, print);
		}
		//对象
		else if (format == 128)
		{
			printObject(field, print);
		}
		//二进制
		else if (format == 40)
		{
			printBlob(field, print);
		}
		//其他
		else
		{
			printDefault(field, type, print);
		}
		
		return print.toString();
	}
	
	/**
	 * 返回一选
	 * @param field 字段定义
	 * @param type 类型
	 * @param print 输出
	 */
	private void printSingle(Field field, int type, StringBuilder print)
	{	
		String[] selects = field.getSelects();
		String[] shows = field.getShows();
		if (selects != null && selects.length > 0 && shows != null && shows.length > 0)
		{
			if (selects.length >= shows.length)
			{
				for (int i = 0; i < shows.length; i++)
				{
					if (selects[i] != null && shows[i] != null)
					{
						String fieldName = field.getName();
						String value = field.getValue();
						if (type == TYPE_MACADMIN)
						{
							print.append("<div id='rad' class='col-xs-6' style=' overflow:hidden; padding:0px 5px'>");
							print.append("<input type='radio' class='col-xs-1' style='width:15%; float:left;' ");
							print.append(" id='");
							print.append(fieldName);
							print.append("-");
							print.append(selects[i]);
							print.append("' name='");
							print.append(fieldName);
							print.append("'");
							print.append(" value='");
							print.append(selects[i]);
							print.append("'");
							if (!field.isEditable())
								print.append(" disabled='disabled'");
							
				  		    if (selects[i].equals(value))
				  		    	print.append(" checked='checked'");
				  		    
				  		    print.append("/>");
				  		    
				  		    print.append("<label class='col-xs-11'  style='float:left; width:85%; overflow:hidden' for='");
				  		    
				  		    print.append(fieldName);
				  		    print.append("-");
				  		    print.append(selects[i]);
				  		    print.append("'>");
				  		    
				  		    print.append(shows[i]);
				  		    print.append("</label>");
				  		    print.append("</div>");
				  		}
				  		else
				  		{
				  			print.append("<div>").append("<input type='radio' ");
				  		
				  			print.append("id='").append(fieldName).append(selects[i]).append("' name='").append(fieldName).append("' ");
				  			print.append("value='").append(selects[i]).append("'");
				  		    
				  		    if (selects[i].equals(value))
				  		    	print.append(" checked='checked'");
				  		    if (!field.isEditable())
				  		    	print.append(" disabled='disabled'");
				  		    print.append("/>");
				  		    
				  		    print.append("<label for='").append(fieldName).append(selects[i]).append("'>");
				  		    print.append(shows[i]);
				  		    print.append("</label>").append("</div>");
				  		}
					}
				}
			}
		}
	}
	
	/**
	 * 返回多选
	 * @param field 字段定义
	 * @param type 类型
	 * @param print 输出
	 */
	private void printMultiple(Field field, int type, StringBuilder print)
	{	
		String[] selects = field.getSelects();
		String[] shows = field.getShows();
		if (selects != null && selects.length > 0 && shows != null && shows.length > 0 && selects.length == shows.length)
		{
			String[] array = DataUtility.StringToArray(field.getValue(), ";");
			int value = DataUtility.StringToInt(field.getValue());
			
			for (int i = 0; i < selects.length; i++)
			{
				if (selects[i] != null && shows[i] != null)
				{
				  print.append("<input type='checkbox' ");
				  print.append("id='").append(field.getName())
			   						  .append(selects[i]).append("' name='")
			   						  .append(field.getName()).append("' ");
			   		
	  		      print.append("value='").append(selects[i]).append("'");
	  		      
	  		      boolean checked = false;
				  if (array != null && array.length > 0)
				  {
					  for (String item : array)
						  if (item != null && item.equals(selects[i]))
						  {
							  checked = true;
							  break;
						  }
				  }
				  
				  if (!checked)
				  {
					  if (DataUtility.IsNumber(field.getValue()))
					  {
						  int selValue = DataUtility.StringToInt(selects[i]);
						  if ((value & selValue) == selValue)
						  {
							  checked = true;
						  }
					  }
				  }
	  		      
	  		      if (checked)
	  		    	  print.append(" checked='checked'");
			      if (!field.isEditable())
			    	  print.append(" disabled='disabled'");
			      print.append("/>");
			      print.append("<label for='").append(field.getName()).append(selects[i]).append("'>");
	  		      print.append(shows[i]);
	  		      print.append("</label>");
				}
			}
		}
	}
	
	/**
	 * 返回选项类型
	 * @param field 字段定义
	 * @param type 类型
	 * @param print 输出
	 */
	private void printOption(Field field, int type, StringBuilder print)
	{	
		String[] selects = field.getSelects();
		String[] shows = field.getShows();
		if (selects != null && selects.length > 0 && shows != null && shows.length > 0 && selects.length == shows.length)
		{
			print.append("<select");
			print.append(" id='").append(field.getName()).append("'");
			print.append(" name='").append(field.getName()).append("'");
			if (type == TYPE_MACADMIN)
				print.append(" class='form-control'");
			if (!field.isEditable())
	    		print.append(" disabled='disabled'");
			print.append(">");
			
			for (int i = 0; i < selects.length; i++)
			{
				if (selects[i] != null && !selects[i].isEmpty())
				{
					print.append("<option value='").append(selects[i]).append("'");
					//当前选项
					if (type == TYPE_MACADMIN)
						print.append(" class='form-control'");
					if (selects[i].equals(field.getValue()))
						print.append(" selected");
					
					print.append(">");
	  		      print.append(shows[i]);
	  		      print.append("</option>");
				}
			}
			
		    print.append("</select>");
		}
	}
	
	/**
	 * 输出日期时间组
	 * @param field 字段定义
	 * @param type 类型
	 * @param print 输出
	 */
	public void printDatetime(Field field, int type, StringBuilder print)
	{		
		String name = field.getName();
		int format = field.getFormat();
		//定义格式串
		String f = null;
		if (format == 9)
			f = "yyyy-MM-dd";
		else
			f = "yyyy-MM-dd HH:mm:ss";
		//判断是否需要转换	
		boolean varStr = false;
		String v = field.getValue();
		String show = field.getShow();
		if (v != null && !v.isEmpty())
		{
			if (v.equals(show))
				varStr = true;
		}
		else
		{
			if (show == null || show.isEmpty())
				varStr = true;
		}
		if (show == null)
			show = "";
		
		if (type == TYPE_MACADMIN)
		{
			print.append("<input type='text' id='");
			print.append(name);
			print.append("' name='");
			print.append(name);
			print.append("' class='form-control' value='");
			print.append(show);
			print.append("' onfocus='calendarShow(this);'/>");
		}
		else
			printJSPDatetime(field, name, v, show, format, f, varStr, print);
	}
	
	/**
	 * 显示日期组件
	 * @param field 字段定义
	 * @param name 字段名
	 * @param v 字段值
	 * @param show 显示
	 * @param format 格式化
	 * @param f 时间格式
	 * @param varStr 字符串类型
	 * @param print 输出
	 */
	private void printJSPDatetime(Field field, String name, String v, String show, int format, String f, boolean varStr, StringBuilder print)
	{			
		if (format == 8)
		{
			print.append("<input type='text'");
			print.append(" id='").append(name).append("yyyy").append("'");
			print.append(" name='").append(name).append("yyyy").append("'");
			if (show != null && show.length() >= 4)
				print.append(" value='").append(show.substring(0, 4)).append("'");
			print.append(" size='4'");
			print.append(" maxlength='4'");
			if (!field.isEditable())
				print.append(" disabled='disabled'");
			print.append(" style='text-align:right'");
			print.append(" onchange='updateTime(\"").append(name).append("\", \"").append(f).append("\", \"");
			if (varStr)
				print.append("string");
			else
				print.append("long");
			print.append("\");'");
			print.append("/>");
			print.append("年");
			
			print.append("<input type='text'");
			print.append(" id='").append(name).append("MM").append("'");
			print.append(" name='").append(name).append("MM").append("'");
			print.append(" size='2'");
			print.append(" maxlength='2'");
			if (show != null && show.length() >= 7)
				print.append(" value='").append(show.substring(5, 7)).append("'");
			if (!field.isEditable())
				print.append(" disabled='disabled'");
			print.append(" style='text-align:right'");
			print.append(" onchange='updateTime(\"").append(name).append("\", \"").append(f).append("\", \"");
			if (varStr)
				print.append("string");
			else
				print.append("long");
			print.append("\");'");
			print.append("/>");
			print.append("月");
			
			print.append("<input type='text'");
			print.append(" id='").append(name).append("dd").append("'");
			print.append(" name='").append(name).append("dd").append("'");
			print.append(" size='2'");
			print.append(" maxlength='2'");
			if (show != null && show.length() >= 10)
				print.append(" value='").append(show.substring(8, 10)).append("'");
			if (!field.isEditable())
				print.append(" disabled='disabled'");
			print.append(" style='text-align:right'");
			print.append(" onchange='updateTime(\"").append(name).append("\", \"").append(f).append("\", \"");
			if (varStr)
				print.append("string");
			else
				print.append("long");
			print.append("\");'");
			print.append("/>");
			print.append("日");
			
			if (show != null && show.length() >= 13)
			{
				print.append("<input type='text'");
				print.append(" id='").append(name).append("HH").append("'");
				print.append(" name='").append(name).append("HH").append("'");
				print.append(" size='2'");
				print.append(" maxlength='2'");
				print.append(" value='").append(show.substring(11, 13)).append("'");
				if (!field.isEditable())
					print.append(" disabled='disabled'");
				print.append(" style='text-align:right'");
				print.append(" onchange='updateTime(\"").append(name).append("\", \"").append(f).append("\", \"");
				if (varStr)
					print.append("string");
				else
					print.append("long");
				print.append("\");'");
				print.append("/>");
				print.append("时");
			}
			if (show != null && show.length() >= 16)
			{
				print.append("<input type='text'");
				print.append(" id='").append(name).append("mm").append("'");
				print.append(" name='").append(name).append("mm").append("'");
				print.append(" size='2'");
				print.append(" maxlength='2'");
				print.append(" value='").append(show.substring(14, 16)).append("'");
				if (!field.isEditable())
					print.append(" disabled='disabled'");
				print.append(" style='text-align:right'");
				print.append(" onchange='updateTime(\"").append(name).append("\", \"").append(f).append("\", \"");
				if (varStr)
					print.append("string");
				else
					print.append("long");
				print.append("\");'");
				print.append("/>");
				print.append("分");
			}
			if (show != null && show.length() >= 19)
			{
				print.append("<input type='text'");
				print.append(" id='").append(name).append("ss").append("'");
				print.append(" name='").append(name).append("ss").append("'");
				print.append(" size='2'");
				print.append(" maxlength='2'");
				print.append(" value='").append(show.substring(17, 19)).append("'");
				if (!field.isEditable())
					print.append(" disabled='disabled'");
				print.append(" style='text-align:right'");
				print.append(" onchange='updateTime(\"").append(name).append("\", \"").append(f).append("\", \"");
				if (varStr)
					print.append("string");
				else
					print.append("long");
				print.append("\");'");
				print.append("/>");
				print.append("秒");
			}
			
			//隐藏
			print.append("<input type='hidden'");
			print.append(" id='").append(name).append("'");
			print.append(" name='").append(name).append("'");
			if (v != null && !v.isEmpty())
				print.append(" value='").append(v).append("'");
			print.append("/>");
		}
		else if (varStr)
		{
			print.append("<input type='text'");
			print.append(" id='").append(name).append("'");
			print.append(" name='").append(name).append("'");
			if (v != null && !v.isEmpty())
				print.append(" value='").append(HttpUtility.EscapeHtml(v)).append("'");
			if (!field.isEditable())
				print.append(" disabled='disabled'");
			print.append(" onfocus='HS_setDate(this, \"").append(f).append("\");'");
			print.append("/>");
		}
		else
		{
			//隐藏
			print.append("<input type='hidden'");
			print.append(" id='").append(name).append("'");
			print.append(" name='").append(name).append("'");
			if (v != null && !v.isEmpty())
				print.append(" value='").append(v).append("'");
			print.append("/>");
			//显示
			print.append("<input type='text'");
			print.append(" id='").append(name).append("Text'");
			print.append(" name='").append(name).append("Text'");
			if (show != null && !show.isEmpty())
				print.append(" value='").append(show).append("'");
			if (!field.isEditable())
				print.append(" disabled='disabled'");
			print.append(" onfocus='HS_setDate(this, \"").append(f).append("\");'");
			print.append("/>");
		}
	}
	
	/**
	 * 输出时间组
	 * @param field 字段定义
	 * @param type 类型
	 * @param print 输出
	 */
	private void printTime(Field field, int type, StringBuilder print)
	{
		String name = field.getName();
		long time = DataUtility.StringToLong(field.getValue());
		
		print.append("<div><input type='text'");
		print.append(" id='").append(name).append("dd").append("'");
		print.append(" name='").append(name).append("dd").append("'");
		long d = time / 86400000L;
		time = time % 86400000L;
		print.append(" value='").append(d).append("'");
		if (!field.isEditable())
			print.append(" disabled='disabled'");
		print.append(" style='text-align:right'");
		print.append("/>");
		print.append("日").append("</div>");
		
		print.append("<div><input type='text'");
		print.append(" id='").append(name).append("HH").append("'");
		print.append(" name='").append(name).append("HH").append("'");
		print.append(" size='2'");
		print.append(" maxlength='2'");
		long h = time / 3600000L;
		time = time % 3600000L;
		print.append(" value='").append(h).append("'");
		if (!field.isEditable())
			print.append(" disabled='disabled'");
		print.append(" style='text-align:right'");
		print.append("/>");
		print.append("时").append("</div>");
		
		print.append("<div><input type='text'");
		print.append(" id='").append(name).append("mm").append("'");
		print.append(" name='").append(name).append("mm").append("'");
		print.append(" size='2'");
		print.append(" maxlength='2'");
		long m = time / 60000L;
		time = time % 60000L;
		print.append(" value='").append(m).append("'");
		if (!field.isEditable())
			print.append(" disabled='disabled'");
		print.append(" style='text-align:right'");
		print.append("/>");
		print.append("分").append("</div>");
		
		print.append("<div><input type='text'");
		print.append(" id='").append(name).append("ss").append("'");
		print.append(" name='").append(name).append("ss").append("'");
		print.append(" size='2'");
		print.append(" maxlength='2'");
		long s = time / 1000L;
		time = time % 1000L;
		print.append(" value='").append(s).append("'");
		if (!field.isEditable())
			print.append(" disabled='disabled'");
		print.append(" style='text-align:right'");
		print.append("/>");
		print.append("秒").append("</div>");
	}
	
	/**
	 * 二进制文件
	 * @param field 字段定义
	 * @param print 输出
	 */
	private void printBlob(Field field, StringBuilder print)
	{
		String name = field.getName();
		String value = field.getValue();
		if (value == null)
			value = "";
		
		print.append("<input");
		print.append(" type='file'");
		print.append(" id='").append(name).append("Path").append("'")
							  .append(" name='").append(name).append("Path").append("'")
							  .append(" value='").append(value).append("'");
  		
  		if (!field.isEditable())
  			print.append(" disabled='disabled'");		
  		
  		print.append("/>");
	}
	
	/**
	 * 显示密码
	 * @param field 字段定义
	 * @param type 类型
	 * @param print 输出
	 */
	private void printPassword(Field field, int type, StringBuilder print)
	{
		String name = field.getName();
		String value = field.getValue();
		if (value == null)
			value = "";
		
		print.append("<input type='password'");
		print.append(" id='").append(name).append("'")
							  .append(" name='").append(name).append("'")
							  .append(" value='").append(HttpUtility.EscapeHtml(value)).append("'");
  		
  		if (!field.isEditable())
  			print.append(" disabled='disabled'");		
  		print.append(" style='text-align:right'/>");
	}
	
	/**
	 * 显示对象
	 * @param field 字段定义
	 * @param print 输出
	 */
	private void printObject(Field field, StringBuilder print)
	{
		String name = field.getName();
		String value = field.getValue();
		if (value == null)
			value = "";
		
		String show = field.getShow();
		if (show == null)
			show = "";

		print.append("<input type='hidden' id='").append(name).append("' name='").append(name).append("'");
		if (value != null)
			print.append(" value='").append(value).append("'");
  		print.append("/>");
  		
		print.append("<input type='text' id='").append(name).append("Text' name='").append(name).append("Text'");
  		if (show != null)
  			print.append(" value='").append(show).append("'");
  		print.append(" disabled='disabled'");
  		print.append(" style='text-align:right'/>\r\n");
  		print.append("<a href='#' onclick=\"browse('").append(name).append("')\">...</a>");
	}
	
	/**
	 * 默认类型
	 * @param field 字段定义
	 * @param type 类型
	 * @param print 输出
	 */
	private void printDefault(Field field, int type, StringBuilder print)
	{
		String name = field.getName();
		String value = field.getValue();
		if (value == null)
			value = "";
		if (field.getFormat() == Field.FORMAT_TEXTAREA)
		{
			print.append("<textarea");
			print.append(" id='").append(name).append("'");
			print.append(" name= '").append(name).append("'");
			if (type == TYPE_MACADMIN)
				print.append(" class='form-control'");
			print.append(" rows='").append(4).append("'");
			if (!field.isEditable())
				print.append(" disabled='disabled'");
			print.append(">");
			print.append(HttpUtility.EscapeHtml(value));
			print.append("</textarea>");
		}
		else
		{
			print.append("<input type='text'");
			print.append(" id='").append(name).append("'");
			print.append(" name= '").append(name).append("'");
			print.append(" value='").append(HttpUtility.EscapeHtml(value)).append("'");
			if (type == TYPE_MACADMIN)
				print.append(" class='form-control'");
			if (!field.isEditable())
				print.append(" disabled='disabled'");			
			print.append(" style='text-align:right'/>");
		}
	}
	
	//----------------------------------------------------------------------------------------------
	/**
	 * 打印重定向的登录信息
	 * @param request 请求
	 * @param loginPage 登录页面
	 * @param charset 字符集
	 * @return String
	 */
	public String printRedirectLoginPage(HttpServletRequest request, String loginPage, String charset)
	{
		if (request == null || loginPage == null || loginPage.isEmpty())
			return null;
		
		StringBuilder html = new StringBuilder();
		
		html.append("<div>");
		
		html.append("<form id='login' name='login' action='").append(HttpUtility.EscapeHtml(loginPage)).append("' method='post'");
  		
  		if (charset != null)
  			html.append(" accept-charset=\"").append(charset).append("\"");
  		html.append(">");
  		
  		StringBuffer callbackURL = request.getRequestURL();
  		if (callbackURL != null)
  		{
  			html.append("<input type='hidden' id='callbackURL' name='callbackURL' value='").append(HttpUtility.EscapeHtml(callbackURL.toString())).append("'/>");
  			String callbackParams = request.getQueryString();
  			if (callbackParams != null && !callbackParams.isEmpty())
  				html.append("<input type='hidden' id='callbackParams' name='callbackParams' value='").append(HttpUtility.EscapeHtml(callbackParams)).append("'/>");
  		}
		html.append("</form>");
		
		html.append("<script language='javascript'>");
		html.append("document.charset='").append(charset).append("';");
		html.append("document.login.submit();");
		html.append("</script>");
		
		html.append("</div>");
		
		return html.toString();
		
	}
	/**
	 * 打印回调用的表单
	 * @param callbackURL 回调地址
	 * @param callbackParams 参数
	 * @param charset 字符集
	 * @return String
	 */
	public String printCallbackForm(String callbackURL, String callbackParams, String charset)
	{
		if (callbackURL == null)
			return "";
		
		StringBuilder html = new StringBuilder();
		
		html.append("<form action=\"").append(HttpUtility.EscapeHtml(callbackURL)).append("\"");
		html.append(" id=\"callback\" name=\"callback\" method=\"post\"");
		if (charset != null)
			html.append("accept-charset=\"").append(charset).append("\"");
		html.append(" style='display:none'>");
		
		if (callbackParams != null && !callbackParams.isEmpty())
		{
			StringHash p = DataUtility.StringToInfo(callbackParams, "&");
			if (p != null)
			{
				Iterator<Map.Entry<String, String>> iterator = p.entrySet().iterator();
				if (iterator != null)
				{
					while (iterator.hasNext())
					{
						Map.Entry<String, String> entry = iterator.next();
						html.append("<input type='hidden'");
						html.append(" name='").append(HttpUtility.EscapeHtml(entry.getKey())).append("'");
				  		html.append(" value='").append(HttpUtility.EscapeHtml(entry.getValue())).append("'/>");
					}
				}
			}
		}
					
		html.append("</form>");
		
		return html.toString();
	}
	/**
	 * 刷新当前页面
	 * @param parameters 参数信息
	 * @param charset 字符集
	 * @param exceptKeys 排除字段
	 * @return String
	 */
	public String printRefreshForm(Parameters parameters, String charset, String... exceptKeys)
	{
		if (parameters == null)
			return null;
		
		StringBuilder html = new StringBuilder();
		
		html.append("<form action=\"");
		HttpServletRequest request = parameters.getRequest();
		if (request != null)
			html.append(HttpUtility.EscapeHtml(request.getRequestURI()));
		html.append("\" id=\"refreshForm\" name=\"refreshForm\" method=\"post\"");
		if (charset != null)
			html.append(" accept-charset=\"").append(charset).append("\"");
		html.append(">\r\n");
		
		StringHash paramInfo = parameters.getParameters();
		if (paramInfo != null)
		{
			Iterator<Map.Entry<String, String>> iterator = paramInfo.entrySet().iterator();
			if (iterator != null)
			{
				while (iterator.hasNext())
				{
					Map.Entry<String, String> entry = iterator.next();
					String key = entry.getKey();
					String value = entry.getValue();
					//如果指定了不需要
					if (exceptKeys != null && exceptKeys.length > 0)
					{
						boolean except = false;
						for (int i = 0; i < exceptKeys.length; i++)
						{
							if (key != null && key.equals(exceptKeys[i]))
							{
								except = true;
								break;
							}
						}
						if (except)
							continue;
					}
								
					html.append("<input type='hidden'");
					html.append(" name='").append(HttpUtility.EscapeHtml(key)).append("'");
					html.append(" value='").append(HttpUtility.EscapeHtml(value)).append("'");
					html.append("/>\r\n");
				}
			}
		}					
			
		html.append("</form>\r\n");
		
		return html.toString();
	}
	
	/**
	 * 创建想要输入的参数信息
	 * @param parameters 参数信息	
	 * @param exceptKeys 排除字段
	 * @return String
	 */
	public String printInputParameters(StringHash parameters, String... exceptKeys)
	{		
		StringBuilder sb = new StringBuilder();		
		if (parameters != null && parameters.size() > 0)
		{
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (value == null || value.equals("null"))
					continue;
				//如果指定了不需要
				if (exceptKeys != null && exceptKeys.length > 0)
				{
					boolean flag = false;
					for (String exceptKey : exceptKeys)
					{
						if (exceptKey != null && key.equals(exceptKey))
						{
							flag = true;
							break;
						}
					}
					if (flag)
						continue;
				}
				
				sb.append("<input type='hidden' name='").append(HttpUtility.EscapeHtml(key)).append("' value='").append(HttpUtility.EscapeHtml(value)).append("'/>\r\n");
			}
		}   			
		
		return sb.toString();
	}
	
	
	/**
	 * 转换为 JS 字符串内容
	 * @param s 字符串
	 * @return String
	 */
	private static String escapeScript(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\u0027"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '&': sb.append("\\u0026"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 创建页面 JS 参数
	 * @param parameters 参数信息
	 * @param p 参数
	 * @param exceptKeys 排除字段
	 * @return String
	 */
	public String printJSInputParameters(StringHash parameters, Parameters p, String... exceptKeys)
	{		
		StringBuilder sb = new StringBuilder();		
		if (parameters != null && parameters.size() > 0 && p != null)
		{
			sb.append("var hidden;\r\n");
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (value == null || value.equals("null"))
					continue;
				//如果指定了不需要
				if (exceptKeys != null && exceptKeys.length > 0)
				{
					boolean flag = false;
					for (String exceptKey : exceptKeys)
					{
						if (exceptKey != null && key.equals(exceptKey))
						{
							flag = true;
							break;
						}
					}
					if (flag)
						continue;
				}
				//非法字符处理
				if (!DataUtility.IsNormalPrintString(value))				
					value = p.encode(value);
				
				sb.append("hidden=document.createElement(\"input\");");
				sb.append("\r\n");					
				sb.append("hidden.name=\"").append(escapeScript(key)).append("\";");
				sb.append("\r\n");					
				sb.append("hidden.type=\"hidden\";");
				sb.append("\r\n");						
				sb.append("hidden.value=\"").append(value).append("\";");
				sb.append("\r\n");						
				sb.append("form.appendChild(hidden);");
			}
		}   			
		
		return sb.toString();
	}
	
	/**
	 * 创建页面 JS 参数
	 * @param parameters 参数信息
	 * @param p 参数
	 * @param exceptKeys 排除字段
	 * @return String
	 */
	public String printAjaxDataParameters(StringHash parameters, Parameters p, String... exceptKeys)
	{		
		StringBuilder sb = new StringBuilder();		
		if (parameters != null && parameters.size() > 0 && p != null)
		{
			//数据
			boolean delim = false;
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (value == null || value.equals("null"))
					continue;
				//如果指定了不需要
				if (exceptKeys != null && exceptKeys.length > 0)
				{
					boolean flag = false;
					for (String exceptKey : exceptKeys)
					{
						if (exceptKey != null && key.equals(exceptKey))
						{
							flag = true;
							break;
						}
					}
					if (flag)
						continue;
				}
				//非法字符处理
				if (!DataUtility.IsNormalPrintString(value))				
					value = p.encode(value);
				//输出
				if (delim)
						sb.append(",");
					else
						delim = true;
						
				sb.append("\"").append(escapeScript(key)).append("\"");
				sb.append(":");
				sb.append("\"").append(value).append("\"");
			}
		}     		
		
		return sb.toString();
	}
	
	/**
	 * 创建页面 JS 参数
	 * @param parameters 参数信息
	 * @param p 参数
	 * @param name JS对象名称
	 * @param exceptKeys 排除字段
	 * @return String
	 */
	public String printJSObjectParameters(StringHash parameters, Parameters p, String name, String... exceptKeys)
	{		
		StringBuilder sb = new StringBuilder();		
		if (parameters != null && parameters.size() > 0 && p != null && name != null)
		{
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (value == null || value.equals("null"))
					continue;
				//如果指定了不需要
				if (exceptKeys != null && exceptKeys.length > 0)
				{
					boolean flag = false;
					for (String exceptKey : exceptKeys)
					{
						if (exceptKey != null && key.equals(exceptKey))
						{
							flag = true;
							break;
						}
					}
					if (flag)
						continue;
				}
				//非法字符处理
				if (!DataUtility.IsNormalPrintString(value))				
					value = p.encode(value);
				
				sb.append(name).append("[\"").append(escapeScript(key)).append("\"]").append("=").append("\"").append(value).append("\";");
			}
		}   			
		
		return sb.toString();
	}
	
	/**
	 * 显示字段信息(MacAdmin)
	 * @param result 返回结果
	 * @param parentId 父窗口id
	 * @param except 不需要显示的字段
	 * @return String
	 */
	public String printMacadminFields(ObjectResult result, String parentId, String[] except)
	{			
		String html = null;
		StringBuilder sb = null;
		//状况信息
		if (result != null)
		{
			if (result.getCode() == 0)
			{
				Field[] fields = null;
				Record[] records = result.getRecords();
				if (records != null && records.length > 0 && records[0] != null)
				{
					fields = records[0].getFields();
				}
				//有字段返回
				if (fields != null && fields.length > 0)
				{
					//显示
					html = printMacadminFields(fields, except);
				}
				else
				{
					sb = new StringBuilder();
					sb.append("<script language='javascript'>");
					sb.append("showReadMessage('<font color=\"red\">没有可编辑字段!</font>', '").append(parentId).append("');");
					sb.append("</script>");
					html = sb.toString();
				}
			}
			else
			{
				sb = new StringBuilder();
				sb.append("<script language='javascript'>");
				sb.append("showReadMessage('<font color=\"red\">").append(result.getCode());
				sb.append(" - ").append(HttpUtility.StringToHTML(result.getMessage())).append("</font>");
				sb.append("', '").append(parentId).append("');");
				sb.append("</script>");
				html = sb.toString();
			}
		}
		else
		{
			sb = new StringBuilder();
			sb.append("<script language='javascript'>");
			sb.append("showReadMessage('<font color=\"red\">操作失败![data=null]</font>', '").append(parentId).append("');");
			sb.append("</script>");
			html = sb.toString();
		}
		
		return html;
	}
	
	/**
	 * 返回字段定义
	 * @param fields 字段定义
	 * @param except 不需要显示的字段
	 * @return String
	 */
	public String printMacadminFields(Field[] fields, String[] except)
	{		
		if (fields != null && fields.length > 0)
		{
			StringBuilder sb = new StringBuilder();		
			for (Field field : fields)
			{
				if (field != null)
				{
					//不需要显示的
					if (except != null && except.length > 0)
					{
						String fieldName = field.getName();
						if (fieldName != null)
						{
							boolean ex = false;
							for (int j = 0; j < except.length; j++)
							{
								if (fieldName.equals(except[j]))
								{
									ex = true;
									break;
								}
							}
							if (ex)
								continue;
						}
					}
					String fieldHtml = printField(field, TYPE_MACADMIN);
					if (fieldHtml != null && !fieldHtml.isEmpty())
					{
						sb.append("<div class='form-group'>");  
						sb.append("<label class='control-label col-xs-3 col-lg-3' style='overflow:hidden' for='").append(field.getName()).append("'>");
						String display = field.getDisplay();
						if (display != null && !display.isEmpty())
							sb.append(display);
						else
							sb.append("&nbsp;");
						sb.append("</label>");  
						sb.append("<div class='col-xs-9 col-lg-9' style='overflow:hidden'>");  
						sb.append(fieldHtml);
						sb.append("</div>");  
						sb.append("</div>");  
					}
				}
			}
			
			return sb.toString();
		}
		else
			return "";
	}
	
}

/*
 * Records one step of a web test: a type tag, a pass flag, a remark, a URL and a message buffer.
 * As a MessageListener it lets the HTTP helpers write response text straight into the step, and
 * the buffer is created on first use.
 */
package net.milalin.test;

import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;

public class TestResult implements MessageListener
{
	public final static String TYPE_SERVLET = "servlet";
	public final static String TYPE_CASE = "case";
	public final static String TYPE_RESULT = "result";
	public final static String TYPE_CHANGE = "change";
	public final static String TYPE_LOGOUT = "logout";
	public final static String TYPE_LOGIN = "login";
	public final static String TYPE_READ = "read";
	public final static String TYPE_PARAM = "param";
	
	private String type;
	private boolean result;
	private String remark;
	private String url;
	private StringBuilder sb;
	
	public TestResult(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setResult(boolean result)
	{
		this.result = result;
	}

	public boolean getResult()
	{
		return this.result;
	}
	
	public void setRemark(String remark)
	{
		this.remark = remark;
	}
	
	public String getRemark()
	{
		return this.remark;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}

	public String getURL()
	{
		return this.url;
	}

	/**
	 * Appends rather than replaces, so text written earlier stays in front. A null message adds
	 * nothing but still creates the buffer.
	 */
	@Override
	public void setMessage(String message)
	{
		if(this.sb == null)
		{
			this.sb = new StringBuilder();
		}
		if(message != null)
		{
			this.sb.append(message);
		}
	}

	@Override
	public String getMessage()
	{
		if(this.sb == null)
		{
			this.sb = new StringBuilder();
		}
		return this.sb.toString();
	}

	@Override
	public MessageListener append(String message)
	{
		if(message != null && !message.isEmpty())
		{
			if(this.sb == null)
			{
				this.sb = new StringBuilder();
			}
			this.sb.append(message);
		}
		return this;
	}

	@Override
	public MessageListener appendln(String message)
	{
		if(message != null && !message.isEmpty())
		{
			if(this.sb == null)
			{
				this.sb = new StringBuilder();
			}
			this.sb.append(message);
			if(message == null || message.isEmpty() || !message.endsWith("\r\n"))
			{
				this.sb.append("\r\n");
			}
		}
		return this;
	}

	@Override
	public MessageListener append(String format, String... args)
	{
		String msg = DataUtility.GetFormatString(format, args);
		if(msg != null)
		{
			this.append(msg.toString());
		}
		return this;
	}

	@Override
	public MessageListener appendln(String format, String... args)
	{
		// Adds a break only if the buffer does not already end in CRLF. For "ab" (length 2),
		// lastIndexOf is -1, below 0, so CRLF is added. For "ab\r\n", it is 2, not below 2. An
		// empty buffer gets no break.
		this.append(format, args);
		if(this.sb != null && this.sb.lastIndexOf("\r\n") < this.sb.length() - 2)
		{
			this.sb.append("\r\n");
		}
		return this;
	}

}

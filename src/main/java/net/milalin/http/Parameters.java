/*
 * Wraps a servlet request so its parameters are read in one charset: the charset named in the
 * request's Content-Type, or else the locale manager's encoding. getParameters sets that charset
 * on the request, decodes each value through getParameterValues and decode, joins repeated values
 * with ";" and caches the map. getParameter, getHtmlParameter and getParameters(Field[]) all read
 * through that cache, so the first of these calls fixes its contents. Charset errors are reported
 * as host background messages when a host is set, and are otherwise ignored.
 */
package net.milalin.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Parameters
{
	Host host;
	HttpServletRequest request;
	LocaleManager localeManager;
	/**
	 * Cached after the first getCharset call. Later Content-Type or locale changes are not seen.
	 */
	String charset;
	HostManager hostManager;
	/**
	 * Lazily built request map. If setParameter creates it first, getParameters returns it as it
	 * is and never reads the request.
	 */
	StringHash parameters;
	
	/**
	 * constructor
	 */
	public Parameters(String tokenCode,String clientIp,HttpServletRequest request)
	{
		// If no host manager exists, the host is null, and initial then stores neither the host
		// nor the request.
		initial(getHost(tokenCode, clientIp),request);
	}
	/**
	 * constructor
	 */
	public Parameters(Host host,HttpServletRequest request)
	{
		initial(host,request);
	}
	
	protected Host getHost(String tokenCode,String clientIp)
	{
		Host	host = null;
        // The textual client address is turned into a number, because that is the form the host
        // manager's lookup takes.
        long ip = DataUtility.IpToLong(clientIp);
		HostManager	hm = getHostManager();
		if(hm != null)
			host = hm.getHost(tokenCode, ip, null);
		return host;
	}
	
	public HostManager getHostManager()
	{
		if(hostManager == null)
			hostManager = HostManager.getInstance();
		return hostManager;
	}
	/**
	 * Returns null for null. If the charset is unsupported, it returns the input unchanged.
	 * Because '+' is rewritten after encoding, a space comes out as %20, so "a b" becomes "a%20b".
	 */
	public String encode(String s)
	{
		String	news = s;
		if(s != null)
		{
			String charset = getCharset();
			try 
			{
				news = URLEncoder.encode(s, charset);
			} 
			catch (UnsupportedEncodingException e) 
			{
				if(getHost() != null)
				{
					StringBuilder	error = new StringBuilder();
					error.append("UnsupportedEncodingException when URL encoding");
					error.append("[string=").append(s).append(", charset=").append(charset).append("] - ");
					if(e != null)
						error.append(e.getMessage());
					getHost().backgroundMessage(2,error.toString(),1);
				}
			}
			if(news != null)
				news = news.replaceAll("\\+","%20");
		}
		return news;
	}
	/**
	 * Returns "" for a null or empty input, when there is no charset, or when the charset is
	 * unsupported.
	 */
	public String decode(String s)
	{
		String	news = "";
		String charset = getCharset();
		if(s != null && !s.isEmpty() && charset != null && !charset.isEmpty())
		{
			// For GBK and GB2312 the string is not URL-decoded: its ISO-8859-1 bytes are reread in
			// that charset, so '%' and '+' pass through unchanged.
			if(charset.equalsIgnoreCase("GBK") || charset.equalsIgnoreCase("GB2312"))
			{
				try 
				{
	                news = new String(s.getBytes("ISO-8859-1"), charset);
				} 
				catch (UnsupportedEncodingException e) 
				{
					if(getHost() != null)
					{
						StringBuilder	error = new StringBuilder();
						error.append("UnsupportedEncodingException when transfer charset string");
						error.append(" from ").append("ISO-8859-1").append(" to ").append(charset);
						error.append("[string=").append(s).append("] - ");
						if(e != null)
							error.append(e.getMessage());
						getHost().backgroundMessage(2,error.toString(),1);
					}
				}
			}
			else
			{
				try 
				{
					// The container has already decoded the value once. Turning '%' into %25 and
					// '+' into %2B first makes URLDecoder keep them as they are: "50%" and "a+b"
					// come back unchanged.
					news = URLDecoder.decode(DataUtility.Replace(DataUtility.Replace(s, "%", "%25"), "+", "%2B"), charset);
				}
				catch (UnsupportedEncodingException e) 
				{
					if(getHost() != null)
					{
						StringBuilder	error = new StringBuilder();
						error.append("UnsupportedEncodingException when decode URL string");
						error.append("[string=").append(s).append(", charset=").append(charset).append("] - ");
						if(e != null)
							error.append(e.getMessage());
						getHost().backgroundMessage(2,error.toString(),1);
					}
				}
			}
		}
		return news;
	}
	
	/**
	 * initial
	 */
	void initial(Host host,HttpServletRequest request)
	{
		// With a null host the request is dropped as well, so every parameter method then behaves
		// as if there were no request.
		if(host != null)
		{
			this.host = host;
			this.request = request;
			setLocaleManager(host.getLocaleManager());
		}
	}
	
	/**
	 * is contains parameter key
	 */
	public boolean containsKey(String key)
	{
		if(key == null)
			return false;
		if(request != null)
		{
		    Enumeration e = request.getParameterNames();
            if (e != null)
            {
            	String	name;
                while (e.hasMoreElements())
                {
                    name = (String)e.nextElement();
                    if((name != null) && name.equals(key))
                    	return true;
                }
            }
		}
		return false;
	}
	
	/**
	 * get request's parameter string
	 */
	public String getParameter(String key)
	{
		String	value = null;
		StringHash params = getParameters();
		if(params != null)
			value = params.get(key);
		return value;
	}
	
    /**
     * get request's parameter values array
     */
    public String[] getParameterValues(String key)
    {
        String[] values = null;
        if(request != null && key != null)
        {
            values = request.getParameterValues(key);
            if(values != null && values.length > 0)
            {
                for(int i = 0;i < values.length;i ++)
                {
                    if(values[i] != null)
                    {
                        // Each non-null element is replaced by its decoded form, using the charset
                        // from getCharset.
                        values[i] = decode(values[i]);
                    }
                        
                }
            }
        }
        return values;
    }
	
	/**
	 * get parameter name string array
	 */
	public String[] getParameterNames()
	{
		// Skips null and empty names, and reads the request rather than the cache.
		ArrayList<String> list = new ArrayList<String>();
		if(request != null)
		{
		    Enumeration e = request.getParameterNames();
            if (e != null)
            {
            	String key;
                while (e.hasMoreElements())
                {
                    key = (String)e.nextElement();
                    if((key != null) && !key.isEmpty())
                    	list.add(key);
                }
            }
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * change request parameter to hashtable and return
	 */
	public StringHash getParameters()
	{
		// Once built, the map is reused as is, so later changes to the request are not reflected.
		if(parameters != null)
			return parameters;
		if(request != null)
		{
			parameters = new StringHash();
			String charset = getCharset();
			if(charset != null && !charset.isEmpty())
			{
				try 
				{
					// The encoding is set before any parameter is read below, so the container
					// decodes the values in this charset.
					request.setCharacterEncoding(getCharset());
				} 
				catch (UnsupportedEncodingException e) 
				{
					if(getHost() != null)
					{
						StringBuilder	error = new StringBuilder();
						error.append("UnsupportedEncodingException when set reuqest charseterEncoding");
						error.append("[charset=").append(getCharset()).append("] - ");
						if(e != null)
							error.append(e.getMessage());
						getHost().backgroundMessage(2,error.toString(),1);
					}
				}
			}
            Enumeration e = request.getParameterNames();
            while (e.hasMoreElements())
            {
            	String key = (String)e.nextElement();
            	String[] value = getParameterValues(key);
                // A key whose values are all skipped is still stored, with "".
                if(key != null && value != null && value.length > 0)
                {
                	StringBuilder	sb = new StringBuilder();
                	boolean			delim = false;
                	for(String str : value)
                	{
                		// Empty values and the literal text "null" are dropped. For example,
                		// values {"a", "", "null", "b"} give "a;b".
                		if(str != null && !str.isEmpty() && !str.equals("null"))
                		{
                			if(delim == true)
                				sb.append(";");
                			else
                				delim = true;
                			sb.append(str);
                		}
                	}
                	parameters.put(key, sb.toString());
                }
            }
		}
		return parameters;
	}
	
	/**
	 * set parameter
	 */
	public void setParameter(String key,String value)
	{
		if(key != null && value != null)
		{
			if(parameters == null)
				parameters = new StringHash();
			parameters.put(key,value);
		}
	}
	
	/**
	 * get html string from parameter that except some key
	 */
	public String getHtmlParameter(String... exceptKeys)
	{
		// Builds a query string in the request's name order. Values come from the cache, so
		// repeated values appear joined with ";". Only values are encoded, and keys are written as
		// they are.
		StringBuilder	sb = new StringBuilder();
		if(request != null)
		{
			String	value;
			boolean	delim = false;
			Enumeration e = request.getParameterNames();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				value = getParameter(key);
				if(key != null && value != null && !value.isEmpty() && !value.equals("null"))
				{
					if(exceptKeys != null && exceptKeys.length > 0)
					{
						boolean	flag = false;
						for(String ek : exceptKeys)
						{
							// A listed key is left out entirely. For example, with x="1 2" and
							// y="3", excluding "y" gives "x=1%202".
							if(ek != null && key.equals(ek))
							{
								flag = true;
								break;
							}
						}
						if(flag)
							continue;
					}
					if(delim)
						sb.append('&');
					else
						delim = true;
					sb.append(key).append('=').append(encode(value));
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * change field values array to hashtable by request's parameter and return
	 */
	public StringHash getParameters(Field fields[])
	{
		// The cache is copied, so the field values put below do not change it. A field with the
		// same name as a request parameter replaces that parameter's value.
		StringHash	info = getParameters();
		if(info != null)
			info = info.getCopy();
		else
			info = new StringHash();
		if(fields != null && fields.length > 0)
		{
			for(Field field : fields)
			{
				if(field != null)
				{
					String	name = field.getName();
					String	v,value = field.getValue();
					if(name != null && value != null)
					{
						v = value;
						int	format = field.getFormat();
						// format 32: ";"-separated numeric values are OR-ed together
						if(format == 32)
						{
							boolean	flag = false;
							int		check = 0;
							String[] values = DataUtility.StringToArray(value,";");
							if(values != null && values.length > 0)
							{
								for(int i = 0;i < values.length;i ++)
								{
									if(values[i] != null && !values[i].isEmpty() && DataUtility.IsNumber(values[i]))
									{
										flag = true;
										check |= DataUtility.StringToInt(values[i]);
									}
								}
							}
							if(flag == true)
								v = "" + check;
						}
						info.put(name,v);
					}
				}
			}
		}
		return info;
	}
	
	/**
	 * get host
	 */
	protected Host getHost()
	{
		return host;
	}
	
	/**
	 * set locale manager
	 */
	public void setLocaleManager(LocaleManager localeManager)
	{
		this.localeManager = localeManager;
	}
	public LocaleManager getLocaleManager()
	{
		// The looked-up manager is kept, so the lookup runs only once.
		if(localeManager == null)
		{
			// With no host, the process-wide MilaLin locale manager is used.
			if(host != null)
				localeManager = host.getLocaleManager();
			else
			{
				MilaLin	info = MilaLin.getInstance();
				localeManager = info.getLocaleManager();
			}
			setLocaleManager(localeManager);
		}
		return localeManager;
	}
	
	public String getCharset()
	{
		if(charset == null)
		{
			if(request != null)
			{
				// Splits the Content-Type at ";" and takes the text after "charset=". For example,
				// "text/html; charset=UTF-8" yields "UTF-8". If several parts contain "charset=",
				// the last one wins.
				String[]	array = DataUtility.StringToArray(request.getContentType(),";");
				if(array != null && array.length > 0)
				{
					for(String str : array)
					{
						if(str != null && !str.isEmpty())
						{
							int		loc = str.indexOf("charset=");
							if(loc >= 0)
								charset = str.substring(loc + 8);
						}
					}
				}
			}
			// When the Content-Type names no charset, this falls back to the locale manager, which
			// is either the host's or the process-wide one.
			if(charset == null || charset.isEmpty())
				charset = getLocaleManager().getCharacterEncoding();
		}
		return charset;
	}
	
	/**
	 * get HttpServletRequest object
	 */
	public HttpServletRequest getRequest()
	{
		return request;
	}
}

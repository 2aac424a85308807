package net.milalin.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import net.milalin.http.message.VisitMessage;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Static helpers of the servlets: session attributes, cookies, client address and system, HTML
 * text, and visits to other HTTP servers.
 */
public final class HttpUtility
{
	static final String	DEFAULT_CHARSET = "UTF-8";
	static final int	COOKIE_MAX_AGE = 365 * 24 * 3600;	// seconds; a null value deletes the cookie
	
	// client system and browser names looked for in the User-Agent, first match wins
	static final String[]	AGENT_OS = {"Windows Phone", "Android", "iPhone OS", "CPU OS", "Mac OS X", "Windows", "CrOS", "Linux"};
	static final String[]	AGENT_BROWSER = {"MicroMessenger/", "Edg/", "OPR/", "Firefox/", "Chrome/", "Safari/", "MSIE ", "Trident/"};
	
	// cookies of the visits to other servers, by session key
	static final Hashtable<String, CookieStore>	cookieStores = new Hashtable<String, CookieStore>();
	
	private HttpUtility()
	{
	}
	
	/**
	 * get attribute of the request's session, null without session
	 */
	public static Object GetSessionAttribute(HttpServletRequest request,String name)
	{
		HttpSession	session = request.getSession(false);
		if(session == null)
			return null;
		return session.getAttribute(name);
	}
	
	/**
	 * set attribute of the request's session (the session is created); a null value removes it
	 */
	public static void SetSessionAttribute(HttpServletRequest request,String name,Object value)
	{
		request.getSession(true).setAttribute(name,value);
	}
	
	/**
	 * remove attribute of the request's session
	 */
	public static void RemoveSessionAttribute(HttpServletRequest request,String name)
	{
		HttpSession	session = request.getSession(false);
		if(session != null)
			session.removeAttribute(name);
	}
	
	/**
	 * get value of the cookie, null if the request has no such cookie
	 */
	public static String GetCookieValue(HttpServletRequest request,String name)
	{
		Cookie[]	cookies = request.getCookies();
		if(cookies != null && name != null)
		{
			for(Cookie cookie : cookies)
			{
				if(cookie != null && name.equals(cookie.getName()))
					return cookie.getValue();
			}
		}
		return null;
	}
	
	/**
	 * get value of the cookie written by CreateCookieWithEncode
	 */
	public static String GetCookieValueWithDecode(HttpServletRequest request,MilaLin milalin,String name)
	{
		String	value = GetCookieValue(request,name);
		if(value != null && !value.isEmpty() && milalin != null)
			value = milalin.deCode(value);
		return value;
	}
	
	/**
	 * write the cookie for the whole site; a null value deletes it
	 */
	public static void CreateCookie(HttpServletResponse response,String name,String value)
	{
		Cookie	cookie = new Cookie(name,value == null ? "" : value);
		cookie.setPath("/");
		cookie.setMaxAge(value == null ? 0 : COOKIE_MAX_AGE);
		response.addCookie(cookie);
	}
	
	/**
	 * write the cookie with its value encoded by MilaLin.enCode; a null value deletes it
	 */
	public static void CreateCookieWithEncode(HttpServletResponse response,MilaLin milalin,String name,String value)
	{
		if(value != null && milalin != null)
			value = milalin.enCode(value);
		CreateCookie(response,name,value);
	}
	
	/**
	 * delete the cookie
	 */
	public static void RemoveCookie(HttpServletResponse response,String name)
	{
		CreateCookie(response,name,null);
	}
	
	/**
	 * client IP address: the remote address of the connection; the IPv6 loopback is given as 127.0.0.1
	 */
	public static String GetGuestIp(HttpServletRequest request)
	{
		String	ip = request.getRemoteAddr();
		if("0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip))
			ip = "127.0.0.1";
		return ip;
	}
	
	/**
	 * client system and browser from the User-Agent, e.g. "Windows NT 10.0 Chrome/120.0"; the whole
	 * User-Agent when neither is known, null without User-Agent
	 */
	public static String GetGuestInfo(HttpServletRequest request)
	{
		String	agent = request.getHeader("User-Agent");
		if(agent == null || agent.isEmpty())
			return null;
		String	os = GetAgentPart(agent,AGENT_OS,";)");
		String	browser = GetAgentPart(agent,AGENT_BROWSER,"; )");
		if(os == null && browser == null)
			return agent;
		if(os == null)
			return browser;
		if(browser == null)
			return os;
		return os + " " + browser;
	}
	
	/**
	 * the text from the first key found up to one of the end characters
	 */
	static String GetAgentPart(String agent,String[] keys,String ends)
	{
		for(String key : keys)
		{
			int	loc = agent.indexOf(key);
			if(loc >= 0)
			{
				int	end = loc + key.length();
				while(end < agent.length() && ends.indexOf(agent.charAt(end)) < 0)
					end ++;
				return agent.substring(loc,end).trim();
			}
		}
		return null;
	}
	
	/**
	 * root URL of the web application: scheme://host[:port]/context, without ending '/'
	 */
	public static String GetRootURL(HttpServletRequest request)
	{
		String	scheme = request.getScheme();
		int		port = request.getServerPort();
		StringBuilder	sb = new StringBuilder();
		sb.append(scheme).append("://").append(request.getServerName());
		if(port > 0 && !(port == 80 && "http".equalsIgnoreCase(scheme)) && !(port == 443 && "https".equalsIgnoreCase(scheme)))
			sb.append(':').append(port);
		sb.append(request.getContextPath());
		return sb.toString();
	}
	
	/**
	 * remove the script elements from html
	 */
	public static String HtmlClearScript(String html)
	{
		if(html == null || html.isEmpty())
			return html;
		html = html.replaceAll("(?is)<script[^>]*>.*?</script\\s*>","");
		// a script tag without end tag
		return html.replaceAll("(?is)<script[^>]*>","");
	}
	
	/**
	 * html to plain text
	 */
	public static String HtmlToString(String html)
	{
		return DataUtility.HtmlToString(html);
	}
	
	/**
	 * text to html (escaped, line breaks and spaces kept)
	 */
	public static String StringToHTML(String s)
	{
		return DataUtility.StringToHtml(s);
	}
	
	/**
	 * text to HTML text or an attribute value: the five markup characters become entities; null gives null
	 */
	public static String EscapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * text to \\u escapes for the non single-byte characters (LocaleManager with isUnicode)
	 */
	public static String native2utf(String s)
	{
		if(s == null)
			return null;
		return DataUtility.Native2Ascii(s);
	}
	
	/**
	 * append the URL encoded (UTF-8) parameters to url with '?' or '&'; null url gives null
	 */
	public static String AppendUrlParameters(String url,StringHash params)
	{
		return AppendUrlParameters(url,params,DEFAULT_CHARSET);
	}
	
	static String AppendUrlParameters(String url,StringHash params,String charset)
	{
		if(url == null || params == null || params.isEmpty())
			return url;
		StringBuilder	sb = new StringBuilder(url);
		boolean			delim = url.indexOf('?') >= 0;
		if(delim && !url.endsWith("?") && !url.endsWith("&"))
			sb.append('&');
		else if(!delim)
			sb.append('?');
		delim = false;
		for(Map.Entry<String, String> entry : params.entrySet())
		{
			if(delim)
				sb.append('&');
			else
				delim = true;
			sb.append(Encode(entry.getKey(),charset)).append('=').append(Encode(entry.getValue(),charset));
		}
		return sb.toString();
	}
	
	static String Encode(String s,String charset)
	{
		try 
		{
			return URLEncoder.encode(s,charset);
		} 
		catch (UnsupportedEncodingException e) 
		{
			return s;
		}
	}
	
	/**
	 * GET url with the parameters and return the body decoded in charset (else the charset of the
	 * reply, else UTF-8), cut after the last returnEnd when given. Visits with the same sessionKey
	 * share their cookies. Null on failure, the error goes to listener and host.
	 */
	public static String VisitUrlWithGet(Host host,String url,StringHash params,StringHash header,String returnEnd,String charset,String sessionKey,MessageListener listener)
	{
		return Visit(host,false,url,params,header,charset,sessionKey,GetStringHandler(returnEnd,charset),listener);
	}
	
	/**
	 * GET as above, with URL, parameters, header, returnEnd and charset of the message
	 */
	public static String VisitUrlWithGet(Host host,VisitMessage message,String sessionKey,MessageListener listener)
	{
		if(message == null)
			return null;
		return VisitUrlWithGet(host,message.getURL(),message.getParameters(),message.getHeader(),message.getReturnEnd(),message.getReturnCharset(),sessionKey,listener);
	}
	
	/**
	 * POST the parameters as form to url, otherwise as VisitUrlWithGet
	 */
	public static String VisitUrlWithPost(Host host,String url,StringHash params,StringHash header,String returnEnd,String charset,String sessionKey,MessageListener listener)
	{
		return Visit(host,true,url,params,header,charset,sessionKey,GetStringHandler(returnEnd,charset),listener);
	}
	
	/**
	 * POST as above, with URL, parameters, header, returnEnd and charset of the message
	 */
	public static String VisitUrlWithPost(Host host,VisitMessage message,String sessionKey,MessageListener listener)
	{
		if(message == null)
			return null;
		return VisitUrlWithPost(host,message.getURL(),message.getParameters(),message.getHeader(),message.getReturnEnd(),message.getReturnCharset(),sessionKey,listener);
	}
	
	/**
	 * GET url and save the body as fileName in the host's temp directory; the caller deletes the
	 * file. charset encodes the parameters. Null on failure.
	 */
	public static File VisitUrlFile(Host host,String url,StringHash params,StringHash header,String charset,String fileName,String sessionKey,MessageListener listener)
	{
		File	dir = null;
		if(host != null)
			dir = host.getPrivateTempDir();
		if(dir == null || fileName == null || fileName.isEmpty())
		{
			Report(host,listener,"No temp directory or file name to download[url=" + url + ", fileName=" + fileName + "]");
			return null;
		}
		final File	file = new File(dir,fileName);
		ResponseHandler<File>	handler = new ResponseHandler<File>()
		{
			@Override
			public File handleResponse(HttpResponse response) throws IOException
			{
				HttpEntity	entity = CheckResponse(response);
				OutputStream	os = new FileOutputStream(file);
				try 
				{
					if(entity != null)
						entity.writeTo(os);
				} 
				catch (IOException e) 
				{
					os.close();
					file.delete();
					throw e;
				}
				os.close();
				return file;
			}
		};
		return Visit(host,false,url,params,header,charset,sessionKey,handler,listener);
	}
	
	static <T> T Visit(Host host,boolean post,String url,StringHash params,StringHash header,String charset,String sessionKey,ResponseHandler<T> handler,MessageListener listener)
	{
		if(url == null || url.isEmpty())
		{
			Report(host,listener,"URL is empty when visit url");
			return null;
		}
		if(charset == null || charset.isEmpty())
			charset = DEFAULT_CHARSET;
		T	result = null;
		CloseableHttpClient	client = HttpClients.createDefault();
		try 
		{
			HttpRequestBase	method;
			if(post)
			{
				HttpPost	httpPost = new HttpPost(url);
				ArrayList<NameValuePair>	pairs = new ArrayList<NameValuePair>();
				if(params != null)
				{
					for(Map.Entry<String, String> entry : params.entrySet())
						pairs.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(pairs,charset));
				method = httpPost;
			}
			else
				method = new HttpGet(AppendUrlParameters(url,params,charset));
			if(header != null)
			{
				for(Map.Entry<String, String> entry : header.entrySet())
					method.setHeader(entry.getKey(),entry.getValue());
			}
			result = client.execute(method,handler,GetContext(sessionKey));
		} 
		catch (IOException | IllegalArgumentException e) 
		{
			StringBuilder	error = new StringBuilder();
			error.append(e.getClass().getSimpleName()).append(" when visit url");
			error.append("[url=").append(url).append("] - ");
			error.append(e.getMessage());
			Report(host,listener,error.toString());
		}
		finally
		{
			try 
			{
				client.close();
			} 
			catch (IOException e) 
			{
			}
		}
		return result;
	}
	
	/**
	 * context with the cookie store of the session key (a new store for a new key)
	 */
	static HttpClientContext GetContext(String sessionKey)
	{
		HttpClientContext	context = HttpClientContext.create();
		if(sessionKey != null)
		{
			synchronized(cookieStores)
			{
				CookieStore	store = cookieStores.get(sessionKey);
				if(store == null)
				{
					store = new BasicCookieStore();
					cookieStores.put(sessionKey,store);
				}
				context.setCookieStore(store);
			}
		}
		return context;
	}
	
	static ResponseHandler<String> GetStringHandler(final String returnEnd,final String charset)
	{
		return new ResponseHandler<String>()
		{
			@Override
			public String handleResponse(HttpResponse response) throws IOException
			{
				HttpEntity	entity = CheckResponse(response);
				if(entity == null)
					return "";
				String	cs = charset;
				if(cs == null || cs.isEmpty())
				{
					Charset	c = ContentType.getOrDefault(entity).getCharset();
					cs = c != null ? c.name() : DEFAULT_CHARSET;
				}
				String	body = new String(EntityUtils.toByteArray(entity),cs);
				// what follows the last returnEnd is dropped
				if(returnEnd != null && !returnEnd.isEmpty())
				{
					int	loc = body.lastIndexOf(returnEnd);
					if(loc >= 0)
						body = body.substring(0,loc + returnEnd.length());
				}
				return body;
			}
		};
	}
	
	/**
	 * the entity of a 2xx reply, else HttpResponseException
	 */
	static HttpEntity CheckResponse(HttpResponse response) throws IOException
	{
		int	status = response.getStatusLine().getStatusCode();
		if(status < 200 || status >= 300)
		{
			EntityUtils.consume(response.getEntity());
			throw new HttpResponseException(status,response.getStatusLine().getReasonPhrase());
		}
		return response.getEntity();
	}
	
	static void Report(Host host,MessageListener listener,String error)
	{
		if(listener != null)
			listener.appendln(error);
		if(host != null)
			host.backgroundMessage(2,error,2);
	}
}

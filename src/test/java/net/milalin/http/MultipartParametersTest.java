/*
 * Builds a multipart/form-data body by hand, hands it to MultipartParameters through a proxy
 * request, and checks that form fields, a query-string parameter and the file part all come back.
 * The anonymous subclass overrides getHost so that no token lookup is made; the Host it returns
 * has a null LocaleManager. The file part is reached in two steps, as the servlets reach it: the
 * "input-stream" field names the part, and getInputStream with that name yields the part's bytes.
 */
package net.milalin.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import net.milalin.system.Host;
import net.milalin.system.LocaleManager;

/**
 * A multipart upload as ObjectServlet/SystemServlet/TestServlet read it: the form fields through
 * getParameter, the file part named by "input-stream" through getInputStream.
 */
public class MultipartParametersTest
{
	/**
	 * Must match the boundary in the Content-Type header that the proxy request returns, or the
	 * body would not split into parts.
	 */
	static final String	BOUNDARY = "----milalinBoundary";

	@Test
	public void readsFieldsAndFilePart() throws Exception
	{
		// Each part ends with CRLF before the next delimiter, and the last delimiter ends with
		// "--"; the file part's filename carries a Windows directory path.
		String	body = "--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"action\"\r\n\r\n"
				+ "uploadTempFile\r\n"
				+ "--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"input-stream\"\r\n\r\n"
				+ "upload\r\n"
				+ "--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"remark\"\r\n\r\n"
				+ "\u4e2d\u6587\r\n"
				+ "--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"C:\\docs\\case.xlsx\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n"
				+ "file content\r\n"
				+ "--" + BOUNDARY + "--\r\n";
		// The body is encoded as UTF-8, matching the charset in the content type, so the non-ASCII
		// remark field should decode back to the same characters.
		Parameters	parameters = new MultipartParameters("token", "127.0.0.1", request(body.getBytes("UTF-8")))
		{
			@Override
			protected Host getHost(String tokenCode, String clientIp)
			{
				return new Host()
				{
					@Override
					public LocaleManager getLocaleManager()
					{
						return null;
					}
				};
			}
		};

		assertEquals("uploadTempFile", parameters.getParameter("action"));
		assertEquals("\u4e2d\u6587", parameters.getParameter("remark"));
		assertEquals("objectTest", parameters.getParameter("objectName"));	// from the query string
		// The directory part of the path is dropped, leaving only the file name.
		assertEquals("case.xlsx", parameters.getParameter("upload"));		// file input gives its file name

		// as the servlets do it
		String	isKey = parameters.getParameter("input-stream");
		// The cast is needed because getInputStream(String) is reached through MultipartParameters
		// and not through the Parameters type.
		InputStream	is = ((MultipartParameters) parameters).getInputStream(isKey);
		ByteArrayOutputStream	out = new ByteArrayOutputStream();
		int	b;
		while ((b = is.read()) >= 0)
			out.write(b);
		assertEquals("file content", out.toString("UTF-8"));
		// remark is a plain field and not a file part, so no stream is expected for it.
		assertNull(((MultipartParameters) parameters).getInputStream("remark"));
	}

	/**
	 * POST request with the body; the query string holds objectName=objectTest
	 */
	static HttpServletRequest request(final byte[] body)
	{
		final ByteArrayInputStream	in = new ByteArrayInputStream(body);
		final ServletInputStream	sis = new ServletInputStream()
		{
			@Override
			public int read()
			{
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len)
			{
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished()
			{
				// Reports the end of the body once the byte array has nothing left to read.
				return in.available() == 0;
			}

			@Override
			public boolean isReady()
			{
				return true;
			}

			// Reads here never block, so no listener is needed and the call is ignored.
			@Override
			public void setReadListener(ReadListener listener)
			{
			}
		};
		// Answers only the request methods listed below; every other method gets null.
		InvocationHandler	handler = new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String	name = method.getName();
				if (name.equals("getMethod"))
					return "POST";
				if (name.equals("getContentType"))
					return "multipart/form-data; boundary=" + BOUNDARY + "; charset=UTF-8";
				// body.length is the byte count of the UTF-8 body, not the character count of the
				// string it came from.
				if (name.equals("getContentLength"))
					return body.length;
				if (name.equals("getContentLengthLong"))
					return (long) body.length;
				if (name.equals("getInputStream"))
					return sis;
				if (name.equals("getParameterNames"))
					return Collections.enumeration(Collections.singletonList("objectName"));
				// args[0] is the parameter name asked for; only objectName has a value.
				if (name.equals("getParameterValues"))
					return "objectName".equals(args[0]) ? new String[] { "objectTest" } : null;
				return null;
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(MultipartParametersTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, handler);
	}
}

package net.milalin.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import net.milalin.util.StringHash;

/**
 * Parameters of a multipart/form-data request. The form fields go into the same parameter map as
 * in Parameters; the uploaded file parts are kept by field name and read with getInputStream.
 */
public class MultipartParameters extends Parameters
{
	Hashtable<String, FileItem> files = new Hashtable<String, FileItem>();	// field name => file part
	
	/**
	 * constructor
	 */
	public MultipartParameters(String tokenCode,String clientIp,HttpServletRequest request)
	{
		super(tokenCode,clientIp,request);
		parseRequest();
	}
	
	/**
	 * parse the multipart body into the parameter map
	 */
	void parseRequest()
	{
		// As in Parameters, nothing is read without a host (the request is not stored then).
		if(request == null)
			return;
		String charset = getCharset();
		List<FileItem> items = null;
		try 
		{
			ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
			// file names and field names are written in the page's charset
			upload.setHeaderEncoding(charset);
			items = upload.parseRequest(request);
		} 
		catch (FileUploadException e) 
		{
			if(getHost() != null)
			{
				StringBuilder	error = new StringBuilder();
				error.append("FileUploadException when parse multipart request - ");
				if(e != null)
					error.append(e.getMessage());
				getHost().backgroundMessage(2,error.toString(),1);
			}
		}
		// Values of one name are joined with ";" and empty values and "null" are skipped, as in
		// Parameters.getParameters. A file part gives its file name, as a file input does in a
		// plain form.
		LinkedHashMap<String, StringBuilder> fields = new LinkedHashMap<String, StringBuilder>();
		if(items != null)
		{
			for(FileItem item : items)
			{
				String	name = item.getFieldName();
				if(name == null || name.isEmpty())
					continue;
				String	value = null;
				if(item.isFormField())
				{
					try 
					{
						value = item.getString(charset);
					} 
					catch (UnsupportedEncodingException e) 
					{
						if(getHost() != null)
						{
							StringBuilder	error = new StringBuilder();
							error.append("UnsupportedEncodingException when read multipart field");
							error.append("[name=").append(name).append(", charset=").append(charset).append("] - ");
							if(e != null)
								error.append(e.getMessage());
							getHost().backgroundMessage(2,error.toString(),1);
						}
					}
				}
				else
				{
					if(!files.containsKey(name))
						files.put(name,item);
					value = GetFileName(item.getName());
				}
				StringBuilder	sb = fields.get(name);
				if(sb == null)
				{
					sb = new StringBuilder();
					fields.put(name,sb);
				}
				if(value != null && !value.isEmpty() && !value.equals("null"))
				{
					if(sb.length() > 0)
						sb.append(";");
					sb.append(value);
				}
			}
		}
		// The container still gives the parameters of the query string; the body fields are added
		// to them.
		StringHash	params = super.getParameters();
		for(Map.Entry<String, StringBuilder> entry : fields.entrySet())
		{
			String	key = entry.getKey();
			String	value = entry.getValue().toString();
			String	old = params.containsKey(key) ? params.get(key) : null;
			if(old != null && !old.isEmpty())
				value = value.isEmpty() ? old : old + ";" + value;
			params.put(key,value);
		}
	}
	
	/**
	 * file name without the client's path (some browsers send the full path)
	 */
	static String GetFileName(String name)
	{
		if(name == null)
			return null;
		int	loc = Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\'));
		return name.substring(loc + 1);
	}
	
	/**
	 * get the input stream of the uploaded file part with that field name, null if there is none
	 */
	public InputStream getInputStream(String name)
	{
		InputStream	is = null;
		FileItem	item = null;
		if(name != null)
			item = files.get(name);
		if(item != null)
		{
			try 
			{
				is = item.getInputStream();
			} 
			catch (IOException e) 
			{
				if(getHost() != null)
				{
					StringBuilder	error = new StringBuilder();
					error.append("IOException when get input stream of uploaded file");
					error.append("[name=").append(name).append("] - ");
					if(e != null)
						error.append(e.getMessage());
					getHost().backgroundMessage(2,error.toString(),1);
				}
			}
		}
		return is;
	}
}

package net.milalin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.milalin.object.ObjectOp;
import net.milalin.object.Unit;
import net.milalin.system.Host;

public final class OpUtility
{
	/**
	 * remove invalid unit item from unit item list.
	 * 
	 * @param units    full unit item list.
	 * @param invalid  invalid local name(modtag) list.
	 * @return current unit array. - [WARNING]: change array by index number.
	 */
	public static Unit[] RemoveInvalidUnits(Unit units[], List<String> invalid)
	{
		// A null or empty list returns units unchanged.
		if (invalid != null && invalid.size() > 0)
		{
			return OpUtility.RemoveInvalidUnits(units, invalid.toArray(new String[invalid.size()]));
		}
		return units;
	}

	/**
	 * remove invalid unit item from unit item list.
	 * 
	 * @param units    full unit item list.
	 * @param invalids invalid local name(modtag) list.
	 * @return current unit array. - [WARNING]: change array by index number.
	 */
	public static Unit[] RemoveInvalidUnits(Unit units[], String[] invalids)
	{
		if (units == null || units.length <= 0 || invalids == null || invalids.length <= 0)
		{
			return units;
		}
		// Matches are set to null in place and the array keeps its length, so callers must skip
		// null entries.
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] == null)
			{
				continue;
			}
			for (String name : invalids)
			{
				// Objects.equals lets a null name match a null entry in invalids.
				if (Objects.equals(units[i].getName(), name))
				{
					units[i] = null;
					break;
				}
			}
		}
		return units;
	}

	/**
	 * Set unit editable false.
	 * 
	 * @param units    full unit item list.
	 * @param invalids invalid local name(modtag) list.
	 * @return current unit array. - [WARNING]: change editable properties.
	 */
	public static Unit[] NotEditingInvalidUnits(Unit units[], String[] invalids)
	{
		if (units == null || units.length <= 0 || invalids == null || invalids.length <= 0)
		{
			return units;
		}
		// Matches stay in the array and are only marked not editable, in place.
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] == null)
			{
				continue;
			}
			for (String name : invalids)
			{
				if (Objects.equals(units[i].getName(), name))
				{
					units[i].setEditable(false);
					break;
				}
			}
		}
		return units;
	}

	/**
	 * Obtain mail content from header, main content and footer.
	 * 
	 * @param op          operation object.
	 * @param contentFile mail content file
	 * @param recvUser    user name that sends mail to.
	 * @param params      contains some parameters.
	 * @return the mail content.
	 */
	public static String GetEmailMessage(ObjectOp op, File contentFile,
			String recvUser, StringHash params)
	{
		if (op == null || contentFile == null || !contentFile.exists()) {
			return null;
		}
		Host host = op.getHost();
		if (host == null) {
			return null;
		}
		// Header and footer are read from <root>/program/message, where root comes from the host
		// properties.
		String root = host.getMilaLinProperties().get("milalin.path" + "." + "root", "path");
		File homeFile = new File(root + File.separator + "program" + File.separator + "message");
		if (!homeFile.exists()) {
			return null;
		}
		return  GetEmailMessage(op, new File(homeFile,"emailHeader.html"), 
				contentFile,
				new File(homeFile,"emailFooter.html"), recvUser, params);
	}

	/**
	 * Obtain mail content from header, main content and footer.
	 * 
	 * @param op
	 * @param headerFile mail header file.
	 * @param mainFile   mail main content file.
	 * @param footerFile mail footer file.
	 * @param recvUser   user name that sends mail to.
	 * @param params     contains some parameters.
	 * @return the mail content.
	 */
	public static String GetEmailMessage(ObjectOp op, File headerFile,
			File mainFile, File footerFile, String recvUser, StringHash params)
	{
		// Only the main file is required. A null or missing header or footer is skipped by
		// AppendFileContent.
		if (op == null || mainFile == null || !mainFile.exists())
		{
			return null;
		}
		
		// The caller's params is modified: name, userName and date are put into it and overwrite
		// any earlier values.
		if (params == null) {
			params = new StringHash();
		}
		
		params.put("name", op.getLocaleString("name"));
		// StringHash.put ignores a null value. A null recvUser therefore keeps any earlier
		// userName, or leaves {userName} unreplaced.
		params.put("userName", recvUser);
		params.put("date", DataUtility.LongToDateString(op.getHost().currentTimeMillis(), "yyyy-MM-dd"));
		
		StringBuilder sb = new StringBuilder();
		AppendFileContent(op, headerFile, sb);
		AppendFileContent(op, mainFile, sb);
		AppendFileContent(op, footerFile, sb);
		String message = sb.toString();
		
		// Placeholders are replaced in Hashtable iteration order, which is unspecified. A value
		// that itself contains another {key} may or may not be replaced. Values were trimmed by
		// StringHash.put.
		Set<Map.Entry<String,String>> entrySet  = params.entrySet();
		Iterator<Map.Entry<String,String>> iterator = entrySet.iterator();
		
		while(iterator.hasNext()) {
			Map.Entry<String,String> entry = iterator.next();
			if (entry == null) {
				continue;
			}
			// literal replacement of the {key} placeholder
			message = message.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		
		return message;
	}

	/**
	 * Append the content of file that will add to sb.
	 * 
	 * @param op
	 * @param file
	 * @param sb
	 */
	private static void AppendFileContent(ObjectOp op, File file, StringBuilder sb)
	{
		if (file == null || !file.exists())
		{
			return;
		}
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			StringBuilder error = new StringBuilder();
			error.append("FileNotFoundException when construct FileInputStream[");
			error.append(file.getAbsolutePath()).append("] - ");
			if (e != null)
			{
				error.append(e.getMessage());
			}
			// A file that cannot be opened is only reported and adds nothing.
			op.backgroundMessage(4, error.toString(), 1);
		}
		if (fis != null)
		{
			// Reads with the platform default charset.
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			char[] cbuf = new char[8192];
			int available = 0;
			// Reads in 8192-char chunks until read returns -1.
			do
			{				
				try
				{
					available = br.read(cbuf);
				}
				catch (IOException e)
				{
					StringBuilder error = new StringBuilder();
					error.append("IOException when read bytes from file[");
					error.append(file.getAbsolutePath()).append("] - ");
					if (e != null)
					{
						error.append(e.getMessage());
					}
					op.foregroundMessage(error.toString());
					available = -1;
				}
				
				if (available > 0) {
					sb.append(new String(cbuf, 0, available));
				}
				
			} while (available > 0);
			
			
			try
			{
				fis.close();
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileInputStream[");
				error.append(file.getAbsolutePath()).append("] - ");
				if (e != null)
				{
					error.append(e.getMessage());
				}
				op.backgroundMessage(4, error.toString(), 1);
			}
		}
	}
}

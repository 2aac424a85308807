/*
 * Parses an export template text file. The first line must be "ObjectName: name", the second
 * "ExportClass: class", and each later line has the form "alias = [key1, key2]". Text after '#' is
 * a comment. Instances are created only through `GetExportTemplate`, which returns null after
 * reporting a message on any parse error.
 */
package net.milalin.object.transfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;

public class ExportTemplet {
	/**
	 * Keys that start or end with this marker are constants, not field names.
	 */
	private static final String MARK_CONSTANT = "$";
	private String objectName, exportClass;
	/**
	 * Maps each alias to its key list in file order; a repeated alias replaces the earlier list.
	 */
	private HashMap<String, ArrayList<String>> _templet = null;
	/**
	 * Every non-constant key from all aliases in order, with duplicates kept.
	 */
	private ArrayList<String> _fieldList = null;
	private TObject _object = null;
	private Host host = null;private MessageListener listener = null;
	private ExportTemplet(){
		
	}
	private void setObjectName(String objectName){
		this.objectName = objectName;
	}
	public String getObjectName(){
		return this.objectName;
	}
	private void setExportClass(String exportClass){
		this.exportClass = exportClass;
	}
	public String getExportClass(){
		return this.exportClass;
	}
	public TObject getObject(){
		return this._object;
	}
	protected ArrayList<String> getFieldList(){
		return this._fieldList;
	}
	/**
	 * Returns the stored list itself for a known alias, and a new empty list for an unknown one.
	 */
	protected ArrayList<String> getFieldNames(String templetName){
		if (this._templet.get(templetName) != null)
		   return this._templet.get(templetName);
		else
			return new ArrayList<String>();
	}
	protected Set<String> getAliasSet(){
		return this._templet.keySet();
	}
	/**
	 * Needs a host with a locale manager and an existing regular file; otherwise it returns null
	 * without any message.
	 */
	public static ExportTemplet GetExportTemplate(Host host, File templetFile, MessageListener listener){
		if (host == null || templetFile == null || !templetFile.exists() || !templetFile.isFile())
			return null;
		
		LocaleManager localeManager = host.getLocaleManager();
		if (localeManager == null)
			return null;
		
		ExportTemplet templet = new ExportTemplet();
		String templateString;
		try{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(templetFile));
			// Reads the whole file into a buffer sized by its length. The bytes are then decoded
			// with the platform default charset.
			byte[] buf = new byte[(int) templetFile.length()];
			int off = 0, n;
			while (off < buf.length && (n = bis.read(buf, off, buf.length - off)) != -1)
				off += n;
			templateString = new String(buf, 0, off);
			bis.close();
		}catch(Exception e){
			String message = localeManager.getString("message.export.error.file");
			if (listener != null)
				listener.appendln(message);
			else if (host != null)
				host.foregroundMessage(message);
			
			return null;
		}
		
		// Lines are split only on "\r\n", so a file using bare "\n" endings is read as a single
		// line, and the missing second line then fails the ExportClass check.
		String[] ss = templateString.split("\r\n");
		
		String line = ss[0];
		
		// Comments are stripped before the key is compared, and the key must be exactly
		// "ObjectName". For example, "ObjectName: Customer # main" yields "Customer".
		int colonIndex, noteIndex = line.indexOf('#');
		String objectName = null;
		if (noteIndex != -1)
			line = line.substring(0, noteIndex).trim();
		colonIndex = line.indexOf(':');
		if (colonIndex != -1){
			String keyObjectName = line.substring(0, colonIndex).trim();
			if (keyObjectName.equals("ObjectName")){
				objectName = line.substring(colonIndex + 1).trim();
				if (objectName.isEmpty())
					objectName = null;
			}
		}
		if (objectName != null)
			templet.setObjectName(objectName);
		else{
			String message = localeManager.getString("message.export.error.objectNameMissing");
			if (listener != null)
				listener.appendln(message);
			else if (host != null)
				host.foregroundMessage(message);
			
			return null;
		}
		
		// A missing second line becomes an empty string, which leads to the classNameMissing
		// message.
		line = ss.length > 1 ? ss[1] : "";
		noteIndex = line.indexOf('#');
		String exportClass = null;
		if (noteIndex != -1)
			line = line.substring(0, noteIndex).trim();
		colonIndex = line.indexOf(':');
		if (colonIndex != -1){
			String keyClassName = line.substring(0, colonIndex).trim();
			if (keyClassName.equals("ExportClass")){
				exportClass = line.substring(colonIndex + 1).trim();
				if (exportClass.isEmpty())
					exportClass = null;
			}
		}
		if (exportClass != null)
			templet.setExportClass(exportClass);
		else{
			String message = localeManager.getString("message.export.error.classNameMissing");
			if (listener != null)
				listener.appendln(message);
			else if (host != null)
				host.foregroundMessage(message);
			return null;
		}
		
		templet._object = host.getObject(templet.getObjectName());
		templet._templet = new HashMap<String, ArrayList<String>>();
		templet._fieldList = new ArrayList<String>();
		// Host and listener are set before the remaining lines are parsed so that
		// `parseTempletLine` can report through them.
		templet.host = host;
		templet.listener = listener;
		
		for(int i=2;i<ss.length;i++){
			if (!templet.parseTempletLine(ss[i].trim())){
				StringBuilder tempstr = new StringBuilder();
				tempstr.append(" ");
				tempstr.append(localeManager.getString("message.export.error.templetLineNo"));
				tempstr.append(":");
				// Reports the zero-based array index, so the third line of the file is reported as
				// 2.
				tempstr.append(i);
				
				if (listener != null)
					listener.appendln(tempstr.toString());
				else if (host != null)
					host.foregroundMessage(tempstr.toString());
				
				return null;
			}
		}
		return templet;
	}
	/**
	 * An empty line, or a line that is only a comment, is accepted. A line with '=' but no ']' is
	 * accepted only when nothing follows the '='. Otherwise the value must run from '[' to the
	 * first ']', and text after that ']' is ignored. For example, "cols = [$TITLE$, name, age]"
	 * stores "cols" with three keys and adds name and age to the field list.
	 */
	private boolean parseTempletLine(String templetLine){
		int noteIndex = templetLine.indexOf("#");
		int equalIndex = templetLine.indexOf('=');
		int rightBracketIndex = templetLine.indexOf(']');
		String key = null;
		String value = null;
		ArrayList<String> keyList = null;
		if (noteIndex != -1)
			templetLine = templetLine.substring(0, noteIndex).trim();
		if (templetLine.isEmpty())
			return true;
		else if (templetLine != null && equalIndex != -1){
			if (rightBracketIndex == -1){
				if (templetLine.substring(equalIndex + 1).trim().isEmpty())
					return true;
				else{
					this.foregroundMessage(this.getLocaleString("message.export.error.rightBracketMissing"));
					return false;
				}
			}
			key = templetLine.substring(0, equalIndex).trim();
			value = templetLine.substring(equalIndex + 1, rightBracketIndex + 1).trim();
			if (!value.startsWith("[")){
				this.foregroundMessage(this.getLocaleString("message.export.error.leftBracketMissing"));
				return false;
			} else {
				keyList = this.getTempletList(value);
				if (keyList != null){
				    this._templet.put(key, keyList);
				    return true;
				} else{
				    return false;
				}
			}
		} else{
			this.foregroundMessage(this.getLocaleString("message.export.error.equalMissing"));
			return false;
		}
	}
	/**
	 * Strips the surrounding brackets and splits on commas, ignoring spaces and tabs around them.
	 * Any empty key fails, so both "[a,,b]" and "[]" return null.
	 */
	private ArrayList<String> getTempletList(String value){
		value = value.substring(1, value.length() - 1).trim();
		ArrayList<String> list = new ArrayList<String>();
		String[] keys = value.split("( *\t*)*,( *\t*)*");
		for(int i=0;i<keys.length;i++){
			if (keys[i].isEmpty()){
				this.foregroundMessage(this.getLocaleString("message.export.error.keyListNotEmpty"));
				return null;
			}
			list.add(keys[i]);
			// A key counts as a field only when it neither starts nor ends with the marker.
			if (!keys[i].startsWith(MARK_CONSTANT) && !keys[i].endsWith(MARK_CONSTANT))
				this._fieldList.add(keys[i]);
		}
		return list;
	}
	/**
	 * Indents two levels deeper than the caller's messages.
	 */
	public void backgroundMessage(int info_level, String message, int indentLevel){
		if (this.host != null)
			host.backgroundMessage(info_level, message, indentLevel + 2);
	}
	public void foregroundMessage(String message){
		if (this.listener != null)
			this.listener.appendln(message);
		else if (this.host != null)
			this.host.foregroundMessage(message);
	}
	/**
	 * Returns the key unchanged if the object name or key is null or empty, or if there is no host
	 * or locale manager.
	 */
	public String getLocaleObjectString(String objectName, String key){
		if (objectName == null || objectName.isEmpty() || key == null || key.isEmpty() || this.host == null)
			return key;
		
		LocaleManager localeManager = this.host.getLocaleManager();
		return localeManager == null ? key : localeManager.getObjectString(objectName, key);
	}
	public String getLocaleString(String key){
		if (key == null || key.isEmpty() || this.host == null)
			return key;
		
		LocaleManager localeManager = this.host.getLocaleManager();
		return localeManager == null ? key : localeManager.getString(key);
	}
}

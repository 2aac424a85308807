/*
 * Base for exporters that writes to a file. The String and File `initial` overloads check the
 * target, open a buffered file stream and pass it to the `initial(OutputStream, ...)` overload
 * that each subclass supplies. Host, template and listener are set through setters before
 * `initial`, and the message and locale helpers fall back when any of them is missing.
 */
package net.milalin.object.transfer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;

public abstract class AbstractExport implements Export {
	private Host host;
	private ExportTemplet templet;
	private MessageListener listener;
	protected AbstractExport(){
		
	}
	/**
	 * A missing host is only reported and does not stop the call. A null or empty path is reported
	 * through the locale key and returns false; otherwise the File overload does the work.
	 */
	public boolean initial(String path, TObject tobject, String originalFileId, String password){
		if (this.getHost() == null)
			foregroundMessage("Host is null!");
		
		if (path == null || path.isEmpty()){
			this.foregroundMessage(this.getLocaleString("message.export.error.pathError"));
			return false;
		}
		
		return this.initial(new File(path), tobject, originalFileId, password);
	}
	public boolean initial(File file, TObject tobject, String originalFileId, String password){
		if (this.getHost() == null)
			foregroundMessage("Host is null!");
		
		// The file must already exist as a regular file. Opening it with `FileOutputStream` then
		// truncates its current contents.
		if (file == null || !file.exists() || !file.isFile()){
			this.foregroundMessage(this.getLocaleString("message.export.error.pathError"));
			return false;
		}
		
		BufferedOutputStream bos = null;
		// If opening fails, the error is logged at background level 4 and false is returned. On
		// success the stream is handed on to the OutputStream overload.
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
		} catch (IOException ioe) {
			StringBuilder temp = new StringBuilder();
			temp.append("IOException when construct FileOutputStream![file=");
			temp.append(file.getAbsolutePath());
			temp.append("] - ");
			if (ioe != null)
				temp.append(ioe.getMessage());
			
			this.backgroundMessage(4, temp.toString(), 1);
		}
		
		boolean flag = false;
		if (bos != null){
			flag = this.initial(bos, tobject, originalFileId, password);
		}
		
		return flag;
	}
	public void setHost(Host host){
		this.host = host;
	}
	public Host getHost(){
		return this.host;
	}
	public void setExportTemplet(ExportTemplet exportTemplet){
		this.templet = exportTemplet;
	}
	public ExportTemplet getExportTemplet(){
		return this.templet;
	}
	public void setListener(MessageListener listener){
		this.listener = listener;
	}
	public MessageListener getListener(){
		return this.listener;
	}
	/**
	 * Adds one indent level before passing the message to the host; without a host the message is
	 * dropped.
	 */
	public void backgroundMessage(int info_level, String message, int indentLevel){
		Host host = this.getHost();
		if (host != null){
			host.backgroundMessage(info_level, message, indentLevel + 1);
		}
	}
	/**
	 * The listener takes precedence, and the host receives the message only when no listener is
	 * set.
	 */
	public void foregroundMessage(String message){
		MessageListener listener = this.getListener();
		if (listener != null)
			listener.appendln(message);
		else{
			Host host = this.getHost();
			if (host != null)
				host.foregroundMessage(message);
		}
	}
	/**
	 * Returns the key unchanged if the object name or key is null or empty, or if there is no host
	 * or locale manager.
	 */
	public String getLocaleObjectString(String objectName, String key){
		if (objectName == null || objectName.isEmpty() || key == null || key.isEmpty())
			return key;
		
		Host host = this.getHost();
		if (host == null)
			return key;
		
		LocaleManager localeManager = host.getLocaleManager();
		return localeManager == null ? key : localeManager.getObjectString(objectName, key);
	}
	public String getLocaleString(String key){
		if (key == null || key.isEmpty())
			return key;
		
		Host host = this.getHost();
		if (host == null)
			return key;
		
		LocaleManager localeManager = host.getLocaleManager();
		return localeManager == null ? key : localeManager.getString(key);
	}
}

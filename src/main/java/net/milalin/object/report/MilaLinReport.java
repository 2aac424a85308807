/*
 * Abstract base for report generators that keeps a host, an output stream for the report, a
 * template input stream, a display format and an optional message listener. Subclasses supply
 * `_initial`, `_createReport` and `_finish`. Callers run `initial()` first, then any number of
 * `createReport` calls, then `finish()`, which clears the ready flag so `initial()` must succeed
 * again before the next report. Messages go to the listener when one is set, otherwise to the
 * host.
 */
package net.milalin.object.report;

import java.io.InputStream;
import java.io.OutputStream;

import net.milalin.database.Condition;
import net.milalin.object.ShowFormat;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public abstract class MilaLinReport {
	private Host host;
	private OutputStream reportOS;
	private InputStream templateIS;
	private ShowFormat showFormat;
	private MessageListener listener;
	
	private boolean initialled;
	public MilaLinReport(Host host, OutputStream reportOS, InputStream templateIS, ShowFormat showFormat, MessageListener listener){
		this.host = host;
		this.reportOS = reportOS;
		this.templateIS = templateIS;
		this.showFormat = showFormat;
		this.listener = listener;
	}
	/**
	 * Calls `_initial` only while not yet initialised and only when host, report stream, template
	 * stream and format are all non-null; otherwise it returns the current flag unchanged. A later
	 * call after success returns true without initialising again.
	 */
	public boolean initial(){
		if (!this.initialled)
			if (this.getHost() != null && this.getReportOS() != null && this.getTemplateIS() != null && this.getShowFormat() != null){
				this.initialled = this._initial();
			}
		
		return this.initialled;
	}
	
	protected abstract boolean _initial();
	
	/**
	 * Returns false without reaching the subclass unless `initial()` has succeeded since the last
	 * `finish()`.
	 */
	public boolean createReport(TObject tobject, Condition findCondition, ReportCell[] reportCells, ReportCell[] statisticsCells, StringHash condition){
		boolean flag = false;
		
		if (this.isInitialled()){
			flag = this._createReport(tobject, findCondition, reportCells, statisticsCells, condition);
		}
		
		return flag;
	}
	
	protected abstract boolean _createReport(TObject tobject, Condition findCondition, ReportCell[] reportCells, ReportCell[] statisticsCells, StringHash parameters);
	/**
	 * The flag is cleared after `_finish` runs, so `createReport` returns false until `initial()`
	 * succeeds again.
	 */
	public void finish(){
		this._finish();
		this.initialled = false;
	}
	protected abstract void _finish();
	protected Host getHost(){
		return this.host;
	}
	protected OutputStream getReportOS(){
		return this.reportOS;
	}
	protected InputStream getTemplateIS(){
		return this.templateIS;
	}
	protected ShowFormat getShowFormat(){
		return this.showFormat;
	}
	/**
	 * Falls back to the key itself when the key is null or empty, or when there is no host or
	 * locale manager.
	 */
	protected String getLocaleString(String key){
		if (key == null || key.isEmpty())
			return key;
		Host host = this.getHost();
		if (host == null)
			return key;
		
		LocaleManager localeManager = host.getLocaleManager();
		return localeManager == null ? key : localeManager.getString(key);
	}
	/**
	 * Adds one indent level so report messages nest under the caller's messages.
	 */
	public void backgroundMessage(int level, String message, int indentLevel){
		Host host = this.getHost();
		if (host != null){
			host.backgroundMessage(level, message, indentLevel + 1);
		}
	}
	/**
	 * The listener takes precedence, and the host receives the message only when no listener is
	 * set.
	 */
	protected void foregroundMessage(String message){
		if (this.listener != null)
			this.listener.appendln(message);
		else{
			Host host = this.getHost();
			if (host != null)
				host.foregroundMessage(message);
		}
	}
	public boolean isInitialled(){
		return this.initialled;
	}
}

/*
 * Base for tests that drive servlets. It keeps the host, the request parameters and an optional
 * message listener given at construction, and gives subclasses read access to them plus a
 * ShowFormat built on first use. Subclasses implement test, which reads a stream and returns its
 * results, and report progress through foregroundMessage.
 */
package net.milalin.test;

import java.io.InputStream;
import java.util.ArrayList;

import net.milalin.object.ShowFormat;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public abstract class AbstractServletTest{
	//error-break
	protected static final String PARA_ERROR_BREAK = "error-break";
	
	private Host host;
	private MessageListener listener;
	private StringHash parameters;
	private ShowFormat showFormat;
	
	public AbstractServletTest(Host host, StringHash parameters, MessageListener listener){
		this.host = host;
		this.parameters = parameters;
		this.listener = listener;
	}
	
	//测试
	public abstract ArrayList<TestResult> test(InputStream ins);
	
	protected Host getHost(){
		return host;
	}
	
	protected ShowFormat getShowFormat(){
		// Built only once a host exists; while the host is null this returns null and tries again
		// on the next call.
		if(this.showFormat == null && getHost() != null){
			this.showFormat = new ShowFormat(getHost());
		}
		return this.showFormat;
	}
	
	protected String getParameterValue(String name){
		// Returns null when no parameter table was given.
		if(parameters != null){
			return parameters.get(name);
		}else{
			return null;
		}
	}
	
	protected MessageListener getListener(){
		return listener;
	}
	
	protected void foregroundMessage(String detail){
		// Text not ending in "\r\n" goes through appendln so it gets its own line; null is passed
		// to append unchanged.
		boolean appendNewLine = false;
		if(detail != null && !detail.endsWith("\r\n")){
			appendNewLine = true;
		}
		MessageListener listener = getListener();
		// Listener first, host second; with neither the message is dropped.
		if(listener != null){
			if(appendNewLine){
				listener.appendln(detail);
			}else{
				listener.append(detail);
			}
		}else{
			Host host = getHost();
			if(host != null){
				host.foregroundMessage(detail);
			}
		}
	}
}

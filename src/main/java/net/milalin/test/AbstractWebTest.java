/*
 * Base for web tests with two phases, load and change, each reading a stream; change also takes a
 * loop count. It keeps the host, parameters and listener from construction and offers the same
 * parameter lookup and message routing as the servlet test base, without a ShowFormat.
 */
package net.milalin.test;

import java.io.InputStream;
import java.util.ArrayList;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public abstract class AbstractWebTest{
	private Host host;
	private MessageListener listener;
	private StringHash parameters;
	
	public AbstractWebTest(Host host, StringHash parameters, MessageListener listener){
		this.host = host;
		this.parameters = parameters;
		this.listener = listener;
	}
	
	//读入测试
	public abstract ArrayList<TestResult> load(InputStream ins);
	//变换测试
	public abstract ArrayList<TestResult> change(InputStream ins, int loop);
	
	protected Host getHost(){
		return host;
	}
	
	protected String getParameterValue(String name){
		// Null when no parameter table was given.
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
		// Sent to the listener if set, else to the host; text not ending in "\r\n" is sent with
		// appendln so it gets a line break.
		boolean appendNewLine = false;
		if(detail != null && !detail.endsWith("\r\n")){
			appendNewLine = true;
		}
		MessageListener listener = getListener();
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

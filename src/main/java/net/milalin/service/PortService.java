/*
 * Keeps a serial or TCP port open for a service: each scheduled run connects the port if it is not
 * connected, and shutdown disconnects it. The port object is created lazily from the port_type and
 * port parameters stored by initial(), so initial() and setHost() must come before the first run.
 * Commands loaded by the base class stay available to subclasses.
 */
package net.milalin.service;

import net.milalin.comm.IpsayCommPort;
import net.milalin.comm.SerialCommPort;
import net.milalin.comm.TcpCommPort;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.StringHash;

/**
 * 端口服务<br>
 * 端口服务支持TCP\COM端口
 */
public class PortService extends CommandService
{
	private static final String PARA_PORT_TYPE = "port_type";
	private static final String TYPE_TCP = "tcp";
	private static final String TYPE_COM = "com";
	private static final String PARA_PORT = "port";
	private String portType;
	private String port;
	/**
	 * Null until first needed and reset to null by disconnect(), so the next getCommPort() builds
	 * a fresh port.
	 */
	IpsayCommPort commPort;
	
	@Override
	public void initial(StringHash parameters,MilaLinProperties tp,String servicePath)
	{
		super.initial(parameters,tp,servicePath);
		if(parameters != null)
		{
			portType = parameters.get(PARA_PORT_TYPE);			
			port = parameters.get(PARA_PORT);
		}
	}

	@Override
	protected void execute()
	{
		if(!isConnected())
			connect();
	}
	
	@Override
	protected void close()
	{
		disconnect();
	}

	/**
	 * 连接端口
	 * 
	 * @return	成功标志
	 * @see #disconnect()
	 * @see #isConnected()
	 */
	protected boolean connect()
	{
		IpsayCommPort commPort = getCommPort();
		if(commPort == null)
			return false;
		if(commPort.isConnected())
			return true;
		return commPort.connect();
	}
	
	/**
	 * 断开端口
	 * 
	 * @see #connect()
	 * @see #isConnected()
	 */
	protected void disconnect()
	{
		IpsayCommPort commPort = getCommPort();
		if(commPort != null)
		{
			commPort.disconnect();
			this.commPort = null;
		}
	}
	
	/**
	 * 判断端口连接状态
	 */
	protected boolean isConnected()
	{
		IpsayCommPort commPort = getCommPort();
		if(commPort != null && commPort.isConnected())
			return true;
		return false;
	}

	protected IpsayCommPort getCommPort()
	{
		if(commPort != null)
			return commPort;
		if(portType == null || portType.isEmpty())
			return null;
		// The type is matched case-insensitively, so "TCP" works; any other type leaves the port
		// null, and connect() then returns false.
		if(portType.equalsIgnoreCase(TYPE_COM))
			commPort = new SerialCommPort();
		else if(portType.equalsIgnoreCase(TYPE_TCP))
			commPort = new TcpCommPort();
		if(commPort != null)
			commPort.initial(getHost(), getPort(), getParameters());
		return commPort;
	}
	
	protected String getPortType()
	{
		return portType;
	}
	protected String getPort()
	{
		return port;
	}
}

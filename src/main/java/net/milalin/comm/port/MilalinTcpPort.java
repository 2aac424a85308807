package net.milalin.comm.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import net.milalin.system.Host;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MilalinTcpPort extends MilalinPort
{
	private Socket socket;

	private long ip;
	private int tcpPort;

	protected MilalinTcpPort(Host host, String id)
	{
		super(host, id);
	}

	/**
	 * The port parameter is "ip:port", with the dotted ip part read by IpToLong. For example,
	 * "192.168.1.5:502" gives that ip and tcpPort 502. If there is no colon after the first
	 * character, both stay 0 and connect makes no socket.
	 */
	@Override
	protected void initial(StringHash parameter)
	{
		super.initial(parameter);
		String address = getPort();
		if(address != null && !address.isEmpty())
		{
			int loc = address.indexOf(":");
			if(loc > 0)
			{
				setIp(DataUtility.IpToLong(address.substring(0, loc)));
				setTcpPort(DataUtility.StringToInt(address.substring(loc + 1)));
			}
		}
	}

	@Override
	protected boolean connect()
	{
		String strIp = DataUtility.LongToIp(getIp());
		if(DataUtility.CheckIpAddress(strIp))
		{
			int port = getTcpPort();
			if(port > 0)
			{
				try
				{
					// Blocks until connected or refused. Any existing socket is overwritten, so
					// reConnect disconnects first.
					socket = new Socket(strIp, port);
				}
				catch (UnknownHostException e)
				{
					trace(new StringBuilder("TCP socket fail - ").append(e.toString()).toString());
				}
				catch (IOException e)
				{
					trace(new StringBuilder("TCP socket fail - ").append(e.toString()).toString());
				}
			}
		}
		return this.isConnected();
	}

	@Override
	protected boolean disconnect()
	{
		if(socket != null)
		{
			try
			{
				socket.close();
				socket = null;
			}
			catch (IOException e)
			{
				trace(new StringBuilder("Socket close fail - ").append(e.toString()).toString());
				// If close fails, the socket stays referenced.
				return false;
			}
		}
		return true;
	}

	@Override
	protected InputStream _getInputStream()
	{
		// A guest's logout closed the shared streams and with them the socket: the others connect again.
		if(socket != null && socket.isClosed())
			reConnect();
		if(isConnected())
		{
			try
			{
				// Closing this stream, as MilalinPort.logout does, also closes the socket.
				return socket.getInputStream();
			}
			catch (IOException e)
			{
				trace(new StringBuilder("TCP ").append(getPort()).append(" is error - ").append(e.toString()).toString());
			}
		}
		return null;
	}

	@Override
	protected OutputStream _getOutputStream()
	{
		if(socket != null && socket.isClosed())
			reConnect();
		if(isConnected())
		{
			try
			{
				return socket.getOutputStream();
			}
			catch (IOException e)
			{
				trace(new StringBuilder("TCP port ").append(getPort()).append(" is error - ").append(e.toString()).toString());
			}
		}
		return null;
	}

	@Override
	public boolean isConnected()
	{
		// Socket.isConnected stays true once a connection was made, even after the peer hangs up
		// or the socket is closed.
		if(socket != null && socket.isConnected())
		{
			return true;
		}
		return false;
	}

	public void setIp(long ip)
	{
		this.ip = ip;
	}

	public long getIp()
	{
		return this.ip;
	}

	public void setTcpPort(int tcpPort)
	{
		this.tcpPort = tcpPort;
	}

	public int getTcpPort()
	{
		return this.tcpPort;
	}

	@Override
	public String getName()
	{
		return new StringBuilder("MilalinTcpPort[").append(ip).append("]").toString();
	}
}

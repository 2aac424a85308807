/*
 * Shares one connection per port among several guests. A static registry maps an id, built from
 * the port type and port name, to a single MilalinPort. GetMilalinPort creates that port on first
 * request, and logout drops it once no guest remains. Each guest calls the synchronized read,
 * write, skip, available and flush methods with its guest id. These methods use one shared input
 * or output stream, fetched lazily from the subclass's _getInputStream or _getOutputStream and
 * cached until logout or reConnect clears it. An IOException is traced rather than thrown, so
 * callers see only a default result such as 0, -1 or false.
 */
package net.milalin.comm.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

/**Milalin port control.
 *
 */
public abstract class MilalinPort extends GuestManager
{
	/**
	 * The type codes are single bits, but GetMilalinPort compares the type for equality and builds
	 * only serial and TCP ports.
	 */
	public static final String PARA_TYPE = "type";
	public static final int TYPE_SERIAL = 0x01;
	public static final int TYPE_PARALLEL = 0x02;
	public static final int TYPE_TCP = 0x04;
	public static final int TYPE_UDP = 0x08;
	
	public static final String PARA_PORT = "port";

	/**
	 * Registry of open ports keyed by type then port name, e.g. type 1 with port "COM3" gives the
	 * id "1COM3"; GetMilalinPorts creates it lazily and every subclass instance shares it.
	 */
	private static Hashtable<String, MilalinPort> milalinPorts;

	private String port;

	/**
	 * Streams cached for all guests of this port; null means the next access fetches them again
	 * from the subclass.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;

	protected MilalinPort(Host host, String id)
	{
		super(host, id);
	}

	/**
	 * Reads only the port name; MilalinSerialPort and MilalinTcpPort call this first and then read
	 * their own settings.
	 */
	protected void initial(StringHash parameter)
	{
		if(parameter != null)
			setPort(parameter.get(PARA_PORT));
	}

	@Override
	public long login()
	{
		// A positive id marks a successful login, and only then is a down connection reopened.
		long guestid = super.login();
		if(guestid > 0 && !isConnected())
		{
			reConnect();
		}
		return guestid;
	}

	@Override
	synchronized public void logout(long guestid)
	{
		// The cached streams are closed for every guest, not just the one leaving; the remaining
		// guests get fresh ones on their next access through getInputStream or getOutputStream.
		super.logout(guestid);
		if(outputStream != null)
		{
			try
			{
				outputStream.close();
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when close OutputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
			outputStream = null;
		}
		if(inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when close InputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
			inputStream = null;
		}
		// When the last guest leaves, the port is dropped from the registry, so the next
		// GetMilalinPort call builds a new instance; a null guest table leaves it registered.
		StringHash guests = getGuests();
		if(guests != null)
		{
			if(guests.size() <= 0)
				GetMilalinPorts().remove(getId());
		}
	}

	protected void reConnect()
	{
		// Streams are cleared after connect so the next access asks the subclass for streams of
		// the new connection instead of reusing the old ones.
		disconnect();
		connect();
		inputStream = null;
		outputStream = null;
	}

	/**
	 * Called only from the synchronized available, read and skip methods, which guard the shared
	 * inputStream field.
	 */
	private InputStream getInputStream(long guestid)
	{
		// A halted guest gets null, which each caller turns into its default result without
		// touching the connection.
		if(isHalt(guestid))
			return null;
		if(!isConnected())
		{
			reConnect();
		}
		if(inputStream == null)
		{
			inputStream = _getInputStream();
		}
		return inputStream;
	}

	abstract protected InputStream _getInputStream();

	synchronized public int available(long guestid)
	{
		int count = 0;
		InputStream input = getInputStream(guestid);
		if(input != null)
		{
			try
			{
				count = input.available();
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when get available from IntputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
		}
		return count;
	}

	synchronized public int read(long guestid)
	{
		// Returns -1 for end of stream and also when the guest is halted, no stream exists or the
		// read throws.
		int b = -1;
		InputStream input = getInputStream(guestid);
		if(input != null)
		{
			try
			{
				b = input.read();
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when read byte from InputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
		}
		return b;
	}

	synchronized public int read(long guestid, byte[] bs)
	{
		// Gives 0 on halt, missing stream or IOException, while a -1 from the stream at end of
		// input passes through unchanged.
		int count = 0;
		InputStream input = getInputStream(guestid);
		if(input != null)
		{
			try
			{
				count = input.read(bs);
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when read bytes from InputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
		}
		return count;
	}

	synchronized public int read(long guestid, byte[] bs, int off, int len)
	{
		int count = 0;
		InputStream input = getInputStream(guestid);
		if(input != null)
		{
			try
			{
				count = input.read(bs, off, len);
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when read bytes(");
				error.append(off).append(" to ").append(len);
				error.append(") from InputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
		}
		return count;
	}

	synchronized public long skip(long guestid, long n)
	{
		// The stream may skip fewer than n bytes and its actual count is returned; halt, missing
		// stream or failure give 0.
		long skip = 0l;
		InputStream input = getInputStream(guestid);
		if(input != null)
		{
			try
			{
				skip = input.skip(n);
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when set InputStream skip!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
		}
		return skip;
	}

	/**
	 * Same rules as getInputStream: null for a halted guest, reconnect when down, then fetch and
	 * cache the subclass stream.
	 */
	protected OutputStream getOutputStream(long guestid)
	{
		if(isHalt(guestid))
			return null;
		if(!isConnected())
		{
			reConnect();
		}
		if(outputStream == null)
		{
			outputStream = _getOutputStream();
		}
		return outputStream;
	}

	abstract protected OutputStream _getOutputStream();

	synchronized public void flush(long guestid)
	{
		OutputStream output = getOutputStream(guestid);
		if(output != null)
		{
			try
			{
				output.flush();
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when flush OutputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
		}
	}

	synchronized public boolean write(long guestid, byte[] bs, boolean flush)
	{
		// True only when the bytes reached the stream; a failed flush is traced but leaves the
		// result true, and a null array or halted guest gives false.
		boolean flag = false;
		OutputStream output = getOutputStream(guestid);
		if(output != null && bs != null)
		{
			try
			{
				output.write(bs);
				flag = true;
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when write bytes to OutputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
			if(flush && flag)
			{
				try
				{
					output.flush();
				}
				catch (IOException e)
				{
					StringBuilder error = new StringBuilder();
					error.append("IOException when flush OutputStream!");
					error.append("[milalin_port=").append(getPort()).append("] - ");
					if(e != null)
						error.append(e.getMessage());
					trace(error.toString());
				}
			}
		}
		return flag;
	}

	synchronized public boolean write(long guestid, byte[] bs, int off, int len, boolean flush)
	{
		boolean flag = false;
		OutputStream output = getOutputStream(guestid);
		if(output != null && bs != null)
		{
			try
			{
				// Callers must keep off and len inside bs; OutputStream.write reports a bad range
				// with IndexOutOfBoundsException, which is not caught here.
				output.write(bs, off, len);
				flag = true;
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when write bytes to OutputStream");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
			if(flush && flag)
			{
				try
				{
					output.flush();
				}
				catch (IOException e)
				{
					StringBuilder error = new StringBuilder();
					error.append("IOException when flush OutputStream!");
					error.append("[milalin_port=").append(getPort()).append("] - ");
					if(e != null)
						error.append(e.getMessage());
					trace(error.toString());
				}
			}
		}
		return flag;
	}

	synchronized public boolean write(long guestid, int b)
	{
		boolean flag = false;
		OutputStream output = getOutputStream(guestid);
		if(output != null)
		{
			try
			{
				// Per OutputStream.write(int), only the low eight bits are sent, e.g. 0x1FF sends
				// 0xFF.
				output.write(b);
				flag = true;
			}
			catch (IOException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when write byte to OutputStream!");
				error.append("[milalin_port=").append(getPort()).append("] - ");
				if(e != null)
					error.append(e.getMessage());
				trace(error.toString());
			}
		}
		return flag;
	}

	protected void setPort(String port)
	{
		// Ignored while connected, so the name matches the open connection; initial therefore sets
		// it before any connect.
		if(!isConnected())
		{
			this.port = port;
		}
	}

	public String getPort()
	{
		return this.port;
	}

	/**
	 * Static synchronized on the class, like GetMilalinPort, so the registry is created only once.
	 */
	private static synchronized Hashtable<String, MilalinPort> GetMilalinPorts()
	{
		if(milalinPorts == null)
		{
			milalinPorts = new Hashtable<String, MilalinPort>();
		}
		return milalinPorts;
	}

	public static synchronized MilalinPort GetMilalinPort(Host host, int type, StringHash parameter, MessageListener parent)
	{
		if(host != null && parameter != null)
		{
			// If the parameters have no port entry, StringBuilder appends the text "null", so all
			// such requests of one type share an id.
			String id = new StringBuilder(String.valueOf(type)).append(parameter.get(PARA_PORT)).toString();
			MilalinPort tport = GetMilalinPorts().get(id);
			if(tport == null)
			{
				// Any other type, including TYPE_PARALLEL, TYPE_UDP or a combined bit mask, leaves
				// tport null, so nothing is registered and null is returned.
				switch(type)
				{
				case TYPE_SERIAL:
					tport = new MilalinSerialPort(host, id);
					break;
				case TYPE_TCP:
					tport = new MilalinTcpPort(host, id);
					break;
				}
				if(tport != null)
				{
					// Settings are applied before registering; no connection is opened here, as
					// that waits for login or the first stream access.
					tport.initial(parameter);
					GetMilalinPorts().put(id, tport);
					if(parent != null)
						parent.appendln(new StringBuilder("open an port - ").append(tport.getName())
									.append('[').append(tport.getId()).append("];port=").append(tport.getPort()).toString());
				}
				else
				{
					if(parent != null)
						parent.appendln("error to open an port.");
				}
			}
			else
			{
				if(parent != null)
					parent.appendln(new StringBuilder("get an port - ").append(tport.getName())
								.append('[').append(tport.getId()).append("];port=").append(tport.getPort()).toString());
			}
			return tport;
		}
		return null;
	}
}

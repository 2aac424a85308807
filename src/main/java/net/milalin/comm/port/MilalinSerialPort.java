/*
 * Drives a serial device through the gnu.io library. initial reads the port name and five line
 * settings from the parameters, and connect opens the named port and applies those settings. The
 * base class's stream methods then use the serial port's own input and output streams. A non-null
 * sp is the connection state, so isConnected, connect and disconnect all depend on that one field,
 * and a failed configuration clears it again.
 */
package net.milalin.comm.port;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.milalin.system.Host;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MilalinSerialPort extends MilalinPort
{
	public static final String PARA_SERIAL_BAUDRATE = "serial_baudrate";
	public static final String PARA_SERIAL_DATABITS = "serial_databits";
	public static final String PARA_SERIAL_FLOWCONTROL = "serial_flowcontrol";
	public static final String PARA_SERIAL_PARITY = "serial_parity";
	public static final String PARA_SERIAL_STOPBITS = "serial_stopbits";

	/**
	 * Non-null only while the port is open and configured; isConnected reports exactly this.
	 */
	private SerialPort sp;

	private int flowControl;
	private int baudrate;
	private int dataBits;
	private int stopBits;
	private int parity;

	protected MilalinSerialPort(Host host, String id)
	{
		super(host, id);
	}

	protected void initial(StringHash para)
	{
		super.initial(para);
		if(para != null)
		{
			this.setBaudrate(DataUtility.StringToInt(para.get(PARA_SERIAL_BAUDRATE)));
			this.setDataBits(DataUtility.StringToInt(para.get(PARA_SERIAL_DATABITS)));
			this.setFlowControl(DataUtility.StringToInt(para.get(PARA_SERIAL_FLOWCONTROL)));
			this.setParity(DataUtility.StringToInt(para.get(PARA_SERIAL_PARITY)));
			this.setStopBits(DataUtility.StringToInt(para.get(PARA_SERIAL_STOPBITS)));
		}
	}

	synchronized protected boolean connect()
	{
		if(!this.isConnected())
		{
			if(sp != null)
				sp.close();
			try
			{
				CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(getPort());
				if(cpi != null)
				{
					// Opens with owner name "SerialPort" and waits up to 2000 ms for another owner
					// to release the port before PortInUseException is thrown.
					CommPort cp = cpi.open("SerialPort", 2000);
					if(cp != null)
					{
						// A CommPort that is not a SerialPort is not kept, so sp stays null and
						// the method returns false.
						if(cp instanceof SerialPort)
						{
							sp = (SerialPort)cp;
							// Flow control is set before the line parameters; if either is
							// refused, the catch below closes and clears sp so the port does not
							// count as connected.
							sp.setFlowControlMode(getFlowControl());
							sp.setSerialPortParams(getBaudrate(), getDataBits(), getStopBits(), getParity());
							trace(new StringBuilder("connect to ").append(cp.getName()).toString());
						}
					}
				}
			}
			catch (NoSuchPortException e)
			{
				trace("connect fail.");
			}
			catch (PortInUseException e)
			{
				trace("is used.");
			}
			catch (UnsupportedCommOperationException e)
			{
				if(sp != null)
				{
					sp.close();
					sp = null;
				}
				trace("connect fail.");
			}
		}
		// Reports the state after the attempt, so a call while already connected returns true
		// without reopening.
		return this.isConnected();
	}

	synchronized protected boolean disconnect()
	{
		if(sp != null)
		{
			sp.close();
			sp = null;
		}
		return !isConnected();
	}

	protected InputStream _getInputStream()
	{
		InputStream ins = null;
		// MilalinPort caches the returned stream, so this runs once per connection or again after
		// a logout cleared the cache.
		if(isConnected() && sp != null)
		{
			try
			{
				ins = sp.getInputStream();
			}
			catch (IOException e)
			{
				trace(new StringBuilder("open input stream error,port=").append(getPort())
												.append(" - ").append(e.toString()).toString());
			}
		}
		return ins;
	}

	protected OutputStream _getOutputStream()
	{
		OutputStream output = null;
		if(isConnected() && sp != null)
		{
			try
			{
				output = sp.getOutputStream();
			}
			catch (IOException e)
			{
				trace(new StringBuilder("open inputstream error,port=").append(getPort())
											.append(" - ").append(e.toString()).toString());
			}
		}
		return output;
	}

	public boolean isConnected()
	{
		if(sp != null)
			return true;
		return false;
	}

	/**
	 * Values of 0 or less are ignored, as in the other four setters, so such a setting keeps its
	 * previous value, which on a new port is 0.
	 */
	protected void setBaudrate(int baudrate)
	{
		if(baudrate > 0)
		{
			this.baudrate = baudrate;
		}
	}

	public int getBaudrate()
	{
		return this.baudrate;
	}

	protected void setDataBits(int dataBits)
	{
		if(dataBits > 0)
		{
			this.dataBits = dataBits;
		}
	}

	public int getDataBits()
	{
		return this.dataBits;
	}

	protected void setFlowControl(int flowControl)
	{
		if(flowControl > 0)
		{
			this.flowControl = flowControl;
		}
	}

	public int getFlowControl()
	{
		return this.flowControl;
	}

	protected void setParity(int parity)
	{
		if(parity > 0)
		{
			this.parity = parity;
		}
	}

	public int getParity()
	{
		return this.parity;
	}

	protected void setStopBits(int stopBits)
	{
		if(stopBits > 0)
		{
			this.stopBits = stopBits;
		}
	}

	public int getStopBits()
	{
		return this.stopBits;
	}

	@Override
	public String getName()
	{
		// E.g. port "COM3" gives "Serial Port [COM3]".
		return new StringBuilder("Serial Port [").append(getPort()).append("]").toString();
	}
}

/*
 * Keeps a millisecond offset between the local clock and an NTP server, so getCurrentMillis can
 * return corrected time. Run on its own thread, run calls doCheck about once per second. doCheck
 * resyncs when no sync has succeeded yet, or when the time since the last check strays from the
 * expected period. adjustTimeOffset queries a randomly chosen host from ntpHots. offset and
 * lastMillis are volatile because other threads read them.
 */
package net.milalin.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class NtpTimer implements Runnable
{
	/**
	 * NTP调整检查周期：1000=>1秒
	 */
	private static final int Check_PERIOD = 1000;

	private volatile long offset;

	/**
	 * -1 means no successful sync yet and forces a query on the next check.
	 */
	private volatile long lastMillis;

	private String stateMessage = "Not ready.";

	private String[] ntpHots;

	public String[] getNtpHots()
	{
		return ntpHots;
	}

	public void setNtpHots(String[] ntpHots)
	{
		if (ntpHots != null)
		{
			this.ntpHots = ntpHots;
		}
	}

	public NtpTimer()
	{
		lastMillis = -1;
		offset = 0;
	}

	public long getCurrentMillis()
	{
		return System.currentTimeMillis() + offset;
	}

	@Override
	public void run()
	{
		Object waiter = new Object();
		while (true)
		{
			doCheck();
			try
			{
				synchronized (waiter)
				{
					waiter.wait(Check_PERIOD);
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt during the wait ends the loop by throwing, which stops the thread.
				throw new RuntimeException(e);
			}
		}
	}

	private void doCheck()
	{
		if (lastMillis == -1)
		{
			boolean success = adjustTimeOffset();
			if (success)
			{
				lastMillis = getCurrentMillis();
			}
		}
		else
		{
			long currentMillis = getCurrentMillis();
			long diff = currentMillis - lastMillis;
			// The elapsed time should be about Check_PERIOD. For example, 1350 ms elapsed is a 350
			// ms deviation, over the 100 ms limit, so the offset is refreshed, as after a clock
			// jump or a stalled thread.
			if (shouldCheck(diff - Check_PERIOD))
			{
				boolean success = adjustTimeOffset();
				if (success)
				{
					lastMillis = getCurrentMillis();
				}
				else
				{
					lastMillis = -1;
				}
			}
			else
			{
				lastMillis = currentMillis;
			}
		}
	}

	private boolean shouldCheck(long diff)
	{
		return Math.abs(diff) > 100;
	}

	private boolean adjustTimeOffset()
	{
		String[] ntpHosts = getNtpHots();
		// With no hosts configured, nothing is queried and true is returned, leaving the offset
		// unchanged.
		if (ntpHosts != null && ntpHosts.length > 0)
		{
			try
			{
				int index = (int) (Math.random() * ntpHosts.length);
				String ntpServerName = ntpHosts[index];
				stateMessage = "via:" + ntpServerName + ",adjustTimeOffset...";
				offset = getLocalClockOffset(ntpServerName);
				stateMessage = "via:" + ntpServerName + ",Current offset:" + offset;
			}
			catch (Exception e)
			{
				stateMessage = "Exception:" + e.getMessage();
				return false;
			}
		}
		return true;

	}

	private static long getLocalClockOffset(String serverName) throws IOException
	{
		DatagramSocket socket = new DatagramSocket();
		try
		{

			socket.setSoTimeout(Check_PERIOD);
			InetAddress address = InetAddress.getByName(serverName);
			byte[] buf = new NtpMessage().toByteArray();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);
			// Bytes 40-47 hold the NTP transmit timestamp; 2208988800 seconds separate the 1900
			// NTP epoch from the Unix epoch.
			NtpMessage.encodeTimestamp(packet.getData(), 40,
					(System.currentTimeMillis() / 1000.0) + 2208988800.0);
			socket.send(packet);

			packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			double destinationTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;

			NtpMessage msg = new NtpMessage(packet.getData());

			// Standard NTP offset ((T2-T1)+(T3-T4))/2 in seconds, converted to whole milliseconds
			// below.
			double localClockOffset = ((msg.receiveTimestamp - msg.originateTimestamp)
					+ (msg.transmitTimestamp - destinationTimestamp)) / 2;
			return (long) (localClockOffset * 1000);
		}
		finally
		{
			socket.close();
		}
	}

	public long currentTimeMillis()
	{
		return getCurrentMillis();
	}

	public String getStateMessage()
	{
		return stateMessage;
	}

	public static void main(String[] args) throws InterruptedException
	{
		Object obj = new Object();
		NtpTimer ntpTimer = new NtpTimer();
		Thread thread = new Thread(ntpTimer);
		thread.start();
		while (true)
		{
			long currentMillis = ntpTimer.getCurrentMillis();
			System.out.println(">>" + ntpTimer.getStateMessage() + ":" + new Date(currentMillis));
			synchronized (obj)
			{
				obj.wait(5000);
			}
		}
	}

}

package net.milalin.resource.device;

import net.milalin.comm.mobile.MobileCommDevice;
import net.milalin.comm.mobile.ReceivedMessage;
import net.milalin.message.MessageAccount;
import net.milalin.resource.Device;
import net.milalin.resource.DeviceMessage;
import net.milalin.resource.DeviceResult;
import net.milalin.system.Host;
import net.milalin.util.StringHash;

/**
 * 短信猫 发送短信设备：GSM modem driven with AT commands through MobileCommDevice over the port of its row
 * (type 1 COM or 17 TCP, device_address)
 */
public final class ATDevice extends Device
{
	/**
	 * The modem link, open from connect() to disconnect()
	 */
	private MobileCommDevice comm;
	
	/**
	 * Class constructor
	 * @param info	Parameters
	 */
	public ATDevice(StringHash info)
	{
		super(info);
	}

	/**
	 * 连接设备
	 */
	@Override
	public boolean connect(Host host,MessageAccount messageAccount)
	{
		// The modem needs no login: connecting opens its port and sets it to PDU mode.
		if(host == null)
			return false;
		
		if(comm == null)
			comm = new MobileCommDevice(host, this);
		
		return comm.open();
	}
	
	/**
	 * 发送消息
	 */
	@Override
	public DeviceResult sendMessage(Host host,DeviceMessage message)
	{
		if(host == null || message == null || comm == null)
			return null;
		
		DeviceResult result = new DeviceResult();
		
		// The modem answers +CMGS with the message reference; no reference means not sent.
		String reference = comm.sendMessage(message.getRecvAddr(), message.getMessage());
		result.setResult(reference != null);
		
		return result;
	}
	
	/**
	 * 接收消息
	 * 
	 * @return DeviceMessage[]
	 */
	@Override
	public DeviceMessage[] receiveMessages(Host host)
	{
		// The messages stored in the modem, as MobileCommDevice reads them.
		if(host == null || comm == null)
			return null;
		
		ReceivedMessage[] received = comm.readAllMessage(0, Integer.MAX_VALUE);
		if(received == null)
			return null;
		
		DeviceMessage[] messages = new DeviceMessage[received.length];
		for(int i = 0; i < received.length; i++)
		{
			messages[i] = new DeviceMessage();
			messages[i].setSender(received[i].getPhone());
			messages[i].setMessage(received[i].getContent());
			messages[i].setTime(received[i].getTime());
		}
		
		return messages;
	}
	
	/**
	 * 关闭连接
	 */
	@Override
	public void disconnect(Host host)
	{
		if(comm != null)
		{
			comm.close();
			comm = null;
		}
	}
}

/*
 * Sends text messages through an HTTP gateway. connect() keeps the login and password of a message
 * account. sendMessage() puts them, with the device address, recipient and text, into a GET
 * request and reads the comma-separated reply. disconnect() drops the credentials. connect() must
 * come before sendMessage(), which reads the stored fields, and receiving is not supported.
 */
package net.milalin.resource.device;

import java.util.Vector;

import net.milalin.http.HttpUtility;
import net.milalin.http.message.CLVisitMessage;
import net.milalin.message.MessageAccount;
import net.milalin.resource.Device;
import net.milalin.resource.DeviceMessage;
import net.milalin.resource.DeviceResult;
import net.milalin.system.Host;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 创蓝 发送短信设备
 */
public final class CLDevice extends Device
{
	/**
	 * Account
	 */
	private String account;
	/**
	 * Password
	 */
	private String pswd;
	
	/**
	 * Class constructor
	 * @param info	Parameters
	 */
	public CLDevice(StringHash info)
	{
		super(info);
	}

	/**
	 * 连接设备
	 */
	@Override
	public boolean connect(Host host,MessageAccount messageAccount)
	{
		if(host == null || messageAccount == null)
			return false;
		
		boolean result = false;
		
		// The fields are overwritten even when the check below fails, so a failed connect leaves
		// empty or null credentials in place.
		this.account = messageAccount.getLogin();
		this.pswd = messageAccount.getPass();
		
		if(account != null && !account.isEmpty() && pswd != null && !pswd.isEmpty())
			result = true;
		
		return result;
	}
	
	/**
	 * 发送消息
	 */
	@Override
	public DeviceResult sendMessage(Host host,DeviceMessage message)
	{
		if(host == null || message == null)
			return null;
		
		DeviceResult result = new DeviceResult();
		
		CLVisitMessage vMessage = new CLVisitMessage();
		vMessage.setURL(getAddress());
		vMessage.setAccount(account);
		vMessage.setPswd(pswd);
		vMessage.setMobile(message.getRecvAddr());
		vMessage.setMsg(message.getMessage());
		
		String rawResult = HttpUtility.VisitUrlWithGet( host,vMessage, null, null);
		//返回值以逗号分隔，第二项为结果码
		if(rawResult != null)
		{
			// E.g. a reply "x,0" splits into ["x","0"] and counts as sent, while "x,103" sets the
			// error message to "103"; a null reply or one with fewer than two items leaves the
			// result with its defaults.
			Vector<String> xvector = DataUtility.StringToVector(rawResult, ",");
			if(xvector != null && xvector.size() >= 2)
			{
				String resultFlag = xvector.get(1);
				//0为发送成功
				if("0".equals(resultFlag))
					result.setResult(true);
				else
					result.setErrorMessage(resultFlag);
			}
		}
		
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
		return null;
	}
	
	/**
	 * 关闭连接
	 */
	@Override
	public void disconnect(Host host)
	{
		account = null;
		pswd = null;
	}
}

package net.milalin.remoting;

import flex.messaging.FlexContext;

import javax.servlet.http.HttpServletRequest;

import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;

/**
 * Base for remoting services. It looks up MilaLin and HostManager lazily and resolves the caller's
 * host by token and IP.
 */
public abstract class Remoting
	{
	Host host;															//Host information
	
	MilaLin milalin;													//MilaLin reference
	
	HostManager hostManager;											//HostManager reference
	

	/**
	 * return MilaLin object
	 * @return
	 */
	MilaLin getMilaLin()
		{
		if(milalin == null)
			{
			milalin = MilaLin.getInstance();												//mount milalin from launched instance
			}
		
		return milalin;
		}
	
	
	/**
	 * return HostManager
	 * @return
	 */
	public HostManager getHostManager()
		{
		if(hostManager == null)
			{
			hostManager = HostManager.getInstance();
			}
		
		return hostManager;
		}


	/**
	 * get Host
	 * @return
	 */
	public Host getHost()
		{
		return host;
		}


	protected Host getHost(String tokenCode, String clientIP, Result result)
		{
		// The address of the current Flex HTTP request overrides the clientIP argument; the
		// argument is only used when no request address is available.
		String remoting_ip = GetRemotingIP();
		
		if(remoting_ip != null)
			{
			if(remoting_ip.length() > 0)
				{
				clientIP = remoting_ip;
				}
			}
		
		return getHostManager().getHost(tokenCode, DataUtility.IpToLong(clientIP), result);
		}

	
	
	/**
	 * Returns null when the host or its credentials are missing.
	 */
	protected User getUser(Host host)
		{
		if(host == null)
			{
			return null;
			}
		
		Credentials credentials = host.getCredentials();
		
		if(credentials == null)
			{
			return null;
			}
		
		return credentials.getUser();
		}
	

	/**
	 * return IP address in connection(Remoting)
	 * @return
	 */
	public static String GetRemotingIP()
		{
		String ip = null;

		HttpServletRequest request = FlexContext.getHttpRequest();
		
		if(request != null)
			{
			ip = request.getRemoteAddr();
			
			if(ip != null)
				{
				if(ip.equals("0.0.0.0"))
					{
					ip = null;
					}
				}
			}
		
		return ip;
		}
	}

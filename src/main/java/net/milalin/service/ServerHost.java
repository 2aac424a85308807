/*
 * A host whose log goes to a per-service file, built on the first call to getBackgroundMessage()
 * and reused afterwards.
 */
package net.milalin.service;

import java.io.File;

import net.milalin.system.ConsoleMessage;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.Log;
import net.milalin.system.MilaLinProperties;

/**
 * Server Host<br>
 * 
 */
public class ServerHost extends Host
{
	private String serviceName;
	
	public ServerHost(String serviceName)
	{
		this.serviceName = serviceName;
	}
	
	@Override
	public ConsoleMessage getBackgroundMessage()
	{
		if( backgroundMessage == null )
		{
			MilaLinProperties xp = getMilaLinProperties();
			if( xp != null )
			{
				String logFileName = xp.get("milalin.locale" + "." + "log.file", "path");
				if(logFileName == null)
					logFileName = getMilaLin().getPathRoot() + File.separator + "logs";
				StringBuilder sb=new StringBuilder(logFileName);
				// E.g. path "/var/log" and service "sms" give "/var/log/sms"; a path already
				// ending in a slash or backslash gets none added, and a missing name gives
				// "service".
				if(!logFileName.endsWith("/") && ! logFileName.endsWith("\\")){
					sb.append("/");
				}
				if(serviceName != null && ! serviceName.isEmpty()){
					sb.append(serviceName);
				}
				else{
					sb.append("service");
				}
				
				LocaleManager lm = getLocaleManager();
				// Without a locale manager no log is made, and the next call tries again; debug
				// mode uses level 1, otherwise 2.
				if(lm != null)
					backgroundMessage = new Log(
							getMilaLin().isDebug() ? 1 : 2,
							lm.getLocale(),
							lm.getCharacterEncoding(),
							System.out,
							sb.toString());
			}
		}
		return backgroundMessage;
	}
}

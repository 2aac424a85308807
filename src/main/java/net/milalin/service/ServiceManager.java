/*
 * Keeps a single registry of named services, loaded from the system properties and started,
 * stopped or removed by name. setMilaLin() and setBackgroundMessage() are set on the shared
 * instance before initial(). initial() reads the optional running-service limit and registers a
 * service for each configured name that has a host. Adding a service with run type 1 starts it at
 * once. Start requests check the limit, the system object, the name and a run type of -1 before
 * calling the service's start(). Messages go to the background message sink when one is set and
 * are dropped otherwise.
 */
package net.milalin.service;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.milalin.system.ConsoleMessage;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.MilaLin;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;

/**
 * 服务管理器<br>
 * 服务管理
 */
public class ServiceManager
{
	/**
	 * Class instance object
	 */
	private static ServiceManager serviceManager;
	/**
	 * System object
	 */
	private MilaLin milalin;
	/**
	 * Background message
	 */
	private ConsoleMessage backgroundMessage;
	/**
	 * All services</br>
	 * Key is the service name</br>
	 * Value is the ServiceStructure object
	 */
	Hashtable<String,ServiceStructure> services;
	/**
	 * 同时启动的最大服务数量
	 */
	int maxRunningServices;

	/**
	 * 释放所有资源
	 * 
	 * @throws Throwable
	 */
	public void destroy() throws Throwable
	{
		// Each registered service is asked to stop before the table is emptied.
		Enumeration<String> e = getServices().keys();
		while(e.hasMoreElements())
		{
			String serviceName = e.nextElement();
			stopService(serviceName);
		}
		getServices().clear();

		finalize();
	}

	/**
	 * 初始化所有服务
	 */
	public void initial()
	{
		if(milalin != null)
		{
			// Does nothing unless setMilaLin() was called first.
			loadService(milalin.getXMLProperties());
			
			appendMessage(2,"Service Manager start!");
		}
	}
	
	private void loadService(MilaLinProperties sysProperties)
	{
		// A missing value leaves the limit at 0, which start requests treat as no limit.
		String s_maxRunningServices = sysProperties.get("milalin.system" + "." + "service.max","value");
		if(s_maxRunningServices != null)
			maxRunningServices = DataUtility.StringToInt(s_maxRunningServices);
		
		// Each name under "milalin.service" reads its settings from "milalin.service.<name>".
		// Names with no host from HostManager are skipped.
		Vector<String> v = sysProperties.getProperties("milalin.service");
		if(v != null)
		{
			for(int i=0;i<v.size();i++)
			{
				String serviceName = v.get(i);

				//parameters
				String servicePath = "milalin.service" + "." + serviceName;

				Host host = HostManager.getInstance().getServiceHost(serviceName);
				if(host != null)
				{
					ServiceStructure service = new ServiceStructure(serviceName,host,sysProperties,servicePath);
					addService(service);
				}
			}
		}
	}

	/**
	 * 添加服务
	 * 
	 * @param ServiceStructure service
	 */
	public void addService(ServiceStructure service)
	{
		if(service == null || service.getName() == null)
			return;

		String serviceName = service.getName();
		
		// A duplicate name is reported and the new service is ignored; the one already registered
		// is kept and not restarted.
		if( getServices().containsKey(serviceName) )
			appendMessage(3,"Have exist same name service - " + service.toString());
		else
		{
			getServices().put(serviceName, service);
			
			// The service is registered before it is started, so startService() can find it by
			// name.
			if(service.getRunType() == 1)
				startService(serviceName);
			
			appendMessage(2,"Add a service - " + serviceName);
		}
	}

	/**
	 * 获取服务
	 * 
	 * @param String name
	 * @return	ServiceStructure object
	 */
	public ServiceStructure getService(String name)
	{
		ServiceStructure service = null;

		if(name == null || name.isEmpty())
			return service;

		service = (ServiceStructure) getServices().get(name);

		return service;
	}

	/**
	 * 启动服务线程
	 * 
	 * @param String serviceName
	 */
	public boolean startService(String serviceName)
	{
		boolean result = false;
		
		// The limit counts every registered service whose status is not STATUS_STOP; e.g. with a
		// limit of 2 and two such services, a third start is refused. A limit of 0 or less skips
		// the count.
		if(maxRunningServices > 0)
		{
			int count = 0;
			Enumeration<ServiceStructure> e = getServices().elements();
            while(e.hasMoreElements())
            {
            	ServiceStructure service = e.nextElement();
            	if(service != null && service.getStatus()!= ServiceStructure.STATUS_STOP)
                	count ++;
            }
            if(count >= maxRunningServices)
            {
            	appendMessage(3,"Overload the max running service count!");
            	return false;
            }
		}
		if(milalin == null)
		{
			appendMessage(3,"Milalin is null!");
			return result;
		}
		if(serviceName == null || serviceName.isEmpty())
		{
			appendMessage(3,"ServiceName is null!");
			return result;
		}
		
		ServiceStructure service = (ServiceStructure) getServices().get(serviceName);
		if(service == null)
		{
			appendMessage(3,serviceName + " is not exist!");
			return result;
		}
		if(service.getRunType() == -1)
		{
			appendMessage(3,serviceName + " is forbid!");
			return result;
		}
		
		// Returns whatever the service's start() reports; each refusal above returns false with a
		// message.
		result = service.start();

		return result;
	}

	/**
	 * 停止服务
	 * 
	 * @param String serviceName
	 */
	public void stopService(String serviceName)
	{
		if(serviceName == null || serviceName.isEmpty())
			return;

		ServiceStructure service = (ServiceStructure) getServices().get(serviceName);
		// Unknown names are ignored without a message, unlike enforceStopService(), which reports
		// an empty name.
		if(service != null)
			service.stop();
	}

	/**
	 * 强制停止服务
	 * 
	 * @param String serviceName
	 */
	public void enforceStopService(String serviceName)
	{
		if(serviceName == null || serviceName.isEmpty())
		{
			appendMessage(3,"serviceName is null!");
			return;
		}

		ServiceStructure service = (ServiceStructure) getServices().get(serviceName);
		if(service != null)
			service.enforceStop();
	}

	/**
	 * 移除服务
	 * 
	 * @param String serviceName
	 */
	public void removeService(String serviceName)
	{
		if(serviceName == null || serviceName.isEmpty())
			return;

		// The service leaves the table first and is stopped only if it is running; services in
		// other states are left as they are.
		ServiceStructure service = (ServiceStructure) getServices().remove(serviceName);
		if(service != null)
		{
			if(service.getStatus() == ServiceStructure.STATUS_RUNNING)
				service.stop();
			
			appendMessage(2,"Remove a service - " + serviceName);
		}
	}

	/**
	 * 获取服务状态
	 * 
	 * @param String serviceName
	 * @return	服务状态
	 */
	public int getStatus(String serviceName)
	{
		// An empty or unknown name gives status 0.
		int status = 0;

		if(serviceName == null || serviceName.isEmpty())
			return status;

		ServiceStructure service = (ServiceStructure) getServices().get(serviceName);
		if(service != null)
			status = service.getStatus();

		return status;
	}

	/**
	 * @return Returns the services.
	 */
	public Hashtable<String,ServiceStructure> getServices()
	{
		// Created on first use and shared by all methods of the instance.
		if(services == null)
			services = new Hashtable<String,ServiceStructure>();
		return services;
	}

	/**
	 * @param milalin The milalin to set.
	 */
	public void setMilaLin(MilaLin milalin)
	{
		this.milalin = milalin;
	}

	public void setBackgroundMessage(ConsoleMessage cm)
	{
		this.backgroundMessage = cm;
	}
	private ConsoleMessage getBackgroundMessage()
	{
		return backgroundMessage;
	}

	/**
	 * 追加后台信息
	 * 
	 * @param int type
	 * @param String message
	 */
	private void appendMessage(int type, String message)
	{
		// With no sink set, messages are dropped without error.
		if(getBackgroundMessage() != null)
			getBackgroundMessage().appendMessage(type, message, DataUtility.GetCallTrace(2));
	}

	/**
	 * @return ServiceManager object
	 */
	public static synchronized ServiceManager getInstance()
	{
		// Synchronized so that concurrent first calls create only one instance.
		if(serviceManager == null)
		{
			serviceManager = new ServiceManager();
		}
		return serviceManager;
	}
}

/*
 * Runs a service as a thread that calls the subclass's execute() on a schedule read from its
 * parameters, then calls close() when the loop ends. initial() stores the parameters, and
 * setHost() must be called before start, since run() reads the host clock. Each pass polls the
 * host time and runs execute() once the due time is reached. It then records any foreground
 * message left behind as the latest error and sleeps a fixed poll interval. The schedule comes
 * from a Cycle built once from cycle_type, cycle_interval and cycle_time, each read lazily and
 * cached.
 */
package net.milalin.service;

import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;
import net.milalin.util.cycle.Cycle;
import net.milalin.util.cycle.CycleFactory;

public abstract class IpsayService extends Thread
{
	private static final String PARA_START_SLEEP = "start_sleep";
	private static final String PARA_SLEEPMILLISECONDS = "sleepMilliSeconds";
	private static final String PARA_CYCLE_TYPE = "cycle_type";
	private static final String PARA_CYCLE_INTERVAL = "cycle_interval";
	private static final String PARA_CYCLE_TIME = "cycle_time";
	private static final String TYPE_ONCE = "once";
	private static final String TYPE_CYCLE = "cycle";
	private static final String TYPE_ONTIME = "ontime";
	private String serviceName;
	private Host host;
	/**
	 * Volatile so that setStop() from another thread is seen by the run loop at its next check.
	 */
	private volatile boolean stop;
	
	private MilaLinProperties tp;
	private String servicePath;

	private StringHash parameters;
	private long startSleep;
	private long sleepMilliSeconds;
	private String cycleType;
	private int cycleInterval;
	private String cycleTime;
	private Cycle cycle;
	
	private long latestTime;
	private long latestErrorTime;
	private String latestErrorMessage;
	
	public void initial(StringHash parameters,MilaLinProperties tp,String servicePath)
	{
		// With null parameters nothing is stored, including tp and servicePath.
		if(parameters != null)
		{
			this.parameters = parameters;
			this.tp = tp;
			this.servicePath = servicePath;
		}
	}
	
	@Override
	public void run()
	{
		long nextTime = 0l;
		long startSleep = getStartSleepMilliSeconds();
		//启动期延迟
		if(startSleep > 0)
			nextTime = getHost().currentTimeMillis() + startSleep;
		else
			nextTime = getNextTime();
		// If no cycle could be built, getNextTime() returns 0, so every pass finds the task due
		// and execute() runs once per sleep interval.
		while(getHost() != null && !isStop())
		{
			long currTime = getHost().currentTimeMillis();
			if(currTime >= nextTime)
			{
				//记录本次执行的时间，下次执行时间由周期确认
				latestTime = currTime;

				//清空前台消息
				getHost().getForegroundMessage(true);

				execute();

				//判断是否有错误发生
				String message = getHost().getForegroundMessage(true);
				// Only messages raised during this execute() count, since the earlier read
				// discarded older ones; an empty result leaves the previous error time and text in
				// place.
				if(message != null && !message.isEmpty())
				{
					latestErrorTime = currTime;
					latestErrorMessage = message;
				}
				
				//如果周期为一次，则变成停止
				String cycleType = getCycleType();
				if(cycleType != null && cycleType.equals(TYPE_ONCE))
				{
					// With type once the loop ends after the first run, and close() below still
					// runs.
					setStop(true);
					break;
				}

				//获取下次运行时间
				nextTime = getNextTime();
			}
			try
			{
				// The sleep follows every pass whether or not execute() ran, so the sleep interval
				// bounds how late a due run can start.
				Thread.sleep(getSleepMilliSeconds());
			}
			catch(InterruptedException e)
			{
				// An interrupt is only logged; the loop goes on until stop is set or the host is
				// cleared.
				StringBuilder error = new StringBuilder();
				error.append("Sleep exception - ");
				if(e != null)
					error.append(e.getMessage());
				backgroundMessage(4,error.toString(),1);
			}
		}
		close();
	}

	protected abstract void execute();

	protected abstract void close();

	/**
	 * Built once and cached; an empty or unknown type leaves it null, and it is retried on each
	 * call.
	 */
	private Cycle getCycle()
	{
		if(cycle != null)
			return cycle;
		
		String cycleType = getCycleType();
		if(cycleType == null || cycleType.isEmpty())
			return cycle;
		// For once, the largest possible interval is used, and run() also stops after the first
		// execution.
		if(cycleType.equals(TYPE_ONCE))
			cycle = CycleFactory.GetIntervalSecondCycle(Long.MAX_VALUE);
		else if(cycleType.equals(TYPE_CYCLE))
		{
			// The interval is in seconds and is scaled to milliseconds as a long, e.g. "5m" → 300
			// → 300000.
			long interval = getCycleInterval() * 1000L;
			cycle = CycleFactory.GetIntervalSecondCycle(interval);
		}
		else if(cycleType.startsWith(TYPE_ONTIME))
		{
			// The type needs at least one character after the prefix and a separator, e.g.
			// "ontime_day" gives "day"; any separator character is accepted, and an unlisted unit
			// leaves the cycle null.
			if(cycleType.length() > (TYPE_ONTIME.length()+1))
			{
				//跳过类型前缀及其后的分隔符
				String type = cycleType.substring(TYPE_ONTIME.length()+1);
				if(type == null || type.isEmpty())
					return cycle;
				
				int interval = getCycleInterval();
				String time = getCycleTime();
				
				if(type.equals("year"))
				{
					cycle = CycleFactory.GetIntervalYear(interval, time);
				}
				else if(type.equals("month"))
				{
					cycle = CycleFactory.GetIntervalMonth(interval, time);
				}
				else if(type.equals("week"))
					cycle = CycleFactory.GetIntervalWeek(interval, time);
				else if(type.equals("day"))
					cycle = CycleFactory.GetIntervalDay(interval, time);
				else if(type.equals("hour"))
					cycle = CycleFactory.GetIntervalHour(interval, time);
				else if(type.equals("minute"))
					cycle = CycleFactory.GetIntervalMinute(interval, time);
			}
		}
		
		return cycle;
	}

	/**
	 * Returns the next due time counted from the current host time, or 0 when there is no cycle.
	 */
	public long getNextTime()
	{
		long time = 0l;
		Cycle cycle = getCycle();
		if(cycle != null)
			time = cycle.getNextTime( getHost().currentTimeMillis() );
		return time;
	}
	
	protected void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}
	
	protected String getServiceName()
	{
		return serviceName;
	}
	
	protected void setHost(Host host)
	{
		this.host = host;
	}
	
	protected Host getHost()
	{
		return host;
	}
	
	protected String getLocaleString(String key)
	{
		Host host = getHost();
		if(host != null)
		{
			LocaleManager localeManager = host.getLocaleManager();
			if(localeManager != null)
				return localeManager.getString(key);
		}
		return null;
	}
	
	protected void foregroundMessage(String message)
	{
		Host host = getHost();
		if(host != null)
			host.foregroundMessage(message);
	}

	protected void backgroundMessage(int type,String message,int deep)
	{
		Host host = getHost();
		if(host != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append( getServiceName() );
			sb.append(":");
			sb.append(message);
			// Each entry is prefixed with the service name and a colon, e.g. "sms:timeout", and
			// deep is passed on one higher.
			host.backgroundMessage(type,sb.toString(),deep+1);
		}
	}
	
	protected StringHash getParameters()
	{
		return parameters;
	}
	
	protected String getParameter(String key)
	{
		if(key == null || key.isEmpty())
			return null;
		
		String value = null;
		if(parameters != null)
			value = parameters.get(key);
		return value;
	}
	
	protected MilaLinProperties getMilaLinProperties()
	{
		return tp;
	}

	protected String getServicePath()
	{
		return servicePath;
	}

	protected long getSleepMilliSeconds()
	{
		// Falls back to 10000 ms when the parameter is missing or not positive; the value is then
		// cached.
		if(sleepMilliSeconds <= 0)
		{
			if(parameters != null)
				sleepMilliSeconds = DataUtility.StringToLong( parameters.get(PARA_SLEEPMILLISECONDS) );
			if(sleepMilliSeconds <= 0)
				sleepMilliSeconds = 1000*10;
		}
		return sleepMilliSeconds;
	}

	protected long getStartSleepMilliSeconds()
	{
		// Re-read while the cached value is not positive, so a zero or absent start_sleep is
		// looked up on every call.
		if(startSleep <= 0 && parameters != null)
			startSleep = DataUtility.StringToLong( parameters.get(PARA_START_SLEEP) );
		return startSleep;
	}
	
	protected String getCycleType()
	{
		if(cycleType == null && parameters != null)
			cycleType = parameters.get(PARA_CYCLE_TYPE);
		return cycleType;
	}

	protected int getCycleInterval()
	{
		// The last character is the unit: d, h, m or s, converted to seconds, e.g. "2h" → 7200 and
		// "3d" → 259200; without a unit the number is taken as it is. An empty value gives 0 and is
		// re-read next time.
		if(cycleInterval <= 0 && parameters != null)
		{
			String interval = parameters.get(PARA_CYCLE_INTERVAL);
			if(interval != null && !interval.isEmpty())
			{
				char ch = interval.charAt(interval.length()-1);
				int value = DataUtility.StringToInt( interval.substring(0,interval.length()-1) );
				switch(ch)
				{
				case 'd':cycleInterval = value*24*60*60;break;
				case 'h':cycleInterval = value*60*60;break;
				case 'm':cycleInterval = value*60;break;
				case 's':cycleInterval = value;break;
				default : cycleInterval = DataUtility.StringToInt(interval);
				}
			}
			else
				cycleInterval = 0;
		}
		return cycleInterval;
	}

	protected String getCycleTime()
	{
		if(cycleTime == null && parameters != null)
			cycleTime = parameters.get(PARA_CYCLE_TIME);
		return cycleTime;
	}
	
	public void setStop(boolean stop)
	{
		this.stop = stop;
	}

	public boolean isStop()
	{
		return stop;
	}

	public long getLatestTime()
	{
		return latestTime;
	}

	public long getLatestErrorTime()
	{
		return latestErrorTime;
	}

	public String getLatestErrorMessage()
	{
		return latestErrorMessage;
	}
}

/*
 * Holds one configured service unit: it reads the implementing class name and a parameter table
 * from the properties node at servicePath, creates and starts the service instance on demand, and
 * reports its lifecycle state. start builds an IpsayService through MilaLin.makeInstance, gives it
 * the name, host, parameters and properties, and then starts it. stop only raises the stop flag; a
 * watcher thread polls getStatus every two seconds until the instance reports STATUS_STOP.
 * enforceStop closes and interrupts at once. The service field is shared by start, stop, the
 * watcher and getStatus, which clears it once isAlive turns false.
 */
package net.milalin.service;

import java.util.Vector;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ServiceStructure {
    
    /**
     * Child node name under servicePath; each property below it becomes one entry of the
     * parameters table in initial.
     */
    static final String KEY_PARAMETER = "parameter";  //参数配置项
    static final String KEY_REQUEST = "request";
    static final String KEY_COMMAND = "command";
    static final String ATTR_REQUESTENTRY = "entry";
    static final String ATTR_REQUESTCOMMAND = "command";
    static final String ATTR_COMMANDCLASS = "class";

    /**************服务单元状态信息****************/
    public static final String FIELD_NAME = "service_name";
    public static final String FIELD_TYPE = "service_type";
    public static final String FIELD_LATESTTIME = "service_latestTime";
    public static final String FIELD_LATESTERRORTIME = "service_latestErrorTime";
    public static final String FIELD_LATESTERRORMESSAGE = "service_latestErrorMessage";
        
    /**************服务运行方式标识****************/
    public static final int TYPE_MANUAL = 0;   //手动启动或停止
    public static final int TYPE_AUTO = 1;    //自动启动
    public static final int TYPE_FORBID = -1;  //禁止启动
        
    /**************服务运行状态标识****************/
    public static final String FIELD_STATUS = "service_status";
    /**
     * Codes returned by getStatus; STOPPING means the instance is still alive but its stop flag is
     * set.
     */
    public static final int STATUS_STOP = 0;
    public static final int STATUS_STOPPING = 1;
    public static final int STATUS_RUNNING = 16;
    
    /**
     * Created lazily by getParameters, filled from configuration in initial, and passed to the
     * service instance on every start.
     */
    private StringHash parameters;  //参数类型
    
    private MilaLinProperties tp;
    
    private String servicePath;
    
    private String name;
    private String className;
    
    private IpsayService service;
    
    private Host host;
    
    /**
     * Set when start succeeds and by keepAlive, using the host clock when a host is present.
     */
    long latestTime;  //最后一次正常工作时间
    
    /**
     * toString prints a label only for the three TYPE_* values.
     */
    int runType;  //允许或禁止运行标识。由TYPE_*定义
    
    /**
     * Watcher created by stop; while one is alive, further stop calls reuse it instead of starting
     * another.
     */
    private Thread stopThread;
    
    public ServiceStructure(String serviceName, Host host, MilaLinProperties tp, String servicePath) {
        super();
        
        initial(serviceName, host, tp, servicePath);
    }
    
    /**
     * The parameters must be loaded before runType is read, because runType comes from the
     * "run_type" parameter; for example, a child "run_type" with value "1" gives TYPE_AUTO.
     */
    protected void initial(String serviceName, Host host, MilaLinProperties tp, String servicePath) {
        
        this.tp = tp;
        this.servicePath = servicePath;
        
        this.name = serviceName;
        
        this.host = host;
        
        this.className = tp.get(servicePath, ATTR_COMMANDCLASS);

        //初始化参数信息
        Vector<String> vp = tp.getProperties(servicePath + "." + KEY_PARAMETER);
        if(vp != null) {
            for(int j = 0; j < vp.size(); j++)  {
                String vp_name = vp.get(j);
                String vp_value = tp.getProperty(servicePath + "." + KEY_PARAMETER
                        + "." + vp_name, "value");
                // Entries with a null name or value are skipped, which matches the guard in
                // setParameter.
                if(vp_name != null && vp_value != null) {
                    setParameter(vp_name, vp_value);
                }
            }
        }
        
        //设置服务运行类别
        this.runType = DataUtility.StringToInt(getParameter("run_type"));
        
    }
    
    public String getName()  {
        return this.name;
    }
    
    public int getRunType() {
        return this.runType;
    }
    
    /**
     * Synchronized with stop and enforceStop. It returns true without creating a second instance
     * when one is running, and false while the old one is stopping, so two instances of the same
     * unit never run side by side.
     */
    public synchronized boolean start()  {
        int status = getStatus();
        if(status == STATUS_RUNNING)  {
            //正在运行
            return true;
        }
        if(status == STATUS_STOPPING)  {
            //正在停止，旧服务未退出前不能再次启动
            return false;
        }
        
        String className = getClassName();
        if(className == null || className.isEmpty()) {
            if(host != null) {
                host.backgroundMessage(3, getName() + " - class=null", 1);
            }
            return false;
        }
        
        boolean flag = false;
        
        //根据Service配置请求类名字创建命令对象实例
        MilaLin milalin = MilaLin.getInstance();
        // A null result from makeInstance takes the error branch and leaves flag false.
        service = (IpsayService)milalin.makeInstance(className);
        if(service != null) {
            service.setServiceName(getName());
            service.setHost(host);
            // Name and host are set before initial, and start runs last, so the instance is fully
            // configured when it begins.
            service.initial(parameters, tp, servicePath);
            service.start();
            latestTime = currentTimeMillis();
            flag = true;
            if(host != null) {
                host.backgroundMessage(2, "Start service - " 
                        + getName(), 1);
            }
        } else {
            if(host != null) {
                host.backgroundMessage(3, getName() 
                        + " - make instance " + getClassName() + " error!", 1);
            }
        }
        return flag;
    }
    
    /**
     * Does not block: it raises the stop flag and returns, leaving the wait to the watcher thread.
     */
    public synchronized void stop()  {
        if(service == null)  {
            return;
        }
        
        //先发出停止服务通知
        service.setStop(true);
        // The instance is captured so the watcher only clears the field if it still points to this
        // same object.
        final IpsayService stopping = service;
        
        //发出结束通知后，启动一个监控线程定时检测服务线程是否正常退出
        if(stopThread == null || !stopThread.isAlive()) {
            stopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends when getStatus returns STATUS_STOP, which happens once isAlive
                    // is false (getStatus then also nulls the field) or when the field is already
                    // null. An interrupt is logged and polling continues.
                    while(getStatus() != STATUS_STOP)  {
                        try {
                            Thread.sleep(2000);  //检测目标服务是否正常停止
                        } catch (InterruptedException e) {
                            if(host != null) {
                                StringBuilder error = new StringBuilder();
                                error.append("Sleep exception - ");
                                if(e != null) {
                                    error.append(e.getMessage());
                                }
                                host.backgroundMessage(4, 
                                        error.toString(), 1);
                            }
                        }
                    }
                    
                    // Locks the same monitor as start and stop, so clearing the field cannot
                    // interleave with those methods.
                    synchronized(ServiceStructure.this) {
                        if(service == stopping) {
                            service = null;
                        }
                    }
                    if(host != null) {
                        host.backgroundMessage(2, "Stop Service - " 
                                + getName(), 1);
                    }
                }
            });
            stopThread.start();
        }
        
    }
    
    /**
     * 强制终止服务。强制服务结束工作
     */
    public synchronized void enforceStop() {
        // Unlike stop, this drops the reference right away without waiting for the instance to
        // exit.
        if(service != null) {
            service.setStop(true);
            service.close();  //执行服务的关闭方法
            service.interrupt();  //打断服务请求
            service = null;
            
            if(host != null) {
                host.backgroundMessage(2, "Enforce service - " 
                        + getName(), 1);
            }
        }
    }
    
    public String getClassName()  {
        return className;
    }
    
    /**
     * Not synchronized. As a side effect it nulls the service field when the instance is no longer
     * alive, so later calls and start see STATUS_STOP.
     */
    public int getStatus() {
        int status = STATUS_STOP;
        
        if(this.service != null)  {
            if(service.isAlive())  {
                //正在运行
                if(service.isStop()) {
                    //正在发出停止服务通知
                    status = STATUS_STOPPING;
                } else {
                    status = STATUS_RUNNING;
                }
            } else {
                //服务线程已退出
                this.service = null;
            }
        }
        return status;
    }
    
    public long getLatestTime() {
        return this.latestTime;
    }
    
    public void setParameter(String key, String value) {
        // A null key or value is ignored rather than stored.
        if(key == null || value == null) {
            return;
        }
        
        getParameters().put(key, value);
    }
    
    public String getParameter(String key) {
        return getParameters().get(key);
    }
    
    public StringHash getParameters() {
        if(this.parameters == null)  {
            this.parameters = new StringHash();
        }
        return this.parameters;
    }
    
    public void setHost(Host host) {
        this.host = host;
    }
    
    public Host getHost() {
        return this.host;
    }
    
    public IpsayService getService() {
        return this.service;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append(name);
        sb.append("[");
        sb.append(className);
        sb.append("] ");
        
        sb.append("runType=");
        switch(this.runType) {
            case TYPE_AUTO:
                sb.append("AUTO");
                break;
            case TYPE_FORBID:
                sb.append("FORBID");
                break;
            case TYPE_MANUAL:
                sb.append("MANUAL");
                break;
        }
        
        sb.append("'; status=");  //服务状态
        switch(getStatus())  {
        case STATUS_RUNNING:  //正在运行
            sb.append("running");
            break;
        case STATUS_STOPPING:  //正在发出停止服务通知
            sb.append("stopping");
            break;
        case STATUS_STOP:  //停止
            sb.append("stop");
            break;
        }
        
        sb.append("; latestTime='");
        sb.append(DataUtility.LongToDateString(latestTime));  //最近操作时间
        sb.append("'");
        
        return sb.toString();
    }
    
    public void keepAlive() {
        // The time is refreshed only when a host is attached; without one, keepAlive has no
        // effect.
        if(host != null) {
            latestTime = currentTimeMillis();
        }
    }
    
    /**
     * Prefers the host clock so all times match the host's notion of now; it falls back to the
     * system clock.
     */
    private long currentTimeMillis() {
        if(this.host != null) {
            return host.currentTimeMillis();
        }
        return System.currentTimeMillis();
    }

    public void setName(String name)  {
        this.name = name;
    }
}

/*
 * Runs a polling loop over one communication port built from key/value parameters. A constructor
 * takes the parameters directly or derives them from a Device record, and setCommPort then picks a
 * serial or TCP port from the port_type and address entries and initialises it. run opens the
 * port, then repeatedly sleeps readSleep milliseconds and calls the subclass's receive until
 * isStop reports true, and finally closes the port. Subclasses supply receive and getTypeName and
 * read through the synchronized helpers, which share the port with other threads calling write.
 * Status text goes to the listener if one is set, otherwise to the host.
 */
package net.milalin.comm;

import net.milalin.resource.Device;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public abstract class IpsayCommDevice implements Runnable {
    public static final String PARA_DEVICE               = "device";
    
    /**
     * Keys read by setCommPort; the port type value is compared to COM or TCP ignoring case, and
     * the address is handed to the port's initial.
     */
    private static final String PARA_PORT_TYPE                = "port_type";
    private static final String PARA_ADDRESS                  = "address";
    
    /**
     * Pause in milliseconds between receive calls in run; it defaults to 0, so the loop polls
     * without delay until it is set.
     */
    long readSleep;
    private IpsayCommPort commPort;
    Host host;
    private MessageListener listener;
    /**
     * Volatile so a setStop from another thread is seen by the run loop; isStop also treats a
     * closed port as stopped.
     */
    private volatile boolean stop;
    private StringHash parameters;
    
    public IpsayCommDevice(Host host, StringHash parameters) {
    	super();
    	this.host = host;
        this.parameters = parameters;
        // The listener field is still null here, so the port created now gets no listener, and a
        // later setListener on the device does not reach the port.
        setCommPort(parameters);
	}
    
    public IpsayCommDevice(Host host, Device device) {
        super();
        this.host = host;
        this.parameters = getParameters(device);
        setCommPort(parameters);
    }
    
    /**
     * Maps a Device record to the parameter keys: type 1 adds the serial settings under
     * SerialCommPort's keys with port type COM, type 17 gives TCP, and any other type leaves
     * port_type out, so setCommPort creates no port. A null device gives null, which setCommPort
     * ignores.
     */
    protected StringHash getParameters(Device device) {
        if (device == null) {
            return null;
        }
        StringHash parameters = new StringHash();
        parameters.put(PARA_DEVICE, device.getId());
        
        String type = null;
        switch (device.getType()) {
        case 1:
            type = "COM";
            parameters.put(SerialCommPort.PARA_SERIAL_BAUDRATE, device.getBaudrate());
            parameters.put(SerialCommPort.PARA_SERIAL_DATABITS, device.getDatabits());
            parameters.put(SerialCommPort.PARA_SERIAL_FLOWCONTROL, device.getFlowControl());
            parameters.put(SerialCommPort.PARA_SERIAL_PARITY, device.getParity());
            parameters.put(SerialCommPort.PARA_SERIAL_STOPBITS, device.getStopbits());
            break;
        case 17:
            type = "TCP";
            break;
        }
        if (type != null) {
            parameters.put(PARA_PORT_TYPE, type);
        }
        parameters.put(PARA_ADDRESS, device.getAddress());
        return parameters;
    }

    /**
     * If open fails it sets stop, so the loop body never runs and close is called at once. An
     * interrupt during sleep is logged, the thread's interrupt flag is restored and the loop is
     * left, so close still runs.
     */
    public void run() {
        open();
        while (!isStop()) {
            try {
                Thread.sleep(getReadSleep());
            } catch (InterruptedException e) {
                StringBuilder error = new StringBuilder();
                error.append("Sleep exception - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(4, error.toString(), 1);
                Thread.currentThread().interrupt();
                break;
            }
            receive();
        }
        close();
    }
    protected abstract void receive();
    
    /**
     * An already open port returns true without reconnecting. The stop flag follows the result, so
     * a successful open re-arms a device that was stopped earlier, and a failure stops it.
     */
    public boolean open() {
        if(isOpened()) {
            return true;
        }
        if (commPort != null) {
            commPort.connect();
        }
        boolean flag = isOpened();
        if (flag) {
            setStop(false);
            StringBuilder msg = new StringBuilder();
            msg.append(getTypeName());
            msg.append(" opened.[");
            msg.append(commPort.getAddress());
            msg.append("]");
            appendMessage(2, msg.toString(), 1);
        } else {
            setStop(true);
            StringBuilder err = new StringBuilder();
            err.append("Open ").append(getTypeName()).append(" failure.");
            if (commPort != null) {
                err.append("[").append(commPort.getAddress()).append("]");
            }
            appendMessage(2, err.toString(), 1);
        }
        return flag;
    }
    
    /**
     * Sets stop after disconnecting so the run loop exits on its next check; with no port only the
     * message is logged, without an address.
     */
    public void close() {
    	if (commPort != null) {
    		commPort.disconnect();
    	}
    	setStop(true);
    	
        StringBuilder sb = new StringBuilder();
        sb.append(getTypeName()).append(" closed.");
        if (commPort != null) {
            sb.append("[").append(commPort.getAddress()).append("]");
        }
        appendMessage(2, sb.toString(), 1);
    }
    
    public boolean isOpened() {
        if(commPort != null) {
            return commPort.isConnected();
        }
        return false;
    }
    
    /**
     * Returns false for null or empty data, no port, or a failed write; flush runs only after a
     * successful write and only when asked. Synchronized on the device so a write from another
     * thread does not interleave with the read helpers.
     */
    public synchronized boolean write(byte[] bytes, boolean flush) {
        boolean flag = false;
        if (bytes != null && bytes.length > 0) {
            if(commPort != null) {
                flag = commPort.write(bytes);
                if (flag) {
                    if (flush) {
                        commPort.flush();
                    }
                }
            }
        }
        return flag;
    }
    
    /**
     * Returns -1 when there is no port; otherwise whatever the port's read returns.
     */
    protected synchronized int read() {
        int c = -1;
        if(commPort != null) {
            c = commPort.read();
        }
        return c;
    }
    
    protected synchronized int read(byte[] bytes) {
        int available = -1;
        if(bytes != null && bytes.length > 0 && commPort != null) {
            available = commPort.read(bytes);
        }
        return available;
    }
    
    /**
     * Returns null when there is no port.
     */
    protected synchronized String readln() {
        String str = null;
        if(commPort != null) {
            str = commPort.readln();
        }
        return str;
    }
    
    /**
     * A set listener takes every message and the type and depth are dropped; otherwise the host
     * receives them with deep raised by two.
     */
    public void appendMessage(int type, String message, int deep) {
        if (listener != null) {
            listener.appendln(message);
        } else {
            Host host = getHost();
            if (host != null) {
                host.backgroundMessage(type, message, deep + 2);
            }
        }
    }
    
    /**
     * String.valueOf makes a null type name print as the text null instead of throwing.
     */
    public String toString() {
        if(commPort != null) {
            return new StringBuilder(String.valueOf(getTypeName())).append(": ")
                                .append(commPort.toString())
                                .toString();
        } else {
            return new StringBuilder(String.valueOf(getTypeName())).append(": ")
                                .append(super.toString())
                                .toString();
        }
    }
    
    /**
     * Both port_type and address must be non-empty; COM or TCP in any letter case selects the port
     * class, and any other type leaves the current port unchanged.
     */
    protected void setCommPort(StringHash parameters) {
        if (parameters == null) {
            return;
        }
        String portType = parameters.get(PARA_PORT_TYPE);
        String address = parameters.get(PARA_ADDRESS);
        if (portType != null && !portType.isEmpty() 
                        && address != null && !address.isEmpty()) {
            if (portType.equalsIgnoreCase("com")) {
                commPort = new SerialCommPort();
            } else if (portType.equalsIgnoreCase("tcp")) {
                commPort = new TcpCommPort();
            }
            if (commPort != null) {
                commPort.setListener(listener);
                commPort.initial(getHost(), address, parameters);
            }
        }
    }
    
    /**
     * Replaces the port as given, without connecting the new one or disconnecting the old one.
     */
    protected void setCommPort(IpsayCommPort commPort) {
        this.commPort = commPort;
    }
    
    public abstract String getTypeName();

    public void setStop(boolean stop) {
        this.stop = stop;
    }
    
    /**
     * Reports stopped when the flag is set or the port is not connected, so a dropped connection
     * also ends the run loop.
     */
    public boolean isStop() {
        if(!stop) {
            if (isOpened()) {
                return false;
            }
        }
        return true;
    }

    protected IpsayCommPort getCommPort() {
        return commPort;
    }

    protected Host getHost() {
        return host;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public MessageListener getListener() {
        return listener;
    }

    public long getReadSleep() {
        return readSleep;
    }

    public void setReadSleep(long readSleep) {
        this.readSleep = readSleep;
    }
    
    public String getParameter(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        
        String value = null;
        if (parameters != null) {
            value = parameters.get(key);
        }
        return value;
    }
    
    /**
     * Converts the id that getParameters stored under PARA_DEVICE with DataUtility.StringToLong.
     */
    public long getDeviceId() {
        return DataUtility.StringToLong(getParameter(PARA_DEVICE));
    }
    
}

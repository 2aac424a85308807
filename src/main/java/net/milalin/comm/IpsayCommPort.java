/*
 * Defines what a device needs from a byte channel: setup from a host, address and parameters,
 * connect and disconnect, byte and line reads, writes with flush, and status messages routed to a
 * listener or host.
 */
package net.milalin.comm;

import java.io.InputStream;
import java.io.OutputStream;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public interface IpsayCommPort {

    public void initial(Host host, String address, StringHash parameters);
    
    public String getAddress();
    
    public long getIp();
    
    /**
     * keepAlive records activity time, which getLatestTime then returns to callers.
     */
    void keepAlive();
    public long getLatestTime();
    
    public void clearInputStream();
    
    public boolean flush();
    
    public String readln();
    public int read();
    public int read(byte[] bs);
    
    public boolean write(byte[] bs);
    public boolean write(byte[] bs, int start, int length);
    public boolean print(String s);
    public boolean println(String s);
    
    public InputStream getInputStream();
    public OutputStream getOutputStream();
    
    public boolean connect();
    public void disconnect();
    public boolean isConnected();
    
    public void appendMessage(int type, String message, int deep);
    public MessageListener getListener();
    public void setListener(MessageListener listener);
    
}

/*
 * Wraps one client TCP socket behind the IpsayCommPort interface. initial parses an "ip:port"
 * address into a numeric ip and a port. connect opens the socket and stores its input and output
 * streams, and the read, readln, print, println, write and flush methods all work on those stored
 * streams. Every IOException is caught and turned into a text message sent through appendMessage;
 * callers see only -1, null or false where a value is returned. Several failures also drop a
 * stream field, which makes isConnected false so the next connect reopens the socket.
 */
package net.milalin.comm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

/**
 * 网络端口（TCP/IP）。默认空闲时间10秒(IDLE_SECONDS)。
 * 端口的地址格式为ip:port。
 * 例如"192.168.1.102:4352"
 */
public class TcpCommPort implements IpsayCommPort {
    /**
     * Kept exactly as passed to initial and written into every log message, even when it could not
     * be parsed.
     */
    private String address;
    /**
     * Numeric form of the IP from DataUtility.IpToLong. It stays 0 when the address is null or has
     * no colon after its first character, and connect turns it back into a host string with
     * LongToIp.
     */
    long ip;
    protected int port;
    /**
     * connect sets the socket and both stream fields, and disconnect nulls all three. isConnected
     * needs all of them non-null.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Host host;
    /**
     * When set, it receives every message instead of the Host.
     */
    private MessageListener listener;
    /**
     * Milliseconds from the Host clock, set by keepAlive after each write attempt, including
     * failed ones.
     */
    long latestTime;
    
    public static final int MAX_BUFFER = 8192;
    public static final int IDLE_SECONDS = 10;
    
    /**
     * 初始化端口。
     * @param host Host接口。
     * @param address 端口地址，格式为：IP地址:端口号。
     * @param parameters 端口控制参数。
     */
    @Override
    public void initial(Host host, String address, StringHash parameters) {
    	// The address is stored before parsing, so getAddress returns it even when parsing fails.
    	this.address = address;
        this.setListener(listener);
        
        this.host = host;
        if (address != null) {
            int loc = address.indexOf(":");
            if (loc > 0) {
                ip = DataUtility.IpToLong(address.substring(0, loc));
                port = DataUtility.StringToInt(address.substring(loc + 1));
            }
        }
    }
    
    /**
     * 获取IP地址的长整数。
     * @return 整型的IP地址。
     */
    @Override
    public long getIp() {
        return ip;
    }
    
    /**
     * 获取端口号。
     * @return 端口号。
     */
    public int getPort() {
        return port;
    }
    
    /**
     * 清空输入流中的所有字符。
     */
    @Override
    public void clearInputStream() {
        // Drops whatever can already be read. Both write methods call this before sending, so a
        // later read sees only data that arrives after the send.
        FileUtility.ClearInputStream(inputStream);
    }
    
    /**
     * 向端口发送字符串。
     * 字符串以回车换行符（“\r\n”）结尾。
     * @param s 字符串。
     * @return true - 发送成功；false - 发送失败。
     */
    @Override
    public boolean println(String s) {
        boolean flag = false;
        // flush runs only when print succeeded, so a failed print returns false without touching
        // the stream.
        if (print(s + "\r\n")) {
            flag = flush();
        }
        return flag;
    }
    
    /**
     * 从端口读取一个byte。
     * @return 返回的byte。
     */
    @Override
    synchronized public int read() {
        // -1 is returned for end of stream, for no stream and for an IOException alike, so callers
        // cannot tell these cases apart.
        int b = -1;
        InputStream ins = getInputStream();
        if (ins != null) {
            try {
                b = ins.read();
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when read byte from TCP port![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
        }
        return b;
    }
    
    /**
     * 从端口读取一串byte。
     * @param buffer byte缓冲区。
     * @return 实际读取的byte数。
     */
    @Override
    synchronized public int read(byte[] buffer) {
        int readend = -1;
        InputStream ins = getInputStream();
        if (ins != null) {
            try {
                // This may fill less than the whole buffer. The count read is returned, or -1 on
                // end of stream, no stream or error.
                readend = ins.read(buffer);
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when read bytes from TCP port![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
        }
        return readend;
    }
    
    /**
     * 从输入流中读取当前可用的全部字符，组成一个字符串。
     * @return 输入流的字符串；没有可用字符时返回null。
     */
    @Override
    synchronized public String readln() {
        // Reads only the bytes reported available at the moment of the call and never waits for a
        // line end. Each byte becomes one char with no charset decoding, unlike print. It returns
        // null when nothing is available, and an empty string when bytes were reported but the
        // first read hits end of stream.
        String s = null;
        InputStream ins = getInputStream();
        if (ins != null) {
            int count = 0;
            try {
                count = ins.available();
            }
            catch (IOException e) {
                //Socket被关闭，清空输入状态
                StringBuilder error = new StringBuilder();
                error.append("IOException when get available from TCP port InputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
                // Nulling the field makes isConnected false, so the next connect closes the old
                // socket and opens a new one.
                inputStream = null;
            }
            if (count > 0) {
                StringBuilder reply = new StringBuilder();
                // The loop reads exactly the count taken above: with 5 bytes available it reads
                // five, even if more arrive meanwhile.
                while (count > 0) {
                    int c = -1;
                    try {
                        c = ins.read();
                    }
                    catch (IOException e) {
                        //Socket被关闭，这里终止循环，并清空输入状态
                        StringBuilder error = new StringBuilder();
                        error.append("IOException when read byte from TCP port InputStream![port=");
                        error.append(getAddress());
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        appendMessage(3, error.toString(), 1);
                        inputStream = null;
                    }
                    // End of stream, or a read that failed and left c at -1, ends the loop early,
                    // and the bytes gathered so far are still returned.
                    if (c == -1) {
                        break;
                    }
                    reply.append((char) c);
                    count--;
                }
                s = reply.toString();
            }
        }
        return s;
    }
    
    /**
     * 向端口发送字符串。
     * 字符串不带回车换行符。
     * @param s 字符串。
     * @return true - 发送成功；false - 发送失败。
     */
    @Override
    public boolean print(String s) {
        // Encodes with the Host locale manager's character encoding, so a Host must be set before
        // any print or println.
        byte[] bs = DataUtility.StringToBytes(s, this.getHost().getLocaleManager().getCharacterEncoding());
        return write(bs);
    }
    
    /**
     * 连接TCP端口。
     * @return true - 连接成功；false - 连接失败。
     */
    @Override
    public boolean connect() {
        // Returning early keeps a working connection from being replaced by a second socket.
        if (isConnected()) {
            return true;
        }
        // A socket left over from a half-failed attempt is closed, and its streams released,
        // before a new one is opened.
        if (socket != null) {
            disconnect();
        }
        try {
            // The Socket constructor blocks until the connection is made or fails. On failure
            // socket stays null, so the stream step below is skipped.
            socket = new Socket(DataUtility.LongToIp(getIp()), getPort());
        }
        catch (IOException e) {
            StringBuilder error = new StringBuilder();
            error.append("IOException when connect TCP port![port=");
            error.append(getAddress());
            error.append("] - ");
            if (e != null) {
                error.append(e.getMessage());
            }
            appendMessage(3, error.toString(), 1);
        }
        if (socket != null) {
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                StringBuilder msg = new StringBuilder();
                msg.append("TCP port: Connect to ");
                msg.append(getAddress());
                appendMessage(2, msg.toString(), 1);
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when get TCP port InputStream and OutputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
        }
        // Any partial failure is cleaned up by disconnect, so connect leaves either a fully usable
        // port or no socket at all.
        boolean flag = isConnected();
        if (!flag) {
            disconnect();
        }
        return flag;
    }
    
    /**
     * 断开TCP端口。
     */
    @Override
    public void disconnect() {
        // Closes the input stream, then the output stream, then the socket. Each failed close is
        // logged, the next step still runs, and each field is nulled regardless.
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when close TCP port InputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when close TCP port OutputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when close TCP port![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
            socket = null;
        }
    }
    
    /**
     * 查询是否已连接。
     * @return true - 是；false - 否。
     */
    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true once a connection was made, so a peer that has gone away
        // shows up here only after an I/O error has nulled a stream.
        if (socket == null || socket.isClosed() || !socket.isConnected() || inputStream == null || outputStream == null) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * 获取TCP端口输入流。
     * @return TCP端口输入流。
     */
    @Override
    public InputStream getInputStream() {
        if (inputStream == null && isConnected() && socket != null) {
            InputStream ins = null;
            try {
                ins = socket.getInputStream();
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when get TCP port InputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
            if (ins != null) {
                inputStream = new BufferedInputStream(ins);
            }
        }
        // Returns the stored field: the stream set by connect, or null when not connected or after
        // readln dropped it on an error.
        return inputStream;
    }
    
    /**
     * 获取TCP端口输出流。
     * @return TCP端口输出流。
     */
    @Override
    public OutputStream getOutputStream() {
        if (outputStream == null && isConnected() && socket != null) {
            OutputStream out = null;
            try {
                out = socket.getOutputStream();
            }
            catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when get TCP port OutputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
            if (out != null) {
                outputStream = new BufferedOutputStream(out);
            }
        }
        // Returns the stored field, which write and flush set to null after an IOException.
        return outputStream;
    }
    
    /**
     * 获取Socket。
     * @return TCP端口Socket。
     */
    public Socket getSocket() {
        // Null before connect and after disconnect.
        return socket;
    }

    /**
     * 获取当前使用的消息监听接口。
     * @return 消息监听接口。
     */
    @Override
    public MessageListener getListener() {
        return listener;
    }

    /**
     * 设置使用的消息监听接口。
     * @param listener 消息监听接口。
     */
    @Override
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
    
    /**
     * 获取主机接口。
     * @return 主机接口。
     */
    public Host getHost() {
    	return host;
    }
    
    /**
     * 设置主机接口。
     * @param host 主机接口。
     */
    public void setHost(Host host) {
    	this.host = host;
    }

    /**
     * 向消息监听接口发送消息。没有消息监听接口时，交给Host接口处理。
     * @param type 消息类型。
     * @param message 消息内容。
     * @param deep 方法深度。
     */
    @Override
    public void appendMessage(int type, String message, int deep) {
        // A listener gets only the message text, and type and deep are dropped. Without a listener
        // the Host gets deep + 1 so this extra call level is counted. With neither, the message is
        // lost.
        if (listener != null) {
            listener.appendln(message);
        } 
        else {
        	Host host = getHost();
            if (host != null) {
                host.backgroundMessage(type, message, deep + 1);
            } 
        }
    }
    
    /**
     * 获取最后一次通信时间。
     * @return 最后一次通信时间的毫秒数。
     */
    @Override
    public long getLatestTime() {
        return latestTime;
    }
    
    /**
     * 更新最后一次通信时间。
     */
    @Override
	public void keepAlive() {
    	// Reads the Host field directly, so a Host must be set before any write.
    	latestTime = host.currentTimeMillis();
    }
    
    /**
     * 向TCP端口写入一串byte。
     * @param contents byte缓冲区。
     * @return true - 写入成功；false - 写入失败。
     */
    @Override
	synchronized public boolean write(byte[] contents) {
        boolean flag = false;
        // Bytes are only written here, not flushed; println calls flush after print.
        OutputStream out = getOutputStream();
        if (out != null) {
        	clearInputStream();
            try {
                out.write(contents);
                flag = true;
            }
            catch (IOException e) {
                // Dropping the stream marks the port disconnected, and flush also becomes a no-op
                // until connect runs again.
                outputStream = null;
                StringBuilder error = new StringBuilder();
                error.append("IOException when write bytes to TCP port![port=");
				error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
        }
        // The time is stamped even when there was no stream or the write failed.
        keepAlive();
        return flag;
    }

    /**
     * 向TCP端口写入一串bytes。
     * @param contents byte缓冲区。
     * @param start 起始位置。
     * @param length 长度。
     * @return true - 写入成功；false - 写入失败。
     */
	@Override
	public boolean write(byte[] contents, int start, int length) {
        boolean flag = false;
        // A null or empty array returns false without touching the stream. Unlike write(byte[]),
        // this method is not synchronized.
        if (contents != null && contents.length > 0) {
        	OutputStream out = getOutputStream();
        	if (out != null) {
        		clearInputStream();
        		try {
        			out.write(contents, start, length);
        			flag = true;
        		}
        		catch (IOException e) {
        			outputStream = null;
                    StringBuilder error = new StringBuilder();
                    error.append("IOException when write bytes(");
                    error.append(start);
                    error.append(" to ");
                    error.append(length);
                    error.append(") from TCP port![port=");
                    error.append(getAddress());
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    appendMessage(3, error.toString(), 1);
        		}
        	}
        }
        keepAlive();
        return flag;
	}
    
    /**
     * 发送TCP端口输出缓冲区的内容。
     * @return true - 成功；false - 失败。
     */
    @Override
	public boolean flush() {
        boolean flag = false;
        // Uses the field directly rather than getOutputStream, so after a failed write it returns
        // false.
        if (outputStream != null) {
            try {
                outputStream.flush();
                flag = true;
            }
            catch (IOException e) {
                outputStream = null;
                StringBuilder error = new StringBuilder();
                error.append("IOException when flush TCP port OutputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
        }
        return flag;
    }

	/**
	 * The unparsed "ip:port" text given to initial.
	 */
	@Override
	public String getAddress() {
        return address;
    }
}

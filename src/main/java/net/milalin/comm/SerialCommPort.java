/*
 * Serial implementation of IpsayCommPort on the gnu.io library. initial stores the host, the port
 * name and numeric line settings parsed from the parameter map; connect then looks the port up by
 * name, opens it, applies flow control and line settings and wraps its streams in buffers.
 * isConnected reflects only whether both buffered streams exist. Reads and writes are synchronized
 * on the port object, each write clears pending input first, readln and the writes stamp
 * latestTime through keepAlive, and every failure is reported through appendMessage rather than
 * thrown.
 */
package net.milalin.comm;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

public class SerialCommPort implements IpsayCommPort {
    /**
     * Parameter keys whose values initial parses as ints; IpsayCommDevice fills them from a Device
     * record.
     */
    public static final String PARA_SERIAL_BAUDRATE      = "serial_baudrate";
    public static final String PARA_SERIAL_DATABITS      = "serial_databits";
    public static final String PARA_SERIAL_FLOWCONTROL   = "serial_flowcontrol";
    public static final String PARA_SERIAL_PARITY        = "serial_parity";
    public static final String PARA_SERIAL_STOPBITS      = "serial_stopbits";
    
    /**
     * Port name passed to CommPortIdentifier.getPortIdentifier and shown in every status message.
     */
    protected String address;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Host host;
   
    /**
     * Cached login address from the host credentials; 0 means not fetched yet.
     */
    private long ip;
    private MessageListener listener;
    /**
     * Host time of the last readln or write, set by keepAlive.
     */
    long latestTime;
    
    /**
     * Open port; null before connect and after disconnect.
     */
    private SerialPort serialPort;
    
    /**
     * Flow control mode goes to setFlowControlMode; baud rate, data bits, stop bits and parity
     * below go to setSerialPortParams in that order.
     */
    private int flowControl;

    private int baudrate;
    private int dataBits;
    private int stopBits;
    private int parity;
    
    //Constants
    public static final int MAX_BUFFER        = 8192;
    public static final int IDLE_SECONDS    = 10;
    
    /**
     * The listener stays as set through setListener beforehand; IpsayCommDevice sets it before
     * calling this.
     */
    public void initial(Host host, String address, StringHash parameters) {
        setListener(listener);
        this.host = host;
        this.address = address;
        initial(parameters);
    }
    
    /**
     * Null parameters leave the line settings at their current values, 0 on a new port. Each value
     * is parsed with DataUtility.StringToInt.
     */
    private void initial(StringHash parameters) {
        if (parameters != null) {
            setBaudrate(DataUtility.StringToInt(parameters.get(PARA_SERIAL_BAUDRATE)));
            setDataBits(DataUtility.StringToInt(parameters.get(PARA_SERIAL_DATABITS)));
            setFlowControl(DataUtility.StringToInt(parameters.get(PARA_SERIAL_FLOWCONTROL)));
            setParity(DataUtility.StringToInt(parameters.get(PARA_SERIAL_PARITY)));
            setStopBits(DataUtility.StringToInt(parameters.get(PARA_SERIAL_STOPBITS)));
        }
    }
    
    /**
     * Synchronized so two callers cannot open the port at once. A port left from an earlier
     * attempt is released first. Progress messages use type 2 and failures type 3.
     */
    public synchronized  boolean connect() {
        if (isConnected()) {
            return true;
        }
        if (serialPort != null) {
            disconnect();
        }
        appendMessage(2, "Connect serial port " + getAddress() + "...", 1);
        CommPortIdentifier cpi = null;
        try {
            // On a failed lookup cpi stays null and every later step is skipped.
            cpi = CommPortIdentifier.getPortIdentifier(getAddress());
        } catch (NoSuchPortException e) {
            StringBuilder error = new StringBuilder();
            error.append("NoSuchPortException when get serial port![port=");
            error.append(getAddress());
            error.append("] - ");
            if (e != null) {
                error.append(e.getMessage());
            }
            appendMessage(3, error.toString(), 1);
        }
        if (cpi != null) {
            appendMessage(2, "Open serial port " + getAddress() + "...", 1);
            CommPort cp = null;
            try {
                // Opens under the owner name SerialPort, waiting up to 2000 milliseconds if
                // another owner holds the port.
                cp = cpi.open("SerialPort", 2000);
            } catch (PortInUseException e) {
                StringBuilder error = new StringBuilder();
                error.append("PortInUseException when open serial port![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
            // A port that is not a serial port is closed at once, so nothing stays open.
            if (cp != null && !(cp instanceof SerialPort)) {
                cp.close();
            }
            if (cp != null && cp instanceof SerialPort) {
                boolean fl = true;
                serialPort = (SerialPort) cp;
                try {
                    // Flow control is applied before the line settings; if it fails, fl turns
                    // false and the settings and streams are skipped.
                    serialPort.setFlowControlMode(getFlowControl());
                } catch (UnsupportedCommOperationException e) {
                    fl = false;
                    StringBuilder error = new StringBuilder();
                    error.append("UnsupportedCommOperationException when set");
                    error.append(" serial port flow control mode![port=");
                    error.append(getAddress());
                    error.append(", flow_control=");
                    error.append(getFlowControl());
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    appendMessage(3, error.toString(), 1);
                }
                if (fl) {
                    try {
                        serialPort.setSerialPortParams(getBaudrate(), getDataBits(), getStopBits(), getParity());
                    } catch (UnsupportedCommOperationException e) {
                        fl = false;
                        StringBuilder error = new StringBuilder();
                        error.append("UnsupportedCommOperationException when set");
                        error.append(" serial port parameters![port=");
                        error.append(getAddress());
                        error.append(", baudrate=");
                        error.append(getBaudrate());
                        error.append(", databits=");
                        error.append(getDataBits());
                        error.append(", stopbits=");
                        error.append(getStopBits());
                        error.append(", parity=");
                        error.append(getParity());
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        appendMessage(3, error.toString(), 1); 
                    }
                    if (fl) {
                        try {
                            // Only when both buffered streams are made does isConnected turn true.
                            inputStream = new BufferedInputStream(serialPort.getInputStream());
                            outputStream = new BufferedOutputStream(serialPort.getOutputStream());
                            appendMessage(2, "Serial port: Connect to " + cp.getName(), 1);
                        } catch (IOException e) {
                           StringBuilder error = new StringBuilder();
                           error.append("IOException when get serial port");
                           error.append(" InputStream and OutputStream![port=");
                           error.append(getAddress());
                           error.append("] - ");
                           if (e != null) {
                               error.append(e.getMessage());
                           }
                           appendMessage(3, error.toString(), 1);
                        }
                    }
                }
            }
        }
        // Any failed step leaves a stream missing, and disconnect then closes the serialPort
        // opened above, so a failed connect holds no port.
        boolean flag = isConnected();
        if (!flag) {
            disconnect();
        }
        return flag;
    }
    
    public String getAddress() {
        return address;
    }

    /**
     * Fetched from the host on first use and cached; a result of 0 is not cached, so it is fetched
     * again next time.
     */
    public long getIp() {
        if (ip == 0) {
            ip = getHost().getCredentials().getLoginIp();
        }
        return ip;
    }
    
    /**
     * Passes the current stream field, which is null after disconnect.
     */
    public void clearInputStream() {
        FileUtility.ClearInputStream(inputStream);
    }
    
    /**
     * Returns one byte from 0 to 255, or -1 at end of stream, with no stream, or after a logged
     * IOException. Unlike readln it does not call keepAlive.
     */
    public synchronized int read() {
        int b = -1;
        
        InputStream ins = getInputStream();
        if (ins != null) {
            try {
                b = ins.read(); //1 byte
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when read byte from serial port![port=");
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
     * Returns the count read, or -1 at end of stream, with no stream, or on IOException; the
     * device wrapper passes only non-empty arrays.
     */
    public synchronized int read(byte[] bs) {
        int available = -1;
        
        InputStream ins = getInputStream();
        if (ins != null) {
            try {
                available = ins.read(bs); //up to bs.length bytes
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when read bytes from serial port![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
        }
        
        return available;
    }
    
    /**
     * Reads exactly the bytes available at the call, without waiting for a line end, and keeps any
     * CR or LF in the result; for example, three available bytes O, K, CR give OK followed by CR.
     * Returns null when nothing is available, and keepAlive runs either way.
     */
    public synchronized String readln() {
        String s = null;
        InputStream ins = getInputStream();
        if (ins != null) {
            int count = 0;
            try {
                count = ins.available();
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when get available from serial port InputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
                // Clearing the field makes isConnected report false from now on, so the device's
                // run loop stops at its next check.
                inputStream = null;
            }
            if (count > 0) {
                StringBuilder reply = new StringBuilder();
                while (count > 0) {
                    int c = -1;
                    try {
                        c = ins.read(); //1 byte
                    } catch (IOException e) {
                        StringBuilder error = new StringBuilder();
                        error.append("IOException when read byte from serial port![port=");
                        error.append(getAddress());
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        appendMessage(3, error.toString(), 1);
                        inputStream = null;
                    }
                    // End of stream stops the loop early and returns what was collected so far.
                    if (c == -1) {
                        break;
                    }
                    // Each byte becomes one char by a plain cast, so multi-byte text is not
                    // decoded, unlike print, which encodes with the host's character set.
                    reply.append((char)c);
                    count--;
                }
                s = reply.toString();
            }
        }
        keepAlive();
        return s;
    }
    
    /**
     * Write string.
     */
    public boolean print(String s) {
        // Encodes with the host locale's character encoding and does not flush, so the bytes may
        // stay in the output buffer.
        byte[] bs = DataUtility.StringToBytes(s, getHost().getLocaleManager().getCharacterEncoding());
        return write(bs);
    }
    
    /**
     * Write string with carriage return.
     */
    public boolean println(String s) {
        boolean flag = false;
        // String.valueOf turns null into the text null. CR LF is appended, and the buffer is
        // flushed only if the write succeeded; the flush result is returned.
        if (print(new StringBuilder(String.valueOf(s)).append("\r\n").toString())) {
            flag = flush();
        }
        return flag;
    }
    
    /**
     * Closes input, output and then the port, carrying on past each close failure, and clears all
     * three fields so isConnected returns false; a second call finds nothing left to close.
     */
    public void disconnect() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when close serial port InputStream![port=");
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
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when close serial port OutputStream![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
            outputStream = null;
        }
        if (serialPort != null) {
            serialPort.close();
        }
        serialPort = null;
    }
    
    /**
     * Depends only on the two buffered streams, not on the state of serialPort.
     */
    public boolean isConnected() {
        if (inputStream != null && outputStream != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the buffered input stream set up by connect, or null when not connected.
     */
    public InputStream getInputStream() {
        if (inputStream == null && isConnected() && serialPort != null) {
            InputStream ins = null;
            try {
                ins = serialPort.getInputStream();
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when get serial port InputStream![port=");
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
        return inputStream;
    }
    
    /**
     * Returns the buffered output stream set up by connect, or null when not connected.
     */
    public OutputStream getOutputStream() {
        if (outputStream == null && isConnected() && serialPort != null) {
            OutputStream out = null;
            try {
                out = serialPort.getOutputStream();
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when get serial port OutputStream![port=");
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
        return outputStream;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * A set listener takes precedence and receives only the text; otherwise the host gets type and
     * message with deep raised by one.
     */
    public void appendMessage(int type, String message, int deep) {
        if (listener != null) {
            listener.appendln(message);
        } else {
            Host host = getHost();
            if (host != null) {
                host.backgroundMessage(type, message, deep + 1);
            }
        }
    }
    
    public long getLatestTime() {
        return latestTime;
    }

    /**
     * A null host leaves latestTime unchanged.
     */
    public void keepAlive() {
        if (host != null) {
            latestTime = host.currentTimeMillis();
        }
    }
    
    /**
     * Clears pending input before writing, then writes into the output buffer, so nothing need
     * reach the port until flush or a full buffer. keepAlive runs even when there is no stream or
     * the write fails.
     */
    public synchronized boolean write(byte[] bs) {
        boolean flag = false;
        OutputStream out = getOutputStream();
        if (out != null) {
            clearInputStream();
            try {
                out.write(bs);
                flag = true;
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when write bytes to serial port![port=");
                error.append(getAddress());
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                appendMessage(3, error.toString(), 1);
            }
        }
        keepAlive();
        return flag;
    }
    
    /**
     * Works like write(bs) for length bytes starting at start; a null or empty array returns false
     * without clearing input, though keepAlive still runs. Bounds are checked by
     * OutputStream.write.
     */
    public synchronized boolean write(byte[] bs, int start, int length) {
        boolean flag = false;
        if (bs != null && bs.length > 0) {
            OutputStream out = getOutputStream();
            if (out != null) {
                clearInputStream();
                try {
                    out.write(bs, start, length);
                    flag = true;
                } catch (IOException e) {
                    StringBuilder error = new StringBuilder();
                    error.append("IOException when write bytes(");
                    error.append(start);
                    error.append(" to ");
                    error.append(length);
                    error.append(") from serial port![port=");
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
     * Uses the field directly; returns false when not connected or when flush throws.
     */
    public boolean flush() {
        
        boolean flag = false;
        if (outputStream != null) {
            try {
                outputStream.flush();
                flag = true;
            } catch (IOException e) {
                StringBuilder error = new StringBuilder();
                error.append("IOException when flush serial port OutputStream![port=");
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

    protected SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Settings are stored as parsed ints and handed to gnu.io unchanged in connect.
     */
    protected int getFlowControl() {
        return flowControl;
    }

    protected void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    protected int getBaudrate() {
        return baudrate;
    }

    protected void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    protected int getDataBits() {
        return dataBits;
    }

    protected void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    protected int getStopBits() {
        return stopBits;
    }

    protected void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    protected int getParity() {
        return parity;
    }

    protected void setParity(int parity) {
        this.parity = parity;
    }
    
    public MessageListener getListener() {
        return listener;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
    
}

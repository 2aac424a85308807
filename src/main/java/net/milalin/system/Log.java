package net.milalin.system;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.milalin.util.DataUtility;

/**
 * Log is log class.
 */
public class Log implements ConsoleMessage {

    /** type */
    private int type;
    
    /** buffer */
    private StringBuilder buffer;
    
    /** out */
    private PrintStream out;
    
    /** logFileName */
    private String logFileName;
    
    /** characterEncoding */
    private String characterEncoding;
    
    /** MaxBufferLength */
    private static final int MAXBUFFERLEN = 10240;
    
    /** MaxFileLength */
    private static final int MAXFILELEN = 1024000;
    
    /** dateFormat */
    private SimpleDateFormat dateFormat;
    
    /** fileFormat */
    private SimpleDateFormat fileFormat;
    
    /**
     * Construct log by type, locale, charset, out and file.
     * @param type log type
     * @param locale locale
     * @param charset character set
     * @param out print stream
     * @param file file
     */
    public Log(int type, Locale locale, String charset, PrintStream out, String file) {
        // Messages whose type is below this value are dropped by getPrintMessage, so 3 hides DEBUG
        // and INFO but keeps WARN, ERROR and SYS.
        this.type = type;
        reset(locale, charset, out, file);
    }
    
    /**
     * reset locale character and log file.
     * @param locale locale
     * @param charset character set
     * @param out print stream
     * @param f file
     */
    public void reset(Locale locale, String charset, PrintStream out, String f) {
        // A null argument keeps the current setting; a null locale also leaves the character
        // encoding unchanged.
        setOut(out);
        setLogFile(f);
        setLocale(locale, charset);
    }
    
    /**
     * set out of stream.
     * @param out print stream
     */
    public void setOut(PrintStream out) {
        if (out != null) {
            if (!out.equals(this.out)) {
                this.out = out;
            }
        }
    }
    
    /**
     * set locale.
     * @param locale locale
     * @param charset character set
     */
    public void setLocale(Locale locale, String charset) {
        if (locale != null) {
            // Locale.setDefault and the system properties change the whole JVM, not just this log.
            // charset must be non-null whenever locale is, since System.setProperty rejects a null
            // value.
            Locale.setDefault(locale);
            setCharacterEncoding(charset);
            System.setProperty("file.encoding", charset);
            System.setProperty("user.language", locale.getLanguage());
        }
    }
    
    /**
     * set log file.
     * @param f file
     */
    public void setLogFile(String f) {
        if (f != null) {
            if (!f.equals(logFileName)) {
                logFileName = f;
            }
        }
    }
    
    /**
     * set character encoding.
     * @param s character set
     */
    public void setCharacterEncoding(String s) {
        characterEncoding = s;
    }
    
    /**
     * get character encoding, the default value is UTF-8.
     * @return  String
     */
    public String getCharacterEncoding() {
        if (characterEncoding == null) {
            characterEncoding = "UTF-8";
        }
        return characterEncoding;
    }
    
    /**
     * Print StringBuilder s if type suited.
     * When buffer size greater than 9K, log will be write to file.
     * @param s StringBuilder
     */
    private void print(StringBuilder s) {
        if (s == null) {
            return;
        }
        
        //write to system
        terminalPrint(s);
        //buffer
        if (buffer == null) {
            buffer = new StringBuilder(MAXBUFFERLEN);
        }
        buffer.append(s);
        //write to file
        if (buffer.length() > MAXBUFFERLEN - 1024) {
            flush();
        }
    }
    
    /**
    * @see Object#finalize()
    */
    public void destroy() throws Throwable {
        flush();
        super.finalize();
    }
    
    /**
     * Write the buffered log to file and clear the buffer.
     */
    public synchronized void flush() {
        if (buffer == null || buffer.length() < 1) {
            return;
        }
        
        //transfer string to bytes
        byte[] b = null;
        String s = buffer.toString();
        String charencoding = getCharacterEncoding();
        if (charencoding != null) {
            try {
                // If the encoding is unknown, b stays null, nothing reaches the file, and the
                // buffered text is still cleared below.
                b = s.getBytes(charencoding);
            } catch (UnsupportedEncodingException e) {
                StringBuilder error = new StringBuilder();
                error.append("Can't transfer string to bytes![");
                error.append(s);
                error.append("(").append(charencoding).append(")");
                error.append("] - ");
                if (e != null) {
                    error.append(e.getMessage());
                }
                // Printed straight to the console instead of appended, so the error text never
                // lands in the buffer being flushed.
                terminalPrint(getPrintMessage(3,
                        error.toString(), DataUtility.GetCallTrace(1)));
            }
        } else {
            b = s.getBytes();
        }
        
        //write to file
        if (b != null && b.length > 0) {
            File f = getLogFile();
            if (f != null) {
                //Can't construct FileOutputStream
                FileOutputStream out = null;
                try {
                    // Opened in append mode and closed after each flush, so no handle is held
                    // between flushes and a rotated file is picked up on the next one.
                    out = new FileOutputStream(f, true);
                } catch (FileNotFoundException e) {
                    StringBuilder error = new StringBuilder();
                    error.append("Can't construct FileOutputStream![");
                    error.append(f.getAbsolutePath());
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    terminalPrint(getPrintMessage(3,
                            error.toString(), DataUtility.GetCallTrace(1)));
                }
                //write bytes to log file
                if (out != null) {
                    try {
                        out.write(b);
                    } catch (IOException e) {
                        StringBuilder error = new StringBuilder();
                        error.append("Can't write log bytes! - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        terminalPrint(getPrintMessage(3,
                                error.toString(), DataUtility.GetCallTrace(1)));
                    }
                    //close output stream
                    try {
                        out.close();
                    } catch (IOException e) {
                        StringBuilder error = new StringBuilder();
                        error.append("Can't close OutputStream![");
                        error.append(f.getAbsolutePath());
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        terminalPrint(getPrintMessage(3,
                                error.toString(), DataUtility.GetCallTrace(1)));
                    }
                }
            }
        }
        
        //clear buffer
        buffer.delete(0, buffer.length());
    }
    
    /**
     * get log file, the file is renamed when its length is greater than MAXFILELEN.
     * @return File
     */
    private File getLogFile() {
        // logFileName must be set before the first flush.
        File f = new File(logFileName);
        if (DataUtility.CheckParent(f, true)) {
            boolean flag = true;
            //the file is existed
            if (f.exists()) {
                //file length is out of range
                long len = f.length();
                // Past 1,024,000 bytes the current file is renamed to the log name plus a
                // twelve-digit yyyyMMddHHmm stamp plus .log, and a fresh file at the original path
                // takes new writes.
                if (len > MAXFILELEN) {
                    if (fileFormat == null) {
                        fileFormat = new SimpleDateFormat("yyyyMMddHHmm");
                    }
                    String nowtime = fileFormat.format(System.currentTimeMillis());
                    File oldf = new File(new StringBuilder(String.valueOf(logFileName)).append(nowtime).append(".log").toString());
                    f.renameTo(oldf);
                    // The result of renameTo is not checked; f again points at the original path,
                    // which is appended to whether or not the rename happened.
                    f = new File(logFileName);
                }
            } else {
                //check directory exists
                flag = false;
                File dir = f.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                //create new file
                if (dir.exists()) {
                    //create file fail
                    try {
                        // createNewFile returns false if the file appeared meanwhile; flag then
                        // stays false and this flush writes nothing.
                        flag = f.createNewFile();
                    } catch (IOException e) {
                        StringBuilder error = new StringBuilder();
                        error.append("Can't create new file![");
                        error.append(f.getAbsolutePath());
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        terminalPrint(getPrintMessage(3,
                                error.toString(), DataUtility.GetCallTrace(1)));
                    }
                }
            }
            if (!flag) {
                // null tells flush to skip the write; the buffer is still cleared.
                f = null;
            }
        }
        return f;
    }
    
    /**
     * get log file name.
     * @return String
     */
    public String getLogFileName() {
        return logFileName;
    }
    
    /**
     * set log file name.
     * @param s String
     */
    public void setLogFileName(String s) {
        // Unlike setLogFile, this accepts null.
        logFileName = s;
    }
    
    /**
    * @see net.milalin.system.Message#appendMessage(String)
    */
    public void appendMessage(String s) {
        // Plain messages are logged as INFO (type 2) without stack info.
        appendMessage(2, s, null);
    }
    
    /**
    * @see net.milalin.system.Log#appendMessage(int, String, String)
    */
    public synchronized void appendMessage(
            int type, String msg, String stackInfo) {
        // Synchronized so concurrent callers do not interleave their appends to the shared buffer.
        StringBuilder sb = getPrintMessage(type, msg, stackInfo);
        if (sb != null) {
            print(sb);
        }
    }
    
    /**
     * get print message.
     * @param type log type
     * @param msg message
     * @param stackInfo stack info
     * @return StringBuilder
     */
    private StringBuilder getPrintMessage(
            int type, String msg, String stackInfo) {
        //message type
        if (type < this.type) {
            return null;
        }
        //message is null
        if (msg == null || msg.isEmpty()) {
            // Null or empty messages produce no line at all, not even a timestamp.
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        //date format
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        }
        // The timestamp has month, day and time but no year.
        sb.append(dateFormat.format(System.currentTimeMillis()));
        //message type
        String s = null;
        switch (type) {
        // Only DEBUG and ERROR lines show stackInfo; it is ignored for every other type.
        case 1:
            sb.append(" DEBUG: ");
            if (stackInfo != null) {
                s = stackInfo;
            }
            break;
        case 4:
            sb.append(" ERROR: ");
            if (stackInfo != null) {
                s = stackInfo;
            }
            break;
        case 3:
            sb.append(" WARN: ");
            break;
        case 2:
            sb.append(" INFO: ");
            break;
        case 255:
            sb.append(" SYS: ");
            break;
        default:
            sb.append(" OTHER: ");
        }
        //message
        sb.append(msg);
        // Every line ends in CRLF; a message already ending in CRLF is not doubled, but one ending
        // in a bare LF still gets CRLF added.
        if (!msg.endsWith("\r\n")) {
            sb.append("\r\n");
        }
        //stackinfo
        if (s != null) {
            // Stack info goes on its own tab-indented line, in parentheses.
            sb.append("\t(").append(s).append(")\r\n");
        }
        
        return sb;
    }
    
    /**
    * @see net.milalin.system.Message#getMessage(boolean)
    */
    public synchronized String getMessage(boolean clear) {
        // Returns text not yet written to the file; with clear, that text is flushed and the
        // buffer emptied, while the returned string keeps it.
        String s = "";
        if (buffer != null) {
            s = buffer.toString();
        }
        if (clear) {
            flush();
        }
        return s;
    }
    
    /**
    * @see net.milalin.system.ConsoleMessage#terminalPrint(StringBuilder)
    */
    public void terminalPrint(StringBuilder s) {
        (out != null ? out : System.out).print(s);
    }
    
    /**
    * @see net.milalin.system.ConsoleMessage#terminalPrint(String)
    */
    public void terminalPrint(String s) {
        (out != null ? out : System.out).print(s);
    }
    
}

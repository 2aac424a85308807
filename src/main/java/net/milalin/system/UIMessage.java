/*
 * Accumulates message text in a lazily created buffer, ending each appended piece with CRLF;
 * getMessage returns the text and, when asked, drops the buffer so later appends start empty.
 */
package net.milalin.system;

public class UIMessage implements Message {
    private StringBuilder msg;
    
    @Override
    public void appendMessage(String message) {
        if (message != null) {
            getMsg().append(message);
            // Only missing line ends are added, so "a\r\n" is kept as is rather than doubled.
            if (!message.endsWith("\r\n")) getMsg().append("\r\n");
        }
    }
    
    @Override
    public void flush() {
        msg = null;
    }
    
    @Override
    public String getMessage(boolean flush) {
        String msg = getMsg().toString();
        if (flush) flush();
        return msg;
    }
    
    private StringBuilder getMsg() {
        if (msg == null) msg = new StringBuilder();
        return msg;
    }
}

package net.milalin.system;

/**
 * The message interface is used to hold the information of messages which
 * happened during the process of kinds of operations.
 */
public interface Message {

    /**
     * Append string message to the StringBuilder buffer.
     * @param s String
     */
    public void appendMessage(String s);

    /**
     * Flush buffer.
     */
    public void flush();

    /**
     * Get the message string and remove messages from the buffer.
     * @param clear is clear buffer after get message.
     * @return String
     */
    public String getMessage(boolean clear);
    
}

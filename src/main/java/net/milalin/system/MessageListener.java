package net.milalin.system;

/**
 * The operation message listener interface.
 */
public interface MessageListener {
    
    /**
     * set message.
     * @param message String
     */
    public void setMessage(String message);
    
    /**
     * append message without line break.
     * @param message String
     * @return MessageListener
     */
    public MessageListener append(String message);
    
    /**
     * append message with line break.
     * @param message String
     * @return MessageListener
     */
    public MessageListener appendln(String message);
    
    /**
     * append message with modifiers without line break.
     * @param message String
     * @param modifiers String[]
     * @return MessageListener
     */
    public MessageListener append(String message, String... modifiers);
    
    /**
     * append message with modifiers with line break.
     * @param message String
     * @param modifiers String[]
     * @return MessageListener
     */
    public MessageListener appendln(String message, String... modifiers);
    
    /**
     * get message.
     * @return String
     */
    public String getMessage();
    
}

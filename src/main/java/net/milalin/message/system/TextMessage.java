/*
 * Represents a text message between two users on top of ObjectStructure. setInfo reads the
 * content, the sender and receiver ids and names, and the read time from a StringHash keyed by the
 * FIELD_ constants. getInfo writes the same keys back into the hash built by the superclass.
 * _getRight turns the asking user's role in the message, and whether it has been read, into a bit
 * mask of rights.
 */
package net.milalin.message.system;

import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class TextMessage extends ObjectStructure {
    public static final String OBJECT = "TextMessage";

    /**
     * Column keys shared by setInfo, getInfo and TextMessageOp, which uses them to fill and query
     * message rows.
     */
    public static final String FIELD_ID = "textmsg_id";
    public static final String FIELD_NAME = "textmsg_name";
    public static final String FIELD_CONTENT = "textmsg_content";
    public static final String FIELD_SENDER = "textmsg_sender";
    public static final String FIELD_SENDERNAME = "textmsg_sendername";
    public static final String FIELD_RECEIVER = "textmsg_receiver";
    public static final String FIELD_RECEIVERNAME = "textmsg_receivername";
    public static final String FIELD_READ = "textmsg_read";

    // field value

    String content;
    /**
     * Id of the sending user; _getRight compares it with the asking user's id.
     */
    long sender;
    String senderName;
    long receiver;
    String receiverName;

    /**
     * Zero means the message has not been read yet; TextMessageOp.setRead stores the host's
     * current time here the first time the receiver loads the message.
     */
    long readTime;

    // [Constructors
    // ========================================================================================================

    /**
     * The constructor.
     * 
     * @param info
     *            the StringHash information of the object
     */
    public TextMessage(StringHash info) {
        super(info);
    }

    // Constructors]

    // [Setup the Object
    // ========================================================================================================

    /*
     * Setup the object
     * 
     * @param info the information of object
     */
    public void setInfo(StringHash info) {
        // The superclass is set up first; a null info leaves the message fields as they were.
        super.setInfo(info);
        if (info != null) {
            setContent(info.get(FIELD_CONTENT));
            // Numeric columns arrive as strings and are converted with DataUtility.StringToLong.
            setSender(DataUtility.StringToLong(info.get(FIELD_SENDER)));
            setSenderName(info.get(FIELD_SENDERNAME));
            setReceiver(DataUtility.StringToLong(info.get(FIELD_RECEIVER)));
            setReceiverName(info.get(FIELD_RECEIVERNAME));
            setReadTime(DataUtility.StringToLong(info.get(FIELD_READ)));
        }
    }

    /*
     * Get information of object
     * 
     * @return StringHash of information
     */
    public StringHash getInfo() {
        // When the superclass returns null, no message fields are added and null is returned.
        StringHash info = super.getInfo();
        if (info != null) {
            info.put(FIELD_CONTENT, getContent());
            info.put(FIELD_SENDER, getSender());
            info.put(FIELD_SENDERNAME, getSenderName());
            info.put(FIELD_RECEIVER, getReceiver());
            info.put(FIELD_RECEIVERNAME, getReceiverName());
            info.put(FIELD_READ, getReadTime());
        }
        return info;
    }

    @Override
    protected int _getRight(Host host, User user) {
        int right = 0;
        // Users that are null or not normal users of the host get 0.
        if (user != null && user.isNormalUser(host)) {
            if (user.getId() == getSender()) {
                // The sender gets 3, raised to 3 | 0x18 = 27 while the read time is still 0.
                right = 3;
                // the sender keeps extra rights until the message is read
                if (getReadTime() == 0) {
                    right |= 0x18;
                }
            }
            // Checked after the sender and assigning rather than combining, so a user who is both
            // sender and receiver gets 19 whatever the read time.
            if (user.getId() == getReceiver()) {
                right = 19;
            }
        }
        return right;
    }

    // Setup the Object]

    // [Structure information
    // ========================================================================================================

    /*
     * Get the name of structure object
     * 
     * @return the name of object
     */
    public String getObjectName() {
        // Returns the same object name that TextMessageOp.getObjectName reports.
        return OBJECT;
    }

    // Structure information]

    // [Field get/set
    // ========================================================================================================

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getReceiver() {
        return receiver;
    }

    public void setReceiver(long receiver) {
        this.receiver = receiver;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    // Field get/set]

}

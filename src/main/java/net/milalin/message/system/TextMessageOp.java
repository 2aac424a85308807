package net.milalin.message.system;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class TextMessageOp extends ObjectOp {

    long receiver;

    // [Constructors
    // ========================================================================================================

    /**
     * The constructor
     * 
     * @param host
     *            the Host object
     */
    public TextMessageOp(Host host) {
        super(host);
    }

    /**
     * The constructor
     * 
     * @param tokenCode
     *            the security token code
     * @param clientIp
     *            the ip address of client
     * @param para
     *            the parameters of query
     * @param listener
     *            listener of status trigger
     */
    public TextMessageOp(String tokenCode, String clientIp, StringHash para, MessageListener listener) {
        super(tokenCode, clientIp, para, listener);
    }

    // Constructors]

    // [Implements
    // ========================================================================================================

    /**
     * Setup information for object insert action
     * 
     * @return the StringHash of information to insert
     */
    public StringHash getInitInfo() {
        StringHash info = super.getInitInfo();
        if (info != null) {
            // set up the default information into the object information
            long receiver = getReceiver();
            if (receiver != 0) {
                User recv = User.GetUser(getHost(), receiver);
                if (recv != null) {
                    info.put(TextMessage.FIELD_RECEIVER, recv.getId());
                    info.put(TextMessage.FIELD_RECEIVERNAME, recv.getName());
                }
                User user = getUser();
                if (user != null) {
                    info.put(TextMessage.FIELD_SENDER, user.getId());
                    info.put(TextMessage.FIELD_SENDERNAME, user.getName());
                }
            }
        }
        return info;
    }

    /**
     * Get object information
     * 
     * @return StringHash information belong to parameter of class
     */
    public StringHash getObjectInfo() {
        // get object information
        if (objectInfo == null) {
            objectInfo = super.getObjectInfo();

            // setup the read time of text message
            if (objectInfo != null) {
                objectInfo = setRead(objectInfo);
            }
        }

        return objectInfo;
    }

    /**
     * Setup read time of text message if current user is receiver
     * 
     * @param info
     *            the StringHash of read message
     */
    private StringHash setRead(StringHash info) {
        TextMessage txtmsg = getTextMessage(objectInfo);
        if (txtmsg != null) {
            if (txtmsg.getReadTime() == 0) {
                User user = getUser();
                Host host = getHost();
                if (host != null && user != null && user.getId() == txtmsg.getReceiver()) {
                    // setup read time
                    StringHash newInfo = new StringHash();
                    newInfo.put(TextMessage.FIELD_READ, host.currentTimeMillis());
                    host.setInfo(getObject(), txtmsg.getId(), newInfo);
                    info = host.getInfo(getObject(), txtmsg.getId());
                }
            }
        }

        return info;
    }

    /**
     * Revise the information of object
     * 
     * @param originInfo
     *            the original information of object
     * @param info
     *            the new information of object
     * @param isAdd
     *            whether the object is being inserted
     * @return the StringHash information to update or insert
     */
    protected StringHash checkInfo(StringHash originInfo, StringHash info, boolean isAdd) {
        // get the original information
        info = super.checkInfo(originInfo, info, isAdd);
        if (info != null) {
            User user = getUser();
            if (user != null) {
                String content = info.get(TextMessage.FIELD_CONTENT);
                if (content == null) {
                    content = "";
                }

                info.put(TextMessage.FIELD_SENDER, user.getId());
                info.put(TextMessage.FIELD_SENDERNAME, user.getName());
                if (!content.startsWith(user.getName())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(user.getName()).append(":").append(content);
                    info.put(TextMessage.FIELD_CONTENT, sb.toString());
                }
            }
        }
        return info;
    }

    protected int _getRight() {
        int right = 0;
        User user = getUser();
        if (user != null && user.isNormalUser(getHost())) {
            right |= 4;
            if (DataUtility.StringToLong(getParameterValue(TextMessage.FIELD_SENDER)) == user.getId()) {
                right |= 3;
            } else if (DataUtility.StringToLong(getParameterValue(TextMessage.FIELD_RECEIVER)) == user.getId()) {
                right |= 0x13;
            } else if (getMsgUserId() != 0) {
                right |= 7;
            }
        }
        return right;
    }

    public Condition getObjectCondition(TObject tobject, StringHash para) {
        Condition condition = null;

        // get the user send message to
        long uid = getMsgUserId();

        if (uid != 0) {
            User user = getUser();
            if (user != null && user.isNormalUser(getHost())) {
                long userId = user.getId();

                // query (msg from user, msg to uid) or (msg from uid msg to user)
                StringBuilder sql = new StringBuilder();
                sql.append("(");
                sql.append(TextMessage.FIELD_SENDER).append("='").append(userId).append("'");
                sql.append(" AND ");
                sql.append(TextMessage.FIELD_RECEIVER).append("='").append(uid).append("'");
                sql.append(")");

                sql.append(" OR ");

                sql.append("(");
                sql.append(TextMessage.FIELD_SENDER).append("='").append(uid).append("'");
                sql.append(" AND ");
                sql.append(TextMessage.FIELD_RECEIVER).append("='").append(userId).append("'");
                sql.append(")");

                condition = new Condition();
                condition.addCommand(sql.toString());
            }
        }

        return condition;
    }

    // Implements]

    // [Object information
    // ========================================================================================================

    public long getReceiver() {
        if (receiver == 0) {
            receiver = DataUtility.StringToLong(getParameterValue(TextMessage.FIELD_RECEIVER));
            if (receiver == 0) {
                StringHash info = getObjectInfo();
                if (info != null) {
                    receiver = DataUtility.StringToLong(info.get(TextMessage.FIELD_RECEIVER));
                }
            }
        }
        return receiver;
    }

    public String getObjectName() {
        return TextMessage.OBJECT;
    }

    public ObjectStructure getStructure(StringHash info) {
        return getTextMessage(info);
    }

    public TextMessage getTextMessage(StringHash info) {

        TextMessage msg = null;
        if (info != null) {
            msg = new TextMessage(info);
        }
        return msg;
    }

    long msgUserId;

    /**
     * Get user identification of send message
     * 
     * @return the id of user
     */
    public long getMsgUserId() {
        if (msgUserId == 0) {
            msgUserId = DataUtility.StringToLong(this.getParameterValue("user_id"));
        }
        return msgUserId;
    }

    // Object information]

}

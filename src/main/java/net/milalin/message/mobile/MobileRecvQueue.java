/*
 * Holds one received mobile text message: the receiving device id, time, sender phone, content, a
 * status and the business object it is linked to. setInfo and getInfo map these to and from the
 * queue_* keys of a StringHash, with numeric values going through DataUtility. toMessage turns the
 * record into a generic Message tagged with the MobileAccount account.
 */
package net.milalin.message.mobile;

import net.milalin.message.Message;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileRecvQueue extends ObjectStructure {

    public static final String OBJECT = "MobileRecvQueue";
    
    public static final String FIELD_ID = "queue_id";
    
    public static final String FIELD_CODE = "queue_code";
    
    public static final String FIELD_NAME = "queue_name";
    
    public static final String FIELD_DEVICE = "queue_device";
    
    public static final String FIELD_TIME = "queue_time";
    
    public static final String FIELD_PHONE = "queue_phone";
    
    public static final String FIELD_MESSAGE = "queue_message";
    
    public static final String FIELD_STATUS = "queue_status";

    /**
     * Status values are 0 unread, -1 unknown and 1 known; nothing in this class checks that status
     * holds one of them.
     */
    public static final int STATUS_UNREAD = 0;
    
    public static final int STATUS_UNKNOWN = -1;
    
    public static final int STATUS_KNOWN = 1;
    
    public static final String FIELD_OBJECT = "queue_object";
    
    public static final String FIELD_OBJECTID = "queue_objectid";
    
    // 设备标识.
    private long device;
    
    // 接收时间.
    private long time;
    
    // 发送号码.
    private String phone;
    
    // 消息内容.
    private String message;
    
    // 是否已知晓.
    private int status;
    
    // 对应业务.
    private String object;
    
    // 对应业务标识.
    private long objectId;
    
    public MobileRecvQueue(StringHash info){
        super(info);
    }

    /**
     * Phone, message and object name are stored unconverted; device, time, status and object id
     * are parsed, so a missing value becomes whatever the DataUtility helpers return.
     */
    public void setInfo(StringHash info){
        super.setInfo(info);
        this.setDevice(DataUtility.StringToLong(info.get(FIELD_DEVICE)));
        this.setTime(DataUtility.StringToLong(info.get(FIELD_TIME)));
        this.setPhone(info.get(FIELD_PHONE));
        this.setMessage(info.get(FIELD_MESSAGE));
        this.setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
        this.setObject(info.get(FIELD_OBJECT));
        this.setObjectId(DataUtility.StringToLong(info.get(FIELD_OBJECTID)));
    }
    
    public StringHash getInfo(){
        StringHash info=super.getInfo();
        // Nothing is written when the base class returns null, and the null is returned.
        if(info!=null){
            info.put(FIELD_DEVICE, this.getDevice());
            info.put(FIELD_TIME, this.getTime());
            info.put(FIELD_PHONE, this.getPhone());
            info.put(FIELD_MESSAGE, this.getMessage());
            info.put(FIELD_STATUS, this.getStatus());
            info.put(FIELD_OBJECT, this.getObject());
            info.put(FIELD_OBJECTID, this.getObjectId());
        }
        return info;
    }

    protected int _getRight(Host host,User user){
        int right=0;
        if(user!=null){
            user.isNormalUser(host);
        }
        return right;
    }
    
    public void setDevice(long device){
        this.device=device;
    }
    
    public long getDevice(){
        return this.device;
    }
    
    public void setTime(long time){
        this.time=time;
    }
    
    public long getTime(){
        return this.time;
    }
    
    public void setPhone(String phone){
        this.phone=phone;
    }
    
    public String getPhone(){
        return this.phone;
    }
    
    public void setMessage(String message){
        this.message=message;
    }
    
    public String getMessage(){
        return this.message;
    }
    
    public void setStatus(int status){
        this.status=status;
    }
    
    public int getStatus(){
        return this.status;
    }
    
    public void setObject(String object){
        this.object=object;
    }
    
    public String getObject(){
        return this.object;
    }
    
    public void setObjectId(long objectId){
        this.objectId=objectId;
    }
    
    public long getObjectId(){
        return this.objectId;
    }

    /**
     * Maps the sender phone to the send address and copies content, name and time; device, status
     * and the linked object are not carried over, and the account is the fixed string
     * MobileAccount.
     */
    public Message toMessage(){
        Message message=new Message();
        message.setAccount("MobileAccount");
        message.setSendAddr(this.getPhone());
        message.setMessage(this.getMessage());
        message.setName(this.getName());
        message.setTime(this.getTime());
        return message;
    }
    
    public String getObjectName() {
        return OBJECT;
    }
    
}

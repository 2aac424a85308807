/*
 * Lists received mobile messages, optionally for one device given by the device_id parameter, and
 * limits which rows each user can see. getObjectCondition combines the device filter with a user
 * filter, getQuickSearchCondition matches phone or message text, and getStructure wraps each
 * result row as a MobileRecvQueue. The device id is cached after its first read, and setDeviceId
 * resets the cached Device so the next getDevice loads the matching one.
 */
package net.milalin.message.mobile;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.resource.Device;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileRecvQueueOp extends ObjectOp {

    private long deviceId;
    
    private Device device;
    
    public MobileRecvQueueOp(Host host){
        super(host);
    }
    
    public MobileRecvQueueOp(String tokenCode,String clientIp,StringHash parameters,MessageListener listener){
        super(tokenCode, clientIp, parameters, listener);
    }

    /**
     * Normal users of the host get bit 1; everyone else gets 0.
     */
    protected int _getRight() {
        int right=0;
        User user=this.getUser();
        if(user!=null&&user.isNormalUser(this.getHost())){
            right|=1;
        }
        return right;
    }
    
    /**
     * A fresh condition is built on every call. Users who are not normal get a condition requiring
     * queue id 0. A normal user sees only messages linked to object User with their own id, unless
     * they are an auditor and isMy() is false, in which case only the device filter applies.
     */
    public Condition getObjectCondition(TObject tobject, StringHash para) {
        Condition condition=new Condition();
        long deviceId=this.getDeviceId();
        if(deviceId>0){
            condition.add(MobileRecvQueue.FIELD_DEVICE,deviceId);
        }
        User user=this.getUser();
        if(user==null||!user.isNormalUser(this.getHost())){
            condition.add(MobileRecvQueue.FIELD_ID,0L);
        }else if(this.isMy()||!user.isAuditorRole()){
            condition.add(MobileRecvQueue.FIELD_OBJECT,"User");
            condition.add(MobileRecvQueue.FIELD_OBJECTID,user.getId());
        }
        return condition;
    }
    
    public Condition getQuickSearchCondition(String quickSearch) {
        Condition condition=new Condition();
        // Same quick search form as in MobileAnswerOp, here over the phone and message fields.
        if(quickSearch!=null&&!quickSearch.isEmpty()&&!quickSearch.equals("null")){
            StringBuilder sql=new StringBuilder();
            quickSearch=Condition.GetLikeValue(quickSearch,this.getHost());
            sql.append(MobileRecvQueue.FIELD_PHONE).append(" LIKE ");
            sql.append('\'').append("%").append(quickSearch).append("%").append('\'');
            sql.append(" OR ");
            sql.append(MobileRecvQueue.FIELD_MESSAGE).append(" LIKE ");
            sql.append('\'').append("%").append(quickSearch).append("%").append('\'');
            condition.addCommand(sql.toString());
        }
        return condition;
    }

    public ObjectStructure getStructure(StringHash info) {
        if(info!=null){
            return new MobileRecvQueue(info);
        }else{
            return null;
        }
    }

    public String getObjectName() {
        return MobileRecvQueue.OBJECT;
    }

    public void setDeviceId(long deviceId){
        this.deviceId=deviceId;
        this.device=null;
    }
    
    public long getDeviceId(){
        // A zero or negative id is reread from the device_id parameter on each call.
        if(this.deviceId<=0){
            this.deviceId=DataUtility.StringToLong(this.getParameterValue("device_id"));
        }
        return this.deviceId;
    }
    
    public Device getDevice(){
        // Loaded once per device id; setDeviceId clears it.
        if(this.device==null){
            this.device=Device.GetDevice(this.getHost(),this.getDeviceId());
        }
        return this.device;
    }
    
}

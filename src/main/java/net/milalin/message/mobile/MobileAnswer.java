/*
 * Holds one mobile reply-account record and converts it to and from the StringHash form used by
 * Host searches. setInfo reads each answer_* field, parsing numbers through DataUtility, and
 * getInfo writes them back on top of what the base class produces, so a new field must be added to
 * both to survive a round trip. GetMobileAnswer looks up the single record owned by a given object
 * name and id. The two right methods compute permission bits from the user's role and the record's
 * answer code.
 */
package net.milalin.message.mobile;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileAnswer extends ObjectStructure {

    /**
     * Object name passed to host.getObject and returned by getObjectName; the FIELD_ constants are
     * the keys of the StringHash record.
     */
    public static final String OBJECT = "MobileAnswer";

    public static final String FIELD_ID = "answer_id";

    public static final String FIELD_CODE = "answer_code";

    public static final String FIELD_NAME = "answer_name";

    public static final String FIELD_ANSWERKEY = "answer_answerkey";

    public static final String FIELD_ANSWERCODE = "answer_answercode";

    public static final String FIELD_START = "answer_start";

    public static final String FIELD_END = "answer_end";

    public static final String FIELD_OBJECT = "answer_object";

    public static final String FIELD_OBJECTID = "answer_objectid";

    public static final String FIELD_FLAG = "answer_flag";

    // 回复用户标识值.
    private String answerKey;

    // 回复码.
    private int answerCode;

    // 开始时间.
    private long start;

    // 结束时间.
    private long end;

    // 所有者对象.
    private String object;

    // 所有者标识.
    private long objectId;

    // 标志.
    private String flag;

    public MobileAnswer(StringHash info){
        super(info);
    }

    /**
     * Numeric fields go through DataUtility.StringToInt or StringToLong, so a missing or
     * non-numeric value becomes whatever those helpers return; string fields are stored as given,
     * possibly null.
     */
    public void setInfo(StringHash info){
        super.setInfo(info);
        this.setAnswerKey(info.get(FIELD_ANSWERKEY));
        this.setAnswerCode(DataUtility.StringToInt(info.get(FIELD_ANSWERCODE)));
        this.setStart(DataUtility.StringToLong(info.get(FIELD_START)));
        this.setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
        this.setObject(info.get(FIELD_OBJECT));
        this.setObjectId(DataUtility.StringToLong(info.get(FIELD_OBJECTID)));
        this.setFlag(info.get(FIELD_FLAG));
    }

    public StringHash getInfo(){
        StringHash info=super.getInfo();
        // Nothing is added when the base class returns null, and that null is passed back to the
        // caller.
        if(info!=null){
            info.put(FIELD_ANSWERKEY, this.getAnswerKey());
            info.put(FIELD_ANSWERCODE, this.getAnswerCode());
            info.put(FIELD_START, this.getStart());
            info.put(FIELD_END, this.getEnd());
            info.put(FIELD_OBJECT, this.getObject());
            info.put(FIELD_OBJECTID, this.getObjectId());
            info.put(FIELD_FLAG, this.getFlag());
        }
        return info;
    }

    public void setAnswerKey(String answerKey){
        this.answerKey=answerKey;
    }

    public String getAnswerKey(){
        return this.answerKey;
    }

    public void setAnswerCode(int answerCode){
        this.answerCode=answerCode;
    }

    public int getAnswerCode(){
        return this.answerCode;
    }

    public void setStart(long start){
        this.start=start;
    }

    public long getStart(){
        return this.start;
    }

    public void setEnd(long end){
        this.end=end;
    }

    public long getEnd(){
        return this.end;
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

    public void setFlag(String flag){
        this.flag=flag;
    }

    public String getFlag(){
        return this.flag;
    }

    /**
     * Returns null without searching when host or objectName is missing or empty, or when the host
     * has no MobileAnswer object type; otherwise at most one matching record is built.
     */
    public static MobileAnswer GetMobileAnswer(Host host,String objectName,long id){
        if(host==null||objectName==null||objectName.isEmpty()){
            return null;
        }
        TObject tobject=host.getObject(OBJECT);
        if(tobject==null){
            return null;
        }
        Condition condition=new Condition();
        condition.add(FIELD_OBJECT,objectName);
        // A positive id matches that owner id directly; an id of zero or below switches to the
        // three-argument add with 0L and -2 rather than matching the given id.
        if(id>0){
            condition.add(FIELD_OBJECTID,id);
        }else{
            condition.add(FIELD_OBJECTID,0L,-2);
        }
        // Only the first hit is requested, so if several records match, which one is returned
        // depends on the search order.
        condition.setCount(1);
        MobileAnswer answer=null;
        Object[] objs=host.search(tobject,condition);
        // The first element is cast to StringHash, so the search must return records in that form.
        if(objs!=null&&objs.length>0&&objs[0]!=null){
            answer=new MobileAnswer((StringHash)objs[0]);
        }
        return answer;
    }

    /**
     * Only auditor users get rights here. They start with all eight low bits set (255), and when
     * the answer code is positive the bit with value 8 is cleared, giving 247. Any other user, or
     * a null user, gets 0.
     */
    protected int _getSystemRoleRight(Host host,User user){
        int right=0;
        if(user!=null&&user.isAuditorRole()){
            right=255;
            int answerCode=this.getAnswerCode();
            if(answerCode>0){
                right&=~8;
            }
        }
        return right;
    }

    /**
     * Normal users of the host get the value 2; everyone else, including a null user, gets 0.
     */
    protected int _getRight(Host host,User user){
        int right=0;
        if(user!=null&&user.isNormalUser(host)){
            right=2;
        }
        return right;
    }

    public String getObjectName(){
        return OBJECT;
    }

}

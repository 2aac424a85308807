/*
 * Drives add, read and list operations on MobileAnswer records scoped to an owner, whose object
 * name and id come lazily from the request parameters owner-object and owner-id. The owner values
 * feed the initial info for a new record, the cached list condition and the duplicate check on
 * add. For a read without an id, they also drive a lookup of the owner's record whose answer code
 * is zero. On a read, getItemUnits drops the code, start, end and flag units when the loaded
 * record's answer code is not positive.
 */
package net.milalin.message.mobile;

import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileAnswerOp extends ObjectOp {

    /**
     * Request parameter names read by getOwnerObject and getOwnerId.
     */
    public static final String KEY_OWNER_OBJECT="owner-object";

    public static final String KEY_OWNER_ID="owner-id";

    // 所有者对象.
    private String ownerObject;

    // 所有者标识.
    private long ownerId;

    public MobileAnswerOp(Host host){
        super(host);
    }

    public MobileAnswerOp(String tokenCode,String clientIp,StringHash parameters,MessageListener listener){
        super(tokenCode, clientIp, parameters, listener);
    }

    // 获得所有者对象初始化信息.
    public StringHash getInitInfo(){
        StringHash initInfo=super.getInitInfo();
        if(initInfo!=null){
            // The owner id is only written when an owner object name is present and the id is
            // positive.
            String ownerObject=this.getOwnerObject();
            if(ownerObject!=null&&!ownerObject.isEmpty()){
                initInfo.put(MobileAnswer.FIELD_OBJECT,ownerObject);
                long ownerId=this.getOwnerId();
                if(ownerId>0){
                    initInfo.put(MobileAnswer.FIELD_OBJECTID,ownerId);
                }
            }
            // The display name of a new record is set from the localized name of the MobileAnswer
            // object type whenever the base info is non-null.
            initInfo.put(MobileAnswer.FIELD_NAME, this.getObject().getLocaleName(this.getLocaleManager()));
        }
        return initInfo;
    }

    // 数据合法验证.
    protected StringHash checkInfo(StringHash originInfo,StringHash checkInfo,boolean isAdd){
        checkInfo=super.checkInfo(originInfo,checkInfo,isAdd);
        if(checkInfo!=null){
            // Only additions are checked for an existing record; on a hit the whole check result
            // becomes null and a localized error message is shown, which rejects the save.
            if(isAdd){
                if(this.isExistAnswer()){
                    checkInfo=null;
                    this.foregroundMessage(this.getLocaleObjectString("message.error.existAccount"));
                }
            }
        }
        return checkInfo;
    }

    // 是否已存在回复账户.
    private boolean isExistAnswer(){
        // Finds the one record for the current owner. It counts as a duplicate only when its id
        // differs from the id being handled, so saving the same record again passes. With no owner
        // object name the lookup returns null and nothing is flagged.
        MobileAnswer answer=MobileAnswer.GetMobileAnswer(this.getHost(),this.getOwnerObject(),this.getOwnerId());
        if(answer!=null&&answer.getId()!=this.getObjectId()){
            return true;
        }
        return false;
    }

    public String getObjectName(){
        return MobileAnswer.OBJECT;
    }

    // 获得回复账户业务结构体.
    public ObjectStructure getStructure(StringHash info){
        // A null info yields null rather than an empty structure.
        if(info!=null){
            return new MobileAnswer(info);
        }else{
            return null;
        }
    }

    protected int _getRight(){
        int right=0;
        return right;
    }

    public Condition getObjectCondition(TObject tobject,StringHash para){
        // The condition is built once and cached in the inherited condition field, so later owner
        // changes do not affect it; the tobject and para arguments are not used. Without an owner
        // object name the condition stays empty.
        if(this.condition==null){
            Condition condition=new Condition();
            if(condition!=null){
                String ownerObject=this.getOwnerObject();
                if(ownerObject!=null&&!ownerObject.isEmpty()){
                    condition.add(MobileAnswer.FIELD_OBJECT,ownerObject);
                    long ownerId=this.getOwnerId();
                    if(ownerId>0){
                        condition.add(MobileAnswer.FIELD_OBJECTID,ownerId);
                    }
                }
            }
            this.condition=condition;
        }
        return this.condition;
    }

    public Condition getQuickSearchCondition(String quickSearch){
        Condition condition=new Condition();
        // Blank input and the literal text null produce an empty condition; otherwise the text,
        // passed through Condition.GetLikeValue, is matched as a substring of either the answer
        // key or the answer code.
        if(quickSearch!=null&&!quickSearch.isEmpty()&&!quickSearch.equals("null")){
            StringBuilder sql=new StringBuilder();
            quickSearch=Condition.GetLikeValue(quickSearch,this.getHost());
            sql.append(MobileAnswer.FIELD_ANSWERKEY).append(" LIKE ");
            sql.append('\'').append("%").append(quickSearch).append("%").append('\'');
            sql.append(" OR ");
            sql.append(MobileAnswer.FIELD_ANSWERCODE).append(" LIKE ");
            sql.append('\'').append("%").append(quickSearch).append("%").append('\'');
            condition.addCommand(sql.toString());
        }
        return condition;
    }

    // 读取时若未指定标识, 按所有者查找回复码为0的记录.
    public long getObjectId(){
        // The id is resolved once: a positive cached value is returned directly, then the base
        // class value is tried.
        if(this.objectId<=0){
            this.objectId=super.getObjectId();
            if(this.objectId<=0){
                Command command=this.getCommand();
                // Only for the read command with an owner object name is the owner's record looked
                // up, restricted to answer code 0 and matching the owner the same way as
                // GetMobileAnswer, including the -2 form when the owner id is not positive.
                if(command!=null&&command.getName()!=null&&command.getName().equals("read")){
                    String ownerObject=this.getOwnerObject();
                    if(ownerObject!=null&&!ownerObject.isEmpty()){
                        TObject tobject=this.getObject();
                        if(tobject!=null){
                            Condition condition=new Condition();
                            condition.add(MobileAnswer.FIELD_OBJECT,ownerObject);
                            long ownerId=this.getOwnerId();
                            if(ownerId>0){
                                condition.add(MobileAnswer.FIELD_OBJECTID,ownerId);
                            }else{
                                condition.add(MobileAnswer.FIELD_OBJECTID,0L,-2);
                            }
                            condition.add(MobileAnswer.FIELD_ANSWERCODE,0L);
                            condition.setCount(1);
                            Object[] objs=this.getHost().search(tobject,condition);
                            if(objs!=null&&objs.length>0&&objs[0]!=null){
                                // The found record is stored in objectInfo along with its id,
                                // parsed from the field that tobject.getIdentity() names.
                                this.objectInfo=(StringHash)objs[0];
                                this.objectId=DataUtility.StringToLong(this.objectInfo.get(tobject.getIdentity()));
                            }
                        }
                    }
                }
            }
        }
        return this.objectId;
    }

    public Unit[] getItemUnits(){
        // Filtered once and cached in items. When at least one field is invalid, units with null
        // or empty names are dropped along with the invalid ones; otherwise the base array is kept
        // as is.
        if(this.items==null){
            this.items=super.getItemUnits();
            if(this.items!=null&&this.items.length>0){
                ArrayList<String> invalid=this.getInvalidFields();
                if(invalid!=null&&invalid.size()>0){
                    ArrayList<Unit> list=new ArrayList<Unit>();
                    for(Unit unit:this.items){
                        if(unit!=null){
                            String name=unit.getName();
                            if(name!=null&&name.length()>0){
                                if(!invalid.contains(name)){
                                    list.add(unit);
                                }
                            }
                        }
                    }
                    this.items=list.toArray(new Unit[list.size()]);
                }
            }
        }
        return this.items;
    }

    /**
     * Returns null for every command except read, which leaves getItemUnits unfiltered.
     */
    protected ArrayList<String> getInvalidFields(){
        ArrayList<String> invalid=null;
        Command command=this.getCommand();
        if(command!=null){
            String commandName=command.getName();
            if(commandName!=null&&!commandName.isEmpty()){
                if(commandName.equals("read")){
                    invalid=this.getReadInvalidFields();
                }
            }
        }
        return invalid;
    }

    private ArrayList<String> getReadInvalidFields(){
        ArrayList<String> invalid=new ArrayList<String>();
        // For example a record with answer code 0 hides the code, start, end and flag units, while
        // code 5 hides none; with no record info the list stays empty.
        MobileAnswer answer=(MobileAnswer)this.getStructure(this.getObjectInfo());
        if(answer!=null){
            int answerCode=answer.getAnswerCode();
            if(answerCode<=0){
                invalid.add(MobileAnswer.FIELD_ANSWERCODE);
                invalid.add(MobileAnswer.FIELD_START);
                invalid.add(MobileAnswer.FIELD_END);
                invalid.add(MobileAnswer.FIELD_FLAG);
            }
        }
        return invalid;
    }

    public String getOwnerObject(){
        // Reread from the parameters while empty, so a parameter supplied later is still picked
        // up; once non-empty the value is kept.
        if(this.ownerObject==null||this.ownerObject.isEmpty()){
            this.ownerObject=this.getParameterValue(KEY_OWNER_OBJECT);
        }
        return this.ownerObject;
    }

    public long getOwnerId(){
        // Same lazy rule for the id: a value of zero or below is reparsed from owner-id on each
        // call.
        if(this.ownerId<=0){
            this.ownerId=DataUtility.StringToLong(this.getParameterValue(KEY_OWNER_ID));
        }
        return this.ownerId;
    }

}

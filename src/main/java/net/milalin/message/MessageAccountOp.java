/*
 * Operation class for message account records. It adds a check before the base class validation:
 * at most one account with primary status may exist for each type. If the check fails, an error is
 * shown and the base checks are skipped. Access rights from _getRight are always 0.
 */
package net.milalin.message;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/* 消息帐号动作 */
public class MessageAccountOp extends ObjectOp {
	public MessageAccountOp(Host host) {
		super(host);
	}
	
	/* 消息帐号动作
	 * tokenCode	令牌码
	 * clientIp		客户端IP
	 * listener		消息监听
	 */
	public MessageAccountOp(String tokenCode, String clientIp, MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}
	
	/* 消息帐号动作
	 * tokenCode	令牌码
	 * clientIp		客户端IP
	 * parameters	参数散列表
	 * listener		消息监听
	 */
	public MessageAccountOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}
	
	protected int _getRight() {
		return 0;
	}
	
	/* 消息帐号状态为主状态时，同一类别的帐号只允许有一个主帐号。
	 * @param originInfo 原始信息
	 * @param checkInfo 更新信息。存放更新信息，并经过检查后的信息返回。
	 * @param isAdd 是否添加动作
	 * @return 信息检查后的结果,可能是原信息，新信息或空信息，请在调用函数操作。
	 */
	protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		// If the primary check fails, the incoming checkInfo is returned unchanged and the base
		// class checks are not run. A null checkInfo also fails the check and comes back as null.
		boolean result = checkPrimaryStatus(originInfo, checkInfo, isAdd);
		if(result) {
			checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
		}
		
		return checkInfo;
	}
	
	/* 检查消息帐号状态为主状态时的唯一性。 */
	private boolean checkPrimaryStatus(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		if(checkInfo == null) {
			return false;
		}
		
		// Both status and type are read through getInfoValue, from the update hash and the
		// original hash.
		int status = DataUtility.StringToInt(getInfoValue(MessageAccount.FIELD_STATUS, checkInfo, originInfo));
		if(status != MessageAccount.STATUS_PRIMARY) {
			return true;
		}
		
		Condition condition = new Condition();
		// The query counts accounts that have primary status and the same type as the record being
		// saved.
		condition.add(MessageAccount.FIELD_STATUS, status);
		
		int type = DataUtility.StringToInt(getInfoValue(MessageAccount.FIELD_TYPE, checkInfo, originInfo));
		condition.add(MessageAccount.FIELD_TYPE, type);
		
		if(!isAdd) {	//如非添加动作，查询条件不应添加本帐号。
			condition.add(MessageAccount.FIELD_ID, getObjectId(), 10);
		}
		
		// Any count above zero means another primary account of this type already exists. For
		// example, adding a second primary SMS account of type 2 finds the first one and is
		// refused.
		int result = getHost().getTotalRecords(getObject(), condition);
		if(result > 0) {	//判断返回结果是否唯一
			foregroundMessage(getLocaleObjectString("message.error.primaryIsExist"));
			return false;
		}
		
		return true;
	}
	
	/* 取得结构与结构名称 */
	public ObjectStructure getStructure(StringHash info) {
		return getMessageAccount(info);
	}
	
	/* 取得消息帐号对象 */
	public MessageAccount getMessageAccount(StringHash info) {
		if(info != null) {
			return new MessageAccount(info);
		}
		
		return null;
	}
	
	public String getObjectName() {
		return MessageAccount.OBJECT;
	}
}

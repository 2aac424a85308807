/*
 * Operation class for message box records. It computes the caller's rights from the host state,
 * the user's role and whether the user owns the box. Ownership is resolved lazily by getOwner and
 * cached for the life of the operation. For an existing box the owner is read from the box row;
 * for a new one it comes from the user_id parameter.
 */
package net.milalin.message;

import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

//消息箱动作
public class MessageBoxOp extends ObjectOp {
	private User owner;	//拥有者
	
	public MessageBoxOp(Host host) {
		super(host);
	}
	
	/* 消息箱动作
	 * tokenCode	令牌码
	 * clientIp		客户端IP
	 * listener		消息监听
	 */
	public MessageBoxOp(String tokenCode, String clientIp, MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}
	
	/* 消息箱动作
	 * tokenCode	令牌码
	 * clientIp		客户端IP
	 * parameters	参数散列表
	 * listener		消息监听
	 */
	public MessageBoxOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}
	
	/* 取得操作权限 */
	protected int _getRight() {
		int right = 0;
		
		Host host = getHost();
		if(host == null || !host.isAlive()) {
			return right;
		}
		
		User user = getUser();
		if(user == null || !user.isNormalUser(host)) {
			return right;
		}
		
		// A normal user starts at 4, and customer service gets 255. Otherwise the owner gets 4|1,
		// which is 5. A user who is not the owner stays at 4.
		right = 4;
		if(user.isCustomerServiceRole()) {
			right = 255;
		}else {
			User owner = getOwner();
			if(owner != null && owner.getId() == user.getId()) { //本人才能访问
				right |= 1;
			}
		}
		
		return right;

	}
	
	/* 取得结构名称 */
	public String getObjectName() {
		return MessageBox.OBJECT;
	}
	
	/* 取得结构与结构名称 */
	public ObjectStructure getStructure(StringHash info) {
		return getMessageBox(info);
	}
	
	public MessageBox getMessageBox(StringHash info) {
		if(info != null) {
			return new MessageBox(info);
		}
		
		return null;
	}
	
	/* 取得用户 */
	private User getOwner() {
		// Once found, the owner is reused. A null result is not cached, so the lookup is tried
		// again on the next call.
		if(owner != null) {
			return owner;
		}
		
		//如果是查询添加所使用的OP.则使用参数中的用户ID查询
		long boxId = getObjectId();
		// A nonzero object ID means an existing box, so the owner is read from its stored row. An
		// ID of 0 falls back to the user_id request parameter, and a parameter of 0 leaves no
		// owner.
		if(boxId != 0) {
			MessageBox box = getMessageBox(getObjectInfo());
			if(box != null) {
				owner = box.getOwner(getHost());
			}
		}else {
			long ownerId = DataUtility.StringToLong(getParameterValue("user_id"));
			if(ownerId != 0) {
				owner = User.GetUser(getHost(), ownerId);
			}
		}
		
		return owner;
	}
}

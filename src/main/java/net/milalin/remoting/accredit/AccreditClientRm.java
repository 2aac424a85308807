package net.milalin.remoting.accredit;

import net.milalin.accredit.AccreditClientOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

/**
 * Object remoting for accredit clients; every request works through an AccreditClientOp.
 */
public class AccreditClientRm extends ObjectRm {

	/**
	 * 获取相应的对象服务类
	 * @param tokenCode 令牌代码
	 * @param clientIp 客户端IP
	 * @param parameters 参数表
	 * @param listener 输出监听者
	 * @return 授权客户端对象服务类
	 */
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters,	MessageListener listener) {
		return getAccreditClientOp(tokenCode,clientIp,parameters,listener);
	}
        
	/**
	 * 获取授权客户端对象服务类
	 * @param tokenCode 令牌代码
	 * @param clientIp 客户端IP
	 * @param parameters 参数表
	 * @param listener 输出监听者
	 * @return 授权客户端对象服务类实例对象
	 */
	protected AccreditClientOp getAccreditClientOp(String tokenCode, String clientIp, StringHash parameters,	MessageListener listener) {
		// A new operation is created on every call, bound to the caller's token, IP, parameters
		// and listener.
		return new AccreditClientOp(tokenCode,clientIp,parameters,listener);
	}
	
	/**
	 * 获取支持的对象服务类
	 * @param host 主机
	 * @param objectName 对象名称
	 * @return 总是返回null
	 */
	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName){
		// No supporting object operation is offered for any object name.
		return null;
	}     
}

/*
 * Remote entry points for the authorization-user object: getApply returns one initial record of
 * fields for an application, and apply carries the application out. Each public method answers a
 * missing token or client IP with 419. It then builds an AccreditUserOp through getObjectOp,
 * passing its own result as the listener, and answers any other outcome with 417. The private
 * halves require the "apply" command (500 if absent), then an "edit" command type together with
 * create right (403 otherwise). Only after these checks do they read the initial info or call the
 * op's apply.
 */
package net.milalin.remoting.accredit;

import net.milalin.accredit.AccreditUserOp;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.Field;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Record;
import net.milalin.remoting.Result;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.util.StringHash;

public class AccreditUserRm extends ObjectRm {

	/**
	 * 获取相应的对象服务类
	 * @param tokenCode 令牌代码
	 * @param clientIp 客户端IP
	 * @param parameters 参数表
	 * @param listener 输出监听者
	 * @return 授权用户对象服务类
	 */
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters,	MessageListener listener) {
		// Routed through getAccreditUserOp, so a subclass can substitute its own op by overriding
		// that single protected method.
		return getAccreditUserOp(tokenCode,clientIp,parameters,listener);
	}
		
	/**
	 * 获取授权用户对象服务类
	 * @param tokenCode 令牌代码
	 * @param clientIp 客户端IP
	 * @param parameters 参数表
	 * @param listener 输出监听者
	 * @return 授权用户对象服务类实例对象
	 */
	protected AccreditUserOp getAccreditUserOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new AccreditUserOp(tokenCode,clientIp,parameters,listener);
	}
	
	/**
	 * 获取支持的对象服务类
	 * @param host 主机
	 * @param objectName 对象名称
	 * @return 总是返回null
	 */
	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName){
		return null;
	}

	/**
	 * 获取申请所需的初始字段信息
	 * @param tokenCode    令牌代码
	 * @param clientIp     客户端IP
	 * @param parameters   参数表
	 * @return 包含一条初始记录的ObjectResult，失败时带有错误代码
	 */
	public ObjectResult getApply(String tokenCode,String clientIp,StringHash parameters) {
		ObjectResult result = new ObjectResult();

		if (tokenCode==null||tokenCode.isEmpty()||clientIp==null||clientIp.isEmpty()) {
			result.setCode(419);
			result.append("419");
			result.appendln(" - Parameters error!");

			return result;
		}

		// The result itself is passed as the listener, so if the op keeps it, the private getApply
		// finds it through getListener and writes into the same object.
		ObjectOp objectOp = getObjectOp(tokenCode,clientIp, parameters, result);
		if (objectOp == null || !(objectOp instanceof AccreditUserOp)) {
			result.setCode(417);
			result.append("417");
			result.appendln(" - Fatal Error!");

			return result;
		}

		// result is replaced by the private method's return value, which is the same object when
		// the listener was reused.
		result =getApply((AccreditUserOp)objectOp,parameters);

		return result;
	}	
	
	private ObjectResult getApply(AccreditUserOp accreditUserOp, StringHash parameters) {
		// Not reached from the public method, which has already ruled out null.
		if (accreditUserOp == null) return null;
		
		ObjectResult result = null;
		// Reuses the listener when it is an ObjectResult; otherwise a new one is created and
		// installed as the op's listener, so that later messages go to it.
		if (accreditUserOp.getListener() != null && (accreditUserOp.getListener() instanceof ObjectResult)) {
			result = (ObjectResult)accreditUserOp.getListener();
		}
		else {
			result = new ObjectResult();
			accreditUserOp.setListener(result);		
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		// The "apply" command must exist on the object; without it the answer is 500, with the
		// host's pending foreground message and a localized error.
		Command command = accreditUserOp.getCommand("apply");
		if (command == null) {
			result.setCode(500);
			Host host = accreditUserOp.getHost();
			if (host != null) result.appendln(host.getForegroundMessage(true));
			result.append("500").append(" - ").append(accreditUserOp.getLocaleObjectString("message.error.commandNotFound"));
		} else {
			accreditUserOp.setCommand(command);
			int objectRight = accreditUserOp.getRight();

			// Both conditions are needed: create right alone still gets 403 when the command type
			// is not "edit".
			if (!accreditUserOp.isValidCommandType("edit") || !Right.IsCanCreate(objectRight)) {
				result.setCode(403);
				Host host = accreditUserOp.getHost();
				if (host != null) result.appendln(host.getForegroundMessage(true));

				result.appendln(accreditUserOp.getLocaleString("message.NoRight"));
				return result;
			}
					
			// A null initial info ends with 404 and only the host's foreground message, with no
			// localized text.
			StringHash info = accreditUserOp.getInitInfo();
			if (info == null) {
				result.setCode(404);
				Host host = accreditUserOp.getHost();
				if (host != null) result.appendln(host.getForegroundMessage(true));

				return result;
			}
			info = appendParameterValues(accreditUserOp,info);

			result.setCode(0);
			Record[] records = new Record[1];
			records[0] = new Record();
			// The response carries exactly one record, whose fields are built from the object, the
			// initial values and the item units.
			Field[] fields = accreditUserOp.getFields(accreditUserOp.getObject(), info, accreditUserOp.getItemUnits(),true);
			records[0].setFields(fields);
			result.setRecords(records);
		}

		return result;
	}

	/**
	 * 执行申请
	 * @param tokenCode    令牌代码
	 * @param clientIp     客户端IP
	 * @param parameters   参数表
	 * @return 执行结果，成功时代码为0
	 */
	public Result apply(String tokenCode,String clientIp,StringHash parameters) {
		Result result = new Result();

		if (tokenCode==null||tokenCode.isEmpty()||clientIp==null||clientIp.isEmpty()) {
			result.setCode(419);
			result.append("419");
			result.appendln(" - Parameters error!");

			return result;
		}

		// As in getApply, the Result also serves as the op's listener.
		ObjectOp objectOp = getObjectOp(tokenCode,clientIp, parameters, result);
		if (objectOp == null || !(objectOp instanceof AccreditUserOp)) {
			result.setCode(417);
			result.append("417");
			result.appendln(" - Fatal Error!");

			return result;
		}

		result =apply((AccreditUserOp)objectOp,parameters);

		return result;
	}	
	
	private Result apply(AccreditUserOp accreditUserOp, StringHash parameters) {
		if (accreditUserOp == null) return null;
		
		Result result = null;
		// Any Result listener is reused, so messages the op writes during apply end up in the
		// returned result.
		if (accreditUserOp.getListener() != null && (accreditUserOp.getListener() instanceof Result)) {
			result = (Result)accreditUserOp.getListener();
		}
		else {
			result = new Result();
			accreditUserOp.setListener(result);		
		}

		if (parameters == null) {
			parameters = new StringHash();
		}

		Command command = accreditUserOp.getCommand("apply");
		if (command == null) {
			result.setCode(500);
			Host host = accreditUserOp.getHost();
			if (host != null) result.appendln(host.getForegroundMessage(true));
			result.append("500").append(" - ").append(accreditUserOp.getLocaleObjectString("message.error.commandNotFound"));
		} else {
			accreditUserOp.setCommand(command);
			int objectRight = accreditUserOp.getRight();

			if (!accreditUserOp.isValidCommandType("edit") || !Right.IsCanCreate(objectRight)) {
				result.setCode(403);
				Host host = accreditUserOp.getHost();
				if (host != null) result.appendln(host.getForegroundMessage(true));

				result.appendln(accreditUserOp.getLocaleString("message.NoRight"));
				return result;
			}
					
			// The op's apply decides the outcome: true gives code 0 with an ok message, false
			// gives 417 with an execute error.
			boolean success = accreditUserOp.apply();
			if (success) {
				result.setCode(0);
				result.appendln(accreditUserOp.getLocaleObjectString("message.resultMessage.ok"));
			}
			else {
				result.setCode(417);
				result.appendln(accreditUserOp.getLocaleObjectString("message.resultMessage.error.execute"));
			}
		}

		return result;
	}
}

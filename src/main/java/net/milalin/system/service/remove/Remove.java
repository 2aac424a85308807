package net.milalin.system.service.remove;

import net.milalin.system.Host;
import net.milalin.util.StringHash;

/**
 * <p>Title: Remove</p>
 * <p>Description: 清理服务的基础类</p>
 *
 */
public abstract class Remove {

	
	private Host host;
	private StringHash parameters;

	/**
	 * 设置宿主
	 * @param host 宿主
	 */
	public void setHost(Host host){
		this.host=host;
	}
	/**
	 * 获取宿主
	 * @return 
	 */
	protected Host getHost(){
		return host;
	}
	
	/**
	 * 设置参数
	 * @param parameters 参数
	 */
	public void setParameters(StringHash parameters) {
		this.parameters=parameters;
	}
	
	/**
	 * 获取参数
	 * @param name String 参数名称
	 * @return String 参数值，如果参数名称为空或者参数名称和参数值没有不存在返回null
	 */
	protected String getParameter(String name){
		// Null or empty names, and an unset parameter table, give null without a lookup, so
		// callers need only one null check.
		if (name!=null&&!name.isEmpty()&&parameters!=null){
			return parameters.get(name);
		}
		else{
			return null;
		}
	}

	/**
	 * 进行清理文件操作
	 * @param removeTime 没有保留天数删除文件最后修改时间点
	 * @return 成功 true 失败 false
	 */
	public abstract boolean remove(long removeTime);	
}

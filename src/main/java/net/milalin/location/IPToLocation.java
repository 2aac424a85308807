/*
 * Base for providers that turn an IP address into a Location. It holds the settings and locale
 * manager for subclasses, and adds a numeric overload that converts the address to text before
 * delegating. Callers check initial() before any lookup.
 */
package net.milalin.location;

import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;

public abstract class IPToLocation {
	private MilaLinProperties tp;
	private LocaleManager localeManager;
	public IPToLocation(MilaLinProperties tp, LocaleManager localeManager){
		this.tp = tp;
		this.localeManager = localeManager;
	}
	/**
	 * 初始化，获取必须的参数信息
	 */
	public abstract boolean initial();
	/**
	 * 获取Location对象
	 * @param ip IP地址(32bit的整数)
	 */
	public Location getLocation(long ip, MessageListener listener){
		// Converts the numeric address with DataUtility.LongToIp and passes the result to the
		// subclass's string lookup.
		return getLocation(DataUtility.LongToIp(ip), listener);
	}
	
	/**
	 * 获取该IP地址对象的Location对象
	 * @param ip IP地址
	 */
	public abstract Location getLocation(String ip, MessageListener listener);
	
	/**
	 * Falls back to the raw key when there is no locale manager or the key is null.
	 */
	protected String getLocaleString(String key){
		if(key==null || getLocaleManager()==null){
			return key;
		}else{
			return getLocaleManager().getString(key);
		}
	}
	protected MilaLinProperties getMilaLinProperties(){
		return this.tp;
	}
	protected LocaleManager getLocaleManager(){
		return this.localeManager;
	}
}

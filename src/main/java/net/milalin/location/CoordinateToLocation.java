/*
 * Base for providers that turn a coordinate into a Location. It holds the settings and locale
 * manager passed to the constructor, which subclasses read in initial() and in their error
 * messages. Callers are expected to check initial() before calling getLocation().
 */
package net.milalin.location;

import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLinProperties;

public abstract class CoordinateToLocation {
	private MilaLinProperties tp;
	private LocaleManager localeManager;
	public CoordinateToLocation(MilaLinProperties tp, LocaleManager localeManager){
		this.tp = tp;
		this.localeManager = localeManager;
	}
	/**
	 * 初始化，获取必须的参数信息
	 */
	public abstract boolean initial();
	/**
	 * 获取Location对象
	 * @param longitude 经度
	 * @param latitude 纬度
	 */
	public abstract Location getLocation(double longitude, double latitude, MessageListener listener);
	/**
	 * Returns the key itself when the key is null or there is no locale manager, so messages still
	 * carry something readable.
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

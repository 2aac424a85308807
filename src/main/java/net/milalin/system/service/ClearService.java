/*
 * Periodic service that runs configured cleanup tasks against the host. The task list is built
 * once from properties under the service path plus ".remove"; each named entry's class is
 * instantiated through the host. On each run every task gets check and then clear. When no host is
 * available, the service stops itself.
 */
package net.milalin.system.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import net.milalin.service.IpsayService;
import net.milalin.system.MilaLinProperties;

public class ClearService extends IpsayService {
	
	/**
	 * Built lazily by getClearList and then reused; entries that fail to load or are not
	 * ClearInterface are left out.
	 */
	ArrayList<ClearInterface> clearList;
	
	@Override
	protected void execute() {
		if( getHost() != null ) {
			clear();
		}
		else {
			setStop(true);
		}
	}

	@Override
	protected void close() {
		
	}
	
	private void clear() {
		ArrayList<ClearInterface> clearList = getClearList();
		if( clearList == null || clearList.size() <= 0 ) {
			return;
		}
		
		Iterator<ClearInterface> its = clearList.iterator();
		while( its.hasNext() ) {
			ClearInterface clear = its.next();
			if( clear != null ) {
				clear.check(getHost());
				clear.clear(getHost());
			}
		}
	}
	
	private ArrayList<ClearInterface> getClearList(){
		if( clearList != null ) {
			return clearList;
		}
		
		// Once created, even an empty list is kept, so the configuration is read only on the first
		// run.
		clearList = new ArrayList<ClearInterface>();
		MilaLinProperties tp = getMilaLinProperties();
		if( tp != null ) {
			String key = new StringBuilder(getServicePath()).append(".").append("remove").toString();
			Vector<String> vector = tp.getProperties(key);
			if( vector != null && vector.size() > 0 ) {
				Iterator<String> its = vector.iterator();
				while( its.hasNext() ) {
					String name = its.next();
					if( name != null && !name.isEmpty() ) {
						String className = tp.get(new StringBuilder(key).append(".").append(name).toString() , "class");
						if( className != null && !className.isEmpty() ) {
							Object obj = getHost().makeInstance(className);
							if( obj != null && obj instanceof ClearInterface ) {
								clearList.add(((ClearInterface)obj));
							}
						}
					}
				}
			}
		}
		return clearList;
	}
}

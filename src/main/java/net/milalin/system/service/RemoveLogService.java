/*
 * Periodically asks configured Remove handlers to delete records older than a retention cutoff.
 * Each run computes the cutoff as the host clock minus the save_days parameter, then passes it to
 * every handler. Handlers are class names listed under a fixed property key, and each is given the
 * host and this service's parameters. Without a host the service stops.
 */
package net.milalin.system.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import net.milalin.service.IpsayService;
import net.milalin.system.MilaLinProperties;
import net.milalin.system.service.remove.Remove;
import net.milalin.util.DataUtility;

public class RemoveLogService extends IpsayService {
	
	public static final String PARA_SAVE_DAYS = "save_days";
	
	private int saveDays;
	private long removeTime;
	private ArrayList<Remove> removes;
	
	@Override
	protected void execute() {
		if( getHost() != null ) {
			// With the 90-day default and a clock at 10,000,000,000 ms, the cutoff is
			// 10,000,000,000 - 7,776,000,000 = 2,224,000,000.
			removeTime = getHost().currentTimeMillis() - getSaveDays() * 86400000L;
			ArrayList<Remove> list = getRemoves();
			if( list != null && list.size() > 0 ) {
				Iterator<Remove> itr = list.iterator();
				while( itr.hasNext() ) {
					Remove remove = itr.next();
					if( remove != null ) {
						remove.remove(removeTime);
					}
				}
			}
		}
		else {
			setStop(true);
		}
	}

	private ArrayList<Remove> getRemoves(){
		// Only a non-empty list is reused, so when no handler loads, the properties are read again
		// on the next run.
		if( removes != null && removes.size() > 0) {
			return removes;
		}
		removes = new ArrayList<Remove>();
		
		MilaLinProperties milaLinProperties = getMilaLinProperties();
		if( milaLinProperties != null ) {
			Vector<String> vector = milaLinProperties.getProperties("milalin.service.RemoveLogService.remove");
			if( vector != null && vector.size() > 0 ) {
				Iterator<String> itr = vector.iterator();
				while( itr.hasNext() ) {
					String clsName = itr.next();
					if( clsName != null && !clsName.isEmpty() ){
						Object obj = getHost().makeInstance(clsName);
						if( obj != null && obj instanceof Remove ) {
							Remove remove = (Remove)obj;
							remove.setHost(getHost());
							remove.setParameters(getParameters());
							removes.add(remove);
						}
					}
				}
			}
		}
		return removes;
	}

	@Override
	protected void close() {
		
	}

	public int getSaveDays() {
		if( saveDays <= 0 ) {
			saveDays = DataUtility.StringToInt(getParameter(PARA_SAVE_DAYS));
			if( saveDays <= 0 ) {
				saveDays = 90;
			}
		}
		return saveDays;
	}
}

/*
 * Chooses and prepares location providers from the settings. Each factory method checks for a
 * Baidu configuration section, creates the matching provider, and keeps it only if initial()
 * succeeds. It returns null when the section is absent or the settings are incomplete, so callers
 * must handle null. tp must be non-null, since getNode is called on it directly.
 */
package net.milalin.location;

import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLinProperties;

import org.w3c.dom.Node;

public class LocationFactory {

	/**
	 * 根据参数配置获取IPToLocation的一个实例
	 */
	public static IPToLocation GetIPToLocation(MilaLinProperties tp,
			LocaleManager localeManager) {
		/**
		 * <location>
		 * 	<ip>
		 * 		<baidu>
		 * 			<url></url>
		 * 			<ak></ak>
		 * 		</baidu>
		 * 	</ip>
		 * </location>
		 */
		IPToLocation ipToLocation = null;

		// 先获取百度
		StringBuilder key = new StringBuilder();
		key.append("milalin.system");
		key.append(".");
		key.append("location");
		key.append(".");
		key.append("ip");
		key.append(".");
		key.append("baidu");
		// The section has to exist before the provider is built; a missing section skips creation
		// entirely.
		Node node = tp.getNode(key.toString());
		if (node != null) {
			ipToLocation = new BaiduIPToLocation(tp, localeManager);
			// A provider whose url or ak is missing or empty is discarded here, so a returned
			// instance is always initialized.
			if(!ipToLocation.initial()){
				ipToLocation = null;
			}
		}

		return ipToLocation;
	}
	
	/**
	 * 根据参数配置获取CoordinateToLocation的一个实例
	 */
	public static CoordinateToLocation GetCoordinateToLocation(MilaLinProperties tp,
			LocaleManager localeManager) {
		/**
		 * <location>
		 * 	<coordinate>
		 * 		<baidu>
		 * 			<url></url>
		 * 			<ak></ak>
		 * 		</baidu>
		 * 	</coordinate>
		 * </location>
		 */
		CoordinateToLocation coordinateToLocation = null;
		
		// 先获取百度
		StringBuilder key = new StringBuilder();
		key.append("milalin.system");
		key.append(".");
		key.append("location");
		key.append(".");
		key.append("coordinate");
		key.append(".");
		key.append("baidu");
		// Same section check as for the IP provider, but under the coordinate key.
		Node node = tp.getNode(key.toString());
		if (node != null) {
			coordinateToLocation = new BaiduCoordinateToLocation(tp, localeManager);
			if(!coordinateToLocation.initial()){
				coordinateToLocation = null;
			}
		}

		return coordinateToLocation;
	}
}

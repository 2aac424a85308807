package net.milalin.resource;

import net.milalin.system.Host;

/**
 * 设备消息对象
 *
 */
public interface DeviceMessageAvailable {

	/**
	 * 生成设备信息
	 * @param host host
	 * @return 设备消息
	 */
	public DeviceMessage toDeviceMessage(Host host);

}

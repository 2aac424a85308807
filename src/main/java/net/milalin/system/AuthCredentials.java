/*
 * Holds session credentials plus an optional application device, and passes the device's name and
 * token through.
 */
package net.milalin.system;

import net.milalin.application.ApplicationDevice;

public class AuthCredentials extends Credentials {
	private ApplicationDevice device;

	public AuthCredentials(String aSession) {
		super(aSession);
	}

	/**
	 * 设置应用
	 * 
	 * @param device
	 */
	public void setApplicationDevice(ApplicationDevice device) {
		this.device = device;
	}

	/**
	 * 获得应用
	 * 
	 * @return
	 */
	public ApplicationDevice getApplicationDevice() {
		return this.device;
	}

	/**
	 * 获得应用名称
	 * 
	 * @return
	 */
	public String getApplicationDeviceName() {
		// Both device getters return null while no device has been set, so callers must check the
		// result before use.
		if (device != null) {
			return device.getName();
		}
		return null;
	}

	/**
	 * 获得应用标记
	 * 
	 * @return
	 */
	public Token getApplicationDeviceToken() {
		// 设备标识
		if (device != null) {
			return device.getToken();
		}
		return null;
	}
}

/*
 * Holds a device's answer to a send; a new instance reads as a failure, with result false and
 * errorMessage null until they are set.
 */
package net.milalin.resource;

/**
 * 设备发送结果：是否成功，失败时为设备返回的错误信息（如网关的结果码）。
 */
public class DeviceResult {
	private boolean result;			//true发送成功
	private String errorMessage;	//错误信息

	public DeviceResult() {
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

/*
 * Plain holder for one message that is sent to or read from a device; its getters and setters take
 * any value, null included, without checks.
 */
package net.milalin.resource;

/**
 * 设备消息：交给设备（如短信网关）发送的消息，包括接收端地址、内容、标题、发送者、接收者和时间。
 */
public class DeviceMessage {
	private String title;		//标题
	private String sender;		//发送者
	private String receiver;	//接收者
	/**
	 * ATDevice sends only this address and the message text, and leaves title, sender and receiver
	 * unused when sending.
	 */
	private String recvAddr;	//接收端地址，如手机号码
	private String message;		//消息内容
	/**
	 * Stays 0 unless set; ATDevice copies each received message's time here.
	 */
	private long time;			//消息时间

	public DeviceMessage() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getRecvAddr() {
		return recvAddr;
	}

	public void setRecvAddr(String recvAddr) {
		this.recvAddr = recvAddr;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}

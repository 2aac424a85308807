/*
 * Mutable holder for one received text message: each setter stores its value as given and each
 * getter returns it unchanged, with no checks or derived values.
 */
package net.milalin.comm.mobile;

/**
 * 从移动设备（GSM模块）读取的短信。
 */
public class ReceivedMessage {
	private int number;			//存储器中的位置序号
	private String state;		//状态，如 REC UNREAD
	private String phone;		//发送方号码
	private long time;			//发送时间
	private String content;		//短信内容

	/**
	 * Leaves number and time at 0 and the three strings null until the setters fill them.
	 */
	public ReceivedMessage() {
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

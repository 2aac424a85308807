/*
 * Callback interface through which a sender learns the result of a message. sent reports the
 * outcome with one of the SENT_* status codes, and reply handles an answer sent back from a mobile
 * receiver.
 */
package net.milalin.message;

import net.milalin.message.mobile.MobileAnswer;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;

/* 消息应答接口
 * 发送者通过接口接收应答消息。
 */
public interface MessageAnswer {
	/********************  消息应答公用常量  ********************/
	public static final String COMMAND_MESSAGE_ANSWER = "answer";	//消息应答命令
	/**
	 * Failure is negative, and both sent and arrived are zero or above.
	 */
	public static final int SENT_OK = 0;		//已发送
	public static final int SENT_FAILURE = -1;	//发送失败
	public static final int SENT_ARRIVED = 1;	//信息已送达
	
	/* 已发送应答 */
	public void sent(Host host, Message message, String result, int status, MessageListener listener);
	
	/* 回复应答
	 * 当接收者主动方式发送消息给发送者时，发送者返回给接收者的信息。例如手机就属于这种情况。
	 */
	public boolean reply(Host host, Message message, MobileAnswer answer, MessageListener listener);

}

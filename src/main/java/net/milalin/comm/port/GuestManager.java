/*
 * Tracks guests sharing one device connection. Each guest has a random positive id, kept in a
 * StringHash that maps the id to its last activity time in milliseconds. login connects through
 * the subclass when needed and registers an id; isLogin, halt, resume and isHalt refresh the time
 * through update, which also starts a cleanup thread when none is running. That thread logs out
 * guests idle over 30 minutes and ends once the table is empty, and logout disconnects when no
 * guests remain. One guest at a time can halt the others; the halt lapses after 10 idle minutes.
 */
package net.milalin.comm.port;

import java.security.SecureRandom;
import java.util.Enumeration;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 *  客户登录控制器。
 */
public abstract class GuestManager {
	/**
	 * A single generator shared by all instances for guest ids.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private Host host;
	private String id;
	/**
	 * Stays 0 until setAutoCleanTime gets a positive value, and the cleanup thread then sleeps 15
	 * minutes per round.
	 */
	private long autoCleanTime;
	private MessageListener listener;
	private StringHash guests;
	/**
	 * Starts at 0 and is set to -1 on release; any value of 0 or below means no guest holds a
	 * halt.
	 */
	private long haltGuest;
	/**
	 * The cleanup thread keeps looping only while this field still points at it.
	 */
	private Thread autoCleanThread;
	
	/**
	 * 登录控制器的构造方法。
	 * @param host Host接口。
	 * @param id 控制器ID。
	 */
	protected GuestManager(Host host, String id) {
		this.host = host;
		this.id = id;
	}

	/**
	 * 客户登录。<br>
	 * 如果登录成功，在后续对话中必须使用登录返回的客户ID。
	 * 如果超过一段时间没有发送命令，登录信息将自动被删除。
	 * @return 客户号。
	 */
	public long login() {
		// Stays -1 when the connection cannot be made, which isLogin rejects.
		long guestid = -1;
		if (!isConnected()) {
			connect();
		}
		StringHash guests = getGuests();
		if (isConnected() && guests != null) {
			guestid = newGuestId(guests);
			guests.put(guestid + "", getHost().currentTimeMillis() + "");
			update(guestid);
		}
		return guestid;
	}
	
	/**
	 * 生成一个未被使用的正整数客户号。
	 * @param guests 客户列表。
	 * @return 客户号。
	 */
	private static long newGuestId(StringHash guests) {
		long guestid;
		do {
			// Masking clears the sign bit, so ids are never negative. The loop rejects 0 and any
			// id already in the table.
			guestid = RANDOM.nextLong() & Long.MAX_VALUE;
		} while (guestid <= 0 || guests.containsKey(guestid + ""));
		return guestid;
	}
	
	/**
	 * 查询客户是否已登录。
	 * @param guestid 客户号。
	 * @return true - 已登录，false - 没有登录。
	 */
	public boolean isLogin(long guestid) {
		boolean flag = false;
		if (guestid > 0) {
			StringHash guests = getGuests();
			if (guests != null) {
				flag = guests.containsKey(guestid + "");
			}
			if (flag) {
				update(guestid);
			}
		}
		return flag;
	}

	/**
	 * 客户退出登录。<br>
	 * 所有客户退出登录后，将自动断开连接。
	 * @param guestid 客户号。
	 */
	public void logout(long guestid) {
		StringHash guests = getGuests();
		if (guests != null) {
			// A missing id still reaches the size check, so logging out an unknown id with no
			// guests left disconnects the device.
			if (guestid > 0 && guests.containsKey(guestid + "")) {
				guests.remove(guestid + "");
			}
			if (guests.size() <= 0) {
				disconnect();
			}
		}
	}
	
	/**
	 * 连接设备。
	 * @return true - 连接成功，false - 连接失败。
	 */
	protected abstract boolean connect();
	
	/**
	 * 断开连接。
	 * @return true - 断开连接成功，false - 断开连接失败。
	 */
	protected abstract boolean disconnect();
	
	/**
	 * 查询是否已连接设备。
	 * @return true - 已连接，false - 没有连接。
	 */
	protected abstract boolean isConnected();
	
	/**
	 * 暂停指定客户。
	 * @param guestid 客户号。
	 * @return true - 暂停成功，false - 暂停失败。
	 */
	public boolean halt(long guestid) {
		boolean flag = false;
		if (isConnected()) {
			if (isLogin(guestid)) {
				update(guestid);
				// Succeeds when no other guest holds the halt. The current holder passes this
				// check too, so calling halt again returns true again.
				if (!isHalt(guestid)) {//没有暂停
					haltGuest = guestid;
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 重新启动指定客户的发送命令。
	 * @param guestid 客户号。
	 * @return true - 重启成功，false - 需要再次执行。因为有暂停和多线程的情况，暂停则false。
	 */
	public boolean resume(long guestid) {
		boolean flag = false;
		if (isLogin(guestid)) {
			update(guestid);
			// Only the holder can release; the result is true when no halt remains active
			// afterwards.
			if (haltGuest == guestid) {
				haltGuest = -1;
			}
			flag = ! isHalt();
		}
		return flag;
	}
	
	/**
	 * 查询是否暂停。
	 * @return true - 已暂停，false - 没有暂停。
	 */
	protected boolean isHalt() {
		boolean flag = false;
		if (haltGuest > 0) {
			long lasttime = DataUtility.StringToLong(getGuests().get(haltGuest + ""));
			if (lasttime > 0) {
				//暂停的客户超过10分钟没有操作，则取消暂停
				long time = getHost().currentTimeMillis() - (10 * 60 * 1000);
				if (time < lasttime) {
					flag = true;
				}
				else {
					haltGuest = -1;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 查询指定客户是否暂停。
	 * @param guestid 客户号。
	 * @return true - 已暂停，false - 没有暂停。
	 */
	public boolean isHalt(long guestid) {
		// Starts as true, so a disconnected device or an unknown guest is reported as halted and
		// blocked.
		boolean flag = true;
		if (isConnected()) {
			if (isLogin(guestid)) {
				update(guestid);
				flag = isHalt();
				// The guest that holds the halt is never halted itself.
				if (flag && guestid > 0) {
					if (haltGuest == guestid) {
						flag = false;
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * 获取暂停其他客户发送命令的客户。
	 * @return 指定客户的客户号。返回值小于等于0时，任何客户都不暂停。
	 */
	protected long getHaltGuest() {
		return haltGuest;
	}
	
	/**
	 * 更新指定客户的保持时间。
	 * @param guestid 客户号。
	 */
	protected void update(long guestid) {
		// Called on every refresh, so a cleanup thread that ended when the table emptied is
		// started again.
		runThread();
		StringHash guests = getGuests();
		if (guests != null && guests.containsKey(guestid + "")) {
			guests.put(guestid + "", getHost().currentTimeMillis());
		}
	}
	
	/**
	 * 启动清理线程。
	 */
	protected void runThread() {
		// A dead thread reference is dropped so a new thread can be created below.
		if (autoCleanThread != null && ! autoCleanThread.isAlive()) {
			autoCleanThread = null;
		}
		if (autoCleanThread == null) {
			autoCleanThread = new AutoCleanThread();
			autoCleanThread.start();
		}
	}
	
	/**
	 * 获取控制器ID。
	 * @return 控制器ID。
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 获取Host接口。
	 * @return Host接口。
	 */
	public Host getHost() {
		return host;
	}
	
	/**
	 * 设置自动清理控制线程的控制时间。默认为15分钟（900000ms）。
	 * @param time 控制时间的毫秒数。
	 */
	public void setAutoCleanTime(long time) {
		if (time > 0) {
			this.autoCleanTime = time;
		}
	}
	
	/**
	 * 获取自动清理控制线程的控制时间。
	 * @return 自动清理控制线程的控制时间的毫秒数。如果小于等于0，则使用默认值15分钟（900000ms）。
	 */
	public long getAutoCleanTime() {
		return autoCleanTime;
	}
	
	/**
	 * 设置已经登录的客户列表。
	 * StringHash保存某个客户的最后一次保持时间，注意最后保持时间的单位是毫秒。
	 * @param guests 客户列表。
	 */
	public void setGuests(StringHash guests) {
		this.guests = guests;
	}
	
	/**
	 * 获取客户列表。
	 * StringHash保存某个客户的最后一次保持时间，注意最后保持时间的单位是毫秒。
	 * @return 客户列表。
	 */
	public StringHash getGuests() {
		if (guests == null) {
			guests = new StringHash();
		}
		return guests;
	}
	
	/**
	 * 设置消息监听接口（MessageListener）。
	 * @param listener 消息监听接口（MessageListener）。
	 */
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 获取消息监听接口（MessageListener）。
	 * @return 消息监听接口（MessageListener）。
	 */
	public MessageListener getListener() {
		return listener;
	}
	
	/**
	 * 获取控制器名称。
	 * @return 控制器名称。
	 */
	abstract public String getName();

	/**
	 * 自动清理控制线程。<br>
	 * 如果登录者在定时控制规定的时间内不进行操作，该登录者的信息将被删除。
	 */
	private class AutoCleanThread extends Thread {

		@Override
		public void run() {
			trace("AutoCleanThread thread start runing...");
			while (autoCleanThread == this && getGuests().size() > 0) {
				long time = 0;
				if (host != null) {
					time = host.currentTimeMillis();
				}
				else {
					time = System.currentTimeMillis();
				}
				// The 30-minute idle limit is fixed; autoCleanTime only sets how long the thread
				// sleeps between scans.
				time = time - (30 * 60 * 1000);//30分钟前
				Enumeration<?> keys = getGuests().keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					if (key != null) {
						long lasttime = DataUtility.StringToLong(getGuests().get(key));
						if (time > lasttime) {
							// Logging out inside the scan may disconnect the device when the last
							// guest is removed.
							logout(DataUtility.StringToLong(key));
						}
					}
				}
				long t = 15 * 60 * 1000;//15分钟
				if (getAutoCleanTime() > 0) {
					t = getAutoCleanTime();
				}
				try {
					Thread.sleep(t);
				}
				catch (InterruptedException e) {
					StringBuilder error = new StringBuilder();
		            error.append("Sleep error! - ");
		            if (e != null) {
			            error.append(e.getMessage());
		            }
		            trace(error.toString());
				}
			}
			trace("AutoCleanThread thread end...");
		}
	}
	
	/**
	 * 打印错误日志信息。
	 * @param err 错误日志信息。
	 */
	public void trace(String err) {
        // Messages are dropped when no listener is set.
        if (listener != null) {
        	listener.appendln(DataUtility.LongToDateString(System.currentTimeMillis()) + " " + getName() + " : " + err);
        }
	}
}

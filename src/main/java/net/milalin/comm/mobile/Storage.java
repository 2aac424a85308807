package net.milalin.comm.mobile;

/**
 * 移动设备存储器信息。
 */
public class Storage {
	/**
	 * Both values are stored as given, in whatever unit the caller supplies.
	 */
	private int usedSpace;
	private int totalSpace;

	/**
	 * 存储信息的构造方法。
	 * @param usedSpace 已用空间。
	 * @param totalSpace 总空间。
	 */
	public Storage(int usedSpace, int totalSpace) {
		this.usedSpace = usedSpace;
		this.totalSpace = totalSpace;
	}
	
	/**
	 * 获取已用空间。
	 * @return 存储的已用空间。
	 */
	public int getUsedSpace() {
		return usedSpace;
	}

	/**
	 * 获取总空间。
	 * @return 存储的总空间。
	 */
	public int getTotalSpace() {
		return totalSpace;
	}
}

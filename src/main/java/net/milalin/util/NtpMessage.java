/*
 * Converts between an SNTP packet's 48 bytes and four things: the three fields packed into its
 * first byte and its three timestamps. The no-argument constructor builds a request, the array
 * constructor parses a reply, and toByteArray writes the fields back, leaving bytes 1 to 23 zero.
 */
package net.milalin.util;

/**
 * SNTP消息（RFC 4330 / RFC 2030），固定48字节。
 * <p>时间戳为自1900-01-01 00:00 UTC起的秒数（double），在报文中是64位定点数：
 * 高32位为整秒，低32位为秒的小数部分，均为无符号、大端序。
 * <pre>
 * 0     LI(2bit) VN(3bit) Mode(3bit)
 * 24    Originate Timestamp
 * 32    Receive Timestamp
 * 40    Transmit Timestamp
 * </pre>
 * 其余字段（stratum、poll、precision、root delay/dispersion、reference）在客户端请求中为0，这里不使用。
 */
public class NtpMessage
{
	/**
	 * 报文长度
	 */
	private static final int LENGTH = 48;

	/**
	 * 闰秒指示，0为无警告
	 */
	public byte leapIndicator = 0;

	/**
	 * NTP版本号
	 */
	public byte version = 4;

	/**
	 * 模式：3为客户端，4为服务器
	 */
	public byte mode = 3;

	/**
	 * 客户端发出请求的时间（服务器从请求的Transmit Timestamp复制而来）
	 */
	public double originateTimestamp = 0;

	/**
	 * 服务器收到请求的时间
	 */
	public double receiveTimestamp = 0;

	/**
	 * 发出本报文的时间
	 */
	public double transmitTimestamp = 0;

	/**
	 * 客户端请求：版本4，模式3，时间戳为0（发送前由调用者写入Transmit Timestamp）
	 */
	public NtpMessage()
	{
	}

	/**
	 * 解析收到的报文
	 * @param array 报文数据，至少48字节
	 */
	public NtpMessage(byte[] array)
	{
		// Shifts and masks split byte 0: for 0x23, binary 00 100 011, the leap indicator is 0,
		// version 4 and mode 3.
		leapIndicator = (byte) ((array[0] >> 6) & 0x3);
		version = (byte) ((array[0] >> 3) & 0x7);
		mode = (byte) (array[0] & 0x7);
		originateTimestamp = decodeTimestamp(array, 24);
		receiveTimestamp = decodeTimestamp(array, 32);
		transmitTimestamp = decodeTimestamp(array, 40);
	}

	/**
	 * 生成48字节的报文
	 */
	public byte[] toByteArray()
	{
		byte[] array = new byte[LENGTH];
		// The fields are not masked before packing, so each must already fit its width of 2, 3 and
		// 3 bits; the defaults give 0<<6 | 4<<3 | 3 = 0x23.
		array[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		encodeTimestamp(array, 24, originateTimestamp);
		encodeTimestamp(array, 32, receiveTimestamp);
		encodeTimestamp(array, 40, transmitTimestamp);
		return array;
	}

	/**
	 * 读取pointer处的64位时间戳
	 * @return 自1900年起的秒数
	 */
	private static double decodeTimestamp(byte[] array, int pointer)
	{
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++)
		{
			// The & 0xFF turns each signed byte into 0..255 before it is shifted in, so four bytes
			// build an unsigned 32-bit value inside the long.
			seconds = (seconds << 8) | (array[pointer + i] & 0xFF);
			fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xFF);
		}
		// The fraction is divided by 2^32: 0x80000000 adds half a second.
		return seconds + fraction / 4294967296.0;
	}

	/**
	 * 将时间戳写入pointer处的8个字节
	 * @param timestamp 自1900年起的秒数
	 */
	public static void encodeTimestamp(byte[] array, int pointer, double timestamp)
	{
		long seconds = (long) Math.floor(timestamp);
		// For example, 10.25 gives seconds 10 and fraction 0.25 * 2^32 = 0x40000000. The loop then
		// writes the low byte of each into the last slot and moves backward, which yields
		// big-endian order.
		long fraction = (long) ((timestamp - seconds) * 4294967296.0);
		for (int i = 3; i >= 0; i--)
		{
			array[pointer + i] = (byte) (seconds & 0xFF);
			array[pointer + 4 + i] = (byte) (fraction & 0xFF);
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}

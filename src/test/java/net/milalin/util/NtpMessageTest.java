/*
 * Checks that NtpMessage turns a 48-byte NTP packet into fields and back. encodeTimestamp writes
 * the originate, receive and transmit times at offsets 24, 32 and 40. The byte-array constructor
 * reads those offsets back as seconds since 1900.
 */
package net.milalin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NtpMessageTest {

	@Test
	public void requestAsNtpTimerBuildsItDecodesBack() {
		// As NtpTimer.getLocalClockOffset builds the request.
		byte[] buf = new NtpMessage().toByteArray();
		// Adds 2208988800 seconds, the gap from 1900 to 1970, to turn Unix time into NTP seconds.
		double t1 = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
		NtpMessage.encodeTimestamp(buf, 40, t1);

		assertEquals(48, buf.length);
		// The first byte packs the mode in its low 3 bits, the version in the next 3 and the leap
		// indicator in the top 2.
		assertEquals(3, buf[0] & 0x7);					// mode: client
		int version = (buf[0] >> 3) & 0x7;
		assertTrue(version == 3 || version == 4);
		assertEquals(0, (buf[0] >> 6) & 0x3);			// leap indicator

		NtpMessage request = new NtpMessage(buf);
		// The tolerance allows for the 32-bit fixed-point fraction, which does not hold every
		// millisecond exactly.
		assertEquals(t1, request.transmitTimestamp, 0.001);
		assertEquals(0.0, request.originateTimestamp, 0);
		assertEquals(0.0, request.receiveTimestamp, 0);

		// A server reply: originate copied from the request, receive and transmit its own clock.
		NtpMessage.encodeTimestamp(buf, 24, t1);
		NtpMessage.encodeTimestamp(buf, 32, t1 + 1.5);
		NtpMessage.encodeTimestamp(buf, 40, t1 + 1.6);
		NtpMessage reply = new NtpMessage(buf);
		assertEquals(t1, reply.originateTimestamp, 0.001);
		assertEquals(t1 + 1.5, reply.receiveTimestamp, 0.001);
		assertEquals(t1 + 1.6, reply.transmitTimestamp, 0.001);
	}

	@Test
	public void wireFormat() {
		// 1970-01-01 00:00:00.5 UTC = 2208988800.5 s since 1900 = 0x83AA7E80 seconds, fraction 0x80000000.
		byte[] buf = new byte[48];
		NtpMessage.encodeTimestamp(buf, 40, 2208988800.5);
		assertArrayEquals(new byte[] { (byte) 0x83, (byte) 0xAA, 0x7E, (byte) 0x80, (byte) 0x80, 0, 0, 0 },
				Arrays.copyOfRange(buf, 40, 48));
		// A delta of 0 holds because 0.5 is exactly the fraction 0x80000000.
		assertEquals(2208988800.5, new NtpMessage(buf).transmitTimestamp, 0);
	}
}

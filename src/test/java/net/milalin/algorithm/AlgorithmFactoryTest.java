/*
 * Checks what AlgorithmFactory.main prints by swapping System.out for a UTF-8 buffer during the
 * call.
 */
package net.milalin.algorithm;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AlgorithmFactoryTest {

	@Test
	public void mainPrintsTheSha1Of222() throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush is on, and UTF-8 matches how the buffer is decoded afterwards.
		System.setOut(new PrintStream(bout, true, "UTF-8"));
		try {
			AlgorithmFactory.main(new String[0]);
		} finally {
			// Restored in finally so that a throwing main still leaves System.out usable for later
			// tests.
			System.setOut(out);
		}
		String printed = bout.toString("UTF-8");
		// SHA-1("222") as hex and as BASE64 (sun.misc.BASE64Encoder); "323232" is "222" in hex.
		assertTrue(printed, printed.contains("\n1c6637a8f2e1f75e06ff9984894d6bd16a3a36a9\n"));
		assertTrue(printed, printed.contains("原文字节：323232\n"));
		assertTrue(printed, printed.contains("密文：HGY3qPLh914G/5mEiU1r0Wo6Nqk=\n"));
	}
}

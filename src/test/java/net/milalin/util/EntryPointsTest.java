/*
 * Runs three program entry points and checks what they leave behind. NtpTimer runs in this JVM on
 * a daemon thread, and the test polls its state message. LocalFile and Native2Ascii run through
 * run, which starts a child JVM in a temporary directory, waits for it and fails on a nonzero
 * exit. Each test then reads the files the child wrote under that directory.
 */
package net.milalin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * The main methods of NtpTimer, LocalFile and Native2Ascii. The last two name Windows paths, which on
 * Linux are relative to the working directory, so they run as a subprocess in a directory holding them.
 */
public class EntryPointsTest {

	private static void run(File dir, String mainClass) throws Exception {
		// Uses the launcher of the running JVM, so the child runs on the same runtime as the test.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File log = File.createTempFile("main", ".log");
		// The child gets UTF-8 as its default charset and the test classpath. Its stdout and
		// stderr are merged into one temp log.
		Process p = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), mainClass)
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// waitFor returns false if the child is still running after 60 seconds, which fails the
		// test here.
		assertTrue(mainClass + " did not end", p.waitFor(60, TimeUnit.SECONDS));
		// The log text is the failure message, so a nonzero exit shows the child's output.
		assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), 0, p.exitValue());
	}

	@Test
	public void ntpTimerTakesTheOffsetOfTheNtpServer() throws Exception {
		// As MilaLin.reset starts it with the hosts of milalin.system.ntphosts; scripts/ntp serves 127.0.0.1:123.
		NtpTimer timer = new NtpTimer();
		timer.setNtpHots(new String[] { "localhost" });
		Thread thread = new Thread(timer);
		// A daemon thread does not keep the JVM from exiting once the tests are done.
		thread.setDaemon(true);
		thread.start();
		// Polls at most 100 times at 50 ms, about 5 seconds, until the state message carries an
		// offset.
		for (int i = 0; i < 100 && !timer.getStateMessage().contains("Current offset:"); i++) {
			Thread.sleep(50);
		}
		String state = timer.getStateMessage();
		assertTrue("no answer from the NTP server on localhost (scripts/ntp): " + state,
				state.matches("via:localhost,Current offset:-?\\d+"));
		// The server serves this machine's own clock.
		long offset = Long.parseLong(state.substring(state.lastIndexOf(':') + 1));
		// The server serves this machine's clock, so the offset must stay under one second.
		assertTrue(state, Math.abs(offset) < 1000);
		// getCurrentMillis must equal the local clock plus the offset, within 200 ms.
		assertEquals(System.currentTimeMillis() + offset, timer.getCurrentMillis(), 200);
	}

	@Test
	public void localFileMainZipsTheBannerDirectory() throws Exception {
		File dir = Files.createTempDirectory("localfile").toFile();
		// A child path resolves against dir, so on Linux this becomes dir/C:/temp/banner.
		File banner = new File(dir, "C:/temp/banner");
		new File(banner, "img").mkdirs();
		Files.write(new File(banner, "index.html").toPath(), "<img src=img/a.gif>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(banner, "img/a.gif").toPath(), new byte[] { 'G', 'I', 'F', 0, 1, 2 });

		run(dir, "net.milalin.util.LocalFile");

		// The zip is expected beside the banner directory, named after it.
		try (ZipFile zip = new ZipFile(new File(dir, "C:/temp/banner.zip"))) {
			List<String> names = new ArrayList<String>();
			for (ZipEntry e : Collections.list(zip.entries())) {
				names.add(e.getName());
			}
			Collections.sort(names);
			// Names are sorted because zip entry order is not checked. Directories appear as
			// entries ending in a slash, and all names are rooted at banner/.
			assertEquals("[banner/, banner/img/, banner/img/a.gif, banner/index.html]", names.toString());
			byte[] gif = new byte[6];
			// readFully fails if the entry holds fewer than the six bytes written.
			new DataInputStream(zip.getInputStream(zip.getEntry("banner/img/a.gif"))).readFully(gif);
			assertArrayEquals(new byte[] { 'G', 'I', 'F', 0, 1, 2 }, gif);
		}
	}

	@Test
	public void native2AsciiMainDecodesTheCalendarScript() throws Exception {
		Path dir = Files.createTempDirectory("native2ascii");
		// Read as gb2312: native text stays, \\u escapes become characters; the lines keep their ends.
		String zh = "// \u4e2d\u6587\r\n"
				+ "Calendar._DN = new Array(\"\\u661f\\u671f\\u65e5\", \"\\u661f\\u671f\\u4e00\");\n"
				+ "Calendar._TT[\"TODAY\"] = \"\\u4eca\\u5929\";\n";
		// On Linux the backslashes are ordinary name characters, so this is a single file directly
		// in dir.
		Files.write(dir.resolve("c:\\tekinfo\\takall\\common\\js\\calendar\\calendar_zh.js"), zh.getBytes(Charset.forName("GB2312")));

		run(dir.toFile(), "net.milalin.util.Native2Ascii");

		byte[] js = Files.readAllBytes(dir.resolve("c:\\tekinfo\\takall\\common\\js\\calendar\\calendar.js"));
		assertEquals("// \u4e2d\u6587\r\nCalendar._DN = new Array(\"\u661f\u671f\u65e5\", \"\u661f\u671f\u4e00\");\n"
				+ "Calendar._TT[\"TODAY\"] = \"\u4eca\u5929\";\n", new String(js, StandardCharsets.UTF_8));
	}
}

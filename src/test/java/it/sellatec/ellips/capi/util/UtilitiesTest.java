/*
 * Exercises assorted helpers one test at a time: SdkTest exceptions and logging, CapiProcess exit
 * codes and stop, ObjectUtils.clone, FileUtils copy, compare and delete, zip extraction, QR codes
 * with plain and AES-encrypted contents, NTP time with fallback, and the per-run statistics table.
 * Each test has its own @TempDir. The NTP test restores the system properties it sets, and the
 * logging test removes its logger, so neither leaves shared state behind.
 */
package it.sellatec.ellips.capi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import it.ralvanex.ca.utils.CapiProcess;
import it.ralvanex.ca.utils.FileUtils;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.sellatec.ellips.capi.sdk.test.SdkTest;
import it.sellatec.vol.utils.Constants;
import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticTimeInfo;
import zalmeno.statistics.util.StatisticsInfoUtils;

class UtilitiesTest {

	@TempDir
	Path dir;

	@Test
	void sdkTestRaisesItsExceptionsAndLogsAtTheConfiguredLevel() throws Exception {
		// testCapiException must throw code 1003, and testJavaException must throw a
		// NullPointerException whose message is the method's own name.
		assertEquals(1003, assertThrows(CapiException.class, SdkTest::testCapiException).getErrorCode());
		assertEquals("testJavaException", assertThrows(NullPointerException.class, SdkTest::testJavaException).getMessage());
		LoggerConfig cfg = new LoggerConfig();
		cfg.setFileAppender(dir.resolve("capi.log").toFile());
		// The pattern "%m%n" writes each message alone on its own line. DEBUG is needed so the
		// message from testDebugOnPackage reaches the file.
		EllipsLogger logger = EllipsLoggerFactory.createLogger(Constants.CAPI_LOGGER_NAME, "%m%n", LoggerLevel.DEBUG, cfg);
		try {
			SdkTest.testLoggerInfo();
			SdkTest.testDebugOnPackage();
		} finally {
			// The logger is removed in finally, so a failing SdkTest call cannot leave it
			// registered for later tests.
			EllipsLoggerFactory.removeLogger(logger);
		}
		assertEquals(List.of("_testLoggerInfo_", "_testDebugOnPackage_"), Files.readAllLines(dir.resolve("capi.log")));
	}

	@Test
	void capiProcessRunsAndStopsAProgram() {
		// Exit status 0 from /bin/true and 1 from /bin/false. A program that does not exist yields
		// -1 instead of an exception.
		assertEquals(0, new CapiProcess("/bin/true", "").startAndWait());
		assertEquals(1, new CapiProcess("/bin/false", List.of()).startAndWait());
		assertEquals(-1, new CapiProcess(dir.resolve("missing").toString(), "").startAndWait());
		// more output than a pipe holds must not block the child
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
				() -> assertEquals(0, new CapiProcess("/usr/bin/head", "-c 1000000 /dev/zero").startAndWait()));
		CapiProcess sleep = new CapiProcess("/bin/sleep", List.of("30"));
		assertTrue(sleep.start());
		// closeProcess ends the 30 s sleep early. 143 is 128 plus signal 15, the status of a child
		// ended by SIGTERM; -1 is also accepted.
		int rc = sleep.closeProcess();
		assertTrue(rc == -1 || rc == 143, "" + rc);
	}

	/**
	 * An enum constant, a boxed Character and an int array: field kinds the clone must carry
	 * across.
	 */
	static class Holder {
		java.util.concurrent.TimeUnit unit;
		Character letter;
		int[] values;
	}

	@Test
	void cloneKeepsTheFieldsItCannotCloneItself() {
		Holder original = new Holder();
		original.unit = java.util.concurrent.TimeUnit.MINUTES;
		original.letter = 'x';
		original.values = new int[] { 1, 2 };
		Holder copy = ObjectUtils.clone(original);
		assertEquals(original.unit, copy.unit);
		assertEquals(original.letter, copy.letter);
		// The arrays are compared by content, so this passes whether clone copies the array or
		// shares it.
		assertArrayEquals(original.values, copy.values);
	}

	@Test
	void fileUtilsCopyCompareEmptyAndUnzip() throws Exception {
		// Creates dir/src/a and keeps dir/src as the source root, so the tree holds a/b.txt and
		// keep.txt.
		File src = Files.createDirectories(dir.resolve("src/a")).toFile().getParentFile();
		Files.writeString(src.toPath().resolve("a/b.txt"), "abc");
		Files.writeString(src.toPath().resolve("keep.txt"), "k");
		File dst = Files.createDirectories(dir.resolve("dst")).toFile();
		// A destination that does not exist makes copyDirAll throw IOException.
		assertThrows(IOException.class, () -> FileUtils.copyDirAll(src, new File(dir.toFile(), "none")));
		FileUtils.copyDirAll(src, dst);
		File copied = new File(dst, "a/b.txt");
		assertTrue(FileUtils.contentEquals(new File(src, "a/b.txt"), copied));
		assertTrue(FileUtils.areIdenticalFile(new File(src, "a/b.txt"), copied));
		assertFalse(FileUtils.areIdenticalFile(new File(src, "keep.txt"), copied));
		// The expected value is the MD5 of the three bytes "abc" written above.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5(copied));
		assertTrue(FileUtils.isWritablePath(dst));
		assertFalse(FileUtils.isWritablePath(new File(dir.toFile(), "none")));

		Files.writeString(dst.toPath().resolve("a/update.tmp"), "");
		// Only keep.txt is in the skip list, yet the assertion expects the empty update.tmp to
		// survive too, while b.txt is deleted.
		assertTrue(FileUtils.removeDirSkip(dst, false, List.of("keep.txt")));
		assertTrue(new File(dst, "keep.txt").exists() && new File(dst, "a/update.tmp").exists() && !copied.exists());
		// The null third argument is accepted. Both the excepted file and update.tmp are still
		// there afterwards.
		FileUtils.emptyDirExcept(dst, List.of(new File(dst, "keep.txt")), null);
		assertTrue(new File(dst, "keep.txt").exists() && new File(dst, "a/update.tmp").exists());
		assertTrue(FileUtils.emptyDir(dst, false));
		// After emptyDir(dst, false), directory "a" is the only entry left in dst.
		assertEquals(List.of("a"), List.of(dst.list()));

		File zip = dir.resolve("x.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("d/x.txt"));
			zos.write("zipped".getBytes(StandardCharsets.UTF_8));
			// "../evil.txt" resolves outside the extraction directory, into dir itself.
			zos.putNextEntry(new ZipEntry("../evil.txt"));
			zos.write("evil".getBytes(StandardCharsets.UTF_8));
		}
		String out = dir.resolve("out").toString();
		// The escaping entry makes unZipIt throw. The earlier entry d/x.txt is already written,
		// and nothing lands in dir.
		assertThrows(IOException.class, () -> FileUtils.unZipIt(zip, out, EllipsLoggerFactory.getLogger("UtilitiesTest")));
		assertEquals("zipped", Files.readString(Path.of(out, "d/x.txt")));
		assertFalse(dir.resolve("evil.txt").toFile().exists());
	}

	static String decode(BufferedImage image) throws Exception {
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
	}

	@Test
	void qrCodesDecodeBackToTheirContents() throws Exception {
		// The plain code must decode back to exactly the same text.
		BufferedImage plain = QRCodeUtils.generateQRCode("https://127.0.0.1/doc?id=42", 200, 200);
		assertEquals("https://127.0.0.1/doc?id=42", decode(plain));

		// A 32-byte key filled with 0 to 31 gives AES-256; the IV is 16 bytes.
		byte[] key = new byte[32], iv = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) i;
		String text = decode(QRCodeUtils.generateQRCodeWithEncryptedContents("secret contents of the code", 250, 250, key, iv));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// The QR text is Base64 of AES/CBC/PKCS5Padding ciphertext, so decrypting with the same
		// key and IV must give back the original string.
		assertEquals("secret contents of the code", new String(aes.doFinal(Base64.decode(text)), StandardCharsets.UTF_8));
		// A 16-byte key is refused with code 1003.
		assertEquals(1003, assertThrows(CapiException.class,
				() -> QRCodeUtils.generateQRCodeWithEncryptedContents("x", 100, 100, new byte[16], iv)).getErrorCode());
	}

	@Test
	void ntpTimeComesFromTheFirstServerThatAnswers() throws Exception {
		// NTP counts seconds from 1900. Adding 2208988800, the seconds from 1900 to 1970, turns
		// Unix time 1600000000 into NTP time.
		long ntpSeconds = 1600000000L + 2208988800L;
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			Thread responder = new Thread(() -> {
				try {
					// The responder answers one request only, reusing the 48-byte request packet
					// as its reply.
					byte[] buf = new byte[48];
					DatagramPacket p = new DatagramPacket(buf, 48);
					server.receive(p);
					for (int i = 0; i < 4; i++)
						buf[40 + i] = (byte) (ntpSeconds >> (24 - 8 * i));
					buf[44] = (byte) 0x80; // fraction 0.5 s
					buf[45] = buf[46] = buf[47] = 0;
					// The reply goes back to the address the request came from.
					server.send(new DatagramPacket(buf, 48, p.getSocketAddress()));
				} catch (IOException e) {
					// socket closed by the test
				}
			});
			responder.start();
			System.setProperty("url.ntp.server.port", Integer.toString(server.getLocalPort()));
			// The property names are used exactly as NTPDateUtils reads them.
			System.setProperty("url.ntp.server.timout", "500");
			try {
				// 127.0.0.2 has nothing on the port, so it times out and the next server answers
				System.setProperty("url.ntp.server", "127.0.0.2;127.0.0.1");
				// 1600000000 s becomes 1600000000000 ms, and the fraction 0x80/256 adds 500 ms.
				assertEquals(1600000000500L, NTPDateUtils.getTimestamp());
				System.setProperty("url.ntp.server", "127.0.0.2");
				// With only the silent server, the result must be within 5000 ms of the system
				// clock.
				assertTrue(Math.abs(NTPDateUtils.getTimestamp() - System.currentTimeMillis()) < 5000, "falls back to the system clock");
			} finally {
				// The properties are cleared in finally so later tests do not inherit them.
				System.clearProperty("url.ntp.server");
				System.clearProperty("url.ntp.server.port");
				System.clearProperty("url.ntp.server.timout");
			}
		}
	}

	@Test
	void statisticsKeepOneTableOfIntervalsPerThread() throws Exception {
		StatisticsInfoUtils.start(StatisticKeyEnum.SIGN_TIME); // no table yet: ignored
		// start before initStatisticInfo creates no table.
		assertNull(StatisticsInfoUtils.getStatisticInfo());
		StatisticsInfoUtils.initStatisticInfo();
		StatisticsInfoUtils.end(StatisticKeyEnum.OCSP_CHECK_TIME); // never started: ignored
		for (int i = 0; i < 2; i++) {
			StatisticsInfoUtils.start(StatisticKeyEnum.SIGN_TIME);
			Thread.sleep(20);
			StatisticsInfoUtils.end(StatisticKeyEnum.SIGN_TIME);
		}
		// TOTAL_TIME is ended without a start, yet it is recorded and its interval spans both
		// loops, measured from initStatisticInfo.
		StatisticsInfoUtils.end(StatisticKeyEnum.TOTAL_TIME);
		// clearHeaders returns the table and drops it, so getStatisticInfo and a second
		// clearHeaders both give null.
		HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> table = StatisticsInfoUtils.clearHeaders();
		assertEquals(2, table.get(StatisticKeyEnum.SIGN_TIME).size());
		// The bounds 15 and 40 sit just under one and two 20 ms sleeps, which leaves slack for
		// timer granularity.
		assertTrue(table.get(StatisticKeyEnum.SIGN_TIME).get(1).getDiffInSec() >= 15);
		assertTrue(table.get(StatisticKeyEnum.TOTAL_TIME).get(0).getDiffInSec() >= 40);
		assertFalse(table.containsKey(StatisticKeyEnum.OCSP_CHECK_TIME));
		assertNull(StatisticsInfoUtils.getStatisticInfo());
		assertNull(StatisticsInfoUtils.clearHeaders());
	}
}

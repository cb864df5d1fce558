/*
 * Tests SKSLDsFile's DAC encryption and the two logs it writes into the folder named by
 * drm.SLTransLogDir. Each test points Config and three system properties at a temp folder and puts
 * them back afterwards. The daily transLog file is read as a 4-byte little-endian record count
 * followed by fixed 1397-byte records, and apiMonitorLog6.sc is read as a 28-byte summary. Callers
 * wait on drm.SLMonitorSyncFlag while it holds 1, which holdFlag and the concurrent test exercise.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lantatro.util.Config;

class SKSLDsFileTest {

	/**
	 * These are the three properties the code under test reads. Their earlier values go into
	 * savedProps, and restore clears those that were unset, because System.setProperty rejects a
	 * null value.
	 */
	static final String[] PROPS = { "drm.SLTransLogDir", "drm.download.method", "drm.SLMonitorSyncFlag" };
	static final Config cfg = Config.getInstance();
	final String[] savedProps = new String[PROPS.length];
	String extensions, logPath;
	@TempDir
	Path dir;
	String d;
	byte[] plain = "a document to encrypt".getBytes();

	@BeforeEach
	void set() throws Exception {
		for (int i = 0; i < PROPS.length; i++)
			savedProps[i] = System.getProperty(PROPS[i]);
		extensions = cfg.getString("SupportExtension", "");
		logPath = cfg.getString("LogPath", "./log/");
		d = dir + "/";
		// Only txt is supported, so b.xyz takes the unsupported path, which returns -71 and copies
		// the file.
		cfg.setValue("SupportExtension", "txt");
		cfg.setValue("LogPath", d + "log");
		Files.createDirectories(dir.resolve("logs"));
		System.setProperty("drm.SLTransLogDir", d + "logs/");
		System.setProperty("drm.download.method", "normal");
		System.setProperty("drm.SLMonitorSyncFlag", "0");
		Files.write(dir.resolve("a.txt"), plain);
		Files.write(dir.resolve("b.xyz"), plain);
	}

	@AfterEach
	void restore() {
		for (int i = 0; i < PROPS.length; i++)
			if (savedProps[i] == null)
				System.clearProperty(PROPS[i]);
			else
				System.setProperty(PROPS[i], savedProps[i]);
		cfg.setValue("SupportExtension", extensions);
		cfg.setValue("LogPath", logPath);
	}

	/**
	 * Reads a little-endian int: bytes 06 00 00 00 at o give 6.
	 */
	static int le(byte[] b, int o) {
		return (b[o] & 255) | (b[o + 1] & 255) << 8 | (b[o + 2] & 255) << 16 | (b[o + 3] & 255) << 24;
	}

	@Test
	void encryptsForUsersAndGroupsAndLogsEachOutcome() throws Exception {
		String dac = HMCSLDsFileTest.issue(dir, "DAC", "user01", "User One", "group01", "Group One");
		SKSLDsFile sk = new SKSLDsFile();
		// The list starts empty, and the user and group added next are the two the key file holds;
		// each later decrypt uses one of them.
		sk.SKSLDsInitDAC();
		assertEquals(0, sk.SKSLDsAddUserDAC("user01", "011100110", 0, 0, 0));
		assertEquals(0, sk.SKSLDsAddGroupDAC("group01", "011100110", 0, 0, 0));
		assertEquals(0, sk.SKSLDsEncFileDAC(dac, d + "a.txt", d + "a.sk", "login1", 1));
		// While the flag is held, the next call must wait for the helper thread to free it; the
		// flag reading 0 afterwards shows the call left it free.
		holdFlag();
		assertEquals(0, sk.SKSLDsEncFileDAC(dac, d + "a.txt", d + "a.sk2", "login2", 1, "System B", 6));
		assertEquals("0", System.getProperty("drm.SLMonitorSyncFlag"));
		// A missing key file makes the call fail, and its code is kept to check the error field of
		// the third record.
		int failed = sk.SKSLDsEncFileDAC(d + "none.sc", d + "a.txt", d + "a.sk3", "login3", 1, "System C", 6);
		assertNotEquals(0, failed);
		holdFlag();
		// Unsupported extension: the call returns -71 and the output is a byte copy of the input,
		// yet the record below still logs code 120.
		assertEquals(-71, sk.SKSLDsEncFileDAC(dac, d + "b.xyz", d + "b.sk", "login4", 1, "System D", 6));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("b.sk")));
		assertEquals(0, sk.SKCreateDecryptFileDAC(dac, "user01", d + "a.sk", d + "a.out"));
		assertEquals(0, sk.SKCreateDecryptFileDAC(dac, "group01", d + "a.sk2", d + "a2.out"));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("a.out")));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("a2.out")));

		// Only the three calls given 6 as last argument reach this file. It holds 6 at offset 0,
		// today's date as eight ASCII digits at 4, 3 at offset 20 and 1 at offset 24; exactly one
		// of those three calls failed.
		byte[] monitor = Files.readAllBytes(dir.resolve("logs/apiMonitorLog6.sc"));
		assertEquals(28, monitor.length);
		assertEquals(6, le(monitor, 0));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), new String(monitor, 4, 8));
		assertEquals(3, le(monitor, 20));
		assertEquals(1, le(monitor, 24));
		byte[] log = Files.readAllBytes(dir.resolve("logs/transLog" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"));
		// After the 4-byte count come four records of 4+20+21+522+522+257+51 = 1397 bytes, one per
		// call, the failed call included.
		assertEquals(4 + 4 * 1397, log.length);
		assertEquals(4, le(log, 0));
		// Successful calls log 120 with an empty error field, and the failed call logs 121 with
		// its return code. The first call, made without the last two arguments, leaves the system
		// name empty.
		String[][] expected = { { "120", "login1", "a.sk", "a.txt", "", "" },
				{ "120", "login2", "a.sk2", "a.txt", "", "System B" },
				{ "121", "login3", "a.sk3", "a.txt", String.valueOf(failed), "System C" },
				{ "120", "login4", "b.sk", "b.xyz", "", "System D" } };
		for (int r = 0, o = 4; r < 4; r++, o += 1397) {
			assertEquals(expected[r][0], HMCSLDsFileTest.field(log, o, 4, "US-ASCII"));
			assertEquals(19, HMCSLDsFileTest.field(log, o + 4, 20, "US-ASCII").length());
			assertEquals(expected[r][1], HMCSLDsFileTest.field(log, o + 24, 21, "US-ASCII"));
			assertEquals(d + expected[r][2], HMCSLDsFileTest.field(log, o + 45, 522, "UTF-16LE"));
			assertEquals(d + expected[r][3], HMCSLDsFileTest.field(log, o + 567, 522, "UTF-16LE"));
			assertEquals(expected[r][4], HMCSLDsFileTest.field(log, o + 1089, 257, "US-ASCII"));
			assertEquals(expected[r][5], HMCSLDsFileTest.field(log, o + 1346, 51, "US-ASCII"));
		}
	}

	/** another caller holds the sync flag for 0.5 s: the next call waits for it, then logs */
	static void holdFlag() {
		System.setProperty("drm.SLMonitorSyncFlag", "1");
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			System.setProperty("drm.SLMonitorSyncFlag", "0");
		}).start();
	}

	@Test
	void bypassAndMissingPropertiesWriteNoLog() throws Exception {
		SKSLDsFile sk = new SKSLDsFile();
		System.setProperty("drm.download.method", "bypass");
		// Bypass mode returns -103 and writes a plain copy, even though none.sc does not exist.
		assertEquals(-103, sk.SKSLDsEncFileDAC(d + "none.sc", d + "a.txt", d + "a.byp", "login", 1));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("a.byp")));
		System.clearProperty("drm.download.method");
		// When a required property is unset, the call gives -101, writes no output file and adds
		// nothing to the log folder. The properties are cleared one at a time, so each call has
		// exactly one missing.
		assertEquals(-101, sk.SKSLDsEncFileDAC(d + "none.sc", d + "a.txt", d + "a.1", "login", 1));
		System.setProperty("drm.download.method", "normal");
		System.clearProperty("drm.SLTransLogDir");
		assertEquals(-101, sk.SKSLDsEncFileDAC(d + "none.sc", d + "a.txt", d + "a.2", "login", 1));
		System.setProperty("drm.SLTransLogDir", d + "logs/");
		System.clearProperty("drm.SLMonitorSyncFlag");
		assertEquals(-101, sk.SKSLDsEncFileDAC(d + "none.sc", d + "b.xyz", d + "b.3", "login", 1));
		assertFalse(Files.exists(dir.resolve("a.1")) || Files.exists(dir.resolve("a.2")));
		assertEquals(0, dir.resolve("logs").toFile().list().length);
	}

	@Test
	void aLoginWiderThanItsFieldLeavesTheDailyLogWhole() throws Exception {
		SKSLDsFile sk = new SKSLDsFile();
		for (String login : new String[] { "login1", "first.last@example.com", "login3" })
			sk.SKSLDsEncFileDAC("", d + "b.xyz", d + login, login, 1, "", 6);
		byte[] log = Files.readAllBytes(dir.resolve("logs/transLog" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"));
		// Only two records are written: the wide login is left out, the count agrees with the
		// records, and login3 sits in the second slot at 4 + 1397 + 24.
		assertEquals(4 + 2 * 1397, log.length);
		assertEquals(2, le(log, 0));
		assertEquals("login3", HMCSLDsFileTest.field(log, 4 + 1397 + 24, 21, "US-ASCII"));
	}

	@Test
	void callsThatFindTheFlagFreeAtOnceLogInTurn() throws Exception {
		Properties props = System.getProperties();
		int[] repeated = new int[1];
		// reading the flag takes 50 ms, so calls that start together all find it free; taken and
		// freed in turn, it is never set to the value it holds
		Properties slow = new Properties() {
			@Override
			public String getProperty(String key) {
				String value = super.getProperty(key);
				try {
					Thread.sleep(PROPS[2].equals(key) ? 50 : 0);
				} catch (InterruptedException e) {
				}
				return value;
			}

			@Override
			public synchronized Object put(Object key, Object value) {
				Object old = super.put(key, value);
				// Counts any put that stores the value the flag already holds, such as setting 1
				// while another call holds it.
				repeated[0] += PROPS[2].equals(key) && value.equals(old) ? 1 : 0;
				return old;
			}
		};
		slow.putAll(props);
		System.setProperties(slow);
		Thread[] calls = new Thread[8];
		try {
			for (int i = 0; i < calls.length; i++) {
				String n = String.valueOf(i);
				calls[i] = new Thread(() -> new SKSLDsFile().SKSLDsEncFileDAC("", d + "b.xyz", d + n, n, 1, "", 6));
				calls[i].start();
			}
			for (Thread t : calls)
				t.join();
		} finally {
			System.setProperties(props);
		}
		assertEquals(0, repeated[0]);
		// All eight calls reach the monitor summary, so its count at offset 20 is 8.
		assertEquals(8, le(Files.readAllBytes(dir.resolve("logs/apiMonitorLog6.sc")), 20));
	}
}

/*
 * Encrypts a MAC and a DAC document with AES and decrypts them through HMCSLDsFile, which appends
 * one fixed-size record per attempt to a daily file under TransLogPath. It then reads that file
 * back field by field. The settings the test changes are saved before each test and written back
 * after it, because Config is one shared instance.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lantatro.util.Config;


class HMCSLDsFileTest {

	/** the settings the test's file sets, with the value each reader takes when unset */
	static final String[][] KEYS = { { "Algorithm", "AES" }, { "KeyAlgorithm", "AES" }, { "SupportExtension", "" },
			{ "LogPath", "./log/" }, { "TransLogPath", "" }, { "LogFilter", "ERROR;WARNING;INFO" } };
	static final Config cfg = Config.getInstance();
	final String[] saved = new String[KEYS.length];
	{
		for (int i = 0; i < KEYS.length; i++)
			saved[i] = cfg.getString(KEYS[i][0], KEYS[i][1]);
	}

	@AfterEach
	void restore() {
		for (int i = 0; i < KEYS.length; i++)
			cfg.setValue(KEYS[i][0], saved[i]);
	}

	/** issues a key file of the type with the keys (id, name, ...) in a folder of its own */
	static String issue(Path dir, String type, String... keys) throws Exception {
		Files.createDirectories(dir.resolve(type));
		List<String> args = new ArrayList<>(Arrays.asList("-type", type, "-cipher", "AES", "-server", "SRV-0001", "Test Server"));
		for (int i = 0; i < keys.length; i += 2)
			args.addAll(Arrays.asList("-key", keys[i], keys[i + 1]));
		return KeyFiles.issue(dir.resolve(type).toFile(), "key.sc", args.toArray(new String[0]));
	}

	/**
	 * Cuts a fixed-width field at its first NUL, which treats the field as zero-padded text.
	 */
	static String field(byte[] b, int off, int len, String charset) throws Exception {
		String s = new String(b, off, len, charset);
		return s.indexOf('\0') < 0 ? s : s.substring(0, s.indexOf('\0'));
	}

	@Test
	void decryptsAndAppendsOneRecordPerAttemptUnderTransLogPath(@TempDir Path dir) throws Exception {
		String mac = issue(dir, "MAC", "cat01", "Category 1"), dac = issue(dir, "DAC", "user01", "User One");
		String d = dir + "/", settings = d + "lantatro.properties";
		Files.write(dir.resolve("lantatro.properties"), ("Algorithm=AES\nSupportExtension=txt\nLogPath=" + d
				+ "log\nLogFilter=ERROR;WARNING;INFO\nTransLogPath=" + d + "trans\n").getBytes());
		byte[] plain = "a document to log".getBytes();
		Files.write(dir.resolve("a.txt"), plain);
		SLDsFile enc = new SLDsFile();
		enc.SettingPathForProperty(settings);
		assertEquals(0, enc.DSAPIEncFileV2(mac, "cat01", "Category 1", "System", d + "a.txt", d + "a.mac", 1));
		enc.SLDsInitDAC();
		assertEquals(0, enc.SLDsAddUserDAC("user01", "011100110", "", 0, 0));
		assertEquals(0, enc.SLDsEncFileDACV2(dac, "System", d + "a.txt", d + "a.dac", 1));

		HMCSLDsFile hm = new HMCSLDsFile();
		hm.SettingPathForProperty(settings);
		assertEquals(0, hm.CreateDecryptFile(mac, "cat01", d + "a.mac", d + "mac.out", "Place A", "login1"));
		assertEquals(0, hm.CreateDecryptFileDAC(dac, "user01", d + "a.dac", d + "dac.out", "Place B", "login2"));
		int failed = hm.CreateDecryptFileDAC(dac, "user02", d + "a.dac", d + "bad.out", "Place C", "login3");
		assertNotEquals(0, failed);
		// no record: a login id wider than its 21-byte field, or no TransLogPath
		assertEquals(0, hm.CreateDecryptFile(mac, "cat01", d + "a.mac", d + "mac2.out", "Place D", "login-id-of-22-bytes!!"));
		// With TransLogPath cleared, this decrypt must still succeed but must add no record.
		cfg.setValue("TransLogPath", "");
		assertEquals(0, hm.CreateDecryptFile(mac, "cat01", d + "a.mac", d + "mac3.out", "Place E", "login5"));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("mac.out")));
		assertArrayEquals(plain, Files.readAllBytes(dir.resolve("dac.out")));

		// Exactly one log file may exist, named after today's date.
		Path[] logs = Files.list(dir.resolve("trans")).toArray(Path[]::new);
		assertEquals(Arrays.asList(dir.resolve("trans/transLog" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".sc")),
				Arrays.asList(logs));
		byte[] log = Files.readAllBytes(logs[0]);
		// A 4-byte record count followed by three 1397-byte records. The two skipped attempts add
		// nothing.
		assertEquals(4 + 3 * 1397, log.length);
		// The count is read low byte first. Bytes are signed, but a count of 3 fits in the first
		// byte.
		assertEquals(3, log[0] + (log[1] << 8) + (log[2] << 16) + (log[3] << 24));
		// The successful decrypts log "123" with result 0, and the failed one logs "124" with its
		// nonzero return code.
		String[][] expected = { { "123", "login1", "mac.out", "a.mac", "0", "Place A" },
				{ "123", "login2", "dac.out", "a.dac", "0", "Place B" },
				{ "124", "login3", "bad.out", "a.dac", String.valueOf(failed), "Place C" } };
		// Field widths 4+20+21+522+522+257+51 add up to 1397. The two paths are UTF-16LE and the
		// rest are ASCII.
		for (int r = 0, o = 4; r < 3; r++, o += 1397) {
			assertEquals(expected[r][0], field(log, o, 4, "US-ASCII"));
			assertEquals(19, field(log, o + 4, 20, "US-ASCII").length());
			assertEquals(expected[r][1], field(log, o + 24, 21, "US-ASCII"));
			assertEquals(d + expected[r][2], field(log, o + 45, 522, "UTF-16LE"));
			assertEquals(d + expected[r][3], field(log, o + 567, 522, "UTF-16LE"));
			assertEquals(expected[r][4], field(log, o + 1089, 257, "US-ASCII"));
			assertEquals(expected[r][5], field(log, o + 1346, 51, "US-ASCII"));
		}
	}
}

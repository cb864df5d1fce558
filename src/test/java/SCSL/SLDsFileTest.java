/*
 * Runs the SLDsFile encrypt, decrypt and header-rewrite jobs end to end. Every test encrypts the
 * same 2063 random bytes with key files issued once into a shared temp folder, and expects
 * decryption to give them back byte for byte. Switches set through setProperty and SLDsEnvSet
 * outlast the call, so settingsBack restores them after each test. The DAC and grade lists built
 * by SLDsInitDAC, SLDsInitGrade and the add calls are used by the encrypt call that follows. The
 * remaining tests cover cache waiting, auth-info checks, extension and bypass handling, and the
 * numeric error codes.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lantatro.crypto3.Base64Codec;
import com.lantatro.crypto3.Cipher;
import com.lantatro.document.EncryptedDocument;
import com.lantatro.util.Util;

/** The SLDsFile jobs with block-format key files from the key-server stand-in (MAC, DAC, Grade, AES). */
class SLDsFileTest {
	@TempDir
	static File dir;
	/**
	 * dac2 comes from a second server id, SRV-2, and holds only ouser; the other three share
	 * SRV-1.
	 */
	static String mac, dac, grade, dac2, src;
	static byte[] plain;
	final SLDsFile f = new SLDsFile();

	@BeforeAll
	static void keyFilesAndSource() throws Exception {
		mac = KeyFiles.issue(dir, "mac.sc", "-type", "MAC", "-cipher", "AES", "-server", "SRV-1", "Server 1", "-key", "cat01", "Category 1");
		dac = KeyFiles.issue(dir, "dac.sc", "-type", "DAC", "-cipher", "AES", "-server", "SRV-1", "Server 1", "-key", "user01", "User One",
				"-key", "group01", "Group One");
		grade = KeyFiles.issue(dir, "grade.sc", "-type", "Grade", "-cipher", "AES", "-server", "SRV-1", "Server 1", "-key", "grade01",
				"Grade One", "CUR_USER", "acc01", "0011111111", "0011111111");
		dac2 = KeyFiles.issue(dir, "dac2.sc", "-type", "DAC", "-cipher", "AES", "-server", "SRV-2", "Server 2", "-key", "ouser", "Other");
		// 2063 = 128 × 16 + 15, so the data does not end on a 16-byte boundary. The fixed seed
		// makes the bytes the same on every run.
		plain = new byte[2063];
		new Random(1).nextBytes(plain);
		src = path("src.txt");
		Files.write(new File(src).toPath(), plain);
		File props = new File(dir, "lantatro.properties");
		// txt is the only supported extension, so b.xyz in the last test is unsupported.
		// Backslashes are turned into forward slashes in the LogPath value.
		Files.write(props.toPath(), ("SupportExtension=txt\nLogPath=" + new File(dir, "log").getPath().replace('\\', '/')).getBytes());
		new SLDsFile().SettingPathForProperty(props.getPath());
	}

	@AfterEach
	void settingsBack() {
		// Turns off the switches a test may have set, so the tests do not depend on their order.
		// SLDsEnvSet(1) undoes the SLDsEnvSet(0) of the extension test.
		f.setProperty("UseCache", 0);
		f.setProperty("BypassMode", 0);
		f.setProperty("useAuthInfo", 0);
		f.SLDsEnvSet(1);
	}

	static String path(String name) {
		return new File(dir, name).getPath();
	}

	static void assertDecrypts(int ret, String enc) throws Exception {
		assertEquals(0, ret);
		assertArrayEquals(plain, Files.readAllBytes(new File(enc).toPath()), enc);
	}

	@Test
	void macJobs() throws Exception {
		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "Category 1", "Sys", src, path("m1.txt"), 1));
		assertEquals(0, f.CreateEncryptFile(mac, "cat01", "Category 1", src, path("m2.txt"), 1));
		assertEquals(0, f.DSSimpleEncFile(mac, "cat01", "Category 1", src, path("m3.txt"), 1));
		assertEquals(0, f.DSSimpleEncFileV2(mac, "cat01", "Category 1", "Sys", src, path("m4.txt"), 1));
		assertEquals(0, f.DSAPIEncFileV2AddExpireDate(mac, "cat01", "Category 1", "Sys", src, path("m5.txt"), "20301231", "1", 1));
		for (int i = 1; i <= 5; i++) {
			assertFalse(new String(Files.readAllBytes(new File(path("m" + i + ".txt")).toPath())).contains(new String(plain)));
			assertDecrypts(f.CreateDecryptFile(mac, "cat01", path("m" + i + ".txt"), path("m" + i + ".dec")), path("m" + i + ".dec"));
		}
		try (InputStream in = new FileInputStream(path("m1.txt"))) {
			assertDecrypts(f.CreateDecryptFile(mac, "cat01", in, path("m1s.dec")), path("m1s.dec"));
		}
	}

	@Test
	void dacJobs() throws Exception {
		// SLDsInitDAC empties the list. The four adds use the string-expiry, int and empty-expiry
		// overloads; user02 and group02 are not in the key file, yet adding them still returns 0.
		f.SLDsInitDAC();
		assertEquals(0, f.SLDsAddUserDAC("user01", "011100110", "20301231", 3, 4));
		assertEquals(0, f.SLDsAddGroupDAC("group01", "011100110", 30, 0, 0));
		assertEquals(0, f.SLDsAddUserDAC("user02", "111100110", 5, 0, 0));
		assertEquals(0, f.SLDsAddGroupDAC("group02", "011100110", "", 0, 0));
		assertEquals(0, f.SLDsEncFileDAC(dac, src, path("d1.txt"), 1));
		assertEquals(0, f.SLDsEncFileDACV2(dac, "Sys", src, path("d2.txt"), 1));
		assertEquals(0, f.SLDsEncFileDACV2AddCreator(dac, "creator", "Sys", "g1;g2", src, path("d3.txt"), 1));
		assertEquals(0, f.SLDsEncFileDACV3(dac, "Sys", "kind", "grade", "extra", src, path("d4.txt"), 0, 1));
		assertEquals(0, f.DSSimpleEncFileDAC(dac, src, path("d5.txt"), 1));
		assertEquals(0, f.DSSimpleEncFileDACV2(dac, "Sys", src, path("d6.txt"), 1));
		for (int i = 1; i <= 6; i++) {
			// Even files are decrypted as user01 and odd ones as group01, so d1, d3 and d5 are
			// checked with group01 and d2, d4 and d6 with user01.
			assertDecrypts(f.CreateDecryptFileDAC(dac, i % 2 == 0 ? "user01" : "group01", path("d" + i + ".txt"), path("d" + i + ".dec")),
					path("d" + i + ".dec"));
		}
		try (InputStream in = new FileInputStream(path("d1.txt"))) {
			assertDecrypts(f.CreateDecryptFileDAC(dac, "user01", in, path("d1s.dec")), path("d1s.dec"));
		}
		// a user of a second key file, found in the folder by its server id
		f.SLDsInitDAC();
		// The CL variant takes the server id first. d7 is encrypted with dac, yet it opens with
		// dac2 for ouser and with dac for user01, so one file carries entries from two key files.
		assertEquals(0, f.SLDsAddUserDACCL("SRV-2", "ouser", "011100110", "", 0, 0));
		assertEquals(0, f.SLDsAddUserDAC("user01", "011100110", 0, 0, 0));
		assertEquals(0, f.SLDsEncFileDACV2(dac, "Sys", src, path("d7.txt"), 1));
		assertDecrypts(f.CreateDecryptFileDAC(dac2, "ouser", path("d7.txt"), path("d7a.dec")), path("d7a.dec"));
		assertDecrypts(f.CreateDecryptFileDAC(dac, "user01", path("d7.txt"), path("d7b.dec")), path("d7b.dec"));
	}

	@Test
	void gradeJobs() throws Exception {
		f.SLDsInitGrade();
		assertEquals(0, f.DSSLDocuGradeEnc(grade, "Sys", "none", "grade01", "LOGIN", "g1;g2;", "none", src, path("g1.txt"), 0, 1));
		assertEquals(0, f.DSSLDocuGradeEncAddCreator(grade, "Sys", "none", "grade01", "LOGIN", "g1;", "none", src, path("g2.txt"),
				"user01", "g1;g2", dac, 0, 1));
		// g2 is made with no grade user added, and g3 after user01 is added with rights. Both name
		// user01 as creator together with the DAC key file, and each also opens with the grade key
		// file and grade01.
		assertEquals(0, f.SLDsAddUserGrade("user01", "011100110", "", 0, 0));
		assertEquals(0, f.DSSLDocuGradeEncAddCreator(grade, "Sys", "none", "grade01", "LOGIN", "g1;", "none", src, path("g3.txt"),
				"user01", "g1;g2", dac, "011100110", "011100110", 0, 0, 0, 0, 0, 0, 0, 1));
		for (int i = 1; i <= 3; i++) {
			assertDecrypts(f.CreateDecryptFile(grade, "grade01", path("g" + i + ".txt"), path("g" + i + ".dec")), path("g" + i + ".dec"));
		}
		// the creator reads it with the DAC key file
		assertDecrypts(f.CreateDecryptFileDAC(dac, "user01", path("g2.txt"), path("g2c.dec")), path("g2c.dec"));
		assertDecrypts(f.CreateDecryptFileDAC(dac, "user01", path("g3.txt"), path("g3c.dec")), path("g3c.dec"));
	}

	static int sourceSize(String enc) throws Exception {
		// Reads the int stored under header item 5010 of an encrypted document; the tests expect
		// it to equal the plain source length.
		return Util.getInstance().bytesToInt(new EncryptedDocument(enc).getData(5010), 0);
	}

	@Test
	void encryptedSourceIsEncryptedAgainOrCopied() throws Exception {
		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "Category 1", "Sys", src, path("e1.txt"), 1));
		// Encrypting an already encrypted file with last argument 1 gives a file that one
		// decryption turns back into the plain bytes, and its item 5010 is 2063.
		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "Category 1", "Sys", path("e1.txt"), path("e2.txt"), 1));
		assertDecrypts(f.CreateDecryptFile(mac, "cat01", path("e2.txt"), path("e2.dec")), path("e2.dec"));
		assertEquals(plain.length, sourceSize(path("e2.txt")));
		// the DAC and Grade headers keep the size of the plain source too
		f.SLDsInitDAC();
		f.SLDsAddUserDAC("user01", "011100110", 0, 0, 0);
		assertEquals(0, f.SLDsEncFileDACV2(dac, "Sys", src, path("e4.txt"), 1));
		assertEquals(0, f.SLDsEncFileDACV2(dac, "Sys", path("e4.txt"), path("e5.txt"), 1));
		assertEquals(plain.length, sourceSize(path("e5.txt")));
		f.SLDsInitGrade();
		assertEquals(0, f.DSSLDocuGradeEnc(grade, "Sys", "none", "grade01", "LOGIN", "g1;", "none", src, path("e6.txt"), 0, 1));
		assertEquals(0, f.DSSLDocuGradeEnc(grade, "Sys", "none", "grade01", "LOGIN", "g1;", "none", path("e6.txt"), path("e7.txt"), 0, 1));
		assertEquals(plain.length, sourceSize(path("e7.txt")));
		// With last argument 0, an encrypted source is copied byte for byte instead.
		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "Category 1", "Sys", path("e1.txt"), path("e3.txt"), 0));
		assertArrayEquals(Files.readAllBytes(new File(path("e1.txt")).toPath()), Files.readAllBytes(new File(path("e3.txt")).toPath()));
	}

	@Test
	void headerIsRewrittenForAnotherKeyFile() throws Exception {
		// The same content goes from MAC to DAC, back to MAC, then to grade, and each output
		// decrypts with the new key file and key id. A plain source given to the MAC rewrite
		// returns -36.
		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "Category 1", "Sys", src, path("r1.txt"), 1));
		f.SLDsInitDAC();
		f.SLDsAddUserDAC("user01", "011100110", 0, 0, 0);
		assertEquals(0, f.DSReEncFileDAC(dac, path("r1.txt"), path("r2.txt")));
		assertDecrypts(f.CreateDecryptFileDAC(dac, "user01", path("r2.txt"), path("r2.dec")), path("r2.dec"));
		assertEquals(0, f.DSReEncFileMAC(mac, path("r2.txt"), path("r3.txt"), "cat01", "Category 1"));
		assertDecrypts(f.CreateDecryptFile(mac, "cat01", path("r3.txt"), path("r3.dec")), path("r3.dec"));
		assertEquals(0, f.DSReEncFileGrade(grade, path("r3.txt"), path("r4.txt"), "grade01", "LOGIN", "g1;"));
		assertDecrypts(f.CreateDecryptFile(grade, "grade01", path("r4.txt"), path("r4.dec")), path("r4.dec"));
		assertEquals(-36, f.DSReEncFileMAC(mac, src, path("r5.txt"), "cat01", "Category 1"));
	}

	@Test
	void cacheFileIsUsedWhenComplete() throws Exception {
		// With UseCache 1, an existing output file is checked rather than rewritten, and an
		// incomplete one is waited on for a number of rounds set by nMaxLoopCache.
		f.setProperty("UseCache", 1);
		f.setProperty("nMaxLoopCache", 2);
		File cache = new File(path("c1.txt"));
		assertEquals(0, f.CreateEncryptFile(mac, "cat01", "Category 1", src, cache.getPath(), 1));
		long made = cache.lastModified();
		byte[] first = Files.readAllBytes(cache.toPath());
		// A complete cache file is reused, keeping the same bytes and the same modification time
		// after the second call.
		assertEquals(0, f.CreateEncryptFile(mac, "cat01", "Category 1", src, cache.getPath(), 1));
		assertArrayEquals(first, Files.readAllBytes(cache.toPath()));
		assertEquals(made, cache.lastModified());
		// a cache file still being written is waited for and used once it has grown
		f.setProperty("nMaxLoopCache", 50);
		// The 10-byte file is smaller than the 2063-byte source. The writer thread replaces it
		// after 300 ms, and with 50 rounds the call waits long enough to see it grown and return
		// 0.
		Files.write(cache.toPath(), new byte[10]);
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(300);
				Files.write(cache.toPath(), first);
			} catch (Exception e) {
			}
		});
		writer.start();
		assertEquals(0, f.CreateEncryptFile(mac, "cat01", "Category 1", src, cache.getPath(), 1));
		assertTrue(cache.length() >= plain.length);
		writer.join();
		assertDecrypts(f.CreateDecryptFile(mac, "cat01", cache.getPath(), path("c0.dec")), path("c0.dec"));
		// one that stays smaller than the source is waited for, then removed, and no output is -31
		f.setProperty("nMaxLoopCache", 2);
		Files.write(cache.toPath(), new byte[10]);
		assertEquals(-31, f.CreateEncryptFile(mac, "cat01", "Category 1", src, cache.getPath(), 1));
		assertFalse(cache.exists());
		f.setProperty("UseCache", 0);
		assertEquals(0, f.CreateEncryptFile(mac, "cat01", "Category 1", src, cache.getPath(), 1));
		assertDecrypts(f.CreateDecryptFile(mac, "cat01", cache.getPath(), path("c1.dec")), path("c1.dec"));
	}

	/** The authInfo of the document: its authHash, encrypted with the header key placeholder. */
	static String authInfo(String doc, int change) throws Exception {
		// Copies the 20 bytes of item 5101 into a 48-byte buffer whose last 28 bytes stay zero,
		// and adds change to the first byte so that a nonzero change gives a mismatching value. It
		// then runs the 48 bytes through an AES cipher and Base64-encodes the result; with change
		// 0 the decrypt call accepts it.
		byte[] auth = new byte[48];
		System.arraycopy(new EncryptedDocument(doc).getData(5101), 0, auth, 0, 20);
		auth[0] += change;
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(0, new byte[16]);
		return new String(Base64Codec.encode(cipher.update(auth), 0, 48));
	}

	@Test
	void authInfoIsChecked() throws Exception {
		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "Category 1", "Sys", src, path("a1.txt"), 1));
		String good = authInfo(path("a1.txt"), 0);
		String wrong = authInfo(path("a1.txt"), 1);
		f.setProperty("useAuthInfo", 1);
		// With useAuthInfo 1, a wrong auth string gives 2010 and a null one gives 2000; only the
		// matching string lets the decrypt through.
		assertEquals(2010, f.CreateDecryptFile(mac, "cat01", path("a1.txt"), path("a1.dec"), wrong));
		assertEquals(2000, f.CreateDecryptFile(mac, "cat01", path("a1.txt"), path("a1.dec"), (String) null));
		assertDecrypts(f.CreateDecryptFile(mac, "cat01", path("a1.txt"), path("a1.dec"), good), path("a1.dec"));

		// a grade document whose grade is excluded from decryption
		assertEquals(0, f.DSSLDocuGradeEnc(grade, "Sys", "none", "grade01", "LOGIN", "g1;", "none", src, path("a2.txt"), 0, 1));
		// A grade id in this semicolon list, even after a space, makes the decrypt return 6000.
		// The finally empties the list so that a failed assertion cannot leave it set for later
		// tests.
		f.setProperty("ExceptDecryptGradeID", "other; grade01");
		try {
			assertEquals(6000, f.CreateDecryptFile(grade, "grade01", path("a2.txt"), path("a2.dec"), authInfo(path("a2.txt"), 0)));
		} finally {
			f.setProperty("ExceptDecryptGradeID", "");
		}
		assertDecrypts(f.CreateDecryptFile(grade, "grade01", path("a2.txt"), path("a2.dec"), authInfo(path("a2.txt"), 0)), path("a2.dec"));
	}

	@Test
	void unsupportedExtensionBypassAndErrors() throws Exception {
		File xyz = new File(path("b.xyz"));
		Files.write(xyz.toPath(), plain);
		assertEquals(1, f.DSIsSupportFile(src));
		assertEquals(0, f.DSIsSupportFile(xyz.getPath()));
		// An unsupported extension gives -71 and a plain copy; after SLDsEnvSet(0) the same file
		// is encrypted and decrypts back.
		assertEquals(-71, f.DSAPIEncFileV2(mac, "cat01", "C", "Sys", xyz.getPath(), path("x1.txt"), 1));
		assertArrayEquals(plain, Files.readAllBytes(new File(path("x1.txt")).toPath()));
		f.SLDsEnvSet(0);
		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "C", "Sys", xyz.getPath(), path("x2.txt"), 1));
		assertDecrypts(f.CreateDecryptFile(mac, "cat01", path("x2.txt"), path("x2.dec")), path("x2.dec"));
		f.setProperty("BypassMode", 1);
		// BypassMode 1 returns -81 and writes a plain copy, even for a supported source.
		assertEquals(-81, f.DSAPIEncFileV2(mac, "cat01", "C", "Sys", src, path("x3.txt"), 1));
		assertArrayEquals(plain, Files.readAllBytes(new File(path("x3.txt")).toPath()));
		f.setProperty("BypassMode", 0);

		File empty = new File(path("empty.txt"));
		assertTrue(empty.createNewFile());
		// Source errors: a null source gives 2000, an output equal to the source 2002, a missing
		// source 1000, and an empty source 1001.
		assertEquals(2000, f.DSAPIEncFileV2(mac, "cat01", "C", "Sys", null, path("e.txt"), 1));
		assertEquals(2002, f.DSAPIEncFileV2(mac, "cat01", "C", "Sys", src, src, 1));
		assertEquals(1000, f.DSAPIEncFileV2(mac, "cat01", "C", "Sys", path("none.txt"), path("e.txt"), 1));
		assertEquals(1001, f.DSAPIEncFileV2(mac, "cat01", "C", "Sys", empty.getPath(), path("e.txt"), 1));
		// A DAC key file gives 3012 to the MAC call and 3013 to the grade call. A grade id absent
		// from the grade key file gives 3001.
		assertEquals(3012, f.DSAPIEncFileV2(dac, "user01", "C", "Sys", src, path("e.txt"), 1));
		assertEquals(3013, f.DSSLDocuGradeEnc(dac, "Sys", "none", "grade01", "LOGIN", "g1;", "none", src, path("e.txt"), 0, 1));
		assertEquals(3001, f.DSSLDocuGradeEnc(grade, "Sys", "none", "nograde", "LOGIN", "g1;", "none", src, path("e.txt"), 0, 1));
		f.SLDsInitDAC();
		// An empty DAC list gives -72. The rights string 9999 and a four-character expiry each
		// give 2001, while an id missing from the key file is accepted when added.
		assertEquals(-72, f.SLDsEncFileDACV2(dac, "Sys", src, path("e.txt"), 1));
		assertEquals(2001, f.SLDsAddUserDAC("user01", "9999", "", 0, 0));
		assertEquals(2001, f.SLDsAddUserDAC("user01", "011100110", "2030", 0, 0));
		assertEquals(0, f.SLDsAddUserDAC("nouser", "011100110", 0, 0, 0));
		// With nouser in the list, a MAC key file gives 3011 and the DAC key file gives 3001.
		assertEquals(3011, f.SLDsEncFileDACV2(mac, "Sys", src, path("e.txt"), 1));
		assertEquals(3001, f.SLDsEncFileDACV2(dac, "Sys", src, path("e.txt"), 1));
		// Decrypting a plain file returns -36, yet the source is still written unchanged to the
		// output.
		assertEquals(-36, f.CreateDecryptFile(mac, "cat01", src, path("plain.dec")));
		assertArrayEquals(plain, Files.readAllBytes(new File(path("plain.dec")).toPath()));
	}
}

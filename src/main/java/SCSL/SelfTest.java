/*
 * Drives SLDsFile through full encrypt-then-decrypt checks from the command line. main prepares
 * the _tmp output directory, collects the .sc key files in the working directory, and for each one
 * walks the top-level files, choosing the MAC, DAC or grade test pair by the key file's type. Each
 * encryption test writes a first-pass file and a second pass that re-encrypts it, naming both by
 * tagging the source name. The matching decryption test rebuilds those names, so it must run after
 * its encryption test. Decrypted output is compared byte for byte with the source, and the first
 * mismatch or unexpected code throws and ends the run.
 */
package SCSL;

import com.lantatro.keyfile.KeyFileManager;
import com.lantatro.keyfile.KeyFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs encryption and decryption round trips for every key file (.sc) found
 * in the working directory against the files in that directory.
 */
public class SelfTest {

	/**
	 * One instance shared by every test, so SLDsInitDAC and the user entries it governs act on the
	 * same encryptor that later tests encrypt with.
	 */
	private SLDsFile sldsFile;

	private String basePath = ".";

	/**
	 * Resolves to "./_tmp"; every encrypted and decrypted output file is written here.
	 */
	private String tempDir = basePath + "/" + "_tmp";

	/**
	 * Holds only the latest call's code; each test overwrites it and checks it straight away.
	 */
	private int resultCode;

	private KeyFileManager keyFileManager = KeyFileManager.getInstance();

	public void _testDACEncryption(String srcFilePath, String keyFilename)
			throws Exception {
		System.out.print("[TEST] _testDACEncryption ... ");
		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilename));
		String encFile = buildOutputPath(tempDir, srcFilePath, "DAC_ENC");
		String reEncFile = buildEncPath(encFile, "DAC_REENC");
		// Clears DAC entries before adding the one user for this pass; the int overload gives
		// expiry code 0 and read and print limits 0.
		sldsFile.SLDsInitDAC();
		sldsFile.SLDsAddUserDAC("SECURITYDOMAIN", "011100110", 0, 0, 0);
		// Writes encFile, which _testDACDecryption later reads back under the same computed name.
		resultCode = sldsFile.SLDsEncFileDACV2(keyFilename, "\u30aa\u30d5\u30e9\u30a4\u30f3\u30ed\u30b0\u30a4\u30a4\u30a4",
				srcFilePath, encFile, 1);
		checkResult("_testDACEncryption", 0, resultCode);
		sldsFile.SLDsInitDAC();
		// The second pass registers a user whose ID joins the key file's random service ID and
		// "sampleuser" with a semicolon, then re-encrypts encFile rather than the source.
		sldsFile.SLDsAddUserDAC(keyFile.getRandomServiceID() + ";sampleuser",
				"011100110", 0, 0, 0);
		resultCode = sldsFile.SLDsEncFileDACV2(keyFilename, // keyfile name
															// full path
				"SystemName",// System name
				encFile, // source file name full path: The result of previous
							// encryption.
				reEncFile, // ret result File Name full path
				1);
		checkResult("_testDACEncryption", 0, resultCode);
		System.out.println("SUCCESS");
	}

	public void _testDACDecryption(String srcFilePath, String keyFilename)
			throws Exception {
		System.out.print("[TEST] _testDACDecryption ... ");
		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilename));
		String encFile = buildOutputPath(tempDir, srcFilePath, "DAC_ENC");
		String reEncFile = buildEncPath(encFile, "DAC_REENC");
		String decFile = buildEncPath(encFile, "DEC");
		String reDecFile = buildEncPath(reEncFile, "DEC");
		HMCSLDsFile hmc = new HMCSLDsFile();

		hmc.SettingPathForProperty("lantatro.properties");

		// Decrypts the first-pass file through HMCSLDsFile's six-argument DAC form, using the same
		// SECURITYDOMAIN ID the first pass registered.
		resultCode = hmc.CreateDecryptFileDAC(keyFilename, "SECURITYDOMAIN",
				encFile, // Encrypted file
				decFile, // output path name for decrypted result

				"email",

				"sampleuser");

		checkResult("_testDACDecryption", 0, resultCode);
		compareFiles("_testDACDecryption", srcFilePath, decFile);
		// The result is compared with the original source, not encFile, so the test expects this
		// one call to undo both encryption passes.
		resultCode = sldsFile.CreateDecryptFileDAC(keyFilename, keyFile.getRandomServiceID(),
				reEncFile, reDecFile);
		checkResult("_testDACDecryption", 0, resultCode);
		compareFiles("_testDACDecryption", srcFilePath, reDecFile);
		// If the file cannot be opened, is is null and that null is passed to the stream overload.
		InputStream is = openInputStream(encFile);
		// Writes into decFile again, replacing the first decryption's output before comparing once
		// more.
		resultCode = sldsFile.CreateDecryptFileDAC(keyFilename, keyFile.getRandomServiceID(),
				is, decFile);
		// Closed before checkResult, so a bad code still leaves the stream closed.
		closeStream(is);
		checkResult("_testDACDecryption", 0, resultCode);
		compareFiles("_testDACDecryption", srcFilePath, decFile);
		System.out.println("SUCCESS");
	}

	public void _testMACEncryption(String srcFilePath, String keyFilename)
			throws Exception {
		System.out.print("[TEST] _testMACEncryption ... ");
		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilename));
		String encFile = buildOutputPath(tempDir, srcFilePath, "MAC_ENC");
		String reEncFile = buildEncPath(encFile, "MAC_REENC");
		// Empty user name and the key file's random service ID; the second call again encrypts
		// encFile, not the source.
		resultCode = sldsFile.DSAPIEncFileV2(keyFilename, keyFile.getRandomServiceID(), "",// user
																			// name
				"System Name", // system name
				srcFilePath, encFile, 1);
		checkResult("_testMACEncryption", 0, resultCode);
		resultCode = sldsFile.DSAPIEncFileV2(keyFilename, // keyfile name full
															// path
				keyFile.getRandomServiceID(),
				"", // user name
				"System Name", // system name
				encFile, // source file name full path: The result of previous
							// encryption.
				reEncFile, // ret result File Name full path
				1);
		checkResult("_testMACEncryption", 0, resultCode);
		System.out.println("SUCCESS");
	}

	public void _testMACDecryption(String srcFilePath, String keyFilename)
			throws Exception {
		System.out.print("[TEST] _testMACDecryption ... ");
		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilename));
		String encFile = buildOutputPath(tempDir, srcFilePath, "MAC_ENC");
		String reEncFile = buildEncPath(encFile, "MAC_REENC");
		String decFile = buildEncPath(encFile, "DEC");
		String reDecFile = buildEncPath(reEncFile, "DEC");
		// MAC files go through the non-DAC decrypt form.
		resultCode = sldsFile.CreateDecryptFile(keyFilename, // keyfile name
																// full path
				keyFile.getRandomServiceID(),
				encFile, // source file name full path
				decFile); // ret result File Name full path
		checkResult("_testMACDecryption", 0, resultCode);
		compareFiles("_testMACDecryption", srcFilePath, decFile);
		resultCode = sldsFile.CreateDecryptFile(keyFilename, keyFile.getRandomServiceID(),
				reEncFile, reDecFile);
		checkResult("_testMACDecryption", 0, resultCode);
		compareFiles("_testMACDecryption", srcFilePath, reDecFile);
		System.out.println("SUCCESS");
	}

	public void _testDSSLDocuGradeEnc(String srcFilePath, String keyFilename)
			throws Exception {
		System.out.print("[TEST] _testDSSLDocuGradeEnc ... ");
		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilename));
		String encFile = buildOutputPath(tempDir, srcFilePath, "GRADE_ENC");
		String reEncFile = buildEncPath(encFile, "GRADE_REENC");
		// simple is 0 and option 1; the random service ID goes in as docuID and the hierarchy is
		// semicolon-separated.
		resultCode = sldsFile.DSSLDocuGradeEnc(keyFilename, // keyfile name full
															// path
				"\u30aa\u30d5\u30e9\u30a4\u30f3\u30ed\u30b0\u30a4\u30a4\u30a4",
				"none",
				keyFile.getRandomServiceID(),
				"SAMPLEUSER",
				"SCDS_0000000009;SCDS_0000000001;SECURITYDOMAIN;",
				"none", // extra
				srcFilePath, // source file name full path
				encFile, // ret result File Name full path
				0,
				1);
		checkResult("_testDSSLDocuGradeEnc", 0, resultCode);
		// The second pass passes an empty system name and takes encFile as its source.
		resultCode = sldsFile.DSSLDocuGradeEnc(keyFilename, // keyfile name full
															// path
				"",
				"none",
				keyFile.getRandomServiceID(),
				"SAMPLEUSER",
				"SCDS_0000000009;SCDS_0000000001;SECURITYDOMAIN;",
				"none", // extra
				encFile, // source file name full path: The result of previous
							// encryption.
				reEncFile, // ret result File Name full path
				0,
				1);
		checkResult("_testDSSLDocuGradeEnc", 0, resultCode);
		System.out.println("SUCCESS");
	}

	public void _testDSSLDocuGradeDec(String srcFilePath, String keyFilename)
			throws Exception {
		System.out.print("[TEST] _testDSSLDocuGradeDec ... ");
		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilename));
		String encFile = buildOutputPath(tempDir, srcFilePath, "GRADE_ENC");
		String reEncFile = buildEncPath(encFile, "GRADE_REENC");
		String decFile = buildEncPath(encFile, "DEC");
		String reDecFile = buildEncPath(reEncFile, "DEC");
		// Grade files also use the non-DAC decrypt form, with the random service ID.
		resultCode = sldsFile.CreateDecryptFile(keyFilename, // keyfile name
																// full path
				keyFile.getRandomServiceID(),
				encFile, // source file name full path
				decFile); // ret result File Name full path
		checkResult("_testDSSLDocuGradeDec", 0, resultCode);
		compareFiles("_testDSSLDocuGradeDec", srcFilePath, decFile);
		resultCode = sldsFile.CreateDecryptFile(keyFilename, keyFile.getRandomServiceID(),
				reEncFile, reDecFile);
		checkResult("_testDSSLDocuGradeDec", 0, resultCode);
		compareFiles("_testDSSLDocuGradeDec", srcFilePath, reDecFile);
		System.out.println("SUCCESS");
	}

	private String buildEncPath(String encFile, String tag) {
		File f = new File(encFile);
		// The parent of encFile is reused as the directory, so "./_tmp/[DAC_ENC]a.txt" with tag
		// "DEC" gives "./_tmp/[DEC][DAC_ENC]a.txt".
		return buildOutputPath(f.getParent(), encFile, tag);
	}

	private String buildOutputPath(String dir, String srcFilePath,
			String tag) {
		File f = new File(srcFilePath);
		// Only the name of the source is kept, so dir "./_tmp", source "./a.txt" and tag "DAC_ENC"
		// give "./_tmp/[DAC_ENC]a.txt".
		return dir + "/[" + tag + "]" + f.getName();
	}

	private void printHeadline(String keyFile) {
		System.out.println("========================================");
		System.out.println(" " + keyFile);
		System.out.println("========================================");
	}

	private void reset() {
	}

	private void testKeyFileTree(File f, String keyFilename) throws Exception {
		// The key file is looked up again on every call, directories included, to pick the test
		// pair by type.
		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilename));
		if (!f.exists())
			return;
		if (f.isFile()) {
			// Libraries, key files and the properties file are not treated as test data.
			if (f.getPath().endsWith(".jar") || f.getPath().endsWith(".sc")
					|| f.getPath().endsWith(".so") || f.getPath().endsWith(".sl")
					|| f.getPath().endsWith(".dll")
					|| f.getPath().endsWith("lantatro.properties"))
				return;

			System.out.println("\n[" + f.getPath() + "]");

			// A key type other than 0, 1 or 2 prints the path but runs no test.
			if (keyFile.getKeyType() == 0) { // MAC
				_testMACEncryption(f.getPath(), keyFilename);
				_testMACDecryption(f.getPath(), keyFilename);
			} else if (keyFile.getKeyType() == 1) { // DAC
				_testDACEncryption(f.getPath(), keyFilename);
				_testDACDecryption(f.getPath(), keyFilename);
			} else if (keyFile.getKeyType() == 2) { // GRADE
				_testDSSLDocuGradeEnc(f.getPath(), keyFilename);
				_testDSSLDocuGradeDec(f.getPath(), keyFilename);
			}
		} else {
			File[] list = f.listFiles();
			for (int i = 0; i < list.length; i++) {
				// Only direct children of "." have parent exactly "."; a subfolder is entered, but
				// its entries, such as "./_tmp/x" with parent "./_tmp", fail this check and are
				// never tested.
				if (list[i].getParent().equals(basePath))
					testKeyFileTree(list[i], keyFilename);
			}
		}
	}

	private Enumeration getKeyFiles(File f) {
		// Key and value are both the path, so each path appears once; Hashtable.keys gives no
		// fixed order, so key files can run in any order.
		Hashtable hashtable = new Hashtable();
		// A missing path or a plain file yields an empty enumeration, and main then runs no tests.
		if (!f.exists())
			return hashtable.keys();
		if (!f.isFile()) {
			File[] list = f.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].getParent().equals(basePath)
						&& list[i].getPath().endsWith(".sc")) {
					hashtable.put(list[i].getPath(), list[i].getPath());
					System.out.println("getKeyFiles() - put KeyFile : "
							+ list[i].getPath());
				}
			}
		}
		return hashtable.keys();
	}

	private File getBaseDir() {
		return new File(basePath);
	}

	/**
	 * The property path is set only when lantatro.properties is a regular file in the working
	 * directory.
	 */
	public SelfTest() {
		sldsFile = new SLDsFile();
		File f = new File("lantatro.properties");
		if (f.exists() && f.isFile())
			sldsFile.SettingPathForProperty("lantatro.properties");// Setting the property path name
	}

	public static void main(String[] args) {
		try {
			SelfTest self = new SelfTest();
			// File.delete removes the directory only when it is empty, and mkdir then creates it
			// if absent; neither call's result is checked.
			new File(self.tempDir).delete();
			new File(self.tempDir).mkdir();
			self.reset();
			Enumeration enums = self.getKeyFiles(self.getBaseDir());
			while (enums.hasMoreElements()) {
				String keyFilename = (String) enums.nextElement();
				System.out.println("");
				self.printHeadline(keyFilename);
				// The whole base directory is walked once per key file, so each data file is
				// encrypted and decrypted with every key file in turn.
				self.testKeyFileTree(self.getBaseDir(), keyFilename);
				self.cleanupKeyFile(keyFilename);
			}
		} catch (Exception e) {
			// Any exception, from fail or from the library, lands here, so FAIL is printed and the
			// remaining files and key files are skipped.
			System.out.println("FAIL");
			e.printStackTrace();
		}
	}

	private void cleanupKeyFile(String keyFilename) {
	}

	private InputStream openInputStream(String encFile) {
		InputStream is = null;
		// Any failure to open leaves is null, and that null is what the method returns.
		try {
			is = new FileInputStream(new File(encFile));
		} catch (Exception e) {
		}
		return is;
	}

	/**
	 * A null stream is ignored, and errors from close are swallowed.
	 */
	private void closeStream(InputStream is) {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Exception e) {
		}
	}

	private void checkResult(String testName, int expected, int actual)
			throws Exception {
		// A mismatch throws a message such as "[_testMACEncryption] 0 != 3", which main prints
		// after FAIL.
		if (expected != actual)
			fail("[" + testName + "] " + expected + " != " + actual);
	}

	private void compareFiles(String testName, String path1, String path2)
			throws Exception {
		File f1 = new File(path1);
		File f2 = new File(path2);
		BufferedInputStream in1 = null;
		BufferedInputStream in2 = null;

		// A mismatch ends the test through fail; the streams are closed either way.
		try {
			// Different lengths fail at once, before either stream is opened.
			if (f1.length() != f2.length())
				fail("[" + testName + "] " + f1.getName() + " != " + f2.getName());

			int BUFFER_SIZE = 1024;
			in1 = new BufferedInputStream(
					new FileInputStream(f1), BUFFER_SIZE);
			in2 = new BufferedInputStream(
					new FileInputStream(f2), BUFFER_SIZE);
			byte[] buffer1 = new byte[BUFFER_SIZE];
			byte[] buffer2 = new byte[BUFFER_SIZE];
			while (in1.read(buffer1, 0, BUFFER_SIZE) != -1) {
				in2.read(buffer2, 0, BUFFER_SIZE);
				// The bytes are compared, as text in the platform charset can read unlike bytes
				// alike.
				if (!Arrays.equals(buffer1, buffer2))
					fail("[" + testName + "] " + f1.getName() + " != "
							+ f2.getName());
			}
		} finally {
			closeStream(in1);
			closeStream(in2);
		}
	}

	private void fail(String message) throws Exception {
		// A plain Exception, so it passes through the tests' throws clauses up to main's catch.
		throw new Exception(message);
	}
};

package SCSL;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Key files issued with the key-server stand-in and a MAC, a DAC and a Grade document made from
 * them with SLDsFile (AES, document version 3), all in one folder. The settings are
 * conf/lantatro.properties with the log in that folder.
 */
class TestDocuments {
	static final String TEXT = "source text of the test documents\n";

	final String macKey, dacKey, gradeKey, plain, mac, dac, grade;
	final SLDsFile sldsFile = new SLDsFile();

	TestDocuments(Path dir) throws Exception {
		String d = dir + File.separator;
		Path settings = dir.resolve("lantatro.properties");
		Files.write(settings, (new String(Files.readAllBytes(Paths.get("conf/lantatro.properties")))
				+ "\nLogPath=" + d + "log/\n").getBytes());
		sldsFile.SettingPathForProperty(settings.toString());
		File keys = new File(d + "keys");
		keys.mkdir();
		macKey = KeyFiles.issue(keys, "mac.sc", "-type", "MAC", "-cipher", "AES", "-server", "SRV-0001", "Test Server",
				"-key", "cat01", "Category 1");
		dacKey = KeyFiles.issue(keys, "dac.sc", "-type", "DAC", "-cipher", "AES", "-server", "SRV-0001", "Test Server",
				"-key", "user01", "User One");
		gradeKey = KeyFiles.issue(keys, "grade.sc", "-type", "Grade", "-cipher", "AES", "-server", "SRV-0001",
				"Test Server", "-key", "grade01", "Grade One", "CUR_USER", "acc01", "0011111111", "0011111111");
		plain = d + "src.txt";
		Files.write(Paths.get(plain), TEXT.getBytes());
		mac = d + "mac.txt";
		dac = d + "dac.txt";
		grade = d + "grade.txt";
		check(sldsFile.DSAPIEncFileV2(macKey, "cat01", "Category 1", "System", plain, mac, 1));
		sldsFile.SLDsInitDAC();
		sldsFile.SLDsAddUserDAC("user01", "011100110", "20301231", 3, 4);
		check(sldsFile.SLDsEncFileDACV2(dacKey, "System", plain, dac, 1));
		check(sldsFile.DSSLDocuGradeEnc(gradeKey, "System", "kind", "grade01", "LOGINUSER", "grp1;grp2;", "extra",
				plain, grade, 0, 1));
	}

	private static void check(int result) {
		if (result != 0) {
			throw new IllegalStateException("encryption failed: " + result);
		}
	}

	/** the text of buf from off up to the first 0 byte, at most len bytes */
	static String text(byte[] buf, int off, int len) {
		int end = off;
		while (end < off + len && buf[end] != 0) {
			end++;
		}
		return new String(buf, off, end - off);
	}
}

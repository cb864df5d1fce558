/*
 * Round-trips MAC, DAC and Grade documents through SLDsFile for three
 * algorithm/version/key-file-cipher combinations. It then reopens each encrypted file with
 * SLDsEncFile to check the head, the key type and some header values. A properties file written
 * per run sets the algorithm and document version. For non-AES runs it also checks that an RSA key
 * setting is refused before switching KeyAlgorithm to ARIA.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Documents written with Algorithm=ARIA or DocumentVersion=4 (the 92-byte head). */
class DocumentVariantTest {
	@TempDir
	File dir;
	/**
	 * One SLDsFile is reused for every encrypt and decrypt in a run, so settings made by one call
	 * carry over to the next.
	 */
	final SLDsFile f = new SLDsFile();

	String path(String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Puts back the values this test changes, so each case and any later test starts from AES, an
	 * AES key algorithm and version 3.
	 */
	@AfterEach
	void settingsBack() {
		f.setProperty("Algorithm", "AES");
		f.setProperty("KeyAlgorithm", "AES");
		f.setProperty("DocumentVersion", 3);
	}

	/**
	 * Each row is the document algorithm, the document version and the cipher of the issued key
	 * files.
	 */
	@ParameterizedTest
	@CsvSource({ "AES, 4, ARIA", "ARIA, 3, AES", "ARIA, 4, ARIA" })
	void macDacGradeRoundTripAndHeaders(String algorithm, int version, String keyFileCipher) throws Exception {
		String mac = KeyFiles.issue(dir, "mac.sc", "-type", "MAC", "-cipher", keyFileCipher, "-server", "SRV-1", "Server 1", "-key", "cat01", "C1");
		String dac = KeyFiles.issue(dir, "dac.sc", "-type", "DAC", "-cipher", keyFileCipher, "-server", "SRV-1", "Server 1", "-key", "user01", "U1");
		String grade = KeyFiles.issue(dir, "grade.sc", "-type", "Grade", "-cipher", keyFileCipher, "-server", "SRV-1", "Server 1", "-key",
				"grade01", "G1", "CUR_USER", "acc01", "0011111111", "0011111111");
		byte[] plain = new byte[3000];
		// Seeded by the version, so the input bytes are the same on every run of a case.
		new Random(version).nextBytes(plain);
		String src = path("src.txt");
		Files.write(new File(src).toPath(), plain);
		File props = new File(dir, "lantatro.properties");
		Files.write(props.toPath(), ("SupportExtension=txt\nLogPath=" + new File(dir, "log").getPath().replace('\\', '/') + "\nAlgorithm=" + algorithm + "\nDocumentVersion=" + version).getBytes());
		f.SettingPathForProperty(props.getPath());
		if (!"AES".equals(algorithm)) {
			// RSA needs the packet format's key pair: a block-format key file refuses it
			assertEquals(3050, f.DSAPIEncFileV2(mac, "cat01", "C1", "Sys", src, path("rsa.txt"), 1));
			f.setProperty("KeyAlgorithm", "ARIA");
		}

		assertEquals(0, f.DSAPIEncFileV2(mac, "cat01", "C1", "Sys", src, path("m.txt"), 1));
		f.SLDsInitDAC();
		f.SLDsAddUserDAC("user01", "011100110", "", 2, 3);
		assertEquals(0, f.SLDsEncFileDACV2(dac, "Sys", src, path("d.txt"), 1));
		assertEquals(0, f.DSSLDocuGradeEnc(grade, "Sys", "none", "grade01", "LOGIN", "g1;", "none", src, path("g.txt"), 0, 1));
		assertEquals(0, f.CreateDecryptFile(mac, "cat01", path("m.txt"), path("m.dec")));
		assertEquals(0, f.CreateDecryptFileDAC(dac, "user01", path("d.txt"), path("d.dec")));
		assertEquals(0, f.CreateDecryptFile(grade, "grade01", path("g.txt"), path("g.dec")));
		for (String doc : new String[] { "m", "d", "g" }) {
			assertArrayEquals(plain, Files.readAllBytes(new File(path(doc + ".dec")).toPath()), doc);
		}

		// The long head is expected for version 4 and for any non-AES algorithm. Only AES at
		// version 3 keeps the old head.
		String head = version == 4 || !"AES".equals(algorithm) ? "SCDSDOC004" : "SCDSDOC003";
		SLDsEncFile m = new SLDsEncFile(path("m.txt"));
		assertEquals(head, m.getIdentifier());
		// Key types are expected to be 0, 1 and 2 for the MAC, DAC and Grade files.
		assertEquals(0, m.getKeyType());
		assertEquals("cat01", m.getInfoMAC(0, "MAC_CATEGORY"));
		assertEquals("SRV-1", m.getInfo("SERVER_ID"));
		SLDsEncFile d = new SLDsEncFile(path("d.txt"));
		assertEquals(1, d.getKeyType());
		assertEquals("user01", d.getInfoDAC(0, "DAC_TYPE_ID"));
		assertEquals(3, d.getInfoDACInt(0, "DAC_PRINT_NUM_LIMIT"));
		assertEquals(2, new SLDsEncFile(path("g.txt")).getKeyType());
	}
}

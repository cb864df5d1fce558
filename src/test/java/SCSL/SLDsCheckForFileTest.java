/*
 * Tests the two decrypt checks of SLDsCheckForFile. Both return 0 when a key file and key id fit
 * an encrypted document, and a nonzero code otherwise.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SLDsCheckForFileTest {
	@TempDir
	static Path dir;
	static TestDocuments docs;
	final SLDsCheckForFile c = new SLDsCheckForFile();

	@BeforeAll
	static void documents() throws Exception {
		docs = new TestDocuments(dir);
	}

	@Test
	void encryptedFileWithItsKeyFile() throws Exception {
		// Both checks accept the MAC document, and the DAC and grade documents pass with their own
		// key file and id.
		assertEquals(0, c.DSCheckDecryptFile(docs.macKey, "cat01", docs.mac));
		assertEquals(0, c.CheckDecryptFile(docs.macKey, "cat01", docs.mac));
		assertEquals(0, c.DSCheckDecryptFile(docs.dacKey, "user01", docs.dac));
		assertEquals(0, c.DSCheckDecryptFile(docs.gradeKey, "grade01", docs.grade));
		// a last block shorter than the pad marker
		Path src = dir.resolve("short.txt"), enc = dir.resolve("short_enc.txt");
		Files.write(src, "abc".getBytes());
		assertEquals(0, docs.sldsFile.DSAPIEncFileV2(docs.macKey, "cat01", "Category 1", "System", src.toString(),
				enc.toString(), 1));
		assertEquals(0, c.CheckDecryptFile(docs.macKey, "cat01", enc.toString()));
	}

	@Test
	void plainFileAndWrongKeyFiles() throws Exception {
		// A plain document gives -36 from both checks. A DAC key file with a MAC key id gives a
		// nonzero code.
		assertEquals(-36, c.DSCheckDecryptFile(docs.macKey, "cat01", docs.plain));
		assertEquals(-36, c.CheckDecryptFile(docs.macKey, "cat01", docs.plain));
		assertNotEquals(0, c.DSCheckDecryptFile(docs.dacKey, "cat01", docs.mac));
		// the same ids, issued anew in another folder
		String other = KeyFiles.issue(Files.createDirectory(dir.resolve("other")).toFile(), "mac.sc", "-type", "MAC",
				"-cipher", "AES", "-server", "SRV-0001", "Test Server", "-key", "cat01", "Category 1");
		// The new key file repeats the server and key ids yet fails against docs.mac, so the check
		// depends on the key file's content and not just on the ids it names.
		assertNotEquals(0, c.CheckDecryptFile(other, "cat01", docs.mac));
	}
}

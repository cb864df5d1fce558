/*
 * Checks SLBsUtil's file probes against the TestDocuments set, built once per class in a static
 * temp folder. The probes cover encrypted-file and extension detection, file copy, and SOM
 * detection from a marker placed inside a file.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SLBsUtilTest {
	@TempDir
	static Path dir;
	static TestDocuments docs;
	final SLBsUtil u = new SLBsUtil();

	@BeforeAll
	static void documents() throws Exception {
		docs = new TestDocuments(dir);
	}

	@Test
	void encryptedFileAndExtension() throws Exception {
		assertEquals(1, u.isEncryptFile(docs.grade));
		assertEquals(0, u.isEncryptFile(docs.plain));
		Files.write(dir.resolve("short.txt"), "abc".getBytes());
		// A 3-byte file gives -1, apart from the 0 of a plain file and the 1 of an encrypted one.
		assertEquals(-1, u.isEncryptFile(dir.resolve("short.txt").toString()));
		// SupportExtension of conf/lantatro.properties
		assertEquals(1, u.CheckExtensionSupportFile(docs.plain));
		assertEquals(0, u.CheckExtensionSupportFile(dir.resolve("a.xyz").toString()));
	}

	@Test
	void copyFile() throws Exception {
		String copy = dir.resolve("copy.txt").toString();
		assertEquals(0, u.CopyFile(docs.mac, copy));
		assertArrayEquals(Files.readAllBytes(Paths.get(docs.mac)), Files.readAllBytes(Paths.get(copy)));
		assertEquals(-31, u.CopyFile(dir.resolve("missing.txt").toString(), copy));
	}

	@Test
	void somFileType() throws Exception {
		// A 2048-byte zero file with the 17-byte marker at offset 1000 counts as SOM with type 1;
		// the plain document gives false and -1.
		byte[] som = new byte[2048];
		System.arraycopy("SOMDOCUMENTOLESOM".getBytes(), 0, som, 1000, 17);
		Path p = dir.resolve("som.doc");
		Files.write(p, som);
		assertTrue(u.isSOMFile(p.toString()));
		assertEquals(1, u.getSOMFileType(p.toString()));
		assertFalse(u.isSOMFile(docs.plain));
		assertEquals(-1, u.getSOMFileType(docs.plain));
	}
}

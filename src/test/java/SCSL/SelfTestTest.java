/*
 * Runs SelfTest's MAC encryption on a two-byte source and then changes the source. The MAC
 * decryption check must then throw, because its decrypted output no longer matches the file on
 * disk.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfTestTest {

	@Test
	void aDecryptedFileUnlikeItsSourceFails(@TempDir Path dir) throws Exception {
		String mac = new TestDocuments(dir).macKey, src = dir + "/a.txt";
		SelfTest test = new SelfTest();
		// The private tempDir is set by reflection so that SelfTest writes its work files into the
		// JUnit folder.
		Field tempDir = SelfTest.class.getDeclaredField("tempDir");
		tempDir.setAccessible(true);
		tempDir.set(test, dir.toString());
		Files.write(Paths.get(src), new byte[] { 'a', (byte) 0x80 });
		test._testMACEncryption(src, mac);
		// the source changes after its encryption, in a byte that UTF-8 and EUC-KR read alike
		Files.write(Paths.get(src), new byte[] { 'a', (byte) 0x81 });
		assertThrows(Exception.class, () -> test._testMACDecryption(src, mac));
	}
}

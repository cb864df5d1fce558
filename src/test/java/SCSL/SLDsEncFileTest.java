/*
 * Tests SLDsEncFile's parsed view of a document header. It covers fixed fields read by name,
 * per-entry MAC, DAC and RUI values with their integer reads, clear(), and the exception raised
 * when the document file does not exist.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lantatro.document.DocumentException;

class SLDsEncFileTest {
	@TempDir
	static Path dir;
	static TestDocuments docs;

	@BeforeAll
	static void documents() throws Exception {
		docs = new TestDocuments(dir);
	}

	@Test
	void macDocumentHeader() throws Exception {
		SLDsEncFile f = new SLDsEncFile(docs.mac);
		assertTrue(f.isEncrypted());
		assertEquals(0, f.getKeyType());
		assertEquals("SCDSDOC003", f.getIdentifier());
		RandomAccessFile raf = new RandomAccessFile(docs.mac, "r");
		raf.seek(10);
		// The header size is stored little-endian at byte 10, so the big-endian readInt is
		// reversed. For example, bytes 00 10 00 00 read as 0x00100000 and reverse to 4096.
		assertEquals(Integer.reverseBytes(raf.readInt()), f.getHeaderSize());
		raf.close();
		assertTrue(f.getInfo("CREATE_TIME").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("System/src.txt", f.getInfo("CREATE_PATH"));
		assertEquals("System", f.getInfo("WRITER_ID"));
		assertEquals("System", f.getInfo("WRITER_NAME"));
		assertEquals("SRV-0001", f.getInfo("SERVER_ID"));
		assertEquals("Test Server", f.getInfo("SERVER_NAME"));
		assertEquals(1, f.getInfoMACCount());
		assertEquals("cat01", f.getInfoMAC(0, "MAC_CATEGORY"));
		assertEquals("Category 1", f.getInfoMAC(0, "MAC_CATEGORY_NAME"));
		// The int read of the non-numeric category id gives 0.
		assertEquals(0, f.getInfoMACInt(0, "MAC_CATEGORY"));
		assertEquals(0, f.getInfoDACCount());
		assertEquals(0, f.getInfoRUICount());
		// With no RUI entries, index 0 still yields an empty string and 0 instead of throwing.
		assertEquals("", f.getInfoRUI(0, "RUI_USER_ID"));
		assertEquals(0, f.getInfoRUIInt(0, "RUI_READ_NUM"));
	}

	@Test
	void dacUserRightsAndLimitsThenClear() {
		SLDsEncFile f = new SLDsEncFile(docs.dac, docs.dacKey);
		assertEquals(1, f.getKeyType());
		assertEquals(1, f.getInfoDACCount());
		assertEquals("user01", f.getInfoDAC(0, "DAC_TYPE_ID"));
		assertEquals("User One", f.getInfoDAC(0, "DAC_TYPE_NAME"));
		assertEquals("20301231", f.getInfoDAC(0, "DAC_EXPIRE_DATE"));
		// rights "011100110": type 0, read, edit, decrypt, no SOM, no print, marking, destroy
		int[] rights = { 0, 1, 1, 1, 0, 0, 1, 1, 0 };
		String[] names = { "DAC_TYPE", "DAC_READ", "DAC_EDIT", "DAC_DECRYPT", "DAC_SOM", "DAC_PRINT",
				"DAC_PRINT_MARKING", "DAC_AUTO_DESTROY", "DAC_CHANGE_AUTH" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(rights[i], f.getInfoDACInt(0, names[i]), names[i]);
		}
		// The limits come back as ints, and the document-level getInfoInt finds the print limit as
		// well.
		assertEquals(3, f.getInfoDACInt(0, "DAC_READ_NUM_LIMIT"));
		assertEquals(4, f.getInfoDACInt(0, "DAC_PRINT_NUM_LIMIT"));
		assertEquals(4, f.getInfoInt("DAC_PRINT_NUM_LIMIT"));
		// clear() drops the parsed header: the size, the entry counts and the text fields return
		// to 0 and empty.
		f.clear();
		assertEquals(0, f.getHeaderSize());
		assertEquals(0, f.getInfoDACCount());
		assertEquals("", f.getInfo("WRITER_ID"));
	}

	@Test
	void gradeIdsOnlineAndOffline() {
		SLDsEncFile f = new SLDsEncFile(docs.grade);
		assertEquals(2, f.getKeyType());
		assertEquals("kind", f.getInfo("DOCUMENT_TYPE"));
		assertEquals("grade01", f.getInfo("DOCUMENT_GRADE"));
		assertEquals("extra", f.getInfo("EXTRA_INFO"));
		// The grade document carries two DAC entries with the same id, name, access class and
		// group; they differ only in type.
		assertEquals(2, f.getInfoDACCount());
		for (int i = 0; i < 2; i++) {
			assertEquals("grade01", f.getInfoDAC(i, "DAC_TYPE_ID"));
			assertEquals("Grade One", f.getInfoDAC(i, "DAC_TYPE_NAME"));
			assertEquals("acc01", f.getInfoDAC(i, "DAC_GRADE_ACCESS_CLASS_ID"));
			assertEquals("LOGINUSER", f.getInfoDAC(i, "DAC_GRADE_ACCESS_GROUP_ID"));
		}
		// one online (2) and one offline (7) entry
		String types = f.getInfoDAC(0, "DAC_TYPE") + f.getInfoDAC(1, "DAC_TYPE");
		assertTrue("27".equals(types) || "72".equals(types), types);
	}

	@Test
	void aMissingDocumentReportsItsCause() {
		String none = dir + "/none.txt";
		// Both constructors wrap the DocumentException in an IllegalArgumentException, with code
		// -31 for a missing file.
		Throwable cause = assertThrows(IllegalArgumentException.class, () -> new SLDsEncFile(none)).getCause();
		assertEquals(-31, ((DocumentException) cause).getCode());
		cause = assertThrows(IllegalArgumentException.class, () -> new SLDsEncFile(none, docs.dacKey)).getCause();
		assertEquals(-31, ((DocumentException) cause).getCode());
	}
}

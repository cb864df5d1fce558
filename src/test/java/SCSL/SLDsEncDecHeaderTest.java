/*
 * Reads fixed-offset header fields of the MAC, DAC and grade test documents through
 * SLDsEncDecHeader's byte-buffer calls. It also checks that every one of those calls gives -36 for
 * a plain file.
 */
package SCSL;

import static SCSL.TestDocuments.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SLDsEncDecHeaderTest {
	@TempDir
	static Path dir;
	static TestDocuments docs;
	final SLDsEncDecHeader h = new SLDsEncDecHeader();

	@BeforeAll
	static void documents() throws Exception {
		docs = new TestDocuments(dir);
	}

	@Test
	void encMethodAndGradeDocument() {
		assertEquals(0, h.DSEncMethod(docs.mac));
		assertEquals(1, h.DSEncMethod(docs.dac));
		assertEquals(2, h.DSEncMethod(docs.grade));
		byte[] buf = new byte[64];
		assertEquals(0, h.DSGetDocuGradeDocument(docs.mac, buf));
		assertEquals(0, h.DSGetDocuGradeDocument(docs.dac, buf));
		// type and grade id from byte 0, in a buffer of just their size
		buf = new byte[8];
		// The grade call returns 1 and fills exactly 8 bytes: one type digit, 2 or 7, followed by
		// the 7 characters of grade01.
		assertEquals(1, h.DSGetDocuGradeDocument(docs.grade, buf));
		assertTrue(new String(buf).matches("[27]grade01"), new String(buf));
	}

	@Test
	void fileInfoAtItsOffsets() {
		byte[] buf = new byte[2048];
		// The fields lie end to end: time at 0 for 16 bytes, path at 16 for 260, writer id at 276
		// for 20, then two 50-byte fields at 296 and 346 ending at 396.
		assertEquals(0, h.GetFileInfoOfHeader(docs.grade, buf));
		assertTrue(text(buf, 0, 16).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("System/src.txt", text(buf, 16, 260));
		assertEquals("System", text(buf, 276, 20));
		assertEquals("System", text(buf, 296, 50));
		assertEquals("System", text(buf, 346, 50));
		buf = new byte[2048];
		// V2 keeps the same start and adds the server id at 1441, the server name at 1461, and
		// three 128-byte fields at 1511, 1639 and 1767. The last ends at 1895, inside the
		// 2048-byte buffer.
		assertEquals(0, h.GetFileInfoOfHeaderV2(docs.grade, buf));
		assertEquals("System", text(buf, 276, 20));
		assertEquals("SRV-0001", text(buf, 1441, 20));
		assertEquals("Test Server", text(buf, 1461, 50));
		assertEquals("kind", text(buf, 1511, 128));
		assertEquals("grade01", text(buf, 1639, 128));
		assertEquals("extra", text(buf, 1767, 128));
	}

	@Test
	void macDacAndRuiAtTheirOffsets() {
		byte[] buf = new byte[128];
		assertEquals(0, h.GetMacOfHeader(docs.mac, buf));
		assertEquals("Category 1", text(buf, 0, 50));
		buf = new byte[128];
		// In V2 the 50-byte category name follows a 20-byte category id, whereas GetMacOfHeader
		// puts the name at 0.
		assertEquals(0, h.GetMacOfHeaderV2(docs.mac, buf));
		assertEquals("cat01", text(buf, 0, 20));
		assertEquals("Category 1", text(buf, 20, 50));

		assertEquals(1, h.GetDacCountOfHeader(docs.dac));
		buf = new byte[4200];
		assertEquals(0, h.GetDacOfHeaderV2(docs.dac, buf));
		// Each DAC entry is a 1-byte type, a 20-byte id and a 50-byte name, followed by the rights
		// flags and limits; bytes 76 to 78 and byte 84 are not checked here.
		assertEquals("0", text(buf, 0, 1));
		assertEquals("user01", text(buf, 1, 20));
		assertEquals("User One", text(buf, 21, 50));
		assertEquals("1", text(buf, 71, 1)); // read
		assertEquals("3", text(buf, 72, 4)); // read limit
		assertEquals("0", text(buf, 79, 1)); // print
		assertEquals("4", text(buf, 80, 4)); // print limit
		assertEquals("20301231", text(buf, 85, 16));

		assertEquals(0, h.GetRuiCountOfHeader(docs.dac));
		assertEquals(0, h.GetRuiOfHeader(docs.dac, new byte[145]));
	}

	@Test
	void plainFileGivesNotEncrypted() {
		byte[] buf = new byte[4200];
		String p = docs.plain;
		int[] codes = { h.DSEncMethod(p), h.GetFileInfoOfHeader(p, buf), h.GetFileInfoOfHeaderV2(p, buf),
				h.GetMacOfHeader(p, buf), h.GetMacOfHeaderV2(p, buf), h.GetDacCountOfHeader(p),
				h.GetDacOfHeaderV2(p, buf), h.GetRuiCountOfHeader(p), h.GetRuiOfHeader(p, buf),
				h.DSGetDocuGradeDocument(p, buf) };
		for (int code : codes) {
			assertEquals(-36, code);
		}
	}
}

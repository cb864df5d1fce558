/*
 * Checks that SLDsHtml.CreateEncHTML puts the intro HTML first and then a hidden DIV whose markers
 * wrap Base64 text. That text must decode to a file that SLDsFile decrypts back to the page source
 * under the same MAC key and category. Refused key file names must come back as an error code
 * string instead of HTML.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lantatro.crypto3.Base64Codec;

class SLDsHtmlTest {
	@TempDir
	Path dir;

	@Test
	void hiddenDivHoldsTheEncryptedDocument() throws Exception {
		TestDocuments docs = new TestDocuments(dir);
		// 1020 bytes end in a block padded to 1024 and the pad record
		for (String source : new String[] { "secret source of the page", new String(new char[1020]).replace('\0', 'x') }) {
			String html = new SLDsHtml().CreateEncHTML(docs.macKey, "cat01", source, "<p>intro</p>");
			String start = "<DIV style=\"visibility:hidden\">$SCWSA0001$swsmanstart$", end = "$swsmanend$</DIV>";
			assertTrue(html.startsWith("<p>intro</p>" + start) && html.endsWith(end), html);
			// Cutting off the intro, the opening marker and the closing marker leaves only the
			// Base64 text.
			String base64 = html.substring(("<p>intro</p>" + start).length(), html.length() - end.length());
			Path enc = dir.resolve("page.txt"), dec = dir.resolve("page_dec.txt");
			Files.write(enc, Base64Codec.decode(base64.toCharArray()));
			// 0 is the success result, the same value TestDocuments.check requires of each
			// encryption.
			assertEquals(0, docs.sldsFile.CreateDecryptFile(docs.macKey, "cat01", enc.toString(), dec.toString()));
			assertEquals(source, new String(Files.readAllBytes(dec)));
		}
	}

	@Test
	void refusedKeyFileNameGivesItsErrorCode() {
		for (String keyFileName : new String[] { "", "ab" }) {
			assertEquals("3001", new SLDsHtml().CreateEncHTML(keyFileName, "cat01", "hello page", "<p>i</p>"));
		}
	}
}

/*
 * Checks the key-file viewer by its printed output. A block-format DAC file issued with two keys
 * must print its header fields and no failure marker. A packet-format MAC file must print a
 * failure marker and the text 3030.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyFileViewerTest {

	/** Runs the viewer and returns what it printed to standard output and standard error. */
	static String view(String path) {
		// Both streams go to one buffer so that failure text written to standard error is captured
		// too. They are put back in finally so that a throwing main cannot leave later tests
		// writing into the buffer.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			KeyFileViewer.main(new String[] { path });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	void printsTheHeaderOfABlockFileAndFailsOnAPacketFile(@TempDir File dir) {
		String block = view(KeyFiles.issue(dir, "dac.sc", "-type", "DAC", "-cipher", "ARIA", "-server", "SRV-7", "Server 7",
				"-key", "user01", "User One", "-key", "group01", "Group One"));
		assertFalse(block.contains("=== FAIL"), block);
		for (String line : new String[] { "ALGORITHM : ARIA", "KEYFILE_VERSION : 3", "KEY_TYPE : 1 ", "KEY_COUNT (except MASTERKEY) : 2",
				"SERVER_ID : SRV-7", "SERVER_NAME : Server 7" }) {
			assertTrue(block.contains(line), line);
		}

		String packet = view(KeyFiles.issue(dir, "mac.sc", "-type", "MAC", "-cipher", "AES", "-format", "packet", "-server",
				"SRV-7", "Server 7", "-key", "cat01", "Category 1"));
		assertTrue(packet.contains("=== FAIL"), packet);
		assertTrue(packet.contains("3030"), packet);
	}
}

/*
 * Checks that FindBufferSize times copies of a 3 MiB file from 2048 up to 2097152 bytes and picks
 * a power of two in that range as the best size, leaving no copy behind. A second test checks that
 * Util.copyFile reports a failed final write as Long.MAX_VALUE.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lantatro.util.Util;

class FindBufferSizeTest {
	@Test
	void findsTheFastestBufferOfAFewMB(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("big.bin");
		// 3 * 1024 * 1024 = 3145728, the size that each printed line must report.
		Files.write(file, new byte[3 * 1024 * 1024]);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures standard output and restores it in the finally block, even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			FindBufferSize.main(new String[] { file.toString() });
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed.contains("[BUFFER_2048] [SIZE]3145728 [TIME]"), printed);
		assertTrue(printed.contains("[BUFFER_2097152] [SIZE]3145728 [TIME]"), printed);
		Matcher m = Pattern.compile("Good BufferSize : (\\d+)").matcher(printed);
		assertTrue(m.find(), printed);
		int size = Integer.parseInt(m.group(1));
		// bitCount == 1 holds only for powers of two, so the chosen size must be one of the tried
		// buffers.
		assertTrue(size >= 2048 && size <= 2097152 && Integer.bitCount(size) == 1, printed);
		// The working copy must be deleted once timing is done.
		assertFalse(Files.exists(dir.resolve("big.bin.cpy")));
	}

	@Test
	void aCopyWhoseLastWriteFailsIsNoResult(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("small.bin");
		Files.write(file, new byte[1000]);
		// /dev/full takes the open and refuses the write that closing the 2048-byte buffer makes
		assertEquals(Long.MAX_VALUE, Util.getInstance().copyFile(file.toString(), "/dev/full", 2048));
	}
}

package com.lantatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void readIntTakesFourBytesThatComeInPiecesAndZeroAtTheEnd() {
		// a SequenceInputStream hands out each part's bytes in a read of its own
		SequenceInputStream is = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }),
				new ByteArrayInputStream(new byte[] { 3, 4, 5 }));
		assertEquals(0x04030201, Util.getInstance().readInt(is));
		assertEquals(0, Util.getInstance().readInt(is));
	}
}

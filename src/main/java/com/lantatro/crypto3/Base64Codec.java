package com.lantatro.crypto3;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 인코더/디코더 (줄바꿈 없이 인코딩, 디코딩은 문자표 밖의 문자를 건너뛴다)
 */
public class Base64Codec {

	/** data[off, off+len) 를 Base64 문자로 인코딩한다. */
	public static char[] encode(byte[] data, int off, int len) {
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, off, off + len)).toCharArray();
	}

	/** Base64 문자를 디코딩한다. */
	public static byte[] decode(char[] data) {
		return Base64.getMimeDecoder().decode(new String(data));
	}
}

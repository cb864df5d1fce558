/*
 * Holds fixed-size byte and char buffers for document header fields. Each setter copies its input
 * to the start of its buffer without clearing what lies beyond, so a shorter value leaves the
 * trailing bytes of an earlier one in place.
 */
package com.lantatro.crypto;

/**
 * Document 헤더 정보를 담고 있는 버퍼
 */
class HeaderBuffers {
	// 문서 ID
	byte[] id = new byte[20];

	// 문서 암호화 키
	byte[] key = new byte[0];

	// 문서 ID 이름
	byte[] idName = new byte[50];

	byte[] loginId = new byte[128];

	// 키 인덱스 정보
	byte[] indexInfo = new byte[128];

	// access class 목록
	byte[] accessClassList = new byte[1024];

	byte[] headerBlockA = new byte[76];

	byte[] headerBlockB = new byte[76];

	byte[] groupPath = new byte[1024];

	byte[] encTarget = new byte[128];

	byte[] emptyBytesA = new byte[0];

	byte[] emptyBytesB = new byte[0];

	// 문자열 ID
	char[] idChars = new char[20];
	char[] idNameChars = new char[50];

	// 생성자
	public HeaderBuffers() {

	}

	/**
	 * Null input is ignored. Input longer than the 20-byte buffer makes System.arraycopy throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setId(byte[] szId) {
		if (szId != null) {
			System.arraycopy(szId, 0, id, 0, szId.length);
		}
	}

	/**
	 * key starts empty and is reallocated to the incoming length whenever that length is larger.
	 */
	public void setKey(byte[] szKey) {
		int len = 0;
		if (szKey != null) {
			len = szKey.length;
			if (len > key.length)
				key = new byte[len];
			System.arraycopy(szKey, 0, key, 0, key.length);
		}
	}

	public void setIdName(byte[] szIdName) {
		if (szIdName != null) {
			System.arraycopy(szIdName, 0, idName, 0, szIdName.length);
		}
	}

	public void setIndexInfo(byte[] szIndexInfo) {
		if (szIndexInfo != null) {
			System.arraycopy(szIndexInfo, 0, indexInfo, 0, szIndexInfo.length);
		}
	}

	/**
	 * Chars are encoded with the platform default charset before the copy, so the encoded byte
	 * count must fit in the 128 bytes.
	 */
	public void setIndexInfoFromChars(char[] szIndexInfo) {
		if (szIndexInfo != null) {
			byte[] tBuf = new String(szIndexInfo).getBytes();
			System.arraycopy(tBuf, 0, indexInfo, 0, tBuf.length);
		}
	}

	public void setAccessClassList(byte[] szAccessClassList) {
		if (szAccessClassList != null) {
			System.arraycopy(szAccessClassList, 0, accessClassList, 0,
					szAccessClassList.length);
		}
	}

	public void setAccessClassListFromChars(char[] szAccessClassList) {
		if (szAccessClassList != null) {
			byte[] tBuf = new String(szAccessClassList).getBytes();
			System.arraycopy(tBuf, 0, accessClassList, 0, tBuf.length);
		}
	}

	public void setIdString(String szIdW) {
		char[] tChar = szIdW.toCharArray();
		System.arraycopy(tChar, 0, idChars, 0, tChar.length);
	}

	/**
	 * Keeps the raw chars in idNameChars and the default-charset bytes in idName. Only the byte
	 * copy is truncated to 50 bytes, so 20 Hangul characters that encode to 60 UTF-8 bytes keep
	 * their first 50 bytes.
	 */
	public void setIdNameFromChars(char[] szIdNameW) {
		if (szIdNameW != null) {
			System.arraycopy(szIdNameW, 0, idNameChars, 0, szIdNameW.length);
			byte[] tByte = new String(szIdNameW).getBytes();
			int idNameLength = tByte.length;
			
			if (idNameLength > idName.length) {
				idNameLength = idName.length;
			}
			System.arraycopy(tByte, 0, idName, 0, idNameLength);
		}
	}
}

package com.lantatro.crypto;

/**
 * 마스터 키, 해시 값, 암호화 방향정보를 갖고있는 클래스
 */
class MasterKeyHolder {
	// 마스터키 버퍼
	byte masterKey[] = new byte[0];

	// 암호화 방향정보
    byte direction[] = new byte[16];

    // 해쉬값
    byte hashValue[] = new byte[20];

	/**
	 * 생성자
	 */

	public MasterKeyHolder() {

	}

	/**
	 * 마스터키 셋팅
	 * 
	 * @param szVfiMasterKey
	 *            설정할 마스터키
	 * @throws CryptoException
	 */
	public void setMasterKey(byte[] szVfiMasterKey) throws CryptoException {
		// masterKey starts empty and is replaced by an array of the key's length whenever the
		// lengths differ.
		int len = 0;
		if (szVfiMasterKey != null) {
			len = szVfiMasterKey.length;
			if (len != masterKey.length)
				masterKey = new byte[len];
			System.arraycopy(szVfiMasterKey, 0, masterKey, 0, masterKey.length);
		}
	}

	/**
	 * 암호화 방향정보 셋팅
	 * 
	 * @param szVfiPdirection
	 *            설정할 암호화 방향정보
	 * @throws CryptoException
	 */
	public void setDirection(String szVfiPdirection) throws CryptoException {
		// Encoded input over 16 bytes is rejected with 2001. A null argument throws
		// NullPointerException.
		byte tByte[] = szVfiPdirection.getBytes();
		if (tByte.length > direction.length) {
			throw new CryptoException(2001, szVfiPdirection);
		}
	
		System.arraycopy(tByte, 0, direction, 0, tByte.length);
	}

	/**
	 * 해쉬값 셋팅
	 * 
	 * @param szVfiHashValue
	 *            설정할 해쉬값
	 * @throws CryptoException
	 */
	public void setHashValue(byte[] szVfiHashValue) throws CryptoException {
		// Same rule as the master key, starting from 20 bytes.
		int len = 0;
		if (szVfiHashValue != null) {
			len = szVfiHashValue.length;
			if (len != hashValue.length)
				hashValue = new byte[len];
			System.arraycopy(szVfiHashValue, 0, hashValue, 0, hashValue.length);
		}
	}
}

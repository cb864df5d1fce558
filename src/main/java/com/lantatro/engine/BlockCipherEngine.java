package com.lantatro.engine;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

/**
 * AES 블록 엔진 (ECB, 16바이트 블록).
 * blockEncrypt/blockDecrypt 는 성공 시 1, padEncrypt/padDecrypt 는 쓴 길이(오류 시 음수)를 반환한다.
 */
public class BlockCipherEngine {

	private static final int BLOCK_SIZE = 16;

	/**
	 * 키로 AES 키 객체를 만든다. keyLen 은 바이트 단위이다.
	 */
	public Object makeKey(byte[] key, int keyLen) throws InvalidKeyException {
		if (key == null || (keyLen != 16 && keyLen != 24 && keyLen != 32) || key.length < keyLen) {
			throw new InvalidKeyException("invalid AES key length : " + keyLen);
		}
		return new SecretKeySpec(key, 0, keyLen, "AES");
	}

	/** inputBits 비트만큼의 완전한 블록을 암호화한다. */
	public int blockEncrypt(byte[] input, int inputBits, byte[] output, Object roundKeys) {
		return block(javax.crypto.Cipher.ENCRYPT_MODE, input, inputBits / 8, output, roundKeys) < 0 ? -1 : 1;
	}

	/** inputBits 비트만큼의 완전한 블록을 복호화한다. */
	public int blockDecrypt(byte[] input, int inputBits, byte[] output, Object roundKeys) {
		return block(javax.crypto.Cipher.DECRYPT_MODE, input, inputBits / 8, output, roundKeys) < 0 ? -1 : 1;
	}

	/** inputLen 바이트를 PKCS#7 패딩과 함께 암호화하고 쓴 길이를 반환한다. */
	public int padEncrypt(byte[] input, int inputLen, byte[] output, Object roundKeys) {
		int pad = BLOCK_SIZE - inputLen % BLOCK_SIZE;
		byte[] padded = new byte[inputLen + pad];
		System.arraycopy(input, 0, padded, 0, inputLen);
		for (int i = inputLen; i < padded.length; i++) {
			padded[i] = (byte) pad;
		}
		return block(javax.crypto.Cipher.ENCRYPT_MODE, padded, padded.length, output, roundKeys);
	}

	/** inputLen 바이트를 복호화하고 패딩을 뺀 길이를 반환한다. */
	public int padDecrypt(byte[] input, int inputLen, byte[] output, Object roundKeys) {
		if (inputLen <= 0 || inputLen % BLOCK_SIZE != 0) {
			return -1;
		}
		if (block(javax.crypto.Cipher.DECRYPT_MODE, input, inputLen, output, roundKeys) < 0) {
			return -1;
		}
		int pad = output[inputLen - 1] & 0xff;
		if (pad < 1 || pad > BLOCK_SIZE) {
			return -2;
		}
		for (int i = inputLen - pad; i < inputLen; i++) {
			if ((output[i] & 0xff) != pad) {
				return -2;
			}
		}
		return inputLen - pad;
	}

	private int block(int opmode, byte[] input, int len, byte[] output, Object roundKeys) {
		try {
			javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(opmode, (SecretKeySpec) roundKeys);
			return aes.doFinal(input, 0, len - len % BLOCK_SIZE, output, 0);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}
}

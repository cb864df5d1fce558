package com.lantatro.engine;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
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

	/** inputBits 비트 안의 완전한 블록을 암호화한다. */
	public int blockEncrypt(byte[] input, int inputBits, byte[] output, Object sessionKey) {
		int len = inputBits / 8;
		return run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, input, len - len % BLOCK_SIZE, output, sessionKey) < 0 ? -1 : 1;
	}

	/** inputBits 비트 안의 완전한 블록을 복호화한다. */
	public int blockDecrypt(byte[] input, int inputBits, byte[] output, Object sessionKey) {
		int len = inputBits / 8;
		return run("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, input, len - len % BLOCK_SIZE, output, sessionKey) < 0 ? -1 : 1;
	}

	/** inputLen 바이트를 PKCS#5 패딩과 함께 암호화하고 쓴 길이를 반환한다. */
	public int padEncrypt(byte[] input, int inputLen, byte[] output, Object sessionKey) {
		return run("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, input, inputLen, output, sessionKey);
	}

	/** inputLen 바이트를 복호화하고 패딩을 뺀 길이를 반환한다. 패딩이 올바르지 않으면 음수 */
	public int padDecrypt(byte[] input, int inputLen, byte[] output, Object sessionKey) {
		return run("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, input, inputLen, output, sessionKey);
	}

	private int run(String transformation, int opmode, byte[] input, int len, byte[] output, Object sessionKey) {
		try {
			Cipher aes = Cipher.getInstance(transformation);
			aes.init(opmode, (SecretKeySpec) sessionKey);
			return aes.doFinal(input, 0, len, output, 0);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}
}

package com.lantatro.crypto3;

import com.lantatro.engine.BlockCipherEngine;
import com.lantatro.key.DocumentSecurityKey;
import com.lantatro.key.Key;

import java.security.InvalidKeyException;
import java.util.Arrays;

public class AesCipher extends AbstractCipher {
	private BlockCipherEngine engine = null;
	private Object sessionKey = null;
	private byte[] inBuf = new byte[0];
	private byte[] outBuf = new byte[0];
	private byte[] held = new byte[0];

	protected AesCipher() {
		engine = new BlockCipherEngine();
	}

	/**
	 * <pre>
	 * AES 키 초기화
	 * 매개변수
	 * 	opmode   [in] 암호화 : 0 / 복호화 : 1
	 * 	key      [in] 키 
	 * 예외
	 * CipherException 
	 * </pre>
	 */
	public void init(int opmode, byte[] key) throws CipherException {
		if (key == null) {
			throw new CipherException(4020, "init() FAIL - key is null");
		}
		try {
			// set mode
			setMode(opmode);
			held = new byte[0];
			// set key
			this.key = new byte[key.length];
			System.arraycopy(key, 0, this.key, 0, key.length);
			sessionKey = engine.makeKey(key, key.length);
		} catch (InvalidKeyException e) {
			throw new CipherException(4020);
		}
	}

	/**
	 * <pre>
	 * Key 객체로 AES 키를 초기화한다.
	 * 매개변수
	 * 	opmode   [in] 암호화 : 0 / 복호화 : 1
	 * 	key      [in] 키 
	 * </pre>
	 */
	public void init(int opmode, Key key) throws CipherException {
		if (key == null) {
			throw new CipherException(4020, "init() FAIL - key is null");
		}

		try {
			// set mode
			setMode(opmode);
			held = new byte[0];
			if (key instanceof DocumentSecurityKey) {
				byte[] securityKey = ((DocumentSecurityKey) key).getEncoded();
				this.key = new byte[securityKey.length];
				System.arraycopy(securityKey, 0, this.key, 0, securityKey.length);
				sessionKey = engine.makeKey(securityKey, securityKey.length);
			}
		} catch (InvalidKeyException e) {
			throw new CipherException(4020);
		}
	}

	/**
	 * <pre>
	 * 설정된 키를 반환한다.
	 * </pre>
	 */
	public byte[] getKey() {
		if (key != null) {
			byte[] _key = new byte[key.length];
			System.arraycopy(key, 0, _key, 0, key.length);
			return _key;
		}
		return new byte[0];
	}

	/**
	 * <pre>
	 * 데이터를 업데이트한다.
	 * 
	 * 파라미터 설명)
	 * 	input       [in] 입력 할 버퍼
	 *  inputOffset [in] Buffer의 시작 offset
	 *  inputLen    [in] Length
	 *  
	 * </pre>
	 */
	public byte[] update(byte[] input, int inputOffset, int inputLen)
			throws CipherException {

		byte[] output = new byte[held.length + inputLen];
		return Arrays.copyOf(output, update(input, inputOffset, inputLen, output, 0));
	}

	public int update(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws CipherException {

		if (inputLen <= 0 || inputOffset < 0 || outputOffset < 0)
			throw new CipherException(4030,
					"update() FAIL - inputLen <= 0 or inputOffset < 0 or or outputOffset < 0");
		
		if (input.length - inputOffset < inputLen)
			throw new CipherException(4030, "update() FAIL - ( "
					+ input.length + " - " + inputOffset + " < " + inputLen
					+ " )");
		
		int len = takeHeld(input, inputOffset, inputLen);
		// a part block is held back for the next call
		held = Arrays.copyOfRange(inBuf, len - len % 16, len);
		len -= held.length;

		int ret;

		if (this.mode == 0) {
			ret = engine.blockEncrypt(inBuf, len * 8, outBuf, sessionKey);
			if (ret != 1) {
				throw new CipherException(4040,
						"update() FAIL - blockEncrypt() = " + ret);
			}
		} else {
			ret = engine.blockDecrypt(inBuf, len * 8, outBuf, sessionKey);
			if (ret != 1) {
				throw new CipherException(4040,
						"update() FAIL - blockDecrypt() = " + ret);
			}
		}
		
		System.arraycopy(outBuf, 0, output, outputOffset, len);
		return len;
	}

	/**
	 * <pre>
	 * 마지막 데이터를 패딩과 함께 처리하고 결과를 반환한다.
	 * 
	 * 파라미터 설명)
	 * 	input       [in] 입력 할 버퍼
	 *  inputOffset [in] Buffer의 시작 offset
	 *  inputLen    [in] Length
	 *  
	 * </pre>
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen)
			throws CipherException {

		byte[] tempBuf = new byte[held.length + inputLen + 16];
		int len = doFinal(input, inputOffset, inputLen, tempBuf, 0);
		byte[] output = new byte[len];
		System.arraycopy(tempBuf, 0, output, 0, output.length);
		return output;
	}

	public int doFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws CipherException {
		
		if (inputLen <= 0 || inputOffset < 0 || outputOffset < 0)
			throw new CipherException(4030,
					"doFinal() FAIL - inputLen <= 0 or inputOffset < 0 or outputOffset < 0");
		
		if (input.length - inputOffset < inputLen){
			throw new CipherException(4030, "doFinal() FAIL - ( "
					+ input.length + " - " + inputOffset + " < " + inputLen
					+ " )");
			}
		
		int len = takeHeld(input, inputOffset, inputLen);
		held = new byte[0];

		int ret;
		if (this.mode == 0) {
			ret = engine.padEncrypt(inBuf, len, outBuf, sessionKey);
			if (ret < 0)
				throw new CipherException(4040,
						"doFinal() FAIL - padEncrypt() = " + ret);
		} else {
			ret = engine.padDecrypt(inBuf, len, outBuf, sessionKey);
			if (ret < 0)
				throw new CipherException(4040,
						"doFinal() FAIL - padDecrypt() = " + ret);
		}
		
		System.arraycopy(outBuf, 0, output, outputOffset, ret);

		return ret;
	}

	/** Puts the bytes held back by update, then the input, into inBuf and returns their length. */
	private int takeHeld(byte[] input, int inputOffset, int inputLen) {
		int len = held.length + inputLen;
		if (inBuf.length < len) {
			inBuf = new byte[len];
			outBuf = new byte[len + 16];
		}
		System.arraycopy(held, 0, inBuf, 0, held.length);
		System.arraycopy(input, inputOffset, inBuf, held.length, inputLen);
		return len;
	}

}

package com.lantatro.crypto3;

import com.lantatro.engine.BlockCipherEngine;
import com.lantatro.key.DocumentSecurityKey;
import com.lantatro.key.Key;

import java.security.InvalidKeyException;

public class AesCipher extends AbstractCipher {
	private BlockCipherEngine engine = null;
	private Object roundKeys = null;
	private byte[] inBuf = new byte[0];
	private byte[] outBuf = new byte[0];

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
			// set key
			this.key = new byte[key.length];
			System.arraycopy(key, 0, this.key, 0, key.length);
			roundKeys = engine.makeKey(key, key.length);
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
			if (key instanceof DocumentSecurityKey) {
				byte[] securityKey = ((DocumentSecurityKey) key).getEncoded();
				this.key = new byte[securityKey.length];
				System.arraycopy(securityKey, 0, this.key, 0, securityKey.length);
				roundKeys = engine.makeKey(securityKey, securityKey.length);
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

		byte[] output = new byte[inputLen];
		update(input, inputOffset, inputLen, output, 0);
		return output;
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
		
		if (inBuf.length < inputLen) {
			inBuf = new byte[inputLen];
			outBuf = new byte[inputLen + 16];
		}
		
			
		System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

		int ret;

		if (this.mode == 0) {
			ret = engine.blockEncrypt(inBuf, inputLen * 8, outBuf, roundKeys);
			if (ret != 1) {
				throw new CipherException(4040,
						"update() FAIL - blockEncrypt() = " + ret);
			}
		} else {
			ret = engine.blockDecrypt(inBuf, inputLen * 8, outBuf, roundKeys);
			if (ret != 1) {
				throw new CipherException(4040,
						"update() FAIL - blockDecrypt() = " + ret);
			}
		}
		
		System.arraycopy(outBuf, 0, output, outputOffset, inputLen);
		return inBuf.length;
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

		byte[] tempBuf = new byte[inputLen + 16];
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
		
		if (inBuf.length < inputLen) {
			inBuf = new byte[inputLen];
			outBuf = new byte[inputLen + 16];
		}

		System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

		int ret;
		if (this.mode == 0) {
			ret = engine.padEncrypt(inBuf, inputLen, outBuf, roundKeys);
			if (ret < 0)
				throw new CipherException(4040,
						"doFinal() FAIL - padEncrypt() = " + ret);
		} else {
			ret = engine.padDecrypt(inBuf, inputLen, outBuf, roundKeys);
			if (ret < 0)
				throw new CipherException(4040,
						"doFinal() FAIL - padDecrypt() = " + ret);
		}
		
		System.arraycopy(outBuf, 0, output, outputOffset, ret);

		return ret;
	}

}

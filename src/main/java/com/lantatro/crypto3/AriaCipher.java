/*
 * Wraps the SFCrypto library as a CipherSpi that encrypts when the mode is 0 and decrypts
 * otherwise, keeping the parameters, library state and one reusable output stream per instance.
 * Either init must run first: it records the key and starts the library in the chosen direction.
 * Each update puts the bytes held from the previous call in front of the new input, feeds them to
 * the library, takes the stream's contents, then runs the library's final step and saves the
 * trailing part block. doFinal does the same without holding anything back and, when decrypting,
 * trims the padding length the library reports. The array-output overloads call the
 * byte[]-returning ones and copy the result.
 */
package com.lantatro.crypto3;

import com.sf.cmvp.CIPHER_PARAM;
import com.sf.cmvp.SFCrypto;
import com.lantatro.key.DocumentSecurityKey;
import com.lantatro.key.Key;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class AriaCipher extends AbstractCipher {
	
	private SFCrypto crypto = null;
	private CIPHER_PARAM params = null;
	/**
	 * Collects library output for one call; every update and doFinal empties it in finally, so
	 * nothing carries over between calls.
	 */
	private ByteArrayOutputStream buffer = null;
	/**
	 * Bytes from the end of the last update's combined input, placed ahead of the next input; both
	 * init overloads and doFinal reset it to empty.
	 */
	private byte[] held = new byte[0];
	
	protected AriaCipher() {
		crypto = new SFCrypto();
		params = new CIPHER_PARAM();
		buffer = new ByteArrayOutputStream();
	}
	
	/**
	 * <pre>
	 * Aria 키 초기화
	 * 매개변수
	 * 	opmode   [in] 암호화 : 0 / 복호화 : 1
	 * 	key      [in] 키 
	 * 예외
	 * CipherException 
	 * </pre>
	 */	
	public void init(int opmode, byte[] key) throws CipherException{
		if(key == null){
			throw new CipherException(4020,"init() FAIL - key is null");
		}
		try{
			//set mode
			setMode(opmode);
			held = new byte[0];
			//set key
			this.key = new byte[key.length];
			System.arraycopy(key, 0, this.key, 0, key.length);
			// Both init overloads set the same fixed cipher, mode and padding IDs, and pass the
			// key array as both the IV and the secret key.
			params.setCipherID(12);
			params.setModeID(2);
			params.setPaddingID(4);
			params.setIVec(key);
			params.setSKey(key);
			// Mode 0 starts encryption and any other value starts decryption, matching update and
			// doFinal, which only test mode == 0.
			if(opmode == 0){
				crypto.encrypt_init(params);
			}else{
				crypto.decrypt_init(params);
			}
			
		}catch(Exception e){
			// Any library failure becomes code 4020 carrying the original exception's text.
			throw new CipherException(4020,e.toString());
		}
	}
	
	public void init(int opmode, Key key) throws CipherException{
		if(key == null){
			throw new CipherException(4020,"init() FAIL - key is null");
		}
		
		try{
			//set mode
			setMode(opmode);
			held = new byte[0];
			//set key
			if(key instanceof DocumentSecurityKey){
				byte[] securityKey = ((DocumentSecurityKey)key).getEncoded();
				this.key = new byte[securityKey.length];
				System.arraycopy(securityKey, 0, this.key, 0, securityKey.length);				
				params.setCipherID(12);
				params.setModeID(2);
				params.setPaddingID(4);
				params.setIVec(securityKey);
				params.setSKey(securityKey);
				if(opmode == 0){
					crypto.encrypt_init(params);
				}else{
					crypto.decrypt_init(params);
				}
			}			
		}catch(Exception e){
			throw new CipherException(4020,e.toString());
		}
	}	
	
	/**
	 * <pre>
	 * 설정된 키를 반환한다.
	 * </pre>
	 */
	public byte[] getKey(){
		// A copy is returned so callers cannot change the stored key; with no key set it is an
		// empty array, which CipherInputStream takes to mean no key yet.
		if(key != null){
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
	public byte[] update(byte[] input,int inputOffset,int inputLen)
	throws CipherException
	{
		try{
			if(inputLen <= 0 || inputOffset < 0)
				throw new CipherException(4030,"update() FAIL - inputLen(" + inputLen + ") <= 0 or inputOffset(" + inputOffset + ")  < 0");
			if(input.length-inputOffset < inputLen)
				throw new CipherException(4030,"update() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");

			// Combined input is the held bytes followed by the new slice; for example 5 held plus
			// 32 new gives 37 bytes.
			byte[] inBuf = new byte[held.length + inputLen];
			
			System.arraycopy(held, 0, inBuf, 0, held.length);
			System.arraycopy(input, inputOffset, inBuf, held.length, inputLen);
			//a part block is held back for the next call; each update ends the chain
			held = Arrays.copyOfRange(inBuf, inBuf.length - inBuf.length % 16, inBuf.length);
			
			byte[] output = null;
			
			if(this.mode == 0){
				// The stream is read after the update but before the final call, so bytes written
				// by the final step are not returned and are dropped by the reset in finally.
				crypto.encrypt_update(buffer, inBuf);
				output = buffer.toByteArray();
				crypto.encrypt_final(buffer);
			}else{
				crypto.decrypt_update(buffer, inBuf);
				output = buffer.toByteArray();
				crypto.decrypt_final(12);
			}
			
			return output;
		}catch(CipherException e){
			throw e;
		}catch(Exception e){
			throw new CipherException(4040,e.toString());
		}finally{
			buffer.reset();
		}
	}
		
	
	public int update(byte[] input, int inputOffset, int inputLen,byte[] output, int outputOffset) throws CipherException{
		if(outputOffset < 0){
			throw new CipherException(4030,"update() FAIL - outputOffset < 0");
		}
		// Input bounds are checked by the called overload; output must have room for the result,
		// or arraycopy throws IndexOutOfBoundsException.
		byte[] outBuf = this.update(input, inputOffset, inputLen);

		System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
		
		return outBuf.length;
	}		
	
	/**
	 * <pre>
	 * 마지막 데이터를 처리하고 결과를 반환한다.
	 * 
	 * 파라미터 설명)
	 * 	input       [in] 입력 할 버퍼
	 *  inputOffset [in] Buffer의 시작 offset
	 *  inputLen    [in] Length
	 *  
	 * </pre>
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException{
		try{
			if(inputLen <= 0 || inputOffset < 0)
				throw new CipherException(4030,"doFinal() FAIL - inputLen(" + inputLen + ") <= 0 or inputOffset(" + inputOffset + ")  < 0");
			if(input.length-inputOffset < inputLen)
				throw new CipherException(4030,"doFinal() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");

			byte[] inBuf = new byte[held.length + inputLen];
			
			System.arraycopy(held, 0, inBuf, 0, held.length);
			System.arraycopy(input, inputOffset, inBuf, held.length, inputLen);
			// held is cleared so a following update starts with no leftover bytes.
			held = new byte[0];
			
			byte[] output = null;

			if(this.mode == 0){
				crypto.encrypt_update(buffer, inBuf);
				// Encryption reads the stream after the final call, so the padded last block is
				// part of the result.
				crypto.encrypt_final(buffer);		
				output = buffer.toByteArray();
			}else{
				crypto.decrypt_update(buffer, inBuf);
				// The value returned is taken as the padding length; a negative value is reported
				// as failure.
				int padLength = crypto.decrypt_final(12);			
				if(padLength < 0){
					throw new CipherException(4040, "doFinal() FAIL - decrypt_final : " + padLength);
				}
				// Padding is cut from the end: 32 decrypted bytes with padLength 5 give a 27-byte
				// result.
				int dataLength = buffer.size()-padLength;					
				output = new byte[dataLength];					
				System.arraycopy(buffer.toByteArray(), 0, output, 0, dataLength);				
			}
			
			return output;
		}catch(CipherException e){
			throw e;
		}catch(Exception e){
			throw new CipherException(4040,e.toString());
		}finally{
			buffer.reset();
		}
	}
	
	public int doFinal(byte[] input, int inputOffset, int inputLen,byte[] output, int outputOffset) throws CipherException{
		if(outputOffset < 0){
			throw new CipherException(4030,"doFinal() FAIL - outputOffset < 0");
		}
		byte[] outBuf = doFinal(input, inputOffset, inputLen);
		System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
		
		return outBuf.length;
	}	
}

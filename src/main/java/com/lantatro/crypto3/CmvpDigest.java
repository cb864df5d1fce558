/*
 * Hashes data through the SFCrypto library: setMode starts the hash with the given algorithm ID
 * and must come before any update, the update overloads feed bytes, and getOutput finishes the
 * hash into a fresh stream and returns its bytes.
 */
package com.lantatro.crypto3;

import com.sf.cmvp.SFCrypto;

import java.io.ByteArrayOutputStream;

public class CmvpDigest extends Digest {

	private SFCrypto crypto = null;
	
	protected CmvpDigest() {
		crypto = new SFCrypto();
	}
	
	/**
	 * <pre>
	 * Hash Algorithm을 Init해  주는 함수
	 *  
	 * 매개변수
	 * 	hashID        [in] hash 알고리즘 ID
	 * </pre>
	 */
	public void setMode(int hashID) {
		crypto.hash_init(hashID);
	}

	public void update(byte input) {
		crypto.hash_update(new byte[]{input});
	}

	public void update(byte[] input) {
		crypto.hash_update(input);
	}

	public void update(byte[] input, int inputOffset, int inputLen) {
		byte[] tmp = new byte[inputLen];				
		System.arraycopy(input, inputOffset, tmp, 0, inputLen);
		this.update(tmp);
	}

	public byte[] getOutput() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		crypto.hash_final(baos);		
		return baos.toByteArray();
	}

}

/*
 * Reads from an underlying stream and passes each chunk through a Cipher, writing the result into
 * the caller's array. A chunk that fills the requested length goes through update, and a shorter
 * one goes through doFinal, so the first short read is treated as the end of the data. If the
 * given cipher has no key, the constructor sets it up for decryption with a built-in 16-byte key.
 */
package com.lantatro.crypto3;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CipherInputStream extends FilterInputStream {
	private Cipher cipher = null;

	/**
	 * Scratch space reused across reads, replaced by a larger array only when a larger len is
	 * requested.
	 */
	private byte[] buffer = new byte[0];
	
	//default key
	private static byte[] defaultKey = null;
	
	static{
		defaultKey = new byte[16];
	}
	
	public CipherInputStream(InputStream in, Cipher cipher) {
		super(in);
		this.cipher = cipher;
		if(cipher.getKey().length == 0){
			try {
				// Opmode 1 means decrypt; a failure here is only printed, and the stream is still
				// built.
				cipher.init(1, defaultKey);
			} catch (CipherException e) {
				System.out.println(e);
			}
		}
	}

	private InputStream ensureOpen() throws IOException {
		InputStream input = in;
		if (input == null)
			throw new IOException("Stream closed");
		return input;
	}
	
	public int read(byte[] b, int off, int len) throws IOException{
		if((off+len) > b.length){
			throw new IllegalArgumentException("read() FAIL - off("+off+") + len("+len+") > b.length("+b.length+")");
		}
		
		if(buffer.length < len){
			buffer = new byte[len];
		}
		
		int nRead = ensureOpen().read(buffer, 0, len);
		
		try {
			if(nRead == len){
				this.cipher.update(buffer, 0, nRead, b, off);
			}else if(nRead > 0){
				nRead = this.cipher.doFinal(buffer,0, nRead, b, off);
			}
		} catch (CipherException e) {
			throw new IOException(e.toString());
		}
		
		return nRead;
	}

	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		return ensureOpen().skip(n);
	}


	public int available() throws IOException {
		return ensureOpen().available();
	}

	public void close() throws IOException {
		ensureOpen().close();
	}
}

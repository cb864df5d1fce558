/*
 * Checked exception carrying an integer error number. The number appears in the message and is
 * also returned by getErrorNo, so callers such as FileDecryptor can return it as a result code.
 */
package com.lantatro.crypto;

public class CryptoException extends Exception {
	int errorNo = 0;
	public CryptoException( int exceptionNo ) {
		super("exceptionNo : " + exceptionNo);
		errorNo = exceptionNo;
	}
	public CryptoException( int exceptionNo , String exceptionMsg ) {
		super("exceptionNo : " + exceptionNo + " : " + " exceptionMsg : "  + exceptionMsg);
		errorNo = exceptionNo;
	}
	public int getErrorNo() {
		return errorNo;
	}
}

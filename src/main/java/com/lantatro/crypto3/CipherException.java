/*
 * Checked exception carrying a numeric error code, readable through getCode, along with a message
 * that contains that number and an optional text.
 */
package com.lantatro.crypto3;

/**
 * <pre>
 * Exception발생시 throw할 exception 입니다.
 * </pre>
 * 
 */
public class CipherException extends Exception {

	int code = 0;

	public CipherException(int exceptionNo) {
		super("exceptionNo : " + exceptionNo);
		code = exceptionNo;
	}

	public CipherException(int exceptionNo, String exceptionMsg) {
		super("exceptionNo : " + exceptionNo + " : " + " exceptionMsg : "
				+ exceptionMsg);
		code = exceptionNo;
	}

	public int getCode() {
		return code;
	}
}

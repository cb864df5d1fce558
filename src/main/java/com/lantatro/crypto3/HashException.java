/*
 * Checked exception for digest failures, keeping the number in code and both the number and the
 * text in the message.
 */
package com.lantatro.crypto3;

/**
 * <pre>
 * Exception발생시 throw할 exception 입니다.
 * </pre>
 */
public class HashException extends Exception {

	int code = 0;

	public HashException(int exceptionNo, String exceptionMsg) {
		super("exceptionNo : " + exceptionNo + " : " + " exceptionMsg : "
				+ exceptionMsg);
		code = exceptionNo;
	}
}

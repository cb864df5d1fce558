package com.lantatro.key;

/**
 * <pre>
 * Exception 발생 시 throw할 exception 입니다.
 * </pre>
 * 
 */

public class KeyGenerationException extends Exception {

	int code = 0;

	/**
	 * Key Gen Exception
	 * 
	 */
	public KeyGenerationException(int exceptionNo, String exceptionMsg) {
		super("exceptionNo : " + exceptionNo + " : " + " exceptionMsg : "
				+ exceptionMsg);
		code = exceptionNo;
	}

}

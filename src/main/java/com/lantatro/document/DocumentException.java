/*
 * A checked exception carrying a numeric code, which also appears in the message: -31 gives
 * "Exception : -31."
 */
package com.lantatro.document;

public class DocumentException extends Exception
{
	int code = 0;

	public DocumentException(int exceptionNo)
	{
		super("Exception : " + exceptionNo + ".");
		code = exceptionNo;
	}

	public int getCode()
	{
		return code;
	}
}

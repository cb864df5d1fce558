/*
 * Checked exception that pairs a numeric error code with a message; either constructor stores the
 * code for getErrorCode and also puts it in the message text.
 */
package com.lantatro.keyfile;

public class KeyFileException extends Exception {
    int errorCode = 0;

    public KeyFileException(int exceptionNo) {
        super("Exception : " + exceptionNo + ".");
        this.errorCode = exceptionNo;
    }

    public KeyFileException(int exceptionNo, String exceptionMsg) {
        super("exceptionNo : " + exceptionNo + " : " + " exceptionMsg : " + exceptionMsg);
        this.errorCode = exceptionNo;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}

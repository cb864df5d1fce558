/*
 * Byte-fed processor contract: update takes single bytes or array ranges, and getOutput returns
 * the result.
 */
package com.lantatro.crypto3;

public interface CipherSink {

    public void setMode(int mode);

    public void update(byte input);

    public void update(byte[] input, int inputOffset, int inputLen);

    public byte[] getOutput();
}

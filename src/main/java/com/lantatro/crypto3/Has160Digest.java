/*
 * Adapts the Has160 hash to the Digest API: each update forwards to one Has160 instance, and
 * getOutput returns its digest.
 */
package com.lantatro.crypto3;

public class Has160Digest extends Digest {

    private Has160 hasher = null;

    protected Has160Digest() {
        hasher = new Has160();
    }

    /**
     * The hash is fixed, so the mode argument is ignored.
     */
    public void setMode(int hashID) {
    }

    public void update(byte input) {
        hasher.update(input);
    }

    public void update(byte[] input, int inputOffset, int inputLen) {
        hasher.update(input, inputOffset, inputLen);
    }

    public byte[] getOutput() {
        return hasher.digest();
    }
}

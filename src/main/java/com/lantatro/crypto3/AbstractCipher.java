/*
 * Base for ciphers holding a key byte array and an int mode that setMode stores.
 */
package com.lantatro.crypto3;

public abstract class AbstractCipher implements CipherSpi {

    protected byte[] key;

    protected int mode;

    protected AbstractCipher() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}

/*
 * Performs single-shot RSA encryption or decryption through SFCrypto, configured by init with a
 * key and a mode. init copies the key and fills one PKEY_PARAM with fixed parameter values and
 * either the public or the private key. Each update or doFinal call then validates its range,
 * copies the slice, and runs RSA_encrypt or RSA_decrypt into a shared ByteArrayOutputStream,
 * returning a copy of it. No data carries over between calls, so update and doFinal behave the
 * same. Range errors raise code 4030, library failures 4040 and init failures 4020.
 */
package com.lantatro.crypto3;

import com.sf.cmvp.PKEY_PARAM;
import com.sf.cmvp.SFCrypto;
import com.lantatro.key.DocumentSecurityKey;
import com.lantatro.key.Key;

import java.io.ByteArrayOutputStream;

public class RsaCipher extends AbstractCipher {

    private SFCrypto sfCrypto = null;
    private PKEY_PARAM pkeyParam = null;
    /**
     * Reused output sink for every call; each call resets it in finally, so results never
     * accumulate across calls.
     */
    private ByteArrayOutputStream outBuffer = null;

    protected RsaCipher() {
        sfCrypto = new SFCrypto();
        pkeyParam = new PKEY_PARAM();
        outBuffer = new ByteArrayOutputStream();
    }

    public void init(int opmode, byte[] keyData) throws CipherException {
        if (keyData == null) {
            throw new CipherException(4020, "init() FAIL - key is null");
        }
        try {
            setMode(opmode);

            // A private copy, so later changes to the caller's array do not alter the key.
            this.key = new byte[keyData.length];
            System.arraycopy(keyData, 0, this.key, 0, keyData.length);

            // These fixed parameter values match those in the Key overload, so change both
            // together.
            pkeyParam.setPkeyID(1);
            pkeyParam.setRsaKeyBit(256);
            pkeyParam.setEncID(3);
            pkeyParam.setHashID(4);
            // mode 0 encrypts with the public key, any other mode decrypts with the private key
            if (this.mode == 0) {
                pkeyParam.setPubkey(this.key);
            } else {
                pkeyParam.setPrivkey(this.key);
            }
        } catch (Exception ex) {
            throw new CipherException(4020, ex.toString());
        }
    }
    
    public void init(int opmode, Key key) throws CipherException {
        if (key == null) {
            throw new CipherException(4020, "init() FAIL - key is null");
        }
        try {
            setMode(opmode);
            
            // Only a DocumentSecurityKey is loaded; any other Key type sets the mode but leaves
            // any earlier key and parameters in place.
            if (key instanceof DocumentSecurityKey) {
                byte[] keyData = ((DocumentSecurityKey) key).getEncoded();
                
                this.key = new byte[keyData.length];
                System.arraycopy(keyData, 0, this.key, 0, keyData.length);
           
                pkeyParam.setPkeyID(1);
                pkeyParam.setRsaKeyBit(256);
                pkeyParam.setEncID(3);
                pkeyParam.setHashID(4);
                if (this.mode == 0) {
                    pkeyParam.setPubkey(this.key);
                } else {
                    pkeyParam.setPrivkey(this.key);
                }
            }
        } catch (Exception ex) {
            throw new CipherException(4020, ex.toString());
        }
    }

    /**
     * Returns a copy so callers cannot modify the held key, or an empty array when no key has been
     * set.
     */
    public byte[] getKey() {
        if (this.key != null) {
            byte[] keyBuf = new byte[this.key.length];
            System.arraycopy(this.key, 0, keyBuf, 0, this.key.length);
            return keyBuf;
        } else {
            return new byte[0];
        }
    }

    public byte[] update(byte[] input, int inputOffset, int inputLen) throws CipherException {
        try {
            // Example: an input of length 10 with offset 4 and length 7 leaves 6 bytes, fewer than
            // 7, so the call fails with 4030. A null input throws inside the try and becomes 4040.
            if (inputLen <= 0 || inputOffset < 0) {
                throw new CipherException(
                    4030,
                    new StringBuffer().append("update() FAIL - inputLen(").append(inputLen).append(") <= 0 or inputOffset(").append(inputOffset).append(")  < 0").toString());
            } else if ((input.length - inputOffset) < inputLen) {
                throw new CipherException(
                    4030,
                    new StringBuffer().append("update() FAIL - ( ").append(input.length).append(" - ").append(inputOffset).append(" < ").append(inputLen).append(" )").toString());
            }

            byte[] inBuf = new byte[inputLen];
            System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

            byte[] output = null;

            if (this.mode == 0) {
                // Any nonzero return code from SFCrypto is treated as failure and included in the
                // message.
                int nRet = sfCrypto.RSA_encrypt(outBuffer, inBuf, pkeyParam);
                if (nRet != 0) {
                    throw new CipherException(
                            4040,
                            new StringBuffer().append("update() FAIL - RSA_encrypt : ").append(nRet).toString());
                }
                output = outBuffer.toByteArray();
            } else {
                int nRet = sfCrypto.RSA_decrypt(outBuffer, inBuf, pkeyParam);
                if (nRet != 0) {
                    throw new CipherException(
                            4040,
                            new StringBuffer().append("update() FAIL - RSA_decrypt : ").append(nRet).toString());
                }
                output = outBuffer.toByteArray();
            }

            return output;
        } catch (CipherException ex) {
            // Rethrown unchanged so validation and library errors keep their own codes instead of
            // becoming 4040.
            throw ex;
        } catch (Exception ex) {
            throw new CipherException(4040, ex.toString());
        } finally {
            // Runs on success and failure alike; toByteArray has already copied the result, so
            // clearing here leaves the returned array intact.
            outBuffer.reset();
        }
    }

    public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
        if (outputOffset < 0) {
            throw new CipherException(4030, "update() FAIL - outputOffset < 0");
        }

        byte outBuf[] = update(input, inputOffset, inputLen);

        // If output is too short, System.arraycopy throws an IndexOutOfBoundsException that is not
        // wrapped in CipherException.
        System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
        // Returns the number of bytes written into output, as the matching doFinal overload does.
        return outBuf.length;
    }

    /**
     * Same checks and processing as the array-returning update; with no buffered state, finishing
     * simply transforms this input.
     */
    public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException {
        try {
            if (inputLen <= 0 || inputOffset < 0) {
                throw new CipherException(
                    4030,
                    new StringBuffer().append("doFinal() FAIL - inputLen(").append(inputLen).append(") <= 0 or inputOffset(").append(inputOffset).append(")  < 0").toString());
            } else if ((input.length - inputOffset) < inputLen) {
                throw new CipherException(
                    4030,
                    new StringBuffer().append("doFinal() FAIL - ( ").append(input.length).append(" - ").append(inputOffset).append(" < ").append(inputLen).append(" )").toString());
            }

            byte[] inBuf = new byte[inputLen];
            System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

            byte[] output = null;

            if (this.mode == 0) {
                int nRet = sfCrypto.RSA_encrypt(outBuffer, inBuf, pkeyParam);
                if (nRet != 0) {
                    throw new CipherException(
                            4040,
                            new StringBuffer().append("doFinal() FAIL - RSA_encrypt : ").append(nRet).toString());
                }
                output = outBuffer.toByteArray();
            } else {
                int nRet = sfCrypto.RSA_decrypt(outBuffer, inBuf, pkeyParam);
                if (nRet != 0) {
                    throw new CipherException(
                            4040,
                            new StringBuffer().append("doFinal() FAIL - RSA_decrypt : ").append(nRet).toString());
                }
                output = outBuffer.toByteArray();
            }
            return output;
        } catch (CipherException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CipherException(4040, ex.toString());
        } finally {
            outBuffer.reset();
        }
    }

    public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
        if (outputOffset < 0) {
            throw new CipherException(4030, "doFinal() FAIL - outputOffset < 0");
        }

        byte outBuf[] = doFinal(input, inputOffset, inputLen);

        // As in the matching update overload, the output array must have room for the whole result
        // at outputOffset.
        System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
        return outBuf.length;
    }
}

/*
 * Stand-in for the certified crypto module (com.sf.cmvp.SFCrypto), which no package registry
 * serves. Only the members this project calls, handing the work on to BouncyCastle:
 * cipher 12 = ARIA, mode 2 = CBC, padding 4 = PKCS#7 (each *_final starts the chain again at the IV);
 * public key 1 = RSA, encoding 3 = OAEP; hash 4 = SHA-224, 5 = SHA-256.
 */
package com.sf.cmvp;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public class SFCrypto {
	private static final int BLOCK = 16;

	private BlockCipher cipher;
	private byte[] pending = new byte[0];
	private byte[] lastBlock;
	private Digest digest;

	public void encrypt_init(CIPHER_PARAM params) {
		init(true, params);
	}

	public void decrypt_init(CIPHER_PARAM params) {
		init(false, params);
	}

	private void init(boolean forEncryption, CIPHER_PARAM params) {
		if (params.cipherID != 12 || params.modeID != 2 || params.paddingID != 4) {
			throw new IllegalArgumentException("unsupported cipher " + params.cipherID + "/" + params.modeID + "/" + params.paddingID);
		}
		cipher = CBCBlockCipher.newInstance(new ARIAEngine());
		cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(params.sKey), params.iVec, 0, BLOCK));
		pending = new byte[0];
		lastBlock = null;
	}

	public void encrypt_update(ByteArrayOutputStream out, byte[] input) {
		process(out, input);
	}

	/** Pads what is left with PKCS#7, writes the last block and starts the chain again. */
	public void encrypt_final(ByteArrayOutputStream out) {
		int pad = BLOCK - pending.length;
		byte[] last = new byte[BLOCK];
		System.arraycopy(pending, 0, last, 0, pending.length);
		for (int i = pending.length; i < BLOCK; i++) {
			last[i] = (byte) pad;
		}
		pending = new byte[0];
		process(out, last);
		cipher.reset();
	}

	public void decrypt_update(ByteArrayOutputStream out, byte[] input) {
		process(out, input);
	}

	/**
	 * Ends a decryption and starts the chain again. Returns the number of padding bytes that end
	 * the output written so far, or a negative value when the padding is not valid.
	 */
	public int decrypt_final(int cipherID) {
		byte[] last = lastBlock;
		boolean whole = pending.length == 0;
		pending = new byte[0];
		lastBlock = null;
		cipher.reset();
		if (last == null || !whole) {
			return -1;
		}
		int pad = last[BLOCK - 1] & 0xff;
		if (pad < 1 || pad > BLOCK) {
			return -2;
		}
		for (int i = BLOCK - pad; i < BLOCK; i++) {
			if ((last[i] & 0xff) != pad) {
				return -2;
			}
		}
		return pad;
	}

	/** Runs every whole block through the cipher and keeps the rest for the next call. */
	private void process(ByteArrayOutputStream out, byte[] input) {
		byte[] data = new byte[pending.length + input.length];
		System.arraycopy(pending, 0, data, 0, pending.length);
		System.arraycopy(input, 0, data, pending.length, input.length);
		int whole = data.length - data.length % BLOCK;
		byte[] block = new byte[BLOCK];
		for (int off = 0; off < whole; off += BLOCK) {
			cipher.processBlock(data, off, block, 0);
			out.write(block, 0, BLOCK);
			lastBlock = block.clone();
		}
		pending = new byte[data.length - whole];
		System.arraycopy(data, whole, pending, 0, pending.length);
	}

	public int RSA_encrypt(ByteArrayOutputStream out, byte[] input, PKEY_PARAM params) {
		return rsa(true, out, input, params);
	}

	public int RSA_decrypt(ByteArrayOutputStream out, byte[] input, PKEY_PARAM params) {
		return rsa(false, out, input, params);
	}

	/** Returns 0 on success, -1 on any failure. */
	private int rsa(boolean forEncryption, ByteArrayOutputStream out, byte[] input, PKEY_PARAM params) {
		try {
			if (params.pkeyID != 1 || params.encID != 3) {
				return -1;
			}
			AsymmetricBlockCipher rsa = new OAEPEncoding(new RSAEngine(), digestFor(params.hashID));
			rsa.init(forEncryption, forEncryption ? PublicKeyFactory.createKey(params.pubkey)
					: PrivateKeyFactory.createKey(params.privkey));
			byte[] result = rsa.processBlock(input, 0, input.length);
			out.write(result, 0, result.length);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public void hash_init(int hashID) {
		digest = digestFor(hashID);
	}

	public void hash_update(byte[] input) {
		digest.update(input, 0, input.length);
	}

	/** Writes the digest and starts a new one with the same algorithm. */
	public void hash_final(ByteArrayOutputStream out) {
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		out.write(result, 0, result.length);
	}

	private static Digest digestFor(int hashID) {
		switch (hashID) {
		case 4:
			return new SHA224Digest();
		case 5:
			return new SHA256Digest();
		default:
			throw new IllegalArgumentException("unsupported hash " + hashID);
		}
	}

	/** Writes keyLength random bytes. */
	public void SKEY_generateKey(ByteArrayOutputStream out, CIPHER_PARAM params) {
		byte[] key = new byte[params.keyLength];
		new SecureRandom().nextBytes(key);
		out.write(key, 0, key.length);
	}
}

/*
 * Tests the project's Cipher with AES and ARIA: keys from KeyGenerator encrypt data laid out the
 * way the document writer lays it out, and CipherFiles.decryptStream must return the original
 * bytes. Mode 0 encrypts and mode 1 decrypts throughout. Further tests check how update buffers
 * part blocks and what count it returns, the RSA byte count, failures on a wrong key and on an
 * unknown algorithm, and two digests against fixed hex strings.
 */
package com.lantatro.crypto3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import com.lantatro.key.DocumentSecurityKey;
import com.lantatro.key.Key;
import com.lantatro.key.KeyGenerator;
import com.lantatro.util.Util;

class CipherTest {

	/**
	 * Seeding Random with the size makes each size give the same bytes on every run.
	 */
	private static byte[] data(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	/** Encrypts the way the document writer does: full blocks through update, the tail through doFinal. */
	private static byte[] encrypt(Cipher cipher, byte[] plain) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] enc = new byte[1024];
		int off = 0;
		for (; plain.length - off >= 1024; off += 1024) {
			cipher.update(plain, off, 1024, enc, 0);
			out.write(enc, 0, 1024);
		}
		int tail = plain.length - off;
		int padSize = 1024 - tail;
		// A tail of 1008 to 1023 bytes is not finished with doFinal. Instead the helper writes a
		// full 1024-byte piece, which copyOfRange fills with zeros past the data, and then
		// encrypts a 15-byte record of the marker and padSize with doFinal. For size 2040, tail
		// 1016 and padSize 8 take this path; for size 2063, the 15-byte tail goes straight through
		// doFinal.
		if (tail > 0 && padSize <= 16) {
			byte[] buff = Arrays.copyOfRange(plain, off, off + 1024);
			out.write(cipher.update(buff, 0, 1024), 0, 1024);
			byte[] record = new byte[15];
			System.arraycopy("SCDSZP".getBytes(), 0, record, 0, 6);
			System.arraycopy(Util.getInstance().intToBytes(padSize), 0, record, 6, 4);
			out.write(cipher.doFinal(record, 0, 15));
		} else if (tail > 0) {
			out.write(cipher.doFinal(plain, off, tail));
		}
		return out.toByteArray();
	}

	@ParameterizedTest
	@ValueSource(strings = { "AES", "ARIA" })
	void roundTripsThroughCipherFiles(String algorithm) throws Exception {
		byte[] key = generatedKey(algorithm);
		// The sizes cover a tail just under one piece (1023, padSize 1), an exact piece (1024, no
		// doFinal), a one-byte tail (1025), a 15-byte tail (2063) and a padded second piece
		// (2040).
		for (int size : new int[] { 1023, 1024, 1025, 2063, 2040 }) {
			byte[] plain = data(size);
			Cipher enc = Cipher.getInstance(algorithm);
			enc.init(0, key);
			byte[] cipherText = encrypt(enc, plain);
			assertFalse(Arrays.equals(plain, Arrays.copyOf(cipherText, size)));

			Cipher dec = Cipher.getInstance(algorithm);
			dec.init(1, key);
			byte[] back = CipherFiles.decryptStream(dec, new ByteArrayInputStream(cipherText), 0, cipherText.length);
			assertArrayEquals(plain, back, algorithm + " " + size);
			// The same ciphertext placed behind three leading bytes must still decrypt when
			// reading starts at offset 3, here through the overload that takes no length.
			byte[] shifted = new byte[3 + cipherText.length];
			System.arraycopy(cipherText, 0, shifted, 3, cipherText.length);
			assertArrayEquals(plain, CipherFiles.decryptStream(dec, new ByteArrayInputStream(shifted), 3));
		}
	}

	/** update passes on whole blocks, holds a part block for the next call and counts what it wrote. */
	@ParameterizedTest
	@ValueSource(strings = { "AES", "ARIA" })
	void updateHoldsBackAPartBlock(String algorithm) throws Exception {
		Cipher enc = Cipher.getInstance(algorithm);
		enc.init(0, new byte[16]);
		byte[] plain = data(72), out = new byte[48];
		assertEquals(32, enc.update(plain, 0, 32, out, 0));
		// These 20 bytes in give 16 out and the 4 left over are held back. They come out of
		// doFinal together with the last 20, so the decrypting side gets 32 bytes, then 16, then
		// the tail.
		assertEquals(16, enc.update(plain, 32, 20, out, 32));
		byte[] tail = enc.doFinal(plain, 52, 20);
		Cipher dec = Cipher.getInstance(algorithm);
		dec.init(1, new byte[16]);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		back.write(dec.update(out, 0, 32));
		back.write(dec.update(out, 32, 16));
		back.write(dec.doFinal(tail, 0, tail.length));
		assertArrayEquals(plain, back.toByteArray());
	}

	@Test
	void rsaUpdateCountsBytesWritten() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(0, generator.generateKeyPair().getPublic().getEncoded());
		// A 2048-bit key gives 256-byte blocks, so 20 input bytes report 256 bytes written.
		assertEquals(256, rsa.update(new byte[20], 0, 20, new byte[256], 0));
	}

	private static byte[] generatedKey(String algorithm) throws Exception {
		Key key = KeyGenerator.getInstance(algorithm).generateKey();
		byte[] bytes = ((DocumentSecurityKey) key).getEncoded();
		assertEquals(16, bytes.length);
		assertFalse(Arrays.equals(bytes, ((DocumentSecurityKey) KeyGenerator.getInstance(algorithm).generateKey()).getEncoded()));
		return bytes;
	}

	@ParameterizedTest
	@ValueSource(strings = { "AES", "ARIA" })
	void wrongKeyOrBrokenPaddingFails(String algorithm) throws Exception {
		Cipher enc = Cipher.getInstance(algorithm);
		enc.init(0, new byte[16]);
		byte[] cipherText = enc.doFinal(data(20), 0, 20);
		// 20 bytes pad up to two 16-byte blocks.
		assertEquals(32, cipherText.length);
		byte[] otherKey = new byte[16];
		otherKey[0] = 1;
		Cipher dec = Cipher.getInstance(algorithm);
		dec.init(1, otherKey);
		assertThrows(CipherException.class, () -> dec.doFinal(cipherText, 0, cipherText.length));
		assertThrows(CipherException.class, () -> Cipher.getInstance("DES"));
	}

	@Test
	void digests() throws Exception {
		MessageDigest has160 = MessageDigest.getInstance("");
		has160.update("abc".getBytes(), 0, 3);
		assertEquals("975e810488cf2a3d49838478124afce4b1c78804", hex(has160.digest()));

		MessageDigest cmvp = MessageDigest.getInstance("CMVP");
		cmvp.init(5);
		cmvp.update("abc".getBytes(), 0, 3);
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(cmvp.digest()));
	}

	/**
	 * %02x on a byte gives two digits even when the byte is negative, because Formatter adds 256
	 * to it first.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}

/*
 * Generates key bytes with the SFCrypto library, using the same fixed key ID and 16-byte length as
 * the ARIA generator, and wraps them as a DocumentSecurityKey named RSA.
 */
package com.lantatro.key;

import com.sf.cmvp.CIPHER_PARAM;
import com.sf.cmvp.SFCrypto;

import java.io.ByteArrayOutputStream;

public class RsaKeyGeneratorSpi extends KeyGeneratorSpi {
	private SFCrypto crypto = null;
	private CIPHER_PARAM params = null;
	protected RsaKeyGeneratorSpi() {
		crypto = new SFCrypto();
		params = new CIPHER_PARAM();
		params.setKeyID(16777228);
		params.setKeyLength(16);
	}
	
	public Key generateKey() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		crypto.SKEY_generateKey(baos, params);
		return new DocumentSecurityKey("RSA", baos.toByteArray());
	}

}

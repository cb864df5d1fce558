/*
 * Stand-in for the certified crypto module's public-key parameter block (com.sf.cmvp), which no
 * package registry serves. Only the members this project calls; SFCrypto reads them.
 */
package com.sf.cmvp;

public class PKEY_PARAM {
	int pkeyID;
	int rsaKeyBit;
	int encID;
	int hashID;
	byte[] pubkey;
	byte[] privkey;

	public void setPkeyID(int pkeyID) { this.pkeyID = pkeyID; }
	public void setRsaKeyBit(int rsaKeyBit) { this.rsaKeyBit = rsaKeyBit; }
	public void setEncID(int encID) { this.encID = encID; }
	public void setHashID(int hashID) { this.hashID = hashID; }
	/** X.509 SubjectPublicKeyInfo (DER) */
	public void setPubkey(byte[] pubkey) { this.pubkey = pubkey; }
	/** PKCS#8 PrivateKeyInfo (DER) */
	public void setPrivkey(byte[] privkey) { this.privkey = privkey; }
}

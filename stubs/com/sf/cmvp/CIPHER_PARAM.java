/*
 * Stand-in for the certified crypto module's symmetric-cipher parameter block (com.sf.cmvp), which
 * no package registry serves. Only the members this project calls; SFCrypto reads them.
 */
package com.sf.cmvp;

public class CIPHER_PARAM {
	int cipherID;
	int modeID;
	int paddingID;
	int keyID;
	int keyLength;
	byte[] iVec;
	byte[] sKey;

	public void setCipherID(int cipherID) { this.cipherID = cipherID; }
	public void setModeID(int modeID) { this.modeID = modeID; }
	public void setPaddingID(int paddingID) { this.paddingID = paddingID; }
	public void setKeyID(int keyID) { this.keyID = keyID; }
	public void setKeyLength(int keyLength) { this.keyLength = keyLength; }
	public void setIVec(byte[] iVec) { this.iVec = iVec; }
	public void setSKey(byte[] sKey) { this.sKey = sKey; }
}

/*
 * Collects the fixed fields of a document header and hashes them. computeServerIdHash digests a
 * server ID into serverIdHash, and computeHeaderHash digests all fields in a fixed order into
 * headerHash. Set every field, including serverIdHash, before calling computeHeaderHash, because
 * it reads them as they stand. headerHash itself is not part of the hashed input.
 */
package com.lantatro.crypto;

import com.lantatro.crypto3.HashException;
import com.lantatro.crypto3.MessageDigest;
import com.lantatro.util.Config;
import com.lantatro.util.Util;

class HeaderWriter {
	byte[] discriminator = new byte[10];
	byte algorithm = 'A';
	byte version = 0x01;
	byte[] serverIdHash = new byte[20];
	int documentType;
	int reservedInt;
	byte[] documentId = new byte[16];
	int headerStart;
	int headerSize;
	int sourceFileSize;
	byte[] reservedBytes = new byte[4];
	byte[] headerHash = new byte[20];
	Util converter = Util.getInstance();

	public HeaderWriter() {
	}

	public void setDiscriminator(byte[] disc) {
		System.arraycopy(disc, 0, discriminator, 0, disc.length);
	}

	public void setAlgorithm(byte algorithmValue) {
		this.algorithm = algorithmValue;
	}

	/**
	 * The digest instance depends on the Algorithm configuration entry: "CMVP" when it is ARIA,
	 * otherwise getInstance with an empty name. A HashException becomes CryptoException 4010, and
	 * only the first 20 digest bytes are kept.
	 */
	public void computeServerIdHash(byte[] serverID) throws CryptoException {
		MessageDigest has160 = null;
		
		try {
			if (Config.getInstance().getString("Algorithm", "AES").compareTo("ARIA") == 0) {
				has160 = MessageDigest.getInstance("CMVP");
			} else {
				has160 = MessageDigest.getInstance("");
			}
		} catch (HashException		e) {
			throw new CryptoException(4010);
		}
		
		has160.init(5);
		has160.update(serverID, 0, serverID.length);
		
		byte _serverIDHash[] = has160.digest();
		
		System.arraycopy(_serverIDHash, 0, this.serverIdHash, 0, this.serverIdHash.length);
	}

	public void setDocumentType(int documentTypeValue) {
		this.documentType = documentTypeValue;
	}

	public void setDocumentId(byte[] documentID) {
		System.arraycopy(documentID, 0, this.documentId, 0, documentID.length);
	}

	public void setHeaderStart(int headerStartValue) {
		this.headerStart = headerStartValue;
	}

	public void setHeaderSize(int headerSizeValue) {
		this.headerSize = headerSizeValue;
	}

	public void setSourceFileSize(int sourceFileSizeValue) {
		sourceFileSize = sourceFileSizeValue;
	}

	public void computeHeaderHash() throws CryptoException {
		MessageDigest has160 = null;
		
		try {
			if (Config.getInstance().getString("Algorithm", "AES").compareTo("ARIA") == 0) {
				has160 = MessageDigest.getInstance("CMVP");
			} else {
				has160 = MessageDigest.getInstance("");
			}
		} catch (HashException e) {
			throw new CryptoException(4010);
		}
		
		has160.init(5);
		
		// The order and widths of the fields form the hashed layout of 10 + 1 + 1 + 20 + 4 + 4 +
		// 16 + 4 + 4 + 4 + 4 = 72 bytes, with each int turned into 4 bytes by intToBytes.
		// Reordering or resizing any field changes every header hash.
		has160.update(discriminator, 0, discriminator.length);
		has160.update(algorithm);
		has160.update(version);
		
		has160.update(serverIdHash, 0, serverIdHash.length);
		has160.update(converter.intToBytes(documentType), 0, 4);
		// reservedInt and reservedBytes have no setter in this class, so they are hashed as
		// whatever they currently hold, starting from zero.
		has160.update(converter.intToBytes(reservedInt), 0, 4);
		has160.update(documentId, 0, documentId.length);
		has160.update(converter.intToBytes(headerStart), 0, 4);
		has160.update(converter.intToBytes(headerSize), 0, 4);
		has160.update(converter.intToBytes(sourceFileSize), 0, 4);
		has160.update(reservedBytes, 0, reservedBytes.length);
		
		byte _hash[] = has160.digest();
		System.arraycopy(_hash, 0, headerHash, 0, headerHash.length);
	}
}

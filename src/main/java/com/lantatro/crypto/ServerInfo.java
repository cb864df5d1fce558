/*
 * Holds fixed-size buffers for server and writer details. The String setters encode with the
 * platform default charset and copy the result to the start of the buffer without clearing the
 * rest. An encoded value longer than its buffer is rejected with CryptoException 2001, which
 * carries the value. The byte[] and char setters copy without any length check.
 */
package com.lantatro.crypto;

class ServerInfo {
	byte[] serverTime = new byte[16];
	byte[] serverPath = new byte[256];
	byte[] writerId = new byte[128];
	byte[] writerName = new byte[20];
	byte[] writerGroupName = new byte[20];
	byte[] groupHierarchy = new byte[1024];
	byte[] serverId = new byte[28];
	byte[] serverName = new byte[256];
	byte[] createDate = new byte[16];
	byte[] createPlaceIp = new byte[16];
	/**
	 * algorithm and srcFileSize stay at zero until their setters run.
	 */
	byte algorithm = 0x00;
	int srcFileSize = 0;
	char[] serverPathChars = new char[256];
	char[] writerIdChars = new char[128];
	char[] writerNameChars = new char[20];
	char[] writerGroupNameChars = new char[20];
	char[] serverNameChars = new char[256];

	public ServerInfo() {

	}

	/**
	 * No length check here: an array longer than 16 bytes makes System.arraycopy throw
	 * ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
	 */
	public void setServerTime(byte[] szSfiServertime) throws CryptoException {
		System.arraycopy(szSfiServertime, 0, serverTime, 0, szSfiServertime.length); 
	}

	public void setServerPath(String szSfiServerPath) throws CryptoException {
		byte tByte[] = szSfiServerPath.getBytes();
		if (tByte.length > serverPath.length) {
			throw new CryptoException(2001, szSfiServerPath);
		}
	
		System.arraycopy(tByte, 0, serverPath, 0, tByte.length);
	}

	public void setWriterId(String szSfiWriterID) throws CryptoException {
		byte tByte[] = szSfiWriterID.getBytes();
		if (tByte.length > writerId.length) {
			throw new CryptoException(2001, szSfiWriterID);
		}
	
		System.arraycopy(tByte, 0, writerId, 0, tByte.length);
	}

	/**
	 * The limit is in encoded bytes. A 7-character Hangul name is 21 bytes in UTF-8 and is
	 * rejected with 2001, while a 20-character ASCII name fits exactly.
	 */
	public void setWriterName(String szSfiWriterName) throws CryptoException {
		byte tByte[] = szSfiWriterName.getBytes();
		if (tByte.length > writerName.length) {
			throw new CryptoException(2001, szSfiWriterName);
		}
	
		System.arraycopy(tByte, 0, writerName, 0, tByte.length);
	}

	public void setWriterGroupName(String szSfiWriterGrpName) throws CryptoException {
		byte tByte[] = szSfiWriterGrpName.getBytes();
		if (tByte.length > writerGroupName.length) {
			throw new CryptoException(2001, szSfiWriterGrpName);
		}
	
		System.arraycopy(tByte, 0, writerGroupName, 0, tByte.length);
	}

	public void setGroupHierarchy(String szSfiGroupHierachy) throws CryptoException {
		byte tByte[] = szSfiGroupHierachy.getBytes();
		if (tByte.length > groupHierarchy.length) {
			throw new CryptoException(2001, szSfiGroupHierachy);
		}
	
		System.arraycopy(tByte, 0, groupHierarchy, 0, tByte.length);
	}

	/**
	 * serverId holds 28 bytes, so a 28-byte ID fills the buffer completely and leaves no trailing
	 * zero byte.
	 */
	public void setServerId(String szSfiServerID) throws CryptoException {
		byte tByte[] = szSfiServerID.getBytes();
		if (tByte.length > serverId.length) {
			throw new	CryptoException(2001, szSfiServerID);
		}
	
		System.arraycopy(tByte, 0, serverId, 0, tByte.length);        
	}

	public void setServerName(String szSfiServerName) throws CryptoException {
		byte tByte[] = szSfiServerName.getBytes();
		if (tByte.length > serverName.length) {
			throw new	CryptoException(2001, szSfiServerName);
		}
		System.arraycopy(tByte, 0, serverName, 0, tByte.length);
	}

	/**
	 * Like setServerTime, this copies without checking against the 16-byte buffer.
	 */
	public void setCreateDate(byte[] srcCreateDate) throws CryptoException {
		System.arraycopy(srcCreateDate, 0, createDate, 0, srcCreateDate.length);
	}

	public void setCreatePlaceIp(byte[] createPlaceIP ) throws CryptoException {
		System.arraycopy(createPlaceIP, 0, createPlaceIp, 0, createPlaceIP.length);
	}

	public void setAlgorithm(byte algorithmValue) {
		algorithm = algorithmValue	;
	}

	public void setSrcFileSize(int srcFileSizeValue) {
		srcFileSize = srcFileSizeValue;
	}

	/**
	 * The char setters count chars, not bytes, so writerNameChars takes 20 chars whatever their
	 * encoded size. A longer string throws ArrayIndexOutOfBoundsException.
	 */
	public void setServerPathChars(String szSfiServerPathW) {
		char[] tChar = szSfiServerPathW.toCharArray();
		System.arraycopy(tChar, 0, serverPathChars, 0 , tChar.length);
	}

	public void setWriterIdChars(String szSfiWriterIDW) {
		char[] tChar = szSfiWriterIDW.toCharArray();
		System.arraycopy(tChar, 0, writerIdChars, 0, tChar.length);
	}

	public void setWriterNameChars(String szSfiWriterNameW) {
		char[] tChar = szSfiWriterNameW.toCharArray();
		System.arraycopy(tChar, 0, writerNameChars, 0, tChar.length);
	}

	public void setWriterGroupNameChars(String szSfiWriterGrpNameW) {
		char[] tChar = szSfiWriterGrpNameW.toCharArray();
		System.arraycopy(tChar, 0, writerGroupNameChars, 0, tChar.length);
	}

	public void setServerNameChars(String szSfiServerNameW) {
		char[] tChar = szSfiServerNameW.toCharArray();
		System.arraycopy(tChar, 0, serverNameChars, 0, tChar.length);
	}

}

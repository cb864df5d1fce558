/*
 * Holds one document's identity and key material, filled through setters and read back as trimmed
 * strings. The id and name fields are fixed-size byte and char buffers, while keyData, encDocuKey
 * and encMasterKey start empty and take the length of whatever is set. Most string setters encode
 * with the platform default charset and throw CryptoException 2001 when the result exceeds the
 * buffer; setDocNameW clips instead. No call order is required.
 */
package com.lantatro.crypto;

/**
 * 문서정보 객체
 */
class FileInfo {

	/**
	 * Fixed buffers start zero-filled, so unused tail bytes read as NUL until overwritten.
	 */
	byte[] docId = new byte[128];
	byte[] docName = new byte[50];
	byte[] keyData = new byte[0];
	byte[] encDocuKey = new byte[0];
	byte[] serverId = new byte[28];
	byte[] serverName = new byte[256]; 
	byte[] encMasterKey = new byte[0];
	byte[] extraBuffer = new byte[0];
	
	@SuppressWarnings( "unused" )
	byte authByte0, authByte1, authByte2, authByte3, authByte4, authByte5, authByte6, authByte7, authByte8;
	int readNumLimit, printNumLimit;
	String expireDate = new String();

	@SuppressWarnings( "unused" )
	char[] docIdW = new char[128];
	@SuppressWarnings( "unused" )
	char[] docNameW = new char[50];
	@SuppressWarnings( "unused" )
	char[] serverNameW = new char[256]; 
	
	/**
	 * 서버ID 유무 확인
	 */
	public boolean hasServerId(){
		// An id that was never set decodes to NUL characters only, which trim removes, so this
		// returns false.
		return !this.getServerId().equals( "" );
	}
	
	public String getDocId(){
		// Decoding uses the default charset, and trim strips the NUL padding along with any spaces
		// at either end.
		return new String( docId ).trim();
	}
	
	public String getServerId(){
		return new String( serverId ).trim();
	}
	
	public void setDocId( String id ) throws CryptoException{

		// The 128-byte limit counts encoded bytes rather than characters, so a multibyte id
		// reaches it with fewer characters.
		byte[] tByte = id.getBytes();
		
		if( tByte.length > docId.length )
		{
			throw new CryptoException( 2001, id );
		}		
		
		// docId is cleared first, so no byte of an earlier, longer id is left after the new one.
		java.util.Arrays.fill( docId, (byte)0 );
		System.arraycopy( tByte, 0, docId, 0, tByte.length );
		
	}
	
	public void setDocName( byte[] idName ) throws CryptoException{
		
		// A name over 50 bytes is rejected with 2001, as in setDocId.
		if( idName != null && idName.length > docName.length )
			throw new CryptoException( 2001, new String( idName ) );
		// A null name is ignored. The buffer is not cleared first, so setting "abcdef" and then
		// "xy" reads back as "xycdef".
		if ( idName != null )
			System.arraycopy( idName, 0, docName, 0, idName.length );
		
	}
	
	public void setKeyData( byte[] keyData ) throws CryptoException{
		
		if ( keyData != null ){
			
			int len = keyData.length;
			
			// keyData starts empty and is replaced by an array of the input's length whenever the
			// lengths differ.
			if ( len != this.keyData.length )
				this.keyData = new byte[len]; 
			
			// After any resize this.keyData.length equals len, so exactly the input is copied.
			// Input of the same length overwrites the existing array in place.
			System.arraycopy( keyData, 0, this.keyData, 0, this.keyData.length );
		}
	}
	
	public void setEncDocuKey( byte[] encDocuKey ) throws CryptoException{
		
		if ( encDocuKey != null ){
			
			int len = encDocuKey.length;
			
			if ( len != this.encDocuKey.length )
				this.encDocuKey = new byte[len];
			
			System.arraycopy( encDocuKey, 0, this.encDocuKey, 0, this.encDocuKey.length );
		}		
	}
	
	public void setServerId( String serverID ) throws CryptoException{
		if ( serverID != null ){
			byte[] tByte = serverID.getBytes();
			if( tByte.length > serverId.length ){
				throw new CryptoException( 2001, serverID );
			}
			// A null id leaves the stored id unchanged.
			java.util.Arrays.fill( serverId, (byte)0 );
			System.arraycopy( tByte, 0, serverId, 0, tByte.length );
		}
	}
	
	public void setServerName( String serverName ) throws CryptoException{
		byte[] tByte = serverName.getBytes();
		if( tByte.length > this.serverName.length )
			throw new CryptoException( 2001, serverName );
		// Unlike setServerId, the buffer is not cleared before the copy.
		System.arraycopy( tByte, 0, this.serverName, 0, tByte.length );
	}
	
	public void setEncMasterKey( byte[] encMasterKey ) throws CryptoException{
		
		if ( encMasterKey != null ){
			
			int len = encMasterKey.length;
			
			if ( len != this.encMasterKey.length )
				this.encMasterKey = new byte[len];
			
			System.arraycopy( encMasterKey, 0, this.encMasterKey, 0, this.encMasterKey.length );
		}		
	}	
	
	public void setExpireDate( String expireDate ){
		// Stored as given, without any format check.
		this.expireDate = expireDate;
	}
	
	public void setReadNumLimit( int readNumLimit ){
		this.readNumLimit = readNumLimit;
	}
	
	public void setPrintNumLimit( int printNumLimit ){
		this.printNumLimit = printNumLimit;
	}
	
	public void setAuth( String auth ){
		// Only the first nine encoded bytes are kept, one per field. A string shorter than nine
		// bytes throws ArrayIndexOutOfBoundsException.
		byte[] byteAuth = auth.getBytes(); 
	    this.authByte0 = byteAuth[0];
	    this.authByte1 = byteAuth[1];
	    this.authByte2 = byteAuth[2];
	    this.authByte3 = byteAuth[3];
	    this.authByte4 = byteAuth[4];
	    this.authByte5 = byteAuth[5];
	    this.authByte6 = byteAuth[6];
	    this.authByte7 = byteAuth[7];
	    this.authByte8 = byteAuth[8];
	}	
	
	public void setDocIdW( String idW ) throws CryptoException{
		char[] tChar = idW.toCharArray();
		// This limit counts chars (128), unlike the byte limit in setDocId.
		if( tChar.length > this.docIdW.length )
			throw new CryptoException( 2001, idW );
		System.arraycopy( tChar, 0, this.docIdW, 0, tChar.length );
	}
	
	public void setDocNameW( char[] idNameW ){
		// Both the char and byte forms are filled, and each is clipped to 50 rather than rejected.
		// For example, a 60-char name keeps its first 50 chars in docNameW.
		if ( idNameW != null ){
			//w
			System.arraycopy( idNameW, 0, this.docNameW, 0, Math.min( idNameW.length, this.docNameW.length ) );
			//a
			byte[] tByte = new String(idNameW).getBytes();
			int idNameLength = tByte.length;
			// The byte form is cut at 50 bytes, which can split a multibyte character. The char
			// copy above is cut at 50 chars likewise.
			if ( idNameLength > this.docName.length )
				idNameLength = this.docName.length;			
			System.arraycopy( tByte, 0, this.docName, 0, idNameLength );
		}
	}
	
	public void setServerNameW( String serverNameW ){
		char[] tChar = serverNameW.toCharArray();
		System.arraycopy( tChar, 0, this.serverNameW, 0, tChar.length );
	}	
}

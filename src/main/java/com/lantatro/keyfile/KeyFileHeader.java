package com.lantatro.keyfile;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * KeyFile Header
 */
class KeyFileHeader {
	private int totalSize;
	private int fileSize;

	private boolean byteSwapped;
	
	private int signature;	
	private int versionField;		
	private int keyCount;	
	private int payloadSize;
	private int offset1;		
	private int offset2;		
	private int offset3;	
	private int offset4;	
	private byte[] extraHeader = new byte[ 28 ];	 // extra header	
	private byte[] trailer     = new byte[ 256 ];	 // trailer
	com.lantatro.util.Util settings = com.lantatro.util.Util.getInstance();;

	/**
	 * Constructor 
	 */
	public KeyFileHeader( )	{
		totalSize = 0;
	}
	
	/**
	 * Total size of the header read
	 */
	public int getSize() {
		return totalSize;
	}
	
	/**
	 * extra header
	 */
	public byte[] getExtraHeader( ) {
		return extraHeader;
	}
	
	/**
	 * trailer
	 */
	public byte[] getTrailer( ) {
		return trailer;		 
	}
	
	/**
	 * File Size
	 */
	public void setFileSize(int decryptFileSize) {
		fileSize = decryptFileSize;
	}
	
	/**
	 * Reads the 32-byte header and, for format 3, the extra header and trailer.
	 * Fields are byte-swapped when the payload size does not fit the key count.
	 * @param is
	 * @return size of the header read
	 * @throws KeyFileException
	 */
	public int readHeader(InputStream is) throws KeyFileException {
		try {
			signature  = settings.readInt(is);
			versionField = settings.readInt(is);		
			keyCount   = settings.readInt(is);	
			payloadSize      = settings.readInt(is);  
			offset1 = settings.readInt(is);		
			offset2 = settings.readInt(is);		
			offset3 = settings.readInt(is);	
			offset4 = settings.readInt(is);		

			totalSize = 32;
			if(isValidPayload(payloadSize, keyCount))
			{
				byteSwapped = false;
			}
			else
			{
				byteSwapped = true;
				payloadSize = settings.swapInt(payloadSize); 
				keyCount = settings.swapInt(keyCount);
				offset1 = settings.swapInt(offset1);
				offset2 = settings.swapInt(offset2);
				offset3 = settings.swapInt(offset3);
			}
			
			// the offsets are ignored; the format is detected from the file size
			if( detectFormat( ) == 3 )
			{			
				new DataInputStream(is).readFully( extraHeader, 0, 28 );
				new DataInputStream(is).readFully( trailer, 0, 256 );
				totalSize += 28 + 256;
			}
		} catch (Exception e) {
			com.lantatro.util.Logger.getInstance().logException(e);
			throw new KeyFileException(3020);
		}
		return totalSize; 
	}
	
	/**
	 * Checks that the payload splits evenly into keys of a known size.
	 * @param sizeOfPayload
	 * @param keyCount
	 * @return true when the payload is valid
	 */
	private boolean isValidPayload( int sizeOfPayload, int keyCount ) {
		int payload = 0;
		if( sizeOfPayload == 0 || keyCount == 0 ) {
			return false;
		}
		payload = sizeOfPayload % keyCount;
		if(payload != 0 ) {
			return false;
		}

		payload = sizeOfPayload / keyCount;
		if( payload == 36 || payload == 86 || payload == 1390 ) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Header Size A : File Size - ( payloadSize - (50 * keyCount) )
	 * (32 <= resultSize <= 48)
	 * @return TRUE Layout A
	 */
	private boolean matchesLayoutA( ) {
		int headSize = 0;
		headSize = fileSize - ( payloadSize - ( keyCount * 50 ) );
		return ( headSize >= 32 && headSize <= 48 );
	}
	
	/**
	 * Header Size B : File Size - payloadSize
	 * @return TRUE Layout B
	 */
	private boolean matchesLayoutB( ) {
		int headSize = 0;
		headSize = fileSize - payloadSize;
		return ( headSize >= 32 && headSize <= 48 );
	}
	
	/**
	 * Returns 2 when the file size fits layout A or B, otherwise 3.
	 */
	public int detectFormat( ) {
		if ( matchesLayoutA( ) || matchesLayoutB( ) ){
			return 2;
		}
		return 3;
	}
	
	/**
	 * Returns the key type from the size of each key and the header size.
	 * @return key type
	 * @throws KeyFileException when the payload does not fit a known key size
	 */
	public int getKeyType() throws KeyFileException {
		int payload = 0;
		if( payloadSize == 0 || keyCount == 0 ) {
			throw new KeyFileException(3021, "getKeyType() - sizeOfPayload = " + payloadSize + ", keyCount = " + keyCount); 
		}
		payload = payloadSize % keyCount;
		if(payload != 0 ) {
			throw new KeyFileException(3021, "getKeyType() - sizeOfPayload = " + payloadSize + ", keyCount = " + keyCount); 
		}

		payload = payloadSize / keyCount;
		if( payload == 86) {
			int headSize = fileSize - payloadSize;
			if (headSize >= 32 && headSize <= 48) {
				return 1;
			}
			else if (headSize >= 316 && headSize <= 332) {
				return 1;
			}
			return 0;
		} else if( payload == 1390 ) {
			return 2;
		}
		throw new KeyFileException(3014, "getKeyType() - sizeOfPayload = " + payloadSize + ", keyCount = " + keyCount); 
	}
}

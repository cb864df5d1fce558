/*
 * Base for block hashes: incoming bytes collect in a one-block buffer and each full block is
 * passed to the subclass's compress, while digest appends the subclass padding, takes the result
 * from finish and resets the state.
 */
package com.lantatro.crypto3;

/**
 * 블록 단위로 메시지를 압축하는 hash의 기본 클래스
 */
public abstract class DigestBase  {

	protected String algorithmName;
	
	protected int digestSize;
	
	protected int blockSize;
	
	/**
	 * Total bytes taken in; byteCount % blockSize is how far the buffer is filled.
	 */
	protected long byteCount;
	
	protected byte[] buffer;
	
     protected DigestBase(String name, int hashSize, int blockSize) {
		algorithmName = name;
		digestSize = hashSize;
		this.blockSize = blockSize;
		buffer = new byte[blockSize];
		initState();
	}
	
	public void update(byte inByte) {
		int index = (int) (byteCount % blockSize);
		byteCount++;
		buffer[index] = inByte;
		if (index == blockSize - 1) {
			compress(buffer, 0);
		}
	}
	
	public void update(byte[] inBytes, int inOff, int len) {
		int index = (int) (byteCount % blockSize);
		byteCount += len;
		int partLen = blockSize - index;
		int i = 0;
		// Example with blockSize 64, 60 bytes buffered and len 100: 4 bytes complete the buffer,
		// one whole block is compressed straight from the input, and the last 32 bytes land at
		// buffer index 0.
		if (len >= partLen) {
			System.arraycopy(inBytes, inOff, buffer, index, partLen);
			compress(buffer, 0);
			for (i = partLen; i + blockSize - 1 < len; i += blockSize) {
				compress(inBytes, inOff + i);
			}
			index = 0;
		}
		if (i < len) {
			System.arraycopy(inBytes, inOff + i, buffer, index, len - i);
		}
	}
	
    public byte[] digest() {
 	   byte[] padding = pad();
		update(padding,0,padding.length);
 	   byte[] result = finish();
 	   reset();
 	   return result;
 	}
     
     /**
      *	Resets the instance for use with another hash.
      */
     public void reset() {
		byteCount = 0;
		for (int i = 0; i < blockSize; buffer[i++] = 0);
		initState();
	}
     
     protected abstract void initState();
	
	protected abstract byte[] pad();

	protected abstract byte[] finish();

	/**
	 * compress mesage
	 * 
	 * @param inBuf
	 * @param inOff
	 */
	protected abstract void compress(byte[] inBuf, int inOff);
	
	
	
	public abstract Object clone();
}

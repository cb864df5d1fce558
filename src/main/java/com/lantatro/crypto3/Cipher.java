package com.lantatro.crypto3;

import com.lantatro.key.Key;

public class Cipher {
	
	private CipherSpi spi = null;
	
	private String transformation = null;
	
	protected Cipher(CipherSpi cipherSpi, String transformation) {
		this.spi = cipherSpi;
		this.transformation = transformation;
	}

	public void init(int opmode, byte[] key) throws CipherException{
		spi.init(opmode, key);
	}

	public void init(int opmode, Key key) throws CipherException{
		spi.init(opmode,key);
	}	
	
	/**
	 * <pre>
	 * 설정된 키를 반환한다.
	 * </pre>
	 */
	public byte[] getKey() {
		return spi.getKey();
	}

	/**
	 * <pre>
	 * 데이터를 업데이트한다.
	 * 파라미터 설명)
	 * 	input       [in] 입력 할 버퍼 (전체)
	 *  
	 * 사용법) 
	 * byte[] input = new byte[10];
	 * update(input);
	 * 
	 * </pre>
	 */
	public byte[] update(byte[] input)
	throws CipherException
	{
		return spi.update(input,0,input.length);
	}
	
	/**
	 * <pre>
	 * 데이터를 업데이트한다.
	 * 
	 * 파라미터 설명)
	 * 	input       [in] 입력 할 버퍼
	 *  inputOffset [in] Buffer의 시작 offset
	 *  inputLen    [in] Length
	 *  
	 * 사용법) 
	 * update( input, 0, input.length);
	 * 
	 * </pre>
	 */
	public byte[] update(byte[] input,int inputOffset,int inputLen)
	throws CipherException
	{
		return spi.update(input,inputOffset,inputLen);
	}	

	
	public int update(byte[] input, int inputOffset, int inputLen,byte[] output, int outputOffset)
	throws CipherException
	{
		return spi.update(input, inputOffset, inputLen, output, outputOffset);
	}

	public byte[] doFinal(byte[] input, int inputOffset, int inputLen)throws CipherException{
		return spi.doFinal(input, inputOffset, inputLen);
	}
	
	public int doFinal(byte[] input, int inputOffset, int inputLen,byte[] output, int outputOffset) throws CipherException{
		return spi.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}	

	
	/**
	 * <pre>
	 * 알고리즘을 이용하여 Cipher 인스턴스를 생성한다.
	 * @param   transformation   [in] "AES", "ARIA", "RSA", "ATE"
	 * @return  Cipher
	 * @exception CipherException : 지원되지 않는 알고리즘이거나 CMVP 라이브러리를 찾지 못한 경우
	 * </pre>
	 */
	public static Cipher getInstance(String transformation) throws CipherException {
		if ("AES".equals(transformation)) {
			return new Cipher(new AesCipher(),transformation);
		}
		if ("ARIA".equals(transformation)) {
			
			try {
				Class.forName("com.sf.cmvp.SFCrypto");
			} catch (ClassNotFoundException e1) {
				throw new CipherException(4010,e1.toString());
			}			
			
			return new Cipher(new AriaCipher(),transformation);
		}		
		if("RSA".equals(transformation)){
				try {
					Class.forName("com.sf.cmvp.SFCrypto");
				} catch (ClassNotFoundException e1) {
					throw new CipherException(4010,e1.toString());
				}
				return new Cipher(new RsaCipher(),transformation);
		}
		if ("ATE".equals(transformation)) {
			
			try {
				Class.forName("com.sf.cmvp.SFCrypto");
			} catch (ClassNotFoundException e1) {
				throw new CipherException(4010,e1.toString());
			}			
			
			return new Cipher(new AriaCipher(),transformation);
		}

		throw new CipherException(4010
				, "getInstance() - No Such Algorithm Exception : " + transformation);
	}
}

package com.lantatro.crypto3;

import com.lantatro.key.Key;

public interface CipherSpi {	
	
	/**
	 * 
	 * <pre>
	 * key를 초기화 한다
	 * 	opmode  [in] 암호화 : 0 / 복호화 : 1
	 * 	key     [in] algorithm의 key
	 * </pre>
	 */
	public void init(int opmode, byte[] key) throws CipherException;

	public void init(int opmode, Key key) throws CipherException;
	
	
	/**
	 * <pre>
	 * 키를 불러온다.  init() 이후 가능하다.
	 * 사용법)
	 * s_key = symKey.getKey();
	 *  
	 * </pre>
	 */
	public byte[] getKey();
	
	
	
	
	/**
	 * <pre>
	 * 데이터를 업데이트한다.
	 * 사용법) 
	 * byte[] outb = null;
	 * byte[] inb = {1,2,3,4};
	 * try{
	 * 	outb = update(inb,0,inb.length);
	 * }catch(CipherException e){
	 * 	e.printStackTrace();
	 * }
	 * </pre>
	 */
	public byte[] update(byte[] input, int inputOffset, int inputLen) throws CipherException;	
	public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException;	
	
	
	/**
	 * <pre>
	 * 마지막 데이터를 처리하고 결과를 반환한다.
	 * 
	 * 파라미터 설명)
	 * 	input       [in] 입력 할 버퍼
	 *  inputOffset [in] Buffer의 offset
	 *  inputLen    [in] input의 length
	 *  return  (byte[])output
	 *  
	 * </pre>
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CipherException;
	
	public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException;	

}

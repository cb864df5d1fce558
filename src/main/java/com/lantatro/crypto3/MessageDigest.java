/*
 * Front for a CipherSink-based digest chosen by name in getInstance: init passes the algorithm ID
 * to setMode, update calls feed data, and digest returns the sink's output, so init must come
 * first.
 */
package com.lantatro.crypto3;

public class MessageDigest {
	private CipherSink spi = null;

	private String algorithm = null;

	protected MessageDigest(CipherSink hashSpi,String transformation) {
		this.spi = hashSpi;
		this.algorithm = transformation;
	}
	
	public void init(int hashID){
		spi.setMode(hashID);
	}
	
	public void update(byte input){
		spi.update(input);
	}
	
	public void update(byte[] input, int inputOffset, int inputLen){
		spi.update(input, inputOffset, inputLen);
	}
	
	public byte[] digest(){
		return spi.getOutput();
	}
	
	public static MessageDigest getInstance(String transformation) throws HashException {
		if ("CMVP".equals(transformation)) {
			
			// CMVP needs the SFCrypto class on the classpath; when it is absent, error 4010 is
			// thrown before any object is built.
			try {
				Class.forName("com.sf.cmvp.SFCrypto");
			} catch (ClassNotFoundException e1) {
				throw new HashException(4010,e1.toString());
			}
			
			return new MessageDigest(new CmvpDigest(),transformation);
		} else if("".equals(transformation)){
			return new MessageDigest(new Has160Digest(),transformation);
		}

		throw new HashException(4010
				, "getInstance() - No Such Algorithm Exception : " + transformation);
	}
}

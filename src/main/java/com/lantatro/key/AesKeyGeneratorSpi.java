package com.lantatro.key;

import java.security.SecureRandom;

/**
 * <pre>
 * AES 알고리즘을 지원하는 Secret Key 생성 SPI 클래스
 * 
 * </pre>
 * 
 */
public class AesKeyGeneratorSpi extends KeyGeneratorSpi {

	protected AesKeyGeneratorSpi() {

	}

	public Key generateKey() {
		return new DocumentSecurityKey("AES", randomBytes());
	}

	private byte[] randomBytes(){	
	    byte[] _key = new byte[16];
	    
	    new SecureRandom().nextBytes(_key);
	    
	    return _key;
	}
}

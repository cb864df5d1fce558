package com.lantatro.key;

/**
 * <pre>
 * 키 생성에 대한 SPI 추상 클래스 이다
 * @see com.lantatro.key.KeyGeneratorSpi#generateKey()
 * </pre>
 * 
 */
public abstract class KeyGeneratorSpi {

	public abstract Key generateKey();
}

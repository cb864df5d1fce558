package com.lantatro.crypto3;

/**
 * <pre>
 * Digest들이 구현 해야 할 메소드들을 제공한다.
 * </pre>
 */
public abstract class Digest implements CipherSink{

	protected Digest() {}
	
}

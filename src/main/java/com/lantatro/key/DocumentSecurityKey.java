package com.lantatro.key;

/**
 * <pre>
 * 알고리즘에 해당하는 키클래스 이다
 * @see com.lantatro.key.NamedKey 
 * </pre>
 * 
 */
public class DocumentSecurityKey extends NamedKey {

	private byte[] keyBytes = null;

	public DocumentSecurityKey(String algorithm, byte[] key) {
		super(algorithm);
		keyBytes = key;
	}

	/**
	 * algorithm에 해당하는 키를 반환한다
	 * <pre>
	 *   return (byte[]) key
	 * </pre>
	 */
	public byte[] getEncoded() {
		return keyBytes;
	}
}

package com.lantatro.key;

/**
 * Algorithm에 해당하는 키를 생성하는 글래스 이다
 * <p>
 * 
 * 사용법) _SK_generator는 Algorithm 이름으로 생성하고, _key는 해당 알고리즘의 키를 생성한다
 * 
 * <pre>
 * KeyGenerator _SK_generator = KeyGenerator.getInstance(&quot;ARIA&quot;);
 * Key _key = _SK_generator.generateKey();
 * </pre>
 * 
 */
public class KeyGenerator {
	private KeyGeneratorSpi spi;

	private String algorithm;

	protected KeyGenerator(KeyGeneratorSpi keyGeneratorSpi, String algorithm) {
		this.spi = keyGeneratorSpi;
		this.algorithm = algorithm;
	}

	public final Key generateKey() {
		return spi.generateKey();
	}


	/**
	 * <pre>
	 * 알고리즘을 이용하여 KeyGenerator 인스턴스를 생성한다.
	 * @param   algorithm   [in] "AES", "ARIA", "RSA", "ATE"
	 * @return  KeyGenerator
	 * @exception KeyGenerationException : 지원되지 않는 알고리즘이거나 CMVP 라이브러리를 찾지 못한 경우
	 * </pre>
	 */
	public static KeyGenerator getInstance(String algorithm) throws KeyGenerationException {
		if ("AES".equals(algorithm)) {
			return new KeyGenerator(new AesKeyGeneratorSpi(),algorithm);
		}
		if ("ARIA".equals(algorithm)) {
					
			try {
				Class.forName("com.sf.cmvp.SFCrypto");
			} catch (ClassNotFoundException e1) {
				throw new KeyGenerationException(4010,e1.toString());
			}
			
			return new KeyGenerator(new AriaKeyGeneratorSpi(),algorithm);
		}				
		if("RSA".equals(algorithm)){
				try {
					Class.forName("com.sf.cmvp.SFCrypto");
				} catch (ClassNotFoundException e1) {
					throw new KeyGenerationException(4010,e1.toString());
				}
				
				return new KeyGenerator(new RsaKeyGeneratorSpi(),algorithm);
		}
		if ("ATE".equals(algorithm)) {
			
			try {
				Class.forName("com.sf.cmvp.SFCrypto");
			} catch (ClassNotFoundException e1) {
				throw new KeyGenerationException(4010,e1.toString());
			}
			
			return new KeyGenerator(new AriaKeyGeneratorSpi(),algorithm);
		}
		
		throw new KeyGenerationException(4010
				, "getInstance() - No Such Algorithm Exception : " + algorithm);
	}	
}

package com.lantatro.key;

/**
 * <pre>
 * 알고리즘 이름을 가지는 키의 기본 클래스
 * </pre>
 * 
 */
public class NamedKey implements Key {
	protected String algorithm = "";
	protected NamedKey(String algorithm) {
		if (algorithm != null) {
			this.algorithm = algorithm;
		}
	}
}

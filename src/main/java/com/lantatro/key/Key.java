package com.lantatro.key;

/**
 * <pre>
 * 지원되는 모든 키 종류 
 * </pre>
 * 
 */
public interface Key {

}

package com.lantatro.util;

/**
 * Defines areas of ANSI and Unicode areas
 */
public class Range {	
	private int ansi;
	private int unicode;
	
	/**
	 * @param ansi
	 */
	public Range(int ansi){
		this.ansi=ansi;
		this.unicode=Integer.MIN_VALUE;	
	}/* end func. Range(int ansi) */
	
	/**
	 * @param ansi
	 * @param unicode
	 */
	public Range(int ansi, int unicode){
		this.ansi=ansi;
		this.unicode=unicode;
	}/* end func. Range(int ansi, int unicode) */	
	
	/**
	 * @return ansi
	 */
	public int getAnsi(){
		return this.ansi;
	}/* end func. getAnsi() */
	
	/**
	 * @return unicode
	 */
	public int getUnicode(){
		return this.unicode;
	}/* end func. getUnicode() */
}/* end class Range */

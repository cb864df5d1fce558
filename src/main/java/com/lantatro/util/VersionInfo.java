package com.lantatro.util;

/**
 * Version of this library
 */
public final class VersionInfo{
	private VersionInfo(){ }

	public static String getVersion(){
		return "1.0";
	}/* end func. getVersion() */
}

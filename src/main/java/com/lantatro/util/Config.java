/*
 * Loads settings into one shared Properties object from either a plain properties file or one
 * whose first ten bytes mark it as AES or ARIA encrypted. loadFile records the path, loadFromFile
 * picks the branch from the header, and loadEncrypted decrypts the rest of the file in memory
 * before parsing it; the getters then read from that object with caller defaults.
 */
package com.lantatro.util;

import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherException;
import com.lantatro.crypto3.CipherFiles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Class Encrypted Config
 */
public class Config{

	private static Config instance=null;
	private Properties properties=null;
	private String path=null;
	private String algorithm=null;
	
	
	/**
	 * Class loading creates the single instance lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static class ConfigHolder {
		public static Config instance=new Config();
	}//ConfigHolder
	

	private Config(){
		reset();
	}

	public static Config getInstance(){
		return ConfigHolder.instance;
	}


	/**
	 * Only the properties are discarded; path and algorithm keep their values, so isEncrypted
	 * still reports the last file loaded.
	 */
	public void reset() {
		properties=new Properties();
	}

	public void loadFile(String propertyFile) throws Exception {
		this.path=propertyFile;
		loadFromFile();
	}

	private void loadFromFile() throws Exception {
		FileInputStream fis = new FileInputStream(path);
		byte head[] = new byte[10];
		try {
			// An empty file leaves properties and header unchanged; a file shorter than ten bytes
			// gives a header that matches neither marker.
			if(fis.read(head)!=-1) {
				this.algorithm=new String(head);

				if("SCCFG_AES_".equals(this.algorithm)) {
					loadEncrypted("AES");
				}else if("SCCFG_ARIA".equals(this.algorithm)) {
					loadEncrypted("ARIA");
				}else if("".equals(this.algorithm)) {
					loadEncrypted("");
				}else{
					// Reopening lets a plain file be parsed from its first byte, since the header
					// read consumed ten.
					fis.close();
					fis = new FileInputStream(path);
					properties.load(fis);
				} // loadClearFile or loadEncryptedFile
  	  }
		}catch(CipherException ce){
			throw new CipherException(5020);
		}catch(Exception e){
			throw e;
		}finally{
			try{
				if(fis!=null){
					fis.close();
					fis=null;
				}/* end if fis!=null */
			}catch(Exception ex){
			}/* end try-catch */
		}/* end try-catch */
	}

	private void loadEncrypted(String algorithm) throws Exception {
		Cipher cipher=Cipher.getInstance(algorithm);
		cipher.init(1, Util.getInstance().getIpBytes());
		// skip the 10-byte header before decrypting
		byte decryptBuf[]=CipherFiles.decryptFile(cipher, new File(path), 10);
		properties.load(new ByteArrayInputStream(decryptBuf));
	}
	
	public Object setValue(String key, String value){
		return properties.setProperty(key, value);
	}/* end func. setValue(String key, String value) */

	public String getString(String propertyName, String defaultValue){
		return properties.getProperty(propertyName, defaultValue);
	}/* end func. getString(String propertyName, String defaultValue) */

	public int getInt(String propertyName, int defaultValue){
		String property=properties.getProperty(propertyName);
		if(property==null){
			return defaultValue;
		}/* end if property==null */
		// A present but non-numeric value throws NumberFormatException rather than returning the
		// default.
		return Integer.parseInt(property);
	}/* end func. getInt(String propertyName, int defaultValue) */

	public boolean isEncrypted() {
		return this.algorithm==null?false:
			("SCCFG_AES_".equals(this.algorithm) ||
			 "SCCFG_ARIA".equals(this.algorithm) ||
			 "".equals(this.algorithm));
	}

}//Config

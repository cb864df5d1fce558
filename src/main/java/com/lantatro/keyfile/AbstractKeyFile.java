package com.lantatro.keyfile;

import com.lantatro.crypto3.Base64Codec;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class of the KeyFile formats. Holds the per-service key entries
 * and implements the operations the formats share.
 */
public abstract class AbstractKeyFile implements KeyFile {
	protected File file;
	protected Hashtable entries = null; // key entry objects by lower-case service id
	protected byte[] encryptedMasterKey;
	protected int version = 1;
	protected char[] privateKey = null;
	protected char[] publicKey = null;
	protected String name;
	private long lastModifiedTime;
	protected com.lantatro.util.Util settings = com.lantatro.util.Util.getInstance();;
	
	private static byte keyTable[] = null;
    static {
	    keyTable = new byte[16]; // placeholder key table
    }

	/**
	 * Loads the key data from the given file.
	 * @param filename : KeyFile path
	 * @throws KeyFileException
	 */
	public AbstractKeyFile(String filename) throws KeyFileException {
		file = new File(filename);
		entries = new Hashtable();
		loadKeyData();
		lastModifiedTime = file.lastModified( );
	}

	/**
	 * Returns the KeyFile location.
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * Clears the loaded key entries.
	 */
	public void close() {
		entries.clear();
	}

	/**
	 * key count
	 */
	public int getPayloadCount() {
		return entries.size();
	}

	/**
	 * Returns the version read from the file.
	 */
	public int getGradeType() {
		return version;
	}

	/**
	 * Returns the key count.
	 */
	public int getKeyCount() {
		return getPayloadCount();  
	}
	
	/**
	 * Key type of this KeyFile.
	 */
	public abstract int getKeyType() throws KeyFileException;

	/**
	 * Returns the last-modified time of the file when it was loaded.
	 */
	public long getLastModified() {
		return lastModifiedTime;  
	}

	/**
	 * Checks whether the file was modified after it was loaded.
	 * @return true when the last-modified time changed
	 */
	public boolean isModified() {
		return ( (lastModifiedTime != file.lastModified()) ? true : false);
	}
	
	/**
	 * Returns the cipher the KeyFile is encrypted with.
	 */
	public String getCipherName() {
		return name;  
	}
	
	/**
	 * Decrypts a document key. When UseMasterKey is set and the master key is in use,
	 * the master key is tried first; then the category key of the service is used.
	 * @param serviceID				: service id of the category key
	 * @param masterEncryptedKey	: document key encrypted with the master key
	 * @param encryptedKey			: document key encrypted with the category key
	 * @param algorithm				: cipher algorithm
	 * @return decrypted 16-byte key  
	 * @throws KeyFileException
	 */
	public byte[] getDocuEncKey(String serviceID, byte[] masterEncryptedKey, byte[] encryptedKey, String algorithm) throws KeyFileException {
		byte[] tBuf = null;
		byte[] encKey = new byte[16];
		try {
			String tKeyHead = null; 			
			com.lantatro.crypto3.Cipher cipher = com.lantatro.crypto3.Cipher.getInstance(algorithm);
			if(com.lantatro.util.Config.getInstance().getInt("UseMasterKey", 0) != 0) {
				com.lantatro.util.Logger.getInstance().log("keyfile", "KeyFileImpl.getDocuEncKey() - UseMasterKey");
				if(KeyFileManager.getInstance().isUseMasterKey(this.encryptedMasterKey)) {
					byte [] masterKey = getMasterKey(1, algorithm);
					cipher.init(1, masterKey);
					tBuf = cipher.update(masterEncryptedKey);
					tKeyHead = new String(tBuf, 0, 16);
					if("ENCDOCUMENTKEY02".compareTo(tKeyHead) == 0 ) {
						System.arraycopy(tBuf, 16, encKey, 0, 16);
						return encKey;
					}
				}
			}
			
			byte [] categoryKey = getServiceKey(1, algorithm, serviceID); 
			cipher.init(1, categoryKey);		
			tBuf = cipher.update(encryptedKey);
			tKeyHead = new String(tBuf, 0, 16);
			if("ENCDOCUMENTKEY02".compareTo(tKeyHead) == 0 ) {
				System.arraycopy(tBuf, 16, encKey, 0, 16);
				return encKey;
			}			
		} catch (KeyFileException ke) {
			throw ke;
		} catch (Exception e) {			
			com.lantatro.util.Logger.getInstance().logException(e);		
			throw new KeyFileException(1);
		}
		throw new KeyFileException(3002, "getDocuEncKey(" + serviceID + ", " + algorithm + ")");
	}

	/**
	 * Returns the key of a service entry: for RSA the decoded public key (mode 0)
	 * or private key, otherwise the entry's key run through the cipher with the key table.
	 * @param mode		: 0 selects the public key for RSA
	 * @param algorithm	: cipher algorithm
	 * @param serviceID	: service id of the entry
	 * @return 			: the key
	 * @throws KeyFileException
	 */
	public byte[] getServiceKey(int mode, String algorithm, String serviceID) throws KeyFileException {
		try {
			if("RSA".compareTo(algorithm) == 0) {
				if(this.getVersion() < 4) {
					throw new KeyFileException(3050, "NOT_SUPPORT_ALGORITHM : " + algorithm);
				}
				char[] tKey = null;
				if(mode == 0) {
					tKey = getValueCharArray(serviceID, "publicKey");
				}
				else {
					tKey = getValueCharArray(serviceID, "privateKey");
				}
				return com.lantatro.crypto3.Base64Codec.decode(tKey);
			} else {
				byte[] tKey = getValue(serviceID, "key");			
				com.lantatro.crypto3.Cipher cipher = com.lantatro.crypto3.Cipher.getInstance(algorithm);
				cipher.init(1, keyTable);
				return cipher.update(tKey);
			}			
		} catch(com.lantatro.crypto3.CipherException e) {
			com.lantatro.util.Logger.getInstance().logException(e);		
			throw new KeyFileException(e.getCode());
		}
	}
	
	/**
	 * Reads a byte[] field of a service's key entry by reflection.
	 * An empty field name returns the bytes of the service id itself.
	 * @param clsName	: service id of the key entry
	 * @param value		: field name (e.g. "key") 
	 * @return the field value, or null when the field is missing or is a char[]
	 * @throws KeyFileException
	 */
	public byte[] getValue(String clsName, String value) throws KeyFileException {
		if(!isServiceEnabled(clsName)) {
			throw new KeyFileException(3001, "getValue(" + clsName + ", " + value + ")");
		} 

		if("".compareTo(value) == 0) {
			return clsName.getBytes();
		}
		
		Object obj = null;
		Class cls = null;
		Field field = null;
		byte[] tmp = null;

		try {
			obj = entries.get(new String(clsName).toLowerCase());
			cls = obj.getClass();
			field = cls.getField(value);

			if(field.get(obj) instanceof char[]) {
				return null;
			} else {
				tmp = (byte[])field.get(obj);
				return tmp;
			}
		} catch (NoSuchFieldException e) {
			return null;
		} catch (Exception e) {
			com.lantatro.util.Logger.getInstance().logException(e);
			throw new KeyFileException(-61);
		}
	}
	
	/**
	 * Reads a char[] field of a service's key entry by reflection.
	 * @param clsName	: service id of the key entry
	 * @param value		: field name (e.g. "publicKey") 
	 * @return the field value, or null when the field is missing or is a byte[]
	 * @throws KeyFileException
	 */
	public char[] getValueCharArray(String clsName, String value) throws KeyFileException {
		if(!isServiceEnabled(clsName)) {
			throw new KeyFileException(3001, "getValueCharArray(" + clsName + ", " + value + ")");
		}

		Object obj = null;
		Class cls = null;
		Field field = null;
		char[] tmp = null;

		try {
			obj = entries.get(new String(clsName).toLowerCase());
			cls = obj.getClass();
			field = cls.getField(value);

			if(field.get(obj) instanceof byte[]) {
				return null;
			} else {
				tmp = (char[])field.get(obj);
				return tmp;
			}
		} catch (NoSuchFieldException e) {
			return null;
		} catch (Exception e) {
			com.lantatro.util.Logger.getInstance().logException(e);
			throw new KeyFileException(-61);
		}
	}

	/**
	 * Checks whether a key entry exists for the service id.
	 * @param serviceName
	 * @return true when the entry exists
	 */
	public boolean isServiceEnabled(String serviceName) {
		return entries.containsKey(new String(serviceName).toLowerCase());
	}
	
	/**
	 * Returns the key table.
	 */
	public byte[] getHeaderKey() {
		return keyTable;
	}
	
	/**
	 * Returns the master key: for RSA the decoded public key (mode 0) or private key,
	 * otherwise the stored master key run through the cipher with the key table.
	 */
	public byte[] getMasterKey(int mode, String algorithm) throws KeyFileException  {
		try {
			if("RSA".compareTo(algorithm) == 0) {
				if(privateKey != null && publicKey != null) {
					if(mode == 0) {
						return Base64Codec.decode(publicKey);
					}
					return Base64Codec.decode(privateKey);
				}
				throw new KeyFileException(3050, "NOT_SUPPORT_ALGORITHM : " + algorithm);
			}
			com.lantatro.crypto3.Cipher cipher = com.lantatro.crypto3.Cipher.getInstance(algorithm);
			cipher.init(1, keyTable);
			return cipher.update(encryptedMasterKey);
		} catch(com.lantatro.crypto3.CipherException e) {
			com.lantatro.util.Logger.getInstance().logException(e);		
			throw new KeyFileException(e.getCode());
		}
	}
	
	/**
	 * Checks whether this file's master key decrypts the given key to a document key.
	 * @param _vKey			: document key encrypted with a master key
	 * @param algorithm		: cipher algorithm
	 * @return boolean		: true when the decrypted head matches
	 * @throws KeyFileException
	 */
	public boolean matchesMasterKey(byte[] _vKey, String algorithm) throws KeyFileException {
		if(this.encryptedMasterKey == null) {
			return false;
		} else {
			if(_vKey == null) {
				return false;
			}
			try {
				byte[] tBuf = null;
				com.lantatro.crypto3.Cipher cipher = com.lantatro.crypto3.Cipher.getInstance(algorithm);
				byte [] masterKey = getMasterKey(1, algorithm);
				cipher.init(1, masterKey);
				tBuf = cipher.update(_vKey);
				
				String tKeyHead = new String(tBuf, 0, 16);
				return ("ENCDOCUMENTKEY02".compareTo(tKeyHead) == 0 ) ? true : false;
			} catch(Exception e) {
				com.lantatro.util.Logger.getInstance().logException(e);		
				throw new KeyFileException(1);
			}
		}
	}
	
	/**
	 * KeyFile Version
	 */
	public abstract int getVersion();
		
	/**
	 * Returns a randomly chosen service id, or an empty string when there is none.
	 */
	public String getRandomServiceID() {
		String productName = ""; 
		int productNum = 0;		
		
		productNum = entries.size();
		if(productNum > 0) {
			int randx = (int)(Math.random() * productNum) % productNum;
			Enumeration enums = null;
			enums = entries.keys();
			
			for(int i=0; i < randx; i++) {
				if(enums.hasMoreElements()) enums.nextElement();
			}
			if(enums.hasMoreElements()) productName = (String)enums.nextElement(); 
		}
		return productName;
	}
	
	/**
	 * Server ID of this KeyFile.
	 */
	public abstract String getServerID();
	
	/**
	 * Server name of this KeyFile.
	 */
	public abstract String getServerName();
	
	/**
	 * Loads the key data from the file. 
	 */
	protected abstract void loadKeyData() throws KeyFileException;

	/**
	 * Checks the KeyFile against the given service id.
	 */
	public abstract void checkService(String _clsName) throws Exception;
}

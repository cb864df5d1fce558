package com.lantatro.keyfile;

import com.lantatro.crypto3.CipherFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Creates KeyFile instances and keeps them in a cache keyed by canonical path.
 * The implementation class is chosen from the file header and the KeyFileOffset setting.
 */
public final class KeyFileManager {
	/** Loaded KeyFiles by canonical path */
	private Hashtable keyFileCache = null;
	/** KeyFile Read/Write Lock */
	private ReadWriteLock lock = null;
	private String keyWord = null;
	private com.lantatro.util.Logger logger = com.lantatro.util.Logger.getInstance();
	
	private static byte keyTable[] = null;
    static {
	    keyTable = new byte[16]; // placeholder key table
    }

	/**
	 * Singleton constructor; loads the master key words from the bundled resource.
	 */
	private KeyFileManager() {		
		keyFileCache = new Hashtable();
		lock = new ReadWriteLock();
		String resource = "/resources/mKeyWord.info";
		
		try {
			InputStream is = KeyFileManager.class.getResourceAsStream(resource);
			
			com.lantatro.crypto3.Cipher cipher = com.lantatro.crypto3.Cipher.getInstance("AES");
						
			byte[] tmpKeyWord = CipherFiles.decryptStream(cipher, is, 0);
			keyWord = new String(tmpKeyWord);
		} catch (Exception e) {			
			e.printStackTrace();
			keyWord = "";
		}
	}

	/**
	 * Returns the singleton instance.
	 * @return KeyFileManager instance
	 */
	public static KeyFileManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Returns the KeyFile for the given file. A cached instance is reused unless
	 * the file was modified after it was loaded, in which case it is loaded again.
	 * @param file KeyFile path
	 * @return KeyFile object
	 * @throws Exception
	 */
	public KeyFile getKeyFile(File file) throws Exception {
		KeyFile kf = null;

		if(false == file.exists()) {
			throw new KeyFileException(3000, "getKeyFile(" + file + ")" );
		}

		if(keyFileCache.containsKey(file.getCanonicalPath())) {
			kf = (KeyFile)keyFileCache.get(file.getCanonicalPath());
			if(kf.isModified()) {
				// the file changed since it was loaded
				kf.close();
				return loadKeyFile(file);
			}
			else { 			
				return reloadKeyFile(file);
			}
		} else {
			return loadKeyFile(file);
		}		
	}

	/**
	 * Searches the folder of the given file for a KeyFile with the given key type and server ID.
	 * @param file a file in the folder to search
	 * @param keyType key type to compare
	 * @param serverID server ID to compare
	 * @return the matching KeyFile
	 * @throws Exception when no matching KeyFile is found
	 */
	public KeyFile findKeyFileByServerId(File file, int keyType, String serverID) throws Exception {
		logger.log("keyfile", "KeyFileManager.getKeyFile( "	+ file + ", " + keyType + ", " + serverID + ")");
		KeyFile kf=null;
		File directory = null;
		
		directory = file.getAbsoluteFile().getParentFile();
		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].toString().endsWith("")) {
					try {
						kf = getKeyFile(files[i]);
						logger.log("keyfile", "KeyFileManager.getKeyFile() - " + serverID + ", " + kf.getServerID());
						
						if(kf.getKeyType() != keyType) continue;
						if(kf.getServerID().equals(serverID) && kf.getServerID().length() != 0) {
							logger.log("keyfile", "Found Key File ( " + kf.getFile() + " ) - compare Server ID");
							return kf;
						}
					}catch(Exception ke)
					{
						logger.log("keyfile", "KeyFileManager.getKeyFile() - " + files[i].getCanonicalPath() + " : " + ke.toString());					
					}
				}
			}			
		}
		logger.log("keyfile", "throw NOT_FOUND_KEYFILE");
		throw new KeyFileException(3003);
	}

	/**
	 * Searches the folder of the given file for a KeyFile with the given key type,
	 * first by server ID and then, when a master key is given, by the master key.
	 * @param file a file in the folder to search
	 * @param keyType key type to compare
	 * @param masterKey master key to compare
	 * @param serverID server ID to compare
	 * @param algorithm cipher algorithm (used only for the master key comparison)
	 * @return the matching KeyFile
	 * @throws Exception when no matching KeyFile is found
	 */
	public KeyFile findKeyFileByMasterKey(File file, int keyType,
			byte[] masterKey, String serverID, String algorithm) throws Exception {
		logger.log("keyfile", "KeyFileManager.getKeyFile( "	+ file + ", " + keyType + ", " + serverID + ")");
		KeyFile kf=null;
		File directory = null;
		
		directory = file.getAbsoluteFile().getParentFile();
		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].toString().endsWith("")) {
					try {
						kf = getKeyFile(files[i]);
						logger.log("keyfile", "KeyFileManager.getKeyFile() - " + serverID + ", " + kf.getServerID());
						
						if(kf.getKeyType() != keyType) continue;
						if(kf.getServerID().equals(serverID) && kf.getServerID().length() != 0) {
							logger.log("keyfile", "Found Key File ( " + kf.getFile() + " ) - compare Server ID");
							return kf;
						}
					}catch(Exception ke)
					{
						logger.log("keyfile", "KeyFileManager.getKeyFile() - " + files[i].getCanonicalPath() + " : " + ke.toString());					
					}
				}
			}
			
			if(null != masterKey) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile() && files[i].toString().endsWith("")) {
						try {						
							kf = getKeyFile(files[i]);
													
							if(kf.getKeyType() != keyType) continue;
							
							if(kf.matchesMasterKey(masterKey, algorithm)) {
								logger.log("keyfile", "Found Key File ( " + kf.getFile() + " ) - compare Master Key");
								return kf;
							}
							
						}catch(Exception ke)
						{
							logger.log("keyfile", "KeyFileManager.getKeyFile() - " + files[i].getCanonicalPath() + " : " + ke.toString());					
						}
					}
				}
			}
		}
		logger.log("keyfile", "throw NOT_FOUND_KEYFILE");
		throw new KeyFileException(3003);
	}

	/**
	 * Returns the cached KeyFile under the read lock.
	 * @param file KeyFile path
	 * @return KeyFile object
	 * @throws Exception
	 */
	private KeyFile reloadKeyFile(File file) throws Exception {

		lock.acquireRead();
		try {
			KeyFile tKF = (KeyFile)keyFileCache.get(file.getCanonicalPath());
			waitBriefly();
			tKF.checkService(com.lantatro.util.Config.getInstance().getString("ServiceID", ""));
			return tKF;
		} finally {
			lock.releaseRead();
		}
	}

	/**
	 * Loads the KeyFile under the write lock and caches it.
	 * @param file KeyFile path
	 * @return KeyFile instance
	 * @throws Exception
	 */
	private KeyFile loadKeyFile(File file) throws Exception {
		KeyFile tKF = null;

		lock.acquireWrite();
		try {
			KeyFile tempKF = null;
			if (keyFileCache.containsKey(file.getCanonicalPath())) {
				tempKF = (KeyFile)keyFileCache.get(file.getCanonicalPath());
				if(!tempKF.isModified()) {
					waitBriefly();
					return tempKF;
				}
			}
			keyFileCache.remove(file.getCanonicalPath()); // drop the stale entry before loading the file again

			if (isKeyFileV4(file)) {
				if(com.lantatro.util.Config.getInstance().getInt("KeyFileOffset", 1) == 0) {
					tKF = new KeyFileV4(file.getCanonicalPath());
				}
				else {
					tKF = new ModernKeyFile(file.getCanonicalPath());
				}
			}
			else {
				if(com.lantatro.util.Config.getInstance().getInt("KeyFileOffset", 1) == 0) {
					tKF = new KeyFileV3(file.getCanonicalPath());
				}
				else {
					tKF = new LegacyKeyFile(file.getCanonicalPath());
				}
			}
			tKF.checkService(com.lantatro.util.Config.getInstance().getString("ServiceID", ""));
			keyFileCache.put(file.getCanonicalPath(), tKF);

			com.lantatro.util.Logger.getInstance().log("keyfile", this.toString());
			waitBriefly();
		} finally {
			com.lantatro.util.Logger.getInstance().debug("Load Key File : " + file.getCanonicalPath()+ ", Total Loading : " + keyFileCache.size());
			lock.releaseWrite();
		}
		return tKF;
	}
	private void waitBriefly() {
		try {
			Thread.sleep(50L);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Returns whether the first four bytes of the master key are one of the loaded key words.
	 * @return true when the master key is in use
	 */
	protected boolean isUseMasterKey(byte[] tMasterKey) {
		String key = new String(tMasterKey, 0, 4); 
		if(keyWord.indexOf(key) == -1) {
			logger.log("keyfile", "KeyFileManager.isUseMasterKey() - false");
			return false;
		}
		else {
			logger.log("keyfile", "KeyFileManager.isUseMasterKey() - true");
			return true;
		}
	}

	/**
	 * Reads the 10-byte file head to tell which KeyFile format the file uses.
	 * @return true when the head marks the newer format
	 * @throws KeyFileException
	 */
	private boolean isKeyFileV4(File file) throws KeyFileException {
		String encHead;
		byte[] encHeadBuf = new byte[10];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			if (fis.read(encHeadBuf) != encHeadBuf.length) {
				// fails when the file is shorter than the head
				throw new KeyFileException(3022, "isKeyFileV4() FAIL - file.length() = " + file.length());
			}
			encHead = new String(encHeadBuf);
			if( "SCKEY_AES_".equals(encHead) || "SCKEY_ARIA".equals(encHead) )
				return true;
			else
				return false;
		} catch (KeyFileException ke) {
			throw ke;
		} catch (IOException ie) {
			com.lantatro.util.Logger.getInstance().logException(ie);
			throw new KeyFileException(3000);
		} finally {
			if(fis != null) {
				try {
					fis.close();
					fis = null;
				} catch(Exception e) {}
			}
		}
	}
	

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("");
		Enumeration enums = keyFileCache.keys();
		while(enums.hasMoreElements()) {
			String id = (String)enums.nextElement();
			long lastModified = ((KeyFile)keyFileCache.get(id)).getLastModified();
			sb.append(id + " : " + com.lantatro.util.Util.getInstance().formatDate(lastModified) + "\n" );
		}
		sb.append("=============================================================");
		return sb.toString();
	}	
    
	private static class InstanceHolder {
	    public static KeyFileManager instance = new KeyFileManager();
	}
	
}

package com.lantatro.crypto;

import com.lantatro.crypto3.Base64Codec;
import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherException;
import com.lantatro.document.DocumentException;
import com.lantatro.document.DocumentFactory;
import com.lantatro.document.EncryptedDocument;
import com.lantatro.keyfile.KeyFile;
import com.lantatro.keyfile.KeyFileException;
import com.lantatro.keyfile.KeyFileManager;
import com.lantatro.key.DocumentSecurityKey;
import com.lantatro.key.Key;
import com.lantatro.key.KeyGenerator;
import com.lantatro.util.Config;
import com.lantatro.util.Logger;
import com.lantatro.util.Util;
import com.lantatro.util.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class DocumentEncryptor {
	/**
	 * Write paths that some request is currently producing as a cache file. getCacheFileExists
	 * adds a path before encrypting and createEncryptFile removes it afterwards, so a second
	 * request for the same path waits in waitCache instead of writing the same file. Being static,
	 * it spans every instance.
	 */
	static Hashtable cacheRegistry = new Hashtable();
	
	/**
	 * One builder is reused by every encrypt call on this instance. The encrypt methods assign its
	 * sourcePath, supportFlag and includeFlag (encryptGrade also its system name, kind, grade and
	 * custom info) before building, so values from an earlier call stay until they are
	 * overwritten.
	 */
	DsHeaderBuilder header = new DsHeaderBuilder();
	
	ByteUtil util = ByteUtil.getInstance();
	
	Logger logger = Logger.getInstance();
	Config settings = Config.getInstance();
	
	KeyFileManager keyFileManager = KeyFileManager.getInstance();
	
	/**
	 * Recipients for DAC documents, keyed by user id with one FileInfo per user. addUserDAC fills
	 * it when isDAC is true and clearUserInfo(true) empties it. encryptDAC removes ids that the
	 * key file does not enable, so the table may be smaller after a call than before it.
	 */
	Hashtable userDACInfos = new Hashtable();
	/**
	 * Recipients for grade documents, filled by addUserDAC with isDAC false. encryptGrade prunes
	 * it against the DAC key file when one is given, and empties it completely when keyFileNameDAC
	 * is null.
	 */
	Hashtable userGradeInfos = new Hashtable();
	/**
	 * Id that addUserDAC stored while the target table was empty. encryptDAC passes it to
	 * reEncryptStream, where it appears only in the log line.
	 */
	String lastUserId = new String();
	
	/**
	 * Chunk size for decryptStream, reEncryptStream and the full chunk that writeTail emits.
	 * encryptStream and encryptMemory read 1024-byte chunks through a literal, so the two must
	 * stay equal for the size-record handling to line up.
	 */
	final int bufferSize = 1024;
		
	// 서비스링커 아이콘 사용여부 ( true : 사용, false : 사용하지 않음(기본값) )
	boolean useServiceLinkerIcon = false;
	/**
	 * When true, an encrypt call only copies files whose extension util rejects, unless fileKind
	 * is 1. Each encrypt call sets it back to true after its check, so setCheckExt(false) lasts
	 * for a single encrypt call on this instance.
	 */
	boolean checkExt = true;
	
	private void setUseServiceLinkerIcon(boolean option) {
		logger.debug("setUseServiceLinkerIcon : " + option);
		useServiceLinkerIcon = option;
	}

	/**
	 * Returns false only when Algorithm is "AES" (the default) and DocumentVersion is anything but
	 * 4 (default 3). Any other algorithm, or version 4, gives true, so with default settings the
	 * result is false. The result picks the "SCDSDOC004" prefix, the structured header record
	 * written by the encrypt methods and the algorithm byte in server info.
	 */
	private boolean isAesDocument() {
		if( "AES".equals(settings.getString("Algorithm", "AES")) && settings.getInt("DocumentVersion", 3) != 4)
			return false;
		else
			return true;
	}
	/**
	 * Every prefix is ten characters, matching the 10-byte writes below and the 10-byte signature
	 * reads checked with isEncryptedHeader. The icon setting is only consulted when isAesDocument
	 * is false.
	 */
	private String getHeaderPrefix() {
		if ( isAesDocument() )
			return "SCDSDOC004";
		if ( useServiceLinkerIcon )
			return "SCDSDOCICN";
		else
			return "SCDSDOC003";
	}
	
    /**
     * Fills b from index 0 up to b.length, looping until the array is full or the stream ends, so
     * a short read from a slow stream is not taken by decryptStream as the end of the body. It
     * returns -1 only when the very first read hits end of stream, otherwise the count read.
     * Example: with 1500 bytes left and a 1024-byte array, successive calls return 1024, then 476,
     * then -1.
     */
    private int readFully(InputStream is, byte[] b, int off, int len) throws Exception {
    	int r = is.read(b, 0, b.length);
    	
    	while(r < b.length && r != -1) {
    		int c = is.read(b, r, b.length - r);
    		logger.debug("read() - sleep count("+c+") readCount("+r+")");
    		if(c == -1) {
    			return r;
    		} else {
    			r += c;
    		}
    	}
    		
    	return r;
    }
	
    /**
     * DS 헤더생성자 정보 구하기
     * @return
     * DsHeaderBuilder 객체
     * 
     */    
    public DsHeaderBuilder getDsHeader() {
    	// makeGradeInfoList uses this builder to call decideEncTarget.
    	return header;
    }    
    

    /**
     * 설정파일 정보를 읽어 오는 함수
     *
     * @param filePath
     *			설정파일 위치 + 파일명
     */
    public void setPropertyPath(String filePath) {
    	// A load failure is logged and not thrown, so the method carries on and later reads fall
    	// back to settings already loaded or to the defaults.
    	try {
			settings.loadFile(filePath);
			logger.log("INFO","setPropertyPath() SUCCESS");
		} catch (Exception e) {
			logger.logException(e);
		}
    	
    	// Any value other than 0 and -1 turns the icon prefix on, so 1, 2 or -5 all enable it,
    	// while the default 0 leaves it off.
    	int temp = settings.getInt("useServiceLinkerIcon", 0);
    	setUseServiceLinkerIcon( (temp != 0 && temp != -1));
    	
    	logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
    	logger.log("INFO", "propertyPath : " + filePath);
    	logger.setFilter(settings.getString("LogFilter", "ERROR;WARNING;INFO"));
    	
    	// KeyAlgorithm drives the key-file key form, KeyGenerator and the key-wrapping ciphers. It
    	// becomes "AES" only when Algorithm is exactly "AES" (compareTo is case-sensitive) and
    	// "RSA" for every other value, including "ARIA". Algorithm itself stays the cipher for
    	// headers and bodies.
    	String algorithm = settings.getString("Algorithm", "AES");
    	if(algorithm.compareTo("AES") == 0)
    		settings.setValue("KeyAlgorithm", "AES");
    	else
    		settings.setValue("KeyAlgorithm", "RSA");    	
    }
    

    /**
     * Writes value under key through setValue and returns setValue's result; it does not read the
     * existing setting.
     */
    public Object getProperty(String key, String value) {
    	return settings.setValue(key, value);
    }
    

    /**
     * 캐시파일 상태를 확인한 뒤 서버 MAC 방식으로 암호화 파일을 생성
     * @return
     * 			0 : success, 그 외 에러 코드
     */    
    public int createEncryptFile(
    		String keyFileName, 
    		String docID, 
    		String docName, 
    		String strSrcPath, 
    		String strWritePath, 
    		int	nOption) {
    	
    	logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
    	logger.debug("createEncryptFile()");
    	logger.log("INFO",":"+keyFileName+":"+docID+":"+docName+":"+strSrcPath+":"+strWritePath+":"+nOption+":");
    	
		int nRet = 0;
		int nCacheFileExists = 2;
		
    	try {
    		// ownerClass caches the DocumentEncryptor Class object. It serves as a lock shared by
    		// every instance, so the check-and-register step in getCacheFileExists runs for one
    		// request at a time.
    		Class c;
    		if(ownerClass == null) {
    			c = loadClass("com.lantatro.crypto.DocumentEncryptor");
    			ownerClass = c;
    		} else {
    			c = ownerClass;
    		}
    		
    		synchronized(c) {
	    		// Only the cache check is locked. Waiting and encrypting run outside the lock, so
	    		// other requests can inspect or register paths meanwhile.
	    		nCacheFileExists = getCacheFileExists(strSrcPath, strWritePath);
	    		logger.debug("cacheFileExists : " + nCacheFileExists);
    		}

    		// 0 means a finished cache file exists and is returned as success. 1 means another
    		// request is writing it, so this one polls with waitCache, which returns 0 or -31. 2
    		// means no usable cache, so the file is encrypted here by encryptMAC with fileKind 0
    		// and "Server" as system name. getCacheFileExists returns only 0, 1 or 2, so the
    		// default case is not reached.
    		switch(nCacheFileExists) {
    		case 0:	//성공시 nCacheFileExists = 0
    			nRet = nCacheFileExists;
    			break;
    		case 1:
    			nRet = waitCache(strSrcPath, strWritePath);
                if (strWritePath != null)
                {
                    try
                    {
                        // The waiting request also clears the entry that the writing request
                        // registered, so later requests judge the finished file by its size
                        // instead of the busy marker.
                        cacheRegistry.remove(strWritePath);
                    }
                    catch (Exception e) {}
                }    			
    			break;
    		case 2:
				nRet = encryptMAC(
						keyFileName, 
						docID, 
						docName, 
						"Server", 
						strSrcPath, 
						strWritePath,
						0,
						nOption);
                if (strWritePath != null)
                {
                    try
                    {
                        // Clears the marker getCacheFileExists set before encrypting, whether
                        // encryptMAC succeeded or returned an error code. When caching is off the
                        // path was never registered and the remove changes nothing.
                        cacheRegistry.remove(strWritePath);
                    }
                    catch (Exception e) {}
                }
    			break;
    		default:
    			break;
    		}
    	} catch(Exception e) {
    		logger.logException(e);
    		// -61 is the catch-all code used throughout this class for unexpected exceptions.
    		nRet = -61;
    	}
		return nRet;
    }
    
    
    /**
     * Decrypts the body of an encrypted file on disk into decryptionFile. The input is moved past
     * nDocuStartPoint bytes, the data offset plus header size supplied by the caller, and handed
     * to decryptStream. It returns decryptStream's code, or -61 if opening either file fails, and
     * both streams are closed in the finally block even on failure.
     */
    private int decryptFile(
    		String originFile,
        	String decryptionFile,
        	int nDocuStartPoint,
        	byte[] pEncKey,
        	String algorithm)
       {        	
        logger.debug("decryptFile()");
        logger.log("INFO",":"+originFile+":"+decryptionFile+":"+nDocuStartPoint+":"+algorithm+":");

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;        	
        
        try
        {
        	bis = new BufferedInputStream(
        			new FileInputStream(originFile), settings.getInt("FileBufferSize", 64*1024));
        	bos = new BufferedOutputStream(
        			new FileOutputStream(decryptionFile), settings.getInt("FileBufferSize", 64*1024));	
        	
        	// Moves past the prefix and header so that decryptStream sees only enciphered
        	// 1024-byte chunks.
        	bis.skip(nDocuStartPoint);
        	
            return decryptStream(bis, bos, pEncKey, algorithm);
          }
          catch(Exception e)
          {
        	logger.logException(e);
            return -61;
          }
          finally
          {
            try
            {
            	if (bos!=null) {
                    bos.close();
                    bos = null;
                }
            	
            	if (bis!=null) {
                    bis.close();
                    bis = null;
                }
            }
            catch(Exception ex) {}
          }
       }
    

    /**
     * Decrypts a body written by encryptStream or reEncryptStream. Each full 1024-byte chunk's
     * plaintext is held in prevBuff and written only when the next chunk arrives, because that
     * next chunk may be the 15-byte "SCDSZP" size record, and then the held chunk must be cut
     * short. Returns 0, the CipherException's code, or -61.
     */
    private int decryptStream(
    		InputStream is,
    		OutputStream os,
    		byte[] pEncKey,
    		String algorithm) {

        try {
	          byte inBuff[] = new byte[bufferSize];
	          byte outBuff[] = new byte[bufferSize];
	          byte prevBuff[] = new byte[bufferSize+16];
	          int nPrevReadSize = 0;

	          int nReadSize = 0;
	          int nDecryptSize = 0;
	          
	          // Mode 1 is the one this class uses for decryption, while every encrypting cipher
	          // here is initialised with 0.
	          Cipher cipher = Cipher.getInstance(algorithm);
	          cipher.init(1, pEncKey);        	
	          
              boolean isFirstRead = true;        	
        	  // The loop ends only on -1 from readFully, that is, when a read starting at a chunk
        	  // boundary finds no more data.
        	  while((nReadSize = readFully(is, inBuff, 0, inBuff.length)) != -1)
	          {
        		  // Keeps the raw size of this chunk before any rounding below, so after the loop
        		  // it is known whether the last read was a full chunk whose plaintext is still
        		  // held.
        		  nPrevReadSize = nReadSize;
        		  
	              if(nReadSize == inBuff.length)
	              {
	            	  cipher.update(inBuff, 0, inBuff.length, outBuff, 0);

	            	  // nReadSize equals 1024 here, so the whole chunk held from the previous
	            	  // round is written. The first full chunk has nothing held yet and only
	            	  // clears the flag.
	            	  if(isFirstRead == false)
	            		  os.write(prevBuff, 0, nReadSize);
	            	  else
	            		  isFirstRead = false;

	            	  System.arraycopy(outBuff, 0, prevBuff, 0, nReadSize);
	              }
	              else 
	              {
	            	  // 남은 버퍼가 16보다 커야한다.
	            	  if(nReadSize > 15)
	            	  {
	            		  // A remainder under 16 bytes cannot hold a cipher block and is handled
	            		  // in the else branch. Otherwise the size is cut down to a multiple of
	            		  // 16, for example 500 becomes 496, before doFinal.
	            		  if(nReadSize%16 != 0)
	            			  nReadSize -=  nReadSize%16;
	            		  
	            		  outBuff = cipher.doFinal(inBuff, 0, nReadSize);

	            		  String FreeStr = null;
	            		  // Guards the prefix read: output shorter than six bytes yields an empty
	            		  // string, which can never match the marker.
	            		  if(outBuff != null && outBuff.length >= "SCDSZP".length())
	            			  FreeStr = new String(outBuff, 0, "SCDSZP".length());
	            		  else
	            			  FreeStr = "";

		            	  // A decrypted tail of exactly 15 bytes starting with "SCDSZP" is the
		            	  // record writeTail adds after a padded last chunk. The int read by
		            	  // readLittleEndianInt at offset 6 is the pad count. For example, a last
		            	  // plain chunk of 1010 bytes was padded by 14, so only 1024 - 14 = 1010
		            	  // bytes of the held chunk are written. The loop then continues and ends
		            	  // at -1 without the after-loop write, because the record's read was
		            	  // short.
		            	  if ( (outBuff.length==15) && ("SCDSZP".compareTo(FreeStr) == 0) )
		            	  {		            		  
		            		  // 암호화 블럭 사이즈가 있는 경우
		            		  logger.log("INFO", "decryptSize == 15");

		            		  int encryptBlockSize = 0;
		            		  
		            		  encryptBlockSize = util.readLittleEndianInt(outBuff, "SCDSZP".length());
		            		  
		            		  // 복호화된 버퍼에서 마지막 부분을 잘라낸다.
		                      os.write(prevBuff, 0, bufferSize - encryptBlockSize);
	                    	  continue;
		            	  }
	            		  
	            		  // Normal ending: the held full chunk goes out whole, followed by the
	            		  // plaintext of the final short chunk.
	            		  if(isFirstRead == false)
		            		  os.write(prevBuff, 0, bufferSize);
	              		  
	            		  os.write(outBuff, 0, outBuff.length);
	            	  }
	            	  else
	            	  {
	            		  // Fewer than 16 bytes left: only the held chunk is written, and those
	            		  // trailing bytes are not decrypted.
	            		  if(isFirstRead == false)
		            		  os.write(prevBuff, 0, bufferSize);
	            	  }
	            	  
	              }
	          }
        	
        	  // The body ended exactly on a chunk boundary, for example 2048 bytes read as 1024,
        	  // 1024 and then -1. The second chunk's plaintext is still held and goes out here.
        	  if(nPrevReadSize == inBuff.length)
        		  os.write(prevBuff, 0, nPrevReadSize);
        	
        	  os.flush();

        	return 0;
        } catch(CipherException e) {
      	logger.logException(e);
          return e.getCode();
        } catch(Exception e) {
        	logger.logException(e);
            return -61;
        }
    }



    protected int encryptMemory(
      		String keyFileName,
      		String documentID,
      		String sourceTitle,
      		byte[] szsrcStream,
      		byte[] szdstStream)
         {
  	  
  	 // Encrypts szsrcStream into szdstStream in memory, with a MAC-style header whose category id
  	 // is documentID and whose other server fields are fixed to "Server". Output layout is a
  	 // 10-byte prefix, a 4-byte header length, the encrypted header, then the body in 1024-byte
  	 // chunks closed by writeTail. Returns the total number of bytes placed in szdstStream, 3001
  	 // for a key file name of two characters or fewer, -12 for an empty header, or -61 on any
  	 // exception.
  	 int nIndex = 0;
  	 int nRet = 0;
  	   
     try
     {
         CryptoContext DSHead = new CryptoContext();
         byte[] nServerTime = new byte[16];
         byte[] imsiHead = new byte[10];
         byte[] arrDocuKey = new byte[16];
         byte[] arrAesKey = new byte[32];
         byte[] arrTemp = new byte[1024];
         byte[] arrEnc = new byte[1040];
         byte[] arrRandom = new byte[32];

         int nHeadInSize = 0;
         int nHeadOutSize = 0;
         int nLoop = 0;
         int nResult = 0;
         String strKeyFileName = keyFileName;
         
         byte[] pOutDocuHead;
         byte[] pDocuHead;
           
         // Names of length 0 to 2 are rejected with 3001 before the key file is opened; a null
         // name throws and ends as -61.
         if(strKeyFileName.length() <= 2)
         {
        	 logger.log("ERROR", 
        			 "SCEncMemory FAIL - keyFileName.length() <= 2 : ("
        					 +strKeyFileName.length()+")");
             return 3001;
         }
           
         KeyFile keyFile = keyFileManager.getKeyFile(new File(strKeyFileName));
         
         // Key-file keys are fetched in the KeyAlgorithm form, AES or RSA as set by
         // setPropertyPath, while header and body use the Algorithm cipher.
         String algorithm = settings.getString("KeyAlgorithm", "AES");

         Cipher cipher = Cipher.getInstance(algorithm);
         byte[] masterKey = keyFile.getMasterKey(0, algorithm);
         byte[] categoryKey = keyFile.getServiceKey(0, algorithm, documentID);

         // A fresh random 16-byte document key. It keys the body cipher below and, once tagged, is
         // wrapped into the header.
         util.fillRandom(arrDocuKey);

         // arrAesKey becomes a 32-byte tagged form. Bytes 16 to 31 hold the document key and bytes
         // 0 to 15 the 16-character tag "ENCDOCUMENTKEY02", the same layout encodeSecurityKey
         // produces.
         for(int i = 0 ; i < 16 ; i++)
         {
             arrAesKey[i + 16] = arrDocuKey[i];
         }
         
         String strDocu;
         strDocu = "ENCDOCUMENTKEY02";
         byte[] arrDocu = new byte[16];
         arrDocu = strDocu.getBytes();         

         util.copyChecked(arrAesKey, arrDocu, 16);

         // The tagged key is wrapped twice, first under the master key and then under the category
         // key for documentID. arrRandom is refilled from arrAesKey before each update, so both
         // wraps start from the same 32 bytes.
         util.fillBytes(arrRandom, 0, 32);
         cipher.init(0, masterKey);
         util.copyChecked(arrRandom, arrAesKey, 32);
         byte[] tempOut = cipher.update(arrRandom);
         DSHead.masterKeyHolder.setMasterKey(tempOut);

         cipher.init(0, categoryKey);          
         util.copyChecked(arrRandom, arrAesKey, 32);   
         tempOut = cipher.update(arrRandom);
         DSHead.macCategoryInfo.setMacCategoryKey(tempOut);

         // Unlike encryptMAC, the path, writer name and writer group are fixed to "Server" here;
         // only the time and the writer id vary.
         String strPath = "Server/";
         byte[] imsiPath = new byte[256];
         imsiPath = strPath.getBytes();
         util.copyChecked(DSHead.serverInfo.serverPath, imsiPath, imsiPath.length);
         char[] imsiPathW = strPath.toCharArray();
         System.arraycopy(imsiPathW, 0, DSHead.serverInfo.serverPathChars, 0, imsiPathW.length);
         
         util.fillCurrentDate(nServerTime); 
         util.copyChecked(DSHead.serverInfo.serverTime, nServerTime, 16);              
         
         // documentID serves both as the writer id here and as the category id further down.
         byte[] imsiID = new byte[20];
         byte[] arrID = new byte[20];
         imsiID = documentID.getBytes();
         util.copyChecked(arrID, imsiID, imsiID.length);
         DSHead.serverInfo.setWriterId(new String(arrID));
         char[] imsiIDW = documentID.toCharArray();
         System.arraycopy(imsiIDW, 0, DSHead.serverInfo.writerIdChars, 0, imsiIDW.length);
         
         String strCategory = "Server";
         byte[] imsiWriterName = new byte[20];
         byte[] arrWriterName = new byte[20];
         imsiWriterName = strCategory.getBytes();
         util.copyChecked(arrWriterName, imsiWriterName, imsiWriterName.length);
         DSHead.serverInfo.setWriterName(new String(arrWriterName));
         char[] imsiWriterNameW = strCategory.toCharArray();
         System.arraycopy(imsiWriterNameW, 0, DSHead.serverInfo.writerNameChars, 0, imsiWriterNameW.length);
         
         String strWriterGroupName = "Server";
         byte[] imsiWriterGroupName = new byte[20];
         byte[] arrWriterGroupName = new byte[20];
         imsiWriterGroupName = strWriterGroupName.getBytes();
         util.copyChecked(arrWriterGroupName, imsiWriterGroupName, imsiWriterGroupName.length);
         DSHead.serverInfo.setWriterGroupName(new String(arrWriterGroupName));
         char[] imsiWriterGroupNameW = strWriterGroupName.toCharArray();
         System.arraycopy(imsiWriterGroupNameW, 0, DSHead.serverInfo.writerGroupNameChars, 0, imsiWriterGroupNameW.length);
         
         // The direction field gets the single character "0" inside 16 bytes, the same value the
         // file-based methods set with setDirection("0").
         String strPdirection = "0";
         byte[] imsiPdirection = new byte[16];
         byte[] arrPdirection = new byte[16];
         imsiPdirection = strPdirection.getBytes();
         util.copyChecked(arrPdirection, imsiPdirection, imsiPdirection.length);
         util.copyChecked(DSHead.masterKeyHolder.direction, arrPdirection, 16);

         String strCateID = new String(documentID);
         byte[] imsiCateID = new byte[20];
         byte[] arrCateID = new byte[20];
         imsiCateID = strCateID.getBytes();
         util.copyChecked(arrCateID, imsiCateID, imsiCateID.length);
         util.copyChecked(DSHead.macCategoryInfo.macCategoryId, arrCateID, 20);
         char[] imsiCateIDW = strCateID.toCharArray();
         System.arraycopy(imsiCateIDW, 0, DSHead.macCategoryInfo.macCategoryIdW, 0, imsiCateIDW.length);

         // sourceTitle becomes the category name, copied through a 32-byte array, with its chars
         // going into the wide-char name.
         byte[] imsiCateName = new byte[32];
         byte[] arrCateName = new byte[32];
         imsiCateName = sourceTitle.getBytes();
         util.copyChecked(arrCateName, imsiCateName, imsiCateName.length);
         util.copyChecked(DSHead.macCategoryInfo.macCategoryName, arrCateName, 32);
         char[] imsiCateNameW = sourceTitle.toCharArray();
         System.arraycopy(imsiCateNameW, 0, DSHead.macCategoryInfo.macCategoryNameW, 0, imsiCateNameW.length);
         
         // The plain header block is built from DSHead; a length of zero or less stops the call
         // with -12.
         pDocuHead = header.createDsHeadInfo(DSHead);
         nHeadInSize = pDocuHead.length;

         if (nHeadInSize <= 0)
         {
        	 logger.log("ERROR", 
        			 "SCEncMemory FAIL - nHeadInSize <= 0 : ("
        					 +nHeadInSize+")");
             return -12;
         }

         // Document Header를 암호화 한다.
         cipher = Cipher.getInstance(settings.getString("Algorithm", "AES"));
         
         // The header cipher is keyed by defaultAesKey when Algorithm is "AES" and by the key
         // file's header key otherwise.
         if("AES".compareTo(settings.getString("Algorithm", "AES")) == 0)
        	 cipher.init(0, defaultAesKey);
         else
        	 cipher.init(0, keyFile.getHeaderKey());

         pOutDocuHead = cipher.update(pDocuHead);
         // The length field records the plain header size, and that many bytes of the encrypted
         // header are copied after it.
         nHeadOutSize = nHeadInSize;

         String strHead = getHeaderPrefix();
	     
         byte[] head = strHead.getBytes();	     

         // Layout: bytes 0 to 9 hold the prefix from getHeaderPrefix, bytes 10 to 13 the header
         // length from intArrayToBytes, then the encrypted header follows. nIndex tracks the write
         // position; for example, a 600-byte header puts the body at offset 614.
         util.copyRange(head, 0, 10, szdstStream, nIndex);
         nIndex += 10;
         
         int[] imsiIntArr = new int[1];
         byte[] arrByte4 = new byte[4];
         imsiIntArr[0] = nHeadOutSize;
         arrByte4 = ByteUtil.intArrayToBytes(imsiIntArr);
         util.copyRange(arrByte4, 0, 4, szdstStream, nIndex);
         nIndex += 4;
         
         util.copyRange(pOutDocuHead, 0, nHeadOutSize, szdstStream, nIndex);
         nIndex += nHeadOutSize;
         
         nResult = nIndex;
        
         util.fillBytes(arrTemp, 0, 1024);
         util.fillBytes(arrEnc, 0, 1040);

         // The body is keyed with the raw 16-byte document key, not the tagged 32-byte form that
         // went into the header.
         cipher.init(0, arrDocuKey);   
        
         // destOut is a staging copy 32 bytes longer than the source; only encData.length bytes of
         // it are copied into szdstStream.
         byte[] destOut = new byte[szsrcStream.length+32];
         util.fillBytes(destOut, 0, szsrcStream.length+32);
         
         ByteArrayInputStream bis = new ByteArrayInputStream(szsrcStream);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         
         byte[] buff = new byte[1024];
         int nReadSize = 0;
         
         // Full 1024-byte reads are encrypted with update. The first shorter read, including -1
         // when the source is an exact multiple of 1024, goes to writeTail, which writes the last
         // chunk.
         while( (nReadSize = bis.read(buff, 0, buff.length)) == buff.length) {
         	bos.write(cipher.update(buff), 0, nReadSize);
         }
         writeTail(cipher, buff, nReadSize, bos);
         
         byte[] encData = bos.toByteArray();
         System.arraycopy(encData, 0, destOut, 0, encData.length);
         
         util.copyRange(destOut, 0, encData.length, szdstStream, nResult);
         nResult += encData.length;
         
         // The return value is the total size written: prefix, length field, header and body.
         nRet = nResult;
     }
     catch (Exception ex)
     {
    	 logger.logException(ex);
   	  return -61;
     }
     
     logger.debug("SCEncMemory success");
     
     return nRet;
  }    
    
    
    /**
     * 확장자 검사 여부 설정 함수
     *
     * @param flag
     *			확장자 검사 유무 ( true : 미지원 확장자 파일은 복사만 함, false : 검사하지 않음 )
     */
    
	public void setCheckExt(boolean flag) {
    	// Affects only the next encrypt call, since each encrypt call resets checkExt to true.
    	checkExt = flag;
    }
    
    
    /**
     * 사용자 정보 초기화 함수
     *
     * @param isDAC
     *			사용자 정보 타입( true : DAC 등급, false : 기밀등급 )
     */
    
	public void clearUserInfo(boolean isDAC) {
    	// Only the table for the chosen type is emptied; lastUserId keeps its old value.
    	if(isDAC) {
    		logger.debug("");
    		userDACInfos.clear();
    	} else {
    		logger.debug("initGrade()");
    		userGradeInfos.clear();
    	}
    }
	
	
	/**
	 * 사용자 정보 추가 함수
	 *
	 * @param serverID
	 * 			서버ID
	 * @param userID
	 * 			사용자ID(사번), ';' 로 구분
     * @param auth
	 * 			사용자권한정보(9바이트)
     * @param expireDate
	 * 			만료일 (YYYYMMDD 또는 빈 문자열)
     * @param readCount
	 * 			읽기 회수
     * @param printCount
	 * 			출력 회수
     * @param isDAC
	 * 			사용자 정보 타입( true : DAC 등급, false : 기밀등급 )
	 * @return
	 *          0 : success
	 *          
	 *		error code
	 * 			2000 : invalid parameter ==> NULL
	 * 			2001 : invalid parameter
	 */
	
    public int addUserDAC(
    		String serverID, 
    		String userID, 
    		String auth,
    		String expireDate,
            int readCount,
            int printCount,
            boolean isDAC) {
    	logger.debug("addUserDAC()");
    	logger.log("INFO",":"+serverID+":"+userID+":"+auth+":"+expireDate+":"+readCount+":"+printCount+":"+isDAC+":");
    	
    	try {      		
    		// Ids are split on ';' and empty pieces are skipped, so "a;;b" yields a and b. A null
    		// userID throws NullPointerException, which is returned as 2000.
    		StringTokenizer st = new StringTokenizer(userID, ";");

    		// A value with no id at all, such as "" or ";;", is rejected with 2001.
    		if ( st.countTokens() == 0 )
    			throw new CryptoException(2001, userID);
    			
    		if(auth == null)    			
    			throw new CryptoException(2000, "auth is null");
    		// auth must be exactly 9 characters, each position checked below. Every check runs
    		// before any user is stored, so a rejected call adds nothing.
    		if(auth.length() != 9)
    			throw new CryptoException(2001, auth);
    		
    		// Replacing '0' with '1' turns the rule "each of positions 1 to 6 is 0 or 1" into one
    		// comparison. For example, "101001" becomes "111111" and passes, while "102001" does
    		// not.
    		if (auth.replace('0', '1').substring(1, 7).compareTo("111111") != 0)
    			throw new CryptoException(2001, auth);
    		
    		// Position 7 must be a digit from 0 to 7; a non-digit throws NumberFormatException,
    		// which is returned as 2001.
    		int temp = Integer.parseInt(auth.substring(7, 8));
    		if (temp < 0 || temp > 7)
    			throw new CryptoException(2001, auth);
    		
    		// Position 8 must be '0' or '1'.
    		if (auth.replace('0', '1').substring(8, 9).compareTo("1") != 0)
    			throw new CryptoException(2001, auth);
    		
    		// Position 0 must be 0, 1, 5 or 6. A full value passing every check is "010101031".
    		boolean isValidAuth0 = (auth.startsWith("0") 
    				|| auth.startsWith("1") 
    				|| auth.startsWith("5") 
    				|| auth.startsWith("6") ) ;
    		if ( !isValidAuth0 )
    			throw new CryptoException(2001, auth);
    		
    		if(expireDate == null)
    			throw new CryptoException(2000, "expireDate is null");
    		
    		// Only the length is checked: 8 characters for a date or 0 for none, with the digits
    		// themselves not validated.
    		if(expireDate.length() != 8 && expireDate.length() != 0)
    			throw new CryptoException(
    					2001,
    					expireDate
    					+ " is invalid parameter. (YYYYMMDD)");    		
    		
    		while ( st.hasMoreTokens() ) {
    			
    			// Each id gets its own FileInfo carrying the same auth, limits and expiry. The
    			// server id is recorded only for DAC entries, which later lets encryptDAC choose a
    			// key file by server id.
    			FileInfo fi = new FileInfo();
    			
    			String user = st.nextToken();
    		
    			fi.setDocId(user);
    			fi.setDocIdW(user);
    			fi.setAuth(auth);

    			fi.setReadNumLimit(readCount);
    			fi.setPrintNumLimit(printCount);
    			fi.setExpireDate(expireDate);
    			
    			if ( isDAC ) {
    				fi.setServerId(serverID);
    				
    				// lastUserId is set only when the target table was empty before this put, so
    				// it ends up as the first id of the first call after a clear.
    				if ( userDACInfos.size() == 0 )
    	    			lastUserId = user;
    				
    				// Hashtable.put replaces any existing entry, so adding an id twice keeps only
    				// the latest settings.
    				userDACInfos.put(user, fi);
    			} else {
    				
    				if ( userGradeInfos.size() == 0 )
    	    			lastUserId = user;
    				
    				userGradeInfos.put(user, fi);
    			}
    			
    		}    		
    	} catch(NullPointerException e) {
    		logger.logException(e);
            return 2000;
    	} catch(NumberFormatException e) {
    		logger.logException(e);
            return 2001;
    	} catch(CryptoException e) {
    		logger.logException(e);
    		return e.getErrorNo();
    	}
    	
    	return 0;
    }
    

    /**
     * 사용자 정보 추가 함수 (만료일을 일수로 지정)
     *
     * @param serverID
     *			서버ID
     * @param userID
     * 			사용자ID(사번)
     * @param auth
     * 			사용자권한정보(9바이트)
     * @param day
     *			만료 일수 (0 : 만료일 없음)
     * @param readCount
     * 			읽기 회수
     * @param printCount
     * 			출력 회수
     * @param isDAC
     * 			사용자 정보 타입( true : DAC 등급, false : 기밀등급 )
     * @return
     *          0 : success
     *          
     *		error code
     * 			2000 : invalid parameter ==> NULL
     * 			2001 : invalid parameter
     */
    
	public int addUserDACByExpireCode(
			String serverID, 
			String userID, 
			String auth,
			int day,
            int readCount,
            int printCount,
            boolean isDAC) {
		
		String expireDate;
		
		// day 0 means no expiry, the empty string that addUserDAC accepts. Otherwise the date
		// comes from getDateStringOffset(day - 1), so day 1 passes offset 0 and day 30 passes 29.
		if (day == 0)
			expireDate = "";
		else
			expireDate = util.getDateStringOffset(day -1);
			
    	return this.addUserDAC(
    			serverID, 
    			userID, 
    			auth, 
    			expireDate, 
    			readCount, 
    			printCount, 
    			isDAC);
    }
	
    
    // MAC 키 파일로 문서를 암호화한다.
    public int encryptMAC(
    		String keyMgr, 
    		String keyCategoryID, 
    		String keyCategoryName, 
    		String createSystem, 
    		String sourceFile, 
    		String targetFile, 
    		int fileKind,
            int bypassOptions) 
    {
    	// Return codes: 0 on success; -81 when BypassMode copied the file; -71 when an unsupported
    	// extension was copied; the copyFile result when the source is already encrypted and
    	// bypassOptions is 0; 2000, 2002, 1000, 1001 or 3012 from the argument and key-file
    	// checks; -12 when the header comes out empty; codes carried by key-file or document
    	// exceptions; -61 otherwise.
    	logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
    	logger.debug("encryptMAC()");
    	logger.log("INFO",":"+keyMgr+":"+keyCategoryID+":"+keyCategoryName+":"+createSystem+
    			":"+sourceFile+":"+targetFile+":"+bypassOptions+":");

    	long stoptime;
    	long starttime;
    	// Start time for the duration log written after a successful run.
    	starttime = System.currentTimeMillis();
    	
    	// DS헤더 서버정보 설정.    	
        header.sourcePath = sourceFile;
        header.supportFlag = fileKind;
        
        header.includeFlag = 0;
    	
    	try {
    		if (sourceFile == null)
    			throw new CryptoException(2000, "srcpath is null");
    		if (targetFile == null)
    			throw new CryptoException(2000, "destpath is null");
    		if (keyMgr == null)
    			throw new CryptoException(2000, "keyfilename is null");
    		if (createSystem == null)
    			throw new CryptoException(2000, "systemname is null");
    		
    		// Source and target are compared ignoring case, so "A.doc" and "a.doc" are refused
    		// with 2002 even on case-sensitive file systems.
    		if (sourceFile.equalsIgnoreCase(targetFile))
    			throw new CryptoException(
    					2002,
    					sourceFile + " == " + targetFile);
    		if (keyCategoryID == null)
    			throw new CryptoException(2000, "id is null");
    		File file = new File(sourceFile);

			// 원본파일 유무 체크
    		if(file.exists() == false)
    			throw new CryptoException(1000, sourceFile);
    		
    		// An empty source is copied to the target first and then reported as 1001, so the
    		// target exists even though an error code comes back.
    		if(file.length() == 0) {
    			util.copyFile(sourceFile, targetFile);
    			throw new CryptoException(1001, sourceFile);
    		}
    		
    		// Only key type 0 is accepted here, while encryptDAC wants 1 and encryptGrade 2,
    		// matching the three cases in rewriteHeader.
    		if (keyFileManager.getKeyFile(new File(keyMgr)).getKeyType() != 0)
    			throw new CryptoException(3012, keyMgr + " is not MAC");
        } catch (NullPointerException e) {
    			logger.logException(e);
    			return 2000;
    	} catch (KeyFileException e) {
    			logger.logException(e);     
    			return e.getErrorCode();
    	} catch (CryptoException e) {
    			logger.logException(e);     
    			return e.getErrorNo();
    	} catch(Exception e) {
			logger.logException(e);
			return -61;
    	}

		// With BypassMode 1, every call copies the file unencrypted and returns -81.
		if(settings.getInt("BypassMode", 0) == 1) {
			logger.log("INFO", "Bypass Mode");
			util.copyFile(sourceFile, targetFile);
			return -81;
		}
		
		// Unsupported extensions are copied and end with -71, unless fileKind is 1, in which case
		// encryption goes ahead with the target path unchanged.
		if(checkExt) {
			if (util.isAllowedExtension(sourceFile) == 0) {
				logger.log("INFO", "Not support file (" + sourceFile + ")");

				if(fileKind != 1) {
		    		util.copyFile(sourceFile, targetFile);
		    		return -71;
				} else
					targetFile += "";
			}
			
			logger.log("INFO", "Support file (" + sourceFile + ")");
		}
		
		// Resetting here makes setCheckExt(false) apply to this one call only.
		checkExt = true;
		
		RandomAccessFile sourceInputFile = null;
		FileOutputStream outputFile = null;
    	
    	try {
    		File sf = new File(sourceFile);
    		
    		sourceInputFile = new RandomAccessFile(sourceFile, "r");
    		outputFile = new FileOutputStream(new File(targetFile));

    		CryptoContext DSHead = new CryptoContext();
   		
    		byte[] signature = new byte[10];
    		boolean isEncryptedFile = false;
    		
    		// The first ten bytes are compared with the known prefixes. An encrypted source is
    		// either copied as is (bypassOptions 0) or re-encrypted with the new key further down.
    		if( sourceInputFile.read(signature, 0, 10) > 0 ) {
    			String tempHead = new String(signature, 0, 10);

    			if(util.isEncryptedHeader(tempHead)) {
    				isEncryptedFile = true;
    	    		
    	    		if(bypassOptions == 0) {
    	    			logger.log("INFO", "Source file is encrypted file. and nOption is 0. FileCopy..!!");
    	    			return util.copyFile(sourceFile, targetFile);
    	    		}	    					
    			} else {
    				isEncryptedFile = false;
    			}
    		}
    		
    		// The body is read later through a new stream opened by encryptStream or
    		// reEncryptStream, not through this handle.
    		sourceInputFile.seek(0);
    		
    		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyMgr));
    		String algorithm = settings.getString("KeyAlgorithm", "AES");

            byte[] masterKey = keyFile.getMasterKey(0, algorithm);
            byte[] keyCategory = keyFile.getServiceKey(0, algorithm, keyCategoryID);
            
    		// A new security key is made for every document. encodeSecurityKey turns it into the
    		// tagged byte form, or into an empty array if the generator returns some other Key
    		// type.
    		Key securityKey = KeyGenerator.getInstance(algorithm).generateKey();
    		byte[] securityKeyBytes = encodeSecurityKey(securityKey);
    		
	        Cipher cipher = Cipher.getInstance(algorithm);	        
	        // The same tagged key is wrapped twice: under the key file's master key into
	        // masterKeyHolder, and under the service key for keyCategoryID into macCategoryInfo,
	        // so both wrapped copies go into the header.
	        cipher.init(0, masterKey);
            
            byte[] newDocuKey = cipher.update(securityKeyBytes);
    	    DSHead.masterKeyHolder.setMasterKey(newDocuKey);
	        
	        cipher.init(0, keyCategory);
	        
            newDocuKey = cipher.update(securityKeyBytes);
            
	        DSHead.macCategoryInfo.setMacCategoryKey(newDocuKey);

	        DSHead.serverInfo.setServerTime(util.getCurrentDateBytes());
	        DSHead.serverInfo.setServerPath(new StringBuffer().append(createSystem).append("/").append(sf.getName()).toString());
	        DSHead.serverInfo.setServerPathChars(new StringBuffer().append(createSystem).append("/").append(sf.getName()).toString());
	        DSHead.serverInfo.setWriterId(createSystem);
	        DSHead.serverInfo.setWriterIdChars(createSystem);
	        DSHead.serverInfo.setWriterName(createSystem);
	        DSHead.serverInfo.setWriterNameChars(createSystem);
	        DSHead.serverInfo.setWriterGroupName(createSystem);
	        DSHead.serverInfo.setWriterGroupNameChars(createSystem);
	        // Key files of version 2 contribute no server id or name to the header; any other
	        // version adds them.
	        if(keyFile.getVersion() != 2) {
	        	DSHead.serverInfo.setServerId(keyFile.getServerID());
	        	DSHead.serverInfo.setServerName(keyFile.getServerName());
	        	DSHead.serverInfo.setServerNameChars(keyFile.getServerName());
	        }
	        DSHead.serverInfo.setCreateDate(util.getDateBytes(sf.lastModified()));
	        DSHead.serverInfo.setCreatePlaceIp(Util.getInstance().getIpString().getBytes());
	        
	        // For an already encrypted source, the recorded size is the 4-byte value stored under
	        // info 5010. It is 0 when that entry is missing or has another length, and a
	        // DocumentException leaves the size unset.
	        if(isEncryptedFile) {
	        	EncryptedDocument encryptedFile = null;
	        	
	        	try {
        			encryptedFile = DocumentFactory.openDocument(sourceFile, keyMgr);
        			
        			byte[] info = encryptedFile.getData(5010);

        	        if( info != null && info.length == 4 ){
        	        	DSHead.serverInfo.setSrcFileSize(Util.getInstance().bytesToInt( info, 0 ));
        	        } else {
        				DSHead.serverInfo.setSrcFileSize(0);
        	        }
	        	} catch(DocumentException e) {
	        	} finally {
	        		if(encryptedFile != null) {
	        			encryptedFile.clear();
	        			encryptedFile = null;
	        		}
	        	}
	        } else {
	        	// A plain source records its own length, cast to int.
	        	DSHead.serverInfo.setSrcFileSize((int)sf.length());
	        }
	        //대칭키 처리하는 문서에 대해서는 알고리즘을 셋팅함
	        if( isAesDocument() ) {
	        	String alg = settings.getString("Algorithm", "AES");
	        	if("ARIA".equals(alg))
	        		DSHead.serverInfo.setAlgorithm((byte)'A');
	        	else if("AES".equals(alg))
	        		DSHead.serverInfo.setAlgorithm((byte)'R');
	        	else if("".equals(alg))
	        		DSHead.serverInfo.setAlgorithm((byte)'T');
	        	else
	        		DSHead.serverInfo.setAlgorithm((byte)'R');
	        }
	         
	        // DS헤더 제작.
	        DSHead.masterKeyHolder.setDirection("0");
	        // Category id and name are stored in both byte and wide-char form.
	        DSHead.macCategoryInfo.setMacCategoryId(keyCategoryID);
	        DSHead.macCategoryInfo.setMacCategoryIdW(keyCategoryID);
	        DSHead.macCategoryInfo.setMacCategoryName(keyCategoryName);
	        DSHead.macCategoryInfo.setMacCategoryNameW(keyCategoryName);
	        
	        // A header length of zero or less ends the call with -12.
	        byte[] DSHeadByte = header.createDsHeadInfo(DSHead);
	        int sizeOfHead = DSHeadByte.length;
	        if(sizeOfHead <= 0) {
	        	this.logger.log("ERROR", "encryptMAC FAIL - slHeader.CreateDsHeadInfo() <= 0 : (" + sizeOfHead + ")");
				return -12;
	        } 
	        // Document Header 암호화.	        
	        cipher = Cipher.getInstance(settings.getString("Algorithm", "AES"));
	        if("AES".compareTo(settings.getString("Algorithm", "AES")) == 0)
	        	cipher.init(0, defaultAesKey);
	        else
	        	cipher.init(0, keyFile.getHeaderKey());
	        
	        byte[] sizeOfHeadBuffer = cipher.update(DSHeadByte);
	        
	        // DS헤더 저장.	        
	        int fileOffset = sizeOfHead;
	        
	        // headerWriter collects the fields of the structured header record; they are only
	        // written out when isAesDocument is true.
	        DSHead.headerWriter.setDiscriminator(getHeaderPrefix().getBytes());
	        String alg = settings.getString("Algorithm", "AES");
        	if("ARIA".equals(alg))
        		DSHead.headerWriter.setAlgorithm((byte)'A');
        	else if("AES".equals(alg))
        		DSHead.headerWriter.setAlgorithm((byte)'R');
        	else if("".equals(alg))
        		DSHead.headerWriter.setAlgorithm((byte)'T');
        	else
        		DSHead.headerWriter.setAlgorithm((byte)'R');
	        
	        if(keyFile.getVersion() != 2) {
	        	byte[] serverId = Util.getInstance().stripTokens(keyFile.getServerID(), "-").getBytes();
	        	// The hash is computed over the server id with '-' removed; version 2 key files
	        	// leave it unset.
	        	DSHead.headerWriter.computeServerIdHash(serverId);
	        }
	        
	        // Document type is 9 for fileKind 1 and 1 otherwise. encryptDAC uses 10 and 2, and
	        // encryptGrade 12 and 4, so fileKind 1 adds 8 in all three.
	        if(fileKind == 1){
	        	DSHead.headerWriter.setDocumentType(9);
	        } else {
	        	DSHead.headerWriter.setDocumentType(1);
	        }
	         
	        DSHead.headerWriter.setDocumentId(keyCategoryID.getBytes());
	        // The record stores a header start of 92, the header size and the original file size,
	        // and computeHeaderHash runs only after these are set.
	        DSHead.headerWriter.setHeaderStart(92);
	        DSHead.headerWriter.setHeaderSize(fileOffset);
	        DSHead.headerWriter.setSourceFileSize(DSHead.serverInfo.srcFileSize);
	        DSHead.headerWriter.computeHeaderHash();
	        
	        // The structured layout writes the record fields in order: discriminator, algorithm,
	        // version, server id hash, type, reserved int, document id, header start, header size,
	        // source size, reserved bytes, header hash. The older layout writes only the 10-byte
	        // prefix and a 4-byte header length.
	        if( isAesDocument() ) {
	        	outputFile.write(DSHead.headerWriter.discriminator);
	        	outputFile.write( new byte[] { DSHead.headerWriter.algorithm } );
	        	outputFile.write( new byte[] { DSHead.headerWriter.version } );
	        	outputFile.write(DSHead.headerWriter.serverIdHash);
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.documentType));
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.reservedInt));
	        	outputFile.write(DSHead.headerWriter.documentId);
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.headerStart));
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.headerSize));
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.sourceFileSize));
	        	outputFile.write(DSHead.headerWriter.reservedBytes);
	        	outputFile.write(DSHead.headerWriter.headerHash);
	        } else {
		        outputFile.write(getHeaderPrefix().getBytes(), 0, 10);
		        outputFile.write(ByteUtil.intArrayToBytes(new int[]{fileOffset}), 0, 4);
	        }
	        // The encrypted header follows either layout, and the body comes right after it.
	        outputFile.write(sizeOfHeadBuffer, 0, fileOffset);
             
	        // Both paths encrypt with securityKey under the Algorithm cipher. A plain source goes
	        // through encryptStream; an encrypted one is decrypted with its old key and encrypted
	        // again in reEncryptStream.
	        if(isEncryptedFile) {
	        	logger.debug("This File(" + sourceFile + ") is encrypted file");
	        	reEncryptStream(sourceFile, outputFile, securityKey, keyMgr, keyCategoryID);
	        }else {
	        	logger.debug("This File(" + sourceFile + ") is Natural file");
		        encryptStream(sourceFile, outputFile, securityKey);
	        }
	        
	        logger.debug("encryptMAC Success");
    	} catch (DocumentException e) {
    		logger.logException(e);
    		return e.getCode();
    	} catch (KeyFileException e) {
    		logger.logException(e);     
    		return e.getErrorCode();
    	} catch (CryptoException e) {
    		logger.logException(e);     
    		return e.getErrorNo();
    	} catch(Exception e) {
    		logger.logException(e);
    		return -61;
    	} finally {
    		// Both files are closed here on every path, including the early return that copies an
    		// already encrypted source.
    		try {
    			if(sourceInputFile != null) {
    				sourceInputFile.close();
    				sourceInputFile = null;
    			}
    			if(outputFile != null) {
    				outputFile.close();
    				outputFile = null;
    			}
    		} catch(Exception e) { /* ok */ }
    	}
		
		stoptime = System.currentTimeMillis();
		
		// Duration log; the size is read from the source again here.
		logger.debug(new StringBuffer().append("[ENCMAC][SIZE]").append(new File(sourceFile).length())
				.append("[STIME]").append(starttime).append("[ETIME]").append(stoptime)
				.append("[TIME]").append(stoptime-starttime).toString());
		
    	return 0;
    }
    
    
    // DAC 키 파일과 등록된 사용자 정보(userDACInfos)로 문서를 암호화한다.
    public int encryptDAC(
    		String keyMgr, 
    		String createSystem, 
    		String sourceFile, 
    		String targetFile, 
    		int fileKind,
            int bypassOptions, 
            String docuKind, 
            String macExpireDate,
            int macFlag) 
    {        
    	// Same flow as encryptMAC, but for key type 1 (3011 otherwise), with one key-info entry
    	// per recipient in userDACInfos. Returns -72 when no recipients are loaded and 3001 when
    	// none of them is enabled in the key files.
    	logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
        logger.debug("encryptDAC()");
        logger.log("INFO",":"+keyMgr+":"+createSystem+
        		":"+sourceFile+":"+targetFile+":"+fileKind+":"+bypassOptions+":"+docuKind+":"+ macExpireDate+":"+macFlag+":");        
        
        long stoptime;
        long starttime;
        starttime = System.currentTimeMillis();

    	// DS헤더 서버정보 설정.    	
        header.sourcePath = sourceFile;
        header.supportFlag = fileKind;
        
        // macFlag becomes the builder's include flag. With 1, the writer id becomes docuKind and
        // macExpireDate is stored as the group hierarchy.
        header.includeFlag = macFlag;
        
    	try {
    		if (sourceFile == null)
    			throw new CryptoException(2000, "srcpath is null");
    		if (targetFile == null)
    			throw new CryptoException(2000, "destpath is null");
    		if (keyMgr == null)
    			throw new CryptoException(2000, "keyfilename is null");
    		if (createSystem == null)
    			throw new CryptoException(2000, "systemname is null");
    		
    		if (sourceFile.equalsIgnoreCase(targetFile))
    			throw new CryptoException(
    					2002,
    					sourceFile + " == " + targetFile);
			File file = new File(sourceFile);

			// 원본파일 유무 체크
    		if(file.exists() == false)
    			throw new CryptoException(1000, sourceFile);
    		
    		if(file.length() == 0) {
    			util.copyFile(sourceFile, targetFile);
    			throw new CryptoException(1001, sourceFile);
    		}
    		
    		if (keyFileManager.getKeyFile(new File(keyMgr)).getKeyType() != 1)
    			throw new CryptoException(3011, keyMgr + "");
        } catch (NullPointerException e) {
    			logger.logException(e);
    			return 2000;
    	} catch (KeyFileException e) {
    			logger.logException(e);     
    			return e.getErrorCode();
    	} catch (CryptoException e) {
    			logger.logException(e);     
    			return e.getErrorNo();
    	} catch(Exception e) {
			logger.logException(e);
			return -61;
		}

		if(settings.getInt("BypassMode", 0) == 1) {
			logger.log("INFO", "Bypass Mode");
			util.copyFile(sourceFile, targetFile);
			
			return -81;
		}
		
		if(checkExt) {
			if (util.isAllowedExtension(sourceFile) == 0) {
				logger.log("INFO", "Not support file (" + sourceFile + ")");

				if(fileKind != 1) {
		    		util.copyFile(sourceFile, targetFile);
		    		return -71;
				} else
					targetFile += "";
			}
			
			logger.log("INFO", "Support file (" + sourceFile + ")");
		}
		
		checkExt = true;
		
		// Checked after the bypass and extension steps, so with no recipients a bypass copy still
		// happens and returns -81 first.
		if(userDACInfos.size() == 0)
			return -72;
		
		RandomAccessFile sourceInputFile = null;
		FileOutputStream outputFile = null;
    	try {
    		File sf = new File(sourceFile);
     		
			sourceInputFile = new RandomAccessFile(sourceFile, "r");
    		outputFile = new FileOutputStream(new File(targetFile));
   		
    		// ServiceHolder is the header model here, where encryptMAC uses CryptoContext.
    		ServiceHolder DSHead = new ServiceHolder();
    	    		
    		byte[] signature = new byte[10];
    		boolean isEncryptedFile = false;    		
    		
    		if( sourceInputFile.read(signature, 0, 10) > 0 ) {
    			String tempHead = new String(signature, 0, 10);

    			if(util.isEncryptedHeader(tempHead)) {
    				isEncryptedFile = true;
    	    		
    	    		if(bypassOptions == 0) {
    	    			logger.log("INFO", "Source file is encrypted file. and nOption is 0. FileCopy..!!");
    	    			return util.copyFile(sourceFile, targetFile);
    	    		}	    					
    			} else {
    				isEncryptedFile = false;
    			}
    		}
    		
    		sourceInputFile.seek(0);
    		
    		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyMgr));
    		String algorithm = settings.getString("KeyAlgorithm", "AES");
    		// KeyGenerator and the key-wrapping ciphers both use KeyAlgorithm.
    		Key securityKey = KeyGenerator.getInstance(
    				settings.getString("KeyAlgorithm", "AES")).generateKey();
			byte[] securityKeyBytes = encodeSecurityKey(securityKey);
			byte[] keyData = keyFile.getMasterKey(0, algorithm);
			Cipher cipher = Cipher.getInstance(algorithm);
			
    	    // The tagged key is wrapped under the key file's master key once for the whole
    	    // document.
    	    cipher.init(0, keyData);    	    
    	    byte[] newDocuKey = cipher.update(securityKeyBytes);
    	    DSHead.masterKeyHolder.setMasterKey(newDocuKey);
    		
	    	List nIDList = new ArrayList();    
	    	    
	    	// 사용자 계정 정보 설정.
	    	Enumeration keys = userDACInfos.keys();
	    	// A recipient with a server id uses the key file that findKeyFileByServerId finds for
	    	// that id near keyMgr; others use keyMgr itself. An id enabled in that key file gets
	    	// its name and key data filled in and the tagged key wrapped under its service key.
	    	// With a server id, the key is also wrapped under that file's master key.
	    	while(keys.hasMoreElements()) {
	    		String strUserID = (String) keys.nextElement();

	    		FileInfo fi = (FileInfo)userDACInfos.get(strUserID);

	    		KeyFile kf;
	    		if(fi.hasServerId())
	    			kf = keyFileManager.findKeyFileByServerId(new File(keyMgr), 1, fi.getServerId());
	    		else
	    			kf = keyFile;
	    			
	    		if(kf.isServiceEnabled(fi.getDocId())) {
	    			byte[] docuKey = kf.getValue(fi.getDocId(), "key");
	    			
	    			byte[] tempData = kf.getValue(fi.getDocId(), "idName");
	    			fi.setDocName(tempData);
	    			char[] idNameChars = kf.getValueCharArray(fi.getDocId(), "idName");
	    			if ( idNameChars != null )
	    				fi.setDocNameW(idNameChars);
	    			else
	    				fi.setDocNameW((new String(tempData)).toCharArray());
	    			
	    			fi.setKeyData(docuKey);
	    			
	    			// 새로 설정된 보안키를 암호화.
	    			cipher.init(0, kf.getServiceKey(0, algorithm, fi.getDocId()));
	    			fi.setEncDocuKey(cipher.update(securityKeyBytes));
	    			
	    			if(fi.hasServerId()) {
	    				cipher.init(0, kf.getMasterKey(0, algorithm));
	    				fi.setEncMasterKey(cipher.update(securityKeyBytes));
	    				fi.setServerName(kf.getServerName());
	    				fi.setServerNameW(kf.getServerName());
	    			}
	    			continue;
	    		}
	    		// Disabled ids are collected here and removed after the enumeration rather than
	    		// during it.
	    		nIDList.add(strUserID);
		    }
	    		
	    	Iterator it = nIDList.iterator();
	    	while(it.hasNext()) {
	    		userDACInfos.remove(it.next());
	    	}
	    		
	    	nIDList.clear();
    		
    	    // If no recipient survived the check the call fails with 3001, and the removed ids
    	    // stay removed from userDACInfos.
    	    if(userDACInfos.size() == 0) {
            	logger.log("ERROR", "encryptDAC FAIL - UserDACInfoList.size() - NO_SEARCH_IDs_KEY");
                throw new CryptoException(3001);
    	    }
	        
	        DSHead.serverInfo.setServerTime(util.getCurrentDateBytes());	        
	        DSHead.serverInfo.setServerPath(new StringBuffer().append(createSystem).append("/").append(sf.getName()).toString());
	        DSHead.serverInfo.setServerPathChars(new StringBuffer().append(createSystem).append("/").append(sf.getName()).toString());

	        if(macFlag == 1) {
	        	DSHead.serverInfo.setWriterId(docuKind);
	        	DSHead.serverInfo.setWriterIdChars(docuKind);
	        } else {
	        	DSHead.serverInfo.setWriterId(createSystem);
	        	DSHead.serverInfo.setWriterIdChars(createSystem);
	        }
	        
	        DSHead.serverInfo.setWriterName(createSystem);
	        DSHead.serverInfo.setWriterNameChars(createSystem);
	        DSHead.serverInfo.setWriterGroupName(createSystem);
	        DSHead.serverInfo.setWriterGroupNameChars(createSystem);
	        if(keyFile.getVersion() != 2) {
		        DSHead.serverInfo.setServerId(keyFile.getServerID());
		        DSHead.serverInfo.setServerName(keyFile.getServerName());
		        DSHead.serverInfo.setServerNameChars(keyFile.getServerName());
	        }
	        
	        if(macFlag == 1)
	        	DSHead.serverInfo.setGroupHierarchy(macExpireDate);
	        
	        DSHead.serverInfo.setCreateDate(util.getDateBytes(sf.lastModified()));
	        DSHead.serverInfo.setCreatePlaceIp(Util.getInstance().getIpString().getBytes());
	        
	        if(isEncryptedFile) {
	        	EncryptedDocument encryptedFile = null;
	        	
	        	try {
        			encryptedFile = DocumentFactory.openDocument(sourceFile, keyMgr);
        			
        			byte[] info = encryptedFile.getData(5010);

        	        if( info != null && info.length == 4 )
        	        	DSHead.serverInfo.setSrcFileSize(Util.getInstance().bytesToInt( info, 0 ));
        	        else
        				DSHead.serverInfo.setSrcFileSize(0);
        
	        	} catch(DocumentException e) {
	        	} finally {
	        		if(encryptedFile != null) {
	        			encryptedFile.clear();
	        			encryptedFile = null;
	        		}
	        	}
	        } else {
	        	DSHead.serverInfo.setSrcFileSize((int)sf.length());
	        }
	        //대칭키 처리하는 문서에 대해서는 알고리즘을 셋팅함
	        if( isAesDocument() ) {
	        	String alg = settings.getString("Algorithm", "AES");
	        	if("ARIA".equals(alg))
	        		DSHead.serverInfo.setAlgorithm((byte)'A');
	        	else if("AES".equals(alg))
	        		DSHead.serverInfo.setAlgorithm((byte)'R');
	        	else if("".equals(alg))
	        		DSHead.serverInfo.setAlgorithm((byte)'T');
	        	else
	        		DSHead.serverInfo.setAlgorithm((byte)'R');
	        }	          
	 
	        // DS헤더 제작.
	        DSHead.masterKeyHolder.setDirection("0");
	        
	        // buildHeaderBlock writes the common fields plus one entry per remaining recipient in
	        // userDACInfos.
	        byte[] DSHeadByte = header.buildHeaderBlock(DSHead, userDACInfos);
	        int realHeaderLen = DSHeadByte.length;
	        if(realHeaderLen <= 0) {
	        	this.logger.log("ERROR", "encryptDAC FAIL - slHeader.CreateDsHeadInfoDAC() <= 0 (" + realHeaderLen +")");
				return -12;
	        } 
	        // Document Header 암호화.	        
	        Cipher headerCipher = Cipher.getInstance(settings.getString("Algorithm", "AES"));
	        if("AES".compareTo(settings.getString("Algorithm", "AES")) == 0)
	        	headerCipher.init(0, defaultAesKey);
	        else
	        	headerCipher.init(0, keyFile.getHeaderKey());

	        byte[] encBuf = headerCipher.update(DSHeadByte);
	        
	        // DS헤더 저장.	        
	        int fileOffset = realHeaderLen;

	        DSHead.headerWriter.setDiscriminator(getHeaderPrefix().getBytes());
	        String alg = settings.getString("Algorithm", "AES");
        	if("ARIA".equals(alg))
        		DSHead.headerWriter.setAlgorithm((byte)'A');
        	else if("AES".equals(alg))
        		DSHead.headerWriter.setAlgorithm((byte)'R');
        	else if("".equals(alg))
        		DSHead.headerWriter.setAlgorithm((byte)'T');
        	else
        		DSHead.headerWriter.setAlgorithm((byte)'R');
	        
	        if(keyFile.getVersion() != 2) {
	        	byte[] serverId = Util.getInstance().stripTokens(keyFile.getServerID(), "-").getBytes();
	        	DSHead.headerWriter.computeServerIdHash(serverId);
	        }
	        
			if(fileKind == 1){
				DSHead.headerWriter.setDocumentType(10);
			}else{
				DSHead.headerWriter.setDocumentType(2);
			}

	        // No document id is set on the record here, unlike encryptMAC and encryptGrade.
	        DSHead.headerWriter.setHeaderStart(92);
	        DSHead.headerWriter.setHeaderSize(fileOffset);
	        DSHead.headerWriter.setSourceFileSize(DSHead.serverInfo.srcFileSize);
	        DSHead.headerWriter.computeHeaderHash();
	        
	        if( isAesDocument() ) {
	        	outputFile.write(DSHead.headerWriter.discriminator);
	        	outputFile.write( new byte[] { DSHead.headerWriter.algorithm } );
	        	outputFile.write( new byte[] { DSHead.headerWriter.version } );
	        	outputFile.write(DSHead.headerWriter.serverIdHash);
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.documentType));
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.reservedInt));
	        	outputFile.write(DSHead.headerWriter.documentId);
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.headerStart));
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.headerSize));
	        	outputFile.write(util.intToBytes(DSHead.headerWriter.sourceFileSize));
	        	outputFile.write(DSHead.headerWriter.reservedBytes);
	        	outputFile.write(DSHead.headerWriter.headerHash);
	        } else {
		        outputFile.write(getHeaderPrefix().getBytes(), 0, 10);
		        outputFile.write(ByteUtil.intArrayToBytes(new int[]{fileOffset}), 0, 4);
	        }
	        
	        outputFile.write(encBuf, 0, fileOffset);
             
	        if(isEncryptedFile) {
	        	logger.debug("This File(" + sourceFile + ") is encrypted file");
	        	// lastUserId is passed as the ID argument, which reEncryptStream only logs.
	        	reEncryptStream(sourceFile, outputFile, securityKey, keyMgr, lastUserId);
	        }else {
	        	logger.debug("This File(" + sourceFile + ") is Natural file");
		        encryptStream(sourceFile, outputFile, securityKey);
	        }
	         
	        logger.debug("encryptDAC Success");
    	} catch (DocumentException e) {
    		logger.logException(e);     
    		return e.getCode();
    	} catch (KeyFileException e) {
    		logger.logException(e);     
    		return e.getErrorCode();
    	} catch (CryptoException e) {
    		logger.logException(e);     
    		return e.getErrorNo();
    	} catch(Exception e) {
    		logger.logException(e);
    		return -61;
    	} finally {
    		try {
    			if(sourceInputFile != null) {
    				sourceInputFile.close();
    				sourceInputFile = null;
    			}
    			if(outputFile != null) {
    				outputFile.close();
    				outputFile = null;
    			}
    		} catch(Exception ignored) { /* ok */ }
		}
		
		stoptime = System.currentTimeMillis();
		
		logger.debug(new StringBuffer().append("[ENCDAC][SIZE]").append(new File(sourceFile).length())
				.append("[STIME]").append(starttime).append("[ETIME]").append(stoptime)
				.append("[TIME]").append(stoptime-starttime).toString());
		
    	return 0;
    }
    

    // 기밀등급(Grade) 키 파일로 문서를 암호화한다.
    public int encryptGrade(
    		String keyMgr, 
    		String createSystem,
    		String docuKind, 
    		String docuGradeID, 
    		String loginID, 
    		String customData, 
    		String customInfo,
    		String sourceFile, 
    		String targetFile, 
    		String writerId,
    		String macExpireDate, 
    		String keyFileNameDAC,
    		int fileKind,
    		int bypassOptions)
    {        
    	// Grade variant: the key file must be type 2 (3013) and docuGradeID must be enabled in it
    	// (3001). The tagged key is wrapped under the master key and under the grade's service
    	// key. Recipients from userGradeInfos are included only when keyFileNameDAC is given, and
    	// -74 or -75 from the grade header builder is returned as is.
    	logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
        logger.debug("encryptGrade()");
        logger.log("INFO",":"+keyMgr+":"+createSystem+
        		":"+docuKind+":"+docuGradeID+":"+loginID+":"+customData+":");
        logger.log("INFO",":"+customInfo+
		        ":"+sourceFile+":"+targetFile+":"+writerId+":"+macExpireDate+":");
        logger.log("INFO",":"+keyFileNameDAC+
		        ":"+fileKind+":"+bypassOptions+":");                
        
        long stoptime;
        long starttime;
        starttime = System.currentTimeMillis();
        
    	// DS헤더 서버정보 설정.
        header.sourcePath = sourceFile;        
        
        // These builder settings are stored before validation and persist on the shared header for
        // later calls.
        header.setSystemName(createSystem);
        header.setDocuKind(docuKind);
        header.setDocuGrade(docuGradeID);
        header.setCustomInfo(customInfo);
        
        header.supportFlag = fileKind;
        
    	// includeFlag follows whether macExpireDate was given. A given date also requires a DAC
    	// key file of type 1, or the call ends with 3011.
    	if(macExpireDate != null)    		
            header.includeFlag = 1;
        else    		
            header.includeFlag = 0;
        
        try {
    		if (sourceFile == null)
    			throw new CryptoException(2000, "srcpath is null");
    		if (targetFile == null)
    			throw new CryptoException(2000, "destpath is null");
    		if (keyMgr == null)
    			throw new CryptoException(2000, "keyfilename is null");
    		if (createSystem == null)
    			throw new CryptoException(2000, "systemname is null");
    		if (docuKind == null)
    			throw new CryptoException(2000, "docuKind is null");
    		if (docuGradeID == null)
    			throw new CryptoException(2000, "docuGradeID is null");
    		if (loginID == null)
    			throw new CryptoException(2000, "loginID is null");
    		
    		if (sourceFile.equalsIgnoreCase(targetFile))
    			throw new CryptoException(
    					2002,
    					sourceFile + " == " + targetFile);
			File file = new File(sourceFile);

			// 원본파일 유무 체크
    		if(file.exists() == false)
    			throw new CryptoException(1000, sourceFile);
    		
    		if(file.length() == 0) {
    			util.copyFile(sourceFile, targetFile);
    			throw new CryptoException(1001, sourceFile);
    		}
    		
    		if (keyFileManager.getKeyFile(new File(keyMgr)).getKeyType() != 2)
    			throw new CryptoException(3013, keyMgr + " is not Grade");
    		
    		if (macExpireDate != null) {
    	    	if(keyFileNameDAC == null)
    				throw new CryptoException(2000, "keyFileNameDAC is null");
    			if (keyFileManager.getKeyFile(new File(keyFileNameDAC)).getKeyType() != 1)
    				throw new CryptoException(3011, keyFileNameDAC + "");
    		}
    	} catch (NullPointerException e) {
			logger.logException(e);
			return 2000;
		} catch (KeyFileException e) {
			logger.logException(e);     
			return e.getErrorCode();
		} catch (CryptoException e) {
			logger.logException(e);     
			return e.getErrorNo();
		} catch (Exception e) {
			logger.logException(e);
			return -61;
    	}
		
		if(settings.getInt("BypassMode", 0) == 1) {
			logger.log("INFO", "Bypass Mode");
			util.copyFile(sourceFile, targetFile);
			return -81;
		}
		
		if(checkExt) {
			if (util.isAllowedExtension(sourceFile) == 0) {
				logger.log("INFO", "Not support file (" + sourceFile + ")");

				if(fileKind != 1) {
		    		util.copyFile(sourceFile, targetFile);
		    		return -71;
				} else
					targetFile += "";
			}

			logger.log("INFO", "Support file (" + sourceFile + ")");
		}
		
		checkExt = true;
		
		RandomAccessFile sourceInputFile = null;
        FileOutputStream outputFile = null;
        
        try {
    		File sf = new File(sourceFile);
    		
    		sourceInputFile = new RandomAccessFile(sourceFile, "r");
    		outputFile = new FileOutputStream(new File(targetFile));
     		
    		ServiceHolder DSHead = new ServiceHolder();
    		
    		byte[] signature = new byte[10];
    		boolean isEncryptedFile = false;
    		
    		if( sourceInputFile.read(signature, 0, 10) > 0 ) {
    			String tempHead = new String(signature, 0, 10);

    			if(util.isEncryptedHeader(tempHead)) {
    				isEncryptedFile = true;
    	    		
    	    		if(bypassOptions == 0) {
    	    			logger.log("INFO", "Source file is encrypted file. and nOption is 0. FileCopy..!!");
    	    			return util.copyFile(sourceFile, targetFile);
    	    		}	    					
    			} else {
    				isEncryptedFile = false;
    			}
    		}
    		
			sourceInputFile.seek(0);
       
			KeyFile keyFile = keyFileManager.getKeyFile(new File(keyMgr));
    		String algorithm = settings.getString("KeyAlgorithm", "AES");
    		
    		if(!keyFile.isServiceEnabled(docuGradeID))
    			throw new CryptoException(3001);

    		// Name, index info, access-class list and the online and offline grade authorisation
    		// blocks are read from the grade's entry in the key file.
    		byte[] docuIdBuffer = keyFile.getValue(docuGradeID, "idName");
    		byte[] docuIndexInfoBuffer = keyFile.getValue(docuGradeID, "indexInfo");
    		byte[] docuAccIdBuffer = keyFile.getValue(docuGradeID, "accessClassID");
    		byte[] onlineAuthBytes = keyFile.getValue(docuGradeID, "onlineGradeAuth");
    		byte[] offlineAuthBytes = keyFile.getValue(docuGradeID, "offlineGradeAuth");
    		
    		Key securityKey = KeyGenerator.getInstance(
    				settings.getString("KeyAlgorithm", "AES")).generateKey();
    		byte[] securityKeyBytes = encodeSecurityKey(securityKey);
    		Cipher cipher = Cipher.getInstance(algorithm);
    		byte[] masterKey = keyFile.getMasterKey(0, algorithm);
    			
	    	// With a DAC key file, each grade recipient whose id that file enables gets its name
	    	// and key data filled in and the tagged key wrapped under its DAC service key; the
	    	// rest are removed. Without one, the grade recipient table is emptied.
	    	if (keyFileNameDAC != null) {
	    		KeyFile keyFileDAC = keyFileManager.getKeyFile(new File(keyFileNameDAC));
	    	    	
	    	    List nIDList = new ArrayList();    
	    	    	 	    	    	
	    		Enumeration keys = userGradeInfos.keys();
	    		while(keys.hasMoreElements()) {
	    			String strUserID = (String) keys.nextElement();

	    			FileInfo fi = (FileInfo)userGradeInfos.get(strUserID);
	    					    				
	    			if(keyFileDAC.isServiceEnabled(fi.getDocId())) {
			    		byte[] docuKey = keyFileDAC.getValue(fi.getDocId(), "key");
			    		
			    		byte[] tempData = keyFileDAC.getValue(fi.getDocId(), "idName");
			    		fi.setDocName(tempData);
			    		char[] idNameChars = keyFileDAC.getValueCharArray(fi.getDocId(), "idName");
			    		if ( idNameChars != null )
			    			fi.setDocNameW(idNameChars);
			    		else
			    			fi.setDocNameW((new String(tempData)).toCharArray());
			    		
			    		fi.setKeyData(docuKey);
			    		
			    		// 새로 설정된 보안키를 암호화.
			            cipher.init(0, keyFileDAC.getServiceKey(0, algorithm, fi.getDocId()));
			            fi.setEncDocuKey(cipher.update(securityKeyBytes));
			            continue;
	    			}
	    			nIDList.add(strUserID);
	    		}
	    		
	    		Iterator it = nIDList.iterator();
	    		while(it.hasNext()) {
	    			userGradeInfos.remove(it.next());
	    		}
	    		
	    		nIDList.clear();
	    	} else {
	    		logger.debug("keyFileNameDAC == NULL ( UserGradeInfoList.clear() )");
	    		userGradeInfos.clear();
	    	}
	    		
	    	// The master-key wrap comes after the recipient loop, because that loop reinitialises
	    	// the same cipher for each recipient.
	    	cipher.init(0, masterKey);
	        byte[] encMasterKey = cipher.update(securityKeyBytes);
	        DSHead.masterKeyHolder.setMasterKey(encMasterKey);
    			
    		DSHead.serverInfo.setServerTime(util.getCurrentDateBytes());
    		DSHead.serverInfo.setServerPath(new StringBuffer().append(createSystem).append("/").append(sf.getName()).toString());
    		DSHead.serverInfo.setServerPathChars(new StringBuffer().append(createSystem).append("/").append(sf.getName()).toString());
        	// A non-null writerId replaces the system name as writer id.
        	if(writerId != null) {
    			DSHead.serverInfo.setWriterId(writerId);
    			DSHead.serverInfo.setWriterIdChars(writerId);
        	} else {
    			DSHead.serverInfo.setWriterId(createSystem);
    			DSHead.serverInfo.setWriterIdChars(createSystem);
        	}
    		DSHead.serverInfo.setWriterName(createSystem);
    		DSHead.serverInfo.setWriterNameChars(createSystem);
    		DSHead.serverInfo.setWriterGroupName(createSystem);
    		DSHead.serverInfo.setWriterGroupNameChars(createSystem);
    		if(macExpireDate != null) {
    			DSHead.serverInfo.setGroupHierarchy(macExpireDate);
    		}
    			
    	    if(keyFile.getVersion() != 2) {
    		    DSHead.serverInfo.setServerId(keyFile.getServerID());
    		    DSHead.serverInfo.setServerName(keyFile.getServerName());
    		    DSHead.serverInfo.setServerNameChars(keyFile.getServerName());
    	    }    			
    			
    		DSHead.serverInfo.setCreateDate(util.getDateBytes(sf.lastModified()));
    		DSHead.serverInfo.setCreatePlaceIp(Util.getInstance().getIpString().getBytes());

    		if(isEncryptedFile) {
    			EncryptedDocument encryptedFile = null;
    			
    			try {
    	        	encryptedFile = DocumentFactory.openDocument(sourceFile, keyMgr);
    	        	
    	        	byte[] info = encryptedFile.getData(5010);

    	            if( info != null && info.length == 4 )
    	            	DSHead.serverInfo.setSrcFileSize(Util.getInstance().bytesToInt( info, 0 ));
    	            else
    	        		DSHead.serverInfo.setSrcFileSize(0);
    		    		
    			} catch(DocumentException e) {
    			} finally {
    				if(encryptedFile != null) {
    					encryptedFile.clear();
    					encryptedFile = null;
    				}
    			}
    		} else {
    			DSHead.serverInfo.setSrcFileSize((int)sf.length());
    		}
    			
    		//대칭키 처리하는 문서에 대해서는 알고리즘을 셋팅함
    	    if( isAesDocument() ) {
    	    	String alg = settings.getString("Algorithm", "AES");
    	    	if("ARIA".equals(alg))
    	    		DSHead.serverInfo.setAlgorithm((byte)'A');
    	    	else if("AES".equals(alg))
    	    		DSHead.serverInfo.setAlgorithm((byte)'R');
    	    	else if("".equals(alg))
    	    		DSHead.serverInfo.setAlgorithm((byte)'T');
    	    	else
    	    		DSHead.serverInfo.setAlgorithm((byte)'R');
    	    }    	        
     
    		// DS헤더 제작.	
    		DSHead.masterKeyHolder.setDirection("0");
    		
    	    // The tagged key wrapped under the grade's own service key goes into gradeInfo, not
    	    // into a recipient entry.
    	    cipher.init(0, keyFile.getServiceKey(0, algorithm, docuGradeID));
    	    byte[] docuEncKey = cipher.update(securityKeyBytes);
    	    logger.debug("docugradeKey Enc success");

    		// gradeInfo gathers the grade fields for the header: login id, wrapped key, offline
    		// and online blocks, customData as group path, and id, name, index info and access
    		// classes in byte and wide-char form. A null customData throws here and ends as -61.
    		HeaderBuffers gradeInfo = new HeaderBuffers();
    		byte[] loginIdBytes = loginID.getBytes();
    		byte[] gradeIdBytes = docuGradeID.getBytes();
    		byte[] customDataBytes = customData.getBytes();
    		util.copyChecked(gradeInfo.loginId, loginIdBytes, loginIdBytes.length);
    		gradeInfo.setKey(docuEncKey);
    		util.copyChecked(gradeInfo.headerBlockB, offlineAuthBytes, offlineAuthBytes.length);
    		util.copyChecked(gradeInfo.headerBlockA, onlineAuthBytes, onlineAuthBytes.length);
    		util.copyChecked(gradeInfo.groupPath, customDataBytes, customDataBytes.length);
    		gradeInfo.setId(gradeIdBytes);
    		gradeInfo.setIdString(new String(gradeInfo.id));
    		gradeInfo.setIdName(docuIdBuffer);
    		gradeInfo.setIdNameFromChars(keyFile.getValueCharArray(docuGradeID, "idName"));
    		gradeInfo.setIndexInfo(docuIndexInfoBuffer);
    		gradeInfo.setIndexInfoFromChars(keyFile.getValueCharArray(docuGradeID, "indexInfo"));
    		gradeInfo.setAccessClassList(docuAccIdBuffer);
    		gradeInfo.setAccessClassListFromChars(keyFile.getValueCharArray(docuGradeID, "accessClassID"));
    		
    		// Builder errors -74 and -75 are returned as they are; any other length of zero or
    		// less becomes -12.
    		byte[] DSHeadByte = header.createHeaderDocuGrade(DSHead, gradeInfo, 2, userGradeInfos);
    		int realHeaderLen = DSHeadByte.length;
    		if(realHeaderLen <= 0) {
    			this.logger.log("ERROR", "encryptGrade FAIL - slHeader.CreateHeaderDocuGrade() = " + realHeaderLen);
    			if(realHeaderLen != -74 && realHeaderLen != -75)
    				return -12;
    			return realHeaderLen;
    		}
    		
	        // Document Header 암호화.	        
    		Cipher headerCipher = Cipher.getInstance(settings.getString("Algorithm", "AES"));
	        if("AES".compareTo(settings.getString("Algorithm", "AES")) == 0)
	        	headerCipher.init(0, defaultAesKey);
	        else
	        	headerCipher.init(0, keyFile.getHeaderKey());
	        
	        byte[] encBuf = headerCipher.update(DSHeadByte);
	        
	        // DS헤더 저장.	        
	        int fileOffset = realHeaderLen;
   			
	    	DSHead.headerWriter.setDiscriminator(getHeaderPrefix().getBytes());
	    		
		    String alg2 = settings.getString("Algorithm", "AES");
	    	if("ARIA".equals(alg2))
	    		DSHead.headerWriter.setAlgorithm((byte)'A');
	    	else if("AES".equals(alg2))
	    		DSHead.headerWriter.setAlgorithm((byte)'R');
	    	else if("".equals(alg2))
	    		DSHead.headerWriter.setAlgorithm((byte)'T');
	    	else
	    		DSHead.headerWriter.setAlgorithm((byte)'R');
		        
		    if(keyFile.getVersion() != 2) {
		    	byte[] serverId = Util.getInstance().stripTokens(keyFile.getServerID(), "-").getBytes();
		    	DSHead.headerWriter.computeServerIdHash(serverId);
		    }

			if(fileKind == 1){
				DSHead.headerWriter.setDocumentType(12);
			}else{
				DSHead.headerWriter.setDocumentType(4);
			}
		         
		    // The grade id serves as the document id in the record.
		    DSHead.headerWriter.setDocumentId(docuGradeID.getBytes());
		    DSHead.headerWriter.setHeaderStart(92);
		    DSHead.headerWriter.setHeaderSize(fileOffset);
		    DSHead.headerWriter.setSourceFileSize(DSHead.serverInfo.srcFileSize);
		    DSHead.headerWriter.computeHeaderHash();
		        
		    if( isAesDocument() ) {
		    	outputFile.write(DSHead.headerWriter.discriminator);
		    	outputFile.write( new byte[] { DSHead.headerWriter.algorithm } );
		    	outputFile.write( new byte[] { DSHead.headerWriter.version } );
		    	outputFile.write(DSHead.headerWriter.serverIdHash);
		    	outputFile.write(util.intToBytes(DSHead.headerWriter.documentType));
		    	outputFile.write(util.intToBytes(DSHead.headerWriter.reservedInt));
		    	outputFile.write(DSHead.headerWriter.documentId);
		    	outputFile.write(util.intToBytes(DSHead.headerWriter.headerStart));
		    	outputFile.write(util.intToBytes(DSHead.headerWriter.headerSize));
		    	outputFile.write(util.intToBytes(DSHead.headerWriter.sourceFileSize));
		    	outputFile.write(DSHead.headerWriter.reservedBytes);
		    	outputFile.write(DSHead.headerWriter.headerHash);
		    } else {
			    outputFile.write(getHeaderPrefix().getBytes(), 0, 10);
			    outputFile.write(ByteUtil.intArrayToBytes(new int[]{fileOffset}), 0, 4);
		    }
		    outputFile.write(encBuf, 0, fileOffset);
	         
			if(isEncryptedFile) {
				logger.debug("This File(" + sourceFile + ") is encrypted file");
				reEncryptStream(sourceFile, outputFile, securityKey, keyMgr, docuGradeID);
			}else {
				logger.debug("This File(" + sourceFile + ") is Natural file");
				encryptStream(sourceFile, outputFile, securityKey);
			}

			logger.debug("encryptGrade Success");
		} catch (DocumentException e) {
	    		logger.logException(e);     
	    		return e.getCode();
	    } catch (KeyFileException e) {
	    		logger.logException(e);     
	    		return e.getErrorCode();
	    } catch (CryptoException e) {
	    		logger.logException(e);     
	    		return e.getErrorNo();
	    } catch(Exception e) {
	    		logger.logException(e);
	    		return -61;
	    } finally {
	    		try {
	    			if(sourceInputFile != null) {
	    				sourceInputFile.close();
	    				sourceInputFile = null;
	    			}
	    			if(outputFile != null) {
	    				outputFile.close();
	    				outputFile = null;
	    			}
	    		} catch(Exception e) { /* ok */ }
		}
			
		stoptime = System.currentTimeMillis();
			
		logger.debug(new StringBuffer().append("[ENCGRADE][SIZE]").append(new File(sourceFile).length())
			.append("[STIME]").append(starttime).append("[ETIME]").append(stoptime)
			.append("[TIME]").append(stoptime-starttime).toString());
			
    	return 0;
    }    
    
   
    private void encryptStream(
    		String originFile,
        	FileOutputStream targetFile,
        	Key key) throws Exception {
        // Encrypts originFile into targetFile with key under the Algorithm cipher. Each full
        // 1024-byte read is encrypted with update and written whole, and the first short read, or
        // -1, goes to writeTail. The buffered input and the buffered output wrapping targetFile
        // are both closed in finally, so the caller's stream is closed when this returns or
        // throws.
        logger.debug("encrypt()");
        
        BufferedInputStream bis = new BufferedInputStream(
        		new FileInputStream(originFile), settings.getInt("FileBufferSize", 64*1024));

        BufferedOutputStream bos = new BufferedOutputStream(
        		targetFile, settings.getInt("FileBufferSize", 64*1024));	

        try {
	        byte[] buff = new byte[1024];
	        
	        byte[] encBuff = new byte[1024];		

	        int nReadSize = 0;
	    	
	        Cipher cipher = Cipher.getInstance(settings.getString("Algorithm", "AES"));
	        cipher.init(0, key);      	
	        
	        // A read of -1 at an exact multiple of 1024 reaches writeTail as nReadSize -1. There
	        // 1024 - (-1 % 1024) = 1025 skips the pad branch, and nothing more is written.
	        while((nReadSize = bis.read(buff, 0, 1024)) == 1024) {
	        	cipher.update(buff, 0, buff.length, encBuff, 0);
				bos.write(encBuff, 0, 1024);
	        } 

	        writeTail(cipher, buff, nReadSize, bos);
	        bos.flush();

        } catch(Exception e) {
        	// On failure targetFile is closed before rethrowing, and the finally block then closes
        	// the wrappers as well.
        	if(targetFile != null) {
        		targetFile.close();
        		targetFile = null;
        	}
        	throw e;
		} finally {
			if(bos != null) {
				bos.close();
				bos = null;
			}
			if(bis != null) {
				bis.close();
				bis = null;
			}
		}
	        
        logger.debug("encrypt() Success");
    }
    

    /**
     * 마지막 조각을 암호화해 쓴다. 패딩이 16바이트 이하이면 1024바이트로 채워 쓰고 패딩 크기를 15바이트
     * "SCDSZP" 레코드로 덧붙인다.
     */
    private void writeTail(Cipher cipher, byte[] buff, int nReadSize, OutputStream bos) throws Exception {
	        // padSize is the gap to a full 1024-byte chunk: a last chunk of 1010 bytes gives 14,
	        // 1008 gives 16, 500 gives 524 and 0 gives 1024.
	        int padSize = 1024 - nReadSize%1024;
	        // Only gaps of 1 to 16 bytes, that is chunks of 1008 to 1023 bytes, take this branch.
	        // The chunk is filled out to 1024, encrypted with update and written as a full chunk,
	        // followed by a 15-byte record of "SCDSZP" plus padSize encrypted with doFinal.
	        // decryptStream and reEncryptStream recognise that record and drop padSize bytes from
	        // the chunk before it.
	        if(padSize > 0 && padSize <= 16) {
	        	logger.debug("padding : padBlockSize > 0 && padBlockSize <= 16 : " + padSize);
				util.fillBytesAt(buff, nReadSize, 0, padSize);
				// All 1024 bytes of update output are written, so the reader sees an ordinary full
				// chunk followed by the short record.
				bos.write(cipher.update(buff, 0, nReadSize + padSize), 0, bufferSize);

				//15 bytes 길이의 버퍼
				byte[] tempbuff = new byte[15];
				System.arraycopy("SCDSZP".getBytes(), 0, tempbuff, 0, "SCDSZP".getBytes().length);
				
				//블럭 사이즈를 byte 배열로 변환
				byte[] blockSize = util.intToBytes(padSize);
				
				//padding byte Size 를 byte 배열로 치환해 넣는다.
				System.arraycopy(blockSize, 0, tempbuff, "SCDSZP".length(), blockSize.length);

				//블럭사이즈가 15 bytes로 암호화된 후 파일 마지막단에 추가 한다.				
				bos.write(cipher.doFinal(tempbuff, 0, 15));	    
	        }
	        else {
		        // Any other remainder is finished with doFinal; an empty remainder, 0 or -1,
		        // writes nothing.
		        if(nReadSize > 0) {
		        	byte[] encBuff = cipher.doFinal(buff, 0, nReadSize);
					bos.write(encBuff, 0, encBuff.length);
		        }
	        }
    }

    // 이미 암호화된 문서를 복호화하면서 새 보안키로 다시 암호화한다.
    private void reEncryptStream(
    		String originFile,
        	FileOutputStream targetFile,
        	Key key,
        	String newKeyPath,
        	String ID) throws Exception {
        // Replaces the body key of an already encrypted file. The source is opened as a document
        // to get its data offset, header size and algorithm, and its document key is recovered
        // with getDocuEncKey. Each chunk is then decrypted with that key and encrypted again with
        // key. Like decryptStream it holds one chunk back, here already re-encrypted, so a
        // trailing size record can be rebuilt under the new key; ID is used only in the log line.
        this.logger.debug("reEncrypt()");
        this.logger.log("INFO",":"+originFile+":"+newKeyPath+":"+ID+":");
        
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        EncryptedDocument sourceFile = null;
        
        try {
        	sourceFile = DocumentFactory.openDocument(originFile, newKeyPath);
        	
        	inputStream = new BufferedInputStream(
        			new FileInputStream(originFile), settings.getInt("FileBufferSize", 64*1024));

	        // 원본파일 포인터 이동.
        	inputStream.skip(sourceFile.getDataOffset() + sourceFile.getHeaderSize());

	        // 마스터키로 DocuKey 구한다.
	        byte[] docuEncKey = getDocuEncKey(newKeyPath, null, sourceFile);
	                
        	int nReadSize = 0;
            int nEncryptSize = 0;

	        // 다시 암호화 해줌.
            Cipher cipherEncrypt = Cipher.getInstance(settings.getString("Algorithm", "AES"));
            cipherEncrypt.init(0, key);
            
            Cipher cipherDecrypt = Cipher.getInstance(sourceFile.getAlgorithm());
            // The decrypting cipher uses the source document's own algorithm and the encrypting
            // cipher the current Algorithm setting, so a document can change cipher on
            // re-encryption.
            cipherDecrypt.init(1, docuEncKey);
            
	        outputStream = new BufferedOutputStream(
	        		targetFile, settings.getInt("FileBufferSize", 64*1024));	

	        byte[] buff = new byte[bufferSize];
	        byte[] encBuff = new byte[bufferSize];
	        byte[] prevBuff = new byte[bufferSize+16];
	        
        	boolean isFirstRead = true;
	        	        	        
	        // Reads use plain read rather than readFully, so a full chunk is recognised only when
	        // a single read returns all 1024 bytes.
	        while((nReadSize = inputStream.read(buff)) != -1) {
	        	nEncryptSize = nReadSize;
	        	
	        	if(nReadSize == buff.length) {
	        		// Full chunk: decrypt it, write the chunk held from the previous round, then
	        		// re-encrypt the plaintext and hold the result.
	        		cipherDecrypt.update(buff, 0, buff.length, encBuff, 0);
	        		
	        		if(isFirstRead == false)
	        			outputStream.write(prevBuff, 0, nReadSize);
	        		else
	        			isFirstRead = false;

	        		System.arraycopy(encBuff, 0, buff, 0, nReadSize);
	        		cipherEncrypt.update(buff, 0, buff.length, encBuff, 0);
	        		System.arraycopy(encBuff, 0, prevBuff, 0, nReadSize);
	        		util.clearBytes(buff, buff.length);
	        		continue;
        		}
	        	
        		// 남은 버퍼가 16보다 커야한다.
	            if(nReadSize > 15) {
	            	if(nReadSize % 16 != 0)
	            		nReadSize -=  nReadSize % 16;
	            	
	            	byte[] decBuff = cipherDecrypt.doFinal(buff, 0, nReadSize);

          		    String FreeStr;
          		    if(decBuff != null && decBuff.length >= "SCDSZP".length())
          		    	FreeStr = new String(decBuff, 0, "SCDSZP".length());
          		    else
          		    	FreeStr = "";
           		        
		            // Size record: the held chunk, still padded, is written whole, and a new
		            // record with the same pad count is encrypted under the new key. The output
		            // therefore keeps the padded-chunk-plus-record shape that writeTail produces.
		            if ( (decBuff.length == 15) && ("SCDSZP".compareTo(FreeStr) == 0 ) )
		            {  	            	            	
		            	// 암호화 블럭 사이즈가 있는 경우
		            	logger.log("INFO", "nDecryptSize == 15");

		            	int padSize = util.readLittleEndianInt(decBuff, "SCDSZP".length());

	                    outputStream.write(prevBuff, 0, bufferSize);

	                    // 15 byte 길이의 버퍼
	                    byte[] encBuff2 = new byte[15];
	            		System.arraycopy("SCDSZP".getBytes(), 0, encBuff2, 0, "SCDSZP".getBytes().length);
	            		
	            		//  블럭 사이즈를 byte 배열로 변환
	            		byte[] blockSize = util.intToBytes(padSize);
	            		System.arraycopy(blockSize, 0, encBuff2, "SCDSZP".length(), blockSize.length);

		            	encBuff = cipherEncrypt.doFinal(encBuff2, 0, 15);
		            	outputStream.write(encBuff);
		            	continue;
		            }
		            
	            	// Ordinary short tail: the held chunk goes out first, then the decrypted tail
	            	// re-encrypted with doFinal.
	            	if(isFirstRead == false)
			            outputStream.write(prevBuff, 0, bufferSize);
	            	
	            	System.arraycopy(decBuff, 0, buff, 0, decBuff.length);
	            	encBuff = cipherEncrypt.doFinal(buff, 0, decBuff.length);
		            outputStream.write(encBuff, 0, encBuff.length);
		            continue;
	            }
	            
	            // Under 16 bytes left: only the held chunk is written.
	            if(isFirstRead == false)
		            outputStream.write(prevBuff, 0, bufferSize);
	        }
        	// The source body ended on a chunk boundary, so the last held chunk is written here.
        	if(nEncryptSize == buff.length)
        		outputStream.write(prevBuff, 0, nEncryptSize);
        	
        	outputStream.flush();
        	        	
        } catch(Exception e) {
        	// On failure the caller's stream is closed before rethrowing, and the finally block
        	// still closes the wrappers and clears the document.
        	if(targetFile != null) {
        		targetFile.close();
        		targetFile = null;
        	}
        	throw e;
		} finally {
			if(outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if(inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if(sourceFile != null) {
				sourceFile.clear();
				sourceFile = null;
			}	        
        }

        this.logger.debug("reEncrypt() success");
    }
    

    public int decrypt(
    		String keyFileName,
    		String keyID,
			String srcPath,
			String destPath,
			int nOption,
			String authInfo) {
    	// Decrypts srcPath into destPath with the given key file. Returns 0; -36 after copying a
    	// file that is not an encrypted document; 2000, 2002 or 1000 for bad arguments; document,
    	// key-file or cipher error codes; or -61. nOption is only logged.
    	this.logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
    	
    	this.logger.debug("decrypt()");
    	this.logger.log("INFO",":"+keyFileName+":"+ keyID+":"+srcPath+":"+
    			destPath+":"+nOption+":");
    	// authInfo is masked in the log.
    	this.logger.log("INFO",":"+(authInfo == null ? null : "****")+":");
    	
    	long currentTime = System.currentTimeMillis();
    	
    	int nRet = 0;
    	EncryptedDocument sourceFile = null;
    	
    	try {
    		if (srcPath == null)
    			throw new CryptoException(2000, "srcpath is null");
    		if (destPath == null)
    			throw new CryptoException(2000, "destpath is null");
    		if (keyFileName == null)
    			throw new CryptoException(2000, "keyfilename is null");
    		if (keyID == null)
    			throw new CryptoException(2000, "id is null");
    		
    		if (srcPath.equalsIgnoreCase(destPath))
    			throw new CryptoException(
    					2002,
    					srcPath + " == " + destPath);
    		if (!new File(srcPath).exists())
    			throw new CryptoException(1000, srcPath);

    		//파일의 유효성 검사
    		sourceFile = DocumentFactory.openDocument(srcPath, keyFileName);    		
			// With useAuthInfo 1, authInfo must be Base64 text. It is decoded, decrypted with AES
			// under defaultAesKey, and the result is passed to checkAuthInfo on the document.
			if(settings.getInt("useAuthInfo", 0) == 1) {
				if(authInfo == null) {
					throw new CryptoException(2000, "authInfo is null");
				}
            	Cipher cipher = Cipher.getInstance("AES");
        		cipher.init(1, defaultAesKey);
				
				sourceFile.checkAuthInfo(cipher.update(Base64Codec.decode(authInfo.toCharArray())));
			}
    		
    		// 복호키 생성.
        	byte[] encKey = getDocuEncKey(keyFileName, keyID, sourceFile);
    		        	
	        // 원본 암호문서 복호화.
    		nRet = decryptFile(srcPath,
    				destPath,
            		sourceFile.getDataOffset() + sourceFile.getHeaderSize(),
            		encKey,
            		sourceFile.getAlgorithm());
    		// A nonzero decryptFile code is rethrown, so it comes back through the CryptoException
    		// handler.
    		if(nRet != 0)
    		{
    			logger.log("ERROR", "decrypt FAIL - decryptFile() = " + nRet);
        		throw new CryptoException(nRet);
    		}
    		
    	} catch(DocumentException e) {
    		// Code -36 copies the source to destPath unchanged and still returns -36; other
    		// document errors are logged and returned.
    		if(e.getCode() == -36) { // 암호화 문서가 아닌 경우 복사.
    			util.copyFile(srcPath, destPath);
    		} else 
    			this.logger.logException(e);
    		return e.getCode();
    	} catch (KeyFileException e) {
    		this.logger.logException(e);     
    		return e.getErrorCode();
    	} catch (CryptoException e) {
    		this.logger.logException(e);     
    		return e.getErrorNo();
    	} catch(Exception e) {    		
    		this.logger.logException(e);
    		return -61;
    	} finally {
	    	if(sourceFile != null) {
	    		sourceFile.clear();
	    		sourceFile = null;
	    	}
    	}

		long stoptime = System.currentTimeMillis();
		
		logger.debug(new StringBuffer().append("[DEC][SIZE]").append(new File(srcPath).length())
				.append("[STIME]").append(currentTime).append("[ETIME]").append(stoptime)
				.append("[TIME]").append(stoptime-currentTime).toString());
		
    	return 0;
    }
    

    public int decryptInputStream(
    		String keyFileName,
    		String keyID,
			InputStream is,
			String destPath,
			int nOption,
			String authInfo) {
    	// Stream variant of decrypt. It reads the first 10 bytes; if they form a known prefix, it
    	// builds the document from the stream and decrypts the rest into destPath. Otherwise it
    	// writes those bytes and the rest of the stream to destPath unchanged and returns -36.
    	// This method does not call close on is; only the output file is closed.
    	this.logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
    	
    	this.logger.debug("decrypt()");
    	this.logger.log("INFO",":"+keyFileName+":"+ keyID+":"+destPath+":"+
    			nOption+":"+(authInfo == null ? null : "****")+":");
    	
    	long currentTime = System.currentTimeMillis();
    	
    	int nRet = 0;
        BufferedOutputStream bos = null;
    	EncryptedDocument sourceFile = null;
    	
    	try {
    		if (is == null)
    			throw new CryptoException(2000, "inputStream is null");

    		if (destPath == null)
    			throw new CryptoException(2000, "destpath is null");
    		if (keyFileName == null)
    			throw new CryptoException(2000, "keyfilename is null");
    		if (keyID == null)
    			throw new CryptoException(2000, "id is null");

    		// available() is only logged and used as the size in the duration log.
    		int isAvailable = is.available();
    		logger.log("INFO", "isAvailable :" + isAvailable);
    		
    		byte[] header = new byte[10];
    		int rlen = is.read(header, 0, header.length);

    		// Only a first read of exactly 10 bytes is checked for a prefix; a shorter first read
    		// takes the plain-copy path.
    		if(rlen == 10) {
    			String tempHead = new String(header, 0, 10);

    			// Encrypt Document
    			if(util.isEncryptedHeader(tempHead)) {

    				// The document is built from the stream and the 10 prefix bytes already taken
    				// from it. decryptStream then continues from the stream's current position.
    				sourceFile = new EncryptedDocument(is, header);
    				
    				if(settings.getInt("useAuthInfo", 0) == 1) {
    					if(authInfo == null) {
    						throw new CryptoException(2000, "authInfo is null");
    					}
    	            	Cipher cipher = Cipher.getInstance("AES");
    	        		cipher.init(1, defaultAesKey);
    					
    					sourceFile.checkAuthInfo(cipher.update(Base64Codec.decode(authInfo.toCharArray())));
    				}
    				
    	    		// 복호키 생성.
    	        	byte[] encKey = getDocuEncKey(keyFileName, keyID, sourceFile);

    	        	// The output file is opened only after the key is found, so a key failure
    	        	// leaves destPath untouched.
    	        	bos = new BufferedOutputStream(new FileOutputStream(new File(destPath)));
    	            nRet = decryptStream(is, bos, encKey, sourceFile.getAlgorithm());
    	            
    	    		if(nRet != 0) {
    	    			logger.log("ERROR", "decrypt FAIL - decryptFile() = " + nRet);
    	        		throw new CryptoException(nRet);
    	    		}
    		    	
    	    		long stoptime = System.currentTimeMillis();
    	    		
    	    		logger.debug(new StringBuffer().append("[DEC][SIZE]").append(isAvailable)
    	    				.append("[STIME]").append(currentTime).append("[ETIME]").append(stoptime)
    	    				.append("[TIME]").append(stoptime-currentTime).toString());

    	    		return 0;
    			}
    		}
    		// Plain Document
			bos = new BufferedOutputStream(new FileOutputStream(new File(destPath)));
			
			if(rlen > 0)
				bos.write(header, 0, rlen);
			
			byte[] temp = new byte[1024];
			while((rlen = is.read(temp)) != -1) {
				bos.write(temp, 0, rlen);
			}
			
			// Plain input is copied in full and reported as -36, the same code decrypt returns
			// after copying.
			return -36;
    		
    	} catch(DocumentException e) {
    		this.logger.logException(e);
    		return e.getCode();
    	} catch (KeyFileException e) {
    		this.logger.logException(e);     
    		return e.getErrorCode();
    	} catch (CryptoException e) {
    		this.logger.logException(e);     
    		return e.getErrorNo();
    	} catch(Exception e) {    		
    		this.logger.logException(e);
    		return -61;
    	} finally {
	    	if(sourceFile != null) {
	    		sourceFile.clear();
	    		sourceFile = null;
	    	}
	    	
    		try {
	    		if(bos != null) {
	    			bos.close();
	    			bos = null;
	    		}
    		} catch(Exception ignored) { /* ok */ }
    	}
    }
    

    /**
     * 암호화 문서 DS헤더 재생성 함수
     * @param keyFileName
     * 			문서보안키 파일 확장자 포함
     * @param sourceFile
     * 			원본파일 파일풀경로명
     * @param targetFile
     * 			저장 파일 풀경로명
     * @param id
     * 			MAC 키 파일인 경우 ID
     * @param idName
     * 			MAC 키 파일인 경우 ID 이름
     * @param docuGradeID
     * 			기밀등급 키 파일인 경우 등급 ID
     * @param loginID
     * 			기밀등급 키 파일인 경우 로그인 ID
     * @param customInfo
     * 			기밀등급 키 파일인 경우 커스텀 정보
     * @return
     * 			0 : success
     * 		error code;
     * 			2000          : invalid parameter ==> NULL
	 * 			2002          : invalid parameter
	 * 			1000          : 원본파일 없음
	 * 			1001          : 문서가 0KB
     * 			-36			  : 암호화 문서가 아님
     * 			-61           : 예외 exception
     */
	
	public int rewriteHeader(
			String keyFileName,
            String sourceFile,
            String targetFile,
            String id,
            String idName,
            String docuGradeID,
            String loginID,
            String customInfo) {
		
    	// Gives an existing encrypted document new key-info lists for keyFileName without touching
    	// the body. The document key is recovered, re-tagged and wrapped for the MAC id, the DAC
    	// recipients or the grade, and the old lists are removed. The rebuilt header is then
    	// written, followed by the original body bytes.
    	logger.logWithBlank("INFO", "Version : " + VersionInfo.getVersion(), true);
    	logger.debug("");
    	logger.log("INFO",":"+keyFileName+":"+sourceFile+":"+
    			targetFile+":"+id+":");
    	logger.log("INFO",":"+idName+":"+docuGradeID+":"+loginID+":"+customInfo+":");

    	try {
    		if (sourceFile == null)
    			throw new CryptoException(2000, "srcpath is null");
    		if (targetFile == null)
    			throw new CryptoException(2000, "destpath is null");
    		if (keyFileName == null)
    			throw new CryptoException(2000, "keyfilename is null");
    		
    		if (sourceFile.equalsIgnoreCase(targetFile))
    			throw new CryptoException(
    					2002,
    					sourceFile + " == " + targetFile);
			File file = new File(sourceFile);

			// 원본파일 유무 체크
    		if(file.exists() == false)
    			throw new CryptoException(1000, sourceFile);
    		
    		// An empty source is copied and then reported as 1001.
    		if(file.length() == 0) {
    			util.copyFile(sourceFile, targetFile);
    			throw new CryptoException(1001, sourceFile);
    		}

			// Only sources whose header type is 1 are rewritten; others give -36.
			if(util.detectHeaderType(sourceFile) != 1)
    			throw new CryptoException(-36, sourceFile);
    	}catch (NullPointerException e) {
			logger.logException(e);
			return 2000;
		} catch (CryptoException e) {
			logger.logException(e);     
			return e.getErrorNo();
		} catch (Exception e) {
			logger.logException(e);
			return -61;
    	}		
    	
		BufferedInputStream fis = null;
    	BufferedOutputStream fos = null;
    	EncryptedDocument srcDoc = null;
    	
    	try {
    		KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFileName));	
    		   		
    		srcDoc = DocumentFactory.openDocument(sourceFile, keyFileName);
        	// The body offset is taken from the unchanged document, since the body is copied from
        	// the source file at that position.
        	long dataOffset = srcDoc.getDataOffset() + srcDoc.getHeaderSize();
        	
        	byte[] docuKey = getDocuEncKey(keyFileName, null, srcDoc);
        	// The recovered key is put back into the tagged form that the header lists wrap.
        	byte[] newDocuKey = encodeSecurityKey(new DocumentSecurityKey(srcDoc.getAlgorithm(), docuKey));
        	
        	// List types 0x406 and 0x410 are removed. They are the values written under tag 20001
        	// by makeDocuKeyTable (0x406) and by makeDACInfoList and makeGradeInfoList (0x410,
        	// written as decimal 1040 in the latter).
        	srcDoc.removeInfos(0x406);
        	srcDoc.removeInfos(0x410);
        	
        	// Key types 0, 1 and 2 select the MAC, DAC and grade builders. For any other type the
        	// old lists are gone and nothing is added.
        	switch(keyFile.getKeyType()) {
    		case 0:
    			srcDoc.addInfoList(2, makeDocuKeyTable(keyFile, newDocuKey, srcDoc.getCipherName(), id, idName));
    			break;
    		case 1:
    			srcDoc.addInfoLists(2, makeDACInfoList(keyFile, newDocuKey, srcDoc.getCipherName()));
    			break;
    		case 2:
    			srcDoc.addInfoLists(2, makeGradeInfoList(keyFile, newDocuKey, srcDoc.getCipherName(), docuGradeID, loginID, customInfo));
    			break;
    		default:
    			break;
    		}

    		fos = new BufferedOutputStream(new FileOutputStream(targetFile), settings.getInt("FileBufferSize", 64*1024));	
    		// The rebuilt header comes first, then the body is copied byte for byte. The body
    		// stays under its original key, so no re-encryption is needed.
    		fos.write(srcDoc.toBytes());

    		fis = new BufferedInputStream(new FileInputStream(sourceFile), settings.getInt("FileBufferSize", 64*1024));
    		fis.skip(dataOffset);
    		
    		byte[] temp = new byte[1024];
    		
    		int nReadSize = 0;
    		while((nReadSize = fis.read(temp)) != -1) {
    			fos.write(temp, 0, nReadSize);
    		}
    		
    	} catch (KeyFileException e) {
			logger.logException(e);
			return e.getErrorCode();
		} catch (DocumentException e) {
			logger.logException(e);
			return e.getCode();
		} catch(Exception e) {
			// Other exceptions, including CryptoException from the list builders, return -61.
			logger.logException(e);
			return -61;
		} finally {
			try {
				if(srcDoc != null) {
					srcDoc.clear();
					srcDoc = null;
				}
				
				if(fis != null) {
					fis.close();
					fis = null;
				}
				
				if(fos != null) {
					fos.close();
					fos = null;
				}
			} catch(Exception ignored) { /* ok */ }
		}    	
    	
    	return 0;
    }
    
    /**
     * 캐시파일 처리 방식 함수 (캐시파일 생성 중일 경우에 대한 처리)
     * @param strSrcPath 
     * 			원본파일 풀경로명
     * @param strWritePath
     * 			기록파일 풀경로명
     * @return
     * 			0 : 사용 가능한 캐시파일 있음
     *          2 : 캐시 파일 미사용
     *          1 : 캐시파일 생성 중
     */
    private int getCacheFileExists(String strSrcPath, String strWritePath) {
    	try {
    		// A UseCache value other than 1 returns 2 without registering the path.
    		int useCache = settings.getInt("UseCache", 0);
        	logger.debug("getCacheFileExists()");
            logger.log("INFO",":"+strSrcPath+":"+strWritePath+":"+useCache+":");

            // 캐시파일 미사용
            if(useCache != 1)
            	return 2;
            
            File fSrcPath = new File(strSrcPath);
            File fWritePath = new File(strWritePath);
            
            long nSrcPathFileLength = 0;
            long nWritePathFileLength = 0;
            
            nSrcPathFileLength = fSrcPath.length();
            nWritePathFileLength = fWritePath.length();

            // 다른 요청이 캐시파일을 기록 중인 경우
            if (cacheRegistry.containsKey(strWritePath)) {
                return 1;
            }

            // 캐시파일이 존재하고 원본파일 크기 이상인 경우
            if (fWritePath.exists() && nWritePathFileLength >= nSrcPathFileLength) {
                return 0;
            }
            // 캐시파일이 존재하지만 원본파일보다 캐시파일이 작은 경우
            if (fWritePath.exists() && nWritePathFileLength < nSrcPathFileLength) {
                return 1;
            }

            // 캐시파일 기록 시작
            cacheRegistry.put(strWritePath, strWritePath);
            return 2;
    	} catch(Exception e) {
    		logger.logException(e);
    		// Errors fall back to 2, so the file is encrypted as if no cache existed.
    		return 2;
    	}
    }
    

    /**
     * 캐시파일 처리 방식 함수 (캐시파일 생성이 끝날 때까지 대기)
     * @param strSrcPath 
     * 			원본파일 풀경로명
     * @param strWritePath
     * 			기록파일 풀경로명
     * @return 
     *      0 : success
     *    -31 : 사용할 캐시파일 없음 (대기 후 삭제되었거나 생성되지 않음)
     */
    private int waitCache(String strSrcPath, String strWritePath) {
    	// Polls every 100 ms, for up to nMaxLoopCache rounds (300 by default, so about 30
    	// seconds), while the cache file exists but is smaller than the source.
    	int nMaxLoopCache = settings.getInt("nMaxLoopCache", 300);
    	logger.debug("waitCache()");
    	logger.log("INFO",":"+nMaxLoopCache+":");
    	
        File fSrcPath = new File(strSrcPath);
        File fWritePath = new File(strWritePath);

        long nSrcPathFileLength = 0;
        long nWritePathFileLength = 0;

        try {
        	for (int i = 0; i < nMaxLoopCache; i++) {
        		nSrcPathFileLength = fSrcPath.length();
        		nWritePathFileLength = fWritePath.length();

				// 캐시파일이 생성중일 경우에 대한 처리.
				if (fWritePath.exists() && nWritePathFileLength < nSrcPathFileLength) {
					logger.debug("srcPath : " + strSrcPath + " : waiting...");

					Thread.sleep(100);

					// In the last round a file that is still short is deleted, which makes the
					// final check return -31.
					if (i >= nMaxLoopCache - 1) {
						logger.debug(strWritePath + " : Delete File...");
						fWritePath.delete();
					}
				} else if (fWritePath.exists() && nWritePathFileLength >= nSrcPathFileLength) {
					logger.debug("use cache file : " + strWritePath);
					// Stops as soon as the file is complete.
					break;
				} else {
					logger.debug(strWritePath + " : File not exists...");
					// A missing file also ends the wait, and the final check then gives -31.
					break;
				}
			}
        } catch(InterruptedException e) {
        	logger.logException(e);
        }

        // Returns 0 only when the cache file exists and is at least as large as the source;
        // otherwise -31.
        return (fWritePath.exists() && fWritePath.length() >= fSrcPath.length()) ? 0 : -31;
    }

    
    // 문서 정보 목록에서 키 파일로 복호화 가능한 문서키를 찾는다.
    protected byte[] getDocuEncKey(
    		String keyFilePath,
    		String userId,
			EncryptedDocument sourceFile) throws Exception {
    	// Finds and unwraps the document key. The key file is first checked against the document's
    	// wrapped master key from info 5102. If that check fails, or the document type differs
    	// from the key type while UseMasterKey is 0, a matching key file is searched for by master
    	// key and key info 5012. Each info list is then tried in order, the first entry whose key
    	// unwraps is returned, and CryptoException -61 is thrown otherwise.
    	logger.debug("getDocuEncKey()");
    	logger.debug(new StringBuffer().append(":").append(keyFilePath).append(":").append(userId)
    			.append(":").append(sourceFile.getFileName()).append(":").toString());
    			    	
    	String categoryId = null;
    	
    	KeyFile keyFile = keyFileManager.getKeyFile(new File(keyFilePath));

    	if(userId != null)
    		keyFile.getValue(userId, "key");
    	
    	boolean masterKeyMatches = false;
    	byte[] encMasterKey = sourceFile.getData(5102);
    	try {
    		masterKeyMatches = keyFile.matchesMasterKey(encMasterKey, sourceFile.getCipherName());							
    	} catch(Exception e) {
    		masterKeyMatches = false;
    	}
		
    	// A nonzero UseMasterKey accepts a key file of another type as long as its master key
    	// matches.
    	if((sourceFile.getDocumentType() != keyFile.getKeyType() 
    			&& Config.getInstance().getInt("UseMasterKey", 0) == 0) || !masterKeyMatches)
    	{
    		logger.debug("getDocuEncKey() - different type : " + sourceFile.getDocumentType() + " != " + keyFile.getKeyType());
    		
    		byte[] keyInfoBytes = sourceFile.getData(5012);
    		String keyInfo = keyInfoBytes == null ? "" : new String(keyInfoBytes);
    		
    		keyFile = keyFileManager.findKeyFileByMasterKey(new File(keyFilePath), 
    				sourceFile.getDocumentType(), encMasterKey, keyInfo, sourceFile.getCipherName());

    		logger.debug("getDocuEncKey() - find Key File : " + keyFile.getFile());
    	}
    	
    	logger.log("getDocuEncKey", "getDocuEncKey() - encFile.getInfoListCount() : " + sourceFile.getInfoListCount());
    	// MAC documents (type 0) keep the id under 5201, or in UTF-16LE under 5208, and the
    	// wrapped key under 5202. Other types use 5302 or 5317 and 5304, the same tags the list
    	// builders below write.
    	for(int i = 0; i < sourceFile.getInfoListCount(); i++) {
    		byte[] idBytes;
    		byte[] encKey;
    		
    		if(sourceFile.getDocumentType() == 0) {
    			idBytes = sourceFile.getDataAt(5201, i);
    			if(idBytes == null) {
    				idBytes = sourceFile.getDataAt(5208, i);
    				if(idBytes != null)
    					categoryId = new String(idBytes, "UTF-16LE");
    			} else {
    				categoryId = new String(idBytes);
    			}
    			encKey = sourceFile.getDataAt(5202, i);
    		} else {
    			idBytes = sourceFile.getDataAt(5302, i);
    			if(idBytes == null) {
    				idBytes = sourceFile.getDataAt(5317, i);
    				if(idBytes != null)
    					categoryId = new String(idBytes, "UTF-16LE");
    			} else {
    				categoryId = new String(idBytes);
    			}
    			encKey = sourceFile.getDataAt(5304, i);
    		}
    		
    		logger.log("getDocuEncKey", "getDocuEncKey() - categoryID : " + categoryId);
    		
    		if(idBytes != null && encKey != null) {
    			try {
    				// An entry that names its own key file (5327, with signature 5330) is
    				// unwrapped with the key file found by that signature; other entries use the
    				// key file chosen above.
    				byte[] keyFileInfo = sourceFile.getDataAt(5327, i);
    				KeyFile kf;
    				if(keyFileInfo != null) {
    					String keyFileId = new String(keyFileInfo);
    					byte[] keyFileSign = sourceFile.getDataAt(5330, i);
    					kf = keyFileManager.findKeyFileByMasterKey(new File(keyFilePath), 
    							sourceFile.getDocumentType(), keyFileSign, keyFileId, sourceFile.getCipherName());
    				} else {
    					kf = keyFile;
    				}
    				
    				byte[] docuKey = kf.getDocuEncKey(categoryId, encMasterKey, encKey, sourceFile.getCipherName());
    				// A null result moves on to the next entry.
    				if(docuKey == null)
    					continue;
    				
    				logger.log("getDocuEncKey", "getDocuEncKey() - find categoryID : " + categoryId);
    				return docuKey;
    			} catch(KeyFileException e) {
    				// 마지막 항목이거나 키를 찾지 못한 경우가 아니면 에러 전달
    				if(i == sourceFile.getInfoListCount() - 1)
    					throw e;
    				if(e.getErrorCode() != 3001 && e.getErrorCode() != 3002 && e.getErrorCode() != 3003)
    					throw e;
    			}
    		}
    	}
    	
    	// Reached when no entry could be unwrapped.
    	throw new CryptoException(-61);
    }
    
    
    private byte[] encodeSecurityKey(Key securityKey) {
    	// Prefixes the key's encoded bytes with the 16-byte tag "ENCDOCUMENTKEY02"; a 16-byte key
    	// gives 32 bytes, the same layout encryptMemory builds by hand. A key of any other type
    	// gives an empty array.
    	byte[] encDocuKeyHead = "ENCDOCUMENTKEY02".getBytes();
    	
    	byte[] encDocuKey = null;
    	byte[] encDocuKeyBody = null;
    	
    	if (securityKey instanceof DocumentSecurityKey) {
    		encDocuKeyBody = ((DocumentSecurityKey)securityKey).getEncoded();
    		encDocuKey = new byte[encDocuKeyHead.length+encDocuKeyBody.length];

    		System.arraycopy(encDocuKeyHead, 0, encDocuKey, 0, encDocuKeyHead.length);
    		System.arraycopy(encDocuKeyBody, 0, encDocuKey, encDocuKeyHead.length, encDocuKeyBody.length);
    		
    		return encDocuKey;
    	}
    	
    	return new byte[0];
    }
    
    
	private Hashtable makeDocuKeyTable(
			KeyFile keyFile,
			byte[] docuKey, 
			String algorithm,
			String docuID, 
			String idName) throws Exception {
		
		// Builds the single MAC key-info list. Tags are decimal strings: 20001 holds the list type
		// 0x406, 5201 and 5203 the id and name, 5208 and 5209 their UTF-16LE forms, and 5202
		// docuKey wrapped under the service key for docuID. A null docuID gives 2000.
		if(docuID == null)
			throw new CryptoException(2000, "id is null");
	
		HeaderBuffers info = new HeaderBuffers();
		
		info.setIdString(docuID);
		info.setId(docuID.getBytes());
		info.setIdNameFromChars(idName.toCharArray());
		
		byte[] docuUserKey = keyFile.getServiceKey(0, algorithm, docuID);	        	    		
	
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(0, docuUserKey);		
	
		info.setKey(cipher.update(docuKey));

		Hashtable docuKeyTable = new Hashtable();
		docuKeyTable.put(String.valueOf(20001), util.intToBytes(0x406));
		docuKeyTable.put(String.valueOf(5201), new String(info.id).trim().getBytes());
		docuKeyTable.put(String.valueOf(5203), new String(info.idName).trim().getBytes());
		
		try {
			// UTF-16LE is one of the charsets every Java platform must support, so this catch is
			// not entered.
			docuKeyTable.put(String.valueOf(5208), new String(info.idChars).trim().getBytes("UTF-16LE"));
			docuKeyTable.put(String.valueOf(5209), new String(info.idNameChars).trim().getBytes("UTF-16LE"));
		} catch(UnsupportedEncodingException e){
		}
		docuKeyTable.put(String.valueOf(5202), info.key);
		
		return docuKeyTable;
	}
	
	
	private List makeDACInfoList(
			KeyFile keyFile,
			byte[] docuKey, 
			String algorithm) throws Exception {
		// Builds one list per recipient in userDACInfos that keyFile enables, each of type 0x410.
		// A list carries the auth bytes, limits, expiry, id and name (plain and UTF-16LE), and
		// docuKey wrapped under that recipient's service key. Disabled recipients are skipped but
		// stay in the table, and the FileInfo entries are updated along the way.
		List docuKeyList = new ArrayList();
		
		Cipher cipher = Cipher.getInstance(algorithm);
		
		byte[] tempData;
    	
		// 사용자 계정 정보 설정.
		Enumeration elements = userDACInfos.keys();
		while(elements.hasMoreElements()) {
		    String strUserID = (String) elements.nextElement();

		    FileInfo fi = (FileInfo)userDACInfos.get(strUserID);
			    		    
		    if(keyFile.isServiceEnabled(fi.getDocId())) {
		    	byte[] docuKey2 = keyFile.getValue(fi.getDocId(), "key");
		    	
		    	tempData = keyFile.getValue(fi.getDocId(), "idName");
		    	fi.setDocName(tempData);
		    	char[] idNameChars = keyFile.getValueCharArray(fi.getDocId(), "idName");
		    	if ( idNameChars != null )
		    		fi.setDocNameW(idNameChars);
		    	else
		    		fi.setDocNameW((new String(tempData)).toCharArray());
		    	
		    	fi.setKeyData(docuKey2);
		    	    		
		    	// 새로 설정된 보안키를 암호화.
		    	cipher.init(0, keyFile.getServiceKey(0, algorithm, fi.getDocId()));
		    	// The cipher is reinitialised for each recipient with that recipient's service
		    	// key.
		    	fi.setEncDocuKey(cipher.update(docuKey));
		    	
		    	Hashtable docuKeyTable = new Hashtable();
				docuKeyTable.put(String.valueOf(20001), util.intToBytes(0x410));
				docuKeyTable.put(String.valueOf(5301), util.byteToArray(fi.authByte0));
				docuKeyTable.put(String.valueOf(5302), new String(fi.docId).trim().getBytes());
				docuKeyTable.put(String.valueOf(5303), new String(fi.docName).trim().getBytes());
				docuKeyTable.put(String.valueOf(5304), fi.encDocuKey);
				docuKeyTable.put(String.valueOf(5305), util.byteToArray(fi.authByte1));
				docuKeyTable.put(String.valueOf(5306), util.intToBytes(fi.readNumLimit));
				docuKeyTable.put(String.valueOf(5307), util.byteToArray(fi.authByte2));
				docuKeyTable.put(String.valueOf(5308), util.byteToArray(fi.authByte3));
				docuKeyTable.put(String.valueOf(5309), util.byteToArray(fi.authByte4));
				docuKeyTable.put(String.valueOf(5310), util.byteToArray(fi.authByte5));
				docuKeyTable.put(String.valueOf(5311), util.intToBytes(fi.printNumLimit));
				docuKeyTable.put(String.valueOf(5312), util.byteToArray(fi.authByte6));
				docuKeyTable.put(String.valueOf(5313), fi.expireDate.getBytes());
				docuKeyTable.put(String.valueOf(5314), util.byteToArray(fi.authByte7));
				docuKeyTable.put(String.valueOf(5315), util.byteToArray(fi.authByte8));
				try {
					docuKeyTable.put(String.valueOf(5317), new String(fi.docIdW).trim().getBytes("UTF-16LE"));
					docuKeyTable.put(String.valueOf(5316), new String(fi.docNameW).trim().getBytes("UTF-16LE"));
				} catch(UnsupportedEncodingException e){
				}

				docuKeyList.add(docuKeyTable);
		    }
		}
		
		// No enabled recipient gives 3001.
		if(docuKeyList.size() == 0) {
        	logger.log("ERROR", "makeDACInfoList FAIL - list.size() - NO_SEARCH_IDs_KEY");
            throw new CryptoException(3001);
		}
		
		return docuKeyList;
	}
    
	
	private List makeGradeInfoList(
			KeyFile keyFile,
			byte[] docuKey, 
			String algorithm,
			String docuGradeId, 
			String loginId, 
			String customInfo) throws Exception {
		// Builds the two grade lists, both of type 1040 (0x410), sharing id, name, wrapped key,
		// access classes, encryption target and login id. List "2" takes its rights from the
		// online block headerBlockA and list "7" from the offline block headerBlockB.
		List docuKeyList = new ArrayList();
		
		if(docuGradeId == null)
			throw new CryptoException(2000, "docuGradeID is null");
		if(loginId == null)
			throw new CryptoException(2000, "loginID is null");

		byte[] docuGradeKey = keyFile.getServiceKey(0, algorithm, docuGradeId);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(0, docuGradeKey);
		byte[] encBuf = cipher.update(docuKey);

		HeaderBuffers info = new HeaderBuffers();

		byte[] idNameBuffer = keyFile.getValue(docuGradeId, "idName");
		byte[] docuIndex = keyFile.getValue(docuGradeId, "indexInfo");
		byte[] docuAccIdBuffer = keyFile.getValue(docuGradeId, "accessClassID");
		byte[] onlineGradeAuth = keyFile.getValue(docuGradeId, "onlineGradeAuth");
		byte[] offlineGradeAuth = keyFile.getValue(docuGradeId, "offlineGradeAuth");
    	
		byte[] strMTemp = loginId.getBytes();		
		// customInfo becomes the group path; a null customInfo throws here.
		byte[] strbyteTemp = customInfo.getBytes();
		
		util.copyChecked(info.loginId, strMTemp, strMTemp.length);
		util.copyChecked(info.groupPath, strbyteTemp, strbyteTemp.length);
		
		info.setKey(encBuf);

		util.copyChecked(info.headerBlockB, offlineGradeAuth, offlineGradeAuth.length);
		util.copyChecked(info.headerBlockA, onlineGradeAuth, onlineGradeAuth.length);
		
		info.setId(docuGradeId.getBytes());
		info.setIdString(new String(info.id));
		info.setIdName(idNameBuffer);
		info.setIdNameFromChars(keyFile.getValueCharArray(docuGradeId, "idName"));
		info.setIndexInfo(docuIndex);
		info.setIndexInfoFromChars(keyFile.getValueCharArray(docuGradeId, "indexInfo"));
		info.setAccessClassList(docuAccIdBuffer);
		info.setAccessClassListFromChars(keyFile.getValueCharArray(docuGradeId, "accessClassID"));

        // decideEncTarget fills encTarget from the index info, group path and login id. -74 and
        // -75 pass through as codes, and any other negative result becomes -12.
        int nCreateResult = this.getDsHeader().decideEncTarget(info.indexInfo, info.groupPath, info.encTarget, info.loginId);
        
        if(nCreateResult == -74 || nCreateResult == -75)
        	throw new CryptoException(nCreateResult, "makeGradeInfoList FAIL - DecideEncTarget() - ERROR_INDEXINFO or ERROR_NOT_DEFINE_INDEXINFO");
        if(nCreateResult < 0)
        	throw new CryptoException(-12);
        
        // 일반 등급(2)
       	Hashtable docuKeyTable1 = new Hashtable();
		docuKeyTable1.put(String.valueOf(20001), util.intToBytes(1040));
		docuKeyTable1.put(String.valueOf(5301), "2".getBytes());
		docuKeyTable1.put(String.valueOf(5302), new String(info.id).trim().getBytes());
		docuKeyTable1.put(String.valueOf(5303), new String(info.idName).trim().getBytes());
		docuKeyTable1.put(String.valueOf(5304), info.key);
		// Within each block, single bytes 2 and 4 to 9 map to tags 5305 and 5308 to 5315. Bytes 68
		// to 71 hold the read limit, 72 to 75 the print limit and 10 to 17 the expiry date. Tag
		// 5307 comes straight from byte 3 of the key file's grade-auth value.
		docuKeyTable1.put(String.valueOf(5305), util.byteToArray(info.headerBlockA[2]));
		
		byte[] onlineReadLimit= new byte[4];
		util.copyRange(info.headerBlockA, 68, 4, onlineReadLimit, 0); 
		docuKeyTable1.put(String.valueOf(5306), onlineReadLimit);
		docuKeyTable1.put(String.valueOf(5307), util.byteToArray(onlineGradeAuth[3]));
		docuKeyTable1.put(String.valueOf(5308), util.byteToArray(info.headerBlockA[4]));
		docuKeyTable1.put(String.valueOf(5309), util.byteToArray(info.headerBlockA[5]));
		docuKeyTable1.put(String.valueOf(5310), util.byteToArray(info.headerBlockA[6]));
		
		byte[] onlinePrintLimit= new byte[4];
		util.copyRange(info.headerBlockA, 72, 4, onlinePrintLimit, 0); 
		docuKeyTable1.put(String.valueOf(5311), onlinePrintLimit);
		docuKeyTable1.put(String.valueOf(5312), util.byteToArray(info.headerBlockA[7]));

		byte[] onlineExpireDate = new byte[8];
		util.copyRange(info.headerBlockA, 10, 8, onlineExpireDate, 0); 
		String value = new String(onlineExpireDate);
		// The expiry is kept unless its text equals "" or "\t\t", in which case an empty value is
		// stored.
		if(value.compareTo("") != 0 && value.compareTo("\t\t") != 0) {
			docuKeyTable1.put(String.valueOf(5313), onlineExpireDate);
		} else {
			docuKeyTable1.put(String.valueOf(5313), new byte[0]);
		}
		docuKeyTable1.put(String.valueOf(5314), util.byteToArray(info.headerBlockA[8]));
		docuKeyTable1.put(String.valueOf(5315), util.byteToArray(info.headerBlockA[9]));
		
		docuKeyTable1.put(String.valueOf(5320), new String(info.accessClassList).trim().getBytes());
		docuKeyTable1.put(String.valueOf(5321), new String(info.encTarget).trim().getBytes());
		docuKeyTable1.put(String.valueOf(5322), new String(info.loginId).trim().getBytes());
		
		try {
			docuKeyTable1.put(String.valueOf(5317), new String(info.idChars).trim().getBytes("UTF-16LE"));
			docuKeyTable1.put(String.valueOf(5316), new String(info.idNameChars).trim().getBytes("UTF-16LE"));
		} catch(UnsupportedEncodingException e){
		}
		
		docuKeyList.add(docuKeyTable1);

		// 오프라인 등급(7)
		Hashtable docuKeyTable2 = new Hashtable();
		docuKeyTable2.put(String.valueOf(20001), util.intToBytes(1040));
		docuKeyTable2.put(String.valueOf(5301), "7".getBytes());
		docuKeyTable2.put(String.valueOf(5302), new String(info.id).trim().getBytes());
		docuKeyTable2.put(String.valueOf(5303), new String(info.idName).trim().getBytes());
		docuKeyTable2.put(String.valueOf(5304), info.key);
		docuKeyTable2.put(String.valueOf(5305), util.byteToArray(info.headerBlockB[2]));
		
		byte[] offlineReadLimit= new byte[4];
		util.copyRange(info.headerBlockB, 68, 4, offlineReadLimit, 0); 
		docuKeyTable2.put(String.valueOf(5306), offlineReadLimit);
		docuKeyTable2.put(String.valueOf(5307), util.byteToArray(offlineGradeAuth[3]));
		docuKeyTable2.put(String.valueOf(5308), util.byteToArray(info.headerBlockB[4]));
		docuKeyTable2.put(String.valueOf(5309), util.byteToArray(info.headerBlockB[5]));
		docuKeyTable2.put(String.valueOf(5310), util.byteToArray(info.headerBlockB[6]));
		
		byte[] offlinePrintLimit= new byte[4];
		util.copyRange(info.headerBlockB, 72, 4, offlinePrintLimit, 0); 
		docuKeyTable2.put(String.valueOf(5311), offlinePrintLimit);
		docuKeyTable2.put(String.valueOf(5312), util.byteToArray(info.headerBlockB[7]));
		
		byte[] offlineExpireDate = new byte[8];
		util.copyRange(info.headerBlockB, 10, 8, offlineExpireDate, 0); 
		String value2 = new String(offlineExpireDate);
		// Same expiry rule as for the online list.
		if(value2.compareTo("") != 0 && value2.compareTo("\t\t") != 0) {
			docuKeyTable2.put(String.valueOf(5313), offlineExpireDate);
		} else {
			docuKeyTable2.put(String.valueOf(5313), new byte[0]);
		}
		docuKeyTable2.put(String.valueOf(5314), util.byteToArray(info.headerBlockB[8]));
		docuKeyTable2.put(String.valueOf(5315), util.byteToArray(info.headerBlockB[9]));
		
		docuKeyTable2.put(String.valueOf(5320), new String(info.accessClassList).trim().getBytes());
		docuKeyTable2.put(String.valueOf(5321), new String(info.encTarget).trim().getBytes());
		docuKeyTable2.put(String.valueOf(5322), new String(info.loginId).trim().getBytes());
		   
        try{
 			docuKeyTable2.put(String.valueOf(5317), new String(info.idChars).trim().getBytes("UTF-16LE"));
        	docuKeyTable2.put(String.valueOf(5316), new String(info.idNameChars).trim().getBytes("UTF-16LE"));
        }catch(UnsupportedEncodingException e){
        }
		
		docuKeyList.add(docuKeyTable2);		
		
    	return docuKeyList;
	}	

	/**
	 * Wraps Class.forName, turning a missing class into NoClassDefFoundError.
	 */
	static Class loadClass(String name) {
		try {
		   return Class.forName(name);
		}catch (ClassNotFoundException e) {
		   throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Set lazily by createEncryptFile to this class and used there as the lock.
	 */
	static Class ownerClass;
	
	
	/**
	 * Key for header encryption when Algorithm is "AES", and for decrypting authInfo in decrypt
	 * and decryptInputStream; it is assigned in the static block below.
	 */
	private static byte[] defaultAesKey = null;
	
	static{
		// 헤더 암호화용 키 (placeholder)
		defaultAesKey = new byte[16];
	}
}

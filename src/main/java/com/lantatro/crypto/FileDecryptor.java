/*
 * Decrypts a protected document file. createDecryptFile checks the 10-byte leading marker and the
 * header length, then obtains the document key through the inherited getDocuEncKey. It passes the
 * body offset to decryptBody, which rereads the file in 1024-byte blocks through the Cipher named
 * in the configuration. decryptFileWithLog wraps createDecryptFile and logs the path together with
 * its result code. The result is 0 on success; otherwise it is a negative local code, or the error
 * number carried by a KeyFileException or CryptoException.
 */
package com.lantatro.crypto;

import com.lantatro.crypto3.Cipher;
import com.lantatro.document.EncryptedDocument;
import com.lantatro.keyfile.KeyFileException;
import com.lantatro.util.Config;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class FileDecryptor extends DocumentEncryptor {
	public FileDecryptor() {
		super();
	}


	/**
	 * 파일을 Decrypt 하고 기록을 남기는 함수
	 * @param keyFileName
	 * @param strId
	 * @param srcPath
	 * @return
	 */
	public int decryptFileWithLog(String keyFileName, String strId, String srcPath) {
		int nRet = 0;

		nRet = createDecryptFile(keyFileName, strId, srcPath);
		logger.debug(srcPath + " : " + nRet);

		return nRet;
	}

	/**
	 * 암호화된 Document의 헤더를 확인하고 본문을 Decrypt 하는 함수
	 */
	public int createDecryptFile(String keyFileName, String id, String srcPath) {
		// Every early return closes both streams first, and the finally block clears encFile and
		// closes the source stream on every path.
		EncryptedDocument encFile = null;
		byte[] encKey = null;
		FileInputStream srcFileStream = null;
	
		try {
			File srcFile = new File(srcPath);
	
			if (!srcFile.exists()) {
				logger.debug("CreateDecryptFile.. srcFile is not exit");
				return (-31);
			}
	
			srcFileStream = new FileInputStream(srcFile);
			DataInputStream srcDataStream = new DataInputStream(srcFileStream);
			byte szHead[] = new byte[10];
			int nDocuStartPoint = 0;
	
			// The first 10 bytes must form a marker that util.isEncryptedHeader accepts, or the
			// file is rejected with -36.
			srcDataStream.read(szHead, 0, 10);

			String compareHead = new String(szHead, 0, 10);

			if(!util.isEncryptedHeader(compareHead))
			{
				logger.debug("CreateDecryptFile.. Src file is not encrypted file");
				srcFileStream.close();
				srcDataStream.close();
				return ( -36 );	
			}	
			
			// nDocuStartPoint tracks where the body starts: 10 marker bytes, 4 length bytes, then
			// the header itself, so a 200-byte header puts the body at offset 214.
			nDocuStartPoint += 10;
	
			int nEncFHeadSize = 0;
			int nDecFHeadSize = 0;
			int nTempSize = 0;
			int nResult = 0;
	
			byte[] pEncFHead = new byte[60 * 1024];
			byte[] pDecFHead = new byte[60 * 1024];
			byte[] pEncKey = new byte[16];
	
			byte arrByte4[] = new byte[4];
			util.fillBytes(pEncKey, 0, 16);
	
			logger.debug ("CreateDecryptFile.. Header Size call");
			srcDataStream.read(arrByte4, 0, 4);
			// The header length is stored as a little-endian 4-byte integer directly after the
			// marker.
			nEncFHeadSize = util.readLittleEndianInt(arrByte4, 0);
			nDocuStartPoint += 4;
	
			// A length of zero or less, or one above the 61440-byte (60 * 1024) header buffer,
			// returns -33 before any header bytes are read.
			if (nEncFHeadSize <= 0) {
				logger.debug ("EncryptedHeadSize is <= 0");
				srcFileStream.close();
				srcDataStream.close();
				return ( -33 );
			} else if (nEncFHeadSize > pEncFHead.length) {
				logger.debug ("EncryptedHeadSize is > " + pEncFHead.length);
				srcFileStream.close();
				srcDataStream.close();
				return ( -33 );
			} else {
				srcDataStream.read(pEncFHead, 0, nEncFHeadSize);
				nDocuStartPoint += nEncFHeadSize;

				logger.debug ("EncryptedHeadSize is > 0");
	
				// The document object and the key are built only after the header checks pass.
				// decryptBody reopens the file by path, so the stream opened here serves only the
				// header.
				encFile =  new EncryptedDocument(srcPath) ;
		
				encKey = getDocuEncKey(keyFileName, id, encFile);
				if ( ( nResult = decryptBody(srcPath, nDocuStartPoint, encKey) ) != 0) {
					logger.debug("DecryptFile Call fail...");
					srcFileStream.close();
					srcDataStream.close();
					return nResult;
				}
	
				logger.debug ("DecryptFile Call success...");
				srcFileStream.close();
				srcDataStream.close();
			}
	
		} catch (KeyFileException e) {
			// KeyFileException and CryptoException pass their own codes back as the result; any
			// other exception maps to -61.
			logger.logException(e);
			return e.getErrorCode();
		} catch (CryptoException	e) {
			logger.logException(e);
			return e.getErrorNo();
		} catch (Exception e) {
			logger.debug("CreateDecryptFile Exception error");
			System.out.println("Exception error : " + e);
			logger.logException(e);
			return ( -61 );
		} finally {
			if ( encFile != null )
			{
				encFile.clear() ;
				encFile = null ;
			}
			try {
				if (srcFileStream != null)
					srcFileStream.close();
			} catch (Exception e) {
			}
		}
	
		logger.debug("CreateDecryptFile success...");
		return 0;
	}
	
	/**
	 * Seeks to the body offset and decrypts through to the end of the file, returning 0, or -61
	 * for any exception, including a file that cannot be opened.
	 */
	private int decryptBody(String srcPath, int nDocuStartPoint, byte[] pEncKey) {
		int nSrcFileSize = 0;
		int nIndexMem = 0;
		RandomAccessFile srcRandomStream = null;
	
		try {
			File srcFile = new File(srcPath);
			srcRandomStream = new RandomAccessFile(srcPath, "r");
			byte input[] = new byte[1024];
			byte output[] = null;
			byte[] pKey = new byte[16];
			int nResult = 0;
			int nRead = 0;
			int nWrite = 0;
			int nRetBlockDecrypt = 0;
			int nDecryptSize = 0;
	
			nSrcFileSize = (int) srcFile.length();
			logger.debug ("DecryptFile... nSrcFileSize : " + nSrcFileSize + "" );
	
			// pDecMem is sized to the whole file length, which is at least the length of the body
			// decrypted into it.
			byte[] pDecMem = new byte[nSrcFileSize];
	
			util.copyChecked(pKey, pEncKey, 16);
	
			// The cipher name comes from the Algorithm configuration entry and defaults to AES;
			// the cipher is keyed with the document key.
			Cipher cipher = Cipher.getInstance(Config.getInstance().getString("Algorithm", "AES"));
			cipher.init(1, pEncKey);
	
			srcRandomStream.seek(nDocuStartPoint);
	
			util.fillBytes(input, 0, 1024);
			byte szFrontDecryptBuffer[] = new byte[1024];
	
			// Only full 1024-byte reads stay in the loop. Each decrypted block is also kept in
			// szFrontDecryptBuffer, so the last full block is still at hand if the tail turns out
			// to be a padding record. A short read, or -1 at end of file, ends the loop.
			while ((nRead = srcRandomStream.read(input, 0, 1024)) == 1024) {
				output = cipher.update(input);
				util.copyChecked(szFrontDecryptBuffer,output,1024);
	
				util.copyBytes(output, 1024, pDecMem, nIndexMem);
				util.clearBytes(input, 1024);
				util.clearBytes(output, 1024);
	
				nIndexMem += 1024;
			}
	
			// When the body length is an exact multiple of 1024, the last read returns -1, so
			// doFinal is never called and nothing is trimmed.
			if (nRead > 0) {
				int k = 3;
	
				output = new byte[1024];
				nDecryptSize = cipher.doFinal(input, 0, nRead, output, 0);
				int nPadBlockSize = 0;
				byte[] arPadBlockSize = new byte[4];
				int i1 = 0;
				String strCompareData = new String(output, 0, "SCDSZP".length());
	
				// A tail that decrypts to exactly 15 bytes starting with SCDSZP is a padding
				// record. The little-endian int after the 6-byte marker says how many bytes to
				// drop from the previous full block. For example, a pad size of 100 rewinds
				// nIndexMem by 1024 and rewrites only the first 924 bytes of that block.
				if(nDecryptSize == 0x0f && "SCDSZP".compareTo(strCompareData) == 0) {
					logger.debug("nDecryptSize == 15");
	
					nPadBlockSize = util.readLittleEndianInt(output,"SCDSZP".length());
	
					nIndexMem -= 1024;
					util.copyRange(szFrontDecryptBuffer,0,1024-nPadBlockSize,pDecMem,nIndexMem);
					nIndexMem = nIndexMem + 1024 - nPadBlockSize;
				} else {
					// Otherwise the doFinal output is ordinary data and is appended in full.
					logger.debug("nDecryptSize not 15 or  15and=>No pad");
	
					util.copyRange(output, 0, nDecryptSize, pDecMem, nIndexMem);
					nIndexMem += nDecryptSize;
					logger.debug ("DecryptFile else... nIndexMem : " + nIndexMem );
				}
			} 
			else
			{
				logger.debug("DecryptFile... 1024 while loop Data is 0");
			}
	
			srcRandomStream.close();
		} catch (Exception e) {
			logger.debug ("DecryptFile...Exception error : " + e );
			logger.logException(e);
			return ( -61 );
		} finally {
			try {
				if (srcRandomStream != null)
					srcRandomStream.close();
			} catch (Exception e) {
			}
		}
	
		return 0;
	}
}

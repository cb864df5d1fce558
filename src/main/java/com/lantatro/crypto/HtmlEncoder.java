/*
 * Embeds encrypted text in HTML. createEncHtml encrypts the source string with a DocumentEncryptor
 * and Base64-encodes the result. It then appends that text to the intro text, between fixed start
 * and end markers inside a hidden DIV. Failures come back as numeric strings rather than as
 * exceptions.
 */
package com.lantatro.crypto;

import com.lantatro.crypto3.Base64Codec;
import com.lantatro.util.Logger;

public class HtmlEncoder {
	DocumentEncryptor crypto = new DocumentEncryptor();
	ByteUtil bufferOps = ByteUtil.getInstance();
	Base64Codec encoder = new Base64Codec();
	Logger logger = Logger.getInstance();
	
	/**
	 * srcStream을 암호화하여 Base64로 인코딩한 뒤, 숨겨진 DIV 안에 넣어 introStream 뒤에 붙여 반환하는 함수
	 * @param keyFileName
	 * @param id
	 * @param srcStream
	 * @param introStream
	 * @return
	 */
	public String createEncHtml(String keyFileName, String id, String srcStream, String introStream) {
		int nSrcStreamLen = 0;
		int nIntroSreamLen = 0;
		String idName = "Server";
		int nOption = 0;
		int nRetSCEncMemory = 0;
	
		logger.debug("\r\nCreateEncHTML start Ver.20040331");
		String outStream;
	
		try {
			byte[] szsrcStream = srcStream.getBytes();
			byte[] szintroStream = introStream.getBytes();
			nSrcStreamLen = szsrcStream.length;
			nIntroSreamLen = szintroStream.length;
	
			// The output buffer is the source length plus 1000 bytes, and encryptMemory returns
			// how many of them it filled, or 3001 for a key file name it refuses.
			byte[] szdstStream = new byte[nSrcStreamLen + 1000];
			bufferOps.fillBytes(szdstStream, 0, nSrcStreamLen + 1000);
			nRetSCEncMemory = crypto.encryptMemory(keyFileName, id, idName, szsrcStream, szdstStream);
			// That refusal is reported to the caller as the text "3001" in place of HTML.
			if (nRetSCEncMemory == 3001) {
				return String.valueOf(nRetSCEncMemory);
			}
	
			int nEncEncodeSize = 0;
			// Only the nRetSCEncMemory bytes that encryptMemory filled are encoded, not the spare
			// tail of the buffer.
			char[] EncodeData = Base64Codec.encode(szdstStream, 0, nRetSCEncMemory);
			nEncEncodeSize = EncodeData.length;
			String strEncEncodData = new String(EncodeData);
			byte[] szEncEncodeData = strEncEncodData.getBytes();
	
			String SCSADDITIONALHEADER = "$SCWSA0001$swsmanstart$";
			String SCSADDITIONALTAIL = "$swsmanend$";
			String DivTagHeader = "<DIV style=\"visibility:hidden\">";
			String DivTagTail = "</DIV>";
	
			byte[] szAddHeader = SCSADDITIONALHEADER.getBytes();
			byte[] szAddTail = SCSADDITIONALTAIL.getBytes();
			byte[] szDivHeader = DivTagHeader.getBytes();
			byte[] szDivTail = DivTagTail.getBytes();
	
			// Marker lengths come from String.length, which equals their byte counts because they
			// are ASCII. The intro uses its encoded byte count instead.
			int nAddHeadLen = SCSADDITIONALHEADER.length();
			int nAddTailLen = SCSADDITIONALTAIL.length();
			int nDivTagHeadLen = DivTagHeader.length();
			int nDivTagTailLen = DivTagTail.length();
	
			int nCurrptr = 0;
			// Example: a 100-byte intro and 64 Base64 characters give 100 + 31 + 23 + 64 + 11 + 6
			// = 235 bytes.
			int nOutStreamLen = nIntroSreamLen + nDivTagHeadLen + nAddHeadLen
					+ nEncEncodeSize + nAddTailLen + nDivTagTailLen;
	
			// The buffer has one spare zeroed byte. The String below is built only from the first
			// nOutStreamLen bytes, which is exactly where nCurrptr ends after the last copy.
			byte[] szEncryptedStream = new byte[nOutStreamLen + 1];
			bufferOps.clearBytes(szEncryptedStream, nOutStreamLen + 1);
			bufferOps.copyBytes(szintroStream, nIntroSreamLen, szEncryptedStream, nCurrptr);
			nCurrptr += nIntroSreamLen;
			bufferOps.copyBytes(szDivHeader, nDivTagHeadLen, szEncryptedStream, nCurrptr);
			nCurrptr += nDivTagHeadLen;
			bufferOps.copyBytes(szAddHeader, nAddHeadLen, szEncryptedStream, nCurrptr);
			nCurrptr += nAddHeadLen;
			bufferOps.copyBytes(szEncEncodeData, nEncEncodeSize, szEncryptedStream, nCurrptr);
			nCurrptr += nEncEncodeSize;
			bufferOps.copyBytes(szAddTail, nAddTailLen, szEncryptedStream, nCurrptr);
			nCurrptr += nAddTailLen;
			bufferOps.copyBytes(szDivTail, nDivTagTailLen, szEncryptedStream, nCurrptr);
			nCurrptr += nDivTagTailLen;
	
			outStream = new String(szEncryptedStream, 0, nOutStreamLen);
		} catch (Exception e) {
			// Any exception, such as one from a null source or intro string, yields the string
			// "-61".
			logger.debug("CreateEncHTML Exception error : " + e);
			logger.logException(e);
			String str = String.valueOf(-61);
			return str;
		}
	
		logger.debug("CreateEncHTML success");
		return outStream;
	}
}

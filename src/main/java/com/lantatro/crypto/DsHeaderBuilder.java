/*
 * Serializes document-protection metadata into a capsule-based binary header. Each private
 * *ToBytes builder writes a 4-byte capsule-count placeholder, appends id-tagged capsules through
 * the appendCapsule family, then patches the real count into the first four bytes. The three
 * header builders hash the serialized server-info section together with the master key and store
 * that hash in the master key holder before serializing it. Each section is then wrapped twice
 * with size prefixes, and the whole header is padded to a multiple of 16 bytes. Values from the
 * setters and from supportFlag, sourcePath and includeFlag are read during serialization, so they
 * must be set before a header is built.
 */
package com.lantatro.crypto;

import com.lantatro.crypto3.HashException;
import com.lantatro.crypto3.MessageDigest;
import com.lantatro.util.Config;
import com.lantatro.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * DsHeaderBuilder 헤더를 구성하는 데 필요한 데이터를 처리한다.
 */
public class DsHeaderBuilder {
	CryptoUtil cryptoUtil = new CryptoUtil();
	CryptoMarker cryptoMarker = new CryptoMarker();
	CryptoConstants cryptoConstants = new CryptoConstants();
	/**
	 * Shared ByteUtil singleton; every int-to-bytes conversion, buffer copy and clear in this
	 * class goes through it, so the byte layout of all capsules depends on its conversions.
	 */
	ByteUtil byteUtil = ByteUtil.getInstance();
	Logger logger = Logger.getInstance();

	/**
	 * A nonzero supportFlag makes serverInfoToBytes add capsule 5011, whose value is derived from
	 * sourcePath.
	 */
	int supportFlag = 0;
	/**
	 * Read only when supportFlag is nonzero. Its extension check chooses the one-byte value of
	 * capsule 5011; with supportFlag at 0 this path is never looked at.
	 */
	String sourcePath = new String();

	// server Info 추가 --------------------------------------
	private String systemName = new String();

	/**
	 * Together with systemName, docuGrade and customInfo, written by serverInfoToBytes as capsules
	 * 5006, 5015, 5016 and 5017 from the platform default charset bytes, which appendCapsuleBytes
	 * then converts to AnsiCharset.
	 */
	private String docuKind = new String();

	private String docuGrade = new String();

	private String customInfo = new String();

	// server Info 추가 --------------------------------------

	// MAC 카테고리 정보 추가
	private String macExpireDate = new String();

	/**
	 * Defaults to "0" and is written as capsule 5207 only when macExpireDate is non-empty, so
	 * setting it alone does not change the header.
	 */
	private String destroyOption = "0";

	// MAC 카테고리 정보 추가

	// 추가기능 - 확장자정책
	int includeFlag = 0;

	/**
	 * Package-private, so instances can only be created from within com.lantatro.crypto; every
	 * field starts at its declared default until a setter or direct assignment changes it.
	 */
	DsHeaderBuilder() {
	}

	/** setSystemName(String) 시스템명을 설정한다. */
	public void setSystemName(String strSystemName) {
		systemName = strSystemName;
	}

	/** setDocuKind(String) 문서종류를 설정한다. */
	public void setDocuKind(String strDocuKind) {
		docuKind = strDocuKind;
	}

	/** setDocuGrade(String) 문서등급을 설정한다. */
	public void setDocuGrade(String strDocuGrade) {
		docuGrade = strDocuGrade;
	}

	/** setCustomInfo(String) 사용자 정보 임시 */
	public void setCustomInfo(String strCustom) {
		customInfo = strCustom;
	}

	/** setMacExpireDate(String) MAC에 대한 유효기간을 설정한다. */
	public void setMacExpireDate(String strMacExpireDate) {
		// Leaving this as the empty default makes macInfoToBytes omit both the expiry capsule 5206
		// and the destroy-option capsule 5207.
		macExpireDate = strMacExpireDate;
	}

	/** setDestroyOption(String) MAC 유효기간 경과후 파기옵션을 설정한다. */
	public void setDestroyOption(String strDestroyOption) {
		destroyOption = strDestroyOption;
	}

	/** 파라메터로 받은 Server Info 관련 정보를 별도의 byte[바이트의 배열] 으로 변환한다. */
	private byte[] serverInfoToBytes(ServerInfo sfiInfo) {
		// Capsules are collected in memory and toByteArray gives the exact size at the end, so no
		// length has to be computed before the optional capsules are tried.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bsfiInfo = null;
		int nInSize = 0;
		int nCapsuleCount = 0;

		try {
			// Reserves four bytes for the capsule count, which is only known after every optional
			// capsule has been tried and is patched in at the end. The catch is there because
			// write(byte[]) is declared to throw IOException.
			baos.write(byteUtil.intToBytes(nCapsuleCount));
		} catch (Exception e) { /* Nothing to do */
		}

		// Each section builder starts with capsule 20001, whose int value differs per builder:
		// 1010 here, and 1020, 1030 and 1040 in the master-key, MAC and DAC builders.
		if (appendCapsuleInt(baos, 20001, 1010))
			nCapsuleCount++;

		// Writes exactly 16 bytes. serverTime must be at least 16 long, or
		// ByteArrayOutputStream.write throws IndexOutOfBoundsException, which is not caught.
		if (appendCapsule(baos, 5001, 16, sfiInfo.serverTime))
			nCapsuleCount++;

		// appendCapsuleBytes returns false for a null array, so null server-info fields are left
		// out and not counted; the final count still matches the capsules actually written.
		if (appendCapsuleBytes(baos, 5002, sfiInfo.serverPath))
			nCapsuleCount++;

		if (appendCapsuleBytes(baos, 5003, sfiInfo.writerId))
			nCapsuleCount++;

		if (appendCapsuleBytes(baos, 5004, sfiInfo.writerName))
			nCapsuleCount++;

		if (appendCapsuleBytes(baos, 5012, sfiInfo.serverId))
			nCapsuleCount++;

		if (appendCapsuleBytes(baos, 5013, sfiInfo.serverName))
			nCapsuleCount++;

		if (appendCapsuleBytes(baos, 5006, systemName.getBytes()))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5015, docuKind.getBytes()))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5017, customInfo.getBytes()))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5016, docuGrade.getBytes()))
			nCapsuleCount++;
		// MASKINFO 암호화된 정보 삽입
		if (appendCapsuleString(baos, 5018, sfiInfo.serverPathChars))
			nCapsuleCount++;
		// This and the neighbouring char-array capsules 5018 to 5022 go through
		// appendCapsuleString, which trims and stores UTF-16LE bytes, unlike the byte-array fields
		// above that use the AnsiCharset conversion.
		if (appendCapsuleString(baos, 5019, sfiInfo.writerIdChars))
			nCapsuleCount++;
		if (appendCapsuleString(baos, 5020, sfiInfo.writerNameChars))
			nCapsuleCount++;
		if (appendCapsuleString(baos, 5021, sfiInfo.writerGroupNameChars))
			nCapsuleCount++;
		if (appendCapsuleString(baos, 5022, sfiInfo.serverNameChars))
			nCapsuleCount++;
		
		if (supportFlag != 0) {
			String isSupport = null;

			// An isAllowedExtension result of 0 maps to "1" and any other result to "0"; the
			// capsule payload is that single ASCII digit, sized 1.
			if (byteUtil.isAllowedExtension(sourcePath) == 0)
				isSupport = "1";
			else
				isSupport = "0";

			if (appendCapsule(baos, 5011, 0x01, isSupport.getBytes()))
				nCapsuleCount++;
		}
		// / 추가기능 - 확장자 정책
		if (includeFlag == 1) {
			// Capsule 5008 is written only when includeFlag is exactly 1; any other nonzero value
			// leaves it out just like 0.
			if (appendCapsuleBytes(baos, 5008, sfiInfo.groupHierarchy))
				nCapsuleCount++;
		}

		if (appendCapsuleBytes(baos, 5005, sfiInfo.writerGroupName))
			nCapsuleCount++;

		// / 추가기능 - 엑셀문서 보호정책
		// / ppt, xls문서 읽기 횟수 제한 설정값을 캡슐에 덧붙
		if (sfiInfo.srcFileSize > 0)
			if (appendCapsuleInt(baos, 5010, sfiInfo.srcFileSize))
				nCapsuleCount++;

		if (appendCapsuleBytes(baos, 5009, sfiInfo.createDate))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5007, sfiInfo.createPlaceIp))
			nCapsuleCount++;

		// / 문서 확장자 정보 추가
		if (sfiInfo.algorithm != 0) {
			// A zero algorithm means no capsule 5025 is written.
			if (appendCapsuleByte(baos, 5025, sfiInfo.algorithm))
				nCapsuleCount++;
		}
		// / ---------------------------------

		bsfiInfo = baos.toByteArray();
		// Replaces the zero placeholder with the final count. toByteArray returned a copy, so the
		// patch affects only the returned array, not the stream.
		System.arraycopy(byteUtil.intToBytes(nCapsuleCount), 0, bsfiInfo, 0, 4);
		return bsfiInfo;
	}

	/** 파라메터로 받은 VFI 관련 정보를 별도의 byte[바이트의 배열] 으로 변환한다. */
	private byte[] masterKeyToBytes(MasterKeyHolder vfiInfo) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bvfiInfo = null;
		int nInSize = 0;
		int nCapsuleCount = 0;

		try {
			baos.write(byteUtil.intToBytes(nCapsuleCount));
		} catch (Exception e) { /* Nothing to do */
		}

		if (appendCapsuleInt(baos, 20001, 1020))
			nCapsuleCount++;
		// The key and hash are written with their full array lengths through appendCapsule,
		// bypassing the charset conversion and cStringLength sizing that appendCapsuleBytes
		// applies, so every byte of them is kept.
		if (appendCapsule(baos, 5102, vfiInfo.masterKey.length, vfiInfo.masterKey))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5103, vfiInfo.direction))
			nCapsuleCount++;
		// hashValue is set by the calling header builder's digest step just before this method
		// runs; building this section earlier would serialize whatever hashValue held before.
		if (appendCapsule(baos, 5101, vfiInfo.hashValue.length, vfiInfo.hashValue))
			nCapsuleCount++;

		bvfiInfo = baos.toByteArray();
		System.arraycopy(byteUtil.intToBytes(nCapsuleCount), 0, bvfiInfo, 0, 4);
		return bvfiInfo;
	}

	/**
	 * 파라메터로 받은 MAC 카테고리 관련 정보를 별도의 byte[바이트의 배열] 으로 변환한다.
	 */
	private byte[] macInfoToBytes(MacCategoryInfo macInfo) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bmacInfo = null;
		int nInSize = 0;
		int nCapsuleCount = 0;
		try {
			baos.write(byteUtil.intToBytes(nCapsuleCount));
		} catch (Exception e) { /* Nothing to do */
		}

		if (appendCapsuleInt(baos, 20001, 1030))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5201, macInfo.macCategoryId))
			nCapsuleCount++;
		if (appendCapsule(baos, 5202, macInfo.macCategoryKey.length, macInfo.macCategoryKey))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5203, macInfo.macCategoryName))
			nCapsuleCount++;
		// Expiry and destroy-option capsules are added only for a non-empty macExpireDate;
		// otherwise the section ends with just the id, key, name and the two UTF-16LE capsules.
		if (macExpireDate.compareTo("") != 0) {
			logger.debug("DSAPIEncFileV2AddExpireDate...MacExpireDate is NULL... => MacCount is 4 ... not Write Info MacExpireDate and DestroyOption ... ");
			byte[] szMacExpireDate = new byte[32];
			szMacExpireDate = macExpireDate.getBytes();
			// The date length is what findNullTerminator returns with 8 passed as its limit, and
			// the option below uses a limit of 1, so only that prefix of each string is written.
			nInSize = byteUtil.findNullTerminator(szMacExpireDate, 8);
			if (appendCapsule(baos, 5206, nInSize, szMacExpireDate))
				nCapsuleCount++;
			byte[] szDestroyOption = new byte[32];
			szDestroyOption = destroyOption.getBytes();
			nInSize = byteUtil.findNullTerminator(szDestroyOption, 1);
			if (appendCapsule(baos, 5207, nInSize, szDestroyOption))
				nCapsuleCount++;
		}
		if (appendCapsuleString(baos, 5208, macInfo.macCategoryIdW))
			nCapsuleCount++;

		if (appendCapsuleString(baos, 5209, macInfo.macCategoryNameW))
			nCapsuleCount++;

		bmacInfo = baos.toByteArray();
		System.arraycopy(byteUtil.intToBytes(nCapsuleCount), 0, bmacInfo, 0, 4);
		return bmacInfo;
	}

	/** 파라메터로 받은 DAC 관련 정보를 별도의 바이트 배열로 변환한다. */
	private byte[] userDacInfoToBytes(FileInfo userDACInfo) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bDacInfo = null;
		int nInSize = 0;
		int nCapsuleCount = 0;
		try {
			baos.write(byteUtil.intToBytes(nCapsuleCount));
		} catch (Exception e) { /* Nothing to do */
		}
		if (appendCapsuleInt(baos, 20001, 1040))
			nCapsuleCount++;
		// The authByte fields each become a one-byte capsule, while readNumLimit and printNumLimit
		// go into capsules 5306 and 5311 as four-byte ints.
		if (appendCapsuleByte(baos, 5301, userDACInfo.authByte0))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5302, userDACInfo.docId))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5303, userDACInfo.docName))
			nCapsuleCount++;
		if (appendCapsule(baos, 5304, userDACInfo.encDocuKey.length, userDACInfo.encDocuKey))
			nCapsuleCount++;
		if (appendCapsuleByte(baos, 5305, userDACInfo.authByte1))
			nCapsuleCount++;
		if (appendCapsuleInt(baos, 5306, userDACInfo.readNumLimit))
			nCapsuleCount++;
		if (appendCapsuleByte(baos, 5307, userDACInfo.authByte2))
			nCapsuleCount++;
		if (appendCapsuleByte(baos, 5308, userDACInfo.authByte3))
			nCapsuleCount++;
		if (appendCapsuleByte(baos, 5309, userDACInfo.authByte4))
			nCapsuleCount++;
		if (appendCapsuleByte(baos, 5310, userDACInfo.authByte5))
			nCapsuleCount++;
		if (appendCapsuleInt(baos, 5311, userDACInfo.printNumLimit))
			nCapsuleCount++;
		if (appendCapsuleByte(baos, 5312, userDACInfo.authByte6))
			nCapsuleCount++;

		// DAC Expire Date -----------------------------------------------------------------
		if (appendCapsuleBytes(baos, 5313, userDACInfo.expireDate.getBytes()))
			nCapsuleCount++;
		// DAC Expire Date -----------------------------------------------------------------

		if (appendCapsuleByte(baos, 5314, userDACInfo.authByte7))
			nCapsuleCount++;
		if (appendCapsuleByte(baos, 5315, userDACInfo.authByte8))
			nCapsuleCount++;

		// MULTI DRM 추가
		if (appendCapsuleString(baos, 5317, userDACInfo.docIdW))
			nCapsuleCount++;
		if (appendCapsuleString(baos, 5316, userDACInfo.docNameW))
			nCapsuleCount++;

		// 확장된 DAC

		if (userDACInfo.hasServerId()) {
			// These four capsules are written only when hasServerId() is true, so entries without
			// it produce a shorter DAC record with a smaller capsule count.
			if (appendCapsuleBytes(baos, 5327, userDACInfo.serverId))
				nCapsuleCount++;
			if (appendCapsuleBytes(baos, 5328, userDACInfo.serverName))
				nCapsuleCount++;
			if (appendCapsuleString(baos, 5329, userDACInfo.serverNameW))
				nCapsuleCount++;
			if (appendCapsuleBytes(baos, 5330, userDACInfo.encMasterKey))
				nCapsuleCount++;
		}
		bDacInfo = baos.toByteArray();
		System.arraycopy(byteUtil.intToBytes(nCapsuleCount), 0, bDacInfo, 0, 4);
		return bDacInfo;
	}

	/**	 DsFileHeader 를 바이트 배열 형태로 생성한다. */
	public byte[] createDsHeadInfo(CryptoContext headInfo) throws CryptoException {

		logger.debug("CreateDsHeadInfo()");

		int nInSize = 0;
		int nOutSize = 0;
		int nCount = 0;
		int nMemSp = 0;
		int nHeadDataCount = 0;
		int nHeadSp = 0;
		int nEndianValue = 0;
		byte[] bIntArray = null;
		byte[] bOutData = null;
		// bInInfo and bOutInfo are reused for every section and bTempHead collects all three
		// wrapped sections, so the whole header before its leading section count has to fit in
		// 2048 bytes.
		byte[] bInInfo = new byte[2048];
		byte[] bOutInfo = new byte[2048];
		byte[] bTempHead = new byte[2048];

		// / SERVERINFO
		nCount++;
		// Section order is fixed: server info, master key, MAC category. The server-info bytes
		// built here are also the first input of the digest below.
		bOutData = serverInfoToBytes(headInfo.serverInfo);
		nOutSize = bOutData.length;
		if (nOutSize <= 0)
			throw new CryptoException(-12);

		MessageDigest has160 = null;
		byte _hash[] = null;

		try {

			// A configured Algorithm of ARIA selects the CMVP digest instance; any other value,
			// including the AES default, takes the other getInstance call.
			if (Config.getInstance().getString("Algorithm", "AES").compareTo("ARIA") == 0) {
				has160 = MessageDigest.getInstance("CMVP");
			} else {
				has160 = MessageDigest.getInstance("");
			}

			has160.init(5);

			// The digest covers the serialized server-info section followed by the master key, so
			// any change to a server-info capsule or to this order changes the stored hash.
			has160.update(bOutData, 0, bOutData.length);
			has160.update(headInfo.masterKeyHolder.masterKey, 0, headInfo.masterKeyHolder.masterKey.length);
			_hash = has160.digest();

			// Must happen before masterKeyToBytes, which writes this hash as capsule 5101 of the
			// next section.
			headInfo.masterKeyHolder.setHashValue(_hash);

		}

		catch (HashException e1) {
			// A digest failure is reported as CryptoException 4010, separate from the -12 used for
			// every serialization failure in this method.
			throw new CryptoException(4010);
		}

		// size of data

		nEndianValue = nCount;
		// Inner framing of a section is [count 1][payload size][payload]. For a 200-byte
		// server-info section nMemSp ends at 208.
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutData, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;
		nCount = 0;
		nOutSize = 0;

		/*--------------encodeHeaderCapsule------------------*/
		nInSize = nMemSp;

		// encodeCapsule adds a [0][size] prefix, so the 208 bytes of the running example become
		// 216 bytes in bOutInfo.
		nOutSize = encodeCapsule(0, nInSize, bInInfo, bOutInfo);
		if (nOutSize <= 0)
			throw new CryptoException(-12);
		/*--------------------------------------------------*/

		nMemSp = 0;
		nCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		// The encoded capsule is framed again with count 1 and its size, adding 8 more bytes: 224
		// in the running example.
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfo, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;

		nInSize = nMemSp;

		nEndianValue = nInSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		// In bTempHead each section is stored as [length][bytes]. This first section goes at
		// offset 0; with 224 bytes nHeadSp reaches 228, where the master-key section starts.
		byteUtil.copyBytes(bIntArray, 4, bTempHead, 0);
		nHeadSp += 4;

		byteUtil.copyBytes(bInInfo, nInSize, bTempHead, nHeadSp);
		nHeadSp += nInSize;

		nHeadDataCount++;

		// / //////////////// masterKey INFO ////////////////////////

		byteUtil.clearBytes(bInInfo, bInInfo.length);
		byteUtil.clearBytes(bOutInfo, bOutInfo.length);

		nInSize = 0;
		nOutSize = 0;
		nMemSp = 0;
		nCount = 0;

		nCount++;

		// The master-key section repeats the same three framing steps as the server-info section;
		// only the source bytes differ.
		bOutData = masterKeyToBytes(headInfo.masterKeyHolder);
		nOutSize = bOutData.length;
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutData, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;

		/*--------------encodeHeaderCapsule------------------*/
		nInSize = nMemSp;

		nOutSize = encodeCapsule(0, nInSize, bInInfo, bOutInfo);
		if (nOutSize <= 0)
			throw new CryptoException(-12);
		/*--------------------------------------------------*/

		nMemSp = 0;
		nCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfo, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;

		nInSize = nMemSp;

		nEndianValue = nInSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		// Appends at nHeadSp, right after the previous section's length and bytes, so sections sit
		// back to back with no gaps.
		byteUtil.copyBytes(bIntArray, 4, bTempHead, nHeadSp);
		nHeadSp += 4;

		byteUtil.copyBytes(bInInfo, nInSize, bTempHead, nHeadSp);
		nHeadSp += nInSize;

		nHeadDataCount++;

		// /----------------- MAC Category Info ------------

		byteUtil.clearBytes(bInInfo, bInInfo.length);
		byteUtil.clearBytes(bOutInfo, bOutInfo.length);

		nInSize = 0;
		nOutSize = 0;
		nMemSp = 0;
		nCount = 0;

		nCount++;

		// The MAC category section is built from headInfo.macCategoryInfo.
		bOutData = macInfoToBytes(headInfo.macCategoryInfo);
		// The MAC section is framed like the two before it and becomes the third [length][bytes]
		// entry in bTempHead.
		nOutSize = bOutData.length;
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutData, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;

		/*--------------encodeHeaderCapsule------------------*/
		nInSize = nMemSp;

		nOutSize = encodeCapsule(0, nInSize, bInInfo, bOutInfo);
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		/*--------------------------------------------------*/

		nMemSp = 0;
		nCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfo, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;

		nInSize = nMemSp;
		nEndianValue = nInSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bTempHead, nHeadSp);
		nHeadSp += 4;

		byteUtil.copyBytes(bInInfo, nInSize, bTempHead, nHeadSp);
		nHeadSp += nInSize;

		nHeadDataCount++;

		// //////////////////////////////////////
		// Last Head Data --> add
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The header begins with the section count, 3 here after the three nHeadDataCount
		// increments, followed by the collected sections.
		bIntArray = byteUtil.intToBytes(nHeadDataCount);
		baos.write(bIntArray, 0, bIntArray.length);
		baos.write(bTempHead, 0, nHeadSp);

		// / 전체 사이즈를 Boundary Align
		int padHeadSize = (16 - (baos.size() % 16));
		// padHeadSize is 16 minus the remainder, so a size already divisible by 16 gives 16 and no
		// padding. Example: 693 bytes leaves remainder 5, so 11 zero bytes are added to reach 704.
		if (padHeadSize < 16) {
			byte[] padHeadBuf = new byte[padHeadSize];
			baos.write(padHeadBuf, 0, padHeadBuf.length);
		}
		// / ---------------------
		logger.debug("CreateDsHeadInfo() sucess");
		return baos.toByteArray();
	}

	/** data 부분을 인코딩한다. */
	private int encodeCapsule(int nID, int nInDataSize, byte[] bInData, byte[] bOutData) {

		// A negative size returns 0, which every caller treats as failure and turns into
		// CryptoException -12.
		if (nInDataSize < 0) {
			return 0;
		}
		byte[] bIntArray = new byte[4]; // / for Endian conv
		int nOffset = 0;
		int nEndianValue = 0;

		nEndianValue = nID;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bOutData, nOffset);
		nOffset += 4;

		nEndianValue = nInDataSize;
		bIntArray = byteUtil.intToBytes(nInDataSize);
		byteUtil.copyBytes(bIntArray, 4, bOutData, nOffset);
		nOffset += 4;

		// Output is [nID][size][data] and the return is 8 plus the size, so 100 input bytes give
		// 108; bOutData must have room for that many bytes.
		byteUtil.copyBytes(bInData, nInDataSize, bOutData, nOffset);
		nOffset += nInDataSize;

		return nOffset;
	}

	/*****************************************************************************
	 *Function : buildHeaderBlock()
	 *Description : 사용자 정보 및 바디 정보 생성
	 *Input : ServiceHolder - 블록 데이터 암호화시 필요한 정보를 가진 구조체
	 *Output : none
	 *Return : body (byte[])  
	 ******************************************************************************/
	byte[] buildHeaderBlock(ServiceHolder headInfo, Hashtable userDACInfoList) throws CryptoException {
		int nInSize = 0;
		int nOutSize = 0;
		int nCount = 0;
		int nMemSp = 0;
		int nHeadDataCount = 0;
		int nHeadSp = 0;
		int nEndianValue = 0;

		// Every DAC buffer and bTempHead grow by 1024 bytes per table entry: with 2 entries
		// bTempHead is 3584 bytes and each DAC buffer 3072.
		int dacCount = userDACInfoList.size();
		byte[] bIntArray = null;
		byte[] bOutData = null;
		byte[] bInInfo = new byte[2048];
		byte[] bOutInfo = new byte[2048];
		byte[] bTempHead = new byte[1536 + (1024 * dacCount)];

		// / SERVERINFO
		nCount++;
		// The server-info and master-key sections are built with the same steps as in
		// createDsHeadInfo, including the hash being stored before the master-key section is
		// serialized.
		bOutData = serverInfoToBytes(headInfo.serverInfo);
		nOutSize = bOutData.length;

		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		MessageDigest has160 = null;
		byte _hash[] = null;

		try {
			if (Config.getInstance().getString("Algorithm", "AES").compareTo("ARIA") == 0) {
				has160 = MessageDigest.getInstance("CMVP");
			} else {
				has160 = MessageDigest.getInstance("");
			}

			has160.init(5);

			has160.update(bOutData, 0, bOutData.length);
			has160.update(headInfo.masterKeyHolder.masterKey, 0, headInfo.masterKeyHolder.masterKey.length);
			_hash = has160.digest();

			// As in createDsHeadInfo, masterKeyToBytes below serializes this hash as capsule 5101.
			headInfo.masterKeyHolder.setHashValue(_hash);
		}

		catch (HashException e1) {
			throw new CryptoException(4010);
		}

		// size of data
		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutData, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;
		nCount = 0;
		nOutSize = 0;

		/*--------------encodeHeaderCapsule------------------*/
		nInSize = nMemSp;

		nOutSize = encodeCapsule(0, nInSize, bInInfo, bOutInfo);
		if (nOutSize <= 0)
			throw new CryptoException(-12);

		/*--------------------------------------------------*/
		nMemSp = 0;
		nCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfo, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;
		nInSize = nMemSp;

		nEndianValue = nInSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bTempHead, 0);
		nHeadSp += 4;

		byteUtil.copyBytes(bInInfo, nInSize, bTempHead, nHeadSp);
		nHeadSp += nInSize;

		nHeadDataCount++;

		// / //////////////// masterKey INFO ////////////////////////

		byteUtil.clearBytes(bInInfo, bInInfo.length);
		byteUtil.clearBytes(bOutInfo, bOutInfo.length);

		nInSize = 0;
		nOutSize = 0;
		nMemSp = 0;
		nCount = 0;
		nCount++;

		bOutData = masterKeyToBytes(headInfo.masterKeyHolder);
		nOutSize = bOutData.length;
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutData, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;

		/*--------------encodeHeaderCapsule------------------*/
		nInSize = nMemSp;

		nOutSize = encodeCapsule(0, nInSize, bInInfo, bOutInfo);
		if (nOutSize <= 0)
			throw new CryptoException(-12);

		/*--------------------------------------------------*/

		nMemSp = 0;
		nCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfo, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;
		nInSize = nMemSp;

		nEndianValue = nInSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bTempHead, nHeadSp);
		nHeadSp += 4;

		byteUtil.copyBytes(bInInfo, nInSize, bTempHead, nHeadSp);
		nHeadSp += nInSize;

		nHeadDataCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);
		byteUtil.clearBytes(bOutInfo, bOutInfo.length);

		// / DAC Info

		int nProductId = 1;
		// Unlike the other sections, the DAC block is [entry count] followed by a [size][record]
		// pair per entry, encoded once and then framed with product id 1 instead of a count.
		byte[] bInInfoDacData = new byte[1024 + (1024 * dacCount)];
		byte[] bOutInfoDacData = new byte[1024 + (1024 * dacCount)];
		byte[] bInInfoDAC = new byte[1024 + (1024 * dacCount)];
		byte[] bOutInfoDAC = new byte[1024 + (1024 * dacCount)];
		byte[] bProductDAC = new byte[1024 + (1024 * dacCount)];

		int nDacsp = 0;

		nMemSp = 0;
		// The entry count is taken from the table size before the loop, so it matches the number
		// of records the loop appends.
		bIntArray = byteUtil.intToBytes(dacCount);
		byteUtil.copyBytes(bIntArray, 4, bInInfoDacData, nMemSp);
		nMemSp += 4;

		FileInfo userDACInfo = null;

		// Entries follow the Hashtable's enumeration order, which is not guaranteed to match
		// insertion order, and each record gets its own four-byte length prefix.
		for (Enumeration enums = userDACInfoList.elements(); enums.hasMoreElements();) {
			userDACInfo = (FileInfo) enums.nextElement();
			nInSize = 0;

			nInSize = 0;
			nOutSize = 0;

			bOutData = userDacInfoToBytes(userDACInfo);
			nOutSize = bOutData.length;

			if (nOutSize <= 0) {
				throw new CryptoException(-12);
			}

			bIntArray = byteUtil.intToBytes(nOutSize);
			byteUtil.copyBytes(bIntArray, 4, bInInfoDacData, nMemSp);
			nMemSp += 4;

			byteUtil.copyBytes(bOutData, nOutSize, bInInfoDacData, nMemSp);
			nMemSp += nOutSize;
		}

		nInSize = nMemSp;

		// One encodeCapsule covers all DAC records together, whereas the server and master-key
		// sections are each encoded separately.
		nOutSize = encodeCapsule(0, nInSize, bInInfoDacData, bOutInfoDacData);
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		nMemSp = 0;
		// The product frame is [1][encoded size][encoded bytes]; nMemSp then holds its full
		// length, which becomes the section's length prefix in bTempHead.
		bIntArray = byteUtil.intToBytes(nProductId);
		byteUtil.copyBytes(bIntArray, 4, bProductDAC, nMemSp);
		nMemSp += 4;

		bIntArray = byteUtil.intToBytes(nOutSize);
		byteUtil.copyBytes(bIntArray, 4, bProductDAC, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfoDacData, nOutSize, bProductDAC, nMemSp);
		nMemSp += nOutSize;

		bIntArray = byteUtil.intToBytes(nMemSp);
		byteUtil.copyBytes(bIntArray, 4, bTempHead, nHeadSp);
		nHeadSp += 4;

		byteUtil.copyBytes(bProductDAC, nMemSp, bTempHead, nHeadSp);
		nHeadSp += nMemSp;

		nHeadDataCount++;
		// ////////////////////////////////////////////////////
		// / Last Head Data --> add
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Three sections here as well: server info, master key and the DAC block.
		bIntArray = byteUtil.intToBytes(nHeadDataCount);
		baos.write(bIntArray, 0, bIntArray.length);
		baos.write(bTempHead, 0, nHeadSp);

		// / 전체 사이즈를 Boundary Align
		int padHeadSize = (16 - (baos.size() % 16));
		// Same 16-byte alignment as createDsHeadInfo: a 1000-byte header has remainder 8, gets 8
		// zero bytes and ends at 1008.
		if (padHeadSize < 16) {
			byte[] padHeadBuf = new byte[padHeadSize];
			baos.write(padHeadBuf, 0, padHeadBuf.length);
		}

		return baos.toByteArray();
	}

	/********************************************************************************
	 * Function : CreateHeaderDocuGrade
	 * Description : 문서등급 사용자 권한 정보 추가 Input : service 정보 docuGrade 등급 정보
	 * userDAC 등록 문서정보 이전의 사용자 정보 Output : none Return : body(byte[])
	 ********************************************************************************/
	public byte[] createHeaderDocuGrade(ServiceHolder headInfo, HeaderBuffers docuGradeHeaderDacInfo, int nCountDacInfo, Hashtable userDACInfoList) throws CryptoException {
		logger.debug("CreateHeaderDocuGrade()");

		int nInSize = 0;
    	int nOutSize = 0;
    	int nCount = 0;
    	int nMemSp = 0;
    	int nHeadDataCount = 0;
    	int nHeadSp = 0;
    	int nEndianValue = 0;

		int dacCount = userDACInfoList.size();
		byte[] bIntArray = null;
		byte[] bOutData = null;
		byte[] bInInfo = new byte[2048];
		byte[] bOutInfo = new byte[2048];
		// Sized for both the table entries and the nCountDacInfo grade entries: with 1 grade entry
		// and 2 table entries bTempHead is 1536 + 3072 = 4608 bytes.
		byte[] bTempHead = new byte[1536 + (1024 * (nCountDacInfo + dacCount))];

		byte[] bOutDataX = null;

		// / SERVERINFO
		nCount++;
		// Server-info and master-key sections follow the same steps as buildHeaderBlock, with the
		// hash stored before the master-key section is built.
		bOutDataX = serverInfoToBytes(headInfo.serverInfo);
		nOutSize = bOutDataX.length;
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		MessageDigest has160 = null;
		byte _hash[] = null;

		try {
			if (Config.getInstance().getString("Algorithm", "AES").compareTo("ARIA") == 0) {
				has160 = MessageDigest.getInstance("CMVP");
			} else {
				has160 = MessageDigest.getInstance("");
			}

			has160.init(5);

			has160.update(bOutDataX, 0, bOutDataX.length);
			has160.update(headInfo.masterKeyHolder.masterKey, 0, headInfo.masterKeyHolder.masterKey.length);
			_hash = has160.digest();

			headInfo.masterKeyHolder.setHashValue(_hash);
		}

		catch (HashException e1) {
			throw new CryptoException(4010);
		}

		// size of data
		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutDataX, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;
		nCount = 0;
		nOutSize = 0;

		/*--------------encodeHeaderCapsule------------------*/
		nInSize = nMemSp;

		nOutSize = encodeCapsule(0, nInSize, bInInfo, bOutInfo);
		if (nOutSize <= 0)
			throw new CryptoException(-12);

		/*--------------------------------------------------*/

		nMemSp = 0;
		nCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfo, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;
		nInSize = nMemSp;

		nEndianValue = nInSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bTempHead, 0);
		nHeadSp += 4;

		byteUtil.copyBytes(bInInfo, nInSize, bTempHead, nHeadSp);
		nHeadSp += nInSize;

		nHeadDataCount++;

		// ///////////////// master Info /////////////////////////////////

		byteUtil.clearBytes(bInInfo, bInInfo.length);
		byteUtil.clearBytes(bOutInfo, bOutInfo.length);

		nInSize = 0;
		nOutSize = 0;
		nMemSp = 0;
		nCount = 0;
		nCount++;
		bOutDataX = masterKeyToBytes(headInfo.masterKeyHolder);
		nOutSize = bOutDataX.length;
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}
		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutDataX, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;

		/*--------------encodeHeaderCapsule------------------*/
		nInSize = nMemSp;

		nOutSize = encodeCapsule(0, nInSize, bInInfo, bOutInfo);
		if (nOutSize <= 0)
			throw new CryptoException(-12);

		/*--------------------------------------------------*/

		nMemSp = 0;
		nCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);

		nEndianValue = nCount;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		nEndianValue = nOutSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bInInfo, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfo, nOutSize, bInInfo, nMemSp);
		nMemSp += nOutSize;

		nCount = 0;
		nOutSize = 0;
		nInSize = nMemSp;

		nEndianValue = nInSize;
		bIntArray = byteUtil.intToBytes(nEndianValue);
		byteUtil.copyBytes(bIntArray, 4, bTempHead, nHeadSp);
		nHeadSp += 4;

		byteUtil.copyBytes(bInInfo, nInSize, bTempHead, nHeadSp);
		nHeadSp += nInSize;

		nHeadDataCount++;

		byteUtil.clearBytes(bInInfo, bInInfo.length);
		byteUtil.clearBytes(bOutInfo, bOutInfo.length);

		int nProductId = 1;
		byte[] bInInfoDacData = new byte[1024 + (1024 * (nCountDacInfo + dacCount))];
		byte[] bOutInfoDacData = new byte[1024 + (1024 * (nCountDacInfo + dacCount))];
		byte[] bInInfoDAC = new byte[1024 + (1024 * (nCountDacInfo + dacCount))];
		byte[] bOutInfoDAC = new byte[1024 + (1024 * (nCountDacInfo + dacCount))];
		byte[] bProductDAC = new byte[1024 + (1024 * (nCountDacInfo + dacCount))];

		int nDacsp = 0;

		nMemSp = 0;
		// The written count is the table size plus nCountDacInfo, matching the records appended by
		// the two loops that follow.
		bIntArray = byteUtil.intToBytes((nCountDacInfo + dacCount));
		byteUtil.copyBytes(bIntArray, 4, bInInfoDacData, nMemSp);
		nMemSp += 4;

		FileInfo userDACInfo = null;

		// Table entries are written first, in Hashtable enumeration order, and the grade entries
		// after them.
		for (Enumeration enums = userDACInfoList.elements(); enums.hasMoreElements();) {
			userDACInfo = (FileInfo) enums.nextElement();
			nInSize = 0;

			bOutData = userDacInfoToBytes(userDACInfo);
			nOutSize = bOutData.length;

			if (nOutSize == -74 || nOutSize == -75) {
				throw new CryptoException(nOutSize,"CreateHeaderDocuGrade error... ERROR_INDEXINFO or ERROR_NOT_DEFINE_INDEXINFO");
			}

			if (nOutSize <= 0)
				throw new CryptoException(-12);

			bIntArray = byteUtil.intToBytes(nOutSize);
			byteUtil.copyBytes(bIntArray, 4, bInInfoDacData, nMemSp);
			nMemSp += 4;

			byteUtil.copyBytes(bOutData, nOutSize, bInInfoDacData, nMemSp);
			nMemSp += nOutSize;
		}

		int i = 0;
		for (i = 0; i < nCountDacInfo; i++) {
			nInSize = 0;
			nOutSize = 0;

			// The loop index is passed as buildGradeDacInfo's option argument, so only entry 0
			// uses headerBlockA with option "2"; every later entry uses headerBlockB with option
			// "7".
			bOutData = buildGradeDacInfo(docuGradeHeaderDacInfo, i);
			nOutSize = bOutData.length;

			if (nOutSize == 0) {
				throw new CryptoException(-12);
			}
			bIntArray = byteUtil.intToBytes(nOutSize);
			byteUtil.copyBytes(bIntArray, 4, bInInfoDacData, nMemSp);
			nMemSp += 4;
			byteUtil.copyBytes(bOutData, nOutSize, bInInfoDacData, nMemSp);
			nMemSp += nOutSize;
		}

		nInSize = nMemSp;

		// All table and grade records are encoded together and framed with product id 1, as in
		// buildHeaderBlock.
		nOutSize = encodeCapsule(0, nInSize, bInInfoDacData, bOutInfoDacData);
		if (nOutSize <= 0) {
			throw new CryptoException(-12);
		}

		nMemSp = 0;
		bIntArray = byteUtil.intToBytes(nProductId);
		byteUtil.copyBytes(bIntArray, 4, bProductDAC, nMemSp);
		nMemSp += 4;

		bIntArray = byteUtil.intToBytes(nOutSize);
		byteUtil.copyBytes(bIntArray, 4, bProductDAC, nMemSp);
		nMemSp += 4;

		byteUtil.copyBytes(bOutInfoDacData, nOutSize, bProductDAC, nMemSp);
		nMemSp += nOutSize;

		bIntArray = byteUtil.intToBytes(nMemSp);
		byteUtil.copyBytes(bIntArray, 4, bTempHead, nHeadSp);
		nHeadSp += 4;

		byteUtil.copyBytes(bProductDAC, nMemSp, bTempHead, nHeadSp);
		nHeadSp += nMemSp;

		nHeadDataCount++;
		// ///////////////////////////////////////

		/// Last Head Data --> add
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Three sections: server info, master key and the combined DAC block, followed by the same
		// 16-byte padding.
		bIntArray = byteUtil.intToBytes(nHeadDataCount);
		baos.write(bIntArray, 0, bIntArray.length);
		baos.write(bTempHead, 0, nHeadSp);

		/// 전체 사이즈를 Boundary Align
		int padHeadSize = (16 - (baos.size() % 16));
		if (padHeadSize < 16) {
			byte[] padHeadBuf = new byte[padHeadSize];
			baos.write(padHeadBuf, 0, padHeadBuf.length);
		}
		////////////////////////////////////////////////////

		return baos.toByteArray();
	}
	
	/** IndexInfo 에 따라서 필요한 사용자나 그룹 정보로 변환하여 리턴한다. */
	public int decideEncTarget(byte[] pIndexString, byte[] pGroupPath, byte[] pWillEncData, byte[] pLoginID) {
		// Both strings are cut at the lengths findNullTerminator reports, bounded by each array's
		// length, before any comparison.
		int nIndexStrlen = byteUtil.findNullTerminator(pIndexString, pIndexString.length);
		int nGroupPathStrlen = byteUtil.findNullTerminator(pGroupPath, pGroupPath.length);

		String strIndexString = new String(pIndexString, 0, nIndexStrlen);
		String strGroupPath = new String(pGroupPath, 0, nGroupPathStrlen);

		// Group path tokens are split on ';'. StringTokenizer skips empty tokens, so "A;;B" counts
		// as two tokens.
		StringTokenizer strTokenizer = new StringTokenizer(strGroupPath, ";");
		int nTokenCount = strTokenizer.countTokens();

		// [SECURITYDOMAIN] or [USER_DEFINE] 일때 pIndexString 그 자체가 사용자 Dac 정보이다.
		if ((strIndexString.compareTo("SECURITYDOMAIN") == 0) || (strIndexString.compareTo("USER_DEFINE") == 0)) {
			// For these two exact values the index string's own bytes become the target. Exact
			// matches are tested first, so the SECURITYDOMAIN_ prefix branch only sees longer
			// strings.
			System.arraycopy(pIndexString, 0, pWillEncData, 0, nIndexStrlen);
		}

		// [CUR_USER] 일때 사용자 아이디
		else if (strIndexString.compareTo("CUR_USER") == 0) {
			int nLoginStrlen = byteUtil.findNullTerminator(pLoginID, pLoginID.length);
			// Copies the login id to offset 0 of pWillEncData. Bytes past the copied length keep
			// their previous content, and the array must be at least that long or arraycopy
			// throws.
			System.arraycopy(pLoginID, 0, pWillEncData, 0, nLoginStrlen);
		}

		// [CUR_GROUP] 일때 사용자 현재 그룹 코드
		else if (strIndexString.compareTo("CUR_GROUP") == 0) {
			try {
				// Takes the first group-path token. An empty path makes nextToken throw, which
				// becomes -74.
				String curGroup = strTokenizer.nextToken();
				byte[] curGroupBuf = curGroup.getBytes();
				System.arraycopy(curGroupBuf, 0, pWillEncData, 0, curGroupBuf.length);
			}
			catch (NoSuchElementException e) {
				logger.log("ERROR", "DecideEncTarget FAIL - CUR_GROUP");
				return -74;
			}
		}
		// [CUR_GROUP_x] 일때 사용자 현재 그룹 코드
		else if (strIndexString.indexOf("CUR_GROUP_") == 0) {
			// The suffix after the 10-character "CUR_GROUP_" prefix is a 0-based token index, so
			// for path "A;B;C", CUR_GROUP_1 selects "B". A non-numeric suffix makes parseInt throw
			// NumberFormatException, which is not caught here.
			String _curGroupIndex = strIndexString.substring(10);
			int curGroupIndex = Integer.parseInt(_curGroupIndex);

			for (int i = 0; i < nTokenCount; i++) {
				String strGroupHirachy = strTokenizer.nextToken();
				if (i == curGroupIndex) {
					byte[] szRealGroupID = strGroupHirachy.getBytes();
					System.arraycopy(szRealGroupID, 0, pWillEncData, 0, szRealGroupID.length);
					return 0;
				}
			}
			logger.log("ERROR", "DecideEncTarget FAIL - CUR_GROUP_ Loop for outside");
			// An index at or past the token count, or a negative one, finds no match and returns
			// -74.
			return -74;
		}

		// [SECURITYDOMAIN_x] 일때 해당그룹의 보안도메인 코드
		else if (strIndexString.indexOf("SECURITYDOMAIN_") == 0) {
			// The suffix after the 15-character prefix counts back from the last token, giving a
			// 1-based position of nTokenCount minus x. For "A;B;C", SECURITYDOMAIN_0 gives "C" and
			// SECURITYDOMAIN_2 gives "A".
			String _securityDomainIndex = strIndexString.substring(15);
			int securityDomainIndex = Integer.parseInt(_securityDomainIndex);

			int nRecursionFrom_SUCRITYDOMAIN = (nTokenCount - securityDomainIndex);

			for (int i = 1; i <= nTokenCount; i++) {
				String strGroupHirachy = strTokenizer.nextToken();
				if (i == nRecursionFrom_SUCRITYDOMAIN) {
					byte[] szRealGroupID = strGroupHirachy.getBytes();
					System.arraycopy(szRealGroupID, 0, pWillEncData, 0, szRealGroupID.length);
					return 0;
				}
			}
			logger.log("ERROR", "DecideEncTarget FAIL - SECURITYDOMAIN_ Loop for outside");
			// A value of x at or above the token count, or below zero, gives a position outside 1
			// to nTokenCount and returns -74.
			return -74;
		}
		else {
			logger.log("ERROR", "DecideEncTarget FAIL - pIndexString Format is not [CUR_USER] [CUR_GROUP] [SECURITYDOMAIN] [USER_DEFINE] [SECURITYDOMAIN_x] or [CUR_GROUP_x]");
			// -75 is returned for an index string matching none of the known forms;
			// buildGradeDacInfo keeps both -74 and -75 as the exception code.
			return -75;
		}

		// Reached only by the SECURITYDOMAIN, USER_DEFINE, CUR_USER and successful CUR_GROUP
		// branches, since every other branch returns directly.
		return 0;
	}

	/********************************************************************************************
	 *Function : buildGradeDacInfo()
	 *Description : 문서 등급 권한 정보 생성
	 *Input : docuGradeHeaderDacInfo - 문서 등급 부분에 해당하는 권한 정보
	 bOfflineOption - 온라인 옵션
	 *Output : none
	 *Return : bDacInfo (byte[]) 
	 *********************************************************************************************/
	private byte[] buildGradeDacInfo(HeaderBuffers docuGradeHeaderDacInfo, int bOfflineOption) throws CryptoException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] inData = new byte[4];
		byte[] szExpireDate = new byte[8];
		int nInSize = 0;
		int nCapsuleCount = 0;
		int nRetDecideEncTarget = 0;
		byte[] bDacInfo = null;
		try {
			baos.write(byteUtil.intToBytes(nCapsuleCount));
		} catch (Exception e) { /* Nothing to do */
		}

		// ---- IndexInfo 에 따라 암호화 대상 정보를 결정
		nRetDecideEncTarget = decideEncTarget(docuGradeHeaderDacInfo.indexInfo, docuGradeHeaderDacInfo.groupPath, docuGradeHeaderDacInfo.encTarget, docuGradeHeaderDacInfo.loginId);
		// decideEncTarget fills encTarget, which is later written as capsule 5321, so it has
		// to run before that capsule. −74 and −75 keep their code. Any other negative result
		// becomes −12.
		if (nRetDecideEncTarget == -74 || nRetDecideEncTarget == -75) {
			throw new CryptoException(nRetDecideEncTarget,"CreateHeaderDocuGrade error... ERROR_INDEXINFO or ERROR_NOT_DEFINE_INDEXINFO");
		}
		else if (nRetDecideEncTarget < 0)
			throw new CryptoException(-12);

		// ---------------------------------------------

		if (appendCapsuleInt(baos, 20001, 1040))
			nCapsuleCount++;
		// The option argument picks between two fixed one-byte values for capsule 5301: "2" when
		// it is 0 and "7" otherwise. The same test selects headerBlockA or headerBlockB for every
		// block-derived capsule below.
		String strOnlineOptin = "2";
		String strOfflineOption = "7";

		if (bOfflineOption == 0) {
			if (appendCapsule(baos,
					5301, 1, strOnlineOptin.getBytes()))
				nCapsuleCount++;
		}
		else {
			if (appendCapsule(baos,
					5301, 1, strOfflineOption.getBytes()))
				nCapsuleCount++;
		}

		if (appendCapsuleBytes(baos,
				5302, docuGradeHeaderDacInfo.id))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5303, docuGradeHeaderDacInfo.idName))
			nCapsuleCount++;
		if (appendCapsule(baos,
				5304, docuGradeHeaderDacInfo.key.length, docuGradeHeaderDacInfo.key))
			nCapsuleCount++;
		// ---------------------------------------------

		if (bOfflineOption == 0) {
			// Bytes 2 to 9 of the selected block feed the single-byte capsules 5305, 5307 to 5310,
			// 5312, 5314 and 5315, in that order.
			if (appendCapsuleByte(baos, 5305, docuGradeHeaderDacInfo.headerBlockA[2]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5305, docuGradeHeaderDacInfo.headerBlockB[2]))
				nCapsuleCount++;
		}

		// ---------------------------------------------
		if (bOfflineOption == 0) {
			// Offset 4 * 17 = 68 supplies four bytes read with readLittleEndianInt for capsule
			// 5306. Capsule 5311 below uses offset 72 in the same way.
			byteUtil.copyRange(docuGradeHeaderDacInfo.headerBlockA, 4 * 17, 4, inData, 0);
		}
		else {
			byteUtil.copyRange(docuGradeHeaderDacInfo.headerBlockB, 4 * 17, 4, inData, 0);
		}
		if (appendCapsuleInt(baos, 5306, byteUtil.readLittleEndianInt(inData, 0)))
			nCapsuleCount++;
		// ---------------------------------------------

		if (bOfflineOption == 0) {
			if (appendCapsuleByte(baos, 5307, docuGradeHeaderDacInfo.headerBlockA[3]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5307, docuGradeHeaderDacInfo.headerBlockB[3]))
				nCapsuleCount++;
		}
		// ---------------------------------------------
		if (bOfflineOption == 0) {
			if (appendCapsuleByte(baos, 5308, docuGradeHeaderDacInfo.headerBlockA[4]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5308, docuGradeHeaderDacInfo.headerBlockB[4]))
				nCapsuleCount++;
		}
		// ---------------------------------------------
		if (bOfflineOption == 0) {
			if (appendCapsuleByte(baos, 5309, docuGradeHeaderDacInfo.headerBlockA[5]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5309, docuGradeHeaderDacInfo.headerBlockB[5]))
				nCapsuleCount++;
		}
		// ---------------------------------------------
		if (bOfflineOption == 0) {
			if (appendCapsuleByte(baos, 5310, docuGradeHeaderDacInfo.headerBlockA[6]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5310, docuGradeHeaderDacInfo.headerBlockB[6]))
				nCapsuleCount++;
		}
		// ---------------------------------------------
		if (bOfflineOption == 0) {
			byteUtil.copyRange(docuGradeHeaderDacInfo.headerBlockA, 4 * 18, 4, inData, 0);
		}
		else {
			byteUtil.copyRange(docuGradeHeaderDacInfo.headerBlockB, 4 * 18, 4, inData, 0);
		}
		if (appendCapsuleInt(baos, 5311, byteUtil.readLittleEndianInt(inData, 0)))
			nCapsuleCount++;
		// ---------------------------------------------
		if (bOfflineOption == 0) {
			if (appendCapsuleByte(baos, 5312, docuGradeHeaderDacInfo.headerBlockA[7]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5312, docuGradeHeaderDacInfo.headerBlockB[7]))
				nCapsuleCount++;
		}
		// DAC Expire Date ----------------------------------------------
		String strExpireDate = null;
		// The expiry date is the 8 bytes at offsets 10 to 17 of the selected block.
		if (bOfflineOption == 0)
			byteUtil.copyRange(docuGradeHeaderDacInfo.headerBlockA, 10, 8, szExpireDate, 0);
		else
			byteUtil.copyRange(docuGradeHeaderDacInfo.headerBlockB, 10, 8, szExpireDate, 0);

		strExpireDate = new String(szExpireDate);
		// Eight spaces mean no date. Capsule 5313 is then still written, but with a zero-length
		// payload, so the capsule count is the same either way.
		if (strExpireDate.compareTo("") != 0 && strExpireDate.compareTo("        ") != 0) {
			if (appendCapsuleBytes(baos, 5313, szExpireDate))
				nCapsuleCount++;
		}
		else {
			logger.debug("DAC EXPIRE DATE is not setting");
			if (appendCapsule(baos, 5313, 0, szExpireDate))
				nCapsuleCount++;
		}
		// DAC Expire Date ----------------------------------------------

		if (bOfflineOption == 0) {
			if (appendCapsuleByte(baos, 5314, docuGradeHeaderDacInfo.headerBlockA[8]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5314, docuGradeHeaderDacInfo.headerBlockB[8]))
				nCapsuleCount++;
		}
		if (bOfflineOption == 0) {
			if (appendCapsuleByte(baos, 5315, docuGradeHeaderDacInfo.headerBlockA[9]))
				nCapsuleCount++;
		}
		else {
			if (appendCapsuleByte(baos, 5315, docuGradeHeaderDacInfo.headerBlockB[9]))
				nCapsuleCount++;
		}

		if (appendCapsuleBytes(baos, 5320, docuGradeHeaderDacInfo.accessClassList))
			nCapsuleCount++;
		// encTarget was filled by decideEncTarget at the start of this method, so the chosen user
		// or group code ends up here.
		if (appendCapsuleBytes(baos, 5321, docuGradeHeaderDacInfo.encTarget))
			nCapsuleCount++;
		if (appendCapsuleBytes(baos, 5322, docuGradeHeaderDacInfo.loginId))
			nCapsuleCount++;
		// MULTI DRM 추가
		if (appendCapsuleString(baos, 5317, docuGradeHeaderDacInfo.idChars))
			nCapsuleCount++;
		if (appendCapsuleString(baos, 5316, docuGradeHeaderDacInfo.idNameChars))
			nCapsuleCount++;
		bDacInfo = baos.toByteArray();
		System.arraycopy(byteUtil.intToBytes(nCapsuleCount), 0, bDacInfo, 0, 4);
		return bDacInfo;
	}

	/********************************************************************************
	* Function : appendCapsuleInt(ByteArrayOutputStream baos, int id, int inData)
	* Description : 캡슐을 생성 Input : id
	 inData Output : none Return : true or false
	********************************************************************************/
	private boolean appendCapsuleInt(ByteArrayOutputStream baos, int id, int inData) {
		// The payload is the four bytes from intToBytes, so each int capsule is 16 bytes long in
		// total, with a leading length of 12.
		return appendCapsule(baos, id, 4, byteUtil.intToBytes(inData));
	}
	
	/********************************************************************************
	* Function : appendCapsuleByte(ByteArrayOutputStream baos, int id, byte inData)
	* Description : 캡슐을 생성 Input : id
	 inData Output : none Return : true or false
	********************************************************************************/
	private boolean appendCapsuleByte(ByteArrayOutputStream baos, int id, byte inData) {
		// Wraps the byte in a one-element array for a 1-byte payload, giving a 13-byte record.
		byte[] inByte = new byte[1];
		inByte[0] = inData;
		return appendCapsule(baos, id, 1, inByte);
	}
	
	/********************************************************************************
	* Function : appendCapsuleBytes(ByteArrayOutputStream baos, int id, byte[] inData)
	* Description : 캡슐을 생성 Input : id
	 inData Output : none Return : true or false
	********************************************************************************/
	private boolean appendCapsuleBytes(ByteArrayOutputStream baos, int id, byte[] inData) {
		if (inData == null) {
			return false;
		}
		// Bytes are converted to the configured AnsiCharset and sized by cStringLength of the
		// converted array, so the payload length can be shorter than the array.
		byte[] encodeBytes = byteUtil.convertCharset(inData, Config.getInstance().getString("AnsiCharset", ""));
		return appendCapsule(baos, id, byteUtil.cStringLength(encodeBytes), encodeBytes);
	}
	
	/********************************************************************************
	* Function : appendCapsule(ByteArrayOutputStream baos, int id, int inSize, byte[] inData)
	* Description : 캡슐을 생성 Input : id
	 inData Output : none Return : true or false
	********************************************************************************/	
	private boolean appendCapsule(ByteArrayOutputStream baos, int id, int inSize, byte[] inData) {
		if (inData == null) {
			return false;
		}
		
		int outSize = 0;
		
		// The leading length counts the id and size fields plus the payload but not itself: a
		// 5-byte payload gives 13, while 17 bytes are written.
		outSize = 8 + inSize;
		
		try {
			baos.write(byteUtil.intToBytes(outSize));
			baos.write(byteUtil.intToBytes(id));
			baos.write(byteUtil.intToBytes(inSize));
			// A zero size writes only the 12 header bytes, which is how buildGradeDacInfo records
			// an unset expiry date.
			if (inSize > 0) {
				baos.write(inData, 0, inSize);
			}
		}
		catch (IOException ioe) {
			// Any write failure returns false, so the caller does not count the capsule.
			return false;
		}
		return true;
	}
	
	/********************************************************************************
	* Function : appendCapsuleString(ByteArrayOutputStream baos, int id, char[] inData)
	* Description : 캡슐을 생성 (UTF-16LE) Input : id
	 inData Output : none Return : true or false
	********************************************************************************/
	private boolean appendCapsuleString(ByteArrayOutputStream baos, int id, char[] inData) {
		if (inData == null) {
			return false;
		}
		
		byte[] wBuf = null;
		try {
			// trim drops leading and trailing characters up to U+0020, NUL padding included,
			// before UTF-16LE encoding: "ab" followed by two NULs becomes 4 payload bytes.
			wBuf = (new String(inData)).trim().getBytes("UTF-16LE");
		}
		catch (Exception e) {
			// An encoding failure leaves the capsule out and returns false, the same result as a
			// null array.
			return false;
		}
		return appendCapsule(baos, id, wBuf.length, wBuf);
	}
}

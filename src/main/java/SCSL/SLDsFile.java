/*
 * Exposes a flat, code-returning API over one DocumentEncryptor made per instance, used to
 * encrypt, decrypt and re-header protected documents and to register the users allowed to open
 * them. Most methods just forward their arguments, filling the remaining slots with constants such
 * as the system name "Server", a 0/1 DAC or simple flag, empty strings or nulls. A typical DAC run
 * clears entries with SLDsInitDAC or SLDsInitGrade, adds users through the SLDsAdd methods, then
 * calls an encryption method and reads its int result. Header fields and user entries live on the
 * shared encryptor, so what one call sets can reach later calls on the same instance. The
 * simple-encryption wrappers report a result of -71 as 0.
 */
package SCSL;

import com.lantatro.crypto.DocumentEncryptor;
import com.lantatro.util.Logger;

import java.io.InputStream;

public class SLDsFile {
	/**
	 * Only SLDsEncFileDACV3 and DSAPIEncFileV2AddExpireDate write to this logger, recording their
	 * arguments, file paths included, at INFO.
	 */
	Logger logger = Logger.getInstance();

	/**
	 * Made once in the constructor and used by every method except DSIsSupportFile, so anything
	 * one call sets on it is visible to later calls on this instance unless cleared.
	 */
	private DocumentEncryptor encryptor = null;

	public SLDsFile() {
		encryptor = new DocumentEncryptor();

	}

	/**
	 * Forwards the path to setPropertyPath; SelfTest calls this right after construction, before
	 * any encryption.
	 */
	public void SettingPathForProperty(String propertyPath) {
		encryptor.setPropertyPath(propertyPath);
	}

	/**
	 * Returns whatever encryptor.getProperty gives for this key and value pair; this method does
	 * nothing else.
	 */
	public Object setProperty(String key, String value) {
		return encryptor.getProperty(key, value);
	}

	/**
	 * The int is first turned into its decimal string, so setProperty("k", 30) passes "30" and -1
	 * passes "-1".
	 */
	public Object setProperty(String key, int value) {
		return encryptor.getProperty(key, String.valueOf(value));
	}

	public int CreateEncryptFile(String keyFileName, String id, String idName, String srcFileName, String dstFileName,
			int option) {

		return encryptor.createEncryptFile(keyFileName, id, idName, srcFileName, dstFileName, option);

	}

	/**
	 * The literal 0 selects the non-DAC mode, where the DAC variants pass 1; authInfo stays null
	 * unless a five-argument overload supplies it.
	 */
	public int CreateDecryptFile(String keyFileName, String id, String srcFileName, String dstFileName) {
		return encryptor.decrypt(keyFileName, id, srcFileName, dstFileName, 0, null);
	}

	public int CreateDecryptFileDAC(String keyFileName, String id, String srcFileName, String dstFileName) {
		return encryptor.decrypt(keyFileName, id, srcFileName, dstFileName, 1, null);
	}

	/**
	 * Reads the encrypted data from in instead of a file; SelfTest opens the stream itself and
	 * closes it after this returns.
	 */
	public int CreateDecryptFile(String keyFileName, String id, InputStream in, String dstFileName) {
		return encryptor.decryptInputStream(keyFileName, id, in, dstFileName, 0, null);
	}

	public int CreateDecryptFileDAC(String keyFileName, String id, InputStream in, String dstFileName) {
		return encryptor.decryptInputStream(keyFileName, id, in, dstFileName, 1, null);
	}

	public int CreateDecryptFile(String keyFileName, String id, String srcFileName, String dstFileName,
			String authInfo) {
		// authInfo fills decrypt's last slot, where the four-argument forms pass null.
		return encryptor.decrypt(keyFileName, id, srcFileName, dstFileName, 0, authInfo);
	}

	public int CreateDecryptFileDAC(String keyFileName, String id, String srcFileName, String dstFileName,
			String authInfo) {
		return encryptor.decrypt(keyFileName, id, srcFileName, dstFileName, 1, authInfo);
	}

	public void SLDsInitDAC() {
		// true matches the flag the SLDsAdd...DAC methods pass; SelfTest calls this before each
		// SLDsAddUserDAC.
		encryptor.clearUserInfo(true);
	}

	public void SLDsInitGrade() {
		// false matches the flag passed by SLDsAddUserGrade and by the creator registrations in
		// DSSLDocuGradeEncAddCreator.
		encryptor.clearUserInfo(false);
	}

	/**
	 * A string expiry goes to addUserDAC and an int expiry to addUserDACByExpireCode. The server
	 * ID is null except in the CL forms. The trailing true marks a DAC entry and false a grade
	 * entry.
	 */
	public int SLDsAddUserDAC(String id, String auth, String expireDate, int nReadLimit, int nPrintLimit) {
		return encryptor.addUserDAC(null, id, auth, expireDate, nReadLimit, nPrintLimit, true);
	}

	public int SLDsAddUserDAC(String id, String auth, int nExpireDate, int nReadLimit, int nPrintLimit) {
		return encryptor.addUserDACByExpireCode(null, id, auth, nExpireDate, nReadLimit, nPrintLimit, true);
	}

	public int SLDsAddUserDACCL(String serverID, String id, String auth, String expireDate, int nReadLimit,
			int nPrintLimit) {
		return encryptor.addUserDAC(serverID, id, auth, expireDate, nReadLimit, nPrintLimit, true);
	}

	public int SLDsAddUserDACCL(String serverID, String id, String auth, int nExpireDate, int nReadLimit,
			int nPrintLimit) {
		return encryptor.addUserDACByExpireCode(serverID, id, auth, nExpireDate, nReadLimit, nPrintLimit, true);
	}

	public int SLDsAddGroupDAC(String strID, String strAuth, String expireDate, int nReadLimit, int nPrintLimit) {
		// Group registration makes exactly the same call, with the same true flag, as a user
		// entry, so nothing here tells a group from a user.
		return encryptor.addUserDAC(null, strID, strAuth, expireDate, nReadLimit, nPrintLimit, true);
	}

	public int SLDsAddGroupDAC(String strID, String strAuth, int nExpireDate, int nReadLimit, int nPrintLimit) {
		return encryptor.addUserDACByExpireCode(null, strID, strAuth, nExpireDate, nReadLimit, nPrintLimit, true);
	}

	public int SLDsAddUserGrade(String id, String auth, String expireDate, int readNumLimit,
			int printNumLimit) {
		return encryptor.addUserDAC(null, id, auth, expireDate, readNumLimit, printNumLimit, false);
	}

	public int SLDsAddUserGrade(String id, String auth, int expireDate, int readNumLimit,
			int printNumLimit) {
		return encryptor.addUserDACByExpireCode(null, id, auth, expireDate, readNumLimit, printNumLimit,
				false);
	}

	public int SLDsEncFileDAC(String keyFileName, String srcFileName, String dstFileName, int option) {
		// Fixed system name "Server", simple 0, empty creator and hierarchy, final flag 0; the V2
		// form differs only by taking systemName from the caller.
		return encryptor.encryptDAC(keyFileName, "Server", srcFileName, dstFileName, 0, option, "", "", 0);
	}

	public int SLDsEncFileDACV2(String keyFileName, String systemName, String srcFileName, String dstFileName,
			int option) {
		return encryptor.encryptDAC(keyFileName, systemName, srcFileName, dstFileName, 0, option, "", "", 0);
	}
	
	public int SLDsEncFileDACV2AddCreator(String keyFileName, String creatorID, String systemName, String hierarchy, String srcFileName, String dstFileName,
			int option) {
		// The only encryptDAC call here that passes a creator and a final 1; creatorID and
		// hierarchy arrive second and fourth but go to encryptDAC's seventh and eighth slots.
		return encryptor.encryptDAC(keyFileName, systemName, srcFileName, dstFileName, 0, option, creatorID, hierarchy, 1);
	}
	

	public int SLDsEncFileDACV3(String keyFileName, String systemName, String docuKind, String docuGrade, String extraInfo,
			String srcFileName, String dstFileName, int simple, int option) {
		// Unlike the other DAC wrappers, simple comes from the caller instead of a fixed 0.
		logger.debug("SLDsEncFileDACV3()");
		// Colon-separated, so keyFileName "k.sc" and systemName "Sys" log as ":k.sc:Sys:" followed
		// by the other fields.
		logger.log("INFO",":"+keyFileName+":"+systemName+":"+docuKind+":"+docuGrade+":"+extraInfo+":");
		logger.log("INFO",":"+srcFileName+":"+dstFileName+":"+simple+":"+option+":");

		// These header fields are set before encryptDAC runs, and nothing here resets them
		// afterwards.
		encryptor.getDsHeader().setSystemName(systemName);
		encryptor.getDsHeader().setDocuKind(docuKind);
		encryptor.getDsHeader().setDocuGrade(docuGrade);
		encryptor.getDsHeader().setCustomInfo(extraInfo);

		return encryptor.encryptDAC(keyFileName, systemName, srcFileName, dstFileName, simple, option, "", "", 0);
	}

	public void SLDsEnvSet(int checkExt) {
		// Only 0 turns extension checking off; any other value, negatives included, turns it on,
		// so 2 and -1 both enable it.
		if (checkExt == 0) {
			encryptor.setCheckExt(false);
		} else {
			encryptor.setCheckExt(true);
		}
	}

	public int DSSimpleEncFileDAC(String keyFileName, String srcFileName, String dstFileName, int option) {
		
		// The fifth argument 1 is the simple flag that SLDsEncFileDAC leaves at 0.
		int nResult = encryptor.encryptDAC(keyFileName, "Server", srcFileName, dstFileName, 1, option, "",
				"", 0);

		// Only -71 is rewritten to 0; every other code, success or failure, comes back unchanged,
		// so -70 stays -70.
		if (nResult == -71)
		{
			return 0;
			
		} else {
			return nResult;
		}
	}

	public int DSSimpleEncFileDACV2(String keyFileName, String systemName, String srcFileName, String dstFileName,
			int option) {
		
		// Same -71 mapping as DSSimpleEncFileDAC, but with the caller's systemName in place of
		// "Server".
		int nResult = encryptor.encryptDAC(keyFileName, systemName, srcFileName, dstFileName, 1, option, "",
				"", 0);

		if (nResult == -71)
		{
			return 0;
		} else {
			return nResult;
		}

	}

	public int DSSimpleEncFile(String keyFileName, String id, String IDname, String srcFileName, String dstFileName,
			int option) {
		// Simple flag 1 with system name "Server", but unlike DSSimpleEncFileV2 the raw result is
		// returned, so -71 is not mapped to 0.
		return encryptor.encryptMAC(keyFileName, id, IDname, "Server", srcFileName, dstFileName, 1, option);
	}

	public int DSAPIEncFileV2(String keyFileName, String id, String IDname, String systemName, String srcFileName,
			String dstFileName, int option) {
		// simple is 0 here; DSSimpleEncFileV2 is the same call with 1 and the -71 mapping.
		return encryptor.encryptMAC(keyFileName, id, IDname, systemName, srcFileName, dstFileName, 0, option);
	}

	public int DSSimpleEncFileV2(String keyFileName, String id, String idName, String systemName, String srcFileName,
			String dstFileName, int option) {

		int nResult = encryptor.encryptMAC(keyFileName, id, idName, systemName, srcFileName, dstFileName, 1,
				option);

		if (nResult == -71)
		{
			return 0;
		} else {
			return nResult;
		}

	}

	/**
	 * Expiry and auto-destroy go into the header before encryptMAC and are not cleared
	 * afterwards.
	 */
	public int DSAPIEncFileV2AddExpireDate(String keyFileName, String id, String idName, String systemName,
			String srcFileName, String dstFileName, String expireDate, String autoDestroy, int option) {

		logger.debug("DSAPIEncFileV2AddExpireDate()");
		logger.log("INFO",":"+ expireDate+":"+autoDestroy+":");
		encryptor.getDsHeader().setMacExpireDate(expireDate);
		encryptor.getDsHeader().setDestroyOption(autoDestroy);
		

		return encryptor.encryptMAC(keyFileName, id, idName, systemName, srcFileName, dstFileName, 0, option);
	}

	public int DSSLDocuGradeEnc(String keyFileName, String systemName, String docuKind, String docuID, String loginID,
			String loginHierarchy, String extraInfo, String srcFileName, String dstFileName, int simple, int option) {

		// The creator ID, creator hierarchy and DAC key file slots are null; the overload below
		// fills them.
		return encryptor.encryptGrade(keyFileName, systemName, docuKind, docuID, loginID, loginHierarchy, extraInfo,
				srcFileName, dstFileName, null, null, null, simple, option);
	}

	public int DSSLDocuGradeEncAddCreator(String keyFileName, String systemName, String docuKind, String docuID,
			String loginID, String loginHierarchy, String extraInfo, String srcFileName, String dstFileName,
			String creatorID, String creatorHierarchy, String keyFileDACName, int simple, int option) {

		return encryptor.encryptGrade(keyFileName, systemName, docuKind, docuID, loginID, loginHierarchy, extraInfo,
				srcFileName, dstFileName, creatorID, creatorHierarchy, keyFileDACName, simple, option);
	}

	// [[ start - 환경설정 : DAC 생성자 권한 등록
	public int DSSLDocuGradeEncAddCreator(String keyFileName, String systemName, String docuKind, String docuID,
			String loginID, String loginHierarchy, String extraInfo, String srcFileName, String dstFileName,
			String creatorID, String creatorHierarchy, String keyFileDACName, String onlineAuth, String offlineAuth,
			int expireDate, int readLimit, int printLimit, int offlineExpireDate, int offlineReadLimit,
			int offlinePrintLimit, int simple, int option) {


			// Registers the creator's online rights as a grade entry (flag false) first, then the
			// offline rights, and only then encrypts, so both entries exist when encryptGrade
			// runs.
			encryptor.addUserDACByExpireCode(null, creatorID, onlineAuth,
					expireDate, readLimit, printLimit, false);

			// offline permissions replace a leading "0"/"1" with "5"/"6"
			String offlineAuthCode = offlineAuth;
			// offlineAuth must be non-null, since startsWith would throw NullPointerException;
			// "011100110" becomes "511100110", "1abc" becomes "6abc", and "2abc" or "" pass
			// unchanged.
			if(offlineAuth.startsWith("0"))
				offlineAuthCode = "5"+offlineAuth.substring(1);
			else if(offlineAuth.startsWith("1"))
				offlineAuthCode = "6"+offlineAuth.substring(1);			
			encryptor.addUserDACByExpireCode(null, creatorID, offlineAuthCode,
					offlineExpireDate, offlineReadLimit, offlinePrintLimit, false);
			
			int nResult = encryptor.encryptGrade(keyFileName, systemName, docuKind, docuID, loginID, loginHierarchy, extraInfo,
					srcFileName, dstFileName, creatorID, creatorHierarchy, keyFileDACName, simple, option);
			
			// Clears the grade entries so the creator is not added to files encrypted later on
			// this instance. The result of encryptGrade is kept and returned.
			encryptor.clearUserInfo(false);
			
			return nResult;
	
	}

	// end ]]
	public int DSIsSupportFile(String fileName) {

		// Uses a new SLBsUtil on each call and never touches this instance's encryptor.
		return new SLBsUtil().CheckExtensionSupportFile(fileName);
	}

	public int DSReEncFileDAC(String keyFileName, String srcFileName, String dstFileName) {

		// All three re-encryption forms call rewriteHeader: DAC passes null in all five optional
		// slots, MAC fills id and idName, Grade fills docuID, loginID and loginHierarchy.
		return encryptor.rewriteHeader(keyFileName, srcFileName, dstFileName, null, null, null, null, null);

	}

	public int DSReEncFileMAC(String keyFileName, String srcFileName, String dstFileName, String id, String idName) {

		return encryptor.rewriteHeader(keyFileName, srcFileName, dstFileName, id, idName, null, null, null);
	}

	public int DSReEncFileGrade(String keyFileName, String srcFileName, String dstFileName, String docuID,
			String loginID, String loginHierarchy) {
		return encryptor.rewriteHeader(keyFileName, srcFileName, dstFileName, null, null, docuID, loginID, loginHierarchy);
	}

};

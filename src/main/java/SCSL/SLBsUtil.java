/*
 * Exposes file checks and copying from the ByteUtil obtained at construction. Each method forwards
 * one call with its arguments unchanged and returns that call's result, so every behaviour and
 * code comes from ByteUtil.
 */
package SCSL;

import com.lantatro.crypto.ByteUtil;

public class SLBsUtil {
	private ByteUtil cryptoHelper = null;
	
	public SLBsUtil(){
		cryptoHelper = ByteUtil.getInstance();
	}
	
	public int isEncryptFile(String inPath) {
		return cryptoHelper.detectHeaderType(inPath);
	}
	
	public int CheckExtensionSupportFile(String inPath) {
		return cryptoHelper.isAllowedExtension(inPath);
	}
	
	public int CopyFile(String inFile, String copyFile) {
		return cryptoHelper.copyFile(inFile, copyFile);
	}
	
	public boolean isSOMFile(String filepath){
		return cryptoHelper.isKnownDocumentType(filepath);
	}
	
	public int getSOMFileType(String filepath){
		return cryptoHelper.getDocumentType(filepath);
	}
}

/*
 * Both methods make the same decryptFileWithLog call with the same argument order on one
 * FileDecryptor, so they differ only in name.
 */
package SCSL;

import com.lantatro.crypto.FileDecryptor;

public class SLDsCheckForFile {
	private FileDecryptor checker = null;
	
	public SLDsCheckForFile() {
		checker = new FileDecryptor();
	}
	
    public int DSCheckDecryptFile(String certPath, String invoker, String docuPath) {
        return checker.decryptFileWithLog(certPath, invoker, docuPath);
    }
    
    public int CheckDecryptFile(String CA_CERT_FILE, String strLoginID, String inFile) {
    	return checker.decryptFileWithLog(CA_CERT_FILE, strLoginID, inFile);
    } 
	
}

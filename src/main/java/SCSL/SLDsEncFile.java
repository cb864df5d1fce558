/*
 * Gives read access to one encrypted document. The getters forward to EncryptedDocument; the
 * indexed MAC, DAC and RUI variants pass section code 1030, 1040 or 1050, and each count method
 * passes the same code as its family's getters.
 */
package SCSL;

import com.lantatro.document.DocumentException;
import com.lantatro.document.DocumentFactory;
import com.lantatro.document.EncryptedDocument;

/**
 * Wraps one EncryptedDocument. A constructor that cannot open the document throws
 * IllegalArgumentException with the reason as its cause, e.g. DocumentException -31 for a missing
 * file.
 */
public class SLDsEncFile {
	private EncryptedDocument encFile = null;
	
	public SLDsEncFile(String fileName) {
		try {
			encFile = new EncryptedDocument(fileName);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public SLDsEncFile(String fileName, String certFileName) {
		try {
			// Opens through DocumentFactory with the certificate file instead of constructing
			// EncryptedDocument directly.
			encFile = DocumentFactory.openDocument(fileName, certFileName);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public void clear() {
		encFile.clear();
	}
	
	public boolean isEncrypted() {
		return encFile.isEncrypted();
	}
	
	/**
	 * A DocumentException's code is returned in place of the type, so callers get an int either
	 * way and must tell the two apart by value.
	 */
	public int getKeyType() {
		try {
			return encFile.getDocumentType();
		} catch(DocumentException e) {
			return e.getCode();
		}
	}
	
	/**
	 * Builds a new String on each call from what getIdentifier returns.
	 */
	public String getIdentifier() {
		return new String(encFile.getIdentifier());
	}
	
	public int getHeaderSize() {
		return encFile.getHeaderSize();
	}
	
	public String getInfo(String key) {
		return encFile.getString(key);
	}
	
	public String getInfoMAC(int index, String key) {
		return encFile.getStringAt(index, key, 1030);
	}
	
	public String getInfoDAC(int index, String key) {
		return encFile.getStringAt(index, key, 1040);
	}
	
	public String getInfoRUI(int index, String key) {
		return encFile.getStringAt(index, key, 1050);
	}	
	
	public int getInfoInt(String key) {
		return encFile.getInt(key);
	}
	
	public int getInfoMACInt(int index, String key) {
		return encFile.getIntAt(index, key, 1030);
	}
	
	public int getInfoDACInt(int index, String key) {
		return encFile.getIntAt(index, key, 1040);
	}
	
	public int getInfoRUIInt(int index, String key) {
		return encFile.getIntAt(index, key, 1050);
	}
	
	public int getInfoMACCount() {
		return encFile.countInfos(1030);
	}
	
	public int getInfoDACCount() {
		return encFile.countInfos(1040);
	}
	
	public int getInfoRUICount() {
		return encFile.countInfos(1050);
	}

}

/*
 * Reads header data for a file path through one FileInfoReader created in the constructor, and
 * each method returns its reader call's int result. Methods that take a byte array pass the
 * caller's buffer straight through, so its size is whatever the caller allocates.
 */
package SCSL;

import com.lantatro.crypto.FileInfoReader;

public class SLDsEncDecHeader {
    private FileInfoReader headerParser = null;

    public SLDsEncDecHeader(){
    	headerParser = new FileInfoReader();
    }

    public int DSEncMethod(String szFileName) {
        return headerParser.detectDacType(szFileName);
    }

    /**
     * The plain and V2 variants call different reader methods: readSfiInfo here and
     * readSfiFullInfo in V2.
     */
    public int GetFileInfoOfHeader(String szSrcPFName, byte[] szSFIString){
        return headerParser.readSfiInfo(szSrcPFName, szSFIString);
    }

    public int GetFileInfoOfHeaderV2(String szSrcPFName, byte[] szSFIString){
    	return headerParser.readSfiFullInfo(szSrcPFName, szSFIString);
    }

    /**
     * This calls readMacCategoryName, while the V2 variant below calls readMacInfo.
     */
    public int GetMacOfHeader(String szSrcPFName, byte[] szMacString) {
        return headerParser.readMacCategoryName(szSrcPFName, szMacString);
    }

    public int GetMacOfHeaderV2(String szSrcPFName, byte[] szMacString) {
        return headerParser.readMacInfo(szSrcPFName, szMacString);
    }

    public int GetDacCountOfHeader(String szSrcPFName) {
        return headerParser.getDacCount(szSrcPFName);
    }

    public int GetDacOfHeaderV2(String szSrcPFName, byte[] szDacString) {
        return headerParser.readDacInfo(szSrcPFName, szDacString);
    }

    public int GetRuiCountOfHeader(String szSrcPFName) {
        return headerParser.getRuiCount(szSrcPFName);
    }

    public int GetRuiOfHeader(String szSrcPFName, byte[] szRuiString) {
        return headerParser.readRuiInfo(szSrcPFName,szRuiString);
    }

    /**
     * Fills the buffer through readDacTypeAndId.
     */
    public int DSGetDocuGradeDocument(String szSrcPFName, byte[] szDocuGradeName) {
        return headerParser.readDacTypeAndId(szSrcPFName, szDocuGradeName);
    }
}

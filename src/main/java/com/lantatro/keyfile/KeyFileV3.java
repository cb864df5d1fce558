/*
 * Reads a version-3 key file whose body is a run of fixed-length records, each holding one key
 * entry of the single kind (MAC, DAC or Grade) given by the header. loadKeyData reads the file
 * through a decrypting stream, first with AES and, if anything fails, again from the start with
 * ARIA. It has KeyFileHeader parse the header and then loadPayloads cut the rest into records.
 * Field names and byte lengths come from the shared fieldNames and fieldLengths tables, by
 * position. The payload classes copy each slice into their public fields by reflection. The first
 * record supplies the encrypted master key, and the others go into entries under their lowercased
 * id.
 */
package com.lantatro.keyfile;

import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherException;
import com.lantatro.crypto3.CipherInputStream;
import com.lantatro.util.Config;
import com.lantatro.util.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

//---------------------------------------------------------------
/**
 * V3 version의 양식을 가진 파일을 읽어들이는 클래스.<br>
 */
public final class KeyFileV3 extends AbstractKeyFile
{
    // V3 key file 의 특징!!! 3종류의 키가 있다!
    // key file에 하나의 키(MAC/DAC/Grade)만 있으면서 payload가 여러개임. 
    private  KeyFileHeader parser;
    /**
     * parser stays null until loadKeyData runs, so getKeyType, getVersion, getServerID and
     * getServerName depend on that load having happened.
     */
    public KeyFileV3(String fileName) throws KeyFileException {
        super(fileName);
    }
    /**
     * get key type.
     * 
     * @param None
     * 
     * @return integer keyType
     * 
     * @throws KeyFileException
     */
    public int getKeyType() throws KeyFileException
    {
        // Delegates to the parsed header; loadPayloads treats 0, 1 and 2 as MAC, DAC and Grade.
        return parser.getKeyType();
    }
    
    /**
     * get key file format version.
     * 
     * @param None
     * 
     * @return integer version
     */
    public int getVersion() {
        // The version is whatever format KeyFileHeader detects from the header it read, not a
        // fixed number as in the V4 reader.
        return parser.detectFormat();
    }
    /**
     * 문서 보안 Server ID
     * @return 
     */
    public String getServerID() {
        // Decodes the header's extra bytes with the platform default charset and trims them, which
        // drops surrounding spaces and NUL padding.
        return new String(parser.getExtraHeader()).trim();
    }
    /**
     * 문서 보안 Server 명칭
     * @return
     */
    public String getServerName() {
        // Same decoding as getServerID, applied to the header trailer.
        return new String(parser.getTrailer()).trim();
    }
    
    public void checkService(String serviceID) throws Exception {
    }
    
    /**
     * Payload 와 제품 정보를 index로 load.
     * 
     * @param None
     * 
     * @return None
     * 
     * @throws KeyFileException
     */
    protected void loadKeyData() throws KeyFileException {
        // A fresh header parser for each load, so no values from an earlier load survive.
        parser = new KeyFileHeader();
    
        // A missing file is reported as -31 before any stream is opened.
        if (false == file.exists())
        {
            throw new KeyFileException(-31, 
                    "parse() FAIL - file = " + file);
        }
        parser.setFileSize((int) file.length());
        BufferedInputStream bis = null;
        try
        {
            try
            {
                try // AES
                {
                    // First attempt: read the whole file through an AES-decrypting stream, with
                    // the raw file buffer sized by the FileBufferSize setting (default 64 KB).
                    Cipher cipher = Cipher.getInstance("AES");
                    BufferedInputStream is = new BufferedInputStream(
                            new FileInputStream(file), 
                            Config.getInstance().getInt("FileBufferSize", 64*1024));
                    bis = new BufferedInputStream(new CipherInputStream(is, cipher), 1024);
                    parser.readHeader(bis);
                    loadPayloads(bis);
                    // name records the cipher only after both the header and the payloads were
                    // read without an exception.
                    name = "AES";
                }
                catch (Exception e)
                {    // AES 로 읽지 못하면 ARIA 로 다시 읽는다.
                    // Any failure in the AES attempt lands here, including one raised inside
                    // loadPayloads. The half-read stream is closed before the file is reopened
                    // from the start.
                    if (bis != null) {
                        bis.close();
                        bis = null;
                    }
                    Cipher cipher = Cipher.getInstance("ARIA");
                    BufferedInputStream is = new BufferedInputStream(
                            new FileInputStream(file), 
                            Config.getInstance().getInt("FileBufferSize", 64*1024));
                    bis = new BufferedInputStream(new CipherInputStream(is, cipher), 1024);
                    // Whatever the AES pass stored in the parser is discarded and the file size is
                    // set again. loadPayloads clears entries itself, so partial entries from the
                    // AES pass do not remain.
                    parser = new KeyFileHeader(); // AES 로 읽은 값을 버린다.
                    parser.setFileSize((int) file.length());
                    parser.readHeader(bis);
                    loadPayloads(bis);
                    name = "ARIA";
                }
            }
            finally
            {
                // Runs after either attempt, success or failure, so the open stream is closed
                // here. A close error is only printed and does not change the outcome.
                try {
                    if (bis != null) {
                        bis.close();
                        bis = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (CipherException e)
        {
            // A cipher failure keeps its own error code in the KeyFileException; this also covers
            // a failing Cipher.getInstance in the ARIA attempt.
            Logger.getInstance().logException(e);
            throw new KeyFileException(e.getCode());
        }
        catch (Exception e)
        {
            Logger.getInstance().logException(e);
            // Every other failure, such as an I/O error or the 3020 raised by loadPayloads, is
            // reported with the general code 3020.
            throw new KeyFileException(3020);
        }
    }

    /** Load payloads from the decrypted stream. This is a sub method of {@link #loadKeyData()}. */
    private void loadPayloads(InputStream is) throws KeyFileException
    {
        // Picks the payload class for the header's key type, loading it and caching it in a static
        // field on first use. The Class is only used to reflect over its public fields.
        Class cls = null;
        Field[] fields = null;
        switch (parser.getKeyType())
        {
            case 0: // MAC
                cls = (macInfoClass ==  null)?
                        (macInfoClass = 
                        loadClass("com.lantatro.keyfile.KeyFileV3$PayloadInfoMAC")): macInfoClass;
                break;
            case 1: // DAC
                cls = (dacInfoClass ==  null)?
                        (dacInfoClass = 
                        loadClass("com.lantatro.keyfile.KeyFileV3$PayloadInfoDAC")): dacInfoClass;
                break;
            case 2: // Grade
                cls = (gradeInfoClass ==  null)?
                        (gradeInfoClass = 
                        loadClass("com.lantatro.keyfile.KeyFileV3$PayloadInfoGrade")): gradeInfoClass;
                break;
            default:
        }
        // Only the number of public fields matters, because field i is named and sized by the
        // shared tables at index i. A MAC record thus uses the first 2 entries (20+16 = 36 bytes),
        // a DAC record the first 3 (86 bytes) and a Grade record all 7 (1390 bytes).
        fields = cls.getFields();
        // Entries from any earlier load are dropped before refilling.
        entries.clear();
        boolean loop = true;
        boolean first = true;
        int i = 0;
        // One scratch buffer is reused for every field and only grows, up to the largest field
        // length. Each setField copies out of it, so no record keeps a reference to it.
        byte[] tmp = new byte[0];
        String id = null;
        while (loop) {
            // A new payload object for each record; as an inner class it is bound to this reader
            // instance.
            KeyFileV3PayloadInfo plInfo = null;
            switch (parser.getKeyType())
            {
                case  0:
                    plInfo = new PayloadInfoMAC();
                    break;
                case  1:
                    plInfo = new PayloadInfoDAC();
                    break;
                case  2:
                    plInfo = new PayloadInfoGrade();
                    break;
                default:
                    
            }
            try {
                for (i = 0; i < fields.length; i++) {
                    int length = plInfo.getFieldLength(i);
                    if (tmp.length < length) {
                        tmp = new byte[length];
                    }
                    int n = 0, r = 0;
                    // Keeps reading until the field is full, because a single read may return
                    // fewer bytes; the loop also stops when read returns 0 or -1.
                    while (n < length && (r = is.read(tmp, n, length - n)) > 0) { n += r; }
                    // A short field means the stream is exhausted, so the partial record is
                    // dropped and reading ends. A file with no complete record leaves
                    // encryptedMasterKey unchanged and entries empty.
                    if (n < length) {

                        loop = false;
                        break;
                    }
                    // The id is the first field up to its first NUL byte, lowercased. For example,
                    // bytes "Svc01" followed by 15 NULs give the key "svc01". setField leaves the
                    // payload's own id field empty.
                    if (i == 0) {
                        int size = plInfo.getFieldLength(0);
                        int ii = 0;
                        for (ii = 0; ii < size; ii++) {
                            if (tmp[ii] == 0) {break;}
                        }
                        id = new String(tmp, 0, ii).toLowerCase(); 
                    }
                    
                    // cls.getField looks up the public field by its table name; a name the class
                    // lacks throws, and the error is reported as 3020.
                    plInfo.setField(cls.getField(plInfo.getFieldName(i)), tmp, length);
                }
                if (loop) {
                    // 첫 번째 payload 는 master key 이다.
                    if (first) {
                        // The first complete record carries the encrypted master key; its key
                        // field is read back by reflection and the record is not added to entries.
                        this.encryptedMasterKey = (byte[]) cls.getField("key").get(plInfo);
                        first = false;
                    } else {
                        // Every later record is stored under its lowercased id.
                        entries.put(id, plInfo);

                    }
                }
                
            } catch (Exception e) {
                // Read and reflection errors inside any record are logged and abort the load with
                // 3020.
                Logger.getInstance().logException(e);
                throw new KeyFileException(3020);
            }
        }
    }

    //---------------------------------------------------------------
    // class field member들
    private static final String[] fieldNames = { "id", "key", "idName", "indexInfo", "accessClassID", "onlineGradeAuth", "offlineGradeAuth"};
    /**
     * Byte length of each field, by position, matching fieldNames; loadPayloads and getFieldLength
     * rely on both arrays staying in step.
     */
    private static final  int[] fieldLengths =  { 20, 16, 50, 128, 1024, 76, 76 };
    /**
     * Payload classes loaded on first use and shared by all V3 readers.
     */
    static Class macInfoClass;
    static Class dacInfoClass;
    static Class gradeInfoClass;
    /**
     * Turns a missing class into NoClassDefFoundError, an Error, which the Exception handlers in
     * loadKeyData do not catch.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    /**
     * Returns the shared array itself, so writing into it changes the layout for every reader.
     */
    static String[] getFieldNames() {
        return fieldNames;
    }
    static int[] getFieldLengths() {
        return fieldLengths;
    }

    //---------------------------------------------------------------
    /**
     * PayloadInfo 구현 클래스. The Class Grade.<br>
     */
    public class PayloadInfoGrade extends KeyFileV3AbstractPayloadInfo
    {
        public byte[] id = new byte[0];             // 데이터 키 ID
        public byte[] key = new byte[0];              // 데이터 키
        public byte[] idName = new byte[0]; 
        /**
         * indexInfo, accessClassID and the two grade-auth arrays are pre-sized to their table
         * lengths (128, 1024, 76, 76) because setField fills them in place rather than replacing
         * them.
         */
        public byte[] indexInfo = new byte[128];
        public byte[] accessClassID = new byte[1024];
        public byte[] onlineGradeAuth = new byte[76];
        public byte[] offlineGradeAuth = new byte[76];
        
        /**
         * Stores one raw slice by field name. key gets an exact copy of len bytes, and id is
         * skipped because loadPayloads keeps the id itself. The four fixed-size fields are filled
         * in place. Anything else (here idName) is decoded with the default charset, trimmed of
         * surrounding spaces and NULs, and re-encoded.
         */
        public void setField(Field field, byte[] data, int len) throws Exception
        {
            // key 는 byte 배열이기 때문에 trim 하지 않고 복사.
            String fieldname = field.getName();
            if (fieldname.compareTo("key") == 0)
            {
                byte[] tBuf = new byte[len];
                System.arraycopy(data, 0, tBuf, 0, tBuf.length);
                field.set(this, tBuf);
            }
            else if (fieldname.compareTo("id") == 0)
            {   // nothing to do.
            }
            else if (fieldname.compareTo("indexInfo") == 0)
            {
                System.arraycopy(data, 0, indexInfo, 0, len);
            }
            else if (fieldname.compareTo("accessClassID") == 0)
            {
                System.arraycopy(data, 0, accessClassID, 0, len);
            }
            else if (fieldname.compareTo("onlineGradeAuth") == 0) {
                System.arraycopy(data, 0, onlineGradeAuth, 0, len);
            }
            else if (fieldname.compareTo("offlineGradeAuth") == 0) {
                System.arraycopy(data, 0, offlineGradeAuth, 0, len);
            }
            else
            {   // 기타 필드는 String 타입 및 null char 처리 수행.
                // byte to String to byte
                byte[] buf = new String(data, 0, len).trim().getBytes();
                field.set(this, buf);
            }
        }
    }

    //---------------------------------------------------------------
    /**
     * PayloadInfo 구현 클래스. The Class DAC.<br>
     */
    public class PayloadInfoDAC extends KeyFileV3AbstractPayloadInfo
    {
        public byte[] id = new byte[0];             // 데이터 키 ID
        public byte[] key = new byte[0];              // 데이터 키
        public byte[] idName = new byte[0]; 

        /**
         * Same rules as the Grade class without the fixed-size fields, so idName is the only field
         * that gets trimmed.
         */
        public void setField(Field field, byte[] data, int len) throws Exception
        {
            // key 는 byte 배열이기 때문에 trim 하지 않고 복사.
            String fieldname = field.getName();
            if (fieldname.compareTo("key") == 0)
            {
                byte[] tBuf = new byte[len];
                System.arraycopy(data, 0, tBuf, 0, tBuf.length);
                field.set(this, tBuf);
            }
            else if (fieldname.compareTo("id") == 0)
            {   // nothing to do.
            }
            else
            {   // 기타 필드는 String 타입 및 null char 처리 수행.
                // byte to String to byte
                byte[] buf = new String(data, 0, len).trim().getBytes();
                field.set(this, buf);
            }
        }
    }

    //---------------------------------------------------------------
    /**
     * PayloadInfo 구현 클래스. The Class MAC.<br>
     */
    public class PayloadInfoMAC extends KeyFileV3AbstractPayloadInfo
    {
        public byte[] id = new byte[0];                 // 데이터 키 ID
        public byte[] key = new byte[0];              // 데이터 키

        /**
         * Loading only ever passes the first two table names, id and key, so the trimming branch
         * is not reached from loadPayloads.
         */
        public void setField(Field field, byte[] data, int len) throws Exception
        {
            // key 는 byte 배열이기 때문에 trim 하지 않고 복사.
            String fieldname = field.getName();
            if (fieldname.compareTo("key") == 0)
            {
                byte[] tBuf = new byte[len];
                System.arraycopy(data, 0, tBuf, 0, tBuf.length);
                field.set(this, tBuf);
            }
            else if (fieldname.compareTo("id") == 0)
            {   // nothing to do.
            }
            else
            {   // 기타 필드는 String 타입 및 null char 처리 수행.
                // byte to String to byte
                byte[] buf = new String(data, 0, len).trim().getBytes();
                field.set(this, buf);
            }
        }
    }

    //---------------------------------------------------------------
    /**
     * PayloadInfo의 공통 필드를 가진다.<br>
     */
    public abstract class KeyFileV3AbstractPayloadInfo implements KeyFileV3PayloadInfo
    {
        /**
         * Maps a record position to its field name; an out-of-range position gives an empty name,
         * which cls.getField then rejects.
         */
        public String getFieldName(int aIndex) {
            if (aIndex >= 0 && aIndex < KeyFileV3.getFieldNames().length) {
                return KeyFileV3.getFieldNames()[aIndex];
            }
            
            return "";
        }

        /**
         * An out-of-range position gives length 0, so that field would consume no bytes.
         */
        public int getFieldLength(int aIndex) {
            if (aIndex >= 0 && aIndex < KeyFileV3.getFieldLengths().length) {
                return KeyFileV3.getFieldLengths()[aIndex];
            }
            
            return 0;
        }

        public abstract void setField(Field field, byte[] data, int len) throws Exception;
    }

    //---------------------------------------------------------------
    /**
     * 동적으로 data field를 할당한다.
     */
    public interface KeyFileV3PayloadInfo
    {
        String getFieldName(int aIndex);

        int getFieldLength(int aIndex);

        /**
         * Implementations must copy from data, because loadPayloads reuses the same buffer for the
         * next field.
         */
        void setField(Field field, byte[] data, int len) throws Exception;
    }

}

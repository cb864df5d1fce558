/*
 * Reads a version-4 key file: a 10-byte identifier that names the cipher, followed by an encrypted
 * body that decrypts into a Packet container of numbered data lists. loadKeyData picks AES or ARIA
 * from the identifier and decrypts the body with the key from settings. It passes the bytes to
 * loadContainer, which builds one payload object per sub-list of list 2 and files it in entries
 * under its lowercased id. Header values such as key type, server id and name, master key and key
 * pair come from list 1; per-service checks in checkService come from list 0.
 */
package com.lantatro.keyfile;

import com.lantatro.crypto2.DataItem;
import com.lantatro.crypto2.Packet;
import com.lantatro.crypto2.PacketDataList;
import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherException;
import com.lantatro.crypto3.CipherFiles;
import com.lantatro.util.Config;
import com.lantatro.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 기본 key file access class. Directly access to key file.<br>
 */
public final class KeyFileV4 extends AbstractKeyFile
{    
    private byte[] rawHeader = null;

    /**
     * Decrypted contents of the file: null until loadKeyData has run, and cleared by close.
     */
    private Packet container;
    /**
     * Text of the first 10 bytes of the file, as read by loadKeyData.
     */
    private String identifier;
    private byte[] cachedKey = null;
    
    /**
     * The constructor. You can specify the target key file name.
     * 
     * @param fileName String
     * 
     * @throws KeyFileException
     */
    public KeyFileV4(String fileName) throws KeyFileException {
        super(fileName);
    }
    
    //////////////////////////////////////////////////////////////
    // Operations
    //
    
    /**
     * Get the decrypted key file container.
     * 
     * @return key file packet.
     * 
     */    
    public Packet getContainer() {
        // Returns the live container, so changes made to it affect this reader.
        return container;
    }    
    
    public int getKeyType() throws KeyFileException {
        // Item 3128 of list 1 holds the raw key type code. Codes 1, 6 and 8 become 0, 1 and 2, so
        // callers see the same MAC, DAC and Grade numbering as from the V3 reader; any other code
        // is error 3014.
        int keyType = settings.bytesToInt(container.getData(1, 3128), 0);
        int type = -1;
        switch (keyType) {
            case 1: type = 0; break; // MAC
            case 6: type = 1; break; // DAC
            case 8: type = 2; break; // Grade
            default: throw new KeyFileException(3014,
                    "getKeyType() FAIL - keyType = " + keyType);
        }
        return type;
    }
    
    // version
    public int getVersion()
    {
        // The format number is fixed at 4 rather than read from the file.
        return 4;
    }
    
    /**
     * Get server id from EDE file.
     * 
     * @return String server id
     * 
     */
    public String getServerID()
    {
        String serverID = null;
        try{
            // Item 1526 of list 1 is decoded as UTF-16LE and trimmed. If it is absent or cannot be
            // decoded, the exception is only logged at debug level and an empty id is returned.
            serverID = new String(container.getData(1, 1526), "UTF-16LE").trim();            
        }catch(Exception e){
            Logger.getInstance().debug(e.toString());
            serverID = "";
        }
        return serverID;
    }
    
    /**
     * Get the name of the server that issued the EDE file.
     * 
     * @return String server name
     * 
     */
    public String getServerName()
    {
        String serverName = null;
        try{
            // Same handling as getServerID, but reads item 1527.
            serverName = new String(container.getData(1, 1527), "UTF-16LE").trim();
        }catch(Exception e){
            Logger.getInstance().debug(e.toString());
            serverName = "";
        }
        return serverName;
    }

    /**
     * Get the byte array of header special key.
     *
     * @return plain key value.
     */
    public byte[] getHeaderKey()
    {
        // If list 1 carries item 4069, it is run through an AES cipher keyed with the base class's
        // header key and the result is returned. Without that item, or when the cipher fails, the
        // base class's key is returned as is.
        byte[] headerKey = container.getDataList(1).findData(4069);
        if(headerKey != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(1, super.getHeaderKey());
                return cipher.update(headerKey);
            }
            catch (CipherException e) {
                Logger.getInstance().debug(e.toString());
            }
        }
        return super.getHeaderKey();
    }

    public void checkService(String serviceID) throws Exception
    {
        // Each child of list 0 describes one service. The first child whose item 3002, decoded as
        // UTF-16LE, equals serviceID exactly (case-sensitive) is checked and decides the outcome.
        // Children without item 3002 are skipped.
        PacketDataList confirmInfoList = container.getDataList(0);
        PacketDataList serviceInfoList = null;
        byte[] _validTime = null, bytes = null;
        // The current time is taken once, so every comparison below uses the same instant.
        long curTime = settings.now();
        for(int i=0;i<confirmInfoList.size();i++) {
            serviceInfoList = confirmInfoList.getChild(i);
            bytes = serviceInfoList.findData(3002);
            if (bytes == null) continue;
            String _serviceID = new String(bytes, "UTF-16LE");
            if (_serviceID.equals(serviceID)) {
                bytes = serviceInfoList.findData(3006);
                // Item 3006 must be present and equal to "1", otherwise the service is refused
                // with 3030.
                if (bytes == null || !new String(bytes, "UTF-16LE").equals("1")) {
                    throw new KeyFileException(3030, "The program is not authentication.");
                }
                // The download time in item 1311 of list 1 must not be later than the current
                // time, nor later than the file's modification time. A clock set back, or a file
                // timestamp older than its download, is refused with 3030.
                long downloadTime = settings.parseDate(container.getData(1, 1311));
                if (curTime < downloadTime) {
                    throw new KeyFileException(3030, 
                            "Modified system time. (curTime < downloadTime)");
                }
                if (file.lastModified() < downloadTime) {
                    throw new KeyFileException(3030, 
                            "Modified keyfile time. (file.lastModified() < downloadTime)");
                }
                _validTime = serviceInfoList.findData(133);
                long validTime;
                // Item 133 gives a validity period in days, counted from the file's modification
                // time; without it the deadline is the modification time itself. Days are
                // multiplied by a long constant so large periods do not overflow int. For example,
                // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, which is above the int maximum of
                // 2,147,483,647.
                if (_validTime == null) {
                    validTime = file.lastModified();
                } else {
                    // 유효 일수를 밀리초로 환산
                    validTime = file.lastModified() + settings.bytesToInt(_validTime, 0) * 86400000L;
                }
                // The service expires only once the current time is past the deadline; a time
                // exactly at the deadline still passes.
                if (curTime > validTime) {
                    throw new KeyFileException(3030,
                    "The program has expired. (curTime > validTime)");
                }
                // When item 4127 is "1", the service requires an encrypted property configuration
                // and fails with 5010 if Config reports it is not encrypted.
                bytes = serviceInfoList.findData(4127);
                if (bytes != null && new String(bytes, "UTF-16LE").equals("1") 
                        && Config.getInstance().isEncrypted() == false) {
                    throw new KeyFileException(5010, "Not secure property file.");
                }
                return;
            }
        }
        // Reached only when no child matched, so an unknown service id is rejected with 3030.
        throw new KeyFileException(3030, "Invalid ServiceID : "+ serviceID);
    }

    //////////////////////////////////////////////////////////////
    // Initialization methods
    //
        
    /**
     * Load key data.
     * 
     * @param None
     * 
     * @return None
     * 
     * @throws KeyFileException
     */
    protected void loadKeyData() throws KeyFileException
    {
        FileInputStream fis = null;
        byte[] decryptBuf = null;
        int headSize = 0;
        
        // A missing file is reported as -31 before anything is opened.
        if (false == file.exists())
        {
            throw new KeyFileException(-31, 
                    "parse() FAIL - file = " + file);
        }
        
        try
        {
            byte[] _identifier = new byte[10];
            fis = new FileInputStream(file);
            // The first 10 bytes become the identifier via the platform default charset.
            // "SCKEY_AES_" selects AES and "SCKEY_ARIA" selects ARIA, and an identifier matching
            // none of the branches fails with 3021.
            fis.read(_identifier);
            this.identifier = new String(_identifier);
            
            if ("SCKEY_AES_".equals(identifier)) {
                this.name = "AES";
            }
            else if ("SCKEY_ARIA".equals(identifier)) {
                this.name = "ARIA";
            }
            else if ("".equals(identifier)) {
                this.name = "";
            }
            else {
                throw new KeyFileException(3021);
            }
            
            Cipher cipher = Cipher.getInstance(name);
            cipher.init(1, settings.getKey());
            // The body is decrypted with the key held by settings; the 10 passed here equals the
            // length of the identifier read above.
            decryptBuf = CipherFiles.decryptFile(cipher, file, 10);
        }
        catch (FileNotFoundException e) {
            // Errors opening the file map to 3000 and other I/O errors to -61. Cipher errors map
            // to 3040, whose message adds the memory report from settings.
            throw new KeyFileException(3000, e.toString());
        }
        catch (IOException e) {
            throw new KeyFileException(-61, e.toString());
        }
        catch (CipherException e)
        {
            e.printStackTrace();
            throw new KeyFileException(3040, 
                    "KeyFile decryption failure. " + settings.getMemoryInfo());
        }
        finally
        {
            // The identifier stream is closed on every path; a close error is ignored so it cannot
            // replace the result or the error already raised.
            try
            {
                if (fis != null)
                {
                    fis.close();
                    fis = null;
                }
            }
            catch (Exception ex)
            {    // nothing to do.
            }
        }

        // The container has to be built before any header item can be read; the encrypted master
        // key is item 601 of list 1.
        loadContainer(decryptBuf);
        encryptedMasterKey = container.getData(1, 601);

        try {
            byte[] tBuf;
            // Private Key
            if((tBuf = container.getData(1, 4042)) != null) {
                this.privateKey = new String(tBuf).toCharArray();
            }
            // Public Key
            if((tBuf = container.getData(1, 4043)) != null) {
                this.publicKey = new String(tBuf).toCharArray();
            }
        }
        catch (Exception e) {
            throw new KeyFileException(-61, e.toString());
        }
    }

    public void close()
    {
        // The base class is closed first, then the decrypted container is cleared; if a load
        // failed before the container existed, the clear is skipped.
        super.close();
        if (container != null) {
            container.clear();
        }
    }
    
    ///////////////////////////////////////////////////////////////
    // Private methods
    //
    
    /** Load payload in field section. This is a sub method of {@link #loadKeyData()}. */
    private void loadContainer(byte[] decryptBuf) throws KeyFileException
    {
        Class cls = null;
        Field[] fields = null;
        // Parses the decrypted bytes into a new container, replacing any earlier one, and reads
        // the raw key type from item 3128 of list 1 to choose the payload class.
        this.container = new Packet(decryptBuf);
        int keyType = settings.bytesToInt(container.getData(1, 3128), 0);
        switch (keyType) {
            case 1: // MAC
                cls = (macInfoClass == null)? 
                (macInfoClass = loadClass("com.lantatro.keyfile.KeyFileV4$PayloadInfoMAC")) : macInfoClass;
                break;
            case 6: // DAC
                cls = (dacInfoClass == null)? 
                (dacInfoClass = loadClass("com.lantatro.keyfile.KeyFileV4$PayloadInfoDAC")) : dacInfoClass;
                break;
            case 8: // Grade
                cls = (gradeInfoClass == null)? 
                (gradeInfoClass = loadClass("com.lantatro.keyfile.KeyFileV4$PayloadInfoGrade")) : gradeInfoClass;
                break;
            // An unknown key type stops loading with 3014 before entries is cleared.
            default: throw new KeyFileException(3014,
                    "loadContainer() FAIL - keyType = " + keyType);
        }
        
        // The public fields of the chosen class decide which items are looked up for every entry;
        // their order does not matter because each one is matched by name.
        fields = cls.getFields();
        entries.clear();
        
        try {
            /** MAC key, DAC key, Grade key list */
            PacketDataList packetDataList = container.getDataList(2);
            ArrayList arrayList = packetDataList.getList();
            DataItem packetData = null;
            byte[] tmp = null;
            char[] id = null;
            
            for(int i=0;i<arrayList.size();i++)
            {
                // A fresh payload object for each entry, pre-filled with the default arrays
                // declared in its class.
                KeyFileV4PayloadInfo plInfo = null;
                switch (keyType)
                {
                    case 1: // MAC
                        plInfo = new PayloadInfoMAC();
                        break;
                    case 6: // DAC
                        plInfo = new PayloadInfoDAC();
                        break;
                    case 8: // Grade
                        plInfo = new PayloadInfoGrade();
                        break;
                    default:
                }
                
                /** including the all informations about specified key */
                PacketDataList dataList = (PacketDataList)arrayList.get(i);
                int idx;
                for(idx=0;idx<fields.length;idx++)
                {
                    // getDataType maps the field name to an item number; an entry lacking that
                    // item keeps the field's default value.
                    int dataType = plInfo.getDataType(fields[idx].getName());
                    packetData = dataList.getItem(dataType);
                    if(packetData == null) continue;
                    tmp = packetData.getValue();
                    plInfo.setField(fields[idx], tmp);
                }
                
                // The id field, decoded from item 3014, becomes the lowercased map key; an entry
                // without item 3014 keeps the default 128 NUL characters as its key.
                id = (char[])cls.getField("id").get(plInfo);
                int size = id.length;
                entries.put(new String(id, 0, size).toLowerCase(), plInfo);
            }
        }
        catch (Exception e)
        {
            // An error in any entry aborts the load with 3020, with the entries stored before it
            // still in place.
            Logger.getInstance().logException(e);
            throw new KeyFileException(3020);
        }
    }
    
    /**
     * Payload classes loaded on first use and shared by all V4 readers; they are separate from the
     * V3 fields of the same names.
     */
    static Class macInfoClass;
    static Class dacInfoClass;
    static Class gradeInfoClass;
    
    /**
     * A missing payload class becomes NoClassDefFoundError, which the Exception handler in
     * loadContainer does not catch.
     */
    static Class loadClass(String className) {
        try{
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    //---------------------------------------------------------------
    /**
     * 동적으로 data field를 할당한다.
     */
    public interface KeyFileV4PayloadInfo {
        /**
         * Returns the container item number that holds the named field, or -1 for a name the class
         * does not map.
         */
        int getDataType(String fieldname);
        /**
         * Converts an item's raw bytes and stores the result in the given field of this object.
         */
        void setField(Field field, byte[] data) throws Exception;
    }
    

    //---------------------------------------------------------------
    /**
     * PayloadInfo 구현 클래스. The Class MAC.<br>
     */
    public class PayloadInfoMAC implements KeyFileV4PayloadInfo {
        public char[] id = new char[128];                 // 데이터 키 ID
        public byte[] key = new byte[0];              // 데이터 키
        public char[] privateKey = new char[0];
        public char[] publicKey = new char[0];
    
        /**
         * key is copied byte for byte, and the key pair is decoded with the default charset. Every
         * other field (here only id) is decoded as UTF-16LE and trimmed; for example, bytes 41 00
         * 42 00 20 00 become "AB".
         */
        public void setField(Field field, byte[] data) throws Exception {
            // key 는 byte 배열이기 때문에 trim 하지 않고 복사.
            String fieldname = field.getName();
            if (fieldname.compareTo("key") == 0)
            {
                byte[] tBuf = new byte[data.length];
                System.arraycopy(data, 0, tBuf, 0, tBuf.length);
                field.set(this, tBuf);
            }
            else if (fieldname.compareTo("privateKey") == 0 || fieldname.compareTo("publicKey") == 0) {
                char[] cBuf = new String(data).toCharArray();
                field.set(this, cBuf);
            }
            else
            {
                char[] cBuf = new String(data, "UTF-16LE").trim().toCharArray();
                field.set(this, cBuf);
            }
        }
        /**
         * The id is item 3014 and the key item 603. The key pair uses items 4042 and 4043, the
         * same numbers loadKeyData reads from list 1.
         */
        public int getDataType(String fieldname) {
            if (fieldname.compareTo("id") == 0) {
                return 3014;
            }else if (fieldname.compareTo("key") == 0) {
                return 603;
            }else if (fieldname.compareTo("privateKey") == 0) {
                return 4042;
            }else if (fieldname.compareTo("publicKey") == 0) {
                return 4043;
            }
            return -1;
        }
    }
    
    //---------------------------------------------------------------
    /**
     * PayloadInfo 구현 클래스. The Class DAC.<br>
     */
    public class PayloadInfoDAC implements KeyFileV4PayloadInfo {
        public char[] id = new char[128];             // 데이터 키 ID
        public byte[] key = new byte[0];              // 데이터 키
        public char[] idName = new char[50];        // 키 이름
        public char[] groupPath = new char[1024];
        public char[] privateKey = new char[0];
        public char[] publicKey = new char[0];

        /**
         * Same conversion rules as the MAC class; idName and groupPath take the UTF-16LE branch.
         */
        public void setField(Field field, byte[] data) throws Exception {
            // key 는 byte 배열이기 때문에 trim 하지 않고 복사.
            String fieldname = field.getName();
            if (fieldname.compareTo("key") == 0) {
                byte[] tBuf = new byte[data.length];
                System.arraycopy(data, 0, tBuf, 0, tBuf.length);
                field.set(this, tBuf);
            }
            else if (fieldname.compareTo("privateKey") == 0 || fieldname.compareTo("publicKey") == 0) {   
                char[] cBuf = new String(data).toCharArray();
                field.set(this, cBuf);
            }
            else {
                char[] cBuf = new String(data, "UTF-16LE").trim().toCharArray();
                field.set(this, cBuf);
            }
        }
        
        /**
         * Adds idName (3015) and groupPath (19) to the MAC item numbers.
         */
        public int getDataType(String fieldname)
        {
            if (fieldname.compareTo("id") == 0) {
                return 3014;
            }else if (fieldname.compareTo("key") == 0) {
                return 603;
            }else if (fieldname.compareTo("idName") == 0) {
                return 3015;
            }else if (fieldname.compareTo("privateKey") == 0) {
                return 4042;
            }else if (fieldname.compareTo("publicKey") == 0) {
                return 4043;
            }else if (fieldname.compareTo("groupPath") == 0) {
                return 19;
            }
            
            return -1;
        }
    }
    
    //---------------------------------------------------------------
    /**
     * PayloadInfo 구현 클래스. The Class Grade.<br>
     */
    public class PayloadInfoGrade implements KeyFileV4PayloadInfo {
        public char[] id = new char[128];             // 데이터 키 ID
        public byte[] key = new byte[0];              // 데이터 키
        public char[] idName = new char[50];        // 키 이름
        
        public char[] indexInfo = new char[128];
        public char[] accessClassID = new char[1024];
        /**
         * The two 76-byte grade-auth arrays are filled in place. The narrowed auth item goes in
         * from byte 0, the read count at byte 68 and the print count at byte 72. A 4-byte print
         * count therefore ends exactly at byte 76.
         */
        public byte[] onlineGradeAuth = new byte[76];        
        public byte[] offlineGradeAuth = new byte[76];
        /**
         * setField never assigns these four count fields; their item values are written only into
         * the grade-auth arrays.
         */
        public byte[] onlineCountRead = new byte[4];
        public byte[] onlineCountPrint = new byte[4];
        public byte[] offlineCountRead = new byte[4];
        public byte[] offlineCountPrint = new byte[4];
        
        public char[] privateKey = new char[0];
        public char[] publicKey = new char[0];
        
        /**
         * Auth and count items are written into the same existing arrays, so where they overlap,
         * whichever field is set later wins. A source longer than the room left throws, which
         * loadContainer reports as 3020.
         */
        public void setField(Field field, byte[] data) throws Exception
        {
            // key 는 byte 배열이기 때문에 trim 하지 않고 복사.
            byte[] tBuf = null;       
            String fieldname = field.getName();
            if (fieldname.compareTo("key") == 0)
            {
                tBuf = new byte[data.length];
                System.arraycopy(data, 0, tBuf, 0, tBuf.length);
                field.set(this, tBuf);
            }
            else if (fieldname.compareTo("privateKey") == 0 || fieldname.compareTo("publicKey") == 0)
            {
                char[] cBuf = new String(data).toCharArray();
                field.set(this, cBuf);
            }
            else
            {
            	if (fieldname.compareTo("onlineGradeAuth") == 0) {
                    tBuf = settings.wideToNarrow(data);
                    System.arraycopy(tBuf, 0, this.onlineGradeAuth, 0, tBuf.length);
            	}
                else if (fieldname.compareTo("onlineCountRead") == 0) {
                    System.arraycopy(data, 0, this.onlineGradeAuth, 68, data.length);
                }
                else if (fieldname.compareTo("onlineCountPrint") == 0) {
                    System.arraycopy(data, 0, this.onlineGradeAuth, 72, data.length);
                }
                else if (fieldname.compareTo("offlineGradeAuth") == 0) {
                    tBuf = settings.wideToNarrow(data);
                    System.arraycopy(tBuf, 0, this.offlineGradeAuth, 0, tBuf.length);
                }
                else if (fieldname.compareTo("offlineCountRead") == 0) {
                    System.arraycopy(data, 0, this.offlineGradeAuth, 68, data.length);
                }
                else if (fieldname.compareTo("offlineCountPrint") == 0) {
                    System.arraycopy(data, 0, this.offlineGradeAuth, 72, data.length);
                }
                else {
                    // 기타 필드는 String 타입 및 null char 처리 수행.
                    char[] cBuf = new String(data, "UTF-16LE").trim().toCharArray();
                    field.set(this, cBuf);
                }
            }
        }
        
        /**
         * Grade entries use the DAC numbers for id, key, idName and the key pair, plus item
         * numbers for the index, access class, the two grade-auth items and the four counters.
         */
        public int getDataType(String fieldname)
        {
            if (fieldname.compareTo("id") == 0) {
                return 3014;
            }else if (fieldname.compareTo("key") == 0) {
                return 603;
            }else if (fieldname.compareTo("idName") == 0) {
                return 3015;
            }else if (fieldname.compareTo("indexInfo") == 0) {
                return 3059;
            }else if (fieldname.compareTo("accessClassID") == 0) {
                return 10;
            }else if (fieldname.compareTo("onlineGradeAuth") == 0) {
                return 3133;
            }else if (fieldname.compareTo("offlineGradeAuth") == 0) {
                return 3134;
            }else if (fieldname.compareTo("onlineCountRead") == 0) {
                return 107;
            }else if (fieldname.compareTo("onlineCountPrint") == 0) {
                return 108;
            }else if (fieldname.compareTo("offlineCountRead") == 0) {
                return 3080;
            }else if (fieldname.compareTo("offlineCountPrint") == 0) {
                return 3085;
            }else if (fieldname.compareTo("privateKey") == 0) {
                return 4042;
            }else if (fieldname.compareTo("publicKey") == 0) {
                return 4043;
            }
            return -1;
        }
    }
}

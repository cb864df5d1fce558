/*
 * Reads a newer key file whose first 10 bytes name its cipher. The rest is a decrypted stream of
 * packets and per-id info lists. loadKeyData parses it once: it builds rootPacket from the head
 * packet of every section, plus a map from lowercase id to that id's info-list position, recorded
 * as the stream's remaining byte count. getValue and getValueCharArray reopen and decrypt the file
 * with the same cipher and key. They use that count to jump back to the id's list, then scan its
 * typed entries for the data type mapped to the requested field name. checkService and the
 * header/server accessors read only rootPacket, so they need loadKeyData to have run first.
 */
package com.lantatro.keyfile;

import com.lantatro.crypto2.Packet;
import com.lantatro.crypto2.PacketDataList;
import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherException;
import com.lantatro.crypto3.CipherInputStream;
import com.lantatro.util.Config;
import com.lantatro.util.Logger;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ModernKeyFile extends AbstractKeyFile {

    /**
     * Parallel tables indexed by field: valueTypes picks the accessor and decoding (0 and 2
     * through getValue, 1 and 3 through getValueCharArray), and dataTypes gives the info type to
     * look for. For example, "onlineGradeAuth" has value type 2 and data type 3133.
     */
    private static final String[] fieldNames = new String[] { "id", "key", "idName", "indexInfo", "accessClassID",
            "onlineGradeAuth", "offlineGradeAuth", "onlineCountRead", "onlineCountPrint", "offlineCountRead",
            "offlineCountPrint", "privateKey", "publicKey", "groupPath" };
    private static final int[] valueTypes = new int[] { 3, 0, 3, 3, 3, 2, 2, 0, 0, 0, 0, 1, 1, 3 };
    private static final int[] dataTypes = new int[] { 3014, 603, 3015, 3059, 10, 3133, 3134, 107, 108, 3080,
            3085, 4042, 4043, 19 };
    private static final int[] extraSizes = new int[] {};

    // Fields
    private Packet rootPacket;
    private String identifier; // Selects the cipher of the key file.
    private byte[] cachedBytesA = null;
    private byte[] cachedBytesB = null;

    // Constructors
    public ModernKeyFile(String fileName) throws KeyFileException {
        super(fileName);
    }

    // Accessors
    public Packet getRootPacket() {
        return rootPacket;
    }

    public int getKeyType() throws KeyFileException {
        // Maps the stored type codes 1, 6 and 8 to key types 0, 1 and 2; any other code is
        // rejected with 3014.
        int keyType = settings.bytesToInt(rootPacket.getData(1, 3128), 0);
        switch(keyType) {
        case 0x01:
            return 0;
        case 0x06:
            return 1;
        case 0x08:
            return 2;
        default:
            throw new KeyFileException(3014, "getKeyType() FAIL - keyType = " + keyType);
        }
    }

    public int getVersion() {
        return 4;
    }

    public int getKeyCount() {
        // The total is the sum of four separately stored counts in data list 1.
        int userKeyCount = settings.bytesToInt(rootPacket.getData(1, 3129), 0);
        int groupKeyCount = settings.bytesToInt(rootPacket.getData(1, 3130), 0);
        int categoryKeyCount = settings.bytesToInt(rootPacket.getData(1, 3131), 0);
        int gradeKeyCount = settings.bytesToInt(rootPacket.getData(1, 3132), 0);
        return userKeyCount + groupKeyCount + categoryKeyCount + gradeKeyCount;
    }

    public String getServerID() {
        String serverID = null;
        try {
            // Decodes data list 1's entry as UTF-16LE and trims it; any exception while reading or
            // decoding is logged at debug level and yields an empty string.
            serverID = new String(rootPacket.getData(1, 1526), "UTF-16LE").trim();
        } catch(Exception e) {
            Logger.getInstance().debug(e.toString());
            serverID = "";
        }
        return serverID;
    }

    public String getServerName() {
        String serverName = null;
        try {
            serverName = new String(rootPacket.getData(1, 1527), "UTF-16LE").trim();
        } catch(Exception e) {
            Logger.getInstance().debug(e.toString());
            serverName = "";
        }
        return serverName;
    }

    public byte[] getHeaderKey() {
        // When list 1 carries entry 4069, returns it run through an AES cipher initialised with
        // the inherited header key; otherwise, or on a cipher error, returns the inherited key
        // unchanged.
        byte[] headerKey = rootPacket.getDataList(1).findData(4069);
        if(headerKey != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(1, super.getHeaderKey());
                return cipher.update(headerKey);
            } catch(CipherException e) {
                Logger.getInstance().debug(e.toString());
            }
        }
        return super.getHeaderKey();
    }

    /**
     * Finds the first confirm-info child whose 3002 entry decodes (UTF-16LE) to serviceID; that
     * child alone decides the result. It returns normally only if the child is enabled and passes
     * the time and configuration checks; every failure throws.
     */
    public void checkService(String serviceID) throws Exception {
        PacketDataList confirmInfoList, serviceInfoList;
        byte[] bytes;
        confirmInfoList = rootPacket.getDataList(0);
        serviceInfoList = null;
        long curTime = settings.now(), downloadTime;

        for(int i = 0; i < confirmInfoList.size(); i++) {
            serviceInfoList = confirmInfoList.getChild(i);
            // Children without a 3002 entry, or with a different service id, are skipped.
            if((bytes = serviceInfoList.findData(3002)) != null) {
                String _serviceID = new String(bytes, "UTF-16LE");
                if(!_serviceID.equals(serviceID)) {
                    continue;
                }
                // A matched service counts as enabled only when its 3006 entry decodes to exactly
                // "1"; otherwise the check fails at once with 3030.
                if((bytes = serviceInfoList.findData(3006)) != null && new String(bytes, "UTF-16LE").equals("1")) {
                    // The download time comes from the last data list in rootPacket, which is the
                    // head list of the last section appended by loadKeyBlocks.
                    downloadTime = settings.parseDate(rootPacket.getData(rootPacket.getCount() - 1, 1311));
                    if(curTime < downloadTime) {
                        throw new KeyFileException(3030, "Modified system time. (curTime < downloadTime)");
                    }
                    if(file.lastModified() < downloadTime) {
                        throw new KeyFileException(3030,
                                "Modified keyfile time. (file.lastModified() < downloadTime)");
                    }
                    long validTime;
                    // Entry 133 holds a number of days counted from the file's modification time;
                    // for example, 30 days allows 30 × 86400000 = 2,592,000,000 ms past
                    // lastModified. Without the entry, validity ends at lastModified itself.
                    byte[] _validTime = serviceInfoList.findData(133);
                    if(_validTime == null) {
                        validTime = file.lastModified();
                    } else {
                        validTime = settings.bytesToInt(_validTime, 0) * 86400000L + file.lastModified();
                    }
                    if(curTime > validTime) {
                        throw new KeyFileException(3030, "The program has expired. (curTime > validTime)");
                    }
                    // Check if configuration is valid.
                    if((bytes = serviceInfoList.findData(4127)) != null
                            && new String(bytes, "UTF-16LE").equals("1") && !Config.getInstance().isEncrypted()) {
                        throw new KeyFileException(5010, "Not secure property file.");
                    }
                    return;
                }
                throw new KeyFileException(3030, "The program is not authentication.");
            }
        }

        // There was no matched service-id.
        throw new KeyFileException(3030, "Invalid ServiceID : " + serviceID);
    }

    /**
     * Picks the cipher from the plain 10-byte prefix, then decrypts and parses the rest. It then
     * takes the encrypted master key and the key pair from rootPacket, so rootPacket must be built
     * before those reads.
     */
    protected void loadKeyData() throws KeyFileException {
        FileInputStream fis = null;
        if(false == file.exists()) {
            throw new KeyFileException(-31, "parse() FAIL - file = " + file);
        }

        BufferedInputStream bis = null;
        try {
            byte[] _identifier = new byte[10];

            fis = new FileInputStream(file);
            // These 10 bytes are read through a separate plain stream, which is closed in the
            // finally block.
            fis.read(_identifier);

            identifier = new String(_identifier);

            if("SCKEY_AES_".equals(identifier)) {
                name = "AES";
            } else if("SCKEY_ARIA".equals(identifier)) {
                name = "ARIA";
            } else {
                // Prefixes other than the two known ones are rejected with 3021.
                if(!"".equals(identifier)) {
                    throw new KeyFileException(3021);
                }
                name = "";
            }

            // The same cipher name and settings key are used again by the value accessors to
            // reread the file.
            Cipher cipher = Cipher.getInstance(name);
            cipher.init(1, settings.getKey());
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(file),
                    Config.getInstance().getInt("FileBufferSize", 64 * 1024));
            bis = new BufferedInputStream(new CipherInputStream(is, cipher), 1024);
            // Moves past the 10-byte prefix position before the packet data is parsed.
            bis.skip(10);
            loadKeyBlocks(bis);
        } catch(FileNotFoundException e) {
            throw new KeyFileException(3000, e.toString());
        } catch(IOException e) {
            throw new KeyFileException(-61, e.toString());
        } catch(CipherException ce) {
            Logger.getInstance().logException(ce);
            throw new KeyFileException(ce.getCode());
        } finally {
            try {
                if(null != fis) {
                    fis.close();
                    fis = null;
                }
                if(null != bis) {
                    bis.close();
                    bis = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // The private and public key entries are turned into chars with the platform default
        // charset; absent entries leave those fields unchanged.
        encryptedMasterKey = rootPacket.getData(1, 601);
        try {
            byte[] tBuf = rootPacket.getData(1, 4042);

            if(tBuf != null) {
                privateKey = (new String(tBuf)).toCharArray();
            }

            tBuf = rootPacket.getData(1, 4043);

            if(tBuf != null) {
                publicKey = (new String(tBuf)).toCharArray();
            }
        } catch(Exception e) {
            throw new KeyFileException(-61, e.toString());
        }
    }

    public void close() {
        // Clears the parsed packet data after the inherited cleanup.
        super.close();
        if(rootPacket != null) {
            rootPacket.clear();
        }
    }

    /**
     * Layout per section: a packet, a positive record count, a block count, and then for each
     * block a list length and an info list. Each info list is a count of entries, each made of an
     * unused int, a type, a length and that many bytes. Only entries of type 3014 (the "id" field)
     * are kept, mapped to the remaining byte count at the start of their list.
     */
    private void loadKeyBlocks(InputStream is) throws KeyFileException {
        entries.clear();
        int offset = 0;
        int infoListLength = 0;
        rootPacket = new Packet(is, 2);
        // A count of zero or less means the data did not decrypt into a usable key file.
        if(settings.readInt(is) <= 0) {
            throw new KeyFileException(3020);
        }
        int totalBlockCount = 0;
        int i = 0;
        try {
            totalBlockCount = settings.readInt(is);
            for(i = 0; i < totalBlockCount; i++) {
                infoListLength = settings.readInt(is);
                // Recorded before the list's count is read, so getValue can seek back to the list
                // start as the decrypted size minus this value.
                offset = is.available();
                int infoType = 0;
                int infoLength = 0;
                int infoCount = settings.readInt(is);
                for(int infoIndex = 0; infoIndex < infoCount; infoIndex++) {
                    settings.readInt(is); // No use.
                    infoType = settings.readInt(is);
                    infoLength = settings.readInt(is);
                    // Type 0 ends parsing with 3020.
                    if(infoType == 0) {
                        throw new KeyFileException(3020);
                    }
                    if(infoType == 3014) {
                        // The id is decoded as UTF-16LE, lowercased and trimmed before it becomes
                        // a map key.
                        entries.put(new String(settings.readBytes(is, infoLength), "UTF-16LE").toLowerCase().trim(),
                                new Integer(offset));
                    } else {
                        settings.readBytes(is, infoLength);
                    }
                }
            }
            // Each further section needs at least 16 bytes left; its head list is appended to
            // rootPacket. version ends at 1 with no extra section and at 3 with two, because it is
            // incremented once per extra section.
            for(version = 1; is.available() >= 16; version++) {
                Packet headPacket = new Packet(is, 1);
                rootPacket.add(rootPacket.getCount(), headPacket.getDataList(0));
                if(settings.readInt(is) <= 0) {
                    throw new KeyFileException(3020);
                }
                offset = 0;
                infoListLength = 0;
                totalBlockCount = settings.readInt(is);
                for(i = 0; i < totalBlockCount; i++) {
                    infoListLength = settings.readInt(is);
                    offset = is.available();
                    int infoType = 0;
                    int infoLength = 0;
                    int infoCount = settings.readInt(is);
                    for(int infoIndex = 0; infoIndex < infoCount; infoIndex++) {
                        settings.readInt(is); // No use.
                        infoType = settings.readInt(is);
                        infoLength = settings.readInt(is);
                        if(infoType == 0) {
                            throw new KeyFileException(3020);
                        }
                        if(infoType == 3014) {
                            entries.put(new String(settings.readBytes(is, infoLength), "UTF-16LE").toLowerCase().trim(),
                                    new Integer(offset));
                        } else {
                            settings.readBytes(is, infoLength);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Every exception inside this try, including the 3020 thrown for a zero type, is
            // logged and rethrown as 3020.
            Logger.getInstance().logException(e);
            throw new KeyFileException(3020);
        }
    }

    /**
     * Returns raw or re-encoded bytes for fields of value type 0 or 2, by rereading the decrypted
     * file up to the id's info list; other fields give null.
     */
    public byte[] getValue(String id, String value) throws KeyFileException {
        if(false == isServiceEnabled(id)) {
            throw new KeyFileException(3001, "getValue(" + id + ", " + value + ")");
        }
        if("".compareTo(value) == 0) {
            // An empty field name returns the id's own bytes without reading the file.
            return id.getBytes();
        }
        int valueType = getValueType(value);
        // An unknown field has value type -1, so it also returns null here.
        if(valueType != 0 && valueType != 2) {
            return null;
        }
        InputStream is = null;
        try {
            // An id missing from entries gives a null unboxing, which becomes -61 in the generic
            // catch.
            int offset = ((Integer) entries.get(new String(id).toLowerCase())).intValue();
            Cipher cipher = Cipher.getInstance(name);
            cipher.init(1, settings.getKey());
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), Config.getInstance().getInt(
                    "FileBufferSize", 64 * 1024));
            CipherInputStream cis = new CipherInputStream(bis, cipher);
            is = new BufferedInputStream(cis, 1024);
            is.skip(10);
            // After the same 10-byte skip as in loading, available() minus the stored remaining
            // count is the list's distance ahead. Example: 5000 available with a stored 1200 gives
            // 3800.
            int infoOffset = is.available() - offset;
            byte[] outBuf = new byte[1024];
            // Example with 3800: AES, or ARIA below 1024, skips 3072; ARIA otherwise skips 2048
            // and reads 1024 to reach 3072. The remaining 728 bytes are consumed below.
            if("AES".compareTo(name) == 0 || infoOffset < 1024) {
                is.skip((infoOffset / 1024) * 1024);
            } else {
                is.skip((infoOffset / 1024) * 1024 - 1024);
                is.read(outBuf, 0, 1024);
            }
            if(infoOffset % 1024 != 0) {
                // Near the end of the buffered data, it reads the next chunk straight from the
                // cipher stream into outBuf and parses from a byte-array stream over it. The count
                // still to discard is reduced by the difference between available and what that
                // read returned.
                if(is.available() < 1024) {
                    int available = is.available();
                    int readCount = cis.read(outBuf, 0, outBuf.length);
                    is.close();
                    is = new ByteArrayInputStream(outBuf, 0, readCount);
                    is.read(outBuf, 0, infoOffset % 1024 - (available - readCount));
                } else {
                    is.read(outBuf, 0, infoOffset % 1024);
                }
            }
            int valueDataType = getDataType(value); // Data Type
            int infoType = 0;
            int infoLength = 0;
            // Scans the id's info list in order and returns the first entry whose type equals the
            // field's data type.
            int infoCount = settings.readInt(is);
            for(int infoIndex = 0; infoIndex < infoCount; infoIndex++) {
                settings.readInt(is); // No use.
                infoType = settings.readInt(is);
                infoLength = settings.readInt(is);
                if(infoType == 0) {
                    // A zero type stops the scan with null.
                    return null;
                }
                if(infoType == valueDataType) {
                    byte[] tmp = settings.readBytes(is, infoLength);
                    if(valueType == 2) {
                        // Value type 2 is stored as UTF-16LE and returned re-encoded in the
                        // platform default charset.
                        tmp = new String(tmp, "UTF-16LE").getBytes();
                    }
                    return tmp;
                }
                settings.readBytes(is, infoLength);
            }
        } catch(CipherException ce) {
            Logger.getInstance().logException(ce);
            throw new KeyFileException(ce.getCode());
        } catch(Exception e) {
            Logger.getInstance().logException(e);
            throw new KeyFileException(-61);
        } finally {
            try {
                if(null != is) {
                    is.close();
                    is = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when the list has no entry of the wanted type.
        return null;
    }

    /**
     * Counterpart of getValue for value types 1 and 3 (the private key, public key, id and text
     * fields), returning chars; the seek and scan steps are the same.
     */
    public char[] getValueCharArray(String id, String value) throws KeyFileException {
        if(false == isServiceEnabled(id)) {
            throw new KeyFileException(3001, "getValueCharArray(" + id + ", " + value + ")");
        }
        if("".compareTo(value) == 0) {
            return id.toCharArray();
        }
        int valueType = getValueType(value);
        if(valueType != 1 && valueType != 3) {
            return null;
        }
        InputStream is = null;
        try {
            int offset = ((Integer) entries.get(new String(id).toLowerCase())).intValue();
            Cipher cipher = Cipher.getInstance(name);
            cipher.init(1, settings.getKey());
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), Config.getInstance().getInt(
                    "FileBufferSize", 64 * 1024));
            CipherInputStream cis = new CipherInputStream(bis, cipher);
            is = new BufferedInputStream(cis, 1024);
            is.skip(10);
            int infoOffset = is.available() - offset;
            byte[] outBuf = new byte[1024];
            if("AES".compareTo(name) == 0 || infoOffset < 1024) {
                is.skip((infoOffset / 1024) * 1024);
            } else {
                is.skip((infoOffset / 1024) * 1024 - 1024);
                is.read(outBuf, 0, 1024);
            }
            if(infoOffset % 1024 != 0) {
                if(is.available() < 1024) {
                    int available = is.available();
                    int readCount = cis.read(outBuf, 0, outBuf.length);
                    is.close();
                    is = new ByteArrayInputStream(outBuf, 0, readCount);
                    is.read(outBuf, 0, infoOffset % 1024 - (available - readCount));
                } else {
                    is.read(outBuf, 0, infoOffset % 1024);
                }
            }
            int valueDataType = getDataType(value);
            int infoType = 0;
            int infoLength = 0;
            int infoCount = settings.readInt(is);
            for(int infoIndex = 0; infoIndex < infoCount; infoIndex++) {
                settings.readInt(is); // No use
                infoType = settings.readInt(is);
                infoLength = settings.readInt(is);
                if(infoType == 0) {
                    return null;
                }
                if(infoType == valueDataType) {
                    if(valueType == 1) {
                        // Value type 1 is decoded with the platform default charset and left
                        // untrimmed; type 3 is decoded as UTF-16LE and trimmed.
                        return new String(settings.readBytes(is, infoLength)).toCharArray();
                    }
                    return new String(settings.readBytes(is, infoLength), "UTF-16LE").trim().toCharArray();
                }
                settings.readBytes(is, infoLength);
            }
        } catch(CipherException ce) {
            Logger.getInstance().logException(ce);
            throw new KeyFileException(ce.getCode());
        } catch(Exception e) {
            Logger.getInstance().logException(e);
            throw new KeyFileException(-61);
        } finally {
            try {
                if(null != is) {
                    is.close();
                    is = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Both lookups return -1 for a name not in fieldNames, and the accessors then yield null.
     */
    private int getValueType(String value) {
        for(int i = 0; i < fieldNames.length; i++) {
            if(fieldNames[i].compareTo(value) == 0) {
                return valueTypes[i];
            }
        }
        return -1;
    }

    private int getDataType(String value) {
        for(int i = 0; i < fieldNames.length; i++) {
            if(fieldNames[i].compareTo(value) == 0) {
                return dataTypes[i];
            }
        }
        return -1;
    }

}

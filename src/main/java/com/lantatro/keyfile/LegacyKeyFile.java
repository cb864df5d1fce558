/*
 * Reads a block-structured encrypted key file in which each id owns one fixed-size block. The file
 * is parsed once with AES, falling back to ARIA when that fails. loadKeyData keeps the header, the
 * encrypted master key from block 0, and a map from lowercase id name to block number. getValue
 * later reopens the file with the cipher that worked, which is recorded in name. It positions the
 * decrypted stream at that id's block and copies out one named field, using the
 * fieldNames/blockSizes layout. getBlockSize depends on header, so loadKeyData must run before any
 * lookup.
 */
package com.lantatro.keyfile;

import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherException;
import com.lantatro.crypto3.CipherInputStream;
import com.lantatro.util.Config;
import com.lantatro.util.Logger;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LegacyKeyFile extends AbstractKeyFile {

    /**
     * Field i of a block takes blockSizes[i] bytes, starting at the sum of the earlier sizes; for
     * example "idName" spans bytes 36–85.
     */
    private static final String[] fieldNames = new String[] { "", "key", "idName", "indexInfo", "accessClassID",
            "onlineGradeAuth", "offlineGradeAuth" };
    /**
     * The sizes total 20+16+50+128+1024+76+76 = 1390, which is the block size getBlockSize gives
     * for key type 2.
     */
    private static final int[] blockSizes = new int[] { 20, 16, 50, 128, 1024, 76, 76 };

    // Fields
    private KeyFileHeader header;

    // Constructors.
    public LegacyKeyFile(String fileName) throws KeyFileException {
        super(fileName);
    }

    // Accessors
    public int getKeyType() throws KeyFileException {
        return header.getKeyType();
    }

    public int getVersion() {
        return header.detectFormat();
    }

    /**
     * Decodes the header's extra bytes with the platform default charset and trims the surrounding
     * padding.
     */
    public String getServerID() {
        return (new String(header.getExtraHeader())).trim();
    }

    public String getServerName() {
        return (new String(header.getTrailer())).trim();
    }

    public void checkService(String serviceID) throws Exception {
    }

    // Methods
    protected void loadKeyData() throws KeyFileException {
        // A fresh header per load, with its file size set before readHeader is called on it.
        header = new KeyFileHeader();

        if(false == file.exists()) {
            throw new KeyFileException(-31, "parse() FAIL - file = " + file);
        }

        header.setFileSize((int) file.length());

        BufferedInputStream bis = null;
        try {
            try {
                // AES decryption
                Cipher cipher = Cipher.getInstance("AES");
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file),
                        Config.getInstance().getInt("FileBufferSize", 64 * 1024));
                bis = new BufferedInputStream(new CipherInputStream(is, cipher), 1024);
                header.readHeader(bis);
                loadBlockIndex(bis);
                name = "AES";
            } catch(Exception ex) {
                // Any failure in the AES attempt, including header or index parsing, ends up here;
                // that stream is closed and the file is read again from the start with ARIA.
                if(null != bis) {
                    bis.close();
                    bis = null;
                }

                // ARIA decryption
                Cipher cipher = Cipher.getInstance("ARIA");
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file),
                        Config.getInstance().getInt("FileBufferSize", 64 * 1024));
                bis = new BufferedInputStream(new CipherInputStream(is, cipher), 1024);
                header = new KeyFileHeader(); // drop what the AES read left in it
                header.setFileSize((int) file.length());
                header.readHeader(bis);
                loadBlockIndex(bis);
                name = "ARIA";
            }
        } catch(CipherException ce) {
            // Failures of the ARIA retry surface here: cipher errors keep their own code, and
            // every other exception becomes 3020.
            Logger.getInstance().logException(ce);
            throw new KeyFileException(ce.getCode());
        } catch(Exception e) {
            Logger.getInstance().logException(e);
            throw new KeyFileException(3020);
        } finally {
            try {
                if(null != bis) {
                    bis.close();
                    bis = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads whole blocks until readFully returns fewer bytes than a block, so a trailing partial
     * block is ignored; block numbers start at 0 for the master-key block.
     */
    private void loadBlockIndex(InputStream is) throws KeyFileException {
        entries.clear();

        int blockCnt = 0;
        byte[] block = new byte[getBlockSize()];

        try {
            while(readFully(is, block) == block.length) {
                if(blockCnt == 0) {
                    // Master key
                    encryptedMasterKey = new byte[16];
                    // Bytes 20–35 of block 0 are the "key" field (offset 20, size 16 in the layout
                    // tables).
                    System.arraycopy(block, 20, encryptedMasterKey, 0, encryptedMasterKey.length);
                } else {
                    // ID name
                    int index = 0;
                    // The id name runs up to the first zero byte within the first 20 bytes, or all
                    // 20 when none is zero; it is stored lowercased so lookups ignore case.
                    for(index = 0; index < 20; index++) {
                        if(block[index] == 0x0) {
                            break;
                        }
                    }

                    entries.put(new String(block, 0, index).toLowerCase(), new Integer(blockCnt));
                }

                blockCnt++;
            }
        } catch(Exception e) {
            Logger.getInstance().logException(e);
            throw new KeyFileException(3020);
        }
    }

    /**
     * Returns the bytes of field value for id by reopening and decrypting the file up to that id's
     * block, so each call rereads the file from its start.
     */
    public byte[] getValue(String id, String value) throws KeyFileException {
        if(false == isServiceEnabled(id)) {
            throw new KeyFileException(3001, "getValue(" + id + ", " + value + ")");
        }

        // An empty field name returns the id's own bytes without touching the file.
        if("".compareTo(value) == 0) {
            return id.getBytes();
        }

        byte[] block = new byte[getBlockSize()];
        byte[] item = new byte[] {};

        BufferedInputStream bis = null;

        try {
            // An id missing from entries gives a null unboxing, which the generic catch turns into
            // -61.
            int blockCnt = ((Integer)entries.get(new String(id).toLowerCase())).intValue();
            // Example: with a 1390-byte block and block number 2, the block starts at the header
            // size + 2780 bytes into the decrypted stream.
            int blockOffset = header.getSize() + blockCnt * getBlockSize();

            if("AES".equals(name)) {
                // AES decryption
                Cipher cipher = Cipher.getInstance("AES");
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file),
                        Config.getInstance().getInt("FileBufferSize", 64 * 1024));
                bis = new BufferedInputStream(new CipherInputStream(is, cipher), 1024);
                // Example: a blockOffset of 2800 skips 2048 bytes, then reads and discards 752 to
                // land on the block.
                bis.skip((blockOffset / 1024) * 1024);
                if(blockOffset % 1024 != 0) {
                    bis.read(new byte[1024], 0, blockOffset % 1024);
                }

                if(readFully(bis, block) != getBlockSize()) {
                    throw new KeyFileException(3020);
                }

                // An unknown field name makes indexOf return -1; blockSizes[-1] then throws the
                // ArrayIndexOutOfBoundsException that leads to a null result.
                item = new byte[blockSizes[indexOf(value)]];
                System.arraycopy(block, offsetOf(value), item, 0, item.length);
            } else {
                if(null != bis) {
                    bis.close();
                    bis = null;
                }

                // ARIA decryption
                Cipher cipher = Cipher.getInstance("ARIA");
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file),
                        Config.getInstance().getInt("FileBufferSize", 64 * 1024));
                bis = new BufferedInputStream(new CipherInputStream(is, cipher), 1024);
                // Reaches the same position as the AES path but consumes the last whole kilobyte
                // with read: for 2800 it skips 1024, reads 1024, and then reads 752 below.
                if(blockOffset >= 1024) {
                    bis.skip((blockOffset / 1024) * 1024 - 1024);
                    bis.read(new byte[1024], 0, 1024);
                } else {
                    bis.skip((blockOffset / 1024) * 1024);
                }

                if(blockOffset % 1024 != 0) {
                    bis.read(new byte[1024], 0, blockOffset % 1024);
                }

                if(readFully(bis, block) != getBlockSize()) {
                    throw new KeyFileException(3020);
                }

                item = new byte[blockSizes[indexOf(value)]];
                System.arraycopy(block, offsetOf(value), item, 0, item.length);
            }
        } catch(ArrayIndexOutOfBoundsException e) {
            // Out-of-range field lookups end here with null rather than an exception.
            return null;
        } catch(CipherException ce) {
            Logger.getInstance().logException(ce);
            throw new KeyFileException(ce.getCode());
        } catch(Exception e) {
            Logger.getInstance().logException(e);
            throw new KeyFileException(-61);
        } finally {
            try {
                if(null != bis) {
                    bis.close();
                    bis = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    public char[] getValueCharArray(String id, String value) throws KeyFileException {
        // Not implemented.
        return null;
    }

    /**
     * Block size per header key type: 36 for type 0, 90 for type 1, 1390 for type 2; any other
     * type yields 0.
     */
    private int getBlockSize() throws KeyFileException {
        int size = 0;

        switch(header.getKeyType()) {
        case 0:
            size = 2 + 2 + 4 + 20 + 2 + 6;
            break;
        case 1:
            size = 2 + 2 + 4 + 20 + 2 + 10 + 2 + 2 + 42;
            break;
        case 2:
            size = 1390;
            break;
        }

        return size;
    }

    private int indexOf(String value) {
        for(int index = 0; index < fieldNames.length; index++) {
            if(fieldNames[index].compareTo(value) == 0) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Sums the sizes of the fields before the match, e.g. "indexInfo" gives 20+16+50 = 86; a name
     * not in the table sums every size, giving 1390.
     */
    private int offsetOf(String value) {
        int offset = 0;
        for(int index = 0; index < fieldNames.length; index++) {
            if(fieldNames[index].compareTo(value) == 0) {
                break;
            }
            offset += blockSizes[index];
        }
        return offset;
    }

    /**
     * Calls read once per 1024-byte chunk and once for the remainder, and returns the byte total
     * for callers to compare with block.length. Example: for 1390 bytes it reads 1024 at 0, then
     * 366 at 1024; for 36 bytes the loop is skipped and one read of 36 starts at 0.
     */
    private int readFully(InputStream is, byte[] block) throws IOException {
        int readCount = 0;
        int totalReadCount = 0;
        int blockCount = block.length / 1024;
        int i = 0;

        for(i = 0; i < blockCount; i++) {
            readCount = is.read(block, i * 1024, 1024);
            if(readCount == -1) {
                break;
            }
            totalReadCount += readCount;
        }

        if(block.length % 1024 != 0) {
            readCount = is.read(block, i * 1024, block.length % 1024);
            if(readCount != -1) {
                totalReadCount += readCount;
            }
        }

        return totalReadCount;
    }

}

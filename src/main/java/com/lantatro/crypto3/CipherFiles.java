/*
 * Decrypts file or stream contents into a byte array by reading decrypted 1024-byte chunks through
 * CipherInputStream and stripping padding announced by a trailing marker record. decryptFile opens
 * the file and hands it to the four-argument decryptStream. That method skips a header of start
 * bytes and holds back each full chunk until the next read shows whether a padding record follows.
 * It closes the streams it wraps when done, and every failure surfaces as CipherException code
 * 4001.
 */
package com.lantatro.crypto3;

import com.lantatro.util.Config;
import com.lantatro.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CipherFiles {

    public static byte[] decryptFile(Cipher cipher, File file, int start) throws CipherException {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
        } catch (Exception ex) {
            throw new CipherException(4001);
        }

        // The file length only sets the output buffer's initial capacity; the buffer grows as
        // needed.
        return decryptStream(cipher, fis, start, (int) file.length());
    }

    public static byte[] decryptStream(Cipher cipher, InputStream is, int start) throws CipherException {
        // 32 is just an initial capacity for the output buffer, which grows as data arrives.
        return decryptStream(cipher, is, start, 32);
    }

    public static byte[] decryptStream(Cipher cipher, InputStream is, int start, int filesize) throws CipherException {
        ByteArrayOutputStream baos = null;
        CipherInputStream cis = null;
        BufferedInputStream bis = null;
        int nRead = 0;
        int nPadBlockSize = 0;
        int PROCESS_BLOCK_SIZE = 1024;
        byte[] bBuf = new byte[PROCESS_BLOCK_SIZE];
        byte[] backupBuf = new byte[PROCESS_BLOCK_SIZE];
        int nReadBackup = 0;

        try {
            baos = new ByteArrayOutputStream(filesize);

            bis = new BufferedInputStream(is, Config.getInstance().getInt("FileBufferSize", 65536));
            
            // Any skip that covers fewer than start bytes is treated as failure.
            if (bis.skip(start) != start) {
                throw new CipherException(4001);
            }

            cis = new CipherInputStream(bis, cipher);

            boolean isFirst = true;

            while ((nRead = cis.read(bBuf, 0, PROCESS_BLOCK_SIZE)) != -1) {
                nReadBackup = nRead;
                // A full chunk may be the last data chunk, whose padding is only known from the
                // record after it. So it is parked in backupBuf, and the chunk parked earlier is
                // written out instead.
                if (nRead == PROCESS_BLOCK_SIZE) {
                    if (isFirst == false) {
                        baos.write(backupBuf, 0, nRead);
                    } else {
                        isFirst = false;
                    }
                    
                    System.arraycopy(bBuf, 0, backupBuf, 0, nRead);
                    
                    continue;
                }
                
                String strCompareData = new String(bBuf, 0, "SCDSZP".length());
                
                // a short trailing record holds the padding size of the previous block
                if (nRead == 15 && "SCDSZP".compareTo(strCompareData) == 0) {
                    nPadBlockSize = Util.getInstance().bytesToInt(bBuf, "SCDSZP".length());
                    // Writes the held block minus its padding: a padding value of 100 keeps 924 of
                    // the 1024 bytes.
                    baos.write(backupBuf, 0, (PROCESS_BLOCK_SIZE - nPadBlockSize));
                } else {
                    // Any other short read is plain final data. A held block is flushed first,
                    // then isFirst is reset so that block is not written a second time.
                    if (isFirst == false) {
                        baos.write(backupBuf, 0, PROCESS_BLOCK_SIZE);
                    }
                    isFirst = true;
                    baos.write(bBuf, 0, nRead);
                }
            }
            // The stream ended on a full chunk with no padding record, so the held chunk is
            // written whole.
            if (nReadBackup == PROCESS_BLOCK_SIZE) {
                baos.write(backupBuf, 0, PROCESS_BLOCK_SIZE);
            }

            return baos.toByteArray();
        } catch (Exception ex) {
            // This also rewraps the CipherException from the skip check, keeping code 4001 with
            // the original text in the message.
            throw new CipherException(4001, ex.toString());
        } finally {
            try {
                if (cis != null) {
                    cis.close();
                    cis = null;
                }
                if (bis != null) {
                    bis.close();
                    bis = null;
                }
                if (baos != null) {
                    // reset runs after toByteArray has made its copy, so the returned array is
                    // unaffected.
                    baos.reset();
                    baos = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

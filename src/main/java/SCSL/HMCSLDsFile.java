/*
 * Decrypts a document through a DocumentEncryptor and appends a fixed-size binary record of each
 * attempt to a daily transaction log. Both decrypt methods return the encryptor's result code
 * unchanged after passing it to writeTransLog. writeTransLog does nothing unless the TransLogPath
 * setting is non-empty, and it rejects oversized identifiers. It appends to the file named by
 * getLogFile, whose first 4 bytes hold a record count that is read, incremented and rewritten on
 * every append.
 */
package SCSL;

import com.lantatro.crypto.DocumentEncryptor;
import com.lantatro.util.Config;
import com.lantatro.util.Logger;
import com.lantatro.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HMCSLDsFile {
	Logger logger = Logger.getInstance();
	Util util = Util.getInstance();
	Config config = Config.getInstance();
	
	private DocumentEncryptor decryptor = null;
	
	public HMCSLDsFile() {
		decryptor = new DocumentEncryptor();
	}
	
	public void SettingPathForProperty(String propertyPath) {
		decryptor.setPropertyPath(propertyPath);
	}
	
	/**
	 * Uses mode 0 and a null final argument; both successes and failures reach the transaction
	 * log.
	 */
	public int CreateDecryptFile(String keyFileName, String id, String srcFileName, String dstFileName, String createPlace, String loginId) {
		int ret = decryptor.decrypt(keyFileName, id, srcFileName, dstFileName, 0, null);
		// Type id "123" is recorded when decrypt returns 0 and "124" for any other result, so
		// failures are logged too.
		String typeId = (0 == ret ? "123" : "124");
		writeTransLog(createPlace, typeId, loginId, srcFileName, dstFileName, ret);
		return ret;
	}

	public int CreateDecryptFileDAC(String keyFileName, String id, String srcFileName, String dstFileName, String createPlace, String loginId) {
		// Same as CreateDecryptFile but passes mode 1 to decrypt.
		int ret = decryptor.decrypt(keyFileName, id, srcFileName, dstFileName, 1, null);
		String typeId = (0 == ret ? "123" : "124");
		writeTransLog(createPlace, typeId, loginId, srcFileName, dstFileName, ret);
		return ret;
	}
	
	/**
	 * Each record is 1397 bytes of zero-padded fields: typeId 4, time 20, loginId 21, dstFileName
	 * 522, srcFileName 522, return value 257 and createPlace 51.
	 */
	private void writeTransLog(String createPlace, String typeId, String loginId, String srcFileName, String dstFileName, int returnValue) {
		String logPath = config.getString("TransLogPath", "");
		if ("".equals(logPath)) {
			return;
		}
		
		logger.debug("writeTransLog()");
		logger.log("INFO",
				":" + createPlace + ":" + typeId + ":" + loginId + ":" + srcFileName + ":" + dstFileName + ":");
		logger.log("INFO", ":" + returnValue + ":");
		
		// check parameter
		if (null == createPlace || null == typeId || null == loginId) {
			logger.log("WARNING", "createPlace(or typeId or loginId) is null");
			return;
		} else if (51 < createPlace.getBytes().length || 4 < typeId.getBytes().length
				|| 21 < loginId.getBytes().length) {
			logger.log("WARNING", "createPlace(or typeId or loginId) size error");
			return;
		}

		RandomAccessFile raf = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int count = 1;
			File logFile = getLogFile();
			raf = new RandomAccessFile(logFile, "rw");
			// An existing file's count is read and incremented, so a file holding 3 records gets
			// 4. A new, empty file instead gets a count of 1 placed in the buffer ahead of the
			// first record, giving it its header.
			if (0 != logFile.length()) {
				byte[] buf = new byte[4];
				raf.read(buf, 0, 4);
				count = util.bytesToInt(buf, 0) + 1;
			} else {
				baos.write(util.intToBytes(count));
			}
			raf.seek(0);

			// Moves to the current end so the buffered bytes are appended after existing records.
			raf.seek(logFile.length());
			byte[] typeIdBuf = new byte[4];
			byte tmpBuf[] = typeId.getBytes();
			System.arraycopy(tmpBuf, 0, typeIdBuf, 0, tmpBuf.length);
			baos.write(typeIdBuf);
			
			byte[] timeBuf = new byte[20];
			tmpBuf = util.formatNowBytes();
			System.arraycopy(tmpBuf, 0, timeBuf, 0, tmpBuf.length);
			baos.write(timeBuf);

			byte[] loginIdBuf = new byte[21];
			tmpBuf = loginId.getBytes();
			System.arraycopy(tmpBuf, 0, loginIdBuf, 0, tmpBuf.length);
			baos.write(loginIdBuf);

			byte[] fileNameBuf = new byte[522];
			// Both file names are stored as UTF-16LE, 2 bytes per unit, unlike the other text
			// fields.
			tmpBuf = dstFileName.getBytes("UTF-16LE");
			System.arraycopy(tmpBuf, 0, fileNameBuf, 0, tmpBuf.length);
			baos.write(fileNameBuf);

			byte[] srcFileNameBuf = new byte[522];
			tmpBuf = srcFileName.getBytes("UTF-16LE");
			System.arraycopy(tmpBuf, 0, srcFileNameBuf, 0, tmpBuf.length);
			baos.write(srcFileNameBuf);

			byte[] reasonBuf = new byte[257];
			// The result code is written as decimal text, e.g. -3 becomes the three bytes of "-3".
			tmpBuf = Integer.toString(returnValue).getBytes();
			System.arraycopy(tmpBuf, 0, reasonBuf, 0, tmpBuf.length);
			baos.write(reasonBuf);

			byte[] createPlaceBuf = new byte[51];
			tmpBuf = createPlace.getBytes();
			System.arraycopy(tmpBuf, 0, createPlaceBuf, 0, tmpBuf.length);
			baos.write(createPlaceBuf);
			raf.write(baos.toByteArray());

			// write the updated record count at the head of the file
			raf.seek(0);
			raf.write(util.intToBytes(count));
		} catch (Exception e) {
			logger.log("WARNING", e.toString());
		} finally {
			try {
				if (raf != null) {
					raf.close();
					raf = null;
				}
				baos.close();
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Adds a trailing slash so the directory and file name join correctly. mkdir creates only the
	 * last directory level. The file name is transLog followed by today's date as yyyyMMdd and
	 * ".sc", so a new file starts each day.
	 */
	private File getLogFile() throws Exception {
		String logPath = config.getString("TransLogPath", "");
		logPath = Util.getInstance().withTrailingSlash(logPath);
		File logDir = new File(logPath);
		logDir.mkdir();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateString = sdf.format(new Date());
		File logFile = new File(logPath + "transLog" + dateString + ".sc");
		logger.debug("logPath : " + logPath);
		return logFile;
	}
}

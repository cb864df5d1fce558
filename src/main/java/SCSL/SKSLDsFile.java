/*
 * Encrypts a file through an SLDsFile delegate and logs each outcome under the directory named by
 * the drm.SLTransLogDir property. SKSLDsEncFileDAC either copies the file in bypass mode, copies a
 * file whose extension isAllowedExtension rejects, or encrypts it with SLDsEncFileDACV2. The last
 * two paths take the drm.SLMonitorSyncFlag property as a process-wide lock, call writeMonitorLog
 * and writeTransLog, then free it. The monitor log keeps running success and failure counts, and
 * the trans log appends one fixed-size record per call to a daily file. Init, add and decrypt
 * calls go straight to SLDsFile.
 */
package SCSL;

import com.lantatro.crypto.ByteUtil;
import com.lantatro.util.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SKSLDsFile {
	/**
	 * Delegate for the init, add-user, add-group, encryption and decryption calls; each SKSLDsFile
	 * creates its own.
	 */
	SLDsFile sldsFile = new SLDsFile();
	/**
	 * Obtained with getInstance; supplies file copying, the extension check and the int-to-byte
	 * conversions used by both log formats.
	 */
	ByteUtil cryptoHelper = ByteUtil.getInstance();
	Logger logger = Logger.getInstance();

	public void SKSLDsInitDAC() {

		logger.debug("\r\n!... SKSLDsInitDAC start Ver 20070905...! ");
		sldsFile.SLDsInitDAC();

	}

	/**
	 * Returns SLDsAddUserDAC's result unchanged; the expiry and limit arguments are not checked
	 * here. The group variant below does the same through SLDsAddGroupDAC.
	 */
	public int SKSLDsAddUserDAC(String id, String auth, int nExpireDate, int nReadLimit, int nPrintLimit) {
		logger.debug("\r\n!... SKSLDsAddUserDAC start Ver 20070905...! ");
		return sldsFile.SLDsAddUserDAC(id, auth, nExpireDate, nReadLimit, nPrintLimit);
	}

	public int SKSLDsAddGroupDAC(String id, String auth, int nExpireDate, int nReadLimit, int nPrintLimit) {
		logger.debug("\r\n!... SKSLDsAddGroupDAC start Ver 20070905...! ");
		return sldsFile.SLDsAddGroupDAC(id, auth, nExpireDate, nReadLimit, nPrintLimit);
	}

	/**
	 * Passes an empty system name and system number 0, so a trans-log record written for this call
	 * has a system-name field of 51 zero bytes.
	 */
	public int SKSLDsEncFileDAC(String keyFileName, String srcFileName, String dstFileName, String loginID, int option) {
		return SKSLDsEncFileDAC(keyFileName, srcFileName, dstFileName, loginID, option, "", 0);
	}

	/**
	 * Returns -101 when a required system property is missing, -103 in bypass mode, -71 when the
	 * file was copied unencrypted, -1 when the sync flag stays taken and -61 when a success cannot be
	 * logged or on a logging exception; otherwise it returns the encryptor's own result.
	 */
	public int SKSLDsEncFileDAC(String keyFileName, String srcFileName, String dstFileName, String loginID, int option,
			String systemName, int systemNumber) {
		logger.debug("\r\n!...SKSLDsEncFileDAC start Ver 20070905...! ");
		logger.debug("SKSLDsEncFileDAC...strLoginID : " + loginID + "");
		int nRet = -1;

		// Both properties are read on every call, so they can change while the JVM runs. If either
		// is missing, -101 is returned before copyFile or the encryptor is called.
		java.lang.String szDownloadMethod = System.getProperty("drm.download.method");
		// The log file names are appended to szLogDir with no separator, so it must end with one:
		// "logs/" gives logs/apiMonitorLog6.sc.
		java.lang.String szLogDir = System.getProperty("drm.SLTransLogDir");
		if (szLogDir == null) {
			logger.debug("SKSLDsEncFileDAC... szLogDir is null..  ");
			return -101;
		}

		if (szDownloadMethod == null) {
			logger.debug("SKSLDsEncFileDAC... szDownloadMethod is null..  ");
			return -101;
		}

		// compareTo returning 0 is an exact, case-sensitive match, so only "bypass" skips both
		// encryption and logging.
		if (szDownloadMethod.compareTo("bypass") == 0)
		{
			cryptoHelper.copyFile(srcFileName, dstFileName);
			logger.debug("SKSLDsEncFileDAC... bypassMode..  ");
			return -103;
		}


		// When isAllowedExtension returns 0, the file is copied instead of encrypted, yet the copy
		// is logged as a success: type "120" and a raised success count.
		if (cryptoHelper.isAllowedExtension(srcFileName) == 0) {
			cryptoHelper.copyFile(srcFileName, dstFileName);
			int nSyncStatus = 0;
			try {
				String syncFlagKey = "drm.SLMonitorSyncFlag";
				java.lang.String szSync = System.getProperty(syncFlagKey);
				// The flag must already be set, for example to "0"; any value other than "1"
				// counts as free. A missing flag returns -101 after copyFile has already run.
				if (szSync == null) {
					logger.debug("SKSLDsEncFileDAC... szSync is null..  ");
					return -101;
				}
				// wait for the monitor sync flag to be free, then take it
				// The flag is read again after each 100 ms; while it stays "1" this waits 30 ×
				// 100 ms = 3 s and then returns -1; the two loops below wait 20 × 100 ms = 2 s.
				// It is taken only while it still holds the value just read, so of two calls that find
				// it free at once, one takes it and the other waits.
				for (int i = 0; i < 30; i++) {
					if (szSync.compareTo("1") == 0 || !System.getProperties().replace(syncFlagKey, szSync, "1")) {
						Thread.sleep(100);
						szSync = System.getProperty(syncFlagKey);

					}

					else {
						nSyncStatus = 1;
						break;
					}

				}

				// On time-out nothing is logged for this call, and the flag stays as its current
				// holder left it.
				if (nSyncStatus == 0) {
					logger.debug("SKSLDsEncFileDAC... Sync Time out Error... ");
					nSyncStatus = 0;

					return -1;

				}

				// Both writers run even if the first fails, and the flag is freed before their
				// results are judged, so a -61 from either writer still releases it.
				int nMonitor = writeMonitorLog(systemNumber, 1, szLogDir);
				int nTrans = writeTransLog(systemName, 1, szLogDir, loginID, dstFileName, srcFileName, "");
				System.setProperty("drm.SLMonitorSyncFlag", "0");

				// A log the writers could not write (-61) is reported in place of the success.
				return (nMonitor == 0 && nTrans == 0) ? -71 : -61;
			} catch (Exception e) {
				// A call that took the flag frees it on any exception, so later calls do not wait on
				// it; an interrupted wait leaves another holder's flag as it is and keeps the interrupt.
				if (nSyncStatus == 1) {
					System.setProperty("drm.SLMonitorSyncFlag", "0");
				}
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				logger.debug("WriteAPIMonitorToFile... Exception error : " + e + "");
				return -61;
			}
		}

		// Only files whose extension is allowed reach this call. Its result picks the log path
		// that follows, and both 0 and -71 count as success.
		nRet = sldsFile.SLDsEncFileDACV2(keyFileName, systemName, srcFileName, dstFileName, option);

		// Example: the encryptor returns 0 and both writers return 0, so 0 is returned. If either
		// writer returns -61, the method returns -61 even though encryption has already finished.
		if (nRet == 0 || nRet == -71) {
			int nSyncStatus = 0;
			try {

				String syncFlagKey = "drm.SLMonitorSyncFlag";
				java.lang.String szSync = System.getProperty(syncFlagKey);
				if (szSync == null) {
					logger.debug("SKSLDsEncFileDAC... szSync is null..  ");
					return -101;
				}

				for (int i = 0; i < 20; i++) {
					if (szSync.compareTo("1") == 0 || !System.getProperties().replace(syncFlagKey, szSync, "1")) {
						Thread.sleep(100);
						szSync = System.getProperty(syncFlagKey);

					}

					else {
						nSyncStatus = 1;
						break;
					}

				}

				if (nSyncStatus == 0) {
					logger.debug("SKSLDsEncFileDAC... Sync Time out Error... ");
					nSyncStatus = 0;

					return -1;

				}

				int nMonitor = writeMonitorLog(systemNumber, 1, szLogDir);
				int nTrans = writeTransLog(systemName, 1, szLogDir, loginID, dstFileName, srcFileName, "");
				System.setProperty("drm.SLMonitorSyncFlag", "0");
				if (nMonitor != 0 || nTrans != 0) {
					return -61;
				}

			} catch (Exception e) {
				if (nSyncStatus == 1) {
					System.setProperty("drm.SLMonitorSyncFlag", "0");
				}
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				logger.debug("WriteAPIMonitorToFile... Exception error : " + e + "");
				return -61;
			}
		} else {
			// On the failure path the encryptor's code becomes the reason text: -40 is written as
			// "-40". The monitor log's failure count also goes up by one.
			int nSyncStatus = 0;
			try {

				String syncFlagKey = "drm.SLMonitorSyncFlag";
				java.lang.String szSync = System.getProperty(syncFlagKey);
				if (szSync == null) {
					logger.debug("SKSLDsEncFileDAC... szSync is null..  ");
					return -101;
				}

				for (int i = 0; i < 20; i++) {
					if (szSync.compareTo("1") == 0 || !System.getProperties().replace(syncFlagKey, szSync, "1")) {
						Thread.sleep(100);
						szSync = System.getProperty(syncFlagKey);

					}

					else {
						nSyncStatus = 1;
						break;
					}

				}

				if (nSyncStatus == 0) {
					logger.debug("SKSLDsEncFileDAC... Sync Time out Error... ");
					nSyncStatus = 0;

					return -1;

				}

				// Writer results are ignored here, so a failed log still returns the encryptor's
				// code. Only a missing flag, a sync time-out or an exception replace it.
				writeMonitorLog(systemNumber, 0, szLogDir);
				String strReason = String.valueOf(nRet);
				writeTransLog(systemName, 0, szLogDir, loginID, dstFileName, srcFileName, strReason);
				System.setProperty("drm.SLMonitorSyncFlag", "0");

			} catch (Exception e) {
				if (nSyncStatus == 1) {
					System.setProperty("drm.SLMonitorSyncFlag", "0");
				}
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				logger.debug("WriteAPIMonitorToFile... Exception error : " + e + "");
				return -61;
			}
		}

		// Reached after a logged success (0 or -71 with both logs written) or after a logged
		// failure; in both cases the encryptor's own code is returned.
		return nRet;
	}

	/**
	 * Returns CreateDecryptFileDAC's result unchanged; unlike encryption, this reads no properties
	 * and writes no logs.
	 */
	public int SKCreateDecryptFileDAC(String keyFileName, String id, String srcFileName, String dstFileName) {
		logger.debug("\r\n!...SKCreateDecryptFileDAC start Ver 20070919...! ");

		logger.debug("SKCreateDecryptFileDAC... srcFile is not 1.0 docu.. ");
		return sldsFile.CreateDecryptFileDAC(keyFileName, id, srcFileName, dstFileName);
	}

	/**
	 * Keeps one 28-byte record of running totals: 4 bytes written as 6 on creation, a 16-byte
	 * timestamp, then 4-byte success and failure counts. Success 1 counts a success and any other
	 * value counts a failure. Returns 0, or -61 on any exception.
	 */
	private int writeMonitorLog(int MonitorOption, int Success, java.lang.String szLogPath) {
		byte SvrDate[] = new byte[16];

		try {

			// The yyyyMMddHHmmss pattern gives 14 characters, so the 16-byte field ends in two
			// zero bytes.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			String dateString = formatter.format(new Date());
			byte tDateByte[] = dateString.getBytes();

			System.arraycopy(tDateByte, 0, SvrDate, 0, tDateByte.length);

			java.lang.String szLog = szLogPath + "apiMonitorLog6.sc";
			logger.debug("WriteAPIMonitorToFile... szLogPath.. : " + szLog + "");

			File logFile = new File(szLog);
			int nIndex = 0;
			byte[] bIntArray = new byte[4];
			// A new file starts with this call already counted: 1 and 0 for a success, 0 and 1 for
			// a failure.
			if (!logFile.isFile()) {
				logger.debug("WriteAPIMonitorToFile... MonitorLog not exits... -> create file... ");
				RandomAccessFile logStream = new RandomAccessFile(logFile, "rw");

				bIntArray = cryptoHelper.intToBytes(6);
				logStream.write(bIntArray, 0, 4);


				logStream.write(SvrDate, 0, 16);

				if (Success == 1) {

					bIntArray = cryptoHelper.intToBytes(1);
					logStream.write(bIntArray, 0, 4);

					bIntArray = cryptoHelper.intToBytes(0);
					logStream.write(bIntArray, 0, 4);

				} else {
					bIntArray = cryptoHelper.intToBytes(0);
					logStream.write(bIntArray, 0, 4);

					bIntArray = cryptoHelper.intToBytes(1);
					logStream.write(bIntArray, 0, 4);
				}
				logStream.close();
			} else {
				// This is a read-modify-write of the counts. Every call in this class holds
				// drm.SLMonitorSyncFlag around it, so those calls do not interleave. Example:
				// counts 5 and 2 plus a failure become 5 and 3.
				RandomAccessFile logStream = new RandomAccessFile(logFile, "rw");


				int nSuccessCount = 0;
				int nFailCount = 0;
				byte bCreatePlace[] = new byte[4];
				byte bUpdateTime[] = new byte[16];
				byte bUSuccessCount[] = new byte[16];
				byte bFailCount[] = new byte[16];

				// The first 4 bytes are read only so they can be written back unchanged; the
				// timestamp is replaced with this call's time.
				logStream.read(bCreatePlace, 0, 4);
				logStream.read(bUpdateTime, 0, 16);
				logStream.read(bUSuccessCount, 0, 4);
				logStream.read(bFailCount, 0, 4);

				nSuccessCount = cryptoHelper.readLittleEndianInt(bUSuccessCount, 0);
				nFailCount = cryptoHelper.readLittleEndianInt(bFailCount, 0);

				if (Success == 1) {
					nSuccessCount = nSuccessCount + 1;
				} else {
					nFailCount = nFailCount + 1;
				}

				bUSuccessCount = cryptoHelper.intToBytes(nSuccessCount);
				bFailCount = cryptoHelper.intToBytes(nFailCount);

				// Seeking back to 0 overwrites the 28-byte record in place instead of appending a
				// second one.
				logStream.seek(0);
				logStream.write(bCreatePlace, 0, 4);
				logStream.write(SvrDate, 0, 16);
				logStream.write(bUSuccessCount, 0, 4);
				logStream.write(bFailCount, 0, 4);

				logStream.close();
			}

		} catch (Exception e) {
			logger.debug("WriteAPIMonitorToFile... Exception error : " + e + "");
			return -61;
		}

		logger.debug("WriteAPIMonitorToFile... success... ");
		return 0;
	}

	/**
	 * Appends one 1397-byte record to the day's file: 4 type bytes, 20 time, 21 user, 522
	 * destination, 522 source, 257 reason and 51 for createPlace. It then raises the record count
	 * at the file's start. Success 1 writes type "120" and any other value writes "121". Returns
	 * 0, or -61 on any exception, which includes a null argument because every string is
	 * dereferenced inside the try.
	 */
	private int writeTransLog(java.lang.String createPlace, int Success, java.lang.String szLogDir,
			java.lang.String userID, java.lang.String dstFileName, java.lang.String srcFileName,
			java.lang.String reasonData) {
		try {
			logger.debug("WriteAPITransLogToFile()");

			// The record's time uses 19 characters, leaving one zero byte in its 20-byte field;
			// the yyyyMMdd date only selects the file.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");

			String timeString = formatter.format(new Date());
			String dateString = formatter2.format(new Date());

			byte SvrTime[] = new byte[20];

			byte tDateByte[] = timeString.getBytes();
			System.arraycopy(tDateByte, 0, SvrTime, 0, tDateByte.length);

			// A new file is named for each calendar day, so the count at its start covers only
			// that day's records.
			java.lang.String logPath = szLogDir + "transLog" + dateString + ".log";

			logger.debug("logPath : " + logPath + "");
			// A value whose bytes exceed its field is refused before the file is opened, so no part
			// of its record is written to shift the records after it.
			if (userID.getBytes().length > 21 || dstFileName.getBytes("UTF-16LE").length > 522
					|| srcFileName.getBytes("UTF-16LE").length > 522 || reasonData.getBytes().length > 257
					|| createPlace.getBytes().length > 51) {
				return -61;
			}
			File logFile = new File(logPath);
			// file layout: record count, followed by fixed-size records
			if (!logFile.isFile()) {
				logger.debug("TransLogFile not exits... -> Now create file.");
				RandomAccessFile logStream = new RandomAccessFile(logFile, "rw");


				// A new file's count starts at 1 for the record written right after it.
				logStream.write(cryptoHelper.intToBytes(1));

				if (Success == 1) {
					byte logTypeID[] = new byte[4];
					java.lang.String logTypeIDStr = "120";

					System.arraycopy(logTypeIDStr.getBytes(), 0, logTypeID, 0, logTypeIDStr.getBytes().length);
					logStream.write(logTypeID);
				} else {
					byte logTypeID[] = new byte[4];
					java.lang.String logTypeIDStr = "121";

					System.arraycopy(logTypeIDStr.getBytes(), 0, logTypeID, 0, logTypeIDStr.getBytes().length);
					logStream.write(logTypeID);
				}

				logStream.write(SvrTime);


				byte userIDAry[] = new byte[21];
				// Each field is zero-padded. A value whose bytes exceed its field was refused above
				// with -61. User, reason and system name use the platform default charset, so their
				// byte length, not their character count, must fit.
				// Paths use UTF-16LE, so 522 bytes hold 261 characters.
				System.arraycopy(userID.getBytes(), 0, userIDAry, 0, userID.getBytes().length);
				logStream.write(userIDAry);

				byte dstPathAry[] = new byte[522];
				System.arraycopy(dstFileName.getBytes("UTF-16LE"), 0, dstPathAry, 0,
						dstFileName.getBytes("UTF-16LE").length);
				logStream.write(dstPathAry);


				byte srcPathAry[] = new byte[522];
				System.arraycopy(srcFileName.getBytes("UTF-16LE"), 0, srcPathAry, 0,
						srcFileName.getBytes("UTF-16LE").length);
				logStream.write(srcPathAry);

				byte reasonAry[] = new byte[257];
				System.arraycopy(reasonData.getBytes(), 0, reasonAry, 0, reasonData.getBytes().length);
				logStream.write(reasonAry);

				byte systemIDAry[] = new byte[51];
				System.arraycopy(createPlace.getBytes(), 0, systemIDAry, 0, createPlace.getBytes().length);
				logStream.write(systemIDAry);

				logStream.close();
			} else {
				logger.debug("TransLogFile exits... -> Now write file.");
				RandomAccessFile logStream = new RandomAccessFile(logFile, "rw");


				byte listCountAry[] = new byte[4];
				int listCount = 0;

				// The 4-byte count is read, raised by one and written back at offset 0 before the
				// record goes on. Example: a count of 7 becomes 8, and the new record starts at
				// byte 4 + 7 × 1397 = 9783.
				logStream.read(listCountAry, 0, 4);

				listCount = cryptoHelper.readLittleEndianInt(listCountAry, 0);

				logStream.seek(0);
				logStream.write(cryptoHelper.intToBytes(listCount + 1));

				// Seeking to the file's current length places the record after every existing one.
				logStream.seek(logFile.length());

				if (Success == 1) {
					byte logTypeID[] = new byte[4];
					java.lang.String logTypeIDStr = "120";

					System.arraycopy(logTypeIDStr.getBytes(), 0, logTypeID, 0, logTypeIDStr.getBytes().length);
					logStream.write(logTypeID);
				} else {
					byte logTypeID[] = new byte[4];
					java.lang.String logTypeIDStr = "121";

					System.arraycopy(logTypeIDStr.getBytes(), 0, logTypeID, 0, logTypeIDStr.getBytes().length);
					logStream.write(logTypeID);
				}

				logStream.write(SvrTime);

				byte userIDAry[] = new byte[21];
				System.arraycopy(userID.getBytes(), 0, userIDAry, 0, userID.getBytes().length);
				logStream.write(userIDAry);

				byte dstPathAry[] = new byte[522];
				System.arraycopy(dstFileName.getBytes("UTF-16LE"), 0, dstPathAry, 0,
						dstFileName.getBytes("UTF-16LE").length);
				logStream.write(dstPathAry);

				byte srcPathAry[] = new byte[522];
				System.arraycopy(srcFileName.getBytes("UTF-16LE"), 0, srcPathAry, 0,
						srcFileName.getBytes("UTF-16LE").length);
				logStream.write(srcPathAry);

				byte reasonAry[] = new byte[257];
				System.arraycopy(reasonData.getBytes(), 0, reasonAry, 0, reasonData.getBytes().length);
				logStream.write(reasonAry);

				byte systemIDAry[] = new byte[51];
				System.arraycopy(createPlace.getBytes(), 0, systemIDAry, 0, createPlace.getBytes().length);
				logStream.write(systemIDAry);

				logStream.close();
			}

		} catch (Exception e) {
			logger.logException(e);
			return -61;
		}

		logger.debug("WriteAPITransLogToFile() success");
		return 0;
	}

}

/*
 * Command-line dump of a key file. With a path argument, it sets the property path through
 * SLDsFile, loads the file into the KeyFileService singleton, and prints the algorithm, header
 * fields and the formatted timestamp. For key files of version 4 or later, it also prints each
 * service entry in crypto data list 0 and a backup time from data list 1. Without an argument it
 * prints usage, and any exception prints a FAIL banner and the stack trace.
 */
package SCSL;

import com.lantatro.crypto.KeyFileService;
import com.lantatro.crypto2.PacketDataList;
import com.lantatro.util.Util;

public class KeyFileViewer {
	public static void usage() {
		System.out.println("Usage: java -classpath scsl.jar SCSL.KeyFileViewer [KeyFilePath]");
	}
	
	public static void main(String[] args) {
		try {
			if (args.length == 0) {
				usage();
			} else {
				SLDsFile dsfile = new SLDsFile();
				// Sets the property path to lantatro.properties, relative to the working
				// directory, before the key file is loaded.
				dsfile.SettingPathForProperty("lantatro.properties");
				KeyFileService keyFileMgr = KeyFileService.getInstance();
				keyFileMgr.loadKeyFile(args[0]);
				
				System.out.println("\n=== COMMON_INFO ==============");
				System.out.println("ALGORITHM : " + keyFileMgr.getKeyName());
				
				System.out.println("\n=== HEADER_INFO ==============");
				System.out.println("KEYFILE_VERSION : " + keyFileMgr.getKeyFileVersion());
				System.out.println("KEY_TYPE : " + keyFileMgr.getKeyType() + " (0: MAC, 1: DAC, 2: GRADE)");
				System.out.println("KEY_COUNT (except MASTERKEY) : " + keyFileMgr.getKeyCount());
				System.out.println("SERVER_ID : " + keyFileMgr.getServerId());
				System.out.println("SERVER_NAME : " + keyFileMgr.getServerName());
				
				System.out.println("\n=== ... ======================");
				System.out.println("REQUEST_KEY_COUNT : " + keyFileMgr.getGrade());
				System.out.println("KEY_BLOCK_COUNT : " + keyFileMgr.getFlags()); 
				System.out.println("LAST_MODIFIED : " + Util.getInstance().formatDate(keyFileMgr.getTimestamp()));
				
				// The confirm-info section is printed only for key file version 4 and above; older
				// files stop after LAST_MODIFIED.
				if (keyFileMgr.getKeyFileVersion() >= 4) {
					System.out.println("\n=== CONFIRM_INFO ======================");
					PacketDataList confirmInfoList = keyFileMgr.getCryptoInfo().getDataList(0);
					PacketDataList serviceInfoList = null;
					byte[] data = null;
					// Each child of data list 0 is one service entry, whose fields are found by
					// numeric tag and decoded as trimmed UTF-16LE text.
					for(int i=0 ; i<confirmInfoList.size() ; i++) {
						serviceInfoList = confirmInfoList.getChild(i);
						data = serviceInfoList.findData(3002);
						System.out.println("SERVICE_ID : " + new String(data, "UTF-16LE").trim());
						
						data = serviceInfoList.findData(3003);
						System.out.println("SERVICE_NAME : " + new String(data, "UTF-16LE").trim());
						
						// The standard time, period and valid time tags are optional and printed
						// only when present. The text tags are decoded directly, so a missing one
						// throws and ends the run in the FAIL block.
						data = serviceInfoList.findData(3005);
						if (data != null) {
							System.out.println("STANDARD_TIME : " + Util.getInstance().bytesToIntAt0(data));
						}
						
						data = serviceInfoList.findData(1309);
						if (data != null) {
							System.out.println("PERIOD : " + Util.getInstance().bytesToIntAt0(data));
						}
				
						data = serviceInfoList.findData(133);
						if (data != null) {
							System.out.println("VALID_TIME : " + Util.getInstance().bytesToIntAt0(data));
						}
						
						data = serviceInfoList.findData(3006);
						System.out.println("USE_SERVICE_LINKER : " + new String(data, "UTF-16LE").trim());
						
						data = serviceInfoList.findData(4127);
						System.out.println("USE_SECPROPERTY_FILE : " + new String(data, "UTF-16LE").trim());
						
						System.out.println("");
					}

					// BACKUP_TIME
					data = keyFileMgr.getCryptoInfo().getDataList(1).findData(1311);
					// Unlike the service fields, the backup time is decoded with the platform
					// default charset.
					System.out.println("BACKUP_TIME : " + new String(data).trim());
				}
			}
		} catch (Exception e) {
			// Reached for a load failure as well as for a missing tag, so part of the output may
			// already have been printed.
			System.out.println("\n=== FAIL =====================");
			e.printStackTrace();
		}
	}
}

/*
 * A single shared set of byte-array, date and file helpers: little-endian int and byte conversion,
 * lengths of C-style zero-terminated buffers, in-place copy and fill, the current time formatted
 * as bytes, and probes that read a fixed-position tag from a file to classify it. The one instance
 * is created lazily through a holder class and reads the Config singleton once in its constructor;
 * only the extension check uses that configuration. Other methods act only on their arguments,
 * writing into arrays the caller owns. File probes return integer codes instead of throwing, with
 * -1 for a short read or an error.
 */
package com.lantatro.crypto;

import com.lantatro.util.Config;
import com.lantatro.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public final class ByteUtil
{

	/**
	 * <pre>
	 *The underlying <code>Config</code> instance.
	 *	</pre>
	 */
	private Config settings = null;

	/**
	 * <pre>
	 *	<code>ByteUtil</code> 싱글톤 인스턴스 홀더.
	 *	</pre>
	 */
	private static class ByteUtilHolder
	{
		/**
		 * The JVM initializes this holder only on the first getInstance call, so the instance is
		 * built lazily and exactly once, even across threads.
		 */
		public static ByteUtil instance = new ByteUtil();
	}

	/**
	 * Private so getInstance is the only way to obtain the instance; settings is later read by
	 * isAllowedExtension.
	 */
	private ByteUtil()
	{

		// Initializes the instance data.
		settings = Config.getInstance();
	}

	public static ByteUtil getInstance()
	{
		return ByteUtilHolder.instance;
	}

	public byte[] byteToArray(byte data)
	{
		byte[] tmp = new byte[1];
		tmp[0] = data;
		return tmp;

	}

	public static final byte[] intArrayToBytes(int[] ai)
	{
		byte[] abyte0 = new byte[4 * ai.length];
		for (int i = 0; i < abyte0.length; i++)
		{
			// Each int becomes four bytes, lowest byte first: i/4 picks the int and 8*(i%4) the
			// shift, so 0x01020304 yields 04 03 02 01.
			abyte0[i] = (byte) (ai[i / 4] >>> 8 * (i % 4) & 0xff);
		}
		return abyte0;
	}

	public byte[] convertCharset(byte[] bytes, String charsetName)
	{
		// The input is decoded with the platform default charset, then re-encoded in charsetName
		// by the next call.
		String str = new String(bytes);
		return getBytesWithCharset(str, charsetName);
	}

	public byte[] getBytesWithCharset(String str, String charsetName)
	{
		try
		{
			// An empty charset name, or an unsupported one that lands in the empty catch, falls
			// through to the platform default encoding.
			if (charsetName.length() > 0)
			{
				return (str.getBytes(charsetName));
			}
		}
		catch (UnsupportedEncodingException e)
		{

		}
		return (str.getBytes());
	}

	public int readLittleEndianInt(byte[] byteArray, int nStart)
	{
		// Little-endian: the byte at nStart is least significant. Bytes 01 02 00 00 give 1 + 2*256
		// = 513. It needs four bytes from nStart onward.
		int n1 = toUnsigned(byteArray[nStart]);
		int n2 = toUnsigned(byteArray[nStart + 1]) * 256;
		int n3 = toUnsigned(byteArray[nStart + 2]) * 256 * 256;
		// A top byte of 128 or more makes this product exceed int range and wrap, so the sum comes
		// out negative.
		int n4 = toUnsigned(byteArray[nStart + 3]) * 256 * 256 * 256;

		int nSum = n1 + n2 + n3 + n4;

		return nSum;
	}

	// 부호 없는 값으로 변환한다.
	public int toUnsigned(byte value)
	{
		int n = value;
		if (n < 0)
		{
			// Clearing the sign bit then adding 128 maps a negative byte to 128..255; for example
			// -1 (0xFF) gives 127 + 128 = 255.
			value &= 0x7F;
			n = value;
			n += 128;
		}
		return n;
	}

	// int를 리틀엔디언 4바이트로 변환한다.
	public byte[] intToBytes(int nData)
	{
		// Same little-endian layout as intArrayToBytes for a single int, giving exactly four
		// bytes.
		int i[] = new int[1];
		byte abyte0[] = new byte[4 * i.length];

		i[0] = nData;

		for (int idx = 0; idx < abyte0.length; idx++)
		{
			abyte0[idx] = (byte) (i[idx / 4] >>> 8 * (idx % 4) & 0xff);
		}

		return abyte0;
	}

	public int cStringLength(byte[] byteArray)
	{
		// Returns the index of the first zero byte, or the full array length when none is present.
		return (findNullTerminator(byteArray, byteArray.length));
	}

	// nSize 위치까지만 NULL문자를 찾는다.
	public int findNullTerminator(byte[] byteArray, int nSize)
	{
		// Only the first nSize bytes are scanned; {65, 0, 66} with nSize 3 returns 1, and with
		// nSize 1 returns 1 because no zero was found.
		for (int i = 0; i < nSize; i++)
			if (byteArray[i] == (byte) 0)
				return (i);
		return (nSize);
	}

	public void copyRange(byte[] bSrcBuffer, int nSrcStart, int nSize, byte[] bDestBuffer, int nStart)
	{
		// System.arraycopy throws if either range runs past its array, and nothing is written in
		// that case.
		System.arraycopy(bSrcBuffer, nSrcStart, bDestBuffer, nStart, nSize);
	}

	public void copyBytes(byte[] bSrcBuffer, int nSize, byte[] bDestBuffer, int nStart)
	{
		System.arraycopy(bSrcBuffer, 0, bDestBuffer, nStart, nSize);
	}

	public void clearBytes(byte[] bBuffer, int nSize)
	{
		// Zeroes only the first nSize bytes; the rest of the buffer keeps its contents.
		for (int i = 0; i < nSize; i++)
			bBuffer[i] = (byte) '\0';
	}

	// 주어진 값으로 채운다.
	public void fillBytes(byte[] bBuffer, int n, int nSize)
	{
		// The cast keeps only the low eight bits of n, so 0x1FF writes 0xFF into each byte.
		for (int i = 0; i < nSize; i++)
			bBuffer[i] = (byte) n;
	}

	// 주어진 값으로 nIndex부터 채운다.
	public void fillBytesAt(byte[] bBuffer, int nIndex, int n, int nSize)
	{
		// Writes indices nIndex through nIndex + nSize - 1.
		for (int i = nIndex; i < nSize + nIndex; i++)
			bBuffer[i] = (byte) n;
	}

	public final void copyChecked(byte[] bDestBuffer, byte[] bSrcBuffer, int nSize)
	{
		Logger slLog = Logger.getInstance();

		// The length checks only write a log entry that includes the source bytes as text; the
		// copy loop below runs either way.
		if (bDestBuffer.length < nSize)
		{
			slLog.log("ERROR", new StringBuffer(String.valueOf(String.valueOf("")))
					.append(new String(bSrcBuffer)).append(": ").append(bDestBuffer.length).append(" < ").append(nSize).toString());
		}

		if (bSrcBuffer.length < nSize)
		{
			slLog.log("ERROR", new StringBuffer(String.valueOf(String.valueOf("")))
					.append(new String(bSrcBuffer)).append(": ").append(bSrcBuffer.length).append(" < ").append(nSize).toString());
		}

		for (int i = 0; i < nSize; i++)
			bDestBuffer[i] = bSrcBuffer[i];

	}
	public void fillRandom(byte[] docuKey)
	{
		SecureRandom random = new SecureRandom();
		// Fills exactly the first 16 bytes with SecureRandom values, so docuKey must hold at least
		// 16.
		for (int i = 0; i < 16; i++)
		{			
			// 0~255의 값을 docuKey에 저장
			docuKey[i] = (byte) random.nextInt(256);
		}
	}

	public void fillCurrentDate(byte[] svrTime)
	{
		// The pattern yyyy-MM-dd HH:mm formats to exactly 16 characters, which is the 16 bytes
		// copied into svrTime.
		byte[] arrTemp = new byte[16];
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date currentTime_1 = new Date();
			String dateString = formatter.format(currentTime_1);

			arrTemp = dateString.getBytes();

			copyChecked(svrTime, arrTemp, 16);
		}
		catch (Exception e)
		{
			System.out.println("Exception error : " + e);
		}
	}

	// 날짜를 반환한다.(yyyy-MM-dd HH:mm)
	public byte[] getCurrentDateBytes()
	{
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = new Date();
			String dateString = formatter.format(date);

			return dateString.getBytes();
		}
		catch (Exception e)
		{
		}

		// The 16 zero bytes match the length of a formatted date.
		return new byte[16];
	}

	// 날짜를 반환한다.(yyyy-MM-dd HH:mm)
	public byte[] getDateBytes(long time)
	{
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = new Date(time);
			String dateString = formatter.format(date);

			return dateString.getBytes();
		}
		catch (Exception e)
		{
		}

		return new byte[16];
	}
	
	public String getDateStringOffset(int nNum)
	{
		String strDate = null;

		Calendar calendar = Calendar.getInstance();
		calendar.add(java.util.Calendar.DATE, nNum);

		String year = String.valueOf(calendar.get(Calendar.YEAR)); //년 
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1); // 월
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)); //일

		// One-digit months and days get a leading zero so the result is always eight digits, year
		// then month then day; month 3 becomes 03. nNum shifts the date by that many days, for
		// example -1 for the previous day.
		if ( (month.compareTo("1") == 0) | (month.compareTo("2") == 0) | (month.compareTo("3") == 0) | (month.compareTo("4") == 0)
				| (month.compareTo("5") == 0) | (month.compareTo("6") == 0) | (month.compareTo("7") == 0) | (month.compareTo("8") == 0)
				| (month.compareTo("9") == 0) ) 
			month = "0" + month;
		
		if ( (day.compareTo("1") == 0)  | (day.compareTo("2") == 0) | (day.compareTo("3") == 0) | (day.compareTo("4") == 0)
				| (day.compareTo("5") == 0) | (day.compareTo("6") == 0) | (day.compareTo("7") == 0) | (day.compareTo("8") == 0)
				| (day.compareTo("9") == 0) )
		{
			day = "0" + day;
		}
		
		strDate = year + month + day;

		return strDate;
	}

	/**
	 * 파일을 복사한다.
	 * 
	 * @param srcPath: 대상파일
	 * @param destPath: 복사될위치 및 파일명
	 */
	public int copyFile(String srcPath, String destPath)
	{
		// Returns -31 if the source does not exist, -61 if copying or closing fails, and 0 on
		// success, after logging the size and elapsed milliseconds.
		long beforeTime = System.currentTimeMillis();

		BufferedInputStream fis = null;
		BufferedOutputStream fos = null;

		try
		{
			File srcFile = new File(srcPath);

			// 파일 체크
			if (!srcFile.exists())
			{
				return -31;
			}

			fis = new BufferedInputStream(new FileInputStream(srcPath));

			File destFile = new File(destPath);
			fos = new BufferedOutputStream(new FileOutputStream(destFile));

			byte[] readBuf = new byte[1024];
			int nRead = 0;

			while ( (nRead = fis.read(readBuf)) != -1)
			{
				fos.write(readBuf, 0, nRead);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A return in the finally block below would replace this value, but both paths use
			// -61.
			return -61;
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
					fis = null;
				}
				if (fos != null)
				{
					fos.close();
					fos = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return -61;
			}
		}

		long afterTime = System.currentTimeMillis();
		Logger.getInstance().debug(
				"[COPYFILE][SIZE]" + new File(srcPath).length() + "[STIME]" + beforeTime + "[ETIME]" + afterTime + "[TIME]"
						+ (afterTime - beforeTime));
		return 0;
	}

	/**
	 * 지정한 문서의 헤더 타입을 반환한다.
	 * 
	 * @param strFile: 대상파일
	 * @return	1 : 지정된 헤더 문서, 0 : 그 외 문서, -1 : 문서읽기 오류
	 */
	public int detectHeaderType(String strFile)
	{
		byte inData[] = new byte[128];
		String CheckBuf;
		FileInputStream inStream;
		File inFile;
		int nSize = 0;

		try
		{
			inFile = new File(strFile);
			inStream = new FileInputStream(inFile);

			// Only a full 10-byte read is classified; a shorter file returns -1.
			nSize = inStream.read(inData, 0, 10);

			if (nSize == 10)
			{
				CheckBuf = new String(inData, 0, 10);
				if (isEncryptedHeader(CheckBuf))
				{
					inStream.close();
					return 1;
				}
				else
				{
					inStream.close();
					return 0;
				}
			}
			else
			{
				inStream.close();
				return -1;

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	// 파일 확장자가 설정된 확장자 목록에 있는지 확인한다.
	public int isAllowedExtension(String strSrcPath)
	{
		String strExtData = null;

		String strBufferstrSrcPath = strSrcPath;

		try
		{
			// SupportExtension is a ';'-separated list; if reading it throws, the file is treated
			// as not allowed.
			strExtData = settings.getString("SupportExtension", "");
		}
		catch (Exception e1)
		{
			return 0;
		}

		String lastToken = null;
		String strBufferStrExtData = null;
		String strTokenStrExtData = null;

		// '.' 단위로 나누어 마지막 토큰을 확장자로 쓴다
		StringTokenizer strTokenizer = new StringTokenizer(strBufferstrSrcPath, ".");

		while (strTokenizer.hasMoreElements())
			lastToken = strTokenizer.nextToken();

		// The extension is the text after the last '.', lowercased, so a.B.DOC gives doc.
		// Comparison with the list is exact, so list entries must be lowercase to match.
		lastToken = lastToken.toLowerCase();

		strBufferStrExtData = strExtData;

		// 확장자 목록을 ';' 단위로 분리
		StringTokenizer strFileListTokenizer = new StringTokenizer(strBufferStrExtData, ";");

		while (strFileListTokenizer.hasMoreElements())
		{
			strTokenStrExtData = strFileListTokenizer.nextToken();

			if (lastToken.compareTo(strTokenStrExtData) == 0)
				return 1;
		}
		return 0;
	}

	public boolean isEncryptedHeader(String headString)
	{
		boolean ret = false;
		// True only when the string equals one of these three ten-character tags exactly.
		if ( (headString.compareTo("SCDSDOC004") != 0) && (headString.compareTo("SCDSDOCICN") != 0)
				&& (headString.compareTo("SCDSDOC003") != 0))
			ret = false;
		else
			ret = true;
		return ret;
	}

	/**
	 * 지원하는 문서 형식인지 확인한다.
	 * 
	 * @param filepath
	 * @return 지원하는 문서 형식이면 true
	 */
	public boolean isKnownDocumentType(String filepath)
	{
		// 0: 일반문서타입, 1: OLE-SOM문서타입, 2: 단순문서타입
		int sft = getDocumentType(filepath);
		// Any code other than 0, 1 or 2 (only -1 can come back) means the type is unknown.
		if (sft != 0 && sft != 1 && sft != 2)
		{
			return false;
		}
		return true;
	}

	/**
	 * 파일 형식이 [일반/OLE-SOM/단순] 중 어떤 타입인지 구한다.
	 * @param filepath 대상파일
	 * @return     0 : 일반문서
	 *         || 1 : OLE-SOM문서
	 *         || 2 : 단순문서
	 *         || -1
	 */
	public int getDocumentType(String filepath)
	{
		// The type tag is the 17 bytes at offset 1000; a file too short to skip there or to read
		// them returns -1.
		byte inData[] = new byte[128];

		File inFile;
		String somString;
		FileInputStream fis = null;

		try
		{
			inFile = new File(filepath);
			fis = new FileInputStream(inFile);
			// 문서타입 위치로 파일 포인터 이동
			if (fis.skip(1000L) != 1000L)
			{
				return -1;
			}

			int nSize = fis.read(inData, 0, 17);
			if (nSize != 17)
			{
				return -1;
			}

			somString = new String(inData, 0, 17);

			if (somString.compareTo("SOMDOCUMENTNORMAL") == 0)
			{
				return 0;
			}

			else if (somString.compareTo("SOMDOCUMENTOLESOM") == 0)
			{
				return 1;
			}

			else if (somString.compareTo("SOMDOCUMENTSIMPLE") == 0)
			{
				return 2;
			}
			// 미지원 형식
			return -1;
		}
		catch (Exception e)
		{
			// Any exception is logged and reported as -1; the finally block still closes the
			// stream.
			Logger.getInstance().logException(e);
			return -1;
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
					fis = null;
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}

package com.lantatro.document;

import com.lantatro.util.Config;
import com.lantatro.util.Logger;
import com.lantatro.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class EncryptedDocument extends DocumentHeader
{

	// 암호화된 문서 여부
	private boolean encrypted;

	private File file;

	// Encrypted File 생성자
	public EncryptedDocument(String sourcePath) throws DocumentException
	{
		this(sourcePath, null);
	}

	// Encrypted File 생성자
	public EncryptedDocument(String sourcePath, byte[] key) throws DocumentException
	{
		file = new File(sourcePath);
		encrypted = false;
		open(key);
	};

	// Encrypted File 생성자 - 스트림에서 읽는다
	public EncryptedDocument(InputStream is, byte[] userIdentifier) throws DocumentException
	{
		loadFromStream(is, null, userIdentifier);
	}

	/**
	 * 이미 암호화된 문서로 확인되었으면 true, 아니면 헤더를 다시 검사한 결과를 반환한다.
	 */
	public boolean isEncrypted()
	{
		if (encrypted)
		{
			return true;
		}
		return checkHeader();
	}

	/**
	 * 문서를 연다. 파일이 없거나 헤더가 올바르지 않으면 예외를 던진다.
	 */
	public void open(byte[] masterKeyHash) throws DocumentException
	{
		if (false == file.exists())
		{
			throw new DocumentException(-31);
		}
		if (false == isEncrypted())
		{
			throw new DocumentException(-36);
		}
		loadFromFile(file, masterKeyHash);
	}
	
	/**
	 * 파일명을 반환한다. 파일이 없으면 빈 문자열을 반환한다.
	 */
	@Override
	public String getFileName()
	{
		return (file == null) ? "" : file.getName();
	}

	/**
	 * 파일 암호화/복호화 시 현재 서버의 권한 정보를 검사하는 메서드 header에 저장된 암호키의 해쉬값(authHash)와 authInfo를 비교한다.
	 * 
	 * @param authInfo		파일 암호화/복호화 시 현재 서버의 권한 정보
	 */
	public void checkAuthInfo(byte[] authInfo) throws DocumentException
	{
		byte[] authHash = getData(5101);

		// authInfo, authHash 의 널체크를 한다.
		if (authInfo == null || authHash == null)
		{
			Logger.getInstance().log("ERROR", "checkAuthInfo FAIL - authInfo == null || authHash == null");
			throw new DocumentException(2010);
		}
		else if (authInfo.length < 48 || authHash.length < 20)
		{
			Logger.getInstance().log("ERROR",
					"checkAuthInfo FAIL - authInfo.length(" + authInfo.length + ") < 48 || authHash.length(" + authHash.length + ") < 20");
			throw new DocumentException(2010);
		}

		if (!verifyAuthInfo(authInfo))
		{
			throw new DocumentException(2010);
		}

		// 읽기/편집 권한 확인
		String decAllowAuth = Config.getInstance().getString("DecryptAllowAuth", "00000000");
		if (decAllowAuth.replace('0', '1').compareTo("11111111") != 0)
		{
			Logger.getInstance().log("ERROR", "Invalid property DecryptAllowAuth : " + decAllowAuth);
			decAllowAuth = "00000000";
		}
		byte[] decAllowAuthBytes = decAllowAuth.getBytes();

		if (decAllowAuthBytes[0] != '0' && decAllowAuthBytes[0] != authInfo[20])
		{
			Logger.getInstance().log("ERROR", "checkAuthInfo FAIL - NOT_ALLOW_READ_AUTH: " + authInfo[20]);
			throw new DocumentException(6001);
		}
		if (decAllowAuthBytes[1] != '0' && decAllowAuthBytes[1] != authInfo[25])
		{
			Logger.getInstance().log("ERROR", "checkAuthInfo FAIL - NOT_ALLOW_EDIT_AUTH: " + authInfo[25]);
			throw new DocumentException(6003);
		}

		switch (this.getDocumentType())
		{
			case 2:
			{
				// 복호화 제외 그레이드 체크
				String exceptID = Config.getInstance().getString("ExceptDecryptGradeID", "");

				// 지정된 그레이드가 없는 경우
				if (exceptID.length() <= 0)
				{
					break;
				}

				// 구분자로 감싸고 공백을 제거한다
				exceptID = (new StringBuffer().append(";").append(exceptID).append(";").toString()).replaceAll("\\p{Space}", "");

				for (int idx = 0; idx < countInfos(1040); idx++)
				{
					String type = getStringAt(idx, "DAC_TYPE", 1040);
					if ("2".equals(type) || "7".equals(type))
					{
						// grade ID
						String id = getStringAt(idx, "DAC_TYPE_ID", 1040);
						if (exceptID.indexOf(";" + id + ";") != -1)
						{
							Logger.getInstance().log("INFO", "checkAuthInfo FAIL - id : " + id);
							throw new DocumentException(6000);
						}
					}
				}

				break;
			}

			default:
				break;
		}
	}

	
	/**
	 * 암호화된 문서의 여부를 체크 한다.
	 */
	private boolean checkHeader()
	{
		encrypted = false;
		try (FileInputStream fis = new FileInputStream(file))
		{
			byte head[] = new byte[10];
			int read = fis.read(head, 0, head.length);

			if (read == 10)
			{
				
				String headString = new String(head, 0, 10);
				if (Util.getInstance().isKnownHead(headString))
				{
					encrypted = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return encrypted;
		}
		return encrypted;
	}

	/**
	 * 인자로 받은 authInfo의 해쉬값이 DocumentHeader의 authHash와 올바른지 비교한다.
	 */
	private boolean verifyAuthInfo(byte[] authInfo)
	{
		byte[] authHash = getData(5101);
		if ((authInfo == null) || (authInfo.length < 20) || (authHash == null)
				|| (authHash.length < 20))
		{
			return false;
		}

		Logger.getInstance().log("ENCFILE", "authInfo : " + Util.getInstance().toUnsignedString(authInfo));
		Logger.getInstance().log("ENCFILE", "authHash : " + Util.getInstance().toUnsignedString(authHash));

		for (int i = 0; i < 20; i++)
		{
			if (authInfo[i] != authHash[i])
			{
				return false;
			}
		}

		return true;
	}
}

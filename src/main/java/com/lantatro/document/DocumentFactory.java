package com.lantatro.document;

import java.io.File;

public class DocumentFactory
{
	private DocumentFactory()
	{

	}
	// 암호화문서를 연다.
	public static EncryptedDocument openDocument(String sourcePath, String keyPath) throws DocumentException
	{
		EncryptedDocument encFile = null;
		File parentDir = new File(keyPath).getAbsoluteFile().getParentFile();

		try
		{			
			encFile = new EncryptedDocument(sourcePath);  // 기본 파일유형으로 연다
		}
		catch (Exception e)
		{	// 실패한 경우 한 번 더 연다
			encFile = new EncryptedDocument(sourcePath);
		}
		return encFile;
	}

}

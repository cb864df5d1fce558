package com.lantatro.crypto;

import com.lantatro.keyfile.KeyFile;
import com.lantatro.keyfile.KeyFileException;
import com.lantatro.keyfile.KeyFileV4;
import com.lantatro.keyfile.ModernKeyFile;
import com.lantatro.crypto2.Packet;

import java.io.File;

public class KeyFileService
{
	// Keyfile
	private KeyFile keyFile = null;

	private static class KeyFileServiceHolder
	{
		public static KeyFileService instance = new KeyFileService();
	}

	private KeyFileService()
	{
		
	}

	public static KeyFileService getInstance()
	{
		return KeyFileServiceHolder.instance;
	}

	/**
	 * KeyFile을 Load 한다.
	 * 
	 * @param KeyFilePath keyFile 풀경로
	 * 
	 * @throws Exception
	 */
	public void loadKeyFile(String KeyFilePath) throws Exception
	{
		keyFile = com.lantatro.keyfile.KeyFileManager.getInstance().getKeyFile(new File(KeyFilePath));
	}

	/**
	 * 키 타입을 가져온다. (0: MAC, 1: DAC, 2: GRADE)
	 * 
	 * @return int
	 * @throws KeyFileException
	 */
	public int getKeyType() throws KeyFileException
	{
		return keyFile.getKeyType();
	}

	/**
	 * KeyFile버전을 가져온다.
	 * 
	 * @return int
	 */
	public int getKeyFileVersion()
	{
		return keyFile.getVersion();
	}

	/**
	 * 키 개수를 가져온다.
	 * 
	 * @return int
	 */
	public int getKeyCount()
	{
		return keyFile.getPayloadCount();
	}

	/**
	 * Flag를 가져온다.
	 * 
	 * @return int
	 */
	public int getFlags()
	{
		return keyFile.getGradeType();
	}

	/**
	 * 유니크 키를 가져온다.
	 * 
	 * @return int
	 */
	public int getGrade()
	{
		return keyFile.getKeyCount();
	}

	/**
	 * 생성 시간을 가져온다.
	 * 
	 * @return long
	 */
	public long getTimestamp()
	{
		return keyFile.getLastModified();
	}

	/**
	 * 키명을 가져온다.
	 * 
	 * @return String
	 */
	public String getKeyName()
	{
		return keyFile.getCipherName();
	}

	/**
	 * 서버 ID를 가져온다.
	 * 
	 * @return String
	 */
	public String getServerId()
	{
		return keyFile.getServerID();
	}

	/**
	 * 서버명을 가져온다.
	 * 
	 * @return String
	 */
	public String getServerName()
	{
		return keyFile.getServerName();
	}

	/**
	 * 키파일의 암호화 정보를 반환한다. 지원하지 않는 키파일이면 빈 Packet을 반환한다.
	 * 
	 * @return Packet
	 */
	public Packet getCryptoInfo()
	{
		if (keyFile instanceof KeyFileV4)
		{
			return ((KeyFileV4) keyFile).getContainer();
		}
		else if (keyFile instanceof ModernKeyFile)
		{
			return ((ModernKeyFile) keyFile).getRootPacket();
		}
		
		else
			return new Packet(0);
	}
}

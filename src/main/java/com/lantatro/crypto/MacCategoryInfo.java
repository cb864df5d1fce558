/*
 * A category record made of fixed-size buffers: a 20-byte ID, a 32-byte name, matching char
 * buffers for the wide forms, and a key whose length follows the last key that was set.
 */
package com.lantatro.crypto;

class MacCategoryInfo
{
	// 카테고리 ID
	byte[] macCategoryId = new byte[0x14];

	// MacCategory Key
	byte[] macCategoryKey = new byte[0];

	// 카테고리 설명
	byte[] macCategoryName = new byte[0x20];
	// WideChar
	char[] macCategoryIdW = new char[0x14];
	char[] macCategoryNameW = new char[0x20];

	/**
	 * A null key leaves the current key unchanged. The buffer is replaced only when the length
	 * differs, so it always ends up exactly as long as the input.
	 */
	public void setMacCategoryKey(byte szMacCategoryKey[]) throws CryptoException
	{
		if (szMacCategoryKey != null)
		{
			int len = szMacCategoryKey.length;
			if (len != macCategoryKey.length)
				macCategoryKey = new byte[len];
			System.arraycopy(szMacCategoryKey, 0, macCategoryKey, 0, len);
		}
	}

	public void setMacCategoryId(String szMacCategoryID) throws CryptoException
	{
		// The ID is encoded with the platform default charset; more than 20 bytes throws code
		// 2001. A shorter value overwrites only the start, so bytes left from an earlier, longer
		// ID stay.
		byte[] tByte = szMacCategoryID.getBytes();
		if (tByte.length > macCategoryId.length)
			throw new CryptoException(2001, szMacCategoryID);
		else
			System.arraycopy(tByte, 0, macCategoryId, 0, tByte.length);
	}

	public void setMacCategoryName(String szMacCategoryName) throws CryptoException
	{
		byte[] tByte = szMacCategoryName.getBytes();

		if (tByte.length > macCategoryName.length)
			throw new CryptoException(2001, szMacCategoryName);
		else
			System.arraycopy(tByte, 0, macCategoryName, 0, tByte.length);
	}

	// WideChar
	public void setMacCategoryIdW(String szMacCategoryIDW)
	{
		char[] tChar = szMacCategoryIDW.toCharArray();
		// There is no length check here; more than 20 characters makes arraycopy throw.
		System.arraycopy(tChar, 0, macCategoryIdW, 0, tChar.length);
	}

	// WideChar
	public void setMacCategoryNameW(String szMacCategoryNameW)
	{
		char[] tChar = szMacCategoryNameW.toCharArray();
		System.arraycopy(tChar, 0, macCategoryNameW, 0, tChar.length);
	}

} // end of MacCategoryInfo

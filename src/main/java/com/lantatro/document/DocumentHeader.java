/*
 * Reads, edits and rewrites the encrypted header that sits between a file's head and its body.
 * loadFromStream reads the head, then the header length, then the encrypted header bytes, and
 * parse splits the decrypted bytes into sections of infos. Each info is a Hashtable from a decimal
 * capsule ID to raw bytes, and the type-number capsule 20001 groups infos by kind. The getters
 * search the shared sections list by type or by name through NAMES, and the add/remove methods
 * edit it. toBytes re-encodes that same list, encrypts it and puts the head back in front.
 */
package com.lantatro.document;

import com.lantatro.crypto3.Cipher;
import com.lantatro.util.Config;
import com.lantatro.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

/**
 * 암호화 문서의 헤더를 읽는다.
 * <pre>
 * 파일 구성 : [10바이트 헤드][4바이트 헤더 크기][헤더][본문]
 *        또는 [92바이트 헤드(HeaderWriter)][헤더][본문]
 * 헤더(헤더키로 암호화) : [구역 수] + 구역 * n + 16바이트 정렬용 0
 * 구역 : [길이][1][크기][0][크기][정보 수] + ([크기][정보]) * n
 * 정보 : [캡슐 수] + ([8+크기][ID][크기][데이터]) * n, 첫 캡슐 20001 이 정보 구역 번호를 갖는다
 * 정보 구역 번호 : 1010 서버, 1020 마스터키, 1030 MAC, 1040 DAC/Grade, 1050 RUI
 * </pre>
 * 정보 하나는 캡슐 ID(문자열) 를 키로 데이터를 담은 Hashtable 이다.
 */
public class DocumentHeader
{
	// 92바이트 헤드를 쓰는 문서의 헤드 (DocumentEncryptor.getHeaderPrefix 와 같아야 한다)
	public static final String HEAD_V4 = "SCDSDOC004";

	/**
	 * Length of the long head: the 10-byte identifier, the header length at offset 60, and the
	 * algorithm mark at offset 10.
	 */
	private static final int HEAD_V4_SIZE = 92;

	// 헤더 암호화용 키 (placeholder)
	private static byte[] headerKey = null;

	static
	{
		// Length 16 matches the 16-byte padding that toBytes applies to the header body.
		headerKey = new byte[16];
	}

	// 이름 -> 캡슐 ID (FileInfoReader 가 기록하는 순서와 DsHeaderBuilder 가 쓰는 캡슐)
	private static final Hashtable NAMES = new Hashtable();

	// 4바이트 정수로 쓰는 캡슐
	private static final int[] INT_CAPSULES = { 5010, 5306, 5311 };

	/**
	 * Fills NAMES from name/ID pairs, so the array must keep an even length with each ID right
	 * after its name.
	 */
	static
	{
		String[] server = { "CREATE_TIME", "5001", "CREATE_PATH", "5002", "WRITER_ID", "5003", "WRITER_NAME", "5004",
				"WRITER_GROUP_NAME", "5005", "CREATE_PLACE", "5007", "WRITER_GROUP_HIERARCHY", "5008", "ENC_TYPE", "5025",
				"SERVER_ID", "5012", "SERVER_NAME", "5013", "DOCUMENT_TYPE", "5015", "DOCUMENT_GRADE", "5016",
				"EXTRA_INFO", "5017", "MAC_CATEGORY", "5201", "MAC_CATEGORY_NAME", "5203", "DAC_TYPE", "5301",
				"DAC_TYPE_ID", "5302", "DAC_TYPE_NAME", "5303", "DAC_READ", "5305", "DAC_READ_NUM_LIMIT", "5306",
				"DAC_EDIT", "5307", "DAC_DECRYPT", "5308", "DAC_SOM", "5309", "DAC_PRINT", "5310",
				"DAC_PRINT_NUM_LIMIT", "5311", "DAC_PRINT_MARKING", "5312", "DAC_EXPIRE_DATE", "5313",
				"DAC_AUTO_DESTROY", "5314", "DAC_CHANGE_AUTH", "5315", "DAC_GRADE_ACCESS_CLASS_ID", "5320",
				"DAC_GRADE_ACCESS_GROUP_ID", "5321", "DAC_GRADE_ACCESS_USER_ID_INCLUDE", "5322",
				"DAC_GRADE_ACCESS_USER_ID_EXCLUDE", "5323", "DAC_SUBGROUP_EXCLUDE", "5324", "RUI_USER_ID", "5401",
				"RUI_USER_NAME", "5402", "RUI_GROUP_NAME", "5403", "RUI_EXPIRE_FLAG", "5404", "RUI_READ_NUM", "5405",
				"RUI_PRINT_NUM", "5406", "RUI_RECENT_READ_TIME", "5407" };
		for (int i = 0; i < server.length; i += 2)
		{
			NAMES.put(server[i], Integer.valueOf(server[i + 1]));
		}
	}

	/**
	 * Supplies the byte/int conversions, so every length and ID below follows its byte order.
	 */
	private Util util = Util.getInstance();

	// 구역 목록, 구역은 정보(Hashtable) 목록
	private List sections = new ArrayList();

	/**
	 * Replaced by the caller's or the stream's head on load, and reset to empty by clear.
	 */
	private byte[] identifier = new byte[0];

	// 92바이트 헤드 (없으면 null)
	private byte[] headV4 = null;

	/**
	 * Byte count of the encrypted header only, without the head or the 4-byte length field.
	 */
	private int headerSize = 0;

	/**
	 * 파일에서 헤더를 읽는다.
	 * 
	 * @param masterKeyHash	헤더키 (null 이면 기본 헤더키)
	 */
	public void loadFromFile(File file, byte[] masterKeyHash) throws DocumentException
	{
		FileInputStream fis = null;
		// loadFromStream turns every IOException into -61, so -31 here only comes from opening the
		// file. Errors from close are dropped.
		try
		{
			fis = new FileInputStream(file);
			loadFromStream(fis, masterKeyHash, null);
		}
		catch (java.io.IOException e)
		{
			throw new DocumentException(-31);
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * 스트림에서 헤더를 읽고 본문 시작에서 멈춘다.
	 * 
	 * @param masterKeyHash	헤더키 (null 이면 기본 헤더키)
	 * @param userIdentifier	이미 읽은 10바이트 헤드 (null 이면 스트림에서 읽는다)
	 */
	public void loadFromStream(InputStream is, byte[] masterKeyHash, byte[] userIdentifier) throws DocumentException
	{
		// Clears the old sections and head first, so a failed load leaves the object empty and
		// never half filled.
		clear();
		try
		{
			DataInputStream dis = new DataInputStream(is);
			identifier = userIdentifier;
			// A caller that has already read the head passes it in; it must hold at least 10 bytes
			// or the String constructor throws, which becomes -61.
			if (identifier == null)
			{
				identifier = new byte[10];
				dis.readFully(identifier);
			}
			if (!util.isKnownHead(new String(identifier, 0, 10)))
			{
				throw new DocumentException(-36);
			}
			// headV4 must be set before headerCipher is called below, because getAlgorithm reads
			// it to pick the header cipher.
			if (HEAD_V4.equals(new String(identifier, 0, 10)))
			{
				headV4 = new byte[HEAD_V4_SIZE];
				System.arraycopy(identifier, 0, headV4, 0, 10);
				dis.readFully(headV4, 10, HEAD_V4_SIZE - 10);
				// For the long head the header length is stored inside the head at offset 60. For
				// the short head it is the 4 bytes that follow the identifier.
				headerSize = util.bytesToInt(headV4, 60);
			}
			else
			{
				byte[] size = new byte[4];
				dis.readFully(size);
				headerSize = util.bytesToInt(size, 0);
			}
			byte[] encrypted = new byte[headerSize];
			dis.readFully(encrypted);
			// Mode 1 is applied to the stored bytes here, and toBytes applies mode 0 to the plain
			// body.
			parse(headerCipher(1, masterKeyHash).update(encrypted));
		}
		catch (DocumentException e)
		{
			// DocumentException is rethrown as is, so codes like -36 reach the caller. Any other
			// failure, such as a truncated stream, becomes -61.
			throw e;
		}
		catch (Exception e)
		{
			throw new DocumentException(-61);
		}
	}

	/**
	 * Uses the algorithm taken from the head and falls back to the built-in headerKey when no key
	 * hash is given.
	 */
	private Cipher headerCipher(int mode, byte[] masterKeyHash) throws Exception
	{
		Cipher cipher = Cipher.getInstance(getAlgorithm());
		cipher.init(mode, masterKeyHash == null ? headerKey : masterKeyHash);
		return cipher;
	}

	private void parse(byte[] body)
	{
		// The first 4 bytes hold the section count, so sections start at offset 4.
		int pos = 4;
		int sectionCount = util.bytesToInt(body, 0);
		for (int s = 0; s < sectionCount; s++)
		{
			int length = util.bytesToInt(body, pos);
			// [길이][1][크기][0][크기] 다음이 정보 수
			int p = pos + 4 + 16;
			// Moves to the next section using the stored length, whatever the inner fields say. A
			// length of 36 moves pos from 4 to 44.
			pos += 4 + length;
			List section = new ArrayList();
			int count = util.bytesToInt(body, p);
			p += 4;
			for (int r = 0; r < count; r++)
			{
				int size = util.bytesToInt(body, p);
				section.add(parseInfo(body, p + 4));
				// Each info is its 4-byte size plus that many bytes, so the next info starts right
				// after it.
				p += 4 + size;
			}
			sections.add(section);
		}
	}

	/**
	 * A capsule is laid out as [8+size][ID][size][data]. The data starts at p+12, and the step to
	 * the next capsule is the first field plus 4. If an ID repeats, the later capsule replaces the
	 * earlier one in the table.
	 */
	private Hashtable parseInfo(byte[] body, int p)
	{
		Hashtable info = new Hashtable();
		int capsules = util.bytesToInt(body, p);
		p += 4;
		for (int c = 0; c < capsules; c++)
		{
			int size = util.bytesToInt(body, p + 8);
			byte[] data = new byte[size];
			System.arraycopy(body, p + 12, data, 0, size);
			info.put(String.valueOf(util.bytesToInt(body, p + 4)), data);
			p += 4 + util.bytesToInt(body, p);
		}
		return info;
	}

	public void clear()
	{
		sections.clear();
		identifier = new byte[0];
		headV4 = null;
		headerSize = 0;
	}

	/** 10바이트 헤드 */
	public byte[] getIdentifier()
	{
		return identifier;
	}

	/** 암호화된 헤더의 크기 */
	public int getHeaderSize()
	{
		return headerSize;
	}

	/** 암호화된 헤더가 시작하는 위치 (본문은 getDataOffset() + getHeaderSize() 에서 시작한다) */
	public int getDataOffset()
	{
		// The short head is 10 identifier bytes plus a 4-byte length, giving 14. The long head is
		// 92 bytes.
		return headV4 == null ? 14 : HEAD_V4_SIZE;
	}

	/** 본문 암호 알고리즘 */
	public String getAlgorithm()
	{
		// ARIA is chosen only for a long head whose byte 10 is 'A'. Every short head reads as AES.
		if (headV4 != null && headV4[10] == 'A')
		{
			return "ARIA";
		}
		return "AES";
	}

	/** 문서키를 암호화한 알고리즘 */
	public String getCipherName()
	{
		// Only non-AES documents consult the KeyAlgorithm setting, which defaults to AES.
		if ("AES".equals(getAlgorithm()))
		{
			return "AES";
		}
		return Config.getInstance().getString("KeyAlgorithm", "AES");
	}

	/**
	 * 문서 유형 : 0 MAC, 1 DAC, 2 Grade
	 */
	public int getDocumentType() throws DocumentException
	{
		// Checked in a fixed order: any 1030 info means MAC (0). Otherwise a 1040 info whose
		// DAC_TYPE is "2" or "7" means Grade (2). Otherwise any 1040 info means DAC (1). A header
		// with neither fails with -36.
		if (countInfos(1030) > 0)
		{
			return 0;
		}
		for (int i = 0; i < countInfos(1040); i++)
		{
			String type = getStringAt(i, "DAC_TYPE", 1040);
			if ("2".equals(type) || "7".equals(type))
			{
				return 2;
			}
		}
		if (countInfos(1040) > 0)
		{
			return 1;
		}
		throw new DocumentException(-36);
	}

	// 모든 구역의 정보, 헤더 순서대로
	private List allInfos()
	{
		// Flattens the sections in order, so indexes used by the getters count across section
		// boundaries.
		List list = new ArrayList();
		for (int s = 0; s < sections.size(); s++)
		{
			list.addAll((List) sections.get(s));
		}
		return list;
	}

	private List infos(int type)
	{
		List all = allInfos();
		List list = new ArrayList();
		for (int i = 0; i < all.size(); i++)
		{
			Hashtable info = (Hashtable) all.get(i);
			byte[] id = (byte[]) info.get("20001");
			// Infos without a 20001 capsule belong to no type and are never returned here.
			if (id != null && util.bytesToInt(id, 0) == type)
			{
				list.add(info);
			}
		}
		return list;
	}

	public int countInfos(int type)
	{
		return infos(type).size();
	}

	// 문서키를 가진 정보 (MAC 문서는 1030, 그 외 1040)
	private List keyInfos()
	{
		// MAC infos take priority: 1040 infos are used only when no 1030 info exists.
		return countInfos(1030) > 0 ? infos(1030) : infos(1040);
	}

	public int getInfoListCount()
	{
		return keyInfos().size();
	}

	/** 문서키를 가진 index 번째 정보의 캡슐 데이터 */
	public byte[] getDataAt(int capsuleId, int index)
	{
		List list = keyInfos();
		// An index past the end returns null instead of throwing. A negative index still throws.
		return index < list.size() ? (byte[]) ((Hashtable) list.get(index)).get(String.valueOf(capsuleId)) : null;
	}

	/** 캡슐 ID 를 가진 첫 정보의 데이터 */
	public byte[] getData(int capsuleId)
	{
		// Returns the first match in header order, so a capsule that several infos share yields
		// only the earliest copy.
		List list = allInfos();
		for (int i = 0; i < list.size(); i++)
		{
			byte[] data = (byte[]) ((Hashtable) list.get(i)).get(String.valueOf(capsuleId));
			if (data != null)
			{
				return data;
			}
		}
		return null;
	}

	private static boolean isIntCapsule(int capsuleId)
	{
		for (int i = 0; i < INT_CAPSULES.length; i++)
		{
			if (INT_CAPSULES[i] == capsuleId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A 4-byte value in one of INT_CAPSULES becomes decimal text; any other data is read as text
	 * up to its first zero byte. Null data gives "".
	 */
	private String toString(int capsuleId, byte[] data)
	{
		if (data == null)
		{
			return "";
		}
		if (isIntCapsule(capsuleId) && data.length == 4)
		{
			return String.valueOf(util.bytesToInt(data, 0));
		}
		int len = 0;
		while (len < data.length && data[len] != 0)
		{
			len++;
		}
		return new String(data, 0, len);
	}

	/**
	 * Text that is not a number, including "" for missing data, yields 0.
	 */
	private int toInt(int capsuleId, byte[] data)
	{
		try
		{
			return Integer.parseInt(toString(capsuleId, data).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static int capsuleOf(String name)
	{
		Integer id = (Integer) NAMES.get(name);
		// Unknown names map to -1, so lookups search for the key "-1".
		return id == null ? -1 : id.intValue();
	}

	private byte[] dataAt(int index, String name, int type)
	{
		List list = infos(type);
		return index < list.size() ? (byte[]) ((Hashtable) list.get(index)).get(String.valueOf(capsuleOf(name))) : null;
	}

	/** 이름에 해당하는 정보를 문자열로 반환한다. 없으면 빈 문자열 */
	public String getString(String name)
	{
		return toString(capsuleOf(name), getData(capsuleOf(name)));
	}

	public String getStringAt(int index, String name, int type)
	{
		return toString(capsuleOf(name), dataAt(index, name, type));
	}

	/** 이름에 해당하는 정보를 정수로 반환한다. 없으면 0 */
	public int getInt(String name)
	{
		return toInt(capsuleOf(name), getData(capsuleOf(name)));
	}

	public int getIntAt(int index, String name, int type)
	{
		return toInt(capsuleOf(name), dataAt(index, name, type));
	}

	/** 정보 구역 번호가 type 인 정보를 모두 지운다. */
	public void removeInfos(int type)
	{
		// Collects the matches before removing them, since removing while infos() walks the
		// sections would disturb the walk.
		List remove = infos(type);
		for (int s = 0; s < sections.size(); s++)
		{
			((List) sections.get(s)).removeAll(remove);
		}
	}

	/** section 번째 구역에 정보를 더한다. */
	public void addInfoList(int section, Hashtable info)
	{
		// Pads with empty sections up to the index. For example, addInfoList(2, x) on an empty
		// header gives [[],[],[x]].
		while (sections.size() <= section)
		{
			sections.add(new ArrayList());
		}
		((List) sections.get(section)).add(info);
	}

	public void addInfoLists(int section, List infoList)
	{
		for (int i = 0; i < infoList.size(); i++)
		{
			addInfoList(section, (Hashtable) infoList.get(i));
		}
	}

	/**
	 * 헤드와 헤더를 파일에 쓰는 형태로 반환한다. 본문은 이 뒤에 그대로 붙인다.
	 */
	public byte[] toBytes() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int count = 0;
		for (int s = 0; s < sections.size(); s++)
		{
			// Empty sections are not written, so the padded example above is saved with a count of
			// 1, and x comes back in section 0 after a reload.
			count += ((List) sections.get(s)).isEmpty() ? 0 : 1;
		}
		body.write(util.intToBytes(count));
		for (int s = 0; s < sections.size(); s++)
		{
			List section = (List) sections.get(s);
			if (section.isEmpty())
			{
				continue;
			}
			ByteArrayOutputStream infos = new ByteArrayOutputStream();
			infos.write(util.intToBytes(section.size()));
			for (int r = 0; r < section.size(); r++)
			{
				byte[] info = infoToBytes((Hashtable) section.get(r));
				infos.write(util.intToBytes(info.length));
				infos.write(info);
			}
			// Writes the fields that parse skips: the length is the infos plus the 16 bytes of the
			// four fields that follow it.
			body.write(util.intToBytes(infos.size() + 16));
			body.write(util.intToBytes(1));
			body.write(util.intToBytes(infos.size() + 8));
			body.write(util.intToBytes(0));
			body.write(util.intToBytes(infos.size()));
			infos.writeTo(body);
		}
		// Pads with zeros to a multiple of 16. A 37-byte body gets 11 zeros and becomes 48 bytes.
		if (body.size() % 16 != 0)
		{
			body.write(new byte[16 - body.size() % 16]);
		}
		// Always uses the built-in header key, whatever key hash the header was loaded with.
		byte[] encrypted = headerCipher(0, null).update(body.toByteArray());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (headV4 != null)
		{
			// Writes the new encrypted length into the stored long head, so the head and the
			// header stay consistent.
			System.arraycopy(util.intToBytes(encrypted.length), 0, headV4, 60, 4);
			out.write(headV4);
		}
		else
		{
			out.write(identifier, 0, 10);
			out.write(util.intToBytes(encrypted.length));
		}
		out.write(encrypted);
		return out.toByteArray();
	}

	/**
	 * Every key must be a decimal string and the info must hold 20001; otherwise parsing the key
	 * or reading the data fails. The order is 20001 first, then the other IDs in ascending number.
	 */
	private byte[] infoToBytes(Hashtable info) throws java.io.IOException
	{
		TreeSet ids = new TreeSet();
		for (Enumeration e = info.keys(); e.hasMoreElements();)
		{
			ids.add(Integer.valueOf((String) e.nextElement()));
		}
		// 정보 구역 번호(20001) 가 첫 캡슐이다
		ids.remove(Integer.valueOf(20001));
		List order = new ArrayList();
		order.add(Integer.valueOf(20001));
		order.addAll(ids);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(util.intToBytes(order.size()));
		for (int i = 0; i < order.size(); i++)
		{
			byte[] data = (byte[]) info.get(String.valueOf(order.get(i)));
			out.write(util.intToBytes(8 + data.length));
			out.write(util.intToBytes(((Integer) order.get(i)).intValue()));
			out.write(util.intToBytes(data.length));
			out.write(data);
		}
		return out.toByteArray();
	}

	/** 파일명 (로그용) */
	public String getFileName()
	{
		return "";
	}
}

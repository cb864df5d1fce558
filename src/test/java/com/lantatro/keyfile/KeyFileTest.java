package com.lantatro.keyfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherFiles;
import com.lantatro.util.Config;
import com.lantatro.util.Util;

import keyserver.KeyFileIssuer;

/** Key files issued by the key-server stand-in, read by the four readers. */
class KeyFileTest {
	static final String[] TYPES = { "MAC", "DAC", "Grade" };
	/** long enough that the third Grade block's auth crosses a 1024-byte piece of the file */
	static final String AUTH = "0011111111222222222233333333334444444444555555555566666666";

	/** Issues ids id0..id2 of the type; a server makes the block format 3. */
	static File issue(File dir, String name, int type, String cipher, boolean packet, String server) {
		List<String> args = new ArrayList<String>(Arrays.asList("keyfile", "-type", TYPES[type], "-cipher", cipher,
				"-format", packet ? "packet" : "block", "-service", "SVC", "Service"));
		if (server != null) {
			args.addAll(Arrays.asList("-server", server, server + " name"));
		}
		for (int k = 0; k < 3; k++) {
			args.addAll(Arrays.asList("-key", "ID" + k, "Name " + k));
			if (type == 2) {
				args.addAll(Arrays.asList("CUR_USER", "acc" + k, AUTH, "off" + k));
			}
		}
		File file = new File(dir, name);
		args.add(file.getPath());
		KeyFileIssuer.main(args.toArray(new String[0]));
		return file;
	}

	/** Both readers answer the same entries, keys and fields. */
	static void assertSameEntries(KeyFile a, KeyFile b, int type) throws Exception {
		assertEquals(3, a.getPayloadCount());
		assertArrayEquals(a.getMasterKey(1, "AES"), b.getMasterKey(1, "AES"));
		assertFalse(Arrays.equals(a.getValue("id0", "key"), a.getValue("id1", "key")));
		for (int k = 0; k < 3; k++) {
			String id = "ID" + k;
			assertEquals(16, a.getValue(id, "key").length);
			assertArrayEquals(a.getValue(id, "key"), b.getValue(id, "key"));
			assertArrayEquals(a.getServiceKey(1, "ARIA", id), b.getServiceKey(1, "ARIA", id));
			String[] fields = type == 0 ? new String[0]
					: type == 1 ? new String[] { "idName" } : new String[] { "idName", "indexInfo", "accessClassID", "onlineGradeAuth" };
			String[] values = { "Name " + k, "CUR_USER", "acc" + k, AUTH };
			for (int f = 0; f < fields.length; f++) {
				assertEquals(values[f], text(a, id, fields[f]), fields[f]);
				assertEquals(values[f], text(b, id, fields[f]), fields[f]);
			}
		}
	}

	static String text(KeyFile kf, String id, String field) throws Exception {
		char[] chars = kf.getValueCharArray(id, field);
		return chars != null ? new String(chars).trim() : new String(kf.getValue(id, field)).trim();
	}

	@ParameterizedTest
	@CsvSource({ "0,AES,1", "1,AES,1", "2,AES,1", "0,ARIA,1", "1,ARIA,1", "2,ARIA,1",
			"0,AES,0", "1,AES,0", "2,AES,0", "0,ARIA,0", "1,ARIA,0", "2,ARIA,0" })
	void blockFormatLoadsThroughTheManager(int type, String cipher, int offset, @TempDir File dir) throws Exception {
		// AES files carry a server (format 3), ARIA files none (format 2)
		String server = "AES".equals(cipher) ? "SRV-1" : null;
		File file = issue(dir, "k.sc", type, cipher, false, server);
		Config.getInstance().setValue("KeyFileOffset", String.valueOf(offset));
		KeyFile kf;
		try {
			kf = KeyFileManager.getInstance().getKeyFile(file);
		} finally {
			Config.getInstance().setValue("KeyFileOffset", "1");
		}
		assertEquals(offset == 0 ? KeyFileV3.class : LegacyKeyFile.class, kf.getClass());
		assertEquals(type, kf.getKeyType());
		assertEquals(server == null ? 2 : 3, kf.getVersion());
		assertEquals(server == null ? "" : "SRV-1", kf.getServerID());
		assertEquals(server == null ? "" : "SRV-1 name", kf.getServerName());
		KeyFile other = offset == 0 ? new LegacyKeyFile(file.getPath()) : new KeyFileV3(file.getPath());
		assertSameEntries(kf, other, type);
	}

	@Test
	void findsAKeyFileByServerIdInItsFolder(@TempDir File dir) throws Exception {
		issue(dir, "a.sc", 1, "AES", false, "SRV-1");
		File mac = issue(dir, "b.sc", 0, "ARIA", false, "SRV-2");
		File dac = issue(dir, "c.sc", 1, "ARIA", false, "SRV-2");
		KeyFileManager manager = KeyFileManager.getInstance();
		assertEquals(dac.getCanonicalFile(), manager.findKeyFileByServerId(mac, 1, "SRV-2").getFile().getCanonicalFile());
		assertEquals(mac.getCanonicalFile(), manager.findKeyFileByServerId(dac, 0, "SRV-2").getFile().getCanonicalFile());
		assertEquals(3003, assertThrows(KeyFileException.class, () -> manager.findKeyFileByServerId(dac, 2, "SRV-2")).getErrorCode());
	}

	@ParameterizedTest
	@CsvSource({ "0,AES", "1,AES", "2,AES", "0,ARIA", "1,ARIA", "2,ARIA" })
	void packetFormatReadsDirectlyAndTheManagerRefusesIt(int type, String cipher, @TempDir File dir) throws Exception {
		File file = issue(dir, "p.sc", type, cipher, true, "SRV-4");
		KeyFileV4 v4 = new KeyFileV4(file.getPath());
		ModernKeyFile modern = new ModernKeyFile(file.getPath());
		for (AbstractKeyFile kf : new AbstractKeyFile[] { v4, modern }) {
			assertEquals(type, kf.getKeyType());
			assertEquals(4, kf.getVersion());
			assertEquals("SRV-4", kf.getServerID());
			assertEquals("SRV-4 name", kf.getServerName());
			assertEquals(cipher, kf.getCipherName());
			assertEquals(3, kf.getKeyCount());
			assertEquals("ID1", new String(kf.getValueCharArray("id1", "id")));
		}
		assertSameEntries(v4, modern, type);
		assertArrayEquals(v4.getMasterKey(0, "RSA"), modern.getMasterKey(0, "RSA"));

		// the stand-in licence server marks no service authenticated
		Config config = Config.getInstance();
		for (String service : new String[] { "", "SVC" }) {
			config.setValue("ServiceID", service);
			try {
				assertEquals(3030, assertThrows(KeyFileException.class,
						() -> KeyFileManager.getInstance().getKeyFile(file)).getErrorCode());
			} finally {
				config.setValue("ServiceID", "");
			}
		}
	}

	@Test
	void packetDacIdsAreTrimmedAndAnUnknownKeyTypeIsAKeyFileError(@TempDir File dir) throws Exception {
		File file = new File(dir, "p.sc");
		KeyFileIssuer.main(new String[] { "keyfile", "-type", "MAC", "-cipher", "AES", "-format", "packet", "-key", "User1", "U", file.getPath() });
		// key type item 3128 (1, MAC) set to 2, a type none of the readers know, in 1024-byte pieces as it was written
		Cipher c = Cipher.getInstance("AES");
		c.init(1, Util.getInstance().getKey());
		byte[] plain = CipherFiles.decryptFile(c, file, 10);
		plain[new String(plain, "ISO-8859-1").indexOf("\u0038\u000c\0\0\u0004\0\0\0\u0001") + 8] = 2;
		c.init(0, Util.getInstance().getKey());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("SCKEY_AES_".getBytes());
		for (int off = 0; off < plain.length; off += 1024) {
			int len = Math.min(1024, plain.length - off);
			out.write(len == 1024 ? c.update(plain, off, len) : c.doFinal(plain, off, len));
		}
		Files.write(file.toPath(), out.toByteArray());
		assertEquals(3014, assertThrows(KeyFileException.class, () -> new KeyFileV4(file.getPath())).getErrorCode());

		KeyFileIssuer.main(new String[] { "keyfile", "-type", "DAC", "-cipher", "AES", "-format", "packet", "-key", "User1\0\0", "U", file.getPath() });
		assertEquals(16, new KeyFileV4(file.getPath()).getValue("user1", "key").length);
	}

	@Test
	void rsaCipherCarriesADocumentKeyWithTheIssuedKeyPair(@TempDir File dir) throws Exception {
		KeyFileV4 kf = new KeyFileV4(issue(dir, "p.sc", 1, "AES", true, "SRV-4").getPath());
		byte[] docKey = "ENCDOCUMENTKEY020123456789abcdef".getBytes();
		com.lantatro.crypto3.Cipher rsa = com.lantatro.crypto3.Cipher.getInstance("RSA");
		rsa.init(0, kf.getMasterKey(0, "RSA"));
		byte[] sealed = rsa.doFinal(docKey, 0, docKey.length);
		assertFalse(Arrays.equals(docKey, sealed));
		rsa.init(1, kf.getMasterKey(1, "RSA"));
		assertArrayEquals(docKey, rsa.update(sealed, 0, sealed.length));
		sealed[0]++;
		assertThrows(com.lantatro.crypto3.CipherException.class, () -> rsa.doFinal(sealed, 0, sealed.length));
	}

	@Test
	void aModifiedKeyFileIsLoadedAgain(@TempDir File dir) throws Exception {
		File file = issue(dir, "k.sc", 1, "AES", false, "SRV-1");
		KeyFile first = KeyFileManager.getInstance().getKeyFile(file);
		assertSame(first, KeyFileManager.getInstance().getKeyFile(file));
		issue(dir, "k.sc", 1, "AES", false, "SRV-9");
		file.setLastModified(first.getLastModified() + 2000);
		assertEquals("SRV-9", KeyFileManager.getInstance().getKeyFile(file).getServerID());
	}
}

/*
 * Stand-in for the document-security server's key-file issuing, which can't be had here. A small
 * command-line program that writes key files (.sc) the way com.lantatro.keyfile reads them, and an
 * encrypted lantatro.properties the way com.lantatro.util.Config reads it.
 *
 * Block format (LegacyKeyFile, KeyFileV3): the 32-byte header (format 3, when a server is given,
 * adds the 28-byte server id and the 256-byte server name), the master-key block and one block per
 * key (MAC 36, DAC 86, Grade 1390 bytes), encrypted with the key CipherInputStream opens it with.
 * Packet format (ModernKeyFile, KeyFileV4): a 10-byte head, then the Packet encrypted with
 * Util.getKey(). As a licence server it always refuses: no service in the confirm info is marked
 * authenticated, so KeyFileManager refuses every packet-format file it issues (3030).
 */
package keyserver;

import com.lantatro.crypto3.Base64Codec;
import com.lantatro.crypto3.Cipher;
import com.lantatro.crypto3.CipherException;
import com.lantatro.crypto3.CipherInputStream;
import com.lantatro.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyFileIssuer {
	/** Heads of the packet format (KeyFileManager, KeyFileV4, ModernKeyFile) */
	static final String KEYFILE_HEAD_AES = "SCKEY_AES_";
	static final String KEYFILE_HEAD_ARIA = "SCKEY_ARIA";
	/** Heads of the encrypted settings (Config) */
	static final String SETTINGS_HEAD_AES = "SCCFG_AES_";
	static final String SETTINGS_HEAD_ARIA = "SCCFG_ARIA";

	/** block widths: id, key, name, indexInfo, accessClassID, onlineGradeAuth, offlineGradeAuth */
	static final int[] WIDTHS = { 20, 16, 50, 128, 1024, 76, 76 };
	/** the grade auth text ends before the read and print counts (at 68 and 72) */
	static final int AUTH_TEXT = 68;

	private static final SecureRandom random = new SecureRandom();
	private static final Util util = Util.getInstance();

	int keyType = -1; // 0 MAC, 1 DAC, 2 Grade
	String cipher = null;
	boolean packet = false;
	String serverId = null;
	String serverName = null;
	List services = new ArrayList(); // String[] { id, name }
	List keys = new ArrayList(); // String[] { id, name [, indexInfo, accessClassID, online, offline] }

	public static void usage() {
		System.out.println("Usage: java -cp scsl.jar keyserver.KeyFileIssuer keyfile -type MAC|DAC|Grade -cipher AES|ARIA");
		System.out.println("           [-format block|packet] [-server ID NAME] [-service ID NAME]...");
		System.out.println("           -key ID NAME [INDEXINFO ACCESSCLASSID ONLINEAUTH OFFLINEAUTH (Grade)]... FILE");
		System.out.println("       java -cp scsl.jar keyserver.KeyFileIssuer properties -cipher AES|ARIA PLAIN_FILE FILE");
	}

	public static void main(String[] args) {
		try {
			if (args.length > 0 && "keyfile".equals(args[0])) {
				KeyFileIssuer issuer = new KeyFileIssuer();
				File out = issuer.parse(args);
				issuer.write(out);
				System.out.println("issued " + out);
			} else if (args.length == 5 && "properties".equals(args[0]) && "-cipher".equals(args[1])) {
				writeSettings(new File(args[3]), new File(args[4]), args[2]);
				System.out.println("written " + args[4]);
			} else {
				usage();
				System.exit(2);
			}
		} catch (Exception e) {
			System.out.println("FAIL : " + e.getMessage());
			System.exit(1);
		}
	}

	File parse(String[] args) {
		int i = 1;
		while (i < args.length - 1) {
			String opt = args[i++];
			if ("-type".equals(opt)) {
				keyType = Arrays.asList(new String[] { "MAC", "DAC", "GRADE" }).indexOf(args[i++].toUpperCase());
			} else if ("-cipher".equals(opt)) {
				cipher = args[i++].toUpperCase();
			} else if ("-format".equals(opt)) {
				packet = "packet".equals(args[i++]);
			} else if ("-server".equals(opt)) {
				serverId = args[i++];
				serverName = args[i++];
			} else if ("-service".equals(opt)) {
				services.add(new String[] { args[i++], args[i++] });
			} else if ("-key".equals(opt)) {
				if (keyType < 0) {
					throw new IllegalArgumentException("-type MAC|DAC|Grade comes before -key");
				}
				String[] key = new String[keyType == 2 ? 6 : 2];
				for (int k = 0; k < key.length; k++) {
					key[k] = args[i++];
				}
				keys.add(key);
			} else {
				throw new IllegalArgumentException("unknown option " + opt);
			}
		}
		if (i != args.length - 1 || keyType < 0 || keys.isEmpty()
				|| !("AES".equals(cipher) || "ARIA".equals(cipher))) {
			throw new IllegalArgumentException("give -type, -cipher AES|ARIA, one -key at least and the file");
		}
		return new File(args[i]);
	}

	void write(File out) throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		if (packet) {
			file.write(("AES".equals(cipher) ? KEYFILE_HEAD_AES : KEYFILE_HEAD_ARIA).getBytes());
			file.write(encrypt(packetBody(), cipher, util.getKey()));
		} else {
			file.write(encrypt(blockBody(), cipher, blockKey(cipher)));
		}
		Files.write(out.toPath(), file.toByteArray());
	}

	/** The key the block readers' CipherInputStream opens a file with. */
	static byte[] blockKey(String algorithm) throws CipherException {
		Cipher c = Cipher.getInstance(algorithm);
		new CipherInputStream(new ByteArrayInputStream(new byte[0]), c);
		return c.getKey();
	}

	// ------------------------------------------------------------ block format

	byte[] blockBody() throws IOException {
		int blockSize = keyType == 0 ? 36 : keyType == 1 ? 86 : 1390;
		// the header gives MAC blocks the DAC size; the reader tells them apart by the file size
		int nominal = keyType == 2 ? 1390 : 86;
		int count = keys.size() + 1;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] header = { 0, serverId == null ? 2 : 3, count, nominal * count, 0, 0, 0, 0 };
		for (int i = 0; i < header.length; i++) {
			body.write(util.intToBytes(header[i]));
		}
		if (serverId != null) {
			body.write(fixed(serverId.getBytes(), 28, "server id"));
			body.write(fixed(serverName.getBytes(), 256, "server name"));
		}
		byte[] master = new byte[blockSize];
		System.arraycopy(randomKey(), 0, master, 20, 16);
		body.write(master);
		for (int k = 0; k < keys.size(); k++) {
			String[] key = (String[]) keys.get(k);
			body.write(fixed(key[0].getBytes(), WIDTHS[0], "id"));
			body.write(randomKey());
			if (keyType >= 1) {
				body.write(fixed(key[1].getBytes(), WIDTHS[2], "name"));
			}
			if (keyType == 2) {
				body.write(fixed(key[2].getBytes(), WIDTHS[3], "indexInfo"));
				body.write(fixed(key[3].getBytes(), WIDTHS[4], "accessClassID"));
				body.write(fixed(fixed(key[4].getBytes(), AUTH_TEXT, "online grade auth"), WIDTHS[5], null));
				body.write(fixed(fixed(key[5].getBytes(), AUTH_TEXT, "offline grade auth"), WIDTHS[6], null));
			}
		}
		return body.toByteArray();
	}

	private static byte[] fixed(byte[] value, int width, String what) {
		if (value.length > width) {
			throw new IllegalArgumentException(what + " is longer than " + width + " bytes");
		}
		byte[] field = new byte[width];
		System.arraycopy(value, 0, field, 0, value.length);
		return field;
	}

	private static byte[] randomKey() {
		byte[] key = new byte[16];
		random.nextBytes(key);
		return key;
	}

	// ------------------------------------------------------------ packet format

	byte[] packetBody() throws Exception {
		List confirm = new ArrayList();
		for (int i = 0; i < services.size(); i++) {
			String[] service = (String[]) services.get(i);
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			int n = 0;
			n += item(items, 3002, wide(service[0]));
			n += item(items, 3003, wide(service[1]));
			n += item(items, 3006, wide("0")); // never authenticated: this licence server refuses
			n += item(items, 4127, wide("0"));
			confirm.add(map(n, items));
		}

		KeyPair pair = rsaKeyPair();
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		int n = 0;
		n += item(items, 3128, util.intToBytes(new int[] { 1, 6, 8 }[keyType]));
		if (serverId != null) {
			n += item(items, 1526, wide(serverId));
			n += item(items, 1527, wide(serverName));
		}
		n += item(items, 1311, util.formatNowBytes());
		n += item(items, 601, randomKey());
		n += item(items, 4042, new String(Base64Codec.encode(pair.getPrivate().getEncoded(), 0,
				pair.getPrivate().getEncoded().length)).getBytes());
		n += item(items, 4043, new String(Base64Codec.encode(pair.getPublic().getEncoded(), 0,
				pair.getPublic().getEncoded().length)).getBytes());
		for (int t = 0; t < 4; t++) { // user, group, category and grade key counts
			int count = (keyType == 1 && t == 0) || (keyType == 0 && t == 2) || (keyType == 2 && t == 3) ? keys.size() : 0;
			n += item(items, 3129 + t, util.intToBytes(count));
		}
		List info = new ArrayList();
		info.add(map(n, items));

		List data = new ArrayList();
		for (int k = 0; k < keys.size(); k++) {
			String[] key = (String[]) keys.get(k);
			items = new ByteArrayOutputStream();
			n = 0;
			n += item(items, 3014, wide(key[0]));
			n += item(items, 603, randomKey());
			n += item(items, 3015, wide(key[1]));
			if (keyType == 2) {
				fixed(key[4].getBytes(), AUTH_TEXT, "online grade auth");
				fixed(key[5].getBytes(), AUTH_TEXT, "offline grade auth");
				n += item(items, 3059, wide(key[2]));
				n += item(items, 10, wide(key[3]));
				n += item(items, 3133, wide(key[4]));
				n += item(items, 3134, wide(key[5]));
			}
			data.add(map(n, items));
		}

		// the root list holds the three lists as a list holds its data lists
		return list(Arrays.asList(new Object[] { list(confirm), list(info), list(data) }));
	}

	private static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, random);
		return generator.generateKeyPair();
	}

	private static byte[] wide(String value) throws IOException {
		return value.getBytes("UTF-16LE");
	}

	/** [length][type][size][data]; returns 1 to count the item */
	private static int item(ByteArrayOutputStream out, int type, byte[] data) throws IOException {
		out.write(util.intToBytes(8 + data.length));
		out.write(util.intToBytes(type));
		out.write(util.intToBytes(data.length));
		out.write(data);
		return 1;
	}

	private static byte[] map(int count, ByteArrayOutputStream items) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(util.intToBytes(count));
		out.write(items.toByteArray());
		return out.toByteArray();
	}

	private static byte[] list(List maps) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(util.intToBytes(maps.size()));
		for (int i = 0; i < maps.size(); i++) {
			byte[] map = (byte[]) maps.get(i);
			out.write(util.intToBytes(map.length));
			out.write(map);
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------ settings

	/** Encrypts a plain properties file with the key Config opens it with (this machine's address). */
	static void writeSettings(File plain, File out, String algorithm) throws Exception {
		algorithm = algorithm.toUpperCase();
		if (!"AES".equals(algorithm) && !"ARIA".equals(algorithm)) {
			throw new IllegalArgumentException("cipher AES or ARIA");
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(("AES".equals(algorithm) ? SETTINGS_HEAD_AES : SETTINGS_HEAD_ARIA).getBytes());
		file.write(encrypt(Files.readAllBytes(plain.toPath()), algorithm, util.getIpBytes()));
		Files.write(out.toPath(), file.toByteArray());
	}

	// ------------------------------------------------------------ encryption

	/**
	 * Encrypts in 1024-byte pieces as CipherInputStream decrypts them: whole pieces without
	 * padding, a shorter last piece padded.
	 */
	static byte[] encrypt(byte[] plain, String algorithm, byte[] key) throws CipherException {
		Cipher c = Cipher.getInstance(algorithm);
		c.init(0, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < plain.length; off += 1024) {
			int len = Math.min(1024, plain.length - off);
			byte[] piece = len == 1024 ? c.update(plain, off, len) : c.doFinal(plain, off, len);
			out.write(piece, 0, piece.length);
		}
		return out.toByteArray();
	}
}

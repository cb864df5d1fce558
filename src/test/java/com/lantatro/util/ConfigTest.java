/*
 * Checks that Config loads a settings file through SLDsFile.SettingPathForProperty, whether the
 * file is plain or encrypted with AES or ARIA by KeyFileIssuer's properties command. A second test
 * checks that encrypted settings still load in a separate JVM whose local host name resolves to an
 * IPv6 address.
 */
package com.lantatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import keyserver.KeyFileIssuer;

class ConfigTest {

	/** The stand-in encrypts a settings file (AES, ARIA); "plain" keeps it as written. */
	@ParameterizedTest
	@ValueSource(strings = { "AES", "ARIA", "plain" })
	void loadsEncryptedAndPlainSettings(String cipher, @TempDir File dir) throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 60; i++) { // more than one 1024-byte piece
			text.append("ConfigTestKey").append(i).append('=').append(cipher).append(" value ").append(i).append('\n');
		}
		File plain = new File(dir, "plain.properties");
		Files.write(plain.toPath(), text.toString().getBytes());
		File file = plain;
		if (!"plain".equals(cipher)) {
			file = new File(dir, "lantatro.properties");
			KeyFileIssuer.main(new String[] { "properties", "-cipher", cipher, plain.getPath(), file.getPath() });
		}
		Config config = Config.getInstance();
		// The Config instance was taken before this load and is queried afterwards, so the load
		// must land in that same instance.
		new SCSL.SLDsFile().SettingPathForProperty(file.getPath());
		assertEquals(!"plain".equals(cipher), config.isEncrypted());
		// Lines are 27 to 29 bytes long for AES, so key 59 starts at byte 1691; reading it depends
		// on the second 1024-byte piece being read.
		assertEquals(cipher + " value 0", config.getString("ConfigTestKey0", null));
		assertEquals(cipher + " value 59", config.getString("ConfigTestKey59", null));
	}

	/** In a JVM of its own (see below): writes encrypted settings, loads them and prints a value. */
	public static void main(String[] args) throws Exception {
		KeyFileIssuer.main(new String[] { "properties", "-cipher", "AES", args[0], args[1] });
		new SCSL.SLDsFile().SettingPathForProperty(args[1]);
		System.out.print("value: " + Config.getInstance().getString("ConfigTestKey", null));
	}

	@Test
	void encryptedSettingsOnAHostWithAnIpv6Address(@TempDir File dir) throws Exception {
		File hosts = new File(dir, "hosts"), plain = new File(dir, "plain.properties"), out = new File(dir, "out");
		// jdk.net.hosts.file makes the child JVM resolve the local host name from this file,
		// giving fd00::2.
		Files.write(hosts.toPath(), ("fd00::2 " + InetAddress.getLocalHost().getHostName() + "\n").getBytes());
		Files.write(plain.toPath(), "ConfigTestKey=v6\nLogWrite=0\n".getBytes());
		// The child's working directory is dir, so the relative enc.properties is written there.
		// Its output and errors both go to out, and endsWith allows other printed lines before the
		// value.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts,
				"-cp", System.getProperty("java.class.path"), ConfigTest.class.getName(), plain.getPath(), "enc.properties")
				.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		p.waitFor();
		String printed = new String(Files.readAllBytes(out.toPath()));
		assertTrue(printed.endsWith("value: v6"), printed);
	}
}

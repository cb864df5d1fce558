package com.lantatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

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
		new SCSL.SLDsFile().SettingPathForProperty(file.getPath());
		assertEquals(!"plain".equals(cipher), config.isEncrypted());
		assertEquals(cipher + " value 0", config.getString("ConfigTestKey0", null));
		assertEquals(cipher + " value 59", config.getString("ConfigTestKey59", null));
	}
}

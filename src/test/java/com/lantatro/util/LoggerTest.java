/*
 * Checks that the shared Logger writes only the filtered message types to one file, named by
 * today's date, under the configured LogPath, and that it stops writing once LogWrite is 0. The
 * test points LogPath at a temporary folder through the Config singleton and logs several types. A
 * finally block then restores the saved settings and the filter.
 */
package com.lantatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

	@Test
	void writesTheFilteredTypesToTheDailyFileUnderLogPathUntilLogWriteIs0(@TempDir Path dir) throws Exception {
		Config cfg = Config.getInstance();
		Logger logger = Logger.getInstance();
		// Saves the current values so the finally block can put them back.
		String logPath = cfg.getString("LogPath", "./log/"), logWrite = cfg.getString("LogWrite", "1");
		cfg.setValue("LogPath", dir.resolve("log").toString());
		cfg.setValue("LogWrite", "1");
		try {
			// The assertions expect only ERROR and INFO entries to pass this filter, written here
			// with a space after the semicolon.
			logger.setFilter("ERROR; INFO");
			logger.log("INFO", "kept line");
			logger.debug("debug line");
			logger.log("WARNING", "warning line");
			logger.logException(new IllegalStateException("boom"));
			// Changed between calls, so the logger must read LogWrite on each log call.
			cfg.setValue("LogWrite", "0");
			logger.log("INFO", "switched off");
		} finally {
			cfg.setValue("LogPath", logPath);
			cfg.setValue("LogWrite", logWrite);
			// setFilter changed the singleton's state, so the filter is reset from LogFilter.
			logger.setFilter(cfg.getString("LogFilter", "ERROR;WARNING;INFO"));
		}
		Path[] files = Files.list(dir.resolve("log")).toArray(Path[]::new);
		assertEquals(1, files.length);
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log", files[0].getFileName().toString());
		String log = new String(Files.readAllBytes(files[0]));
		// Lines are expected to end with CRLF, and the file to contain a java.version line.
		assertTrue(log.contains("   java.version : " + System.getProperty("java.version") + "\r\n"), log);
		assertTrue(log.contains("[INFO] kept line\r\n"), log);
		assertTrue(log.contains("[ERROR] java.lang.IllegalStateException: boom"), log);
		assertFalse(log.contains("debug line") || log.contains("warning line") || log.contains("switched off"), log);
	}
}

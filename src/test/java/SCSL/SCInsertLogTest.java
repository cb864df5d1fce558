/*
 * Calls SCInsertLog.InsertLog against a running log database whose settings come from the shared
 * Config singleton, loaded once from the properties resource beside the class. One test reads back
 * the row it inserted and then deletes it. The other points the URL at an unreachable port and
 * checks that the call returns after printing a message. Config is changed in place, so that test
 * puts the URL back in finally for the tests that follow.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lantatro.util.Config;

/** Needs the PostgreSQL that .ci/run starts, with src/main/sql/dslogdb.sql loaded. */
class SCInsertLogTest {

	static Config cfg = Config.getInstance();

	@BeforeAll
	static void settings() throws Exception {
		cfg.loadFile(new File(SCInsertLogTest.class.getResource("lantatro.properties").toURI()).getPath());
		// Refuses to run against anything but a loopback database, because the insert test writes
		// and deletes rows.
		assertTrue(cfg.getString("LogDBUrl", "").startsWith("jdbc:postgresql://127.0.0.1:"));
	}

	@Test
	void insertLogAddsAPrintRecord() throws Exception {
		// The nanoTime suffix makes the id unique per run, so the lookup finds only this row and
		// the delete removes only it.
		String id = "id-" + System.nanoTime();
		new SCInsertLog().InsertLog(id, "a b.doc", 1234, "sys");
		try (Connection c = DriverManager.getConnection(cfg.getString("LogDBUrl", ""), cfg.getString("LogDBUser", ""),
				cfg.getString("LogDBPassword", ""))) {
			PreparedStatement ps = c.prepareStatement("SELECT FILE_NAME, FILE_SIZE, FILE_SYS FROM dbo.KT_PRINT_INFO WHERE FILE_ID = ?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("a b.doc", rs.getString(1));
			assertEquals(1234, rs.getInt(2));
			assertEquals("sys", rs.getString(3));
			assertFalse(rs.next());
			ps = c.prepareStatement("DELETE FROM dbo.KT_PRINT_INFO WHERE FILE_ID = ?");
			ps.setString(1, id);
			ps.executeUpdate();
		}
	}

	@Test
	void unreachableDatabaseIsLoggedAndInsertLogReturns() {
		String url = cfg.getString("LogDBUrl", "");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		cfg.setValue("LogDBUrl", "jdbc:postgresql://127.0.0.1:1/dslogdb");
		System.setOut(new PrintStream(buf, true));
		try {
			new SCInsertLog().InsertLog("id", "name", 1, "sys");
		} finally {
			System.setOut(out);
			cfg.setValue("LogDBUrl", url);
		}
		assertTrue(buf.toString().startsWith("DB ..... "), buf.toString());
	}
}

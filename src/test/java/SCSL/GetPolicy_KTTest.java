/*
 * Runs GetPolicy_KT and DBConnectionMgr against a live database. The first test adds an ACL row,
 * checks that both lookups return its ACL only for an exact DocClass and reqType match, and always
 * deletes the row. The second checks that a freed connection returns to the pool with its
 * statement and result set closed. It also checks that a second borrow gets a different connection
 * and that a closed pooled connection is replaced.
 */
package SCSL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lantatro.util.Config;

/** Needs the PostgreSQL that .ci/run starts, with src/main/sql/dslogdb.sql loaded. */
class GetPolicy_KTTest {

	@BeforeAll
	static void settings() throws Exception {
		// Loads the database settings from the test's resource file before any pool use.
		Config.getInstance().loadFile(new File(GetPolicy_KTTest.class.getResource("lantatro.properties").toURI()).getPath());
	}

	/**
	 * Each update borrows a connection and hands it back with its statement, so these helpers do
	 * not grow the pool.
	 */
	private static void update(DBConnectionMgr mgr, String sql, String... values) throws Exception {
		Connection c = mgr.getConnection();
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setString(i + 1, values[i]);
		ps.executeUpdate();
		mgr.freeConnection(c, ps, null);
	}

	@Test
	void policyIsTheAclOfTheMatchingRow() throws Exception {
		DBConnectionMgr mgr = DBConnectionMgr.getInstance();
		// nanoTime keeps the DocClass unique, so rows left by other runs cannot match.
		String dc = "dc-" + System.nanoTime();
		update(mgr, "INSERT INTO DS_ACL (DocClass, UserCategory, reqType, ACL) VALUES (?, ?, ?, ?)", dc, "uc", "02", "acl-" + dc);
		try {
			GetPolicy_KT gp = new GetPolicy_KT();
			assertEquals("acl-" + dc, gp.getPolicy("", dc, "uc", "02"));
			assertEquals("acl-" + dc, gp.getPolicyEx("", dc, "uc", "02"));
			assertEquals("", gp.getPolicy("", dc + "x", "uc", "02"));
			assertEquals("", gp.getPolicyEx("", dc, "uc", "03"));
		} finally {
			// Deletes the row even when an assertion fails, so the table is left as it was.
			update(mgr, "DELETE FROM DS_ACL WHERE DocClass = ?", dc);
		}
	}

	@Test
	void freedConnectionsAreReused() throws Exception {
		DBConnectionMgr mgr = DBConnectionMgr.getInstance();
		Connection c = mgr.getConnection();
		PreparedStatement ps = c.prepareStatement("SELECT 1");
		ResultSet rs = ps.executeQuery();
		mgr.freeConnection(c, ps, rs);
		assertTrue(rs.isClosed() && ps.isClosed());
		assertFalse(c.isClosed());

		// The policy lookup borrows and frees a connection, so the next getConnection below must
		// still return the same pooled one.
		new GetPolicy_KT().getPolicyEx("", "none", "none", "02");
		Connection again = mgr.getConnection();
		assertSame(c, again);
		// Borrowed while the first is still out, so the pool must hand out a second connection.
		Connection other = mgr.getConnection();
		assertNotSame(c, other);
		mgr.freeConnection(other, null, null);

		// a pooled connection found closed is replaced by a new one
		again.close();
		mgr.freeConnection(again, null, null);
		Connection fresh = mgr.getConnection();
		assertFalse(fresh.isClosed());
		mgr.freeConnection(fresh, null, null);
	}
}

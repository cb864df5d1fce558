package SCSL;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import com.lantatro.util.Config;

/**
 * Keeps a small pool of JDBC connections (ConnectionObject), made from the settings
 * DBDriver, DBUrl, DBUser and DBPassword. When the settings hold no DBUrl yet,
 * lantatro.properties in the working folder is loaded.
 */
public class DBConnectionMgr
{
	private static DBConnectionMgr instance = null;
	private static final int MAX_POOL = 10;

	private Vector connections = new Vector(MAX_POOL);
	private String url;
	private String user;
	private String password;

	private DBConnectionMgr() throws Exception
	{
		Config config = Config.getInstance();
		if(config.getString("DBUrl", null) == null && new File("lantatro.properties").isFile()) {
			config.loadFile("lantatro.properties");
		}/* end if */

		String driver = config.getString("DBDriver", "");
		if(driver.length() > 0) {
			Class.forName(driver);
		}/* end if */
		url = config.getString("DBUrl", "");
		user = config.getString("DBUser", "");
		password = config.getString("DBPassword", "");
	}/* end func. DBConnectionMgr() */

	public static synchronized DBConnectionMgr getInstance() throws Exception
	{
		if(instance == null) {
			instance = new DBConnectionMgr();
		}/* end if */
		return instance;
	}/* end func. getInstance() */

	/**
	 * Hands out a free pooled connection, opening one when none is free. Past MAX_POOL the
	 * connection is not kept, and freeConnection closes it.
	 */
	public synchronized Connection getConnection() throws SQLException
	{
		for(int i = 0; i < connections.size(); i++) {
			ConnectionObject co = (ConnectionObject)connections.elementAt(i);
			if(!co.inUse) {
				if(co.connection.isClosed()) {
					co.connection = DriverManager.getConnection(url, user, password);
				}/* end if */
				co.inUse = true;
				return co.connection;
			}/* end if */
		}/* end for */

		Connection conn = DriverManager.getConnection(url, user, password);
		if(connections.size() < MAX_POOL) {
			connections.addElement(new ConnectionObject(conn, true));
		}/* end if */
		return conn;
	}/* end func. getConnection() */

	/**
	 * Closes the result set and the statement, and hands the connection back to the pool.
	 */
	public synchronized void freeConnection(Connection conn, PreparedStatement pstmt, ResultSet rs)
	{
		try {
			if(rs != null) rs.close();
		} catch(Exception e) {
		}/* end try-catch */
		try {
			if(pstmt != null) pstmt.close();
		} catch(Exception e) {
		}/* end try-catch */
		if(conn == null) {
			return;
		}/* end if */

		for(int i = 0; i < connections.size(); i++) {
			ConnectionObject co = (ConnectionObject)connections.elementAt(i);
			if(co.connection == conn) {
				co.inUse = false;
				return;
			}/* end if */
		}/* end for */
		try {
			conn.close();
		} catch(Exception e) {
		}/* end try-catch */
	}/* end func. freeConnection(Connection conn, PreparedStatement pstmt, ResultSet rs) */

}

/*
 * Inserts one row into KT_PRINT_INFO in the DSLOGDB database per InsertLog call, opening a new
 * JDBC connection each time. InsertLog gets its connection from connect, binds its four arguments
 * into a prepared INSERT, and closes the statement and connection in finally through
 * closeConnection. Exceptions are written to standard output through log rather than passed to the
 * caller.
 */
package SCSL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import com.lantatro.util.Config;

public class SCInsertLog
{

	Statement statement;
	Connection connection;
	StringBuffer sqlBuffer;

	/**
	 * file_size is sent as text; a failed insert is only logged, so callers cannot tell whether
	 * the row was stored.
	 */
	public void InsertLog(String file_id, String file_name, int file_size, String file_sys)
	{
	    try
		{
		connection = connect();

		sqlBuffer = new StringBuffer();

			// When connect returns null, no insert is attempted and no further message is logged.
			if(connection != null)
			{
		        	sqlBuffer.delete(0, sqlBuffer.length());

		        	sqlBuffer.append("\n INSERT INTO ");
		        	sqlBuffer.append("\n DSLOGDB.dbo.KT_PRINT_INFO  ");
		        	sqlBuffer.append("\n ( ");
		        	sqlBuffer.append("\n   FILE_ID, ");
		        	sqlBuffer.append("\n   FILE_NAME, ");
		        	sqlBuffer.append("\n   FILE_SIZE, ");
                            sqlBuffer.append("\n \t FILE_SYS ");
		        	sqlBuffer.append("\n ) VALUES ");

		        	sqlBuffer.append("\n ( ");
		        	sqlBuffer.append("\n \t ?, ");
		        	sqlBuffer.append("\n \t ?, ");
                     sqlBuffer.append("\n \t ?, ");
                     sqlBuffer.append("\n \t ? ");
                    sqlBuffer.append("\n ) ");

		        // The SQL text is printed before it runs, so it appears in output even if the
		        // insert then fails.
		        log(sqlBuffer.toString());

		        PreparedStatement pstmt = connection.prepareStatement(sqlBuffer.toString());
		        // Stored in the field so the finally block can close it together with the
		        // connection.
		        statement = pstmt;
		        pstmt.setString(1, file_id);
		        pstmt.setString(2, file_name);
		        // The size is bound as a string, e.g. 2048 becomes "2048", leaving conversion to
		        // the column type to the driver.
		        pstmt.setString(3, Integer.toString(file_size));
		        pstmt.setString(4, file_sys);

		        int ret = pstmt.executeUpdate();

		        // ret is the row count reported by executeUpdate, expected to be 1 for this
		        // single-row INSERT.
		        log("executeUpdate: " + ret);
			}
		}
	    catch(Exception ex)
		{
	    	log("Exception ..... " + ex.toString());
		}
	    finally
		{
	    	// Runs after success or a caught exception, closing whatever statement and connection
	    	// the fields hold.
	    	closeConnection(connection, statement);
		}
	}


	/**
	 * Loads the SQL Server driver and connects to the settings' LogDBUrl, LogDBUser and
	 * LogDBPassword (the values below when unset). On an Exception it logs and returns null; any
	 * other Throwable is swallowed and null is returned.
	 */
	private Connection connect()
	{
	    String db_driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

		String db_url = Config.getInstance().getString("LogDBUrl", "jdbc:sqlserver://203.0.113.10:1433;databaseName=DSLOGDB;");

	    String db_user = Config.getInstance().getString("LogDBUser", "sa");
	    String db_password = Config.getInstance().getString("LogDBPassword", "<db_password>");

	    Connection conn = null;

	    try
		{	//JDBC 드라이버 로드
	        // A missing driver class is only logged, so the connection attempt below still runs
	        // and its failure is what yields null.
	        Class.forName(db_driver);
	    }
	    catch (ClassNotFoundException cnfe)
		{
	    	log("JDBC ..... " + cnfe.toString());
	    }

	   	try
		{	//url, id, pwd로 DB에 연결
	   		conn = DriverManager.getConnection(db_url, db_user, db_password);
                System.out.println(db_url+" connected.");
	    }
	   	catch(Exception ex)
		{
	       	log("DB ..... " + ex.toString());
	       	conn = null;
	    }
	   	catch(Throwable ex)
		{
	   		//그 외 오류는 기록하지 않고 그대로 반환
	    }
	    return conn;
	}


	//실제 디비 닫아주는부분
	private boolean closeConnection(Connection conn, Statement stmt)
	{
	    try
		{
	    	if(stmt != null) stmt.close();
	    	if(conn != null) conn.close();

        	return true;
	    }
		catch(Exception ex)
		{
	    	log("disconnect_database ..... " + ex.toString());

	    	return false;
        }
	}

	private void log(String message)
	{
        System.out.println(message);
	}
}

/*
 * Pairs a JDBC Connection with a public inUse flag, both set by the constructor.
 */
package SCSL;

import java.sql.Connection;

public class ConnectionObject
{
	public Connection connection = null;
	public boolean inUse = false;

	public ConnectionObject(Connection conn, boolean inUse)
	{
		connection = conn;
		this.inUse = inUse;
	}

}

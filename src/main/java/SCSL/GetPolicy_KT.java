/*
 * Looks up the ACL column of DS_ACL for a document class, user category and request type, using a
 * connection from the DBConnectionMgr singleton. Both lookup methods build the same parameterized
 * query and keep the ACL of the last row read. Each logs any exception to standard error and
 * rethrows it, and hands the connection, statement and result set back to the manager in finally.
 * main runs one sample lookup and prints the result.
 */
package SCSL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GetPolicy_KT
{

    public void ConnectionDB()
    {
    }

    public void ConnectionDB2005()
    {
    }




  public  String getPolicy(String strDbUrl,String strDocClass,String strUserCategory,String strReqType) throws Exception
    {
        String strAuth="";

        Connection connect = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DBConnectionMgr dbMgr = DBConnectionMgr.getInstance();

        try{

	         String sql  = "Select ACL from DS_ACL";
       	    sql +=" where  DocClass=? and UserCategory=? and reqType=?";

        connect = dbMgr.getConnection();

        pstmt = connect.prepareStatement(sql);
        pstmt.setString(1, strDocClass);
        pstmt.setString(2, strUserCategory);
        pstmt.setString(3, strReqType);

        rs = pstmt.executeQuery();
      	// Each row overwrites strAuth, so with several matches the last row returned wins, and
      	// with no match the method returns the empty string.
      	while(rs.next())
      		{
      		  strAuth = rs.getString("ACL");
        	}

        }
        catch (Exception e) { e.printStackTrace(System.err); throw e;}

        finally
    		{

    			dbMgr.freeConnection(connect,pstmt, rs);


    		}

    	dbMgr.freeConnection(connect,pstmt, rs);

    	return strAuth;
    }



  public  String getPolicyEx(String strDbUrl,String strDocClass,String strUserCategory,String strReqType) throws Exception
  {
      String strAuth="";

      Connection connect = null;
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      DBConnectionMgr dbMgr = DBConnectionMgr.getInstance();

      try{

          String sql  = "Select ACL from DS_ACL";
        sql +=" where  DocClass=? and UserCategory=? and reqType=?";

      connect = dbMgr.getConnection();
      pstmt = connect.prepareStatement(sql); 
      pstmt.setString(1, strDocClass); 
      pstmt.setString(2, strUserCategory); 
      pstmt.setString(3, strReqType); 
      
      rs = pstmt.executeQuery();
      // Same rule as getPolicy: the last matching row wins, and no match leaves the empty string.
      while(rs.next())
          {
            strAuth = rs.getString("ACL");
            }

      }
      catch (Exception e) { e.printStackTrace(System.err); throw e;}

      finally
      {

          dbMgr.freeConnection(connect,pstmt, rs);


      }
      return strAuth;
  }




    /**
     * Prints the ACL found for the sample keys "dc", "uc" and "02", or an empty line when no row
     * matches.
     */
    public static void main(String[] args) throws Exception
    {
	  GetPolicy_KT gp = new GetPolicy_KT();

	  String auth = gp.getPolicy("", "dc", "uc", "02");

	  System.out.println(auth);
    }
}

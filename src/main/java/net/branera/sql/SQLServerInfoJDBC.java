package net.branera.sql;

/**
 * Encapsulates necessary details to open a connection to an SQL server using JDBC
 */
public class SQLServerInfoJDBC
{
    /**
     * member data (network address, database name, username and password)
     */
    public String netAddress = "";
    public String databaseName = "";
    public String dbUsername = "";
    public String dbPassword = "";

    /**
     * Set only by the HostProcess constructor; empty otherwise.
     */
    public String hostProcess = "";

    /**
     * Built once in the constructor. Changing netAddress or databaseName afterwards does not
     * update it.
     */
    public String databaseURL = "";

    /**
     * remaining member data
     */
    boolean isTDS = false;

    /**
     * construct this class
     *
     * @param newNetAddress     net address for db connection
     * @param newDatabaseName   database name for db connection
     * @param newDbUsername     username for authentication
     * @param newDbPassword     password for authentication
     */
    public SQLServerInfoJDBC(String newNetAddress, String newDatabaseName, String newDbUsername, String newDbPassword)
    {
      netAddress = newNetAddress;
      databaseName = newDatabaseName;
      dbUsername = newDbUsername;
      dbPassword = newDbPassword;

      this.databaseURL = new StringBuffer("jdbc:microsoft:sqlserver://").append(this.netAddress).append(":1433;").append("DatabaseName=").append(databaseName).toString();
    }
    
    /**
     * construct this class
     *
     * @param newNetAddress     net address for db connection
     * @param newDatabaseName   database name for db connection
     * @param newDbUsername     username for authentication
     * @param newDbPassword     password for authentication
     * @param newIsTDS          whether using TDS protocol (true) or old microsoft drivers (false)
     */
    public SQLServerInfoJDBC(String newNetAddress, String newDatabaseName, String newDbUsername, String newDbPassword, boolean newIsTDS)
    {
      netAddress = newNetAddress;
      databaseName = newDatabaseName;
      dbUsername = newDbUsername;
      dbPassword = newDbPassword;
      
      isTDS = newIsTDS;

      if (isTDS) {
          this.databaseURL = new StringBuffer("jdbc:jtds:sqlserver://").append(netAddress).append(":1433/").append(databaseName).toString();
      } else {
          this.databaseURL = new StringBuffer("jdbc:microsoft:sqlserver://").append(netAddress).append(":1433;").append("DatabaseName=").append(databaseName).toString();
      }
    }

    /**
     * construct this class with a host process
     *
     * @param newNetAddress     net address for db connection
     * @param newDatabaseName   database name for db connection
     * @param newDbUsername     username for authentication
     * @param newDbPassword     password for authentication
     * @param newHostProcess    host process added to the connection URL
     */
    public SQLServerInfoJDBC(String newNetAddress, String newDatabaseName, String newDbUsername, String newDbPassword, String newHostProcess)
    {
      netAddress = newNetAddress;
      databaseName = newDatabaseName;
      dbUsername = newDbUsername;
      dbPassword = newDbPassword;
      hostProcess = newHostProcess;

      // HostProcess is appended as one more property; this form always uses the Microsoft driver
      // URL.
      this.databaseURL = new StringBuffer("jdbc:microsoft:sqlserver://").append(this.netAddress).append(":1433;").append("DatabaseName=").append(databaseName).append(";HostProcess=").append(hostProcess).toString();

    }
}

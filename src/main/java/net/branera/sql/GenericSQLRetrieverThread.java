package net.branera.sql;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.branera.html.HTMLStrings;
import net.torlavio.FITSWriter;
import net.torlavio.FormatRS;
import net.torlavio.ParseVOT;
import net.torlavio.RetrieverManager;
import net.torlavio.RetrieverMapper;
import net.torlavio.UCDManager;

import uk.ac.roe.wfau.HTMLFormatter;
import uk.ac.roe.wfau.UploadFileToTable;

/**
 * Generic thread within a servlet that performs an SQL query.
 * All it does is perform the SQLQuery and write
 *  the ResultSet results into HTML ( one output format that you may or may
 *  not desire ).  It does not handle any of the incoming parameters, this is
 *  done in the various subclasses.
 */

public class GenericSQLRetrieverThread implements Runnable 
  {

  /** Initial number of SQL rows to return per page */
  public static final int SQLROWS_DEFAULT = 50;
  /** MAXIMUM number of SQL rows to display per page */
  public static final int SQLROWS_UPPERLIMIT = 100;


  /** 150 million rows max for the output file */
  public static final int ROWSWRITTEN_UPPERLIMIT = 150000000;


  /** constant set to 2 to set the multiple for the rowsTotalUpperLimit, 
   * ie. the number of rows to actually enumerate the result set for */
  public static final int FACTOR = 2;

  /** Maximum size of results before stopping writing results into html ( e.g. stop after 1 MB ) */
  public static final int MAXRESBUFFERSIZE = 1048576;
  
  /**
   * Values for dataOutputFormat.
   */
  public static final int OUTPUT_NONE = 0;
  public static final int OUTPUT_CSV = 1;
  public static final int OUTPUT_FITS = 2;
  public static final int OUTPUT_VOT = 3;
  /**
   * Values for dataOutputCompression; FITS output honours only COMPRESS_GZIP.
   */
  public static final int COMPRESS_NONE = 0;
  public static final int COMPRESS_ZIP = 1;
  public static final int COMPRESS_GZIP = 2;
  
  /**
   * When null the query runs as given. Otherwise the value is the path of an uploaded file whose
   * contents are loaded into #upload first.
   */
  public String uploadFile = null;
  /**
   * "table" uses upTable, "float" stores float ids, any other non-null value stores bigint ids,
   * and null reads a position list.
   */
  public String dataType = null;
  public BufferedReader uploadBufferedReader;
  public static final int OUTPUT_BUFFERSIZE = 1024 * 512;
  
  /** Static instance of the net.torlavio.UCDManager to hold UCD info for all instances */
  private static UCDManager ucdMgr;

  /**
   * Used as the sender of the results mail.
   */
  private String fromAddress = "";
  private String Subject = "";

  /** Static instance of the net.torlavio.RetrieverManager to hold table/column info for all instances */
  private static RetrieverManager retMgr;

  /** Static instance of the net.torlavio.RetrieverMapper to map to table/columns ( e.g. PrimSec, ColumnType ) */
  private static RetrieverMapper retMap;

  /** Connection to the database */
  protected Connection databaseConnection = null;

  /** Statement/Query performed against the database */
  protected Statement databaseQuery = null;

  /** Results of the SQL query */
  protected ResultSet results = null;

  protected ResultSetMetaData resultsMetaData = null;

  /** Current row index ( while looping through results ) */
  protected int row = 0;

  /** Maximum row since parsing results at this stopping point */
  protected int rowsTotalUpperLimit = 0;

  /** Rows to stop writing results into the output file */
  protected int rowsWrittenUpperLimit = 0;
  /** Rows written to file */
  protected int rowsWrittenToFile = 0;

  /** Number of columns in the result set */
  protected int resultsNumColumns = 0;

  /** Used when getting column data ( to hold it temporarily before being addd to html ) ( saves repeated memory allocations ) */
  protected String columnData = "";

  /** Array of the column names */
  protected String[] columnNames = null;

  /** Holds formatter object for each column in results, where each member is associated with a particular column */
  protected SQLDataFormatter[] columnFormats = null;
  FormatRS frs = new FormatRS();

  String CSVName = "";
  String CSVFileName = "";
  String FITSName = "";
  String FITSFileName = "";
  String emailAddress = null;

  private static final int CVSNUM_UPPERLIMIT = 60000;
  private static int CSVNumber;
  /**
   * The sequence runs 1..60000, then 0, 1, and so on. The counter is shared by all instances and
   * guarded by the class lock.
   */
  private static synchronized int getNextCSVNumber() {
    CSVNumber++;
    if (CSVNumber > CVSNUM_UPPERLIMIT) {
      CSVNumber = 0;
    }
    return CSVNumber;
  }

  /**
   * Each inner array is one group of column names that must all be present in the result for that
   * group's extra cell to appear.
   */
  public String[][] showArray = {{"specObjId"},{"multiframeidh","multifrafffmeid"}};

  boolean[] showBoolean = new boolean[1];
  /**
   * This relies on showArrayPresent having resized showBoolean for the current result.
   */
  public StringBuffer getShowTitles()
  {
    StringBuffer st = new StringBuffer("");//$NON-NLS-1//$NON-NLS-2$

    if(showBoolean[1]) st.append("<th nowrap=\"nowrap\">CAS</th>");//$NON-NLS-1//$NON-NLS-2$
    if(showBoolean[2]) st.append("<td>Link</td>");//$NON-NLS-1//$NON-NLS-2$
    return st;
  }

  /**
   * Any exception while reading the row is swallowed, and the cells appended before it are
   * returned.
   */
  public StringBuffer getShowLinks(ResultSet rs)
  {
    StringBuffer st = new StringBuffer("");//$NON-NLS-1//$NON-NLS-2$

    try//$NON-NLS-1//$NON-NLS-2$
    {
      if(showBoolean[1]) st.append(new StringBuffer("<td><a href=\"http://cas.sdss.org/astro/en/tools/explore/obj.asp?sid=").append(rs.getString("specObjID")).append("\"  onclick=\"popWin=open('http://cas.sdss.org/astro/en/tools/explore/obj.asp?sid=").append(rs.getString("specObjID")).append("','cas','');popWin.focus();return false\">cas</a></td>").toString());

      if(showBoolean[2]) st.append(new StringBuffer("").toString());
    }
    catch(Exception e) 
      {}
    return st;
  }

  /** Flags each group of showArray whose columns are all present in the result set */
  public void showArrayPresent(ResultSetMetaData rsmd)
  {

    boolean isPresent = false;
    try
      {
	// The flags are sized one larger than showArray. Index 0 is set when any group matches, and
	// index i+1 belongs to group i; for two groups the array has three entries.
	showBoolean = new boolean[showArray.length+1];

	for(int i=0;i<showArray.length;i++)
	  {
	    String[] tArray = showArray[i];

	    byte[] tBoolean = new byte[tArray.length];
	    // JDBC column numbers start at 1.
	    for(int k = 1;k<=rsmd.getColumnCount();k++)
	      {
		for(int j=0;j<tArray.length;j++)
		  {
		    if(rsmd.getColumnName(k).equalsIgnoreCase(tArray[j])) tBoolean[j] = 1;

		  } 


	      }
	    int tTot = 0;
	    for(int j=0;j<tArray.length;j++)
	      {
		tTot=tTot+tBoolean[j];
	      } 

	    // A group is flagged only when every name in it matched at least once. tBoolean is set to
	    // 1 rather than incremented, so a repeated result column does not count twice.
	    if(tTot==tArray.length) 
	      {
		showBoolean[i+1] = true;
		showBoolean[0] = true;
	      }
	  } 
      }
    catch(Exception e) {System.out.println(e);}
  }


  /** Constructor */
  public GenericSQLRetrieverThread(SQLServerInfoJDBC sni) 
    {
      
    setServerInfo(sni);
    }

  /** Cached instance of information for database server we connect to -- includes URL, username and password */
  protected SQLServerInfoJDBC serverInfo = null;

  public void setFromAddress(String fa) {
    fromAddress = fa;
  }
    
  public void setSubject(String sbj) {
    Subject = sbj;
  }

  /** Sets the serverInfo cached instance */
  protected synchronized void setServerInfo(SQLServerInfoJDBC sni) 
    {
    serverInfo = sni;
    }

  UploadFileToTable upTable = null;
  public void setUploadFileToTable(UploadFileToTable upt) {
     upTable = upt;
  }

public synchronized void setUploadFile(String uF) {
  uploadFile = uF;
}
public synchronized void setUploadFile(String uF, String dT) {
  uploadFile = uF;
  dataType = dT;
}
public synchronized void setUpBufferedReader(BufferedReader uBR) {
  uploadBufferedReader = uBR;
}
  
  /** Boolean to track whether or not a user wants to stop the query -- may change periodically */
  protected boolean queryTerminated = false;

  /** Sets the queryTerminated boolean -- stop the query if true, keep it going if false */
  public synchronized void setQueryTerminated(boolean newStatus) 
    {
    queryTerminated = newStatus;
    }

  /** Gets the queryTerminated boolean -- stop the query if true, keep it going if false */
  public synchronized boolean isQueryTerminated() 
    {
    return queryTerminated;
    }

  /** Boolean to say the query is in progress -- calling class should check this to end waiting and return results */
  protected boolean queryProcessing = true;

  /** Shortens the timeout of the running statement (if there is one ) so the query ends soon */
  public synchronized void setDBConnectionClosed() 
    {
    // The field is read once, because run() sets databaseQuery to null in its finally block
    // without holding this lock. Checking and using the local copy keeps that assignment from
    // landing between the test and the call.
    Statement query = databaseQuery;
    if (query != null) {
      System.out.println("im closing");//$NON-NLS-1
      try {
        // The statement is not cancelled or closed here. Its timeout drops from 7200 seconds to 1,
        // so the running query ends once the driver enforces the new timeout.
        query.setQueryTimeout(1);
      }
      catch (SQLException se) {
      System.out.println(se);//$NON-NLS-1
      }
     }
    }

  /** Sets the queryProcessing boolean -- still working on the query if true, not currently processing if false */
  public synchronized void setQueryProcessing(boolean newStatus) 
    {
    queryProcessing = newStatus;
    }

  /** Gets the queryProcessing boolean -- still working on the query if true, not currently processing if false */
  public synchronized boolean isQueryProcessing() 
    {
    return queryProcessing;
    }

  boolean mightBeBackground = false;

  public synchronized void setMightBeBackground(boolean newMBB) 
    { 
    mightBeBackground = newMBB; 
    }

  public synchronized boolean isMightBeBackground() 
    { 
    return mightBeBackground; 
    }

  public synchronized void setEmailAddress(String newEmailAddress) {
    emailAddress = newEmailAddress;
 }
  public synchronized String getEmailAddress() 
    {
    return emailAddress;
    }

  /** Value for the radius parameter (cross matching queries). Default: 0 (nearest match) */
    protected String radius = "0";//$NON-NLS-1
    public synchronized void setRadius(String newRadius) 
      {
      radius = newRadius;
      }
    /** Value for the pair parameter (cross matching queries). Default: nearest (nearest match) */
    protected String pair = "nearest";//$NON-NLS-1
    public synchronized void setPair(String newPair) 
      {
      pair = newPair;
  }

  /** Value for the number of rows to display in the HTML, set after checking parameter from user */
  protected int rowsHTML = SQLROWS_DEFAULT;

  /** Sets the number of rows to display in the HTML */
  public synchronized void setRowsHTML(int newRows) 
    {
    // Values are clamped to 0..SQLROWS_UPPERLIMIT; for example, 150 becomes 100 and -5 becomes 0.
    if (newRows > SQLROWS_UPPERLIMIT) 
      rowsHTML = SQLROWS_UPPERLIMIT;
    else if (newRows < 0) 
      rowsHTML = 0;
    else 
      rowsHTML = newRows;
    }

  /** Gets the number of rows to display in the HTML */
  public synchronized int getRowsHTML() 
    {
    return rowsHTML;
    }

  /** Gets the number of rows the query returned (can only be called while or after the thread runs) */
  public synchronized int getRowsReturned() 
    {
    return row;
    }


  /** Whether the remaining rows of the result set are counted ( up to rowsTotalUpperLimit ) after the output is written ( doRowTotal==true ) or not ( doRowTotal==false ) **/
  protected boolean doRowTotal = true;

  /** Gets the boolean status of whether to count the remaining rows of the result set ( returns true or false ) **/
  public synchronized boolean getDoRowTotal()
    {
    return doRowTotal;
    }

  /** Sets boolean that controls whether the remaining rows of the result set will be counted ( doRowTotal==true ) or not ( doRowTotal==false ) **/
  public synchronized void setDoRowTotal(boolean newStatus)
    {
    doRowTotal = newStatus;
    }

  /** SQL query we are going to perform */
  protected String SQLQuery = null;

  /** Sets the SQL query we are going to perform */
  public synchronized void setSQLQuery(String newQuery) 
    {
    // Setting a query also marks the thread as processing, so a caller polling isQueryProcessing
    // waits for it.
    SQLQuery = newQuery;
    setQueryProcessing(true);
    }

  /** Gets the SQL query we are going to perform */
  public synchronized String getSQLQuery() 
    {
    return SQLQuery;
    }

  /** Determines if the output should be FITS, CSV, VOTable or none.
   * Set to none ( OUTPUT_NONE ) if you're just going to present the
   * results in HTML, for instance.
   * Output format should be checked before outputting any results. */
  protected int dataOutputFormat = OUTPUT_NONE;

  /** Sets the data output format we should use */
  public synchronized void setOutputFormat(int newFormat) 
    {
    dataOutputFormat = newFormat;
    }
  
  /** Gets the data output format we are using */
  public synchronized int getOutputFormat() 
    {
    return dataOutputFormat;
    }

  /** Determines if the CSV/FITS output should be compressed.
   * Set to none ( COMPESS_NONE ). 
   * Output compression should be checked before outputting any results. */
  protected int dataOutputCompression = COMPRESS_NONE;

  /** Sets the data compression we should use */
  public synchronized void setOutputCompression( int newCompression ) 
    {
    dataOutputCompression = newCompression;
    }
  
  /** Gets the data compression we are using */
  public synchronized int getOutputCompression() 
    {
    return dataOutputCompression;
    }

  /** Holds the finished results of this query -- the calling class should get this string when ready
   * ( e.g. HTML table ) results are kept in a StringBuffer so that they can be appended on to easily */
  protected StringBuffer htmlResults = new StringBuffer("");//$NON-NLS-1

  /** Clears the HTML results currently in the StringBuffer, does so by allocating a new instance -- should be called before adding anything new.
  This method is not public -- outside classes will not have access to it */
  protected synchronized void clearResultsHTML() 
    {
    htmlResults = new StringBuffer("");//$NON-NLS-1
    }

  /** Adds a line to the HTML results currently in the StringBuffer.
  This method is not public -- outside classes will not have access to it */
  protected synchronized void addToResultsHTML(String newLine) 
    {
    htmlResults.append(newLine);
    }

  /** Gets the HTML results currently in the StringBuffer */
  public synchronized String getResultsHTML() 
    {
    return htmlResults.toString();
    }

  /** HTML <tr> color for row header */
  protected String HTMLTableRowColorHeader = "#FFFFCC";//$NON-NLS-1

  /** HTML <tr> color for each odd row */
  protected String HTMLTableRowColorOdd = "#FFDDDD";//$NON-NLS-1

  /** HTML <tr> color for each even row */
  protected String HTMLTableRowColorEven = "#DDDDDD";//$NON-NLS-1

  /** Sets the color for the header <tr> in this tables ( i.e. Column names ) */
  public synchronized void setHTMLTableColorRowHeader(String newColor) 
    {
    HTMLTableRowColorHeader = newColor;
    }

  /** Gets the color for the header <tr> in this table */
  public synchronized String getHTMLTableColorRowHeader() 
    {
    return HTMLTableRowColorHeader;
    }

  /** Sets the color for the odd rows in this table */
  public synchronized void setHTMLTableColorRowOdd(String newColor) 
    {
    HTMLTableRowColorOdd = newColor;
    }

  /** Gets the color for the odd rows in this table */
  public synchronized String getHTMLTableColorRowOdd() 
    {
    return HTMLTableRowColorOdd;
    }

  /** Sets the color for the even rows in this table */
  public synchronized void setHTMLTableColorRowEven(String newColor) 
    {
    HTMLTableRowColorEven = newColor;
    }

  /** Gets the color for the even rows in this table */
  public synchronized String getHTMLTableColorRowEven() 
    {
    return HTMLTableRowColorEven;
    }

  /** Defines the Base Directory for any output files the thread writes (HTML/FITS/CSV) -- must include trailing slash */
  protected String outputBaseDIR = "";//$NON-NLS-1

  /** Sets the Base Directory for any files the thread writes -- should include the trailing slash */
  public synchronized void setOutputBaseDIR(String newDir) 
    {
    outputBaseDIR = newDir;
    }

  /** Gets the Base Directory for any files the thread writes -- includes the trailing slash */
  public synchronized String getOutputBaseDIR() 
    {
    return outputBaseDIR;
    }

  /** Defines the Base URL for any output files the thread writes (HTML/FITS/CSV) */
  protected String outputBaseURL = "";//$NON-NLS-1

  /** Sets the Base URL for any output files the thread writes */
  public synchronized void setOutputBaseURL(String newUrl) 
    {
    outputBaseURL = newUrl;
    }

  /** Gets the Base URL for any files the thread writes */
  public synchronized String getOutputBaseURL() 
    {
    return outputBaseURL;
    }


  /** Initialize the SQL Server JDBC Driver class when this class is loaded */
  static 
    {
    try 
      {
      // Both driver classes are loaded in one try, so if the first is missing the second is not
      // attempted.
      Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");//$NON-NLS-1
      Class.forName("net.sourceforge.jtds.jdbc.Driver");//$NON-NLS-1
      } 
    catch (ClassNotFoundException e) 
      {
      System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!");//$NON-NLS-1
      }
    

    CSVNumber = 0;
    }

  protected String outputAppendage = "";//$NON-NLS-1

  public synchronized void setOutputAppendage(String newAppendage) 
    {
    outputAppendage = newAppendage;
    }

  public synchronized String getOutputAppendage() 
    {
    return outputAppendage;
    }

  /** Generates the HTML error message. 
   * This method clears the StringBuffer and then adds the error HTML into it **/
  protected void generateErrorHTML(String errMsg) 
    {
    // This replaces the buffer rather than appending to it, so an error discards any partial
    // results.
    clearResultsHTML();
    addToResultsHTML(HTMLStrings.getHTMLErrorFragment( errMsg ));
    }

  /** Called by run() at the start of getting results from the query. Method determines the correct
   * formatter to use for a &lt;td&gt; cell based on the column #. Can be overridden by a subclass. */
  protected SQLDataFormatter getSQLDataFormatterForColumn(int colNum) 
    {
    return new SQLDataFormatter();
    }

  /** Gets the array of SQLDataFormatter objects the run() method will use on results. */
  private SQLDataFormatter[] getSQLDataFormatterArray()
    {
    // Subclasses receive 1-based column numbers; the array is 0-based.
    SQLDataFormatter[] formatArray = new SQLDataFormatter[resultsNumColumns];
    for (int i=1; i<=resultsNumColumns; i++) 
      {
      formatArray[i-1] = this.getSQLDataFormatterForColumn(i);
      }
    return formatArray;
    }

  /** Called by run() at the start of the HTML generated with query result table (e.g. headline in &lt;h3&gt;s) **/
  protected String getPreTableHTML() 
    {
    return "";
    }

  /** Called by run() before the first data row is read. Subclasses may check the query
   *  and options here and throw an exception to abort the query.
   */
  protected void verifyQueryAndOptions() throws Exception
    {
    }

  /** Called by run() at the end of the HTML generated with query result table (e.g. row total info ) **/
  protected String getPostTableHTML() 
    {
    String part1 = "";
    String part2 = "";
    String str = "";

    // When counting stopped at rowsTotalUpperLimit, row is a lower bound, so the total is labelled
    // "at least".
    if (row >= rowsTotalUpperLimit) 
      str = " <b> at least (i.e. before it was halted) </b> "; //$NON-NLS-1

    if (getDoRowTotal()) 
      {
      if ( row == 1 ) 
        part1 = "      (Query returned 1 result row, \n ";//$NON-NLS-1
      else 
        part1 = new StringBuffer("      (Query returned ").append( str ).append( row ).append(" result rows, \n").toString();//$NON-NLS-1

      // rowsHTML == 0 is tested first, so "no rows are shown" wins even when the query returned no
      // rows.
      if (rowsHTML == 0 )
        part2 = "      no rows are shown in the displayed table.) \n";//$NON-NLS-1
      else if ( row <= rowsHTML  ) 
        part2 = "      all rows are shown in the displayed table.) \n";//$NON-NLS-1
      else if ( rowsHTML == 1 )
        part2 = "      only the first row is shown in the displayed table.) \n";//$NON-NLS-1
      else 
        part2 = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();//$NON-NLS-1
      }
    else // Not doing row total
      {
      // Without the row total, row only covers what the main loop read. When it passes rowsHTML
      // the exact total is unknown and the text says "more than".
      if ( row <= rowsHTML  )
        {
        if ( row == 1 )
          part1 = "      (Query returned 1 result row, \n";//$NON-NLS-1
        else 
          part1 = new StringBuffer("      (Query returned ").append(row).append(" result rows, \n").toString();//$NON-NLS-1
        part2 = "      all rows are shown in the displayed table.) \n";//$NON-NLS-1
        }
      else // More rows than are shown in the table
        {
        if (rowsHTML == 0 ) 
          {
          part1 = "      (Query returned more than 0 result rows, \n";//$NON-NLS-1
          part2 = "      no rows are shown in the displayed table.) \n";//$NON-NLS-1
          }
        else if (rowsHTML == 1 ) 
          {
          part1 = "      (Query returned more than 1 result row, \n";//$NON-NLS-1
          part2 = "      only the first row is shown in the displayed table.) \n";//$NON-NLS-1
          }
        else
          {
          part1 = new StringBuffer("      (Query returned more than ").append(rowsHTML).append(" result rows, \n").toString();//$NON-NLS-1
          part2 = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();//$NON-NLS-1
          }
        }
      }
    return new StringBuffer("    <p> \n").append(part1).append(part2).append("    </p> \n\n").toString();//$NON-NLS-2$
    }

  /** Called by run() to initiate the first <th> cell (a blank header) for each row in the table **/
  protected String getInsertedTableCellsHeaderHTML()
    {
    return "        <th>&nbsp;</th> \n";//$NON-NLS-1
    }

  /** Called by run() to return an orange cell with row number */
  protected String getInsertedTableCellsDataHTML() 
    {
    // The cell shows the current 1-based row.
    StringBuffer returnString = new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"");//$NON-NLS-1
    returnString.append( getHTMLTableColorRowHeader() ).append("\"><b>").append(row).append("</b></td> \n");//$NON-NLS-2$//$NON-NLS-3$
    return returnString.toString();
    }

  /** Performs query on database. The server info must be set before this method is called **/
  public void run() 
    {

    // Both flags are reset at the start, so the instance can be run again after
    // setQueryTerminated(true).
    setQueryProcessing( true ); // We're starting
    setQueryTerminated( false ); // But we haven't been halted yet

    StringBuffer resultsStringBuffer = new StringBuffer("");//$NON-NLS-1

    // The file stem is day-of-month_hour_minute_second_counter, for example "14_9_5_7_42". Files
    // from runs started in the same second differ only by the counter, which wraps after 60000.
    int runningNumber = getNextCSVNumber();
    String uniqID = new StringBuffer(String.valueOf(Calendar.getInstance().get(Calendar.DATE))).append("_")//$NON-NLS-1
      .append(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))//$NON-NLS-1
      .append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.MINUTE)))//$NON-NLS-1
      .append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.SECOND)))//$NON-NLS-1
      .append("_").append(runningNumber).toString();//$NON-NLS-1

    PrintWriter CSVWriter = null;
    OutputStream CSVOutputStream = null;

    int OutputFormatCache = getOutputFormat();
    String str = ""; //$NON-NLS-1

    try 
      {

      if (serverInfo != null) 
	{
	// 7200 seconds is two hours. setMaxRows allows 2 * 150,000,000 + 1 = 300,000,001 rows, which
	// still fits in an int.
	databaseConnection = DriverManager.getConnection( serverInfo.databaseURL, serverInfo.dbUsername, serverInfo.dbPassword );
	databaseQuery = databaseConnection.createStatement(); // creates a new statement to send our query
	databaseQuery.setQueryTimeout( 7200 );
	databaseQuery.setFetchSize( 500 );
        databaseQuery.setMaxRows( FACTOR * ROWSWRITTEN_UPPERLIMIT + 1 );
	// performs query

	if (uploadFile==null){
	  // With no upload file the query text is sent unchanged.
	  results = databaseQuery.executeQuery( SQLQuery );
	}
	else {
          StringBuffer SQLQueryBuffer = new StringBuffer("");//$NON-NLS-1
          try
            {
              // handles an uploaded table of candidates using UploadFileToTable
              if ((dataType != null) && (dataType.equalsIgnoreCase("table"))) {//$NON-NLS-1
                //creating the table #upload in the database
                upTable.createDBTable(databaseQuery.getConnection(), "#upload");//$NON-NLS-1
                resultsStringBuffer.append("<p>#upload table created."); //$NON-NLS-1//include into HTML document
                resultsStringBuffer.append("<p>#upload columns: "+upTable.getColumnNames()+"<p>");//$NON-NLS-2//print out columnNames of new table
                //the real SQLQuery from the form now runs with the table #upload in place
                SQLQueryBuffer.append(SQLQuery);
              }
              else { // uploaded list file
                //creating the table #upload using particular fields for user defined id coordinates
                if (dataType != null) {
                  // "float" gives a float id column; any other non-null type except "table" gives
                  // a bigint column.
                  if (dataType.equalsIgnoreCase("float"))
                    databaseQuery.executeUpdate("create table #upload (upID float)");//$NON-NLS-1
                  else
                    databaseQuery.executeUpdate("create table #upload (upID bigInt)");//$NON-NLS-1
                }
                else  SQLQueryBuffer = new StringBuffer("create table #upload (up_ra float, up_dec float, up_id int, up_name varchar(32)) ");//$NON-NLS-1
                File file = new File(uploadFile);
                FileReader fr = new FileReader(file);
                BufferedReader in = new BufferedReader(fr);
                // count is the 1-based line number, blank lines included, and is stored as up_id.
                // Row ids therefore follow line positions in the file.
                int count = 0;
                databaseConnection.setAutoCommit(false);
                PreparedStatement ps = databaseConnection.prepareStatement("INSERT into #upload values (?)");//$NON-NLS-1
                String[] parts;
            	int noParts=0;
                String lineTrim;
                long ll=0;
                double dd=0;
                System.out.println(this.dataType);//$NON-NLS-1
                // Reading stops early once the query is terminated, and only the lines read so far
                // are uploaded.
                while ((str = in.readLine()) != null && !this.isQueryTerminated()) {
                  count++;
                  lineTrim = str.trim();
                  noParts=0;
            	  // Tokens are split on spaces and commas only, so a tab-separated line stays one
            	  // token. For a position list, parts[0] is the name, parts[1] RA and parts[2]
            	  // Dec. For example, "star1 150.2, 2.3" gives up_ra 150.2, up_dec 2.3 and up_name
            	  // 'star1'.
            	  StringTokenizer st = new StringTokenizer(lineTrim," ,");//$NON-NLS-1
            	  noParts=st.countTokens();
            	  parts = new String[st.countTokens()];
            	  for (int i=0; i<noParts; i++) {
            		  parts[i]=st.nextToken();
            	  }
                  // Lines with three or more tokens are added as insert statements to the same
                  // text batch as the query. Single quotes in the name are doubled to stay inside
                  // the SQL string literal.
                  if (noParts > 2) // expecting three columns whitespace separated
                    SQLQueryBuffer.append(new StringBuffer(" insert into #upload (up_ra, up_dec, up_id, up_name) values (").append(parts[1]).append(",").append(parts[2]).append(",").append(count).append(",'").append(parts[0].replaceAll("'", "''")).append("'\t)").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3//$NON-NLS-4$
                  else if (dataType != null && noParts > 0) { // blank lines, and short lines of a position list, are left out
                    if (dataType.equalsIgnoreCase("float")) {
                      // A value that does not parse throws NumberFormatException. Only
                      // FileNotFoundException is caught here, so the exception reaches the outer
                      // catch and the page shows the error.
                      dd = Double.parseDouble(parts[0].trim());
                      ps.setDouble(1,dd);
                    }
                    else {
                      ll = Long.parseLong(parts[0].trim());
                      ps.setLong(1,ll);
                    }
                    ps.addBatch();
                  }
                }
                in.close();
                // Only the position-list form also creates #x, for the query that follows to use.
                if (this.dataType == null)
                  SQLQueryBuffer.append(" create table #x (up_id int,objID bigint,distance float)");//$NON-NLS-1
                databaseConnection.commit();
                int[] updateCounts = ps.executeBatch();
                databaseConnection.setAutoCommit(true);
                SQLQueryBuffer.append(SQLQuery);
                // Every "--" in the echoed SQL becomes "- -" because an HTML comment may not
                // contain a double hyphen. Without this, the query text would end the comment
                // early.
                resultsStringBuffer.append(new StringBuffer("<br/>").append( updateCounts.length ).append(" rows uploaded<p></p><!-- ").append(SQLQueryBuffer.toString().replaceAll("-(?=-)", "- ")).append(" -->").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3
                // The uploaded file is deleted only when it was read without an exception.
                file.delete();
              }
            }
          catch(FileNotFoundException fnfEx)
             { 
             //failed upload
             }
	  // #upload is a temporary table that exists on this connection only. That is why the upload
	  // and the query both go through the same statement.
	  results = databaseQuery.executeQuery( SQLQueryBuffer.toString() );
	}

        resultsMetaData = results.getMetaData();
	// frs needs the metadata before frs.setRS is called on any row.
	frs.setRSMD(resultsMetaData);

	FITSWriter fw = new FITSWriter();
	ParseVOT pVOT = new ParseVOT();
	resultsNumColumns = resultsMetaData.getColumnCount();
	// This must run before the header row, because the header and each data row read showBoolean.
	showArrayPresent(resultsMetaData);

        //limit of rows written to the output file, scaled by the number of columns (a multiple of 1000, minus one)
        rowsWrittenUpperLimit = ((int)Math.round((ROWSWRITTEN_UPPERLIMIT/(resultsNumColumns*1000.0)))*1000)-1;
        //falls back to 2 when the computed limit is out of range
        if ((rowsWrittenUpperLimit < 1) || (rowsWrittenUpperLimit > ROWSWRITTEN_UPPERLIMIT))
          rowsWrittenUpperLimit = 2;
        //the rowTotal will be the factor value multiplied by the rowsWrittenUpperLimit
        //by adding 1 it will make sure the exact total number will be showen in 
        //the bottom of the page when the total is below to the maximum
        rowsTotalUpperLimit = ( FACTOR * (rowsWrittenUpperLimit+1));
	 
	// The output limits set just above scale with the column count, rounded to a multiple of 1000
	// and then reduced by one. With 10 columns: 150000000 / 10000 = 15000, so
	// rowsWrittenUpperLimit = 14,999,999 and rowsTotalUpperLimit = 2 * 15,000,000 = 30,000,000.
	// With 1 column the limits are 149,999,999 and 300,000,000. With zero columns the division
	// gives Infinity, the int cast turns it into -1, and the result is -1001, which falls back to
	// 2.
	columnNames = new String[ resultsNumColumns ];


	switch( OutputFormatCache )
	{


	case OUTPUT_CSV:

	CSVName = new StringBuffer("results").append( uniqID ).toString();

	// An unknown compression value leaves CSVOutputStream null, and the page then shows the
	// "unknown problem" message instead of a download link.
	switch(getOutputCompression()) {
		case COMPRESS_NONE:
		CSVFileName = new StringBuffer(String.valueOf( CSVName )).append(".csv").toString();//$NON-NLS-1
		try {
			// The path is the base directory, then the appendage, then the file name. The base
			// directory must end with a slash.
			CSVOutputStream = new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf( getOutputBaseDIR() )).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE);
		}catch( Exception e) { CSVOutputStream = null; }
		break;
		case COMPRESS_ZIP:
		CSVFileName = new StringBuffer(String.valueOf( CSVName )).append(".zip").toString();//$NON-NLS-1
		try {
			// Inside the .zip the single entry carries the .csv name.
			CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf( getOutputBaseDIR() )).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
			((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
			((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".csv").toString()));//$NON-NLS-1
		}catch( Exception e) { CSVOutputStream = null; }
		break;
		case COMPRESS_GZIP:
		CSVFileName = new StringBuffer(String.valueOf( CSVName )).append(".csv.gz").toString();//$NON-NLS-1
		try {
			CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf( getOutputBaseDIR() )).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
		}catch( Exception e) { CSVOutputStream = null; }
		break;
	}

	if( CSVOutputStream != null ) {
		try {
			// autoflush is on, so every println flushes through to the compressing stream.
			CSVWriter = new PrintWriter( CSVOutputStream, true );
		} catch(Exception e) {
			CSVWriter = null;
		}
	}


	break;

	case OUTPUT_FITS:

		FITSName = new StringBuffer("results").append( uniqID ).toString();
		FITSFileName = new StringBuffer(String.valueOf( FITSName )).append(".fits").toString();//$NON-NLS-1
		File FITSFile = new File( new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
		// An existing file of the same name is removed before FITSWriter is pointed at it.
		if (FITSFile.exists())
		{
			FITSFile.delete();
		}

		fw.setFileName ( new StringBuffer(String.valueOf( getOutputBaseDIR() )).append(getOutputAppendage()).append(FITSFileName).toString() );
		fw.setRSMD ( resultsMetaData );

	break;	

	case OUTPUT_VOT:

	pVOT.setRSMD ( resultsMetaData );

	CSVName = new StringBuffer("results").append( uniqID ).toString();

	switch(getOutputCompression()) {
		case COMPRESS_NONE:
		CSVFileName = new StringBuffer(String.valueOf( CSVName )).append(".xml").toString();//$NON-NLS-1
		try {
			CSVOutputStream = new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf( getOutputBaseDIR() )).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE);
		}catch( Exception e) { CSVOutputStream = null; }
		break;
		case COMPRESS_ZIP:
		CSVFileName = new StringBuffer(String.valueOf( CSVName )).append(".zip").toString();//$NON-NLS-1
		try {
			CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf( getOutputBaseDIR() )).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
			((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
			((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".xml").toString()));//$NON-NLS-1
		}catch( Exception e) { CSVOutputStream = null; }
		break;
		case COMPRESS_GZIP:
		CSVFileName = new StringBuffer(String.valueOf( CSVName )).append(".xml.gz").toString();//$NON-NLS-1
		try {
			CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf( getOutputBaseDIR() )).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
		}catch( Exception e) { CSVOutputStream = null; }
		break;
	}

	if( CSVOutputStream != null ) {
		try {
			CSVWriter = new PrintWriter( CSVOutputStream, true );
		} catch(Exception e) {
			CSVWriter = null;
		}
	}

	if ( CSVWriter != null ) {
	CSVWriter.println( pVOT.getVOTHeader() );
	// The value setRSMD returns is written straight after the VOTable header.
	CSVWriter.println( pVOT.setRSMD( resultsMetaData ));
	}

	break;

	} // switch( OutputFormatCache )


	resultsStringBuffer.append( getPreTableHTML() );
	resultsStringBuffer.append( new StringBuffer("    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\"> \n").toString());//$NON-NLS-1//$NON-NLS-2$

	boolean GenerateHTML = true;
	boolean doForm = false;

	boolean RAPresent = false;
	boolean DecPresent = false;
	int RACol = 0;
	int DecCol = 0;


	if ( resultsNumColumns > 0 ) {

		// Table Header Row
		if ( GenerateHTML ) {
	        	resultsStringBuffer.append( new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3$
        	        resultsStringBuffer.append( getInsertedTableCellsHeaderHTML() );
		}

        	// When several columns are named RA or DEC, the last one wins.
        	for ( int j = 1; j <= resultsNumColumns; j++ ) {

          		columnNames[ j - 1 ] = resultsMetaData.getColumnName( j );
			if (columnNames[j-1].equalsIgnoreCase("RA")) { 
				RACol = j-1;
				RAPresent = true;
			}
			if (columnNames[j-1].equalsIgnoreCase("DEC")) { 
				DecCol = j-1;
				DecPresent = true;
			}
		}
        	// The extra title cells come before the data column headers, matching where
        	// getShowLinks puts its cells in each row.
        	if (GenerateHTML && showBoolean[0])
          	  resultsStringBuffer.append( getShowTitles() );

        	for ( int j = 1; j <= resultsNumColumns; j++ ) {

          		columnNames[ j - 1] = resultsMetaData.getColumnName( j );
		
          // Generate new HTML string
          if ( GenerateHTML ) {
	    // An empty column name becomes a non-breaking space so the header cell keeps its width.
	    if ( columnNames[j - 1].length() < 1 )
	      resultsStringBuffer.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n");//$NON-NLS-1
	    else 
		resultsStringBuffer.append( new StringBuffer("        <th nowrap=\"nowrap\">").append(columnNames[j - 1]).append("</th> \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3$
	  }
          
          // Now write the headers of the CSV file           
          if ( OutputFormatCache == OUTPUT_CSV && CSVWriter != null ) {
            // The header line ends with println after the last column and uses a comma elsewhere,
            // the same way as the data rows.
            if ( j == resultsNumColumns ) {
              CSVWriter.println( columnNames[j-1] );
            } else {
              CSVWriter.print( new StringBuffer(String.valueOf( columnNames[j-1] )).append(",").toString() );//$NON-NLS-1
            }
          }
          
        }


         resultsStringBuffer.append( "      </tr> \n" );//$NON-NLS-1
	
	} // if ( resultsNumColumns > 0 )
	
	
	// Gets the SQLDataFormatters to use for this query from the subclass
	columnFormats = getSQLDataFormatterArray();
	// Does any checks/actions that need to be done before the first data row is written
	verifyQueryAndOptions();

	// Last check before iterating through the results
	row = 0;

	String rowData[] = new String[resultsNumColumns];

	// The loop keeps reading while either a file is still under its row limit or HTML rows are
	// still being built, and results.next() is evaluated last so no row is consumed once both
	// stop. With OUTPUT_NONE the loop ends on the first row whose GenerateHTML is false. That row
	// is already read and counted but not shown, so row ends at rowsHTML + 1 when more rows exist.
	while ( !isQueryTerminated() && ( (OutputFormatCache != OUTPUT_NONE && row <= rowsWrittenUpperLimit) || GenerateHTML ) && results.next() ) {

		row += 1;

		// GenerateHTML only goes from true to false, because row and the buffer length only grow.
		// The 1 MB test is made before the row is appended, so the buffer can pass
		// MAXRESBUFFERSIZE by one row.
		GenerateHTML = ((row <= rowsHTML) && (row <= SQLROWS_UPPERLIMIT) && (resultsStringBuffer.length() < MAXRESBUFFERSIZE));
		// GenerateHTML is set to FALSE as soon as the HTML buffer reaches its maximum length.

		if ( GenerateHTML ) {

        		if ( row % 2 == 0 ) 
          			resultsStringBuffer.append( new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowEven()).append("\" class=\"RowEven\"> \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3$
        		else 
          			resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\" class=\"RowOdd\"> \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3$

        		// Generates the row header cell, i.e. the orange cell with row number
        		resultsStringBuffer.append( getInsertedTableCellsDataHTML() );

		}
	
		//if the HTML table is generated or the CSV/VOTable file, then create the values
		if ((GenerateHTML)||(OutputFormatCache == OUTPUT_CSV)||(OutputFormatCache == OUTPUT_VOT))
			rowData = frs.setRS( results );

		if (OutputFormatCache == OUTPUT_FITS)
			fw.setRS( results );

		// The extra link cells are added before the data cells, in the same position as their
		// titles.
		if(showBoolean[0]&&GenerateHTML)
		  {
		    resultsStringBuffer.append(getShowLinks(results));
		  }
 
		
		// rowData keeps the values from the most recent frs.setRS call. It is read only under the
		// same conditions that refresh it (HTML, CSV or VOTable output).
		for (int j = 1; j <= resultsNumColumns; j++) {
			
			if ( GenerateHTML ) {
				// If HTML output is necessary
			columnData = rowData[(j-1)];
			// columnFormats is indexed from 0 while column numbers start at 1.
			resultsStringBuffer.append( new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\">").append(columnFormats[j-1].formatDataForHTML( columnData )).append("</td> \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3$
			} // if ( GenerateHTML )
			
			
			
			if ( OutputFormatCache == OUTPUT_CSV && CSVWriter != null ) {
              				if ( j == resultsNumColumns ) {
                				CSVWriter.println( rowData[j-1] );
              				} else {
                				CSVWriter.print(new StringBuffer(String.valueOf( rowData[j - 1] )).append(",").toString());//$NON-NLS-1
                			}
	        	}

			if ( OutputFormatCache == OUTPUT_VOT && CSVWriter != null ) {
                		
				// A single-column result is both the first and the last cell, so the row is opened
				// and closed in this branch.
				if ( j == 1 ) {
					CSVWriter.print( new StringBuffer("<TR><TD>").append(rowData[j-1]).append("</TD>").toString() );//$NON-NLS-1//$NON-NLS-2
					if ( j == resultsNumColumns ) CSVWriter.println("</TR>");
              			}
				else if ( j == resultsNumColumns ) {
					CSVWriter.println( new StringBuffer("<TD>").append(rowData[j-1]).append("</TD></TR>").toString() );//$NON-NLS-1//$NON-NLS-2
				}
				else {
                				CSVWriter.print( new StringBuffer("<TD>").append(rowData[j-1]).append("</TD>").toString() );//$NON-NLS-1//$NON-NLS-2
                			}
	        	}
			
		} // for each column
		
		if ( GenerateHTML ) 
			resultsStringBuffer.append("      </tr> \n");//$NON-NLS-1
		
		
	}
	// The file loop stops only after row reaches rowsWrittenUpperLimit + 1, so rowsWrittenToFile
	// is that value when the limit is hit (15,000,000 with 10 columns). The counting loop below
	// calls results.next() before testing row < rowsTotalUpperLimit, so reaching the limit reads
	// one row more than it counts.
	rowsWrittenToFile = row;

	// Count the remaining rows, up to rowsTotalUpperLimit
	while (!isQueryTerminated() && getDoRowTotal() && results.next() && row < rowsTotalUpperLimit) {

		row += 1;

	}

	// The warning is inserted at position 0, before the pre-table HTML.
	if (isQueryTerminated())
	resultsStringBuffer.insert(0,"WARNING: Stopped by request");//$NON-NLS-1	

	
        // Table ends
        resultsStringBuffer.append("    </table>\n\n");//$NON-NLS-1
	resultsStringBuffer.append( getPostTableHTML() );

	// The writer is closed before the file is compressed or measured, so both see the complete
	// file.
	if ( OutputFormatCache == OUTPUT_FITS ) {
		fw.close();

		// FITS output supports only gzip, made as a second pass over the finished .fits file.
		// FITSFileName changes to the .gz name only when that pass succeeds; after an IOException
		// the link points to the uncompressed file.
		if( dataOutputCompression == COMPRESS_GZIP )
		{
		  try{
			String outFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).append(".gz").toString();//$NON-NLS-1//$NON-NLS-2
			GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outFilename));
			String inFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString();//$NON-NLS-1
			FileInputStream in = new FileInputStream(inFilename);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) >0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.finish();
			out.close();
			FITSFileName = new StringBuffer(String.valueOf( FITSName )).append(".fits.gz").toString();//$NON-NLS-1
		  } catch (java.io.IOException e)
		  {
		  }
		}


	}

	if ( OutputFormatCache == OUTPUT_CSV && CSVWriter != null ) {
	  CSVWriter.flush();
	  // The zip entry must be closed while the stream is still open. Closing the writer alone
	  // would not run closeEntry on the ZipOutputStream.
	  if (getOutputCompression() == COMPRESS_ZIP){
            // Close the zip entry before closing the writer
            ((ZipOutputStream)CSVOutputStream).closeEntry();
          }
	  CSVWriter.close();
          
	}

	if ( OutputFormatCache == OUTPUT_VOT && CSVWriter != null) {

		// The footer is printed after the last row and before the zip entry is closed.
		CSVWriter.print( pVOT.getFooter() );
		CSVWriter.flush();
		if (getOutputCompression() == COMPRESS_ZIP){
            // Close the zip entry before closing the writer
            ((ZipOutputStream)CSVOutputStream).closeEntry();
          }
		CSVWriter.close();
	}

	if( OutputFormatCache != OUTPUT_NONE )
	{

		int rowtemp = rowsWrittenUpperLimit + 1;
	    // row can exceed rowsWrittenToFile only when the counting loop found more rows. With
	    // doRowTotal false, no note is added even if the limit cut the file short.
	    if ( row > rowsWrittenToFile )
	    {
		 resultsStringBuffer.append( new StringBuffer("<p><b> NB The number of rows written to the output file reached the maximum allowed ").append(rowtemp).append("</b>").toString());//$NON-NLS-1//$NON-NLS-2
	    }

	}

	// Tells the user where to find the FITS/other files
	if ( OutputFormatCache == OUTPUT_FITS ) {

        	resultsStringBuffer.append( new StringBuffer("    <p> \n      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n").append("alt=\"Save icon\" /> \n").append("      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\">").append("Download Results File </a>, your results in a FITS file \n").append("      (Contains <b>").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3//$NON-NLS-4$

		if ( rowsWrittenToFile == 1 )
	  		resultsStringBuffer.append("1 row</b>, ");//$NON-NLS-1
		else
	  		resultsStringBuffer.append( new StringBuffer(String.valueOf( rowsWrittenToFile )).append(" rows</b>, ").toString());//$NON-NLS-1//$NON-NLS-2
      	
		File FITSFile = new File( new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString() );
        	// The thresholds are decimal but the division is binary. For example, 1,500,000 bytes
        	// is shown as "1.4 MB" and 5,000 bytes as "4.9 KB".
        	long FITSFileSize = FITSFile.length();
        
		// Size is roughly greater than one megabyte
        	if ( FITSFileSize > 1000000 )
        	  resultsStringBuffer.append( new StringBuffer(String.valueOf( HTMLStrings.numbersTo1DP.format(FITSFileSize / 1024.0 / 1024.0))).append(" MB) \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-2$
        	else if ( FITSFileSize > 1000 )
        	  resultsStringBuffer.append( new StringBuffer(String.valueOf( HTMLStrings.numbersTo1DP.format(FITSFileSize / 1024.0))).append(" KB) \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-2$
        	else 
          		resultsStringBuffer.append( new StringBuffer(String.valueOf( FITSFileSize )).append(" bytes) \n").toString());//$NON-NLS-1//$NON-NLS-2$

      
        	resultsStringBuffer.append( "</p> \n\n" );//$NON-NLS-1


        resultsStringBuffer.append( new StringBuffer("    <p> \n<img src=\"http://archive.example/ssa/topcat.gif\" /><a href=\"http://archive.example:8080/ssa/launch.jsp?file=").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\"" ).append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)</p>").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3$
	}
	
	if ( (OutputFormatCache == OUTPUT_CSV) || ( OutputFormatCache == OUTPUT_VOT) ) {
	
		if ( CSVWriter != null ) {

        		resultsStringBuffer.append( new StringBuffer("    <p> \n      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n").append("alt=\"Save icon\" /> \n").append("      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\">").append("Download Results File </a>, your results in a ASCII/VOTable file \n").append("      (Contains <b>").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3//$NON-NLS-4$
	
			if ( rowsWrittenToFile == 1 )
	  			resultsStringBuffer.append("1 row</b>, ");//$NON-NLS-1
			else
	  			resultsStringBuffer.append( new StringBuffer(String.valueOf( rowsWrittenToFile )).append(" rows</b>, ").toString());//$NON-NLS-1//$NON-NLS-2
      	
			File CSVFile = new File( new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString() );
	        	long CSVFileSize = CSVFile.length();
	        
			// Size is roughly greater than one megabyte
        		if ( CSVFileSize > 1000000 )
        		  resultsStringBuffer.append( new StringBuffer(String.valueOf( HTMLStrings.numbersTo1DP.format(CSVFileSize / 1024.0 / 1024.0))).append(" MB) \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-2$
        		else if ( CSVFileSize > 1000 )
        		  resultsStringBuffer.append( new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize / 1024.0))).append(" KB) \n").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-2$
        		else 
          			resultsStringBuffer.append( new StringBuffer(String.valueOf( CSVFileSize )).append(" bytes) \n").toString());//$NON-NLS-1//$NON-NLS-2$
      
        		resultsStringBuffer.append( "</p> \n\n" );//$NON-NLS-1

			if ( OutputFormatCache == OUTPUT_VOT ) {
        			resultsStringBuffer.append( new StringBuffer("    <p> \n<img src=\"http://archive.example/ssa/topcat.gif\" /><a href=\"http://archive.example:8080/ssa/launch.jsp?file=").append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\"" ).append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3$
			}

		} else {

			// CSVWriter is null when the output stream could not be opened.
			resultsStringBuffer.append( "    <p> \n      Sorry - the server experienced an unknown problem while creating your ASCII/VOTable file, please try again later.\n    </p> \n\n" );//$NON-NLS-1

		}

	}

      	// Clear the buffer we had been working in
      	clearResultsHTML();
      	// Add all the lines together and make that the output
      	addToResultsHTML( resultsStringBuffer.toString() );

	
      } else 
        {
        generateErrorHTML( "<b>Error in run():</b> No serverInfo provided." );
        }

      }
    
    // Log the bad news:
    catch ( SQLException sqlEx ) 
      {
	  System.err.println("SQLRetrieverThread::run(): an SQLException -> " + sqlEx.getMessage() + sqlEx.getErrorCode() );
	  generateErrorHTML("<b>SQL Error:</b> " + sqlEx.getMessage() );
	
	}
    catch ( Exception e ) 
      {
       	  System.err.println("SQLRetrieverThread::run(): Exception -> " + e.toString() );
       	  generateErrorHTML("<b>Error in run():</b> " + e.toString() );

        }
    finally 
      {
      // Processing is marked finished before the cleanup and the email wait. A caller polling
      // isQueryProcessing can then collect htmlResults without waiting up to 15 more seconds for
      // an email address.
      setQueryProcessing(false); // We're done
      // Do closing operations to stop memory leaks
      if (databaseConnection != null) 
        {
	 try 
	   { 
           databaseConnection.close(); 
	   } 
	 catch( SQLException sqlEx) { }
        }
      // Closing a PrintWriter that is already closed has no effect.
      if (CSVWriter != null) CSVWriter.close();
      CSVWriter = null;
      CSVOutputStream = null;
      resultsStringBuffer = null;
      resultsMetaData = null;
      if (results != null) 
        {
	try { results.close(); } 
	catch( SQLException sqlEx) { }
        }
      results = null;
      if (databaseQuery != null) 
        {
	try { databaseQuery.close(); } 
	catch( SQLException sqlEx) { }
        }
      databaseQuery = null;
      databaseConnection = null;
     
      // The thread sleeps up to 15 one-second steps waiting for setEmailAddress. An interrupt is
      // swallowed and does not end the wait early.
      if (isMightBeBackground()) {
        // wait up to 15 seconds for an email address to be supplied
        int countEmail = 0;
        while (this.getEmailAddress()==null&&countEmail<15) {
          countEmail++;
          try
            {
            Thread.sleep( 1000 );
            }
          catch( InterruptedException intEx) 
            { }

        }

      // Addresses of three characters or fewer are treated as absent, and no results file or mail
      // is produced.
      if ((this.getEmailAddress()!=null)&&(this.getEmailAddress().length()>3)){
        // The results page shares uniqID with the data files, so the mailed link and the downloads
        // sit side by side.
        String HTMLFileName = new StringBuffer(String.valueOf( getOutputBaseDIR())).append(getOutputAppendage()).append("results").append( uniqID ).append(".html").toString();//$NON-NLS-1//$NON-NLS-2
        FileWriter HTMLfw = null;
        PrintWriter HTMLpw = null;
        File HTMLFile = new File( HTMLFileName );
        try{
          HTMLFile.createNewFile();
          HTMLfw = new FileWriter( HTMLFile );
          HTMLpw = new PrintWriter( HTMLfw );
          HTMLpw.println( HTMLStrings.getHTMLHeadWithScript("SQL Query Results",//$NON-NLS-1//$NON-NLS-2//$NON-NLS-2//$NON-NLS-3$
          "http://archive.example/wsa/configurestyles.js"));//$NON-NLS-1$
          HTMLpw.println("<h3>Database - SQL Query Results</h3>");//$NON-NLS-1
          // The query text is escaped for HTML before it is embedded in the page.
          HTMLpw.println(new StringBuffer("<p>").append( HTMLFormatter.forHTMLTag( String.valueOf( SQLQuery ) ) ).append("<p>").toString());//$NON-NLS-2//$NON-NLS-2//$NON-NLS-3$
          // htmlResults holds either the results page or the error fragment set by
          // generateErrorHTML, so a failed query is also written out and mailed.
          HTMLpw.println( htmlResults.toString());
          HTMLpw.println("</body> </html>");//$NON-NLS-1//$NON-NLS-1
          HTMLfw.close();
        }catch (IOException e) {}

        // Email the user a link to the results page
        try {
           Properties props = System.getProperties();
           Session session = Session.getInstance(props, null);
           Message msg = new MimeMessage(session);
           msg.setFrom(new InternetAddress(this.fromAddress));
           msg.addRecipient(Message.RecipientType.TO, new InternetAddress(getEmailAddress()));
           msg.addRecipient(Message.RecipientType.BCC, new InternetAddress("results-copy@archive.example"));
           msg.setSubject(this.Subject);
           msg.setText("The results of your query can be retrieved from \n" + getOutputBaseURL() + getOutputAppendage() + "results" + uniqID + ".html");//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3
           Transport transport = session.getTransport("smtp");//$NON-NLS-1
           // The SMTP connection is made with empty user and password strings.
           transport.connect("mail.archive.example", "", "");//$NON-NLS-1//$NON-NLS-2//$NON-NLS-3
           transport.sendMessage(msg, msg.getAllRecipients());
           transport.close();
        }catch (MessagingException mex) {
          // ignore it
        }
      }
      }

      //call the garbage collector
      System.gc();
      }
    }
  }

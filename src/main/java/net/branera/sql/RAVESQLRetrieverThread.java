/*
 * Runs one SQL query on a background thread and turns the result into an HTML fragment. It can
 * also write the rows to a CSV, FITS or VOTable file, with optional ZIP or GZIP compression.
 * Callers configure the instance through the synchronized setters, start run(), poll
 * isQueryProcessing() and read getResultsHTML() once it is false; setQueryTerminated(true) stops
 * fetching early. run() connects, may load an uploaded position list into a temp table, fetches
 * rows up to the HTML and file limits, counts the rest, and adds download links and sizes. Its
 * finally block closes database resources and, for background requests, saves the page and emails
 * its location.
 */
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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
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

/**
 * Implements Runnable, so one run() call does one retrieval. All per-query state lives in instance
 * fields that run() overwrites, so two queries running at once on one instance would mix their row
 * counts and streams.
 */
public class RAVESQLRetrieverThread implements Runnable
{
  // -----------------------------------------------------------------------------------------
  // Static vars
  // -----------------------------------------------------------------------------------------
  // maximum num of rows which will be displayed in the HTML table
  public static final int    SQLROWS_DEFAULT              = 50;
  /**
   * Hard cap applied by setRowsHTML and again in run() when deciding whether a fetched row goes
   * into the HTML table.
   */
  public static final int    SQLROWS_UPPERLIMIT           = 300;
 
  // maximum num of rows written to output file
  public static final int    ROWSWRITTEN_UPPERLIMIT       = 15000000;
  
  // for counting the number of rows returned (not written)
  public static final int    FACTOR                       = 2;
  
  /**
   * Output format codes, cached by run() at its start. OUTPUT_NONE writes no file, so only the
   * HTML table size bounds how many rows are fetched.
   */
  public static final int OUTPUT_NONE = 0;
  public static final int OUTPUT_CSV  = 1;
  public static final int OUTPUT_FITS = 2;
  public static final int OUTPUT_VOT = 3;
  
  /**
   * For CSV and VOTable these codes choose the stream wrapper and the extension (.csv/.xml, .zip,
   * .csv.gz/.xml.gz). FITS output reacts only to COMPRESS_GZIP, which is applied after the file is
   * written.
   */
  public static final int COMPRESS_NONE = 0;
  public static final int COMPRESS_ZIP = 1;
  public static final int COMPRESS_GZIP = 2;
  
  // upload file
  public String uploadFile = null;
  public BufferedReader uploadBufferedReader;
  
  // for buffered output streams to csv file
  public static final int OUTPUT_BUFFERSIZE = 524288; // = 0.5MB
  
  // -----------------------------------------------------------------------------------------
  // Instance vars
  // -----------------------------------------------------------------------------------------
  protected Connection      databaseConnection = null;
  /**
   * Statement, result set and metadata opened by run(). The finally block closes them and sets
   * them back to null, so they hold values only while a query runs.
   */
  protected Statement       databaseQuery = null;
  protected ResultSet       results = null;
  protected ResultSetMetaData     resultsMetaData = null;
  /**
   * Rows seen so far: first the rows handled by the fetch loop, then, if doRowTotal is set, grown
   * by the counting loop up to rowsTotalUpperLimit. getRowsReturned and getPostTableHTML read it.
   */
  protected int row = 0;
  /**
   * Ceiling for the counting pass, set in run() to twice (rowsWrittenUpperLimit+1).
   */
  protected int rowsTotalUpperLimit = 0;
  /**
   * The fetch loop still accepts a row for file output while row is at most this value. run()
   * derives it from the column count.
   */
  protected int rowsWrittenUpperLimit = 0;
  /**
   * Snapshot of row taken right after the fetch loop. It gives the row count in the download text
   * and shows whether the file limit cut the output.
   */
  protected int rowsWrittenToFile = 0;
  protected int resultsNumColumns = 0;
  protected String columnData = "";
  /**
   * Column names from the metadata; index 0 holds JDBC column 1.
   */
  protected String[] columnNames = null;
  /**
   * One formatter per column from getSQLDataFormatterArray, indexed like columnNames.
   */
  protected SQLDataFormatter[] columnFormats = null;
  /**
   * Turns the current result-set row into one string per column through setRS, after setRSMD has
   * been given the metadata.
   */
  FormatRS frs = new FormatRS();
  /**
   * Base name and file name of the CSV or VOTable output. CSVFileName carries the extension chosen
   * by the compression setting and is used for both the link and the size lookup.
   */
  String CSVName = "";
  String CSVFileName = "";
  /**
   * FITS base name and file name. FITSFileName switches to the .fits.gz name once GZIP compression
   * succeeds.
   */
  String FITSName = "";
  String FITSFileName = "";
  /**
   * May be set by another thread even after the query has finished. The finally block of run()
   * waits for it when mightBeBackground is set.
   */
  String emailAddress = null;

  
  // provides a running number for the output file names so that we don't have
  // file clashes; wraps back to 0 after the upper limit
  private static final int CVSNUM_UPPERLIMIT = 60000;
  /**
   * Shared by all instances, so its increment is guarded by the static synchronized getter below.
   */
  private static int CSVNumber;
  /**
   * Returns the next number for output file names. Starting from 0, the first call returns 1; when
   * the counter is at 60000 the next call returns 0, so numbers repeat only after 60001 calls.
   */
  private synchronized static int getNextCSVNumber()
  {
    CSVNumber++;
    if(CSVNumber>CVSNUM_UPPERLIMIT) CSVNumber=0; 
	 return CSVNumber;
  }

  /**
   * Registers the JDBC driver class when the class is first loaded, so that
   * DriverManager.getConnection in run() can find it. A missing class is only logged here.
   */
  static
  {
    try
    {
      // load SQL Server JDBC driver class
      Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
    }
    catch (ClassNotFoundException e)
    {
      System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!");
    }
    CSVNumber = 0;
  }
  
  // -----------------------------------------------------------------------------------------
  // Constructor
  // -----------------------------------------------------------------------------------------
  public RAVESQLRetrieverThread(SQLServerInfoJDBC newServerInfo)
  {
    // The server info may be null; run() then builds an error fragment instead of connecting.
    setServerInfo(newServerInfo);
  }
    
  
  
  
  // -----------------------------------------------------------------------------------------
  // public get/set accessor methods
  // -----------------------------------------------------------------------------------------
  
  // -----------------------------------------------
  // Upload file and BufferedReader
  // -----------------------------------------------
  public synchronized void setUploadFile(String newUploadFile)
  {
    uploadFile = newUploadFile;
  }
  
  public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader)
  {
    uploadBufferedReader = newUpBufferedReader;
  }
  
  
  // -----------------------------------------------
  // Query Terminated boolean status
  // -----------------------------------------------
  protected boolean queryTerminated = false;
  /**
   * Written by a controlling thread and polled by run() between upload lines, before each fetched
   * row and in the counting loop. Setting it to true stops work at the next check.
   */
  public synchronized void setQueryTerminated(boolean status)
  {
    queryTerminated = status;
  }
  public synchronized boolean isQueryTerminated()
  {
    return queryTerminated;
  }
  
  // -----------------------------------------------
  // Query currently being processed boolean status
  // -----------------------------------------------
  protected boolean queryProcessing = true;
  /**
   * True from construction and from setSQLQuery until run()'s finally block clears it, whether the
   * query succeeded or failed. Callers use it to tell when getResultsHTML holds the new page.
   */
  public synchronized void setQueryProcessing(boolean status)
  {
    queryProcessing = status;
  }
  public synchronized boolean isQueryProcessing()
  {
    return queryProcessing;
  }
  
  // -----------------------------------------------
  // For seeing if need to send email response
  // -----------------------------------------------
  boolean mightBeBackground = false;
  /**
   * When true, the finally block of run() waits for an email address and mails a link to a saved
   * copy of the results page.
   */
  public synchronized void setMightBeBackground(boolean newMBB)
  {
    mightBeBackground = newMBB;
  }
  public synchronized boolean isMightBeBackground()
  {
    return mightBeBackground;
  }
   public synchronized void setEmailAddress(String newEmailAddress)
  {
    emailAddress = newEmailAddress;
  }
  public synchronized String getEmailAddress()
  {
    return emailAddress;
  }
  
  // -----------------------------------------------
  // Data matching parameters
  // -----------------------------------------------
  protected String radius = "0";
  public synchronized void setRadius(String newRadius)
  {
    radius = newRadius;
  } 
  
  protected String pair = "nearest"; 
  public synchronized void setPair (String newPair)
  {
    pair = newPair;
  } 
  
  // -----------------------------------------------
  // Num of rows to produce for HTML table
  // -----------------------------------------------
  protected int rowsHTML = SQLROWS_DEFAULT;
  /**
   * Clamps the request into 0..SQLROWS_UPPERLIMIT; for example 500 becomes 300 and -5 becomes 0.
   * Even with 0, run() still fetches one row, because its loop starts with GenerateHTML true.
   */
  public synchronized void setRowsHTML(int newRows)
  {
    // limit the maximum number of rows displayed to keep memory down and stop
    // huge amounts of data being output
    if (newRows>SQLROWS_UPPERLIMIT)
      rowsHTML = SQLROWS_UPPERLIMIT;
    else if (newRows<0)
      rowsHTML = 0;
    else
      rowsHTML = newRows;
  }
  public synchronized int getRowsHTML() { return rowsHTML; }
  
  
  // -----------------------------------------------
  // Number of rows actually returned
  // -----------------------------------------------
  public synchronized int getRowsReturned() { return row; }
  
  // -----------------------------------------------
  // Should whole result set be checked for number of rows?
  // -----------------------------------------------
  protected boolean doRowTotal = true;
  /**
   * When true, run() keeps calling next() after the fetch loop just to count rows, up to
   * rowsTotalUpperLimit. The page can then report a total instead of "more than N".
   */
  public synchronized boolean getDoRowTotal()
  {
    return doRowTotal;
  }
  public synchronized void setDoRowTotal(boolean status)
  {
    doRowTotal = status;
  }
  
  
  // -----------------------------------------------------------------------------------------
  // SQL Query Params
  // -----------------------------------------------------------------------------------------
  protected String SQLQuery = null;
  /**
   * Also marks the query as processing, so a caller polling right after setting a query does not
   * see the previous run's finished state before run() starts.
   */
  public synchronized void setSQLQuery(String newQuery)
  {
    SQLQuery = newQuery;
    setQueryProcessing(true);
  }
  
  public synchronized String getSQLQuery()
  {
    return SQLQuery;
  }
  
  // -----------------------------------------------------------------------------------------
  // Output formatting
  // -----------------------------------------------------------------------------------------
  protected int dataOutputFormat = OUTPUT_NONE;
  /**
   * Expects one of the OUTPUT_ codes. Any other value opens no file but, because it differs from
   * OUTPUT_NONE, still keeps the fetch loop going up to rowsWrittenUpperLimit.
   */
  public synchronized void setOutputFormat(int newFormat)
  {
    dataOutputFormat = newFormat;
  }
  public synchronized int getOutputFormat()
  {
    return dataOutputFormat;
  }
  
  protected int dataOutputCompression = COMPRESS_NONE;
  /**
   * run() reads this when choosing the stream and again when closing it. There COMPRESS_ZIP
   * triggers closeEntry on the stream, cast to ZipOutputStream.
   */
  public synchronized void setOutputCompression(int newCompression)
  {
    dataOutputCompression = newCompression;
  }
  public synchronized int getOutputCompression()
  {
    return dataOutputCompression;
  }
  
  
  
  // -----------------------------------------------------------------------------------------
  // Results HTML string
  // -----------------------------------------------------------------------------------------
  protected StringBuffer htmlResults = new StringBuffer(""); 
  /**
   * run() builds its page in a local buffer and calls this just before adding the whole page.
   * Readers therefore see the old page, an empty string or the full new page, never a partly built
   * table.
   */
  protected synchronized void clearResultsHTML()
  {
    htmlResults = new StringBuffer("");
  }
  protected synchronized void addToResultsHTML(String newLine)
  {
    htmlResults.append(newLine);
  }
  public synchronized String getResultsHTML()
  {
    return htmlResults.toString();
  }
  
  
  
  
  // -----------------------------------------------------------------------------------------
  // HTML table colour accessors
  // -----------------------------------------------------------------------------------------
  protected String HTMLTableRowColorHeader = "#FFFFCC";
  protected String HTMLTableRowColorOdd    = "#66CCFF";
  protected String HTMLTableRowColorEven   = "#CCCCCC";

  public synchronized void setHTMLTableColorRowHeader(String newColor)
  {
    HTMLTableRowColorHeader = newColor;
  }
  public synchronized String getHTMLTableColorRowHeader()
  {
    return HTMLTableRowColorHeader;
  }
  
  public synchronized void setHTMLTableColorRowOdd(String newColor)
  {
    HTMLTableRowColorOdd = newColor;
  }
  public synchronized String getHTMLTableColorRowOdd()
  {
    return HTMLTableRowColorOdd;
  }

  public synchronized void setHTMLTableColorRowEven(String newColor)
  {
    HTMLTableRowColorEven = newColor;
  }
  public synchronized String getHTMLTableColorRowEven()
  {
    return HTMLTableRowColorEven;
  }
  
  
  // -----------------------------------------------------------------------------------------
  // Output directory accessors
  //   For places where output files can go
  // -----------------------------------------------------------------------------------------
  protected String outputBaseDIR = "";
  /**
   * Disk prefix for output files. run() concatenates it directly with outputAppendage and the file
   * name, so it needs its own trailing separator.
   */
  public synchronized void setOutputBaseDIR(String newDir)
  {
    outputBaseDIR = newDir;
  }
  public synchronized String getOutputBaseDIR()
  {
    return outputBaseDIR;
  }
  
  /**
   * URL counterpart of outputBaseDIR: a download link is outputBaseURL + outputAppendage + file
   * name, and the save icon is loaded from images/icons under outputBaseURL.
   */
  protected String outputBaseURL = "";
  public synchronized void setOutputBaseURL(String newUrl)
  {
    outputBaseURL = newUrl;
  }
  public synchronized String getOutputBaseURL()
  {
    return outputBaseURL;
  }
  
  // For adding an appendage on to the results files
  protected String outputAppendage = "";
  /**
   * Placed between the base directory or URL and each output file name, for CSV, VOTable, FITS and
   * the emailed HTML page alike.
   */
  public synchronized void setOutputAppendage(String newAppendage)
  {
    outputAppendage = newAppendage;
  }
  public synchronized String getOutputAppendage()
  {
    return outputAppendage;
  }
  
  // -------------------------------------------------------------------------
  // Error handling method. Used to display some HTML to the client which
  // describes the error in a readable form.
  // -------------------------------------------------------------------------
  protected void generateErrorHTML(String errorMessage)
  {
    // Replaces whatever page is held, for example one from a previous run, with just the error
    // fragment. getResultsHTML returns this after a failed run.
    clearResultsHTML();
    addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));
  }
  
  // -------------------------------------------------------------------------
  // Provides a table of SQLDataFormatter instances, one for each column in
  // the table being dealt with.
  // -------------------------------------------------------------------------
  protected SQLDataFormatter getSQLDataFormatterForColumn(int column)
  {
    // Hook called once per column with the 1-based JDBC column number. The default ignores the
    // number and returns a plain formatter.
    return new SQLDataFormatter();
  }
  /**
   * Must run after resultsNumColumns is set. Slot column-1 holds the formatter for JDBC column
   * number column.
   */
  private SQLDataFormatter[] getSQLDataFormatterArray()
  {
    SQLDataFormatter[] tempArray = new SQLDataFormatter[resultsNumColumns];
    for (int column=1; column<=resultsNumColumns; column++)
    {
      tempArray[column-1] = getSQLDataFormatterForColumn(column);
    }
    return tempArray;
  }

  // -------------------------------------------------------------------------
  // Override this in a derived class to supply any HTML you want to include
  // just before the output table.
  // -------------------------------------------------------------------------
  protected String getPreTableHTML()
  {
    // Default adds nothing before the table.
    return "";
  }
  
  // -------------------------------------------------------------------------
  // Override this in a derived class to supply any last moment checks to the
  // query or options set for a query.
  // Raise exceptions if there is a problem with the query etc.
  // -------------------------------------------------------------------------
  protected void verifyQueryAndOptions()
     throws Exception
  {
    // Generic query checks can be added here
  }
  
  // -------------------------------------------------------------------------
  // Override this in a derived class to supply any HTML you want to include
  // just after the output table.
  // -------------------------------------------------------------------------
  protected String getPostTableHTML()
  {
    // Builds the summary paragraph from row, rowsHTML and rowsTotalUpperLimit, so it gives correct
    // text only after run() has finished counting.
    String secondPart  = "";
    String firstPart= "";
    String extra="";
    // If row reached rowsTotalUpperLimit, the counting loop stopped at its cap and the total is
    // only a lower bound. With a cap of 3000000 the text reads "at least ... 3000000".
    if (row>=rowsTotalUpperLimit)
    {
      extra = " <b> at least (i.e. before it was halted) </b> ";
    }
    // With counting on, row is the real total or the cap. For example, row 120 with rowsHTML 50
    // gives "Query returned 120 result rows, only the first 50 rows are shown".
    if (getDoRowTotal())
    {
      if (row==1)
        firstPart = "      (Query returned 1 result row, \n ";
      else
        firstPart = "      (Query returned "+extra+row+" result rows, \n";
      
      if (rowsHTML==0)
        secondPart = "      no rows are shown in the displayed table.) \n";
      else if (row<=rowsHTML)
        secondPart = "      all rows are shown in the displayed table.) \n";
      else if (rowsHTML==1)
        secondPart = "      only the first row is shown in the displayed table.) \n";
      else
        secondPart = "      only the first "+rowsHTML+" rows are shown in the displayed table.) \n";
    }
    else if (row<=rowsHTML)
    {
      // Counting off, but every fetched row fit in the table: the loop can only stop there because
      // results.next() ran out, so row is exact.
      if (row == 1)
        firstPart = "      (Query returned 1 result row, \n";
      else
        firstPart = "      (Query returned "+row+" result rows, \n";
        
      secondPart = "      all rows are shown in the displayed table.) \n";
    }
    else
    {
      // Otherwise there are more rows than the table shows, but their number is unknown, so only
      // "more than rowsHTML" is reported.
      if(rowsHTML==0)
       {
         firstPart="      (Query returned more than 0 result rows, \n";
         secondPart="      no rows are shown in the displayed table.) \n";
       }
       else if(rowsHTML==1)
       {
         firstPart="      (Query returned more than 1 result row, \n";
         secondPart="      only the first row is shown in the displayed table.) \n";
       }
       else
       {
         firstPart="      (Query returned more than "+rowsHTML+" result rows, \n";
         secondPart="      only the first "+rowsHTML+" rows are shown in the displayed table.) \n";
       }     
    }
    return 
      "    <p> \n" +
      firstPart + secondPart+
      "    </p> \n\n";
  }
  
  // -------------------------------------------------------------------------
  // Override this in a derived class to supply any extra HTML you want to include
  // just after the first <td> tag at the beginning of the first row of the
  // output table.
  // -------------------------------------------------------------------------
  protected String getInsertedTableCellsHeaderHTML()
  {
    // Blank header cell above the row-number cells that getInsertedTableCellsDataHTML produces.
    return "        <th>&nbsp;</th> \n";
  }
  /**
   * Called once per HTML row after row has been incremented, so the first data row shows 1.
   */
  protected String getInsertedTableCellsDataHTML()
  {
    return 
      "        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"" 
      + getHTMLTableColorRowHeader() + "\"><b>"+row+"</b></td> \n";
  }
  
  
  // -------------------------------------------------------------------------
  // Runs the required retrieval. This is where the database is called and
  // results formatted to be displayed and saved as files etc.
  // -------------------------------------------------------------------------
  public void run()
  {
    // Reset at the start so a reused instance reports processing again and is not left stopped by
    // an earlier termination.
    setQueryProcessing(true);
    setQueryTerminated(false);
 
    // The page is built here and published only at the end, so getResultsHTML keeps returning the
    // previous content while the query runs.
    StringBuffer resultsStringBuffer = new StringBuffer("");
    boolean GenerateHTML;
    boolean RAPresent, DecPresent, platePresent, fibnumPresent, obsdatePresent, specplot;
    int RACol = 0;
    int DecCol = 0;
    int obsdateCol = 0;
    int plateCol = 0;
    int fibnumCol  = 0;
    DecimalFormat decFormat;
    
    int runningNumber = getNextCSVNumber(); // get running number
    
    // All file names of this run share this id: day of month, hour, minute, second and running
    // number. For example, 5_14_3_9_17 gives results5_14_3_9_17.csv; the running number keeps ids
    // apart within the same second.
    String uniqID = Calendar.getInstance().get(Calendar.DATE)+"_"
                   +Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+"_"
                   +Calendar.getInstance().get(Calendar.MINUTE)+"_"
                   +Calendar.getInstance().get(Calendar.SECOND)+"_"
                   +runningNumber;
    
    // Writer and underlying stream for CSV and VOTable output. The finally block closes the writer
    // if an error left it open.
    PrintWriter CSVWriter = null;
    OutputStream CSVOutputStream = null;
    // output format is read once so that it can't change part way through
    int OutputFormatCache = getOutputFormat();
    
    // Holds the formatted values of the current row. The HTML cells, spectrum link, CSV and
    // VOTable output all read from it.
    String[] strArray = null;
    
    try
    {
      // connect to the database
      if (serverInfo!=null)
      {
        // Uses the URL and credentials from serverInfo. A failure here is an SQLException and ends
        // in the SQL error fragment.
        databaseConnection = DriverManager.getConnection(
          serverInfo.databaseURL,
          serverInfo.dbUsername,
          serverInfo.dbPassword
          );
          
        databaseQuery = databaseConnection.createStatement();
        databaseQuery.setQueryTimeout(7200); // set timeout to 2 hours (in seconds)
        // Without an upload the query text runs as given. With one, it is prefixed by a batch that
        // first fills a temporary table.
        if (uploadFile == null)
        {
          results = databaseQuery.executeQuery(SQLQuery);
        }
        else
        {
           StringBuffer SQLQueryBuffer=null;
         try
         {
          // build a batch which loads the uploaded positions into a temp table before the query
          SQLQueryBuffer = new StringBuffer("create table #upload (up_ra float, up_dec float, up_id int, up_name varchar(32)) ");  
           // Each upload line becomes one insert. count is the 1-based line number, so up_id
           // points back to the line in the upload even when short lines are skipped.
           File file = new File(uploadFile);
           FileReader fr = new FileReader(file);
           BufferedReader in = new BufferedReader(fr);
           String line = null;
           int count=0;
           // Reading stops early once the query is terminated, leaving the remaining lines out of
           // the batch.
           while ((line = in.readLine()) != null && !isQueryTerminated())
           {
              count++;
              String lineTrim = line.trim();
              int noParts = 0;
              // Spaces and commas both separate fields, so "star1 10.5,-20.25" and
              // "star1,10.5,-20.25" both give three tokens.
              StringTokenizer st=new StringTokenizer(lineTrim,  " ,");
              noParts = st.countTokens();
              String[] parts = new String[st.countTokens()];
              for (int i=0;i<noParts;i++)
              {
                parts[i]=st.nextToken();
              } 

              // Lines with fewer than three tokens, including blank ones, are skipped, and tokens
              // after dec are ignored. The name has its single quotes doubled so it stays inside
              // its SQL string literal; ra and dec are inserted as given.
              if(noParts>2) {
              // line format: name ra dec
              SQLQueryBuffer.append(" insert into #upload (up_ra, up_dec, up_id, up_name) values"+" ("+parts[1]+","+parts[2]+","+ count+",'"+parts[0].replaceAll("'", "''")+ "'\t)");
              }
           }
         
         // After the inserts, an empty #x table is created and the user's query text follows. The
         // whole batch runs in one executeQuery call on one connection, where the # temporary
         // tables are visible.
         SQLQueryBuffer.append(" create table #x (up_id int,objID bigint,distance float)");
         SQLQueryBuffer.append(SQLQuery);
          // The uploaded file is deleted once its lines are in the batch.
          file.delete();
         } catch(FileNotFoundException fnf)
        {
        
        }
          results = databaseQuery.executeQuery(SQLQueryBuffer.toString());
        }
        // The metadata goes to the row formatter before any row is read. The column count then
        // drives all later loops.
        resultsMetaData = results.getMetaData();
        frs.setRSMD(resultsMetaData);
        FITSWriter fw = new FITSWriter();
        ParseVOT pVOT = new ParseVOT();
        resultsNumColumns = resultsMetaData.getColumnCount();
        
        // computes max number of rows which can be written out, scaled by the number of columns
        rowsWrittenUpperLimit = (int)Math.round((ROWSWRITTEN_UPPERLIMIT/(resultsNumColumns*1000.0)))*1000-1;
        // For 10 columns, round(15000000/10000.0)=1500 gives 1500*1000-1 = 1499999. For 40000
        // columns, 0.375 rounds to 0, giving -1, which this check replaces with 2. With zero
        // columns the division yields infinity; Math.round gives Long.MAX_VALUE, the int cast
        // makes it -1, and the result -1001 also falls back to 2.
        if (rowsWrittenUpperLimit<1 || rowsWrittenUpperLimit>ROWSWRITTEN_UPPERLIMIT)
          rowsWrittenUpperLimit=2;
        
        // The counting pass stops at twice the file row allowance; for 10 columns that is
        // (1499999+1)*2 = 3000000.
        rowsTotalUpperLimit   = ( (rowsWrittenUpperLimit+1) * FACTOR);
        columnNames = new String[resultsNumColumns];

        // Opens the output for the cached format. OUTPUT_NONE and unknown codes open nothing.
        switch (OutputFormatCache)
        {
          case OUTPUT_CSV:
            // setup CSV output file
            CSVName = "results"+uniqID;
            // Any failure to create the file or stream is swallowed and leaves CSVOutputStream
            // null. That later shows the "unknown problem" message instead of a download link.
            switch (getOutputCompression())
            {
              case COMPRESS_NONE:
                CSVFileName = CSVName+".csv";
                try
                {
                  CSVOutputStream = new BufferedOutputStream(
                                                        new FileOutputStream(
                                                         getOutputBaseDIR() + getOutputAppendage() + CSVFileName
                                                        ),
                                                        OUTPUT_BUFFERSIZE);
                }
                catch (Exception e)
                {
                  CSVOutputStream = null;
                }
              break;
              case COMPRESS_ZIP:
                CSVFileName = CSVName+".zip";
                try
                {
                  // The ZIP archive holds one entry named after the .csv file. That entry is
                  // closed before the writer in the tidy-up after the fetch loop.
                  CSVOutputStream =
                  new ZipOutputStream(
                  new BufferedOutputStream(
                                                        new FileOutputStream(
                                                         getOutputBaseDIR() + getOutputAppendage() + CSVFileName
                                                        ),
                                                        OUTPUT_BUFFERSIZE)
                                                        );
                  ((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
                  ((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(CSVName+".csv"));
                }
                catch (Exception e)
                {
                  CSVOutputStream = null;
                }
              break;
              case COMPRESS_GZIP:
                CSVFileName = CSVName+".csv.gz";
                try
                {
                  // GZIPOutputStream writes its trailer when the PrintWriter closes, so the .gz
                  // file is complete only after that close.
                  CSVOutputStream = 
                  new GZIPOutputStream(
                  new BufferedOutputStream(
                                                        new FileOutputStream(
                                                         getOutputBaseDIR() + getOutputAppendage() + CSVFileName
                                                        ),
                                                        OUTPUT_BUFFERSIZE)
                                                        );
                }
                catch (Exception e)
                {
                  CSVOutputStream = null;
                }
              break;
            }
            try
            {
              // Autoflush is on, so each println pushes its text through to the buffered or
              // compressing stream.
              if (CSVOutputStream!=null)
                CSVWriter = new PrintWriter(CSVOutputStream, true);
              else
                CSVWriter = null;
            }
            catch (Exception e)
            {
              CSVWriter = null;
            }
            break;
            
          // FITSWriter writes the file itself from the result set, so no writer or stream is kept
          // here.
          case OUTPUT_FITS:
            // setup the FITS writer.
            FITSName = "results"+uniqID; 
            FITSFileName = FITSName+".fits";
            // Any file of the same name is removed first; this matters only if the id repeats, for
            // example after the running number wraps.
            File FITSFile = new File(getOutputBaseDIR()+getOutputAppendage()+FITSFileName);
                // If the old file exists then delete it.
            if (FITSFile.exists()) FITSFile.delete();  
           fw.setFileName(getOutputBaseDIR()+getOutputAppendage()+FITSFileName);
           fw.setRSMD(resultsMetaData);          
                break;
                
          // VOTable output repeats the CSV stream setup with .xml names. Before any rows it writes
          // the document header and the value returned by a second setRSMD call.
          case OUTPUT_VOT:
                pVOT.setRSMD(resultsMetaData);
                CSVOutputStream = null;
                CSVName = "results" + uniqID;
                switch (getOutputCompression())
                {
                case COMPRESS_NONE:
                  CSVFileName = CSVName + ".xml";
                  try
                  {
                    CSVOutputStream = new BufferedOutputStream(
                                                        new FileOutputStream(
                                                         getOutputBaseDIR() + getOutputAppendage() + CSVFileName
                                                        ),
                                                        OUTPUT_BUFFERSIZE);
                  
                  }
                  catch (Exception e)
                  {
                    CSVOutputStream = null;
                  }
                  break;
                case COMPRESS_ZIP:
                  CSVFileName = CSVName+".zip";
                  try
                  {
                    CSVOutputStream =
                    new ZipOutputStream(
                    new BufferedOutputStream(
                                                        new FileOutputStream(
                                                         getOutputBaseDIR() + getOutputAppendage() + CSVFileName
                                                        ),
                                                        OUTPUT_BUFFERSIZE)
                                                        );
                    ((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
                    ((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(CSVName+".xml"));
                  }
                  catch (Exception e)
                  {
                    CSVOutputStream = null;
                  }
                  break;
                case COMPRESS_GZIP:
                  CSVFileName = CSVName+".xml.gz";
                  try
                  {
                    CSVOutputStream = 
                    new GZIPOutputStream(
                    new BufferedOutputStream(
                                                        new FileOutputStream(
                                                         getOutputBaseDIR() + getOutputAppendage() + CSVFileName
                                                        ),
                                                        OUTPUT_BUFFERSIZE)
                                                        );
                  }
                  catch (Exception e)
                  {
                    CSVOutputStream = null;
                  }
                  break;
                }
                try
                {
                  if (CSVOutputStream!=null)
                    CSVWriter = new PrintWriter(CSVOutputStream, true);
                  else
                    CSVWriter = null;
                }
                catch (Exception e)
                {
                  CSVWriter = null;
                }
                // Header lines are written only if the stream opened; otherwise the page later
                // shows the error text instead of a link.
                if (CSVWriter!=null)
                {
                  CSVWriter.println(pVOT.getVOTHeader());
                  CSVWriter.println(pVOT.setRSMD(resultsMetaData));
                }
                break;
                
         }                 

        // Get anything the actual reqd query requires to be put before the <table> tag
        // begins (normally things like <p> tags and a title etc).
        resultsStringBuffer.append(getPreTableHTML());
        // Opens the form that encloses the results table; the table's own background uses the
        // odd-row colour.
        resultsStringBuffer.append("<form action=\"http://www.archive.example/~sss/cgi-bin/checkbox.cgi\" method=post>    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"" +
          getHTMLTableColorRowOdd() + "\"> \n");
        
        // Starts true so the header row is built and the fetch loop calls results.next() at least
        // once even when no file is wanted.
        GenerateHTML = true; // set to false if not required
        boolean doForm = false;

        RAPresent = false;
        DecPresent = false;
        obsdatePresent = false;
        platePresent = false;
        fibnumPresent = false;
                // Start by working out what columns are present.       
        if (resultsNumColumns>0)
        {
          if (GenerateHTML)
          {
            resultsStringBuffer.append("      <tr bgcolor=\"" + 
            getHTMLTableColorRowHeader() + "\"> \n");
            resultsStringBuffer.append(getInsertedTableCellsHeaderHTML());
          }
          // First pass over the metadata only finds obsdate, plate and fibnum, ignoring case. If a
          // name occurs twice, the last such column wins.
          for (int column=1; column<=resultsNumColumns; column++)
          {
            columnNames[column-1] = resultsMetaData.getColumnName(column);
            if (columnNames[column-1].equalsIgnoreCase("obsdate") )
            {
                   obsdateCol = column-1;
                   obsdatePresent = true;
            }
            if (columnNames[column-1].equalsIgnoreCase("plate") )
            {
                   plateCol = column-1;
                   platePresent = true;
            }
            if (columnNames[column-1].equalsIgnoreCase("fibnum") )
            {
                   fibnumCol = column-1;
                   fibnumPresent = true;
            }
          }
          // extra header cell for the spectrum link column
          if (GenerateHTML && obsdatePresent && platePresent && fibnumPresent)
            resultsStringBuffer.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n");
          // Second pass writes the header cells and, for CSV, the first line of the file: names
          // joined by commas, with a line break after the last.
          for (int column=1; column<=resultsNumColumns; column++)
          {
            columnNames[column-1] = resultsMetaData.getColumnName(column);
            if (GenerateHTML)
            {
              // An empty column name still gets a header cell so the columns stay aligned.
              if (columnNames[column-1].length()<1)
                resultsStringBuffer.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n");
              else
                resultsStringBuffer.append("        <th nowrap=\"nowrap\">" + columnNames[column-1] + "</th> \n");
            }
            if (OutputFormatCache==OUTPUT_CSV && CSVWriter!=null)
            {
              if (column==resultsNumColumns)
                CSVWriter.println(columnNames[column-1]);
              else
                CSVWriter.print(columnNames[column-1]+",");
            }
          }
          if (GenerateHTML)
            resultsStringBuffer.append("      </tr> \n");
        }
        // Formatters are built only now, after resultsNumColumns is known. A subclass hook
        // receives each 1-based column number.
        columnFormats = getSQLDataFormatterArray(); // get the formatters..
          

        // Verify the query and/or options for this query. Raise an exception if there
        // is a problem to be reported.
        verifyQueryAndOptions();        

          
        // row restarts at 0 and is incremented before each row is handled, so inside the loop it
        // is the 1-based row number.
        row = 0;
        strArray = new String[resultsNumColumns];
           
        // Fetch each row and say what's in each of the columns
        decFormat = new DecimalFormat("");
        decFormat.setMinimumIntegerDigits(3); 

        
        // Continues while not terminated and either a file still has room (row at most
        // rowsWrittenUpperLimit) or the previous row was shown in HTML. With no file, rowsHTML 50
        // and 200 rows, it stops after fetching row 51. With a file it writes
        // rowsWrittenUpperLimit+1 rows. The limits are tested before results.next(), so a stop by
        // limit does not advance the cursor and the counting loop starts at the next unread row.
        while ((!isQueryTerminated()) && 
               (
                ((OutputFormatCache!=OUTPUT_NONE) && (row<=rowsWrittenUpperLimit))  // only proceed if there are rows left to write out
                ||  
                GenerateHTML  // unless had no output format set
               ) &&
               (results.next()) // and if got another row
              )
        {
          row++;
          //Decide whether to generate HTML
          GenerateHTML = (row <= rowsHTML && row <= SQLROWS_UPPERLIMIT);
                      
          // Rows alternate colour and class by row number; row 1 uses the odd colour.
          if (GenerateHTML)
          {
            // Start new row in table and put in anything extra at the beginning of the row
            if (row % 2 == 0)
            {
              resultsStringBuffer.append("      <tr bgcolor=\"" + 
                getHTMLTableColorRowEven() + "\" class=\"RowEven\"> \n");
            }
            else
            {
              resultsStringBuffer.append("      <tr bgcolor=\"" + 
                getHTMLTableColorRowOdd() + "\" class=\"RowOdd\"> \n");
            }
            resultsStringBuffer.append(getInsertedTableCellsDataHTML());
          }
          
          // if formatting text output at all, do the fetches..
          if (GenerateHTML || OutputFormatCache==OUTPUT_CSV || OutputFormatCache==OUTPUT_VOT)
          {
           // Formatting runs only when some text output needs the values. A FITS-only fetch past
           // the HTML rows skips it, and strArray keeps the last formatted row.
           strArray = frs.setRS(results);   // Format result set
          }
          if(OutputFormatCache==OUTPUT_FITS)
          {
            // FITSWriter receives the result set positioned on the current row and writes that row
            // to its file.
            fw.setRS(results);// write to file
          }
            
             // rave data spec link
            if ( obsdatePresent && platePresent && fibnumPresent && GenerateHTML)
            {
               // Spectrum link built from this row's trimmed obsdate, plate and fibnum strings,
               // opened in a named target window. It matches the extra header cell added when all
               // three columns exist.
               resultsStringBuffer.append("        <td align=\"right\" nowrap=\"nowrap\"><a href=\"http://www.archive.example/~6df/cgi-bin/show_rave.cgi?obsdate=" + strArray[obsdateCol].trim() +  "&plate=" + strArray[plateCol].trim() + "&fibnum=" +strArray[fibnumCol].trim()+"\" target=\"Show\" >spec</a></td> \n");
            }
            

            
          // check data for each column present in table
          for (int column=1; column <= resultsNumColumns; column++)
          {
            // Get the data
            if (GenerateHTML)
            {
              // Only the HTML cell passes the value through its column's formatter; the file
              // outputs use the string from frs unchanged.
              columnData = strArray[column-1];
              // send to HTML Table
              resultsStringBuffer.append("        <td align=\"right\" nowrap=\"nowrap\">" + 
                        columnFormats[column-1].formatDataForHTML(
                          columnData
                        ) + "</td> \n"
                      );
                      
            }
            
            // CSV values are joined with commas exactly as they come from frs, and println ends
            // the line after the last column.
            if (OutputFormatCache==OUTPUT_CSV && CSVWriter!=null)
            {
              if (column==resultsNumColumns)
                CSVWriter.println(strArray[column-1]);
              else
                CSVWriter.print(strArray[column-1]+",");
            }
            // Each row becomes one <TR> line. A single-column row opens and closes in the first
            // branch, e.g. value 7 gives <TR><TD>7</TD></TR>.
            if (OutputFormatCache==OUTPUT_VOT && CSVWriter!=null)
            {
              if (column == 1)
              {
                CSVWriter.print("<TR><TD>" + strArray[column-1] + "</TD>");
                if (column == resultsNumColumns) CSVWriter.println("</TR>");
              }
              else if (column == resultsNumColumns)
                CSVWriter.println("<TD>"+ strArray[column-1]+"</TD></TR>");
              else
                CSVWriter.print("<TD>" + strArray[column-1] + "</TD>");
            }
          } // * -- for ( column=1; column <= NumColumns ; column++)
          if (GenerateHTML)
            resultsStringBuffer.append("      </tr> \n");
          }

          // Records how many rows the fetch loop handled before row grows in the counting loop.
          // This is the row count shown for the download file.
          rowsWrittenToFile = row;
          // go no further if told to halt
          while ((!isQueryTerminated()) &&  // don't check if being halted
                 ( getDoRowTotal()  &&      // only do this if supposed to
                 results.next() &&          //   checking whole rowset
                 row<rowsTotalUpperLimit    // stopping at arbitrary large number
                 )
                ) 
          {
            // Only counts: rows beyond the fetch loop are neither formatted nor written. The loop
            // stops at rowsTotalUpperLimit, which getPostTableHTML reports as "at least".
            row++;
            // just go round the loop to count the number of rows
          }
          // End the table or section of HTML results table
          resultsStringBuffer.append(
            "    </table>\n\n");
          // Called only now, after counting, because the summary uses the final row.
          resultsStringBuffer.append(getPostTableHTML());
         
          if (OutputFormatCache==OUTPUT_FITS)
          {
            // The FITS file is closed before it is compressed or measured, so its length reflects
            // the complete file.
            fw.close();
               // For FITS, only the GZIP setting has an effect, applied as a copy of the finished
               // file.
               if(dataOutputCompression == COMPRESS_GZIP)
               {
                // Copies the .fits file into the .gz file in 1 KB chunks. Only after a successful
                // copy does FITSFileName switch to the .gz name, so after an IOException the link
                // points to the uncompressed file. The .fits file stays on disk either way.
                try{
                  String outFilename = getOutputBaseDIR()+getOutputAppendage()+FITSFileName+".gz";
                        GZIPOutputStream out = 
                  new GZIPOutputStream(new FileOutputStream(outFilename));
                        String inFilename = getOutputBaseDIR()+getOutputAppendage()+FITSFileName;
                        FileInputStream in = 
                  new FileInputStream(inFilename);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                         out.write(buf, 0, len);
                        }
                        in.close();
                        out.finish();
                        out.close();
                        FITSFileName = FITSName + ".fits.gz";
                      }
                catch (IOException e) {
                        }
	       }
          }
          // The flush pushes buffered text into the zip entry before closeEntry. Closing the
          // PrintWriter then closes the whole stream chain down to the file.
          if (OutputFormatCache==OUTPUT_CSV && CSVWriter!=null)
          {
            CSVWriter.flush();
            if (getOutputCompression() == COMPRESS_ZIP)
              ((ZipOutputStream)CSVOutputStream).closeEntry();
            CSVWriter.close();
          }
          if (OutputFormatCache==OUTPUT_VOT && CSVWriter!=null)
          {
                // The footer is printed after all rows and before the stream is closed.
                CSVWriter.print(pVOT.getFooter());
                CSVWriter.flush();
                if (getOutputCompression() == COMPRESS_ZIP)
                  ((ZipOutputStream)CSVOutputStream).closeEntry();
                CSVWriter.close();
          }
          // If the counting loop found rows past the fetch loop, the file was cut at
          // rowsWrittenUpperLimit+1 rows, e.g. 1500000 for 10 columns, and the page says so.
          if (OutputFormatCache!=OUTPUT_NONE)
          {
            int rowtemp = rowsWrittenUpperLimit+1;
            if (row>rowsWrittenToFile)
              resultsStringBuffer.append("<p><b> NB The number of rows written to the output file reached the maximum allowed "+(rowtemp)+"</b>");
          }
            
          
          if (OutputFormatCache==OUTPUT_FITS)
            
          {
            resultsStringBuffer.append(
             "    <p> \n" +
             "      <img src=\"" + getOutputBaseURL() + "images/icons/save.gif\" \n"+
             "alt=\"Save icon\" /> \n" +
             "      <a href=\"" + getOutputBaseURL()+ getOutputAppendage() + FITSFileName + "\">"+
             "Download Results File </a>, your results in a FITS file \n" +
             "      (Contains <b>"
             );
            // Singular wording for exactly one row.
            if (rowsWrittenToFile == 1)
             resultsStringBuffer.append("1 row</b>, ");
            else
             resultsStringBuffer.append(rowsWrittenToFile + " rows</b>, ");
             File FITSFile = 
              new File(getOutputBaseDIR()+getOutputAppendage()+FITSFileName);
            // Size is read from disk after closing, using the possibly gzip-renamed name. Above
            // 1000000 bytes it is shown in MB computed with 1024: 2500000 bytes is about 2.38
            // before formatting. Above 1000 bytes it is shown in KB, otherwise in bytes.
            long FITSFileSize = FITSFile.length();
            if (FITSFileSize>1000000)
              resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0/1024.0)+" MB) \n");
            else if (FITSFileSize>1000)
             resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0)+" KB) \n");
            else
             resultsStringBuffer.append(FITSFileSize+" bytes) \n");
              resultsStringBuffer.append("</p> \n\n");
              
           // Adds a second link that passes the download URL, as its file parameter, to a separate
           // launcher page.
           resultsStringBuffer.append("    <p> \n<img src=\"http://static.archive.example/ssa/topcat.gif\"><a href=\"http://launcher.archive.example:8080/ssa/launch.jsp?file=" + getOutputBaseURL()+ getOutputAppendage() + FITSFileName+"\"" +">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>");
          }
          // CSV and VOTable share this link text. A non-null CSVWriter means the output stream was
          // created.
          if (OutputFormatCache==OUTPUT_CSV || OutputFormatCache==OUTPUT_VOT)
          {
            if (CSVWriter!=null)
            {
             //CSV file created successfully
              resultsStringBuffer.append(
               "    <p> \n" +
               "      <img src=\"" + getOutputBaseURL() + "images/icons/save.gif\" \n"+
               "alt=\"Save icon\" /> \n" +
               "      <a href=\"" + getOutputBaseURL()+ getOutputAppendage()+ CSVFileName + "\">" +
               "Download Results File </a>, your results in a ASCII/VOTable file \n" +
               "      (Contains <b>"
             );
           if (rowsWrittenToFile == 1)
             resultsStringBuffer.append("1 row</b>, ");
           else
             resultsStringBuffer.append(rowsWrittenToFile + " rows</b>, ");
           File CSVFile = 
             new File(getOutputBaseDIR()+getOutputAppendage()+CSVFileName);
           long CSVFileSize = CSVFile.length();
           // Same size thresholds as the FITS link, measured on the possibly compressed output
           // file.
           if (CSVFileSize>1000000)
             resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0/1024.0)+" MB) \n");
           else if (CSVFileSize>1000)
             resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0)+" KB) \n");
           else
             resultsStringBuffer.append(CSVFileSize+" bytes) \n");
           resultsStringBuffer.append("</p> \n\n"); 
                 // Only VOTable output gets the launcher link.
                 if (OutputFormatCache==OUTPUT_VOT)
                 {
           resultsStringBuffer.append("    <p> \n<img src=\"http://static.archive.example/ssa/topcat.gif\"><a href=\"http://launcher.archive.example:8080/ssa/launch.jsp?file=" + getOutputBaseURL()+ getOutputAppendage() + CSVFileName+"\"" +">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>");
           }
          }
         else
         {
          // Shown when the output stream could not be created.
          resultsStringBuffer.append("    <p> \n      Sorry -"
            +" the server experienced an unknown problem while creating"
            +" your ASCII/VOTable file, please try again later.\n    </p> \n\n");
         }
         } 
      
         // image extraction form for returned RA/Dec positions
         if(RAPresent && DecPresent && row>0){
           // When the RA and Dec flags are set and rows were returned, appends script functions
           // that tick or clear every ch checkbox in the first form. It also adds waveband
           // checkboxes and a size field.
           resultsStringBuffer.append("<SCRIPT LANGUAGE=\"javascript\">function checkAll()"+
         "{for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = true;}"+
         "function uncheckAll()"+
         "{for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = false;}"+
         "</script>"+
         "To extract images centred on the RA and Decs returned in the above table check the boxes of the objects"+
         	" you wish to view, select the waveband(s) required and enter a size.<p>"+
         	"<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\""  +
          " onclick=\"checkAll();\">&nbsp&nbsp;<input class=\"FontSans\" type=\"button\" name=\"selectall\" "+
          "value=\"uncheck all\" onclick=\"uncheckAll();\"><p>"+
         	"Survey/Waveband (tick at least one box):<br>"+
         	"UKJ-<INPUT TYPE=\"checkbox\" NAME=\"waveband1\" VALUE=\"1\">&nbsp&nbsp"+
         	" UKR-<INPUT TYPE=\"checkbox\" NAME=\"waveband2\" VALUE=\"1\">&nbsp&nbsp"+
         	" UKI-<INPUT TYPE=\"checkbox\" NAME=\"waveband3\" VALUE=\"1\">&nbsp&nbsp"+
         	" ESO-<INPUT TYPE=\"checkbox\" NAME=\"waveband4\" VALUE=\"1\">&nbsp&nbsp"+
         	" PAE-<INPUT TYPE=\"checkbox\" NAME=\"waveband5\" VALUE=\"1\">" +
         	"<p>Size of extracted box: <input type=\"text\" name=\"size\" value=\"1\" size=4 maxlength=4>" +
         	" arcmin (maximum 3)<p><input class=\"FontSans\" type=submit value=\"getThumbnails\">" );
          }
         // Closes the form opened before the table, then publishes the complete page in one step.
         resultsStringBuffer.append("</form>\n");
         clearResultsHTML();
         addToResultsHTML(resultsStringBuffer.toString());
      
      }
      else
      {
        // Without server info nothing is connected, and the page holds only this error.
        generateErrorHTML(
          "<b>Error in run():</b> No serverInfo provided."
              );
      }
    }
    catch (SQLException se)
    {
      // SQL errors are logged with their message and vendor error code, and the page becomes the
      // message. Anything built so far in resultsStringBuffer is dropped.
      System.err.println("SQLRetrieverThread::run(): an SQLException -> " + se.getMessage()
        +se.getErrorCode());
      generateErrorHTML(
        "<b>SQL Error:</b> " + se.getMessage()
        );
    }
    catch (Exception e)
    {
      // Other failures, including exceptions raised by verifyQueryAndOptions, are reported with
      // their toString text.
      System.err.println("SQLRetrieverThread::run(): Exception -> "+e.toString());
      generateErrorHTML(
        "<b>Error in run():</b> "+e.toString()
        );
    }
    finally
    {
      // Mark that we have finished processing this request
      setQueryProcessing(false);
      // Clean up SQL Connection
      try
      {
        // queryProcessing has already been cleared before this tidy-up and any email wait, so a
        // caller may read the results while files and mail are still being handled. Each close
        // error is ignored so the rest still runs.
        if (databaseConnection!=null)
          databaseConnection.close();
      }
      catch (SQLException s)
      {
      }
      // Closes the file writer if an exception skipped the normal close; closing a PrintWriter a
      // second time has no effect.
      if (CSVWriter != null) CSVWriter.close();
      CSVWriter = null;
      CSVOutputStream = null;
      resultsStringBuffer = null;
      resultsMetaData = null;
      if (results!=null)
      {
        try 
        { 
          results.close(); 
        }
        catch (SQLException e) {} 
      }
      results = null;
      if (databaseQuery!=null)
      {
        try 
        { 
          databaseQuery.close(); 
        }
        catch (SQLException e) {} 
      }
      databaseQuery = null;
      databaseConnection = null;
      
    // For background requests there are up to 15 one-second waits for another thread to call
    // setEmailAddress. Addresses of three characters or fewer are ignored. This also runs after
    // errors, so the mailed page may hold an error fragment.
    if (isMightBeBackground())
    {
      int waitCount = 0;
      // wait up to 15 seconds for an email address to be supplied
      while ( (getEmailAddress()==null)
        && (waitCount<15)
      )
      {
        waitCount++;
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException i) { }
      }
      if( (getEmailAddress()!=null) &&
        (getEmailAddress().length()>3) )
      {
        // write the results HTML to a file called "results<uniqID>.html"
        String HTMLFileName = getOutputBaseDIR()+getOutputAppendage()+"results" + uniqID + ".html";
        // Saves htmlResults, wrapped in a full page, under the same id and directory as the data
        // files, so the emailed link sits beside the downloads.
        File HTMLFile = new File(HTMLFileName);
        try
        {
          HTMLFile.createNewFile();
          FileWriter HTMLfw = new FileWriter(HTMLFile);
          PrintWriter HTMLpw = new PrintWriter(HTMLfw);
          HTMLpw.println(
            HTMLStrings.getHTMLHeadWithScript("SSA SQL Query Results",
              "http://static.archive.example/ssa/configurestyles.js")
          );
          HTMLpw.println(
            "<h3>SSA Database - SQL Query Results</h3>"
          );
          HTMLpw.println(htmlResults.toString());
   
          HTMLpw.println(
           "</body> </html>"
          );
          HTMLfw.close(); 
        }
        catch (IOException i)
        {
          // couldn't write the last file
        }
        // notify the user by email where the results can be found
        try
        {
          // Builds a mail session from system properties and sends, over SMTP, a link to the saved
          // page to the user and to a fixed second recipient. Any MessagingException is ignored.
          Properties properties = System.getProperties();
          Session session = Session.getInstance(properties, null);
          MimeMessage message = new MimeMessage(session);
  
          message.setFrom(new InternetAddress("archive@archive.example"));
          message.addRecipient(Message.RecipientType.TO, new InternetAddress(getEmailAddress()));
          message.addRecipient(Message.RecipientType.TO, new InternetAddress("admin@archive.example"));
          message.setSubject("SuperCOSMOS Science Archive");
          message.setText("The results of your query can be retrieved from \n"+
          getOutputBaseURL()+ getOutputAppendage() + "results"+ uniqID + ".html");
         
          Transport transport = session.getTransport("smtp");
          transport.connect("mail.archive.example", "", "");
          transport.sendMessage(message, message.getAllRecipients());
          transport.close ();
   
        }
        catch (MessagingException m)
        {
              // couldn't send notification
        }
      }
    }
  }
    
  } // * run(..)-----------------------------------------------------------------------------------------
  

  
  
  // -----------------------------------------------------------------------------------------
  // SQL Server Connection Info routines
  // -----------------------------------------------------------------------------------------
  protected SQLServerInfoJDBC serverInfo = null;
  /**
   * Called from the constructor. run() reads serverInfo directly, and a null value there produces
   * the "No serverInfo" error page.
   */
  protected synchronized void setServerInfo(SQLServerInfoJDBC newServerInfo)
  {
    serverInfo = newServerInfo;
  }
        
}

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
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import net.branera.html.HTMLStrings;
import net.torlavio.FITSWriter;
import net.torlavio.FormatRS;
import net.torlavio.ParseVOT;

/**
 *  This class generates the HTML necessary to display the results of a SQL query on
 *  the database.  A very large SQL query could take some time to fully process and
 *  if the results are streamed to the web server as they are generated then the page
 *  will take ages to load and may timeout.  This class provides a mechanism for the
 *  results to previously be generated separately before being streamed to a web server.
 *  
 *  Essentially, this parent class is threaded but a child of this class should be paired
 *  with a web server (ie. a servlet / JSP) running in the same Java VM to collect the
 *  results when generated.  Results are contained in the htmlResults buffer.
 */
public class SixSQLRetrieverThread_mar182004 implements Runnable {
    
    
    /** This is the default number of SQL result table rows that are displayed to the user.
     *  (This constant should not be altered).
     */
    public static final int SQLROWS_DEFAULT = 50;
    
    /**
     * This is the upper limit of rows displayed in the HTML results table.
     */
    public static final int SQLROWS_UPPERLIMIT = 100;
    
    /**
     * This is to set the max number of rows to write in a csv file.
     */
    public static final int ROWSWRITTEN_UPPERLIMIT = 15000000;
    
    /**
     * Multiplier applied to the written-rows limit to get the total-rows limit.
     */
    public static final int FACTOR = 2;
    
    
    /** Requests that the results not be output to a file.  (This constant should not be altered).
     */
    public static final int OUTPUT_NONE = 0;
    
    
    /** Requests that the results be output to a CSV file.  (This constant should not be altered).
     */
    public static final int OUTPUT_CSV = 1;
    
    
    /** Requests that the results be output to a FITS file.  (This constant should not be altered).
     */
    public static final int OUTPUT_FITS = 2;
       
    /** Requests that the results be output to an XML VOTABLE file.  (This constant should not be altered).
     */
    public static final int OUTPUT_VOT = 3;
    
    
    /** Requests that the file be left UNCOMPRESSED.  (This constant should not be altered).
     */
    public static final int COMPRESS_NONE = 0;
    
    
    /** Requests that the file be output in a ZIP archive.  (This constant should not be altered).
     */
    public static final int COMPRESS_ZIP = 1;
    
    
    /** Requests that the file be output in a GZIP archive.  (This constant should not be altered).
     */
    public static final int COMPRESS_GZIP = 2;
    
    /**
     * null means run SQLQuery alone. Otherwise run() reads this file into an #upload table and
     * then deletes it.
     */
    public String uploadFile=null;
    public BufferedReader uploadBufferedReader;
    
    
    /** Output buffer size for the CSV file - currently set to 512 Kb (0.5 Mb).
     *  Note: if you have a large display or experience problems displaying to slow clients
     *  then increase this value by setting a multiple of 1024 in this constant using
     *  shift operators.
     */
    public static final int OUTPUT_BUFFERSIZE = (512 << 10);
    
    
    /** SQL database connection - initialised at start of run() and should only be used by 
     *  methods called from within run().  Should not be externally accessed.
     */
    protected Connection databaseConnection = null;
    
    
    /** SQL database query - initialised at start of run() and should only be used by 
     *  methods called from within run().  Should not be externally accessed. 
     */
    protected Statement databaseQuery = null;
    
    
    /** SQL results - set during run().  Should not be externally accessed. 
     */
    protected ResultSet results = null;
    
    
    /** SQL results metadata.  Should not be externally accessed. 
     */
    protected ResultSetMetaData resultsMetaData = null;
    
    
    /** Current row of the results table.  Should not be externally accessed.
     */
    protected int row = 0;
    
    
    /** Upper limit of the total number of rows..  Should not be externally accessed.
     */
    protected int rowsTotalUpperLimit = 0;
    
    
    /** Upper limit of the number of rows written to the output file.  Should not be externally accessed. 
     */
    protected int rowsWrittenUpperLimit = 0;
    
    
    /** Number of rows written to output file.  Should not be externally accessed. 
     */
    protected int rowsWrittenToFile = 0;
     
    /**
     *  Number of columns in the Results.
     */
    protected int resultsNumColumns = 0;
       
    
    /**
     *  Temp buffer of data.
     */
    protected String columnData = "";
    
    
    /**
     *  Array of column names.
     */
    protected String[] columnNames = null;  

    /**
     *  Array of column formatters for HTML/CSV output.
     */
    protected SQLDataFormatter[] columnFormats = null;

    /**
     * setRS() on this object supplies the per-row strings used for HTML, CSV and VOT output. It is
     * reused across runs, with new metadata set in each run.
     */
    FormatRS frs = new FormatRS();
    
   /**
     *  This is the base name (without extension) of the CSV/VOTABLE output file.
     */    
    String CSVName = "";    
    
   /**
     *  This is the name of the CSVfile is used for CSV output.
     */    
    String CSVFileName = "";

   /**
     *  This is the FITS BASE filename (without extension).
     */
    String FITSName = "";        
   
   /**
     *  This is the FITS filename used for FITS file output (WITH .fits extension).
     */     
    String FITSFileName = "";            
    
            
    /** Email address for notification of progress
     */
    String emailAddress=null;

    
    /**
     *  Highest number allowed for indexing the CSV filenames.
     */
    private static final int CVSNUM_UPPERLIMIT = 60000;
    
    
    /**
     *  Counter for the CSV filenames - just used as part of temporary filename.
     */
    private static int CSVNumber = 0;
    /**
     * Static and synchronized, so concurrent runs draw distinct numbers. The counter returns 1 to
     * 60000, then wraps to 0, giving a cycle of 60001 values.
     */
    private static synchronized int getNextCSVNumber() {
        CSVNumber++;
        if ( CSVNumber > CVSNUM_UPPERLIMIT ) CSVNumber = 0;
        return CSVNumber;
    }
    
            
    /** Constructor.  Defines a new thread which starts on null query.
     */
    public SixSQLRetrieverThread_mar182004(SQLServerInfoJDBC newServerInfo) {
        super();
        
        //Save details of the server we are going to use.
        setServerInfo(newServerInfo);
    }
    
    
        
    /**
     *  Server information for an SQL database.  Use setServerInfo() to set 
     *  this value safely (i.e. synchronised).
     */
    protected SQLServerInfoJDBC serverInfo = null;
    
    
    /**
     *  Used to set the ServerInfo attribute of object safely (i.e. synchronised).
     */
    protected synchronized void setServerInfo(SQLServerInfoJDBC newServerInfo) {
        serverInfo = newServerInfo;
    }

    
    /** 
     *  Used to set the uploadFile safely (i.e. synchronised).
     *
     */
    
    public synchronized void setUploadFile(String newUploadFile) {
        uploadFile = newUploadFile;
    }
   
    
    /** 
     *   Used to set the uploadBufferReader safely (i.e. synchronised).
     *
     */
    
    public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader) {
        uploadBufferedReader = newUpBufferedReader;
    }        
    
    
    /**
     *  This is TRUE if the query has been halted, therefore all processing will terminate on
     *  the next check.
     *  Note: do not check or modify this value directly.
     */
    protected boolean queryTerminated = false;
    
    /**
     * Use to set queryTerminated safely.
     */
    public synchronized void setQueryTerminated(boolean status) {
        queryTerminated = status;
    }    
    
    /**
     * Use to read queryTerminated safely.
     */
    public synchronized boolean isQueryTerminated() {
        return queryTerminated;
    }    
    
    
    /**
     *  This is TRUE if there is a processing query thread currently running.
     *  Note: do not check or modify this value directly.
     */
    protected boolean queryProcessing = true;
    
    
    /**
     * Use to set queryProcessing safely.
     */
    public synchronized void setQueryProcessing(boolean status) {
        queryProcessing = status;
    }
    
    
    /**
     * Use to read queryProcessing safely.
     */
    public synchronized boolean isQueryProcessing() {
        return queryProcessing;
    }
    
    
    /**
     *  This is TRUE if there might be an expectation that this query is run in
     *  background and notification by email given after completion.
     *  Note: do not check or modify this value directly.
     */
    boolean mightBeBackground = false;
    
    
    /**
     * Use to set or get mightBeBackground safely.
     */
    public synchronized void setMightBeBackground(boolean newMBB) {
        mightBeBackground = newMBB;
    }
    public synchronized boolean isMightBeBackground() {
        return mightBeBackground;
    }
    
    
    public synchronized void setEmailAddress(String newEmailAddress) {
        emailAddress = newEmailAddress;
    }
    
    public synchronized String getEmailAddress() {
        return emailAddress;
    }
        
            
    /**
     *  Search radius; stored but not used by this class.
     */
    protected String radius = "0";  // NOT used!
    
    public synchronized void setRadius(String newRadius) {
        radius = newRadius;
    }
    
    
    
    /**
     *  This says whether to return just pairs 'pairs' or nearest pairs 'nearest';
     *  stored but not used by this class.
     */
    protected String pair = "nearest";  // NOT used!
    
    public synchronized void setPair(String newPair) {
        pair = newPair;
    }
    
        
    /**
     *  This is the max. number of data rows displayed in the HTML results
     *  table.  The maximum allowed is SQLROWS_UPPERLIMIT rows.
     *  Note: use setRowsHTML() and getRowsHTML() to set and access this value safely.
     */    
    protected int rowsHTML = SQLROWS_DEFAULT;    
    
    /**
     * Clamps the display limit to 0..100, so 250 becomes 100 and -5 becomes 0.
     */
    public synchronized void setRowsHTML(int newRows) {
        if (newRows > SQLROWS_UPPERLIMIT) {
            rowsHTML = SQLROWS_UPPERLIMIT;
        } else if (newRows < 0) {
            rowsHTML = 0;
        } else {
            rowsHTML = newRows;
        }
    }
    public synchronized int getRowsHTML() {
        return rowsHTML;
    }
    
    /**
     *  This is the number of rows returned from the DB.
     */    
    public synchronized int getRowsReturned() {
        return row;
    }
    
    /**
     *  This is TRUE if the query is forced to compute the total number 
     *  of rows which the SQL query may have produced.  Otherwise it 
     *  only computes this total number if the number of rows returned is 
     *  less than or equal to the number to be displayed on the HTML results 
     *  table.  Default value is true.
     *  Note: do not check or modify this value directly.
     */
    protected boolean doRowTotal = true;

    
    /**
     * Use to read doRowTotal safely.
     */
    public synchronized boolean getDoRowTotal() {
        return doRowTotal;
    }
    
    
    /**
     * Use to set doRowTotal safely.
     */
    public synchronized void setDoRowTotal(boolean status) {
        doRowTotal = status;
    }
        
    
    /**
     *  This is the SQL query we will run against the database.
     *  Note: do not use or modify this value directly.  Use the synchronised
     *  methods, setSQLQuery() and getSQLQuery() to set and access this value.
     */
    protected String SQLQuery = null;
    
    
    /**
     * Use to set SQLQuery safely.  This assumes that a query may be ready to run
     * as soon as it has been set, therefore it sets queryProcessing (note we CAN 
     * set Processing to TRUE ourselves!).
     */
    public synchronized void setSQLQuery(String newQuery) {
        SQLQuery = newQuery;
        // Marks the thread busy as soon as a query is set, so a poller sees "processing" even
        // before run() begins.
        setQueryProcessing(true);
    }
    
    
    /**
     * Use to read SQLQuery safely.
     */
    public synchronized String getSQLQuery() {
        return SQLQuery;
    }    

    
    /**
     *  This is the format of the file produced for the results of the query.
     *  Default is OUTPUT_NONE.
     *  Note: do not use or modify this value directly.  Use the synchronised
     *  method setOutputFormat() to set this value.
     */
    protected int dataOutputFormat = OUTPUT_NONE;
    
    
    /**
     * Use to set dataOutputFormat safely.
     */
    public synchronized void setOutputFormat(int newFormat) {
        dataOutputFormat = newFormat;
    }
    
    
    /**
     * Use to read dataOutputFormat safely.
     */
    public synchronized int getOutputFormat() {
        return dataOutputFormat;
    }    
        
    
    /**
     *  This is the compression of the file produced for the results of the query.
     *  Default is COMPRESS_NONE.
     *  Note: do not use or modify this value directly.  Use the synchronised
     *  method setOutputCompression() to set this value.
     */
    protected int dataOutputCompression = COMPRESS_NONE;
    
    
    /**
     * Use to set dataOutputCompression safely.
     */
    public synchronized void setOutputCompression(int newCompression) {
        dataOutputCompression = newCompression;
    }
    
    
    /**
     * Use to read dataOutputCompression safely.
     */
    public synchronized int getOutputCompression() {
        return dataOutputCompression;
    }    
    
    
    /**
     * Buffer which will hold the HTML of the complete results (including header, etc.).
     * Use clearResultsHTML() and addToResultsHTML() to synchronised safely update
     * this buffer, and getResultsHTML() to retrieve it.
     * @see clearResultsHTML()
     * @see addToResultsHTML(String newLine)
     * @see getResultsHTML()
     */
    protected StringBuffer htmlResults = new StringBuffer("");  
    
    
    /**
     * Used to set htmlResults to a zero (or empty) length string.  Used on initialisation
     * and if errors occur.  Synchronised.
     * @see getResultsHTML()
     * @see addToResultsHTML(String newLine)
     */
    protected synchronized void clearResultsHTML() {
        // A new buffer replaces the old one instead of being truncated.
        htmlResults = new StringBuffer("");
    }
    
    
    /**
     * Used to append the new line of output HTML to the htmlResults buffer.
     * Synchronised.
     * @see getResultsHTML()
     * @see clearResultsHTML()
     */
    protected synchronized void addToResultsHTML(String newLine) {
        htmlResults.append(newLine);
    }  

    
    /**
     * Used to return the return results buffer as a normal string.
     * Synchronised.
     * @see addToResultsHTML(String newLine)
     * @see clearResultsHTML()
     */
    public synchronized String getResultsHTML() {
        return htmlResults.toString();
    }  
    
    
    /**
     *  This is the color for HTML data table rows, used because setting the color
     *  for each row and cell is faster than reading the display color of the last row.
     *  Default: #FFFFCC - a cookie like yellow
     *  Use setHTMLTableColorRowHeader() and getHTMLTableColorRowHeader() to set and 
     *  get this value safely.
     */
    protected String HTMLTableRowColorHeader = "#FFFFCC";  // A cookie like yellow
    
    
    /**
     *  This is the color for Odd HTML data table rows, used because setting the color
     *  for each row and cell is faster than reading the display color of the last row.
     *  Default: #66CCFF - a sky like blue
     *  Use setHTMLTableColorRowOdd() and getHTMLTableColorRowOdd() to set and 
     *  get this value safely.
     */
    protected String HTMLTableRowColorOdd = "#66CCFF";     // A sky like blue

    
    /**
     *  This is the color for Even HTML data table rows, used because setting the color
     *  for each row and cell is faster than reading the display color of the last row.
     *  Default: #CCCCCC - a light grey
     *  Use setHTMLTableColorRowEven() and getHTMLTableColorRowEven() to set and 
     *  get this value safely.
     */
    protected String HTMLTableRowColorEven = "#CCCCCC";     // A light grey
    
    
    /**
     * Used to set HTMLTableColorRowHeader safely.
     * @see getHTMLTableColorRowHeader
     */
    public synchronized void setHTMLTableColorRowHeader(String newColor) {
        HTMLTableRowColorHeader = newColor;
    }
    
    
    /**
     * Used to get HTMLTableColorRowHeader safely.
     * @see setHTMLTableColorRowHeader
     */
    public synchronized String getHTMLTableColorRowHeader() {
        return HTMLTableRowColorHeader;
    }
    
    
    /**
     * Used to set HTMLTableColorRowOdd safely.
     * @see getHTMLTableColorRowOdd
     */
    public synchronized void setHTMLTableColorRowOdd(String newColor) {
        HTMLTableRowColorOdd = newColor;
    }
    
    
    /**
     * Used to get HTMLTableColorRowOdd safely.
     * @see setHTMLTableColorRowOdd
     */
    public synchronized String getHTMLTableColorRowOdd() {
        return HTMLTableRowColorOdd;
    }
 
    
    /**
     * Used to set HTMLTableColorRowEven safely.
     * @see getHTMLTableColorRowEven
     */
    public synchronized void setHTMLTableColorRowEven(String newColor) {
        HTMLTableRowColorEven = newColor;
    }
    
    
    /**
     * Used to get HTMLTableColorRowEven safely.
     * @see setHTMLTableColorRowEven
     */
    public synchronized String getHTMLTableColorRowEven() {
        return HTMLTableRowColorEven;
    }
      
    
    /**
     * The base directory in the file system for output and should be a full
     * preexisting path.  Use setOutputBaseDIR() and getOutputBaseDIR()
     * to access this value safely.  The server must have write permission to this
     * directory & subdirectories.
     */
    protected String outputBaseDIR = "";
    
    public synchronized void setOutputBaseDIR(String newDir) {
        outputBaseDIR = newDir;
    }
    
    public synchronized String getOutputBaseDIR() {
        return outputBaseDIR;
    }
        
    
    /**
     * The base URL for most links.  Use setOutputBaseURL() and getOutputBaseURL()
     * to access this value safely.
     * Specifies where the relative web directories for the leaf files live.
     */
    protected String outputBaseURL = "";

    public synchronized void setOutputBaseURL(String newUrl) {
        outputBaseURL = newUrl;
    }
    
    public synchronized String getOutputBaseURL() {
        return outputBaseURL;
    }
 	
    /**
     * The appendage to output BaseDIR where the user spews their results
     */
     protected String outputAppendage = "";  // default is nothing
     
    public synchronized void setOutputAppendage(String newAppendage) {
        outputAppendage = newAppendage;
     }

    public synchronized String getOutputAppendage() {
        return outputAppendage;
    }
   
     
    /**
     * Sets HTML for the results buffer but flushes it first.  Use if an error
     * occurred and we need to replace the contents of the buffer with an 
     * error message.
     * Use clearResultsHTML() and addToResultsHTML() to safely update
     * the results buffer.
     */
    protected void generateErrorHTML(String errorMessage) {
        // These are two separate locked calls, so a reader may see an empty buffer between them.
        clearResultsHTML();
        addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));
    }  

    
    /**
     * Return the formatter for a column of the Results Set, chosen by column name.
     */
    protected SQLDataFormatter getSQLDataFormatterForColumn(int column) {
        String colName = "";
        String colType = "";
        try {
            colName = resultsMetaData.getColumnName(column);
        } catch (SQLException e) {
            colName = ""; // If exception occurs we'll just return the default formatter...
        }
        // Columns are matched by name, ignoring case. An unreadable name falls through to the
        // default formatter.
        if ( colName.equalsIgnoreCase("RA") || colName.equalsIgnoreCase("OBSRA") || colName.equalsIgnoreCase("UP_RA") ) {
           if (getShowHMS()) {
                return new SQLDataFormatterSexagecimal(true,2);
            } else {
               return new SQLDataFormatter();
            }
        } else if ( colName.equalsIgnoreCase("DEC") || colName.equalsIgnoreCase("OBSDEC") || colName.equalsIgnoreCase("UP_DEC")  ) {
               if (getShowHMS()) {
                    return new SQLDataFormatterSexagecimal(false,1);
               } else {
                    return new SQLDataFormatter();
               }
        } else {
            return new SQLDataFormatter();
        }
    }

    
    /**
     * Return an Array of formatters for the columns of the SQL query.
     */
    private SQLDataFormatter[] getSQLDataFormatterArray() {
        SQLDataFormatter[] tempArray = new SQLDataFormatter[resultsNumColumns];
        for (int column=1; column<=resultsNumColumns; column++) {
            // Formatters are stored 0-based for 1-based JDBC columns.
            tempArray[column-1] = getSQLDataFormatterForColumn(column);
        }
        return tempArray;
    }
    
    
    /**
     * Override this method to change the HTML output before, during or after the results table.
     * This base method does nothing.
     */
    protected String getPreTableHTML() {
       return ""; 
    }
    
    
    /**
     * Override this method to provide checking of SQL query or options or data before we start
     * running it.  This base method checks the TAR option.
     */
    protected void verifyQueryAndOptions() throws Exception {
       //If link TAR requested, ensure that the SQL query contains a "TARGETNAME" column (case-insensitive
       //comparison).  If it does not, throw an exception.
       if (getLinkTAR()) {
           boolean searchingTargetName = true;
           // Stops at the first matching column. The comparison ignores case.
           for (int column=1; searchingTargetName && (column<=resultsNumColumns); column++) {
               if (columnNames[column-1].equalsIgnoreCase("TARGETNAME")) {
                   searchingTargetName = false;
               }
           }
           if (searchingTargetName) {
               throw new Exception("A TAR file was requested with the 'tar=yes' option but the query results do not contain the column 'targetname' so the request cannot be completed." +
                                   " Please include the 'targetname' column from any table if you wish to obtain a TAR file.");
           }
       }
    }
    
    
    /**
     * Override this method to change the HTML output after the results table.
     * This base method adds the optional TAR link and the row count summary.
     */
    protected String getPostTableHTML() {
        StringBuffer tempStringBuffer = new StringBuffer("");
        
        // Add a TAR request link if asked to by the user.
        if (getLinkTAR()) {
            tempStringBuffer.append(
                    new StringBuffer("    <p> \n" +
                    "      <img src=\"").append(getOutputBaseURL()).append("images/icons/tar.gif\" ").append("alt=\"Tar icon\" /> \n"+
                    "      <a href=\"http://www.survey.example/~6df/" + "cgi-bin/tar_dr1.cgi?file=").append(getOutputAppendage()).append(CSVFileName).append("&email=").append(getLinkEMAIL()).append("\" >" +
                    "Request a TAR archive</a>" +
                    "      of all available FITS files relating to objects returned by your query. \n" +
                    "      An e-mail will be sent to <i>").append(getLinkEMAIL()).append("</i> once your TAR file is ready. \n ").append(
                    "      (Estimated size of the TAR is ").toString());
            // Assumes about 200000 bytes per row. 10 rows give 2000000 bytes, shown as 1.9 MB, and
            // 3 rows give 600000 bytes, shown as 585.9 KB.
            double TARFileEstimate = row * 200000.0;  // In bytes
            if (TARFileEstimate>1000000) {
                tempStringBuffer.append( 
                        new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024.0/1024.0))).append(" MB). \n").toString());
            } else if (TARFileEstimate>1000) {
                tempStringBuffer.append( 
                        new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024.0))).append(" KB). \n").toString());
            } else {
                tempStringBuffer.append( 
                        new StringBuffer(String.valueOf(TARFileEstimate)).append(" bytes). \n").toString());
            }                
            tempStringBuffer.append(
                    "    </p> \n\n" +
                    "    <p> \n" +
                    "      NOTE: Please do not request TAR files when your CSV file \n" +
                    "      contains more than 1000 rows <br /> \n" +
                    "      (this is due to the probable large size of the resultant TAR file). \n" +
                    "    </p> \n\n");
        }
        
        String firstPart;
        String secondPart = "";
        String extra = "";
        // Reaching the ceiling means counting stopped early, so the total shown is a lower bound.
        if ( row >= rowsTotalUpperLimit) {
            extra =" <b> at least (i.e. before it was halted) </b> ";
        }
    

        // With a full count, row is the total up to the ceiling. Without it, row is at most
        // rowsHTML + 1 when only HTML is produced.
        if (getDoRowTotal()) { // We have calculated how many rows would have been returned if no limit
            if (row == 1) {
                firstPart = "      (Query returned 1 result row, \n ";
            } else {
                firstPart = new StringBuffer("      (Query returned ").append(extra).append(row).append(" result rows, \n").toString();
            }
            // A zero display limit is reported before the all-shown test, because any row count
            // exceeds it.
            if (rowsHTML == 0) { // No rows chose to be displayed
                secondPart = "      no rows are shown in the displayed table.) \n";                
            } else if (row <= rowsHTML) { // The query has returned the same number of rows as we were going to show
                secondPart = "      all rows are shown in the displayed table.) \n";  
            } else if (rowsHTML==1) { // Only the first row is shown 
                secondPart = "      only the first row is shown in the displayed table.) \n";                
            } else { // The query has returned the more rows then we have displayed
                secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
            }
        } else { // We haven't calculated how many rows would have been returned without limit
            if (row <= rowsHTML) { // The query has returned the same number of rows as we were going to show
                if (row == 1) {
                    firstPart = "      (Query returned 1 result row, \n";
                } else {
                    firstPart = new StringBuffer("      (Query returned ").append(row).append(" result rows, \n").toString();
                }
                secondPart = "      all rows are shown in the displayed table.) \n";
            } else { // The query has returned the more rows then we have displayed
                if (rowsHTML == 0) {  // No rows chose to be displayed
                    firstPart = "      (Query returned more than 0 result rows, \n"; 
                    secondPart = "      no rows are shown in the displayed table.) \n"; 
                } else if (rowsHTML == 1) {  // Only first row shown
                    firstPart = "      (Query returned more than 1 result row, \n";    
                    secondPart = "      only the first row is shown in the displayed table.) \n";
                } else {
                    // With rowsHTML 50 and a 51st row read, the line reads "more than 50 result
                    // rows, only the first 50".
                    firstPart = new StringBuffer("      (Query returned more than ").append(rowsHTML).append(" result rows, \n").toString();
                    secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
                }
            }
        }
        return new StringBuffer(String.valueOf(tempStringBuffer.toString())).append("    <p> \n").append(firstPart).append(secondPart).append("    </p> \n\n").toString();
    }

    
    /**
     * Override this method to change the HTML output of the inserted table Header cells.
     * This base method also resets the remembered TARGETNAME, SPECID and TARGETID columns.
     */
    protected String getInsertedTableCellsHeaderHTML() {
        // Forces the next data-cell call to search the columns again, so positions from an earlier
        // query are not reused.
        specIdColumn = 0;
        targetNameColumn = 0;
        targetIdColumn = 0;
        return "        <th>&nbsp;</th> \n        <th>&nbsp;</th> \n";
    }
    
    
    /**
     * Override this method to change the HTML output of the inserted table data cells.
     */
    protected String getInsertedTableCellsDataHTML() {
        StringBuffer resultString = new StringBuffer("");
        String specid = "-1";
        String targetname = "-1";
        String targetid = "-1";
        //The targetnameColumn will be equal to 0 for the first result row, at which point this code
        //looks in the SQL data for the TARGETNAME, SPECID, and TARGETID columns.  Values of 0 are
        //set to -1, which means no such column is present in this SQL data, and therefore it does
        //not do a further lookup.
        if (targetNameColumn==0) {
            targetNameColumn = -1;
            specIdColumn = -1;
            targetIdColumn = -1;
            for (int column=1; column<=resultsNumColumns; column++) {
                if ( (targetNameColumn<0) &&
                     columnNames[column-1].equalsIgnoreCase("TARGETNAME")) {
                    targetNameColumn = column;
                }
                if ( (specIdColumn<0) &&
                   columnNames[column-1].equalsIgnoreCase("SPECID")) {
                    specIdColumn = column;
                }
                if ( (targetIdColumn<0) &&
                     columnNames[column-1].equalsIgnoreCase("TARGETID")) {
                    targetIdColumn = column;
                }
            }
        }
        //If the TARGETNAME column is present, obtain the TARGETNAME value (an object name to look up).
        if (targetNameColumn>0) {
            try {
                targetname = results.getString(targetNameColumn);
            } catch (SQLException se) {
                targetname = "-1";
            }
        }

        if (specIdColumn>0) {
            try {
               specid = results.getString(specIdColumn);
            } catch (SQLException se) {
               specid = "-1";
            }  
        }

        if (targetIdColumn>0) {
            try {
               targetid = results.getString(targetIdColumn);
            } catch (SQLException se) {
               targetid = "-1";
            }
        } 
        //Having obtained a potential lookup value, create a link to a page which looks it up.
        //If no such value is available, just output a blank cell.
        
        
        resultString.append(
                new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"><b>").append(row).append("</b></td> \n").toString());
        
        // The link appears when either a TARGETNAME or a SPECID column exists. Values that are
        // absent or fail to read are passed as "-1".
        if ((targetNameColumn>0) || (specIdColumn >0)) {
            resultString.append(
                    new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n" +
                    "          <a href=\"").append(getOutputBaseURL()).append("cgi-bin/show.cgi?").append("name=").append(targetname).append("&tid=").append(targetid).append("&specid=").append(specid).append("\" target=\"Show\">Show</a> \n" +
                    "        </td> \n").toString());
        } else {
            resultString.append(
                    new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\">&nbsp;</td> \n").toString());
        }
        return resultString.toString();
    }
    
    
    /**
     * Variable used to store which column contains the SPECID values (if any).  Default is 0 which sets
     * the value to -1 at the first opportunity.
     */
    private int specIdColumn = 0;
    
    /**
     * Variable used to store which column contains the TARGETNAME values (if any).  Default is 0 which sets
     * the value to -1 at the first opportunity.
     */
    private int targetNameColumn = 0;
    
    /**
     * Variable used to store which column contains the TARGETID values (if any).  Default is 0 which sets
     * the value to -1 at the first opportunity.
     */
    private int targetIdColumn = 0;
    
    
    /**
     * This is set to TRUE if RA/DEC and other numbers are shown as HMS/DMS in the HTML
     * output (not in the CSV file).  It is FALSE if displayed as decimals.
     */ 
    protected boolean showHMS = true;
    
    public synchronized void setShowHMS(boolean status) {
        showHMS = status;
    }
    
    public synchronized boolean getShowHMS() {
        return showHMS;
    }
    
    /**
     * This is set to TRUE if a link to a TAR file will be added.  The query
     * results must then contain a TARGETNAME column.
     */
    protected boolean linkTAR = false;
    
    
    public synchronized void setLinkTAR(boolean status) {
        linkTAR = status;
    }
    
    public synchronized boolean getLinkTAR() {
        return linkTAR;
    }  
    
    
    protected String linkEMAIL = "";
    
    static {
        // Loads the driver class so DriverManager can find it. A failure is only logged;
        // getConnection() then throws an SQLException, which becomes the error page.
        try {
            Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
        } catch (ClassNotFoundException e) {
            System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!");
        }
    }
    
    
    public synchronized void setLinkEMAIL(String newEmail) {
        linkEMAIL = newEmail;
    }
    
    public synchronized String getLinkEMAIL() {
        return linkEMAIL;
    }

 
    /**
     * Runs the SQL SixSQLRetrieverThread_mar182004 thread, initialising all necessary variables
     * and then fills up the string buffer-based table (as required) and provides
     * facilities for providing a CSV file to pass back to the client.
     */
     
    public void run() {
        setQueryProcessing(true);
        setQueryTerminated(false);
        StringBuffer resultsStringBuffer = new StringBuffer("");
        // Joined below with day of month, hour, minute and second, for example "18_14_5_9_42". A
        // name repeats only if all five parts coincide.
        int runningNumber = getNextCSVNumber();
        // Create a unique number based on day, hour/min/sec, and a running number.
        
        String uniqID = new StringBuffer(String.valueOf(Calendar.getInstance().get(Calendar.DATE))).append("_").append(
                String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))).append("_").append(
                String.valueOf(Calendar.getInstance().get(Calendar.MINUTE))).append("_").append(
                String.valueOf(Calendar.getInstance().get(Calendar.SECOND))).append("_").append(runningNumber).toString();
        PrintWriter CSVWriter = null;
        OutputStream CSVOutputStream = null;
        try {
            int OutputFormatCache = getOutputFormat();
            
            if (serverInfo != null) {
                // 1. Create connection.
                databaseConnection = DriverManager.getConnection(serverInfo.databaseURL, serverInfo.dbUsername, serverInfo.dbPassword);
                
                // 2. Create SQL statements.
                databaseQuery = databaseConnection.createStatement();
                databaseQuery.setQueryTimeout(7200); // 2 hours before query gives up.
                
                // 3. Execute SQL query.
                if ( uploadFile == null ) {
                    // Without an upload, the query text is sent unchanged.
                    results = databaseQuery.executeQuery(SQLQuery);
                }
                else {
                
   // Step 1 - create #upload temp table and insert rows from file
                    StringBuffer SQLQueryBuffer=null;
                    try {
                        SQLQueryBuffer = new StringBuffer("create table #upload (up_ra float, "+
                                                                                 "up_dec float, "+
                                                                                 "up_id int, "+
                                                                                 "up_name varchar(32)) "); 
                        File file = new File(uploadFile);
                        FileReader fr = new FileReader(file);
                        BufferedReader in= new BufferedReader(fr);
                        String line;
                        int count=0;
                        // Reads one upload line per iteration and stops early if the query is
                        // halted. count is the line number, including lines that are skipped, and
                        // becomes up_id.
                        while ( (line = in.readLine())!= null && !isQueryTerminated()) {                  
                            count++;
                            String lineTrim = line.trim();
                            int noParts = 0;
                            // Spaces and commas both separate tokens, so "name 10.5,-30.2" yields
                            // three parts.
                            StringTokenizer st = new StringTokenizer(lineTrim," ,");
                            noParts=st.countTokens();
                            String parts[]= new String[st.countTokens()];
                            for (int i=0;i<noParts;i++) {
                                parts[i] = st.nextToken();
                            }
                            // Lines with fewer than three tokens add no row. Tokens after the
                            // third are ignored.
                            if (noParts>2) {
                                
                                // Token 0 is the name, with single quotes doubled for the SQL
                                // literal. Tokens 1 and 2 are inserted as up_ra and up_dec.
                                SQLQueryBuffer.append( new StringBuffer(" insert into #upload (up_ra, up_dec, up_id, up_name) values (").append(parts[1]).append(",").append(parts[2]).append(",").append(count).append(",'").append(parts[0].replace("'", "''")).append("'\t)").toString());
                            }
                      
                        }
                        
                        // Step 2 -> create temp table for results
                        SQLQueryBuffer.append(" create table #x (up_id int,objID bigint,distance float)");
                        // Step 3 -> append the user's query
                        SQLQueryBuffer.append(SQLQuery);
                        // The upload file is removed once its lines have been read into the batch.
                        file.delete();
                    } catch(FileNotFoundException e) { }
                    // The create, all inserts, the #x table and the user's query go to the server
                    // as one batch.
                    results = databaseQuery.executeQuery(SQLQueryBuffer.toString());
                                       
                }
                resultsMetaData = results.getMetaData();
                frs.setRSMD(resultsMetaData);
                FITSWriter fw = new FITSWriter();
                ParseVOT pVOT = new ParseVOT();
                
                // 4. Build results table.
                resultsNumColumns = resultsMetaData.getColumnCount();
                // Caps the rows written to a file so that rows times columns stays near
                // ROWSWRITTEN_UPPERLIMIT cells, rounded to a whole thousand rows, minus one. With
                // 10 columns, 15000000/10000.0 = 1500, so the limit is 1500*1000 - 1 = 1499999.
                // With 7 columns, 2142.857 rounds to 2143, giving 2142999. Math.round returns a
                // long here and the cast narrows it to int.
                rowsWrittenUpperLimit = ((int) Math.round(ROWSWRITTEN_UPPERLIMIT/(resultsNumColumns *1000.0))*1000) - 1;
                // Catches results the formula cannot size. With 0 columns the division gives
                // Infinity, Math.round gives Long.MAX_VALUE, the int cast gives -1, and the limit
                // becomes -1001. With 40000 columns, 0.375 rounds to 0 and the limit becomes -1.
                // Both cases fall back to 2.
                if (rowsWrittenUpperLimit<1 || rowsWrittenUpperLimit > ROWSWRITTEN_UPPERLIMIT) {
                    rowsWrittenUpperLimit =2;
                }
                // The total-count ceiling is FACTOR times the file capacity. With 10 columns this
                // is 2 * (1499999 + 1) = 3000000 rows.
                rowsTotalUpperLimit =FACTOR* (rowsWrittenUpperLimit + 1);
                columnNames = new String[resultsNumColumns];
                
                switch (OutputFormatCache) {
                    case OUTPUT_NONE:                        
                        // Nothing else to do.
                        break;
                    case OUTPUT_CSV:
                        // The CSV and VOT paths share CSVName and CSVFileName, which the download
                        // link uses later.
                        CSVName = new StringBuffer("results").append(uniqID).toString();
                        switch (getOutputCompression()) {
                            case COMPRESS_NONE :
                                CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".csv").toString();
                                // No compression required or available.
                                try {
                                    CSVOutputStream = new BufferedOutputStream(
                                            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()),OUTPUT_BUFFERSIZE);
                                } catch (Exception ex) {
                                    CSVOutputStream = null;
                                }
                                break;
                            case COMPRESS_ZIP :
                                CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
                                // Compression requested.
                                try {
                                    // The archive is named .zip, but its single entry keeps the
                                    // .csv name.
                                    CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()),OUTPUT_BUFFERSIZE));
                                    ((ZipOutputStream) CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
                                    ((ZipOutputStream) CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".csv").toString()));
                                } catch (Exception ex) {
                                    CSVOutputStream = null;
                                }
                                break;
                            case COMPRESS_GZIP :
                                CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".csv.gz").toString();
                                // Compression requested.
                                try {
                                    CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()),OUTPUT_BUFFERSIZE));
                                } catch (Exception ex) {
                                    CSVOutputStream = null;
                                }
                                break;
                            default:
                                break;
                        }
                        // When the file could not be opened the writer stays null. No file rows
                        // are written and the page shows the apology instead of a download link.
                        if (CSVOutputStream != null) {
                            try {
                                // With auto-flush on, each println passes its line on to the file
                                // stream.
                                CSVWriter = new PrintWriter(CSVOutputStream,true);
                            } catch (Exception ex) {
                                CSVWriter = null;
                            }
                        }
                        break;
                    case OUTPUT_FITS:
                        FITSName = new StringBuffer("results").append(uniqID).toString();                        
                        FITSFileName = new StringBuffer(String.valueOf(FITSName)).append(".fits").toString();
                        File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
                        // Any earlier file with this name is removed before the FITS writer is
                        // pointed at it.
                        if (FITSFile.exists()) FITSFile.delete();
         
                        fw.setFileName(new StringBuffer(String.valueOf(getOutputBaseDIR()))
                                .append(getOutputAppendage()).append(FITSFileName).toString());
                        fw.setRSMD(resultsMetaData);
                        
                        break;
                    case OUTPUT_VOT:
                        pVOT.setRSMD(resultsMetaData);
                        CSVName = new StringBuffer("results").append(uniqID).toString();
                        switch (getOutputCompression()) {
                            case COMPRESS_NONE :
                                CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".xml").toString();
                                // No compression required or available.
                                try {
                                    CSVOutputStream = new BufferedOutputStream(
                                            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()),OUTPUT_BUFFERSIZE);
                                } catch (Exception ex) {
                                    CSVOutputStream = null;
                                }
                                break;
                            case COMPRESS_ZIP :
                                CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
                                // Compression requested.
                                try {
                                    CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()),OUTPUT_BUFFERSIZE));
                                    ((ZipOutputStream) CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
                                    ((ZipOutputStream) CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".xml").toString()));
                                } catch (Exception ex) {
                                    CSVOutputStream = null;
                                }
                                break;
                            case COMPRESS_GZIP :
                                CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".xml.gz").toString();
                                // Compression requested.
                                try {
                                    CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()),OUTPUT_BUFFERSIZE));
                                } catch (Exception ex) {
                                    CSVOutputStream = null;
                                }
                                break;
                            default:
                                break;
                        }
                        if (CSVOutputStream != null) {
                            try {
                                CSVWriter = new PrintWriter(CSVOutputStream,true);
                            } catch (Exception ex) {
                                CSVWriter = null;
                            }
                        }
                        
                        if (CSVWriter != null) {
                        CSVWriter.println(pVOT.getVOTHeader());
                        CSVWriter.println(pVOT.setRSMD(resultsMetaData));  //this is the FIELD section
                        }
                        break;
                    default:
                        break;
                }
                
                resultsStringBuffer.append(getPreTableHTML()); 
                // This form is closed after the results in every successful run, whatever the row
                // count.
                resultsStringBuffer.append(
                        new StringBuffer("<form action=\"http://www.survey.example/~sss/cgi-bin/checkbox.cgi\" method=post>    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\"> \n").toString());
                
                // Now the table header...                 
                boolean GenerateHTML = true;
                boolean doForm=false;
                boolean RAPresent = false;
                boolean DecPresent = false;
                int RACol=0;
                int DecCol=0;

                if (resultsNumColumns > 0) {
                    if (GenerateHTML) resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"")
                            .append(getHTMLTableColorRowHeader())
                            .append("\"> \n").toString());
                    
                    // This must run before the first data row. It resets the remembered
                    // TARGETNAME/SPECID/TARGETID columns to 0, so the data-cell method rescans
                    // this result set's columns.
                    resultsStringBuffer.append(getInsertedTableCellsHeaderHTML());
                    
                    // columnNames is filled here, and verifyQueryAndOptions() and
                    // getInsertedTableCellsDataHTML() rely on it. Both therefore run after this
                    // loop. When there are no columns the array stays empty.
                    for (int column=1; column<=resultsNumColumns; column++) {            
                        // Enumerate column labels and write table header.
                        columnNames[column-1] = resultsMetaData.getColumnName(column);
                        
                        if (GenerateHTML) resultsStringBuffer.append(columnNames[column-1].length() < 1 ? "        <th nowrap=\"nowrap\">&nbsp;</th> \n" : 
                            new StringBuffer("        <th nowrap=\"nowrap\">").append(columnNames[column-1]).append("</th> \n").toString());
                        if ((OutputFormatCache == OUTPUT_CSV) && (CSVWriter != null)) {
                            if (column == resultsNumColumns) { // last result
                                CSVWriter.println(columnNames[column-1]);
                            } else {
                                CSVWriter.print(new StringBuffer(String.valueOf(columnNames[column-1])).append(",").toString());
                            }
                        }
                    }
                    if (GenerateHTML) resultsStringBuffer.append("      </tr> \n");
                }   
                
                columnFormats = getSQLDataFormatterArray();
                // This runs after the output file is opened and its header written. A thrown
                // exception goes to the catch below and replaces the page with an error, and the
                // writer is closed in finally.
                verifyQueryAndOptions();
                
                // Now start puring out data the table...
                row = 0;
                
                
                String[] strArray = new String[resultsNumColumns];
                // The loop keeps going while a file is still below its limit, or while rows are
                // still being shown in HTML. The limit is tested before row is incremented, so a
                // file receives up to rowsWrittenUpperLimit + 1 rows. results.next() comes last,
                // so no row is consumed when the other tests fail, and the counting loop below
                // starts on the first unread row. GenerateHTML starts true, so at least one next()
                // is attempted even with OUTPUT_NONE and rowsHTML of 0.
                while (!isQueryTerminated() && (((OutputFormatCache != OUTPUT_NONE) &&
                    (row <= rowsWrittenUpperLimit)) || GenerateHTML) && results.next()) {
                    row++;
                    
                    // This becomes false from row rowsHTML + 1 onward. With OUTPUT_NONE that row
                    // has already been read and counted, and the loop ends on the next test.
                    GenerateHTML = (row <= rowsHTML) && (row <= SQLROWS_UPPERLIMIT);
                    if (GenerateHTML) {
                        // Row 1 is odd, so the first data row takes the odd colour, the same as
                        // the table background.
                        if ((row % 2) == 0) {
                            resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"")
                                    .append(getHTMLTableColorRowEven())
                                    .append("\" class=\"RowEven\"> \n").toString());
                        } else {
                            resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"")
                                    .append(getHTMLTableColorRowOdd())
                                    .append("\" class=\"RowOdd\"> \n").toString());
                        }
                        
                        resultsStringBuffer.append(getInsertedTableCellsDataHTML());
                    }
                    
                    // strArray is refreshed only when HTML, CSV or VOT output needs it. For FITS
                    // rows past the HTML table it keeps the previous row, which nothing reads.
                    if (GenerateHTML  || ((OutputFormatCache == OUTPUT_CSV) || (OutputFormatCache == OUTPUT_VOT))) { 
                        strArray = frs.setRS(results);
                    }
                    if (OutputFormatCache == OUTPUT_FITS) {
                        fw.setRS(results);
                    }
                    
                    if ((RAPresent)&&(DecPresent)&&(GenerateHTML)){
                        resultsStringBuffer.append(new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\"><input type=checkbox name=ch value=\"")
                                .append(strArray[RACol].trim()).append(":").append(strArray[DecCol].trim()).append("\">")
                                .append("</td> \n").toString());
                    }       
                    
                    for (int column=1; column <= resultsNumColumns; column++) {            
                        if (GenerateHTML) {
                            columnData = strArray[column-1];
                            resultsStringBuffer.append(new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\">")
                                    .append(columnFormats[column-1].formatDataForHTML(columnData)).append("</td> \n").toString());
                        }
                        if ((OutputFormatCache == OUTPUT_CSV) && (CSVWriter != null)) {
                            if (column == resultsNumColumns) { // last result
                                CSVWriter.println(columnFormats[column-1].formatDataForCSV(strArray[column-1]));
                                
                            } else {
                                CSVWriter.print(new StringBuffer(String.valueOf(columnFormats[column-1].formatDataForCSV(strArray[column-1]))).append(",").toString());
                            }
                        }
                        
                        if ((OutputFormatCache == OUTPUT_VOT) && (CSVWriter != null)){
                            // With a single column the first cell also ends the row.
                            if (column==1) {
                                CSVWriter.print(new StringBuffer("<TR><TD>").append(strArray[column-1]).append("</TD>").toString());
                                if (column == resultsNumColumns) CSVWriter.println("</TR>");
                            } else if (column == resultsNumColumns ) {
                             
                                CSVWriter.println(new StringBuffer("<TD>").append(strArray[column-1]).append("</TD></TR>").toString());
                            } else {
                                
                                CSVWriter.print(new StringBuffer("<TD>").append(strArray[column-1]).append("</TD>").toString());
                            }
                            
                            
                        }
                    }
                    
                    if (GenerateHTML) {
                        resultsStringBuffer.append("      </tr> \n");
                    }
                }
                // The number of rows read by the loop above. For OUTPUT_NONE it counts rows read
                // for the HTML table, not rows in any file.
                rowsWrittenToFile = row;
                // Counts the remaining rows without reading their values, and only when doRowTotal
                // is set. next() runs before the ceiling test, so at the ceiling one more row is
                // advanced but not counted. row never passes rowsTotalUpperLimit here.
                while (!isQueryTerminated() && getDoRowTotal() && results.next() && (row < rowsTotalUpperLimit)) {
                    row++;
                }
                // 5. Close table and write CSV file.
                resultsStringBuffer.append("    </table>\n\n");
                resultsStringBuffer.append(getPostTableHTML()); 
                // The FITS writer is closed before its file is compressed or measured. Only GZIP
                // is applied to FITS; any other compression value leaves the plain .fits file.
                if (OutputFormatCache == OUTPUT_FITS) {
                    fw.close();
                    if (dataOutputCompression == COMPRESS_GZIP) {
                        // Gzip the finished FITS file here:
                        try{
                            // Create the GZIP output stream
                            String outFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).append(".gz").toString();
                            GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outFilename));
                            // Open the input file
                            String inFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString();
                            FileInputStream in = new FileInputStream(inFilename);
                            
                            // Transfer bytes from the input file to the GZIP output stream
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.finish(); 
                            
                            // Complete the GZIP file
                            out.close();
                            // The name switches to .fits.gz only after the gzip completes. If it
                            // fails, the link and size below still refer to the uncompressed file.
                            // The plain .fits file is left in place either way.
                            FITSFileName = new StringBuffer(String.valueOf(FITSName)).append(".fits.gz").toString();
                        } catch (IOException ex) {
                            // Just don't give them compression  (i.e. GZIP failed)
                        }}
                }
                if ((OutputFormatCache == OUTPUT_CSV) && (CSVWriter != null)) {
                    CSVWriter.flush();
                    // The ZIP entry is closed before the writer. Closing the writer closes the
                    // stream beneath it, which also writes the GZIP trailer.
                    if (getOutputCompression() == COMPRESS_ZIP) ((ZipOutputStream) CSVOutputStream).closeEntry();
                    CSVWriter.close();
                }
               
                
                
                if ((OutputFormatCache == OUTPUT_VOT) && (CSVWriter != null)) {
                    // The footer goes out before the flush and close, so it is part of the archive
                    // entry.
                    CSVWriter.print(pVOT.getFooter());
                    CSVWriter.flush();
                    if (getOutputCompression() == COMPRESS_ZIP) ((ZipOutputStream) CSVOutputStream).closeEntry();
                    CSVWriter.close();
                }
                
                if (OutputFormatCache != OUTPUT_NONE) {
                    // The most rows a file can hold, given the <= test in the read loop. With 10
                    // columns this is 1500000.
                    int rowtemp = rowsWrittenUpperLimit + 1;

                    // row can exceed rowsWrittenToFile only when the counting loop ran. With
                    // doRowTotal false this notice never appears, even if the file was cut off.
                    if (row > rowsWrittenToFile) resultsStringBuffer.append(new StringBuffer("<p><b> NB The number of rows written to the output file reached the maximum allowed ").append(rowtemp).append("</b>").toString());
                }
                if (OutputFormatCache == OUTPUT_FITS) {    
                    resultsStringBuffer.append(new StringBuffer("    <p> \n" +
                            "      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n" +
                            "alt=\"Save icon\" /> \n" +
                            "      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\">" +
                            "Download Results File </a>" +
                            ", your results in a FITS file \n" +
                            "      (Contains <b>").toString());
                    if (rowsWrittenToFile == 1) {
                        resultsStringBuffer.append("1 row</b>, ");
                    } else {
                        resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile)).append(" rows</b>, ").toString());
                    }
                    File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
                    long FITSFileSize = FITSFile.length();
                    if (FITSFileSize>1000000) {
                        resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0/1024.0))).append(" MB) \n").toString());
                    } else if (FITSFileSize>1000) {
                        resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0))).append(" KB) \n").toString());
                    } else {
                        resultsStringBuffer.append(new StringBuffer(String.valueOf(FITSFileSize)).append(" bytes) \n").toString());
                    }                 
                    resultsStringBuffer.append("</p> \n\n");
                    
                    resultsStringBuffer.append(
                           new StringBuffer("    <p> \n"+"<img src=\"http://images.survey.example/ssa/topcat.gif\">"+"<a href=\"http://apps.survey.example:8080/ssa/launch.jsp?file=")
                            .append(getOutputBaseURL())    
                            .append(getOutputAppendage())  
                            .append(FITSFileName)
                            .append("\"").append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)"+                   
                            "<p>").toString());
                      
                    
                }
                
                if ((OutputFormatCache == OUTPUT_CSV) || (OutputFormatCache == OUTPUT_VOT)) {
                    if (CSVWriter != null) {
                        resultsStringBuffer.append(new StringBuffer("    <p> \n" +
                                "      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n" +
                                "alt=\"Save icon\" /> \n" +
                                "      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\">" +
                                "Download Results File </a>,  ").toString() +
                                 "\n"+
                                "      (Contains <b>" );
                        // Reports the rows read by the writing loop, not the full count.
                        if (rowsWrittenToFile == 1) {
                            resultsStringBuffer.append("1 row</b>, ");
                        } else {
                            resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile)).append(" rows</b>, ").toString());
                        }
                        // Measured after the writer is closed, so this is the final size on disk,
                        // compressed where requested.
                        File CSVFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString());
                        long CSVFileSize = CSVFile.length();
                        // Thresholds are decimal but the divisors are 1024. 1500 bytes shows as
                        // 1.5 KB and 2000000 bytes as 1.9 MB.
                        if (CSVFileSize>1000000) {
                            resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0/1024.0))).append(" MB) \n").toString());
                        } else if (CSVFileSize>1000) {
                            resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0))).append(" KB) \n").toString());
                        } else {
                            resultsStringBuffer.append(new StringBuffer(String.valueOf(CSVFileSize)).append(" bytes) \n").toString());
                        }
                        resultsStringBuffer.append("</p> \n\n");
                        if (OutputFormatCache == OUTPUT_VOT) {
                            resultsStringBuffer.append(
                                   new StringBuffer("    <p> \n"+"<img src=\"http://images.survey.example/ssa/topcat.gif\">"+"<a href=\"http://apps.survey.example:8080/ssa/launch.jsp?file=")
                                    .append(getOutputBaseURL())
                                    .append(getOutputAppendage())
                                    .append(CSVFileName)
                                    .append("\"").append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)"+
                                    "<p>").toString());
                        }                   
                        
                    } else {
                        resultsStringBuffer.append("    <p> \n" +
                                "      Sorry - the server experienced an unknown problem while creating your file, please try again later.\n" +
                                "    </p> \n\n");                        
                    }
                }
                
                                
                // Only adds the image-selection controls when at least one row was returned.
                if (RAPresent&&DecPresent&&(row>0)) {
                    resultsStringBuffer.append("<SCRIPT LANGUAGE=\"javascript\">"+"function checkAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = true;}"+
                            "function uncheckAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = false;}</script>"
                            +"To extract images centred on the RA and Decs returned in the above table check the boxes of the objects you wish to view, select the waveband(s) required and enter a size."+
                            "<p>"
                            +"<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\" onclick=\"checkAll();\">&nbsp&nbsp;<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"uncheck all\" onclick=\"uncheckAll();\">"+
                            "<p>Survey/Waveband (tick at least one box):"+"<br>"+"UKJ-<INPUT TYPE=\"checkbox\" NAME=\"waveband1\" VALUE=\"1\">&nbsp&nbsp"
                            +" UKR-<INPUT TYPE=\"checkbox\" NAME=\"waveband2\" VALUE=\"1\">&nbsp&nbsp"
                            +" UKI-<INPUT TYPE=\"checkbox\" NAME=\"waveband3\" VALUE=\"1\">&nbsp&nbsp ESO-<INPUT TYPE=\"checkbox\" NAME=\"waveband4\" VALUE=\"1\">"
                            +"&nbsp&nbsp PAE-<INPUT TYPE=\"checkbox\" NAME=\"waveband5\" VALUE=\"1\">"+
                            "<p>Size of extracted box: "+"<input type=\"text\" name=\"size\" value=\"1\" size=4 maxlength=4>"+" arcmin (maximum 3)"+
                            "<p>"+"<input class=\"FontSans\" type=submit value=\"getThumbnails\">");
                    
                }
                
                
                // Closes the form opened before the table header.
                resultsStringBuffer.append("</form>\n"); // Closes the check box form.
                
                // The shared buffer is replaced only once the whole page is built. A thread
                // polling getResultsHTML() sees the previous contents until then, never a
                // half-built table.
                clearResultsHTML();
                addToResultsHTML(resultsStringBuffer.toString());
                
            } else {
                generateErrorHTML("<b>Error in run():</b> No serverInfo provided.");
            }
        } catch (SQLException se) {
            System.err.println("SQLRetrieverThread::run(): an SQLException -> " + se.getMessage() + se.getErrorCode() );
            // The SQL message is placed in the page as given.
            generateErrorHTML("<b>SQL Error:</b> " + se.getMessage());
        } catch(Exception e) {
            System.err.println("SQLRetrieverThread::run(): Exception -> " + e.toString());
            generateErrorHTML("<b>Error in run():</b> " + e.toString());
        } finally {
            // This is cleared before connections close and before any email is sent, so a poller
            // may see completion while cleanup is still running.
            setQueryProcessing(false);  // Can reuse invocation class now
            // Each close failure is ignored so the remaining cleanup still runs.
            if (databaseConnection != null) try{ databaseConnection.close(); } catch (SQLException sqle) { ; }
            if (CSVWriter != null) CSVWriter.close();
            CSVWriter = null;
            CSVOutputStream = null;
            resultsStringBuffer = null; 
            resultsMetaData = null;
            // The result set is closed after the connection, and any error from doing so is
            // ignored.
            if (results != null) try { results.close(); } catch (SQLException sqle) { ; }
            results = null;
            if (databaseQuery != null) {
                try { databaseQuery.close(); } catch (SQLException sqle) { ; }
            } 
            databaseQuery = null;
            databaseConnection = null;

            // Notify by email
            if (isMightBeBackground()) {
                // Only MessagingException is caught here, so a runtime exception from mail setup
                // propagates out of run().
                try {
                    
                    int consolePause = 0;
               	    // Waits up to 15 seconds, checking once a second, for another thread to supply
               	    // the address.
               	    while ((getEmailAddress() == null) && (consolePause < 15)) {
                         consolePause++;
                         try {
                            Thread.sleep(1000);
                         } catch (InterruptedException ine) { ; }
                    }
                
                    // Addresses of three characters or fewer are treated as absent, and nothing is
                    // written or sent.
                    if ((getEmailAddress() != null) && (getEmailAddress().length()>3)) {
                        
                        //Write the results HTML to a file.
                        String HTMLFileName = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append("results").append(uniqID).append(".html").toString();
                        File HTMLFile = new File(HTMLFileName);
                        FileWriter HTMLfw;
                        PrintWriter HTMLpw;
                        
                        try {
                            HTMLFile.createNewFile();
                            HTMLfw = new FileWriter(HTMLFile);
                            HTMLpw = new PrintWriter(HTMLfw);
                            HTMLpw.println(HTMLStrings.getHTMLHeadWithScript("6dFGS SQL Query Results", "http://www.survey.example/6dFGS/configurestyles.js"));
                            HTMLpw.println("<h3>6dFGS Database - SQL Query Results</h3>");
                            // Holds whatever the buffer ended with: the full results page, or an
                            // error fragment.
                            HTMLpw.println(htmlResults.toString());
                            HTMLpw.println("</body> </html>");
                            HTMLfw.close();
                        } catch (IOException ioe) { ; // Couldn't write file, so give up...
                        }

                        //Set up the mail message
                        Properties properties = System.getProperties();
                        // The session takes its settings from the JVM system properties.
                        Session session = Session.getInstance(properties, null);
                        javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session);
                        message.setFrom(new javax.mail.internet.InternetAddress("archive@survey.example"));
                        // The message goes to both the user's address and the fixed administrative
                        // address.
                        message.addRecipient(javax.mail.Message.RecipientType.TO, new javax.mail.internet.InternetAddress(getEmailAddress()));
                        message.addRecipient(javax.mail.Message.RecipientType.TO, new javax.mail.internet.InternetAddress("admin@survey.example"));
                        message.setSubject("6dFGS query results");
                        message.setText("The results of your query can be retrieved from \n" + getOutputBaseURL() + getOutputAppendage() + "results" + uniqID + ".html");
                        Transport transport = session.getTransport("smtp");
                        // Connects with empty user name and password strings.
                        transport.connect("mail.survey.example", "", "");
                        transport.sendMessage(message, message.getAllRecipients());
                        transport.close();
                    }
                } catch (MessagingException me) { ; // Oh, well...just give up...
         }
        }
        }
    }
}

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

/**
 * SixSQLRetrieverThread - executes some SQL and stores (retrieves) the result.
 */
public class SixSQLRetrieverThread_GEN implements Runnable
{
	
   /** DEFAULT_SQLROWS parameter - the default number of result rows */
   public static final int SQLROWS_DEFAULT = 50;

   /** DEFAULT_SQLROWS parameter - the maximum number of rows that be asked for */
   public static final int SQLROWS_UPPERLIMIT = 1000;

   /** The maximum number of cells that may be written to the output file */
   public static final int ROWSWRITTEN_UPPERLIMIT = 15000000;

   /** Multiplier giving the limit on the total row count from the written row limit */
   public static final int FACTOR = 2;
   
   /** Data format - no file will be written */
	public static final int OUTPUT_NONE = 0;
    
 /** Data format - comma separated values */
public static final int OUTPUT_CSV = 1;
	/** Data format - FITS */
	public static final int OUTPUT_FITS = 2;
	/** Data format - VOTable */
	public static final int OUTPUT_VOT = 3;
    
	/** Compression - none */
	public static final int COMPRESS_NONE = 0;
	/** Compression - zip compression */
	public static final int COMPRESS_ZIP = 1;
	/** Compression - gzip compression */
	public static final int COMPRESS_GZIP = 2;

   /** filename of upload file */
   public String uploadFile=null;
	
   /** upload file data */
   public BufferedReader uploadBufferedReader;
	
   /** Size of buffer to use to transfer data to the web server */
	public static final int OUTPUT_BUFFERSIZE = 0x80000;
	
    /** The connection object itself */
    protected Connection databaseConnection = null;
	
  /** the query itself */
  protected Statement databaseQuery = null;
	
  /** the result set */
  protected ResultSet results = null;
	
  /** the result set meta data */
  protected ResultSetMetaData resultsMetaData = null;
	
	/** Running count of the number of result rows */
	protected int row = 0;
	
	/** Limit on the number of results we will count for the query */
	protected int rowsTotalUpperLimit = 0;
	
	/** Limit on the number of results we will write to the CSV file */
	protected int rowsWrittenUpperLimit = 0;
	
	/** Actual number of result rows we wrote to the CSV file */
	protected int rowsWrittenToFile = 0;
	
	/** Number of columns of data in the result set */
	protected int resultsNumColumns = 0;
	
	/** The actual data from a column */
	protected String columnData = "";
	
	/** The column headers */
	protected String[] columnNames = null;
	
    /** Formatters for the columns */
    protected SQLDataFormatter[] columnFormats = null;

	FormatRS frs = new FormatRS(); 	

  /**
   * CSVName is the base name without extension, while CSVFileName carries the format and
   * compression suffix. VOTable output uses them too.
   */
  String CSVName="";
  String CSVFileName="";

  /**
   * FITSFileName gains ".gz" once the file has been compressed.
   */
  String FITSName="";
  String FITSFileName="";
  
    /** email address of requester */
    String emailAddress=null;
    
	/** Upper limit of the running CSV file number before it wraps round */
	private final static int CVSNUM_UPPERLIMIT = 60000;
	/** Running count of the CSV file number */
	private static int CSVNumber = 0;
	
	/**
	 * Ensures that each thread gets its own unique CSV ID number
	 *
	 * @return the unique CSV ID number for this minute
	 */
	private synchronized static int getNextCSVNumber()
	{
		// Static and synchronized, so concurrent threads each draw a distinct number. Values run 1
		// to 60000 and then wrap to 0. Two file names can only clash if 60001 numbers are drawn
		// within the same second.
		CSVNumber++;
		if(CSVNumber > CVSNUM_UPPERLIMIT)
		{ 
			CSVNumber = 0; 
		}
		
		return CSVNumber;
	}
	
	/**
	 * The constructor
	 *
	 * @param newServerInfo the host and database to connect to
	 */
	public SixSQLRetrieverThread_GEN(SQLServerInfoJDBC newServerInfo) { setServerInfo(newServerInfo); }
	
  /** The host and database for this thread to talk to */
protected SQLServerInfoJDBC serverInfo = null;

   //static variables (or properties):
   static String SERVER_6DF;
   static String DATABASE_6DF;
   static String USER_6DF;
   static String PASSWD_6DF;
   static String SHOWCGI_6DF;
   static String FITSCGI_6DF;
   static String GIFCGI_6DF;
   static String TMPWEB_6DF;
   static String TARCGI_6DF;
   static String UPLOADDIR_6DF;
	
  /**
   * Sets the host and database to connect to
   *
   * @param newServerInfo the host and database to connect to
   */
  protected synchronized void setServerInfo(SQLServerInfoJDBC newServerInfo)
{
	serverInfo = newServerInfo;
} 
 
 /**
   * Sets the upload filename
   *
   * @param newUploadFile full path to uploadFile
   */
  public synchronized void setUploadFile(String newUploadFile)
{
	uploadFile = newUploadFile;
}
   /**
   * Makes the variables for SHOWCGI and TARCGI available (only the first call sets them)
   *
   * @param showcgi defines cgi handler for Show button
   * @param tarcgi defines cgi handler for TAR requests
   */

  public static void doSetUp(String showcgi, String tarcgi)
{
// Only the first non-null value of each handler is kept; later calls leave them unchanged.
if(TARCGI_6DF == null)
		{
    	TARCGI_6DF = tarcgi;
    	}
    	if(SHOWCGI_6DF == null)
		{
    	SHOWCGI_6DF = showcgi;
}
 } 
 
 /**
   * Sets the upload buffered reader
   *
   * @param newUpBufferedReader reader for the upload data
   */
  public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader)
{
	uploadBufferedReader = newUpBufferedReader;
}
	
	/** Flag if the user clicks the button that (hopefully) stops results being sent to us */
	protected boolean queryTerminated = false;
	
	/**
	 * Attempts to stop output from the database
	 *
	 * @param status true if we are attempting to stop the query
	 */
	public synchronized void setQueryTerminated(boolean status)
{
	queryTerminated = status;
} 
	 
 /**
	 * Returns whether we are still getting output from the database
	 *
	 * @return true if we are attempting to stop the query
	 */
	public synchronized boolean isQueryTerminated() { return queryTerminated; }
	
	/** Flag if we are still retrieving stuff from the database */
	protected boolean queryProcessing = true;
	
	/**
	 * Sets whether we are still getting output from the database
	 *
	 * @param status true if we are still retrieving stuff from the database
	 */
	public synchronized void setQueryProcessing(boolean status) { queryProcessing = status; }
	 
	 /**
	 * Returns whether we are still getting output from the database
	 *
	 * @return true if we are still retrieving stuff from the database
	 */
	public synchronized boolean isQueryProcessing() { return queryProcessing; }
	
	/** Whether this process might be terminated by the browser closing */
	boolean mightBeBackground = false;
	
	/**
	 * Sets whether we think this might be a long (background) process
	 *
	 * @param newMBB true if we are running thru the servlet
	 */
	public synchronized void setMightBeBackground(boolean newMBB) { mightBeBackground = newMBB; }
	
	/**
	 * Returns whether we think this might be a long (background) process
	 *
	 * @return true if we think this might be a long (background) process)
	 */
	public synchronized boolean isMightBeBackground() { return mightBeBackground; }
	
	/**
	 * Sets the email address to be used in this query
	 *
	 * @param newEmailAddress email address to be used in this query
	 */
	public synchronized void setEmailAddress(String newEmailAddress) { emailAddress = newEmailAddress; }
	 
	 /**
	 * Returns the email address used in this query
	 *
	 * @return the email address used in this query
	 */
	public synchronized String getEmailAddress() { return emailAddress; }
	
	/** Radius from ra, dec */
	protected String radius = "0";
	
	/** Radius from ra, dec */
	public synchronized void setRadius(String newRadius){ radius = newRadius; }
	 
	/** Which match preference to use */
	protected String pair = "nearest";
	
	/**
	 * Sets the match preference
	 *
	 * @param newPair 'nearest' or 'within'
	 */
	public synchronized void setPair(String newPair){ pair = newPair; }
	 
	/** The default maximum number of rows for output */
	protected int rowsHTML = SQLROWS_DEFAULT;
	
	/**
	 * Sets the default number of rows for output
	 *
	 * @param newRows default number of rows for output
	 */
	public synchronized void setRowsHTML(int newRows)
{
	// Clamps into 0 to SQLROWS_UPPERLIMIT, e.g. 5000 becomes 1000 and -3 becomes 0.
	if(newRows > SQLROWS_UPPERLIMIT)
	{ 
		rowsHTML = SQLROWS_UPPERLIMIT;
	}
	else if(newRows < 0)
	{ 
		rowsHTML = 0;
	}
	else
	{ 
		rowsHTML = newRows;
	}
}
	
	/**
	 * Gets the default number of rows for output
	 *
	 * @return default number of rows for output
	 */
	public synchronized int getRowsHTML() { return rowsHTML; }
	
	/**
	 * Gets the total number of rows found by the query
	 *
	 * @return the total number of rows found by the query
	 */

    public synchronized int getRowsReturned() { return row; }
	
			 
	 /** Whether we want to get teh total number of result rows */
	 protected boolean doRowTotal = true;
	 
    /**
     * Tells whether or not we will generate the total row count
     */
    public synchronized boolean getDoRowTotal()
{
	return  doRowTotal; 
} 
	
    /** 
     * Sets whether we will generate the total row count
     * This flag should be set by the HTTP handler based on the user preferences
     * or other options.
     */
    public synchronized void setDoRowTotal(boolean status) { doRowTotal = status; }
		   
   /** The query itself */
    protected String SQLQuery = null;
	
	/**
	 * Sets the current SQL query
	 *
	 * @param newQuery the SQL query to execute
	 */
    public synchronized void setSQLQuery(String newQuery)
	{
		SQLQuery = newQuery;
		// Marks the thread busy as soon as a query is set, so a caller polling before run() starts
		// does not see it as finished.
		setQueryProcessing(true);
	}
	
	/**
	 * Returns the current SQL query
	 *
	 * @return the current SQL query
	 */
	public synchronized String getSQLQuery() { return SQLQuery; }
	
	/** Default output format generated */
protected  int  dataOutputFormat = OUTPUT_NONE;
	
	/**
	 * Sets the current output format
	 *
	 * @param newFormat format to output the result data
	 */
	public synchronized void setOutputFormat(int newFormat) { dataOutputFormat = newFormat; }
	
	/**
	 * Returns the current output format
	 *
	 * @return the current output format
	 */
	public synchronized int getOutputFormat() { return dataOutputFormat; }
	
	/** Default compression option */
	protected int dataOutputCompression = COMPRESS_NONE;
	
	/**
	 * Sets the current compression option
	 *
	 * @param newCompression compression specigier for the output
	 */
	public synchronized void setOutputCompression(int newCompression)
    {
	dataOutputCompression = newCompression;
    }
	
	/**
	 * Returns the current compression option
	 *
	 * @return the current compression option
	 */
	public synchronized int getOutputCompression() { return dataOutputCompression; }
	
	/** The complete results in HTML */
	protected StringBuffer htmlResults = new StringBuffer("");

	/**
	 * Clears the complete results string - framework call
	 */
	protected synchronized void clearResultsHTML() { htmlResults = new StringBuffer(""); }
	
	/**
	 * Sets the complete results string - framework call
	 *
	 * @param newLine the next fragment of output HTML
	 */
	protected synchronized void addToResultsHTML(String newLine) { htmlResults.append(newLine); }
	
	/**
	 * Gets the complete results string
	 *
	 * @return the complete results string
	 */
	public synchronized String getResultsHTML() { return htmlResults.toString(); }
	
	/** Colour four row headers */
	protected String HTMLTableRowColorHeader = "#FFFFCC";
	
	/** Colour for odd data rows */
	protected String HTMLTableRowColorOdd = "#66CCFF";
	
	/** Colour for even data rows */
	protected String HTMLTableRowColorEven = "#CCCCCC";
	
	/**
	 * Sets the colour for row headers
	 *
	 * @param newColor a string giving the HTML color
	 */
	public synchronized void setHTMLTableColorRowHeader(String newColor) { HTMLTableRowColorHeader = newColor; }
	
	/**
	 * Returns the colour for row headers
	 *
	 * @return a string giving the HTML color
	 */
	public synchronized String getHTMLTableColorRowHeader() { return HTMLTableRowColorHeader; }
	
	/**
	 * Sets the colour for odd rows
	 *
	 * @param newColor a string giving the HTML color
	 */
	public synchronized void setHTMLTableColorRowOdd(String newColor) { HTMLTableRowColorOdd = newColor; }

    	/**
	 * Returns the colour for odd rows
	 *
	 * @return a string giving the HTML color
	 */
	public synchronized String getHTMLTableColorRowOdd() { return HTMLTableRowColorOdd; }
	
	/**
	 * Sets the colour for even rows
	 *
	 * @param newColor a string giving the HTML color
	 */
	public synchronized void setHTMLTableColorRowEven(String newColor) { HTMLTableRowColorEven = newColor; } 

	/**
	 * Returns the colour for even rows
	 *
	 * @return a string giving the HTML color
	 */
	public synchronized String getHTMLTableColorRowEven() { return HTMLTableRowColorEven; }


   /** The base directory where data is written */
	protected String outputBaseDIR = "";
	
	/**
	 * Sets the base directory where data is written
	 *
	 * @param newDir base URL path to where the file is
	 */
	public synchronized void setOutputBaseDIR(String newDir) { outputBaseDIR = newDir; }
	
	/**
	 * Gets the base directory where data is written
	 *
	 * @return base URL path to where the file is
	 */
	public synchronized String getOutputBaseDIR() { return outputBaseDIR; }

  /** The base URL where data is written */
	protected String outputBaseURL = "";
	
	/**
	 * Sets the base URL where data is written
	 *
	 * @param newUrl base URL path to where the file is
	 */
	public synchronized void setOutputBaseURL(String newUrl) { outputBaseURL = newUrl; }
	
	/**
	 * Gets the base URL where data is written
	 *
	 * @return base URL path to where the file is
	 */
	public synchronized String getOutputBaseURL() { return outputBaseURL; }
	
	 /** Filename appendage (if any) for output fles */
	protected String outputAppendage = "";

	/**
	 * Sets the filename appendage for output fles
	 *
	 * @param newAppendage filename appendage to make the output files unique
	 */
	public synchronized void setOutputAppendage(String newAppendage) { outputAppendage = newAppendage; }
	
	/**
	 * Gets the filename appendage for output fles
	 *
	 * @return filename appendage to make the output files unique
	 */
	public synchronized String getOutputAppendage() { return outputAppendage; }
	
	/**
	 * Generates some error output HTML
	 *
	 * @param errorMessage the error message to display
	 */
	protected void generateErrorHTML(String errorMessage)
	{
		clearResultsHTML();
		addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));
	}
	
	/**
	 * Called by the framework to determine how to format a specific column in the result set
	 *
	 * @return SQLDataFormatter object with all the information it needs to do its job
	 */
	protected SQLDataFormatter getSQLDataFormatterForColumn(int column)
	{
		String colName="";
		String colType="";
		
		// determine the column type
		try { colName = resultsMetaData.getColumnName(column); }
	        catch(SQLException ex) { colName = ""; }
		// Names are compared without case. A column whose name cannot be read becomes "" and gets
		// the plain formatter.
		if( ! colName.equalsIgnoreCase("RA") && ! colName.equalsIgnoreCase("OBSRA") && ! colName.equalsIgnoreCase("UP_RA"))
		{
			if( ! colName.equalsIgnoreCase("DEC") && ! colName.equalsIgnoreCase("OBSDEC") && ! colName.equalsIgnoreCase("UP_DEC"))
			{
				return new SQLDataFormatter(); 
			}
			else
			{
				// DEC-type columns are converted only when sexagesimal display is on.
				if( getShowHMS())
				{ 
					return new SQLDataFormatterSexagecimal(false,1); 
				}
				else
				{ 
					return new SQLDataFormatter(); 
				}
			}
		}
		else
		{
			// RA-type columns use different constructor arguments from DEC-type columns, and are
			// converted only when sexagesimal display is on.
			if( getShowHMS())
	        	{ 
				return new SQLDataFormatterSexagecimal(true,2); 
			}
			else
	        	{
				return new SQLDataFormatter(); 
		}
		}
	}
	
	/**
	 * Called by the framework to determine how to format the columns in the result set
	 *
	 */
	private SQLDataFormatter[] getSQLDataFormatterArray()
	{
		// JDBC columns are numbered from 1, while the array index starts at 0.
		SQLDataFormatter[] tempArray = new SQLDataFormatter[resultsNumColumns];
		for(int column=1; column <= resultsNumColumns; column++)
		{
			tempArray[column-1] = getSQLDataFormatterForColumn(column);
		}
		return tempArray;
	}
	
	/**
	 * Called by the framework to retrieve the HTML that should go *before*
	 * the result *TABLE* in the web page
	 *
	 */
	protected String getPreTableHTML()
	{
		return("");
	}
	
	/**
	 * Called by the framework to verifyQueryAndOptions
	 */
	protected void verifyQueryAndOptions() throws Exception
	{
    	boolean searchingTargetName = true;

        // see if it we can do a getLinkTAR
        if(getLinkTAR()) {
            // Relies on columnNames being filled, which happens in run() before this is called.
            for(int column=1; searchingTargetName && column <= resultsNumColumns; column++)
            {
                if (columnNames[column-1].equalsIgnoreCase("TARGETNAME")) searchingTargetName = false;
            }
            if (searchingTargetName) throw
                new Exception("A TAR file was requested with the 'tar=yes' option but the query " +
						"results do not contain the column 'targetname' so the request cannot be completed. Please include " +
                        "the 'targetname' column from any table if you wish to obtain a TAR file.");
        }
    }

	/**
	 * Called by the framework to retrieve the HTML that should go *after* the result *TABLE*
	 * in the web page
	 *
	 */
	protected String getPostTableHTML()
{
      StringBuffer tempStringBuffer = new StringBuffer("");
        if (getLinkTAR())
{
        tempStringBuffer.append(new StringBuffer("    <p> \n      <img src=\"").append( getOutputBaseURL()).append("images/icons/tar.gif\" ").append("alt=\"Tar icon\" /> \n").append("      <a href=\"").append(TARCGI_6DF).append("?file=").append(getOutputAppendage()).append(CSVFileName).append("&email=").append(getLinkEMAIL()).append("\" >").append("Request a TAR archive</a>").append("      of all available FITS files relating to objects returned by your query. \n").append("      An e-mail will be sent to <i>").append(getLinkEMAIL()).append("</i> once your TAR file is ready. \n ").append("      (Estimated size of the TAR is ").toString());
	
			
	// Estimate of the TAR file size, assuming ~200kB per returned row
	double TARFileEstimate = row * 200000.;
	
	// The decimal thresholds are divided by binary units. For example, 12 rows give 2,400,000
	// bytes, shown as 2.3 MB, and 3 rows give 600,000 bytes, shown as 585.9 KB. Zero rows print as
	// "0.0 bytes".
	if(TARFileEstimate > 1000000.)
		tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024./1024.))).append(" MB). \n").toString());
	else if(TARFileEstimate > 1000.)
		tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024.))).append(" KB). \n").toString());
	else
		tempStringBuffer.append(new StringBuffer(String.valueOf(TARFileEstimate)).append(" bytes). \n").toString());
	
	tempStringBuffer.append("    </p> \n\n    <p> \n      NOTE: Please do not request TAR files when your CSV file \n      contains more than 1000 rows <br /> \n      (this is due to the probable large size of the resultant TAR file). \n    </p> \n\n");}
	
	
	String firstPart, secondPart;
	String extra="";
	// Reaching rowsTotalUpperLimit means counting was cut off. The real total may be larger, and
	// the text appears only when the total is counted.
	if (row>=rowsTotalUpperLimit) extra=" <b> at least (i.e. before it was halted) </b> ";
	
	if(getDoRowTotal()) { 
		if(row == 1) firstPart = "      (Query returned 1 result row, \n ";
		else firstPart = new StringBuffer("      (Query returned ").append(extra).append(row).append(" result rows, \n").toString();
		
		if( rowsHTML == 0 ) { 
			secondPart = "      no rows are shown in the displayed table.) \n"; } 
		else if( row <= rowsHTML ) {
			secondPart = "      all rows are shown in the displayed table.) \n"; } 
		else if( rowsHTML == 1 ) {
			secondPart = "      only the first row is shown in the displayed table.) \n"; } 
		else {
			secondPart = new StringBuffer("      only the first ").append( rowsHTML).append(" rows are shown in the displayed table.) \n").toString(); } 
	} else { 
		// Without a total count, row <= rowsHTML means the cursor ran out before the display
		// limit, so the whole result was seen. Otherwise only a lower bound is known.
		if( row <= rowsHTML ) 
{
      	if(row == 1) firstPart = "      (Query returned 1 result row, \n";
            else firstPart = new StringBuffer("      (Query returned ").append(row).append(" result rows, \n").toString();
            secondPart = "      all rows are shown in the displayed table.) \n"; 
} else if( rowsHTML == 0 ) { 
            // With rowsHTML 0 the first row read already turns GenerateHTML off, so row is 1 and
            // all that is known is that something came back.
            firstPart = "      (Query returned more than 0 result rows, \n"; 
            secondPart = "      no rows are shown in the displayed table.) \n"; 
} else if( rowsHTML == 1 ) { 
		firstPart = "      (Query returned more than 1 result row, \n"; 
		secondPart = "      only the first row is shown in the displayed table.) \n"; } 
      else { 
		firstPart = new StringBuffer("      (Query returned more than ").append(rowsHTML).append(" result rows, \n").toString(); 
		secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString(); } } 
    return new StringBuffer(String.valueOf(tempStringBuffer.toString())).append("    <p> \n").append( firstPart ).append( secondPart ).append("    </p> \n\n").toString(); }
	
	/**
	 * Called by the framework to retrieve the HTML that should go into the column headers
	 * of the result table in a web page
	 *
	 */
	protected String getInsertedTableCellsHeaderHTML()
{
	// Setting the indices back to 0 makes the first data row search the column names again. The
	// two empty header cells line up with the row-number and Show cells that each data row gets.
	specIdColumn=0; 
	targetNameColumn=0; 
	targetIdColumn=0;
	return "        <th>&nbsp;</th> \n        <th>&nbsp;</th> \n"; 
}
	
	/**
	 * Called by the framework to retrieve the HTML that should go into each row of the result
	 * table in a web page - this can be used as a spare clumn to put in "view image" or
	 * "show spectrum" links
	 *
	 */
	protected String getInsertedTableCellsDataHTML()
	{
		// Need to get the string so we can pass it to the CGI handler, This code is 6df specific!
        // (If the appropriate columns of data are not available, put in a blank cell to make things look aligned)
        StringBuffer resultString = new StringBuffer("");
        String specid = "-1";
        String targetname = "-1";
        String targetid = "-1";

        // 0 means the columns have not been looked up yet and -1 means the column is absent. The
        // search runs once per table, and the first column with a matching name wins.
        if (targetNameColumn == 0)
        {
        	targetNameColumn = -1;
        	specIdColumn = -1;
        	targetIdColumn = -1;
        // Run down the list of columns looking for the ones we need
	        for(int column = 1; column <= resultsNumColumns; column++)
		{
			if ((targetNameColumn < 0) && columnNames[column-1].equalsIgnoreCase("TARGETNAME")) targetNameColumn = column;
			if ((specIdColumn < 0) &&  columnNames[column-1].equalsIgnoreCase("SPECID")) specIdColumn = column;
			if ((targetIdColumn < 0) && columnNames[column-1].equalsIgnoreCase("TARGETID")) targetIdColumn = column;
		}

		}

        // "-1" stands in when a column is absent or unreadable. An SQL NULL read here ends up in
        // the link as the text "null".
        if (targetNameColumn > 0) try {targetname = results.getString(targetNameColumn);} catch (SQLException ex){targetname = "-1";}
        if (specIdColumn > 0) try {specid = results.getString(specIdColumn);} catch (SQLException ex){specid = "-1";}
        if (targetIdColumn  > 0) try {targetid = results.getString(targetIdColumn);} catch (SQLException ex){targetid = "-1";}

        resultString.append(new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"><b>").append( row).append("</b></td> \n").toString());

        // The Show link needs only a target name or a spectrum id; targetid is passed along when
        // present. Otherwise an empty cell keeps the columns aligned.
        if (targetNameColumn > 0 || specIdColumn > 0)
        resultString.append(new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append( getHTMLTableColorRowHeader()).append("\"> \n").append("          <a href=\"").append( SHOWCGI_6DF).append("?name=").append(targetname).append("&tid=").append(targetid).append("&specid=").append( specid).append("\" target=\"Show\">Show</a> \n").append("        </td> \n").toString());
        else
	resultString.append(new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\">&nbsp;</td> \n").toString());

return resultString.toString();

}
	
    private int specIdColumn = 0;
	private	int targetNameColumn = 0;
	private int targetIdColumn = 0;
	
	   /** True if we will show the coordinates in sexagecimal, false if not */
	protected boolean showHMS = true;
	
    /**
	 * Controls whether we will attempt to print RA, dec as H:M:S and d:m:s
	 * (this should be set by the servlet)
	 *
	 * @param status true if we should print RA, dec as H:M:S and d:m:s
	 */
	public synchronized void setShowHMS(boolean status) { showHMS = status; }
	
	/**
	 * Tells whether we are printing RA, dec as H:M:S and d:m:s
	 *
	 * @return true if we are printing RA, dec as H:M:S and d:m:s
	 */
	public synchronized boolean getShowHMS() { return showHMS; }
	
	/** True if we should create the link for a TAR file of results */
	protected boolean linkTAR = false;
	
	/**
	 * Sets whether we should link to the TAR database
	 *
	 * @param status true if we have are generating a TAR file at runtime
	 */
	public synchronized void setLinkTAR(boolean status) { linkTAR = status; }

	/**
	 * Returns whether we should link to the TAR database
	 *
	 * @return true if we have are generating a TAR file
	 */
	
	public synchronized boolean getLinkTAR() { return linkTAR; }

	//The e-mail address for TAR requests
	protected String linkEMAIL = "";
	//The e-mail address for TAR requests
	public synchronized void setLinkEMAIL(String newEmail) { linkEMAIL = newEmail; }
	
	/**
	 * Returns the e-mail address for TAR requests
	 *
	 * @return the e-mail address for TAR requests
	 */
	public synchronized String getLinkEMAIL() {  return linkEMAIL; }

	/**
	 * Static intializer loads the JDBC driver class
	 */
	static
	{
		// static initializer to load the driver
	    try { Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver"); }
	        catch (ClassNotFoundException ex)
	        { System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!"); }
 	}
	
	
	/**
	 * The main execution thread
	 */
	public void run()
	{
		// tell people we are running a query
		setQueryProcessing(true);
		// record that the query has not been yet terminated by an outside source (browser)
		setQueryTerminated(false);
		
		StringBuffer resultsStringBuffer = new StringBuffer("");
		
		
		
		// A running number for this minute
		int runningNumber = getNextCSVNumber();
		
		// A unique identifier (id) for this minute		
		String uniqID = new StringBuffer(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))).append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))).append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.MINUTE))).append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.SECOND))).append("_").append( runningNumber).toString();
		
		PrintWriter CSVWriter = null;
		OutputStream CSVOutputStream = null;


								
		int OutputFormatCache = getOutputFormat();

		try
		{
			// try to get connected
            					
			if(serverInfo != null)
			{
				System.out.println(new StringBuffer(String.valueOf(serverInfo.databaseURL)).append(" ").append(serverInfo.dbUsername).toString());
				databaseConnection = DriverManager.getConnection(serverInfo.databaseURL, serverInfo.dbUsername, serverInfo.dbPassword);
				if(uploadFile==null)	{			
					databaseQuery = databaseConnection.createStatement();
					// Limits the query to 7200 seconds, i.e. two hours. The upload path below sets
					// no timeout.
					databaseQuery.setQueryTimeout(7200);
					results = databaseQuery.executeQuery(SQLQuery); 
					}  
				else
					{
					databaseQuery = databaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
					StringBuffer SQLQueryBuffer=null;
						try{
						    // Now we create the table from the file
							databaseQuery.executeUpdate("create table #upload (up_ra float, up_dec float, up_id int, up_name varchar(16)) ");			
			
			          		File file = new File(uploadFile); 
          					FileReader fr = new FileReader(file);
          					BufferedReader in = new BufferedReader(fr); 
          					PreparedStatement uploadInsert = databaseConnection.prepareStatement("insert into #upload  values (?,?,?,?)");
          					String line;
         					int count=0;
          					// A terminate request stops the upload partway. The query still runs
          					// against the rows already inserted.
          					while ((line = in.readLine()) != null && ! isQueryTerminated()) {	
	  				
								// count advances for every line, including lines that are skipped,
								// so up_id is the 1-based line number in the file. Ids have gaps
								// where lines were rejected.
								count++;
								String lineTrim = line.trim();
								int noParts=0;
		
								// Spaces and commas both separate fields. For example, "obj1
								// 10.5,-30.2" gives the name obj1, ra 10.5 and dec -30.2.
								StringTokenizer st = new StringTokenizer(lineTrim ," ,");
								
								
								noParts = st.countTokens();
			
								String[] parts = new String[st.countTokens()];
								
								for (int i=0;i< noParts;i++) {
  									parts[i]=st.nextToken();
								}
			 
								// each line is: name ra dec
								if (noParts > 2) {
									uploadInsert.setDouble(1, Double.parseDouble(parts[1]));
									uploadInsert.setDouble(2, Double.parseDouble(parts[2]));
									uploadInsert.setInt(3, count);
									uploadInsert.setString(4, parts[0]);
		        					uploadInsert.executeUpdate(); 								
	 								}
				 				}
							uploadInsert.close();
							// We need another temp table for the query results
							databaseQuery.executeUpdate("create table #x (up_id int,objID bigint,distance float)");
			 		 		// Reached only after a complete read, so the upload file stays in
			 		 		// place if an exception leaves this block.
			 		 		file.delete();
							}
						 catch (FileNotFoundException ex) { /* NOTHING */ } 
 							results = databaseQuery.executeQuery(SQLQuery);
	
       		}

			//Get details about our columns           
			resultsMetaData = results.getMetaData();
			// The formatter needs the metadata before its first setRS call in the row loop.
			frs.setRSMD(resultsMetaData );   
			FITSWriter fw = new FITSWriter();

			ParseVOT pVOT  = new ParseVOT();			
			
			resultsNumColumns = resultsMetaData.getColumnCount();

			//Compute the maximum number of rows we should read out
			//We need to leave room for the instances where do not know the total number of rows (== possibility of overflow)
			//We are allowed ~15,000,000 cells to pass online!

			rowsWrittenUpperLimit = (((int)Math.round(ROWSWRITTEN_UPPERLIMIT/(resultsNumColumns*1000.)))*1000) - 1;
	
			// With zero columns the division goes to infinity and the int cast leaves a negative
			// value. With tens of thousands of columns the quotient rounds to 0, giving -1. Both
			// cases fall back to 2 rows, and so does any overflow past the cell limit.
			if (rowsWrittenUpperLimit<1 || rowsWrittenUpperLimit>ROWSWRITTEN_UPPERLIMIT) rowsWrittenUpperLimit = 2;
			// Counting stops at twice the number of rows the write loop can read. For example,
			// 999,999 gives a total limit of 2,000,000. Reaching this limit is what makes the
			// summary say "at least".
			rowsTotalUpperLimit = FACTOR * (rowsWrittenUpperLimit+1);

			columnNames = new String[resultsNumColumns];
				
			// Create an output file if we need to
			
			switch (OutputFormatCache)
			{
				// An existing file of the same name is removed first so the writer starts from an
				// empty file.
				case OUTPUT_FITS:

					// See if it exists, if so delete it, otherwise create one
					FITSName = new StringBuffer("results").append(uniqID).toString();
					FITSFileName= new StringBuffer(String.valueOf(FITSName)).append(".fits").toString();
					File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
					if (FITSFile.exists())FITSFile.delete();
					fw.setFileName(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append( FITSFileName).toString());
					fw.setRSMD(resultsMetaData);   
				break;

				case OUTPUT_CSV:
				CSVName=new StringBuffer("results").append(uniqID).toString();
					// Add suffix for compression option
					switch (getOutputCompression()) {
						case COMPRESS_NONE:
							CSVFileName=new StringBuffer(String.valueOf( CSVName)).append(".csv").toString();
							try {
									// The break inside the try leaves the switch once the stream
									// is open. The break after the catch runs only when opening
									// failed and the stream is left null.
									CSVOutputStream = new BufferedOutputStream(
									new FileOutputStream(
									new StringBuffer(String.valueOf(getOutputBaseDIR())).append( getOutputAppendage()).append( CSVFileName).toString()), OUTPUT_BUFFERSIZE);				   	
									break;
								} catch ( Exception ex)
									{	CSVOutputStream = null; }
							break;
						case COMPRESS_ZIP:
							 CSVFileName=new StringBuffer(String.valueOf( CSVName)).append(".zip").toString();
							 try {
									// Create zip stream
									CSVOutputStream =new ZipOutputStream(new BufferedOutputStream(
										new FileOutputStream
										(new StringBuffer(String.valueOf(getOutputBaseDIR()) ).append( getOutputAppendage() ).append( CSVFileName).toString()),
										OUTPUT_BUFFERSIZE));
									((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
									((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".csv").toString()));
									break;
					
								  } catch ( Exception ex ) { CSVOutputStream = null; }
							break;
						case COMPRESS_GZIP: 
							CSVFileName=new StringBuffer(String.valueOf(CSVName)).append(".csv.gz").toString();
							try {
									CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(
											new FileOutputStream(
											new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append( CSVFileName).toString()),
											OUTPUT_BUFFERSIZE));
									break;
								  } catch ( Exception ex ) { CSVOutputStream = null; }
							break;
						}
					// If no stream could be opened, CSVWriter stays null. All later writes are
					// skipped and the page shows the "unknown problem" message instead of a
					// download link.
					if (CSVOutputStream != null)
						{
							try 
							{
								// Autoflush makes every println push its line through to the
								// output stream.
								CSVWriter = new PrintWriter( CSVOutputStream, true);
								
							} 
				
							catch (Exception ex) { CSVWriter = null; }
							}
					
				// OUTPUT FORMAT case OUTPUT_CSV
				break;
				// VOTable output reuses the CSV name fields and writer, with .xml suffixes.
				case OUTPUT_VOT:
				// VOTable output uses the same file handling as the CSV output
		
				pVOT.setRSMD(resultsMetaData);

				// Get RAW filename and then add extensions
				CSVName=new StringBuffer("results").append(uniqID).toString();					
				// Add suffix for compression option
				switch (getOutputCompression()) {
					case COMPRESS_NONE:
						CSVFileName=new StringBuffer(String.valueOf(CSVName)).append(".xml").toString();
						try {
								CSVOutputStream = new BufferedOutputStream(
								new FileOutputStream(
								new StringBuffer(String.valueOf(getOutputBaseDIR())).append( getOutputAppendage()).append( CSVFileName).toString()), OUTPUT_BUFFERSIZE);
								break;
							} catch ( Exception ex )
								{	CSVOutputStream = null; }
						break;
					case COMPRESS_ZIP:
						 CSVFileName=new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
						 try {
								// Create zip stream
								CSVOutputStream =new ZipOutputStream(new BufferedOutputStream(
									new FileOutputStream
									(new StringBuffer(String.valueOf(getOutputBaseDIR()) ).append( getOutputAppendage() ).append( CSVFileName ).toString()),
									OUTPUT_BUFFERSIZE));
								((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
								((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(  CSVName)).append(".xml").toString()));
								break;
				
							  } catch ( Exception ex ) { CSVOutputStream = null; }
						break;
					case COMPRESS_GZIP: 
						CSVFileName=new StringBuffer(String.valueOf(  CSVName)).append(".xml.gz").toString();
						try {
								CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(
										new FileOutputStream(
										new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append( CSVFileName).toString()),
										OUTPUT_BUFFERSIZE));
								break;
							  } catch ( Exception ex ) { CSVOutputStream = null; }
						break;
					}
				if (CSVOutputStream != null)
					{
						try 
						{
							CSVWriter = new PrintWriter( CSVOutputStream, true);
							
						} 
				
						catch (Exception ex) { CSVWriter = null; }
						} 
				if (CSVWriter != null) {
				// The header and the field description are written before any row, since the row
				// loop only appends TR elements.
				CSVWriter.println(pVOT.getVOTHeader());
				CSVWriter.println(pVOT.setRSMD(resultsMetaData));
				}
				break;
				default:
				break;
	
			 }
			

			resultsStringBuffer.append(getPreTableHTML());
			
			// Begin table output!
	
			resultsStringBuffer.append(new StringBuffer("    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"").append( getHTMLTableColorRowOdd()).append("\"> \n").toString());
	
			boolean GenerateHTML=true;
			// checkbox form for image extraction, used when RA and Dec columns are present
			boolean doForm=false;
			boolean RAPresent=false;
			boolean DecPresent=false;
			int RACol=0;
			int DecCol=0;

			if(resultsNumColumns > 0 )
			{
				if( GenerateHTML ) {
					resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append( getHTMLTableColorRowHeader()).append("\"> \n").toString());
					resultsStringBuffer.append(getInsertedTableCellsHeaderHTML());
				}
					
				
				for(int column = 1; column <= resultsNumColumns; column++)
				{
					columnNames[column-1] = resultsMetaData.getColumnName(column);
		
					if( GenerateHTML )
					{
						// A blank name gets a non-breaking space so the header cell keeps its
						// width.
						if( columnNames[column-1].length() < 1 )
							resultsStringBuffer.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n");
						else
							resultsStringBuffer.append(new StringBuffer("        <th nowrap=\"nowrap\">").append( columnNames[column-1]).append("</th> \n").toString());
					 }

					// The header line is column names joined by commas, with a line break after
					// the last name.
					if( OutputFormatCache == OUTPUT_CSV ) {
						if ( CSVWriter != null )
							if( column==resultsNumColumns){
								CSVWriter.println( columnNames[column-1]);	}		
							else{
								CSVWriter.print(new StringBuffer(String.valueOf(  columnNames[column-1])).append(",").toString());	  }
		
					 }				
				}				
				// end the column heading row
				if( GenerateHTML ) resultsStringBuffer.append("      </tr> \n");
			}
			// Built once the column count is known and before the first row, with one formatter
			// per 1-based JDBC column, stored at index column - 1.
			columnFormats = getSQLDataFormatterArray();	   

			// Must run after the header loop has filled columnNames. An exception here reaches the
			// general catch, which replaces the page with the error text before any data row is
			// read.
			verifyQueryAndOptions();
				
			// Get all data cells
			row=0;
				
			String[] strArray = new String[resultsNumColumns];

                        // results.next() is tested last, so no row is consumed once the limits end
                        // the loop; the counting loop below then starts on the first unread row.
                        // The row test runs before the increment, so up to rowsWrittenUpperLimit +
                        // 1 rows are read. GenerateHTML starts true, so the first row is always
                        // read even with OUTPUT_NONE.
                        while ( ! isQueryTerminated() && (((( OutputFormatCache != OUTPUT_NONE) &&
				( row <= rowsWrittenUpperLimit)) || GenerateHTML)) && results.next())
			{

				row++;

				// Recomputed on every row, so HTML stops after rowsHTML rows while file output may
				// go on. The second test keeps the 1000-row cap even if rowsHTML is assigned
				// without going through setRowsHTML.
				GenerateHTML =  row <= rowsHTML  && row <= SQLROWS_UPPERLIMIT ;
				// begin new row
	
				if (GenerateHTML)
				{
                                    // row is 1-based, so the first data row takes the odd colour.
                                    if( row % 2== 0){
                                        resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append( getHTMLTableColorRowEven()).append("\" class=\"RowEven\"> \n").toString()); }
                                    else{
                                        resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append( getHTMLTableColorRowOdd()).append("\" class=\"RowOdd\"> \n").toString());}
					resultsStringBuffer.append(getInsertedTableCellsDataHTML());
				}
				
				// strArray is refilled only when some text output needs it. With FITS-only output
				// and HTML finished, the writer reads the row itself and strArray keeps the
				// previous row.
				if (GenerateHTML || OutputFormatCache == OUTPUT_CSV || OutputFormatCache == OUTPUT_VOT) strArray=frs.setRS(results);
				if (OutputFormatCache == OUTPUT_FITS) fw.setRS(results);


				if (RAPresent&&DecPresent && GenerateHTML){
					resultsStringBuffer.append(new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\"><input type=checkbox name=ch value=\"").append( strArray[RACol].trim()).append(":").append( strArray[DecCol].trim()).append("\">").append("</td> \n").toString());
				}

				for(int column = 1; column <= resultsNumColumns; column++)
				{
					if( GenerateHTML )
					{
						columnData = strArray[column-1];
						resultsStringBuffer.append(new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\">").append( columnFormats[column-1].formatDataForHTML(columnData)).append("</td> \n").toString());
					 }
				
					// write to CSV file (if required)
					if( OutputFormatCache == OUTPUT_CSV )
					{
						if ( CSVWriter != null ){
							if( column==resultsNumColumns) 	{
								CSVWriter.println( columnFormats[column-1].formatDataForCSV(strArray[column-1]));	
								} else	{
									CSVWriter.print(new StringBuffer(String.valueOf(  columnFormats[column-1].formatDataForCSV(strArray[column-1]))).append(",").toString());
							}
						}
					 }
						
					if( OutputFormatCache == OUTPUT_VOT )
					{
						if ( CSVWriter != null ){
							// The first column opens the TR element. A one-column result also
							// closes it here, because that single column is also the last one.
							if( column==1) 	{
								CSVWriter.print(new StringBuffer("<TR><TD>").append(strArray[column - 1]).append("</TD>").toString());
								if (column == resultsNumColumns) CSVWriter.println("</TR>"); }
							else if( column==resultsNumColumns) {
								CSVWriter.println(new StringBuffer("<TD>").append(strArray[column - 1]).append("</TD></TR>").toString()); }
							else {
								CSVWriter.print(new StringBuffer("<TD>").append( strArray[column-1]).append("</TD>").toString()); }
						}
					}
				}

				// end of row
				if(GenerateHTML) resultsStringBuffer.append("      </tr> \n");
			}
			
			// No longer writing after we pass rowsWrittenUpperLimit
			rowsWrittenToFile = row;

			// Only counts rows past those already read; nothing is written. Here results.next()
			// runs before the limit test, so stopping at the limit still moves the cursor one row
			// on.
			while(! isQueryTerminated() && getDoRowTotal() && results.next() && row<rowsTotalUpperLimit)
			{ row++; /* count the rest of the rows */ }
				
			// end the table
			resultsStringBuffer.append("    </table>\n\n");

			// Get any necessary text/code to go after the table
			resultsStringBuffer.append(getPostTableHTML());

			// The FITS file must be closed before it is read back for compression, or the .gz copy
			// would be cut short.
			if ( OutputFormatCache == OUTPUT_FITS ){
				fw.close();

				if (dataOutputCompression==COMPRESS_GZIP) {
					// gzip the FITS file and add the suffix to the filename
					try{
						
						String outFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append( FITSFileName).append( ".gz").toString();
						GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outFilename)); 
						  // Transfer bytes from the input file to the GZIP output stream 
						  String inFilename=new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString();
						  
						  FileInputStream in = new FileInputStream(inFilename); 
						  byte[] buf = new byte[1024]; 
						  int len; 
						  // read returns -1 at end of file, which ends the copy.
						  while ((len = in.read(buf)) > 0) 
						  	{ out.write(buf, 0, len); } 
						  in.close(); 
						  
						  // Complete the GZIP file 
						  out.finish(); 
						  out.close();
						  
						  // The download name moves to the .gz file only after compression
						  // succeeded. On an IOException the uncompressed name and file are kept.
						  FITSFileName = new StringBuffer(String.valueOf( FITSName)).append(".fits.gz").toString();
						  
					 	} catch (IOException ex){}
					}
	
				 }

			if ( OutputFormatCache == OUTPUT_CSV  )
			{
				if ( CSVWriter != null ){
					//close stream
					CSVWriter.flush();		
					// The zip entry is closed after the flush so the buffered text lands inside
					// the entry. Closing the writer then finishes the archive.
					if(getOutputCompression() == COMPRESS_ZIP) ((ZipOutputStream)CSVOutputStream).closeEntry();
					// Closing before the file sizes are read below makes the reported size include
					// all buffered and compressed bytes.
					CSVWriter.close();
				 }
			
			}
							
			if ((OutputFormatCache == OUTPUT_VOT)) {
				if ( CSVWriter != null ){
					//close stream
					CSVWriter.print(pVOT.getFooter());
					CSVWriter.flush();		
					if(getOutputCompression() == COMPRESS_ZIP) ((ZipOutputStream)CSVOutputStream).closeEntry();
					CSVWriter.close();
				}
			}
			
			// tell the user why not all rows were written
			if ( OutputFormatCache != OUTPUT_NONE) {
				// The write loop can read one row past rowsWrittenUpperLimit, so the reported
				// maximum is the limit plus one, e.g. 1,000,000 for 999,999.
				int rowtemp = rowsWrittenUpperLimit+1;
				// row only exceeds rowsWrittenToFile when the counting loop found more rows, so
				// this needs getDoRowTotal() to be true.
				if (row > rowsWrittenToFile) { resultsStringBuffer.append(new StringBuffer("<p><b> NB The number of rows written to the output file reached the maximum allowed ").append( rowtemp).append("</b>").toString());}
			}
			
			// Name of the small file holding the result rows
			if ( OutputFormatCache == OUTPUT_FITS   )
			{
					resultsStringBuffer.append(new StringBuffer("    <p> \n      <img src=\"").append( getOutputBaseURL()).append("images/icons/save.gif\" \n").append("alt=\"Save icon\" /> \n").append("      <a href=\"").append( getOutputBaseURL()).append( getOutputAppendage()).append( FITSFileName).append("\">").append("Download Results File </a>, your results in a FITS file \n").append("      (Contains <b>").toString());
					if( rowsWrittenToFile == 1 ) resultsStringBuffer.append("1 row</b>, "); 
					else resultsStringBuffer.append(new StringBuffer(String.valueOf( rowsWrittenToFile)).append(" rows</b>, ").toString());
			
					// Print out the file size
					File FITSFile = new File(new StringBuffer( String.valueOf(getOutputBaseDIR())).append( getOutputAppendage()).append(FITSFileName).toString());
					// This measures whichever file FITSFileName now names, which is the .gz file
					// when compression worked. The same decimal-threshold, binary-unit rule
					// applies, e.g. 1,500,000 bytes shows as 1.4 MB.
					long FITSFileSize = FITSFile.length();			
					if (FITSFileSize >1000000) { resultsStringBuffer.append(new StringBuffer(String.valueOf(  HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0/1024.0))).append(" MB) \n").toString());}
					else if (FITSFileSize >1000) { resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0))).append(" KB) \n").toString()); }
					else { resultsStringBuffer.append(new StringBuffer(String.valueOf(FITSFileSize)).append(" bytes) \n").toString()); }
					resultsStringBuffer.append("</p> \n\n");
					resultsStringBuffer.append(new StringBuffer("    <p> \n<img src=\"http://images.example/ssa/topcat.gif\"><a href=\"http://launcher.example:8080/ssa/launch.jsp?file=").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\"").append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());
					}
			 
			if ((OutputFormatCache == OUTPUT_CSV)||(OutputFormatCache == OUTPUT_VOT) )
			{
				if( CSVWriter != null )
				{
					resultsStringBuffer.append(new StringBuffer("    <p> \n      <img src=\"").append( getOutputBaseURL()).append("images/icons/save.gif\" \n").append("alt=\"Save icon\" /> \n").append("      <a href=\"").append( getOutputBaseURL()).append( getOutputAppendage()).append( CSVFileName).append("\">").append("Download Results File </a>,  \n").append("      (Contains <b>").toString());
					if( rowsWrittenToFile == 1 ) resultsStringBuffer.append("1 row</b>, "); 
					else resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile)).append(" rows</b>, ").toString());
					// Print out the file size
					File CSVFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append( CSVFileName).toString());
					long CSVFileSize = CSVFile.length();			
					if (CSVFileSize >1000000) { resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0/1024.0))).append(" MB) \n").toString());}
					else if (CSVFileSize >1000) { resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0))).append(" KB) \n").toString()); }
					else { resultsStringBuffer.append(new StringBuffer(String.valueOf(CSVFileSize)).append(" bytes) \n").toString()); }

					resultsStringBuffer.append("</p> \n\n");
                    if(OutputFormatCache == OUTPUT_VOT) {
						resultsStringBuffer.append(new StringBuffer("    <p> \n<img src=\"http://images.example/ssa/topcat.gif\"><a href=\"http://launcher.example:8080/ssa/launch.jsp?file=").append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\"").append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());
					}
				} 
				else //  CSV writer null so did not work
				{
					resultsStringBuffer.append("    <p> \n      Sorry - the server experienced an unknown problem while creating your file, please try again later.\n    </p> \n\n");
				}
				
			} 


		if( RAPresent&&DecPresent && row > 0)
		{
			resultsStringBuffer.append( "<SCRIPT LANGUAGE=\"javascript\">function checkAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = true;}function uncheckAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = false;}</script>To extract images centred on the RA and Decs returned in the above table check the boxes of the objects you wish to view, select the waveband(s) required and enter a size.<p><input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\" onclick=\"checkAll();\">&nbsp&nbsp<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"uncheck all\" onclick=\"uncheckAll();\"><p>Survey/Waveband (tick at least one box):<br>UKJ-<INPUT TYPE=\"checkbox\" NAME=\"waveband1\" VALUE=\"1\">&nbsp&nbsp UKR-<INPUT TYPE=\"checkbox\" NAME=\"waveband2\" VALUE=\"1\">&nbsp&nbsp UKI-<INPUT TYPE=\"checkbox\" NAME=\"waveband3\" VALUE=\"1\">&nbsp&nbsp ESO-<INPUT TYPE=\"checkbox\" NAME=\"waveband4\" VALUE=\"1\">&nbsp&nbsp PAE-<INPUT TYPE=\"checkbox\" NAME=\"waveband5\" VALUE=\"1\"><p>Size of extracted box: <input type=\"text\" name=\"size\" value=\"1\" size=4 maxlength=4> arcmin (maximum 3)<p><input class=\"FontSans\" type=submit value=\"getThumbnails\">" );
		}

      // The page is built locally and published at the end, so getResultsHTML() never returns a
      // half-built table.
      clearResultsHTML();
      addToResultsHTML(resultsStringBuffer.toString()); 
			}
			else
			{
				generateErrorHTML("<b>Error in run():</b> No serverInfo provided.");
			}
      }
	catch (SQLException se)
	{
		System.err.println(new StringBuffer("SQLRetrieverThread::run(): an SQLException -> ").append(se.getMessage()).append(se.getErrorCode()).toString());
		generateErrorHTML(new StringBuffer("<b>SQL Error:</b> ").append(se.getMessage()).toString());
	}
	catch (Exception e)
	{
		System.err.println(new StringBuffer("SQLRetrieverThread::run(): Exception -> ").append(e.toString()).toString());
		generateErrorHTML(new StringBuffer("<b>Error in run():</b> ").append(e.toString()).toString());
	}
finally
	{
   		// Set first so waiting callers can read the finished page without waiting for cleanup or
   		// the e-mail step.
   		setQueryProcessing(false);

		// close streams, queries etc ========================================	
		if(databaseConnection != null) try { databaseConnection.close(); } catch (SQLException ex) { } // don't wory about closing
			
		// Closes the writer on paths where an exception skipped the normal close. A second close
		// has no effect.
		if (CSVWriter != null) CSVWriter.close();
		CSVWriter = null;
		CSVOutputStream = null;
		resultsStringBuffer = null;			
		resultsMetaData = null;
		
		if(results != null) try { results.close(); } catch (SQLException ex) { } // don't wory about closing
		results = null;

		if(databaseQuery != null) try { databaseQuery.close(); } catch (SQLException ex) { } // don't wory about closing
		databaseQuery = null;
			
		databaseConnection = null;
		
            if(isMightBeBackground())  // write the results into the file and tell the user
            {
                int waitCount = 0;

                // Waits up to 15 seconds, in one-second steps, for another thread to supply the
                // address.
                while(getEmailAddress() == null && waitCount < 15)
                {
                   waitCount++;
                   // just go to sleep to allow other thread time to look at it
                   try { Thread.sleep(1000); } catch ( InterruptedException ex ) { };  // wait a second (in 1 second steps)
                }

                // Anything of three characters or fewer is treated as no address, and then no page
                // file or mail is produced.
                if(getEmailAddress() != null  && getEmailAddress().length() > 3)
                {
                    // The page file uses the same uniqID as the data files, and the mailed link
                    // points at this name under the base URL.
                    String htmlFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append( "results").append(uniqID).append(".html").toString();
                    File htmlFile = new File(htmlFilename);

                    try
                    {
                    	htmlFile.createNewFile();
                        FileWriter htmlfw = new FileWriter(htmlFile);
                        PrintWriter htmlpw = new PrintWriter(htmlfw);

                        htmlpw.println(HTMLStrings.getHTMLHeadWithScript("6dFGS SQL Query Results", "http://survey.example/6dFGS/configurestyles.js"));
                        htmlpw.println("<h3>6dFGS Database - SQL Query Results</h3>");
                        // This holds the error fragment instead of results when run() failed, so
                        // the user is mailed the error too.
                        htmlpw.println(htmlResults.toString());
                        htmlpw.println("</body> </html>");
                        htmlfw.close();
                    }
                    catch(IOException ex)
                    {}

                    // this is a bg task, send an e-mail to the user too
                    Properties props = System.getProperties();
                    Transport trans;
                    Message msg;
                    Session sess;

                    try
                    {
                        sess = Session.getInstance(props, null);
                        msg = new MimeMessage(sess);
                        msg.setFrom(new InternetAddress("results@survey.example"));
                        msg.addRecipient(Message.RecipientType.TO, new InternetAddress(getEmailAddress()));
                        msg.addRecipient(Message.RecipientType.BCC, new InternetAddress("admin@survey.example"));
                        msg.setSubject("6dFGS query results");
                        msg.setText(new StringBuffer("The results of your query can be retrieved from \n").append(getOutputBaseURL()).append(getOutputAppendage()).append("results").append(uniqID).append(".html").toString());
                        // get and connect to the transport set the smtp mail server
                        trans = sess.getTransport("smtp");
                        // Connects to the mail host without credentials. Any MessagingException
                        // drops the mail without a log entry.
                        trans.connect("mail.survey.example", "", "");
                        // send off, then close transport to finalise
                        trans.sendMessage(msg, msg.getAllRecipients());
                        trans.close();
                    }
                    // mail failures are ignored
                    catch(MessagingException ex)
                    {}
                }
            }
		
		System.gc();
	}
}
}

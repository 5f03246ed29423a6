/*
 * Runs one SQL query against the database described by a SQLServerInfoJDBC and builds an HTML
 * results table in memory. It can also stream the rows into a CSV, VOTable-style XML or FITS file,
 * compressed with zip or gzip or not at all. Callers set the query, format, compression, output
 * paths, row limits and colours through synchronized setters before run() executes. run() then
 * reads the result set once, feeding each row to the HTML buffer and the file writer until each
 * reaches its limit, and may keep counting the rows that remain. It finishes by appending a
 * summary and download links and publishing everything through getResultsHTML(). Another thread
 * can poll isQueryProcessing() and call setQueryTerminated() to stop the read loops. When the
 * background flag is set, run() afterwards waits for an e-mail address, writes the HTML to a file
 * and mails a link to it.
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
 * Per-query state lives in instance fields that run() fills and the helper methods read; the only
 * static state is driver loading and the file sequence counter.
 */
public class Cosaxp6SixSQLRetrieverThread_DR3 implements Runnable 
{

	///////////////////////////////////////////////////////////////////////////
	// default values for things...

	public static final int SQLROWS_DEFAULT = 50;
	/**
	 * Caps both the value stored by setRowsHTML and the rows the main loop renders as HTML,
	 * whatever the caller asks for.
	 */
	public static final int SQLROWS_UPPERLIMIT = 10000;
	/**
	 * Acts as a cell budget for output files: run() divides it by the column count, so wider
	 * results get fewer rows (10 columns gives 1,500,000 rows).
	 */
	public static final int ROWSWRITTEN_UPPERLIMIT = 15000000;
	/**
	 * The optional row count stops at FACTOR times the file row capacity; with 10 columns that is
	 * 2 × 1,500,000 = 3,000,000 rows.
	 */
	public static final int FACTOR = 2;
	 
	///////////////////////////////////////////////////////////////////////////
	// constants for output formats and compression
	
	public static final int OUTPUT_NONE = 0;
	/**
	 * Format codes, read once at the start of run() and used to choose the writer and the file
	 * extension.
	 */
	public static final int OUTPUT_CSV = 1;
	public static final int OUTPUT_FITS = 2;
	public static final int OUTPUT_VOT = 3;
	
	
	/**
	 * Compression codes; any other value matches no case, leaves the output stream null and yields
	 * the error paragraph instead of a download link.
	 */
	public static final int COMPRESS_NONE = 0;
	public static final int COMPRESS_ZIP = 1;
	public static final int COMPRESS_GZIP = 2;

	///////////////////////////////////////////////////////////////////////////
	// for file upload
	
	public String uploadFile = null;
	public BufferedReader uploadBufferedReader;
	
	///////////////////////////////////////////////////////////////////////////
	// creation of output files

	// How big the buffer should be before it's flushed
    public static final int OUTPUT_BUFFERSIZE = 512 * 1024;

    ///////////////////////////////////////////////////////////////////////////
	// database connectivity
	
	static {
		// Loading the driver class registers it with DriverManager before any connection is
		// opened. A failure is only logged, so the later getConnection call in run() throws and
		// surfaces as SQL error HTML.
		try {
		    Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
	    }
	    catch (ClassNotFoundException e) {
			System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!");
	    }
	}
	/**
	 * Kept as fields rather than locals so getSQLDataFormatterForColumn and
	 * getInsertedTableCellsDataHTML can reach the current metadata and row; run() closes and nulls
	 * them all in its finally block.
	 */
	protected Connection 		databaseConnection = null;
	protected Statement 		databaseQuery = null;
	protected ResultSet 		results = null;
	protected ResultSetMetaData resultsMetaData = null;
	
	/**
	 * Counts rows read in the current run, including any counted past the display and file limits;
	 * getRowsReturned reports it.
	 */
	protected int 				row = 0;							// what row are we on?
	/**
	 * Set by run() to FACTOR × (rowsWrittenUpperLimit + 1); when row reaches it, getPostTableHTML
	 * words the total as a lower bound.
	 */
	protected int				rowsTotalUpperLimit = 0;			// for how many rows should we do a row total?
	protected int				rowsWrittenUpperLimit = 0;			// how many rows will we write to the CSV file?
	/**
	 * Copied from row right after the main loop, so it counts the rows that loop read, which is
	 * what the file received when a format is active.
	 */
	protected int				rowsWrittenToFile = 0;				// how many rows have been written to the CSV
	protected int				resultsNumColumns = 0;				// how many columns of data?
	/**
	 * Holds the current cell text while the HTML cell for it is built.
	 */
	protected String			columnData = "";
	protected String[]			columnNames = null;
	/**
	 * One formatter per result column, indexed by column number minus one and built once per run
	 * after the metadata is known.
	 */
	protected SQLDataFormatter[] columnFormats = null;
	/**
	 * Turns the current ResultSet row into a String[] via setRS, after setRSMD has given it the
	 * metadata.
	 */
	FormatRS frs=new FormatRS();
	 

	/**
	 * CSVName is also used as the base name for VOT output, so VOT files share the CSV name
	 * fields.
	 */
	String CSVName = "";       // the file name before adding postfix
	String CSVFileName = "";
	String FITSName = "";
	String FITSFileName = "";
	
	/**
	 * Null means no address yet; the background branch of run() polls for it to become non-null.
	 */
	String emailAddress =null;	// email address if we pass one
	
	/**
	 * Provides a convenient method of generating a sequential number for 
	 * code that doesn't want to use random numbers. Set to wrap every 
	 * 60000 uses.
	 */
	private static final int CVSNUM_UPPERLIMIT = 60000;
	/**
	 * Shared by every instance and changed only inside the synchronized static getNextCSVNumber,
	 * so concurrent runs draw distinct numbers until it wraps.
	 */
	private static int CSVNumber = 0;
	
	/**
	 * Pre-increments and wraps: from 60000 the next call increments to 60001, exceeds the limit,
	 * resets and returns 0, so values cycle 1..60000, 0, 1, and so on.
	 */
	private static synchronized int getNextCSVNumber()
	{
		CSVNumber++;
		if (CSVNumber > CVSNUM_UPPERLIMIT)
		{
			CSVNumber = 0;
		}
		return CSVNumber;
	}

	///////////////////////////////////////////////////////////////////////////
	// constructor and core methods

	/**
	 * Note: the SQLServerInfo mechanism probably needs replacing with
	 * something like an SQLQuery object that has all data defaulted
	 * during instantiation and that can be set by the user.
	 * @param newServerInfo
	 */
    
    public Cosaxp6SixSQLRetrieverThread_DR3(SQLServerInfoJDBC newServerInfo)
    {
		// Only the connection details are fixed here; everything else is set through setters
		// before run() is started.
		setServerInfo(newServerInfo);
    }
	
	/**
	 * When still null as run() starts, no connection is attempted and only an error fragment is
	 * published.
	 */
	protected SQLServerInfoJDBC serverInfo = null;	// this must be supplied before attempting a query

	protected synchronized void setServerInfo(SQLServerInfoJDBC newServerInfo)
	{
		serverInfo = newServerInfo;
	}

    public synchronized void setUploadFile(String newUploadFile)
    {
        uploadFile = newUploadFile;
    }

    public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader)
    {
        uploadBufferedReader = newUpBufferedReader;
    }
	
	/**
	 * Checked once per uploaded line, per main-loop row and per counted row, so a stop request
	 * takes effect at the next row and not in the middle of one.
	 */
	protected boolean queryTerminated = false;		// true iff "stop query" pressed
	
	public synchronized void setQueryTerminated(boolean status)
	{
		queryTerminated = status;
	}
	public synchronized boolean isQueryTerminated()
	{
		return queryTerminated;
	}
	
	/**
	 * Starts true and is set true again by setSQLQuery and at the start of run(); the finally
	 * block clears it, so a poller sees completion even after an error.
	 */
	protected boolean queryProcessing = true;		// we are processing a query
	
	public synchronized void setQueryProcessing(boolean status)
	{
		queryProcessing = status;
	}
	public synchronized boolean isQueryProcessing()
	{
		return queryProcessing;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// we might be running in the background
	
	boolean mightBeBackground = false;
	
	/**
	 * When set, the end of run() waits for an e-mail address and mails a link to a saved copy of
	 * the results page.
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
	
	////////////////////////////////////////////////////////////////////////////
	// query prep
	
	protected String radius = "0";		// parameters for pairing with uploaded tables
	public synchronized void setRadius(String newRadius)
	{
		radius = newRadius;
	}

	protected String pair = "nearest";	// parameters for pairing with uploaded tables
	public synchronized void setPair(String newPair)
	{
		pair = newPair;
	}	
	
	protected int				rowsHTML				= SQLROWS_DEFAULT;	// the number of rows to display to the user
	/**
	 * Clamps into 0..SQLROWS_UPPERLIMIT: 20000 becomes 10000 and -5 becomes 0; a value of 0 makes
	 * the summary say no rows are shown.
	 */
	public synchronized void setRowsHTML(int newRows)
	{
		if (newRows > SQLROWS_UPPERLIMIT)
		{
			rowsHTML = SQLROWS_UPPERLIMIT;
		}
		else if (newRows < 0)
		{
			rowsHTML = 0;
		}
		else {
			rowsHTML = newRows;
		}
	}
	public synchronized int getRowsHTML()
	{
		return rowsHTML;
	}
	
	/**
	 * Returns the live row counter, so a caller polling during run() sees it climb through the
	 * main and counting loops.
	 */
	public synchronized int getRowsReturned()
	{
		return row;
	}
	
	/**
	 * Enables the second loop in run() that counts rows beyond those rendered or written, and
	 * changes how getPostTableHTML words the total.
	 */
	protected boolean doRowTotal = true;		// whether or not further rows should be indexed
	public synchronized boolean getDoRowTotal()
	{
		return doRowTotal;
	}	
	public synchronized void setDoRowTotal(boolean status)
	{
		doRowTotal = status;
	}
	
	protected String				SQLQuery = null;				// the SQL query to execute
	/**
	 * Also marks the instance as processing, so a poller that checks right after handing over a
	 * query does not see it as already finished.
	 */
	public synchronized void setSQLQuery(String newQuery)
	{
		SQLQuery = newQuery;
		setQueryProcessing(true);		// start the processing chain
	}
	public synchronized String getSQLQuery()
	{
		return SQLQuery;
	}

	protected int dataOutputFormat = OUTPUT_NONE;
	public synchronized void setOutputFormat(int newFormat)
	{
		dataOutputFormat = newFormat;
	}
	public synchronized int getOutputFormat()
	{
		return dataOutputFormat;
	}

	protected int dataOutputCompression = COMPRESS_NONE;	
	public synchronized void setOutputCompression(int newCompression)
	{
		dataOutputCompression = newCompression;
	}
	public synchronized int getOutputCompression()
	{
		return dataOutputCompression;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// query results
	
	protected StringBuffer htmlResults = new StringBuffer("");
	/**
	 * Replaces the buffer rather than emptying it; run() and generateErrorHTML call this just
	 * before adding a complete page, so a reader sees either old or finished content.
	 */
	protected synchronized void clearResultsHTML()
	{
		htmlResults = new StringBuffer("");
	}
	protected synchronized void addToResultsHTML(String newLine)
	{
		htmlResults.append(newLine);
	}
	/**
	 * Safe to call from another thread, since it is synchronized with the writers above; it
	 * returns whatever page was last published.
	 */
	public synchronized String getResultsHTML()
	{
		return htmlResults.toString();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// configurable colours
	
	protected String HTMLTableRowColorHeader	= "#FFFFCC";
	protected String HTMLTableRowColorOdd		= "#66CCFF";
	protected String HTMLTableRowColorEven		= "#CCCCCC";
	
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
	
	////////////////////////////////////////////////////////////////////////////
	// configurable output stuff
	
	protected String outputBaseDIR	= "";	// where should the base output directory be?
	/**
	 * Base filesystem directory; file paths are formed as base directory, then outputAppendage,
	 * then file name, with no separator added.
	 */
	public synchronized void setOutputBaseDIR(String newDir)
	{
		outputBaseDIR = newDir;
	}
	public synchronized String getOutputBaseDIR()
	{
		return outputBaseDIR;
	}
	
	protected String outputBaseURL = "";	// what is the base URL for output?
	/**
	 * Base URL for icons and download links; download links add outputAppendage and the file name
	 * in the same way as the file paths.
	 */
	public synchronized void setOutputBaseURL(String newUrl)
	{
		outputBaseURL = newUrl;
	}
	public synchronized String getOutputBaseURL()
	{
		return outputBaseURL;
	}
	
	protected String outputAppendage = "";	// what should be appended to the base URL?
	/**
	 * The same relative part goes after both the base directory and the base URL, so every written
	 * file and its link point to the same place.
	 */
	public synchronized void setOutputAppendage(String newAppendage)
	{
		outputAppendage = newAppendage;
	}
	public synchronized String getOutputAppendage()
	{
		return outputAppendage;
	}

	////////////////////////////////////////////////////////////////////////////
	// error interception and reporting
	
	protected void generateErrorHTML(String errorMessage)
	{
		// Clearing first means an error replaces any partly built results rather than being
		// appended to them.
		clearResultsHTML();
		addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));
	}

	////////////////////////////////////////////////////////////////////////////
	// data formats for individual columns
	
	/**
	 * This method is used by the SQL retriever facilities to return 
	 * an SQLDataFormatter object with the data types populated. 
	 * The default is simply to return an 'empty' SQLDataFormatter,
	 * which will display the data as is. For more enhanced formatting
	 * the method should be overridden in the subclass and an SQLDataFormatter
	 * of the appropriate type returned for the column with the number 
	 * passed as the 'column' parameter.
	 */
	protected SQLDataFormatter getSQLDataFormatterForColumn(int column)
	{
		// The column number is 1-based and resultsMetaData must already be set; an SQLException
		// while reading the name leaves it empty, which falls through to the plain formatter.
		String colName = "";
		String colType = "";

		try {
			colName = resultsMetaData.getColumnName(column);
		}
		catch (SQLException e) {
			colName = "";
		}
		
		// RA-named columns and DEC-named columns get a sexagesimal formatter with different
		// arguments when getShowHMS() is true; every other column, and both kinds when it is
		// false, get the plain formatter.
		if	(
				colName.equalsIgnoreCase("RA") || 
				colName.equalsIgnoreCase("OBSRA") || 
                		colName.equalsIgnoreCase("UP_RA")
			)
		{
			if (getShowHMS()) {
				return new SQLDataFormatterSexagecimal(true, 2);
			}
			else {
				return new SQLDataFormatter();
			}
		}
		else if (
				colName.equalsIgnoreCase("DEC") || 
				colName.equalsIgnoreCase("OBSDEC") ||
                		colName.equalsIgnoreCase("UP_DEC")
			)
		{
			if (getShowHMS()) {
				return new SQLDataFormatterSexagecimal(false, 1);
			}
			else {
				return new SQLDataFormatter();
			}
		}
		
		return new SQLDataFormatter();
	}
	/**
	 * A convenience method for run().
	 */
	private SQLDataFormatter[] getSQLDataFormatterArray()
	{
		// Requires resultsNumColumns to be set already; slot column-1 holds the formatter for
		// 1-based column number column.
		SQLDataFormatter[] tempArray = new SQLDataFormatter[resultsNumColumns];
		for (int column = 1; column <= resultsNumColumns; column++)
		{
			tempArray[column - 1] = getSQLDataFormatterForColumn(column);
		}
		return tempArray;
	}
	/**
	 * Contributes nothing here; run() appends its result just before the table form, and being
	 * protected, a subclass can override it.
	 */
	protected String getPreTableHTML()
	{
		return "";
	}
	
	/**
	 * Needs columnNames filled, so run() calls it after the header loop. The exception reaches
	 * run()'s general catch, which publishes its message as error HTML instead of a table.
	 */
	protected void verifyQueryAndOptions() throws Exception
	{
		if (getLinkTAR()) {
			boolean searchingTargetName = true;
			// The search stops at the first column named TARGETNAME, compared without regard to
			// case.
			for (int column = 1; searchingTargetName && column <= resultsNumColumns; column++)
			{
				if (columnNames[column - 1].equalsIgnoreCase("TARGETNAME"))
				{
					searchingTargetName = false;
				}
			}
			if (searchingTargetName)
			{
				throw	(
							new Exception(
								"A TAR file was requested with the 'tar=yes' option but the query results do not contain the column 'targetname' " +
								"so the request cannot be completed. Please include the 'targetname' column from any table " +
								"if you wish to obtain a TAR file."
							)
						);
			}
		}
	}
	
	/**
	 * Reads row, rowsHTML and rowsTotalUpperLimit, so it must run after both read loops have
	 * finished.
	 */
	protected String getPostTableHTML()
	{
		StringBuffer tempStringBuffer = new StringBuffer("");
		if (getLinkTAR()) {
			tempStringBuffer.append(
				new StringBuffer(
					"    <p> \n" +
					"      <img src=\"").append(getOutputBaseURL()).append("images/icons/tar.gif\" ").append(
					"alt=\"Tar icon\" /> \n" +
					"      <a href=\"http://www.archive.example/~survey/").append(
					"cgi-bin/tar_dr3.cgi?file=").append(getOutputAppendage()).append(
					CSVFileName).append("&email=").append(getLinkEMAIL()).append(
					"\" >").append(
					"Request a TAR archive</a>" +
					"      of all available FITS files relating to objects returned by your query. \n" +
					"      An e-mail will be sent to <i>").append(getLinkEMAIL()).append(
					"</i> once your TAR file is ready. \n ").append(
					"      (Estimated size of the TAR is "
				).toString());
			// Assumes 200,000 bytes per row: 12 rows gives 2,400,000, which is over 1,000,000 and
			// is shown as 2,400,000 / 1024 / 1024, about 2.3 MB.
			double TARFileEstimate = row * 200000.0;
			if (TARFileEstimate > 1000000) {
				tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate / 1024 / 1024))).append(" MB). \n").toString());
			}
			else if (TARFileEstimate > 1000) {
				tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate / 1024))).append(" KB). \n").toString());
			}
			else {
				tempStringBuffer.append(new StringBuffer(String.valueOf(TARFileEstimate)).append(" bytes). \n").toString());
			}
			tempStringBuffer.append(
				"    </p> \n\n" +
				"    <p> \n" +
				"      NOTE: Please do not request TAR files when your CSV file \n" +
				"      contains more than 1000 rows <br /> \n" +
				"      (this is due to the probable large size of the resultant TAR file). \n" +
				"    </p> \n\n"
			);
		}
		String firstPart, secondPart;
		// for how many rows should we do a row total?
		String extra="";
		// Counting stops once row reaches rowsTotalUpperLimit, so in that case the reported total
		// is only a minimum.
		if (row>=rowsTotalUpperLimit) extra=" <b> at least (i.e. before it was halted) </b> ";
		
		// first part
		if (getDoRowTotal()) {
			if (row == 1) {
				firstPart = "      (Query returned 1 result row, \n ";
			}
			else {
				firstPart = new StringBuffer("      (Query returned ").append(extra).append(row).append(" result rows, \n").toString();
			}
			if (rowsHTML == 0) {
				secondPart = "      no rows are shown in the displayed table.) \n";
			}
			else if (row <= rowsHTML) {
				secondPart = "      all rows are shown in the displayed table.) \n";
			}
			else {
				if (rowsHTML == 1) {
					secondPart = "      only the first row is shown in the displayed table.) \n";
				}
				else {
					secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
				}
			}
		}
		else {
			// Without a row total, the main loop stops one row after the display limit when no
			// file is wanted: 200 rows with rowsHTML 50 leave row at 51, hence "more than 50".
			if (row <= rowsHTML) {
				if (row == 1) {
					firstPart = "      (Query returned 1 result row, \n";
				}
				else {
					firstPart = new StringBuffer("      (Query returned ").append(row).append(" result rows, \n").toString();
				}			
				secondPart = "      all rows are shown in the displayed table.) \n";
			}
			else {
				if (rowsHTML == 0) {
					firstPart = "      (Query returned more than 0 result rows, \n";
					secondPart = "      no rows are shown in the displayed table.) \n";
				}
				else if (rowsHTML == 1) {
					firstPart = "      (Query returned more than 1 result row, \n";
					secondPart = "      only the first row is shown in the displayed table.) \n";
				}
				else {
					firstPart = new StringBuffer("      (Query returned more than ").append(rowsHTML).append(" result rows, \n").toString();
					secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
				}			
			}
		}
		// end of first part
		return (
			new StringBuffer(String.valueOf(tempStringBuffer.toString())).append(
			"    <p> \n").append(
			firstPart
			).append(
			secondPart
			).append(
			"    </p> \n\n"
			).toString()
		);
	}
	
	/**
	 * Resetting the three indexes to 0 makes the first data row look the columns up again in this
	 * run; the two blank cells line up with the two cells each data row inserts.
	 */
	protected String getInsertedTableCellsHeaderHTML()
	{
		specIdColumn = 0;
		targetNameColumn = 0;
		targetIdColumn = 0;
		return	("        <th>&nbsp;</th> \n" +
			 	"        <th>&nbsp;</th> \n");
	}

	/**
	 * Indexes of the targetname, specid and targetid columns; 0 until
	 * looked up, -1 when the column is absent.
	 */
	private int specIdColumn = 0;
	private int targetNameColumn = 0;
	private int targetIdColumn = 0;
	
	/**
	 * Read only when run() builds the column formatters, so a change after that point does not
	 * affect the run in progress.
	 */
	protected boolean showHMS = true;
	public synchronized void setShowHMS(boolean status)
	{
		showHMS = status;
	}
	public synchronized boolean getShowHMS()
	{
		return showHMS;
	}	
	
	/**
	 * Enables both the targetname check in verifyQueryAndOptions and the archive request link in
	 * getPostTableHTML.
	 */
	protected boolean linkTAR = false;
	public synchronized void setLinkTAR(boolean status)
	{
		linkTAR = status;
	}
	public synchronized boolean getLinkTAR()
	{
		return linkTAR;
	}
	
	
	/**
	 * Emits the row-number cell, then either a blank cell or a checkbox and Show link built from
	 * the current row's targetname, targetid and specid; an absent column or a failed read gives
	 * "-1".
	 */
	protected String getInsertedTableCellsDataHTML()
{
	StringBuffer resultString = new StringBuffer("");
	// Look up the targetname, specid and targetid columns the first time through.
	String specid="-1";
	String targetname="-1";
	String targetid="-1";
	
	// A value of 0 means not yet looked up. Each index is set to -1 before the scan, so an absent
	// column stays -1 and the scan runs only once per run.
	if (targetNameColumn==0)
	{
		targetNameColumn = -1;
		specIdColumn = -1;		
		targetIdColumn = -1;
		for (int column = 1; column <= resultsNumColumns; column++)
		{
			// Only the first column with a matching name is used when several share it.
			if (targetNameColumn < 0)
			{
				if (columnNames[column - 1].equalsIgnoreCase("TARGETNAME")) {
					targetNameColumn = column;
				}
			}
			if (specIdColumn < 0)
			{
				if (columnNames[column - 1].equalsIgnoreCase("SPECID")) {  
					specIdColumn = column;
				}
			}			
			if (targetIdColumn < 0)
			{
				if (columnNames[column - 1].equalsIgnoreCase("TARGETID")) {
					targetIdColumn = column;
				}
			}				
		}
	}
	if (targetNameColumn > 0)
	{
		try {
		    targetname = results.getString(targetNameColumn);
		}
		catch (SQLException se) {
		    targetname = "-1";
		}		
	}	
	if (specIdColumn > 0)	
	{
		try {
		    specid = results.getString(specIdColumn);
		}
		catch (SQLException se) {
		    specid = "-1";
		}		
	}	
	if (targetIdColumn > 0)
	{
		try {
		    targetid = results.getString(targetIdColumn);
		}
		catch (SQLException se) {
		    targetid = "-1";
		}		
	}	
	resultString.append(
		new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"><b>").append(row).append("</b></td> \n").toString()
	);

	// A targetid column alone is not enough; the checkbox and link appear only when targetname or
	// specid exists.
	if ((targetNameColumn <= 0 )&&(specIdColumn <= 0))  
	{
		resultString.append(
			new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\">&nbsp;</td> \n").toString()
		);
	}
	else {
		resultString.append(		
			new StringBuffer(
			"        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n" +
			"<input TYPE=\"checkbox\" name=\"show\" value=\"").append("name=").append(targetname).append("&tid=").append(targetid).append("&specid=").append(specid).append("\">" +
			"          <a href=\"").append(getOutputBaseURL()).append("cgi-bin/show_dr3.cgi?").append("name=").append(targetname).append("&tid=").append(targetid).append("&specid=").append(specid).append("\" target=\"Show\">Show</a> \n" +
			"        </td> \n"
		).toString());				
	}
	return resultString.toString();
}
	
	/**
	 * Inserted into the archive request link as both the notification address and a URL parameter.
	 */
	protected String linkEMAIL="";
	public synchronized void setLinkEMAIL(String newEmail)
	{
		linkEMAIL = newEmail;
	}
	public synchronized String getLinkEMAIL()
	{
		return linkEMAIL;
	}
	
	/**
	 * Reads the query result once and builds the page and any output file from it. Every failure
	 * becomes error HTML, and the finally block always clears the processing flag and releases
	 * JDBC objects.
	 */
	public void run()
	{

		setQueryProcessing(true);
		setQueryTerminated(false);
		StringBuffer resultsStringBuffer = new StringBuffer("");
		// Combines the day of month, hour, minute and second with the sequence number: the 5th at
		// 14:03:09 with number 7 gives "5_14_3_9_7", so the file is named "results5_14_3_9_7.csv".
		int runningNumber = getNextCSVNumber();
		String uniqID = new StringBuffer(
					String.valueOf(	Calendar.getInstance().get(Calendar.DATE)	)
				).append("_").append(
					String.valueOf(	Calendar.getInstance().get(Calendar.HOUR_OF_DAY)	)
				).append("_").append(
					String.valueOf(	Calendar.getInstance().get(Calendar.MINUTE) )
				).append("_").append(
					String.valueOf(	Calendar.getInstance().get(Calendar.SECOND) )
				).append("_").append(
					runningNumber
				).toString();	
		PrintWriter CSVWriter = null;
		OutputStream CSVOutputStream = 	null;
		 
		
		
	    // The format is read once, so a setter call during the run cannot switch writers partway
	    // through.
	    int OutputFormatCache = getOutputFormat();

        try {
       	 		  
					
        if (serverInfo != null) {


			// A connection is opened for each run and closed in the finally block.
			databaseConnection = DriverManager.getConnection(
			    serverInfo.databaseURL, 
			    serverInfo.dbUsername,
			    serverInfo.dbPassword
			);
			// Without an upload, a plain statement runs the query with a 7200-second timeout.
			if (uploadFile==null) 
			{
			    databaseQuery = databaseConnection.createStatement();
                databaseQuery.setQueryTimeout(7200);
				results = databaseQuery.executeQuery(SQLQuery);
			}   
			else     
			{	
				// With an upload, the file's rows first go into a connection-local temporary
				// table, which the query can then join against.
				databaseQuery = databaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
            	ResultSet.CONCUR_UPDATABLE);
		        StringBuffer SQLQueryBuffer = null;
                
                try {
					    databaseQuery.executeUpdate("create table #upload "+
														"(up_ra float, up_dec float, up_id int, up_name varchar(16)) ");

                        File file=new File(uploadFile);
                        FileReader fr = new FileReader(file);
                        BufferedReader in = new BufferedReader(fr);
                        String line;

                        int count=0;

                        PreparedStatement uploadInsert = databaseConnection.prepareStatement("insert into #upload "+
														" values (?,?,?,?)");

                        // Splits each line on spaces and commas, and inserts only lines with at
                        // least three tokens. "M31, 10.68 41.27" stores name M31, RA 10.68 and Dec
                        // 41.27, with the line number as up_id.
                        while ( (line = in.readLine()) != null && !isQueryTerminated())
                        {
                        	// The counter rises for skipped lines too, so up_id always equals the
                        	// line number in the file.
                        	count++;
                            String lineTrim=line.trim();

                            // count substrings
                            int noParts=0;
                            StringTokenizer st = new StringTokenizer(lineTrim," ,");
                            noParts=st.countTokens();
                            String[] parts = new String[st.countTokens()];

                            for (int i=0;i<noParts;i++) parts[i]=st.nextToken();
                            if (noParts>2)
                            {
                                uploadInsert.setString(1, parts[1]);
                                uploadInsert.setString(2, parts[2]);
                                uploadInsert.setInt(3, count);
                                uploadInsert.setString(4, parts[0]);
                                uploadInsert.executeUpdate();
                            }
                          }
                          uploadInsert.close();
                          // Created empty here and not filled in this method, so a query that
                          // refers to it finds the table present.
                          databaseQuery.executeUpdate("create table #x (up_id int,objID bigint,distance float)");
                         // The upload file is removed once loaded, so a repeated run with the same
                         // path finds nothing to read.
                         file.delete();
                      }
                      catch(FileNotFoundException ex) 
                      {                                                                          
                          
                      }  			
				// If the upload file is missing, the temporary table was already created and stays
				// empty, and the query still runs.
				results = databaseQuery.executeQuery(SQLQuery);				
			}
        	
        	
	    	// Metadata must be read before the formatters, writers and limits, since all of them
	    	// depend on the column count.
	    	resultsMetaData = results.getMetaData();
            frs.setRSMD(resultsMetaData);

            FITSWriter fitsWriter = new FITSWriter();
			ParseVOT votParser = new ParseVOT();
	    	resultsNumColumns = resultsMetaData.getColumnCount();
	
            // Rounds the per-column budget to thousands minus one: 10 columns gives round(1500.0)
            // × 1000 - 1 = 1,499,999, and the loop test row <= limit lets 1,500,000 rows through.
            rowsWrittenUpperLimit =(int)Math.round(ROWSWRITTEN_UPPERLIMIT / (resultsNumColumns * 1000.0) )*1000 -1;
			// Beyond about 30,000 columns the rounding yields 0 and the formula gives -1; the
			// fallback then allows three rows to be written.
			if (rowsWrittenUpperLimit < 1 || rowsWrittenUpperLimit > ROWSWRITTEN_UPPERLIMIT)
			{
				rowsWrittenUpperLimit = 2;
			}
            // Adding one turns the limit back into the actual number of rows written before
            // multiplying, so 1,499,999 becomes 3,000,000.
            rowsTotalUpperLimit = FACTOR * (rowsWrittenUpperLimit + 1);
			columnNames = new String[resultsNumColumns];
			
			

			// Opens the output file for the chosen format and leaves CSVWriter null whenever it
			// cannot be opened.
			switch (OutputFormatCache) {
			
			case OUTPUT_CSV:			
				// make it via a BufferedOutputStream (since we don't know when or whether we'll compress)

				CSVName = new StringBuffer("results").append(uniqID).toString();
				// Each case builds base directory, appendage and name into a path; any exception
				// leaves the stream null, which later yields the error paragraph.
				switch (getOutputCompression()) {
				
				case COMPRESS_NONE:
					CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".csv").toString();
					try {
						CSVOutputStream = new BufferedOutputStream(
										  new FileOutputStream(
										  new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()
										  ),
										  OUTPUT_BUFFERSIZE
						);
					}
					catch (Exception ex) { CSVOutputStream = null; }
					break; // out of the switch
					
				// The zip holds a single entry named like the .csv file; the entry is closed
				// before the writer at the end of run().
				case COMPRESS_ZIP:
					CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
					try {
						CSVOutputStream = new ZipOutputStream(
										  new  BufferedOutputStream(
												new FileOutputStream(
												new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()
												),
										   OUTPUT_BUFFERSIZE
										  )
						);
						((ZipOutputStream) CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
						((ZipOutputStream) CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".csv").toString()));
					}
					catch (Exception ex) { CSVOutputStream = null; }
					break;
					
				case COMPRESS_GZIP:
					CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".csv.gz").toString();
					try {
						CSVOutputStream = new GZIPOutputStream(
										  new  BufferedOutputStream(
										  new FileOutputStream(
										  new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()
										  ),
										  OUTPUT_BUFFERSIZE
										  )
						);
					}
					catch (Exception ex) { CSVOutputStream = null; }
					break;

				}
				
				// If we've succeeded so far write the output stream to a print writer
				if (CSVOutputStream != null)
				{
					try {
						// Autoflush makes each println flush; PrintWriter records write errors
						// instead of throwing them, so a failing disk does not stop the loop.
						CSVWriter = new PrintWriter(CSVOutputStream, true);
					}
					catch (Exception ex) { CSVWriter = null; }
				}
			break;                                                                
			// An existing file with the same name is deleted first; FITSWriter then receives each
			// row through setRS and is closed after the loops.
			case OUTPUT_FITS:
				FITSName = new StringBuffer("results").append(uniqID).toString();
				FITSFileName = new StringBuffer(String.valueOf(FITSName)).append(".fits").toString();
				File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
				if (FITSFile.exists())
				{
					FITSFile.delete();
				}
				fitsWriter.setFileName(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
				fitsWriter.setRSMD(resultsMetaData);
			break;
			// VOT output is opened the same way as CSV but with .xml names, and a header is
			// written before any row.
			case OUTPUT_VOT:
				votParser.setRSMD(resultsMetaData);
				 
				CSVName = new StringBuffer("results").append(uniqID).toString();
				switch (getOutputCompression()) {
				
				case COMPRESS_NONE:
					CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".xml").toString();
					try {
						CSVOutputStream = new BufferedOutputStream(
										  new FileOutputStream(
										  new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()
										  ),
										  OUTPUT_BUFFERSIZE
						);
					}
					catch (Exception ex) { CSVOutputStream = null; }
					break; // out of the switch
					
				case COMPRESS_ZIP:
					CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
					try {
						CSVOutputStream = new ZipOutputStream(
										  new  BufferedOutputStream(
												new FileOutputStream(
												new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()
												),
										   OUTPUT_BUFFERSIZE
										  )
						);
						((ZipOutputStream) CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
						((ZipOutputStream) CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".xml").toString()));
					}
					catch (Exception ex) { CSVOutputStream = null; }
					break;
					
				case COMPRESS_GZIP:
					CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".xml.gz").toString();
					try {
						CSVOutputStream = new GZIPOutputStream(
										  new  BufferedOutputStream(
										  new FileOutputStream(
										  new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()
										  ),
										  OUTPUT_BUFFERSIZE
										  )
						);
					}
					catch (Exception ex) { CSVOutputStream = null; }
					break;

				}
				
				// If we've succeeded so far write the output stream to a print writer
				if (CSVOutputStream != null)
				{
					try {
						CSVWriter = new PrintWriter(CSVOutputStream, true);
					}
					catch (Exception ex) { CSVWriter = null; }
				}
	
				if (CSVWriter != null) {
				CSVWriter.println(votParser.getVOTHeader());
				// Prints, after the header, the value returned by a second setRSMD call.
				CSVWriter.println(votParser.setRSMD(resultsMetaData));
				}
			break;


			case OUTPUT_NONE:
			default:
			break;
			}
	
			resultsStringBuffer.append(getPreTableHTML());
			
		
		// The checkboxes produced for each row belong to this form, and the buttons appended at
		// the end submit it.
		resultsStringBuffer.append(new StringBuffer("<form action=\"http://www.archive.example/6dFGS/cgi-bin/pdf.cgi\" method=post>").append(
				
				"    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\"> \n").toString());
	
	// if returned rows are being written to an HTML fragment then this is set
	// to true, otherwise, if only writing to the the flat-file it is switched off
	// for efficiency.
	boolean GenerateHTML = true;
	boolean doForm=false;
	boolean RAPresent=false;
	boolean DecPresent=false;
	int RACol=0;
	int DecCol=0;
		    

		 // Fills columnNames, which verifyQueryAndOptions and the per-row link lookup need; with
		 // no columns the array stays empty and no header row is produced.
		 if (resultsNumColumns > 0) {
			if (GenerateHTML) {
					resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n").toString());
					// Also resets the cached targetname, specid and targetid indexes for this run.
					resultsStringBuffer.append(getInsertedTableCellsHeaderHTML());
			}			
			for(int column = 1; column <= resultsNumColumns; column++) {
			
				columnNames[column-1] = resultsMetaData.getColumnName(column);

				if (GenerateHTML) {
	
					// An empty column name becomes a non-breaking space so the header cell still
					// shows.
					if (columnNames[column-1].length() < 1) {
					    resultsStringBuffer.append(new StringBuffer("        <th nowrap=\"nowrap\">&nbsp;</th> \n").toString());
					}
					else {
					    resultsStringBuffer.append(new StringBuffer("        <th nowrap=\"nowrap\">").append(columnNames[column-1]).append("</th> \n").toString());
					}
				}
				// The CSV header is the column names joined by commas, with no quoting, ending in
				// a line break at the last column.
				if (OutputFormatCache == OUTPUT_CSV) {
					if (CSVWriter != null) {
						if (column == resultsNumColumns) {
							// at the last column so we don't write a comma after it
							CSVWriter.println(columnNames[column-1]);						
							}
						else {
							CSVWriter.print(
									new  StringBuffer(String.valueOf(columnNames[column-1])).append(",").toString());
						}
					}
				}
			}
		if (GenerateHTML) {
			resultsStringBuffer.append("      </tr> \n");
		}
	 }  

		// Must follow the metadata read and the column count, since each formatter is chosen from
		// a column name.
		columnFormats = getSQLDataFormatterArray();
		// Runs after columnNames is filled and before any row is read, so a failed check stops the
		// run before data is fetched.
		verifyQueryAndOptions();
	row = 0;			// row is an instance variable

	// Make a String array to fit the data. That way only the raw results will be available
	String[] strArray = new String[resultsNumColumns];


	// results.next() is evaluated last, so a row is consumed only when HTML or the file still
	// wants it. Leftover rows are then counted by the next loop. GenerateHTML comes from the
	// previous row: it is true for the first row and false once row passes rowsHTML.
	while
	(
		!isQueryTerminated()	&& 
		(	// it's okay to process this row to:
			(					// ... by writing to the CSV file
				(OutputFormatCache != OUTPUT_NONE) &&			// (i.e. formats other than NONE
				(row <= rowsWrittenUpperLimit)		// a row number less than the upper limit
			) ||
			GenerateHTML						// ... or it will definitely be added to the HTML
        ) 
        && 
        results.next() 							// ... and we can move on to the next row
	) {

		row++;
		// With rowsHTML 0, the first row is still read but not rendered, which sets this flag
		// false and ends the loop when no file is wanted.
		GenerateHTML = (row <= rowsHTML) && (row <= SQLROWS_UPPERLIMIT);
		if (GenerateHTML) {
			// Row 1 uses the odd colour and class, and rows then alternate.
			if ((row % 2) == 0) {
				resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowEven()).append("\" class=\"RowEven\"> \n").toString());
			}
			else {
				resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\" class=\"RowOdd\"> \n").toString());
			}
			resultsStringBuffer.append(getInsertedTableCellsDataHTML());
		}

		// Converts the row to strings only when HTML, CSV or VOT output uses them; FITS reads the
		// ResultSet directly.
		if (GenerateHTML || OutputFormatCache ==  OUTPUT_CSV|| OutputFormatCache==OUTPUT_VOT) {
			// FormatRS returns a String[]  
			strArray=frs.setRS(results);
		}
        if (OutputFormatCache ==  OUTPUT_FITS) {
            // FITSWriter takes a resultSet
            fitsWriter.setRS(results);
		}


		// check boxes to send multiple RA,Dec values
		if (RAPresent && DecPresent && GenerateHTML) resultsStringBuffer.append(new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\"><input type=checkbox name=ch value=\"").append(strArray[RACol].trim()).append(":").append(strArray[DecCol].trim()).append("\">").append(
			 	"</td> \n").toString());
			
			
		// Columns are 1-based, while strArray and columnFormats are indexed by column minus one.
		for(int column = 1; column <= resultsNumColumns; column++) {	
			if (GenerateHTML){ 
									
				columnData = strArray[column - 1]; 
				
				resultsStringBuffer.append(
				    new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\">").append(
				    columnFormats[column - 1].formatDataForHTML(columnData)
				    ).append("</td> \n").toString()
				);

			}
			// CSV cells pass through the column formatter, are joined by commas and end the line
			// at the last column.
			if (OutputFormatCache == OUTPUT_CSV){
				if (CSVWriter != null){
					if (column == resultsNumColumns) {
						// at the last column in this row so we don't write a comma after it
						CSVWriter.println(
							columnFormats[column - 1].formatDataForCSV(strArray[column - 1])
						);
					}
					else {
						CSVWriter.print(
							new StringBuffer(
								String.valueOf(columnFormats[column - 1].formatDataForCSV(strArray[column - 1]))
							).append(",").toString()
						);
					}
				} 
			} 	
			// VOT rows open <TR> at the first column and close it at the last; a single-column
			// result does both in the first branch. Cell text goes out unformatted.
			if (OutputFormatCache == OUTPUT_VOT){   
				if (CSVWriter != null) 
				{		
					if (column == 1) 
					{
							CSVWriter.print(new StringBuffer("<TR><TD>").append( 
							strArray[column - 1]
							).append("</TD>").toString()
							);						
							if (column == resultsNumColumns) CSVWriter.println("</TR>");
						}
						
					else if (column == resultsNumColumns) 
					{
							// at the last column in this row so we close the row
							
							CSVWriter.println(new StringBuffer("<TD>").append(	
							strArray[column - 1]
							).append("</TD></TR>").toString()
							);						
							
					}
					else 
					{
							
						CSVWriter.print(new StringBuffer("<TD>").append(
							strArray[column - 1]
							).append("</TD>").toString()	
						);
					}
				} 

			}  //end OUTPUT_VOT 
			
		}
		if (GenerateHTML)
		{
			resultsStringBuffer.append("      </tr> \n");
		}	
	} // end of main while loop for getting data 
	
	// Captured before counting, so it holds the rows read by the main loop and is what the
	// download line reports.
	rowsWrittenToFile = row;
	
	///////////////////////////////////////////////////////////////////////////
	// to the row-count iff we have to and are allowed to
	
	while 
	(
		!isQueryTerminated() &&			// query not halted
		getDoRowTotal() &&				// and we haven't been asked not to 
		results.next() &&				// and there are more rows
		(row < rowsTotalUpperLimit)		// and we're still below the limit
	)
	{
		row++;
	}

	/////////////////////////////////////////////////////////////////////////////
	resultsStringBuffer.append("    </table>\n\n");
	// Appended after counting, so the summary sees the final row value.
	resultsStringBuffer.append(getPostTableHTML());
	
	///////////////////////////////////////////////////////////////////////////
	// finish the output files

    if (OutputFormatCache == OUTPUT_FITS) {
             	
        // The FITS file is closed first so the gzip copy reads it complete. The original .fits
        // stays on disk. The name switches to .fits.gz only after a successful copy; an
        // IOException keeps the uncompressed name.
        fitsWriter.close();
		if (dataOutputCompression == COMPRESS_GZIP)
		{
   			try{
		    	String outFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).append(".gz").toString();
		    	GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outFilename));
		    	String inFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString();
		    	FileInputStream in = new FileInputStream(inFilename);
		    	byte[] buf = new byte[1024];
		    	int len;
		    	while ((len = in.read(buf)) > 0)
		    	{
					out.write(buf, 0, len);
		    	}
		    	in.close();
		   		out.finish();
				out.close();
				FITSFileName = new StringBuffer(String.valueOf(FITSName)).append(".fits.gz").toString();
    		}
    		catch (IOException e) {
    		}
		}
	}
    
    if (OutputFormatCache == OUTPUT_CSV) 
    {
    	
		if (CSVWriter != null) 
		{
			// Flushing before closeEntry makes the entry hold all buffered text; closing the
			// writer then finishes the zip or gzip stream.
			CSVWriter.flush();
			if (getOutputCompression() == COMPRESS_ZIP) 
			{
		    	((ZipOutputStream) CSVOutputStream).closeEntry();
			}
	    	CSVWriter.close();
		}
    }
    
    if (OutputFormatCache == OUTPUT_VOT) 
    {
		if (CSVWriter != null) 
		{
			// The footer written last closes the document that the header opened.
			CSVWriter.print(votParser.getFooter());
			CSVWriter.flush();
			if (getOutputCompression() == COMPRESS_ZIP) 
			{
		    	((ZipOutputStream) CSVOutputStream).closeEntry();
			}
	    	CSVWriter.close();
		}
    }   	
    	
  	if (OutputFormatCache != OUTPUT_NONE ) 
  	{   
  		  		
		// One more than the limit is the number of rows actually written: 1,499,999 becomes
		// 1,500,000.
		int rowtemp=rowsWrittenUpperLimit+1;
		// Counting found more rows than the file received, which happens only when the file limit
		// was hit and the row total is enabled.
		if (row > rowsWrittenToFile )
		{   			
			resultsStringBuffer.append(
				new StringBuffer("<p><b> NB The number of rows written to the output file reached the maximum allowed ").append(rowtemp).append("</b>").toString());
		}
	}

    if (OutputFormatCache == OUTPUT_FITS) {
        resultsStringBuffer.append(new StringBuffer(
			"    <p> \n" +
			"      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n").append(
        	"alt=\"Save icon\" /> \n" +
			"      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\">").append(
        	"Download Results File </a>, your results in a FITS file \n").append(
			"      (Contains <b>").toString());
		// Singular and plural row wording follows the count.
		if (rowsWrittenToFile == 1) { 
			resultsStringBuffer.append("1 row</b>, "); 
		}
		else {
			resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile )).append(" rows</b>, ").toString());
		}
		
		File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
        // Taken after any gzip rename, so the size shown is that of the file the link points to.
        long FITSFileSize = FITSFile.length();
        
        // The thresholds are decimal but the divisors binary: 1,500,000 bytes shows as about 1.4
        // MB.
        if (FITSFileSize > 1000000){
            resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(FITSFileSize / 1024.0 / 1024.0))).append(" MB) \n").toString());
        }
        else if (FITSFileSize > 1000){
            resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(FITSFileSize / 1024.0))).append(" KB) \n").toString());
        }
        else{
            resultsStringBuffer.append(new StringBuffer(String.valueOf(FITSFileSize)).append(" bytes) \n").toString());
        }
        resultsStringBuffer.append("</p> \n\n");

		// Adds a second link that passes the FITS file URL to an external viewer launch page.
		resultsStringBuffer.append(new StringBuffer(
			"    <p> \n<img src=\"http://images.archive.example/ssa/topcat.gif\">").append(

			"<a href=\"http://launcher.archive.example:8080/ssa/launch.jsp?file=").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\"").append(
			">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());

    }
        
	if (OutputFormatCache ==  OUTPUT_CSV || OutputFormatCache ==  OUTPUT_VOT) 
	{
		// A null writer here means the file could not be opened, so the user gets an apology
		// paragraph instead of a link.
		if (CSVWriter != null) 
		{
			resultsStringBuffer.append(new StringBuffer(
				"    <p> \n      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n").append(
				"alt=\"Save icon\" /> \n").append(
				"      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\">").append(
				"Download Results File </a>,  \n").append(
				"      (Contains <b>").toString());
			if (rowsWrittenToFile == 1) 
			{ 
				resultsStringBuffer.append("1 row</b>, "); 
			}	
			else 
			{
				resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile )).append(" rows</b>, ").toString());
			}
			File CSVFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString());
			long CSVFileSize = CSVFile.length();
			if (CSVFileSize > 1000000)
			{
				resultsStringBuffer.append(
				new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize / 1024.0 / 1024.0))).append(" MB) \n").toString());
			}
			else if (CSVFileSize > 1000) 
			{
				resultsStringBuffer.append(
					new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize / 1024.0))).append(" KB) \n").toString());
			}
			else 
			{
				resultsStringBuffer.append(new StringBuffer(
					String.valueOf(CSVFileSize)).append(" bytes) \n").toString());
			}
				resultsStringBuffer.append("</p> \n\n");
		
				// Only VOT output gets the extra viewer launch link; CSV output gets just the
				// download link.
				if (OutputFormatCache ==  OUTPUT_VOT) 
				{
					resultsStringBuffer.append(new StringBuffer(
					"    <p> \n" ).append(
					"<img src=\"http://images.archive.example/ssa/topcat.gif\">"
					).append(
					"<a href=\"http://launcher.archive.example:8080/ssa/launch.jsp?file=").append(
					getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\"").append(
					">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>"
					).toString());
				}
    					
			}
			else 
			{
				resultsStringBuffer.append("    <p> \n      Sorry - the server experienced an unknown problem while creating your file, please try again later.\n    </p> \n\n");
			}
        }
        
			// The script's buttons tick or clear every checkbox named "show" in the first form,
			// and the submit button sends the selected rows.
			resultsStringBuffer.append(
				"<SCRIPT LANGUAGE=\"javascript\">function checkAll(){for (var i=0;i<document.forms[0].show.length;i++)document.forms[0].show[i].checked = true;}function uncheckAll(){for (var i=0;i<document.forms[0].show.length;i++)document.forms[0].show[i].checked = false;}</script>If your query returned the specID or targetname attributes then to generate a PDF file of the spectra and thumbnail images of objects listed above select the ones required (max 300) and click on getPDF. Use sparingly as generating the PDF file for a few hundred objects can take several minutes<p>" +
				"<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\" onclick=\"checkAll();\">&nbsp&nbsp;<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"uncheck all\" onclick=\"uncheckAll();\"> <input class=\"FontSans\" type=submit value=\"getPDF\">"
			);
			resultsStringBuffer.append("</form>\n");
			
            // The finished page replaces the previous results in a single publication at the end
            // of a successful run.
            clearResultsHTML();
            addToResultsHTML(resultsStringBuffer.toString());           
		
        }  // end of if (serverinfo!=null}
        
	else
	{
	    // Reached only when serverInfo was null; no connection was opened.
	    generateErrorHTML("<b>Error in run():</b> No serverInfo provided.");
	}
	
}

    
    catch (SQLException se)
    {
    	// Logs the driver message followed directly by the vendor error code; the page shows the
    	// message only.
    	System.err.println(
	    	new StringBuffer("SQLRetrieverThread::run(): an SQLException -> ")
	    	.append(se.getMessage())
	    	.append(se.getErrorCode())
	    	.toString()
    	);
    	generateErrorHTML(new StringBuffer("<b>SQL Error:</b> ").append(se.getMessage()).toString());
	}
	
    catch (Exception ex)
	{
		// Any other failure, including the exception from verifyQueryAndOptions, is logged and
		// published as error HTML.
		System.err.println(new StringBuffer("SQLRetrieverThread::run(): Exception -> ").append(ex.toString()).toString());
		generateErrorHTML(new StringBuffer("<b>Error in run():</b> ").append(ex.toString()).toString());
    }
    
    finally 
    {
		// Cleared before cleanup and before the background e-mail wait, so a poller can see the
		// run as finished while that work continues.
		setQueryProcessing(false);
		
		// Close failures are ignored at each step, so one failure does not prevent the remaining
		// resources from being released.
		if (databaseConnection != null) {
			try { 
				databaseConnection.close();
			} 
			catch (SQLException ex) {}
		}
		// On an error path this is where an open output file gets closed; closing an already
		// closed PrintWriter has no effect.
		if (CSVWriter != null) CSVWriter.close();
		CSVWriter = null;
		CSVOutputStream = null;
		resultsStringBuffer = null; 
		resultsMetaData = null;
		if (results != null) {
			try {
				results.close();
			}
			catch (SQLException ex) {}
		}
		results = null;
		if (databaseQuery != null) {
			try {
				databaseQuery.close();
			}
			catch (SQLException ex) {}
		}
		databaseQuery = null;
		databaseConnection = null;
		// Gives another thread up to 15 one-second sleeps to supply an address through
		// setEmailAddress.
		if (isMightBeBackground())
		{
			int waitCount = 0;
			while ((getEmailAddress() == null) && (waitCount < 15)) // wait up to 15 seconds for an e-mail address
			{
				waitCount++;
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ex) {}
			}
			// Addresses of three characters or fewer are treated as absent, and nothing is written
			// or sent.
			if	(
				(getEmailAddress() != null) && 
				(getEmailAddress().length() > 3)
			)
			{
				// Uses the same uniqID as the data files, so the saved page sits beside them and
				// the mailed link can be formed from the base URL and appendage.
				String HTMLFileName = new StringBuffer(
					String.valueOf(getOutputBaseDIR())
				).append(
					getOutputAppendage()
				).append(
					"results"
				).append(
					uniqID
				).append(
					".html"
				).toString();
				File HTMLFile = new File(HTMLFileName);
				try {
					// If the page cannot be written, the exception is ignored and the e-mail is
					// still attempted.
					HTMLFile.createNewFile();
					FileWriter HTMLfw = new FileWriter(HTMLFile);
					PrintWriter HTMLpw = new PrintWriter(HTMLfw);
					HTMLpw.println(
						HTMLStrings.getHTMLHeadWithScript("6dFGS SQL Query Results", "http://www.archive.example/6dFGS/configurestyles.js")
					);
					HTMLpw.println(
						"<h3>6dFGS Database - SQL Query Results</h3>"
					);
					// Holds the last published page, which is the results table or an error
					// fragment.
					HTMLpw.println(
						htmlResults.toString()
					);
					HTMLpw.println(
						"</body> </html>"
					);
					HTMLfw.close();
				}
				catch (IOException ex) {}
			    // Builds a JavaMail session from the system properties and sends a plain-text
			    // message with one TO and one BCC recipient over SMTP with empty credentials. A
			    // MessagingException is ignored, so a failed send leaves no trace.
			    try {
					Properties properties = System.getProperties();
				
				    //Get a Session object
				    Session session = Session.getInstance(properties, null);
					
				    // construct the message
					MimeMessage message = new MimeMessage(session);
					message.setFrom(new InternetAddress("results@archive.example"));
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(
						getEmailAddress()
					));
			
					message.addRecipient(Message.RecipientType.BCC, new InternetAddress(
					 "copies@archive.example"));
					
					message.setSubject("6dFGS query results");
					message.setText(
						new StringBuffer(
							"The results of your query can be retrieved from \n"
						).append(
							getOutputBaseURL()
						).append(
							getOutputAppendage()
						).append(
							"results"
						).append(
							uniqID
						).append(
							".html"
						).toString()
					);
				
					// send the thing off
					Transport transport = session.getTransport(
							"smtp"
					);
					transport.connect("mail.archive.example", "", "");
					transport.sendMessage(message, message.getAllRecipients());
					transport.close();
				}
				catch (MessagingException ex) {}
			}
		}

    // Requests a garbage collection once the run is over; the JVM may treat this only as a hint.
    System.gc();
    }
	
  } //run
  
}

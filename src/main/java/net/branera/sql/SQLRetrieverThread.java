/*
 * Runs one SQL query per thread against the database described by an SQLServerInfoJDBC, optionally
 * after loading uploaded positions into a session table, and turns the result set into an HTML
 * table fragment plus, on request, a CSV, VOTable or FITS file with optional ZIP or GZIP
 * compression. A caller configures an instance through the synchronized setters, starts run on a
 * thread, then polls isQueryProcessing and getResultsHTML, while isQueryTerminated is checked in
 * every read loop so another thread can stop the work. run reads the rows once: the first rowsHTML
 * rows go into the HTML, rows up to a limit that depends on the column count go to the file, and
 * any further rows are only counted. Protected hook methods let subclasses supply per-column
 * formatters, extra HTML around the table and a check made before rows are read. When the run may
 * continue in the background, the finished HTML is also saved as a page and its URL is mailed.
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
import net.torlavio.CancelThread;
import net.torlavio.FITSWriter;
import net.torlavio.FormatRS;
import net.torlavio.ParseVOT;

import org.apache.log4j.Logger;

import uk.ac.roe.wfau.Properties_SSA;

/**	<p>
 *	Class SQLRetrieverThread implements Runnable and
 *	retrieves the results of a SQL Query. The results are
 *	formatted as an HTML table and may also be written to a
 *	CSV, FITS or VOTable file.
 *	</p>
 */

public class SQLRetrieverThread implements Runnable
{
    
	/**
	 * JDBC objects for one run: run opens them, and its finally block closes each one and sets it
	 * back to null, so they are only valid while run executes.
	 */
	protected	Connection			databaseConnection	  = null;
	protected	Statement			databaseQuery		  = null;
	protected	ResultSet			results				  = null; 
	protected	ResultSetMetaData	resultsMetaData		  = null;
	/**
	 * Row counter for the current run. The read loop increments it before each row is handled, so
	 * getInsertedTableCellsDataHTML prints 1-based numbers. After the counting loop it holds the
	 * total rows seen, which getRowsReturned and getPostTableHTML report.
	 */
	protected	int					row					  = 0;      
	/**
	 * Cap on how far run counts rows when a row total is requested, set to twice the file limit
	 * plus one row's worth; reaching it makes getPostTableHTML say "at least".
	 */
	protected	int					rowsTotalUpperLimit	  = 0;	
	/**
	 * Rows allowed in an output file, derived in run from the column count so that the file holds
	 * about ROWSWRITTEN_UPPERLIMIT values.
	 */
	protected	int					rowsWrittenUpperLimit = 0;	
	/**
	 * Value of row when the write loop ended, captured before the counting loop advances row; used
	 * for the "Contains N rows" text and for the file-limit notice.
	 */
	protected	int					rowsWrittenToFile	  = 0;	
	protected	int					resultsNumColumns	  = 0;      
	public static Logger logger = Logger.getLogger("wsa.simple");
	/**
	 * Holds the current cell's text while the HTML cell is built; overwritten for every column.
	 */
	protected	String				columnData			  = ""; 	
	protected	String[]			columnNames			  = null;    
	protected	SQLDataFormatter[]	columnFormats		  = null;
	
	
	/**
	 * Converts the current result-set row into strings; run gives it the metadata first with
	 * setRSMD and then calls setRS once per row.
	 */
	FormatRS frs = new FormatRS();
    
	/**
	 * Base name and full file name of the CSV or VOTable output. CSVFileName carries the extension
	 * that matches the compression and is reused to build both the disk path and the download
	 * link.
	 */
	String CSVName     = ""; 
	String CSVFileName = ""; 
	
	String FITSName     = ""; 
	String FITSFileName = "";
	/**
	 * Null means no address has been given yet; the background branch in run's finally block waits
	 * for this value to become non-null.
	 */
	String emailAddress = null;
	
	/**
	 * Read only when run opens its statement, so it must be set before run starts to have any
	 * effect.
	 */
	boolean doCancelThread= false;
	
	/**
	 * Helper object that receives the statement and a timeout, plus the thread that runs it; both
	 * exist only when doCancelThread is set, and run interrupts the thread and clears runner in
	 * finally.
	 */
	CancelThread CThread  = null;
	Thread       runner   = null;
	
		/* Running number used to keep output file names unique;
		 * wraps back to 0 after CVSNUM_UPPERLIMIT.
		 */
		private static final int CVSNUM_UPPERLIMIT = 60000;
		private static int CSVNumber = 0;
		/**
		 * Synchronized because it changes shared static state, so threads that call it at the same
		 * moment get different numbers. The sequence is 1, 2, … 60000, then 0: at 60000 the
		 * increment gives 60001, which exceeds the limit and resets the counter to 0.
		 */
		private static synchronized int getNextCSVNumber()
		{
			if ((++CSVNumber) > CVSNUM_UPPERLIMIT)
				CSVNumber = 0;
			return CSVNumber;
		}

	
	/**
	 * Only stores the server info; no connection is made until run executes.
	 */
	public SQLRetrieverThread(SQLServerInfoJDBC newServerInfo)
	{
		setServerInfo(newServerInfo);
	}
    
	protected	SQLServerInfoJDBC	serverInfo	= null;
	protected	synchronized	void	setServerInfo(SQLServerInfoJDBC newServerInfo)
	{ serverInfo = newServerInfo; }
    
	/**
	 * Must be called before run, which reads the flag when it opens its statement.
	 */
	public	void	setCancelThread(boolean ctBoolean)
	{
		doCancelThread = ctBoolean;
	}
	/**
	 * Returns the thread that runs the cancel helper. It is null until run starts it (and only
	 * when doCancelThread is true), and null again after run finishes.
	 */
	public Thread getCanelThread()
	{
		return runner;
	}
	
	//-----------------------------------------------------------------------------------------------
	public	synchronized	void	setUploadFile(String newUploadFile)
	{
		uploadFile = newUploadFile;
	}
	public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader)
	{
		uploadBufferedReader = newUpBufferedReader;
	}
	
    //-----------------------------------------------------------------------------------------------
    
    protected	boolean			queryTerminated	= false;
    /**
     * Another thread sets this to true to stop the upload, read and count loops at the next row.
     * run resets it to false on entry, so setting it before run starts has no effect.
     */
    public synchronized void	setQueryTerminated(boolean status)
    { queryTerminated = status; }
    public synchronized boolean	isQueryTerminated()
    { 
        return queryTerminated; }
    
    //-----------------------------------------------------------------------------------------------
    
    protected	boolean	queryProcessing = true;
    /**
     * Starts as true and is set back to true by setSQLQuery, so a caller that polls before or
     * during run sees true; run's finally block sets it to false.
     */
    public synchronized void	setQueryProcessing(boolean status)
    { queryProcessing = status; }
    public synchronized boolean	isQueryProcessing()
    { return queryProcessing; }
   // -------------------------------------------------------------------------------------
   boolean mightBeBackground = false;
   /**
    * When true, run's finally block waits for an e-mail address, writes the results page to disk
    * and mails its URL.
    */
   public synchronized void	setMightBeBackground(boolean newMBB)
   { mightBeBackground = newMBB; }
   public synchronized boolean	isMightBeBackground()
   { return mightBeBackground; }
   // -------------------------------------------------------------------------------------

    public	synchronized	void	setEmailAddress(String newEmailAddress)
    { emailAddress = newEmailAddress; }
    public	synchronized	String	getEmailAddress()
    { return emailAddress; }
    
    
    //-----------------------------------------------------------------------------------------------

    protected	String	radius	= "0";
    public	synchronized	void	setRadius(String newRadius)
    { radius = newRadius; }
    
    protected	String	pair	= "nearest";
    public	synchronized	void	setPair(String newPair)
    { pair = newPair; }
    

	public static final int SQLROWS_DEFAULT		=   50;
	public static final int SQLROWS_UPPERLIMIT	=  100;	// DO NOT SET ABOVE 100 unless will generate more HTML code!!!
	public static final int ROWSWRITTEN_UPPERLIMIT	= 15000000;
	public static final int FACTOR				=    2;
	protected	int			rowsHTML			=    SQLROWS_DEFAULT;
    /**
     * Clamps the requested count to 0..SQLROWS_UPPERLIMIT. For example, 250 becomes 100, -5
     * becomes 0 and 30 stays 30.
     */
    public 		synchronized	void	setRowsHTML(int newRows)
	{
		if (newRows > SQLROWS_UPPERLIMIT)
			rowsHTML = SQLROWS_UPPERLIMIT;
		else if (newRows < 0)
			rowsHTML = 0;
		else
			rowsHTML = newRows; 
	}
	public 		synchronized	int	getRowsHTML()
	{ return rowsHTML; }

    /**
     * Unsynchronized with run's loops beyond this lock; a value read during a run is the count
     * reached so far, and the final total is only settled after run finishes.
     */
    public 		synchronized	int	getRowsReturned()
	{ return row; }


	/**
	 * When true, run keeps reading rows after the write loop only to count them, up to
	 * rowsTotalUpperLimit; when false, the summary says "more than N" rows.
	 */
	protected	boolean	doRowTotal 	= true; // get row total
	public synchronized boolean getDoRowTotal()
	{ return doRowTotal; }
	public synchronized void setDoRowTotal(boolean status)
	{ doRowTotal = status; }
    
    protected	String	SQLQuery = null;
    /**
     * Also marks the query as processing, so pollers do not see a stale "finished" state from an
     * earlier run.
     */
    public 		synchronized	void	setSQLQuery(String newQuery)
    {
        SQLQuery = newQuery;
        setQueryProcessing(true);
    }
    public 		synchronized	String	getSQLQuery() { return SQLQuery; }
    
    /**
     * Selects the output file written by run; any other value behaves like OUTPUT_NONE for file
     * writing but still limits the loop through OUTPUT_NONE comparisons.
     */
    public 		static final int	OUTPUT_NONE			= 0;
    public 		static final int	OUTPUT_CSV			= 1;
    public 		static final int	OUTPUT_FITS			= 2;
    public 		static final int	OUTPUT_VOT			= 3;
    
    protected	int	dataOutputFormat = OUTPUT_NONE; // this is the default
	
    public		synchronized	void	setOutputFormat(int newFormat)
	{ dataOutputFormat = newFormat; }
	
	public 		synchronized	int	getOutputFormat()
	{ return dataOutputFormat; }
    
    
    /**
     * Compression applied to CSV and VOTable streams; for FITS, only COMPRESS_GZIP has an effect,
     * applied after the file is closed.
     */
    public 		static final int	COMPRESS_NONE		= 0;
    public 		static final int	COMPRESS_ZIP		= 1;
	public 		static final int	COMPRESS_GZIP		= 2;

    
    protected	int					dataOutputCompression = 0;

	public		synchronized	void	setOutputCompression(int newCompression)
	{ dataOutputCompression = newCompression; }
	public		synchronized	int		getOutputCompression()
	{ return dataOutputCompression; }

	
	/**
	 * 524288 bytes is 512 × 1024, the buffer size of each output file stream.
	 */
	public static final int		OUTPUT_BUFFERSIZE = 524288;// 0.5 Meg 
	static String SSSCGIURL;
	
	
	public	String	uploadFile = null;
	public	BufferedReader uploadBufferedReader;

    
    /**
     * Final HTML for the caller. run builds its output in a local buffer and only replaces this at
     * the end, so getResultsHTML returns the previous contents until then.
     */
    protected	StringBuffer		htmlResults = new StringBuffer("");
    protected	synchronized	void	clearResultsHTML()
	{ htmlResults = new StringBuffer(""); }
    protected	synchronized	void	addToResultsHTML(String newLine)
	{ htmlResults.append(newLine); }
    public	synchronized	String	getResultsHTML()
	{ return htmlResults.toString(); }
    
    
    protected		String	HTMLTableRowColorHeader = "#FFFFCC";
    protected		String	HTMLTableRowColorOdd	= "#66CCFF";
    
    protected		String	HTMLTableRowColorEven	= "#CCCCCC";

    public	synchronized	void	setHTMLTableColorRowHeader(String newColor)
    { HTMLTableRowColorHeader = newColor; }
    public 		synchronized	String	getHTMLTableColorRowHeader()
	{ return HTMLTableRowColorHeader; }
    public	synchronized	void	setHTMLTableColorRowOdd(String newColor)
    { HTMLTableRowColorOdd = newColor; }
    public 		synchronized	String	getHTMLTableColorRowOdd()
	{ return HTMLTableRowColorOdd; }
    public	synchronized	void	setHTMLTableColorRowEven(String newColor)
    { HTMLTableRowColorEven = newColor; }
    public 		synchronized	String	getHTMLTableColorRowEven()
	{ return HTMLTableRowColorEven; }

    /**
     * Disk directory prefix. File paths are built as outputBaseDIR + outputAppendage + file name,
     * and links as outputBaseURL + outputAppendage + file name, so the appendage must name the
     * same subpath in both.
     */
    protected	String	outputBaseDIR	= "";
    public	synchronized	void	setOutputBaseDIR(String newDir)
    {  outputBaseDIR = newDir; }
    public	synchronized	String	getOutputBaseDIR()
    {  return outputBaseDIR; }
    
    protected	String	outputBaseURL	= "";
    public	synchronized	void	setOutputBaseURL(String newUrl)
    {  outputBaseURL = newUrl; }
    public	synchronized	String	getOutputBaseURL()
    {  return outputBaseURL; }

    // run stuff before any instance of this class is created
    static
	{	  

    	// Runs once when the class loads, before any instance exists: reads the shared properties
    	// singleton for the CGI base URL used by the checkbox form.
    	Properties_SSA.getSingletonObject();
        SSSCGIURL = Properties_SSA.SSSCGIURL;
        
		// Load the SQL Server JDBC Driver class
		try
		{	  Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
		    Class.forName("net.sourceforge.jtds.jdbc.Driver");
		}
		catch ( ClassNotFoundException  ex )
		{	  
			System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!");
		}
		
	}
    
    
    protected	String	outputAppendage	= "";
    public	synchronized	void	setOutputAppendage(String newAppendage)
    {  outputAppendage = newAppendage; }
    public	synchronized	String	getOutputAppendage()
    {  return outputAppendage; }
   // -------------------------------
	protected	void	generateErrorHTML(String	errorMessage)
	{
		clearResultsHTML();
		addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));
	}
	
	
	/**
	 * Hook for subclasses; the base version gives every column a default SQLDataFormatter. The
	 * column argument is 1-based.
	 */
	protected	SQLDataFormatter	getSQLDataFormatterForColumn(int column)
	{
		return (new SQLDataFormatter());
	}
	
	/**
	 * Builds one formatter per column at index column-1. It relies on resultsNumColumns already
	 * being set from the metadata; with zero columns it returns an empty array.
	 */
	private	SQLDataFormatter[]	getSQLDataFormatterArray()
	{
		SQLDataFormatter[]	tempArray = new SQLDataFormatter[resultsNumColumns];
		for (int column=1; column <= resultsNumColumns; column++)
			tempArray[column-1] = getSQLDataFormatterForColumn(column);
		return tempArray;
	}
	

    
	/**
	 * Hook whose output is placed before the form and table; empty by default.
	 */
	protected	String	getPreTableHTML()
	{
		return "";
	}
	
	/**
	 * Hook that run calls after the header row is built and before any data row is read. An
	 * exception thrown here ends run through the generic catch, and the HTML becomes an error
	 * message.
	 */
	protected void verifyQueryAndOptions() throws Exception
	{
		// Do nothing by default
	}

   /**
    * Builds the summary paragraph from row, rowsHTML and doRowTotal, so it must be called after
    * the counting loop has finished.
    */
   protected String	getPostTableHTML()
   {

   		String	firstPart	= "";
   		String	secondPart	= "";
   		String  extra = "";
   		// With a total requested, row=4286000 and rowsTotalUpperLimit=4286000 add "at least"
   		// because counting stopped at the cap; this text is used only in the total-requested
   		// branch.
   		if (row >= rowsTotalUpperLimit) extra = " <b> at least (i.e. before it was halted) </b> ";
   		
   		if (getDoRowTotal())
   		{
   			
			if (row == 1)	firstPart = "      (Query returned 1 result row, \n ";
			else	firstPart = new StringBuffer().append("      (Query returned ").append(extra).append(row)
											.append(" result rows, \n").toString();

	 		// Example: row=120 and rowsHTML=50 give "Query returned 120 result rows, only the
	 		// first 50 rows are shown".
	 		if (rowsHTML == 0)
				secondPart = "      no rows are shown in the displayed table.) \n";
			else if (row <= rowsHTML)
	 			secondPart = "      all rows are shown in the displayed table.) \n";
			else if (rowsHTML == 1)
	 			secondPart = "      only the first row is shown in the displayed table.) \n";
			else	secondPart = new StringBuffer().append("      only the first ").append(rowsHTML)
										.append(" rows are shown in the displayed table.) \n").toString();
   		}
		else // no row total requested
		{
	 		// Without a total, row stops one past rowsHTML when more rows exist (see the read
	 		// loop), so row > rowsHTML means "more than rowsHTML". Example: rowsHTML=50 and row=51
	 		// give "more than 50 result rows, only the first 50 rows are shown".
	 		if (row <= rowsHTML)
	 		{
	 			if (row == 1)	firstPart = "      (Query returned 1 result row, \n";
				else	firstPart = new StringBuffer().append("      (Query returned ").append(row)
											.append(" result rows, \n").toString();
				secondPart = "      all rows are shown in the displayed table.) \n";
	 		}
	 		else if (rowsHTML == 0)
	 		{
	 			firstPart = "      (Query returned more than 0 result rows, \n";
				secondPart = "      no rows are shown in the displayed table.) \n";
	 		}
	 		else if (rowsHTML == 1)
	 		{
	 			firstPart = "      (Query returned more than 1 result row, \n";
	 			secondPart = "      only the first row is shown in the displayed table.) \n";
	 		}
	 		else
	 		{
	 			firstPart = new StringBuffer().append("      (Query returned more than ").append(rowsHTML)
	 											.append(" result rows, \n").toString();
	 			secondPart = new StringBuffer().append("      only the first ").append(rowsHTML)
															.append(" rows are shown in the displayed table.) \n").toString();
	 		}
   		}

	return (
			new StringBuffer()
				.append("    <p> \n")
				.append(firstPart).append(secondPart)
			    .append("    </p> \n\n")
				.toString()
	);

   }
   
   
	/**
	 * Empty header cell above the row-number column that getInsertedTableCellsDataHTML adds to
	 * each data row; overriding one of the two without the other would misalign the columns.
	 */
	protected	String	getInsertedTableCellsHeaderHTML()
	{ return "        <th>&nbsp;</th> \n"; }
    
    /**
     * Reads the row field, so it must be called after run has incremented row for the current
     * record.
     */
    protected	String	getInsertedTableCellsDataHTML()
	{
		return new StringBuffer().append("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader())
		.append("\"><b>").append(row).append("</b></td> \n").toString();
	}




    /*	--------------------------------------------------------------------------
     *	Method run.
     *	----------
     *	Main method which runs when the thread is executed.
     *	Runs the JDBC SQL query on the SQL database, gets the result set
     *	and its metadata (column names etc.), builds the HTML table and
     *	writes the data to a FITS/VOT/CSV file if requested.
     *	--------------------------------------------------------------------------
     */

    
    public void run()
    {
    		// Resets the state flags so a reused instance starts a fresh run; a terminate request
    		// from an earlier run is cleared here.
    		setQueryProcessing(true);
    		setQueryTerminated(false);
    		
			StringBuffer	resultsStringBuffer			= new StringBuffer("");
			// running number ensures a unique file name
			int runningNumber = getNextCSVNumber();
			// Fields are unpadded, so day 7 at 14:05:09 with running number 12 gives
			// "7_14_5_9_12". The same ID names the CSV, VOTable, FITS and HTML files of this run.
			String uniqID = new
			  StringBuffer().append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).append("_")
			.append(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).append("_")
			.append(Calendar.getInstance().get(Calendar.MINUTE)).append("_")
			.append(Calendar.getInstance().get(Calendar.SECOND)).append("_")
			.append(runningNumber).toString();  
			
			PrintWriter CSVWriter = null;
			OutputStream  CSVOutputStream = null;
			
			// Read once so that a change to the format during the run cannot make the setup, the
			// row loop and the closing steps disagree.
			int OutputFormatCache = getOutputFormat();
		
		try
		{ 
			// Connect to the database just for this thread
			if(serverInfo != null){
				// A fresh connection per run. When serverInfo is null, nothing is opened and the
				// else branch reports an error.
				databaseConnection = DriverManager.getConnection(serverInfo.databaseURL,
																			serverInfo.dbUsername,
																			serverInfo.dbPassword);
				databaseQuery = databaseConnection.createStatement();
				// use a simple thread to cancel the statement
				
				if(doCancelThread){
				CThread = new CancelThread();
				CThread.setStmt(databaseQuery);
				CThread.setTimeoutInSecomds(5400);
				runner = new Thread(CThread);
				runner.start();
				}
				// Check upload file and set the timeout based on that 
				if(uploadFile != null){
					databaseQuery.setQueryTimeout(21600);
					logger.info("SSA,timeout 21600");
				}
				else{
					databaseQuery.setQueryTimeout(5400); // timeout in seconds
				}
				
				// The driver stops at 30000001 rows, more than any limit the loops below can
				// reach.
				databaseQuery.setMaxRows(30000001);
				// set fetch size
				databaseQuery.setFetchSize(500);
				
				// enable ANSI warnings and nulls for this session
				databaseQuery.executeUpdate("set ansi_warnings on set ansi_nulls on");
				
				// check upload file and do upload.
				if(uploadFile ==null){
				   results = databaseQuery.executeQuery(SQLQuery);
				}
				else{
					// Load the uploaded positions into a temporary table, then run the query
					StringBuffer SQLQueryBuffer = null;
					try{
						SQLQueryBuffer = new StringBuffer();
						//create table and add header info
						databaseQuery.executeUpdate("create table #upload "+
									"(up_ra float, up_dec float, up_id int, up_name varchar(32)) ");
						
						File file = new File(uploadFile);
						FileReader fr = new FileReader(file);
						BufferedReader in = new BufferedReader(fr);	
						String line;
						int count = 0;
						// bulk insert for the upload table
						databaseConnection.setAutoCommit(false);
						// Each line of the uploaded file becomes at most one batched insert; a
						// terminate request stops reading early.
						while ((line = in.readLine()) != null && !isQueryTerminated())
						{
						// Counted for every line, including skipped ones, so up_id equals the line
						// number in the file.
						count++;
						String lineTrim = line.trim();
						int noParts = 0;
						// Tokens are split on spaces and commas. "star1, 10.5, -3.2" gives parts
						// star1, 10.5 and -3.2, which become the name, up_ra and up_dec.
						StringTokenizer st = new StringTokenizer(lineTrim, " ,");
							noParts = st.countTokens(); 
							String[] parts = new String[st.countTokens()];
							for(int i=0;i<noParts;i++){
								parts[i] = st.nextToken();
							}
						// Lines with fewer than three tokens are skipped. Tokens after the third
						// are ignored. Single quotes in the name are doubled so they stay inside
						// the SQL string literal.
						if(noParts > 2){
							//just take the first three columns
							databaseQuery.addBatch("insert into #upload  values ("+ 				
						  			parts[1]+","+parts[2]+","+count+",'"+parts[0].replace("'", "''")+"'"+
						  			"\t)");
						}
						} // ends while
						// updateCounts has one entry per batched insert, so its length is the
						// number of accepted lines reported in the HTML.
						databaseConnection.commit();
						int[] updateCounts = databaseQuery.executeBatch();
						databaseConnection.setAutoCommit(true);
						resultsStringBuffer.append(new StringBuffer("<br>")
				    			.append(updateCounts.length).append(" rows uploaded").toString());
						//create SQL query string
						SQLQueryBuffer.append(" create table #x (up_id int,tempxobjID bigint," +
											"distance float)");
						SQLQueryBuffer.append(SQLQuery);
						// The uploaded file is removed once its lines are queued.
						file.delete();
						}catch(FileNotFoundException fnf){}
						
					//run the query
					results = databaseQuery.executeQuery(SQLQueryBuffer.toString());
				}
				// The metadata drives the column names, the formatter count and the writers'
				// column descriptions.
				resultsMetaData = results.getMetaData();
				frs.setRSMD(resultsMetaData);
				
				FITSWriter fw = new FITSWriter();
				ParseVOT pVOT = new ParseVOT();

				// Limit the rows written to file to roughly 15 million values in total.
				resultsNumColumns = resultsMetaData.getColumnCount();
				// Targets ROWSWRITTEN_UPPERLIMIT values per file, rounded to whole thousands of
				// rows, minus one. With 7 columns, 15000000 / 7000 = 2142.86, which rounds to
				// 2143, giving 2143000 − 1 = 2142999.
				rowsWrittenUpperLimit = (int) Math.round(ROWSWRITTEN_UPPERLIMIT / (resultsNumColumns * 1000.0)) * 1000 - 1;
				
				// Fall back to a tiny limit if the estimate is out of range.
				if (rowsWrittenUpperLimit < 1 || rowsWrittenUpperLimit > 
					ROWSWRITTEN_UPPERLIMIT)
					rowsWrittenUpperLimit = 2;
				// Make total rows be twice that allowed to file.
				rowsTotalUpperLimit = 2 * (rowsWrittenUpperLimit+1);
				// Get information about the results set.
				columnNames = new String[resultsNumColumns];
		
				switch (OutputFormatCache)
				{
						case OUTPUT_CSV:							
							// All CSV variants share this base name; only the extension depends on
							// the compression.
							CSVName      = new StringBuffer().append("results").append(uniqID).toString();
		
							switch (getOutputCompression()){	
								case COMPRESS_NONE: 			 
								  // An open failure leaves the stream null, and the later null
								  // checks then skip CSV output and show the "unknown problem"
								  // message.
								  CSVFileName = new StringBuffer(CSVName).append(".csv").toString();
								  
								  try
								  {
									CSVOutputStream = new BufferedOutputStream(  
										new FileOutputStream(
										new StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString()
										),
										OUTPUT_BUFFERSIZE); 
								  }
								
								  catch (Exception ex)
								  { 
									  CSVOutputStream = null; 
								  }
								 
								 break;
								case COMPRESS_ZIP :	
								  CSVFileName = new StringBuffer(CSVName).append(".zip").toString();
								  try
								  {
									// The archive holds one entry named with .csv, so unzipping
									// gives a normal CSV file; the entry is closed before the
									// writer in the closing steps.
									CSVOutputStream = new ZipOutputStream(
										new BufferedOutputStream(  
											new FileOutputStream(
												new 
StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString()
											),
											OUTPUT_BUFFERSIZE
										)); 
						
									((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
									// entry named .csv, better for external programs
									( (ZipOutputStream)CSVOutputStream).putNextEntry (new ZipEntry( (new StringBuffer(CSVName).append(".csv").toString()) ));
								  }
								  
								  catch (Exception ex)
								  { 
									  CSVOutputStream = null; 
								  }
								  
								 break;
								 
								case COMPRESS_GZIP :
								  CSVFileName = new 
													StringBuffer(CSVName).append(".csv.gz").toString();
								  	  
								  try
								  {
									// The GZIP stream is finished when CSVWriter.close closes the
									// chain.
									CSVOutputStream = new 
														GZIPOutputStream( 
															new BufferedOutputStream(
																new
																  FileOutputStream(new 													StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString()
															)
															,				
															OUTPUT_BUFFERSIZE
															)
														);
								  }
								  
								  catch (Exception ex)
								  { 
									  CSVOutputStream = null; 
								  }
								  
								 break;
							} // end output compression switch

							
							// initialise PrintWriter depending on compression
							if (CSVOutputStream != null)
							{	try
								{
									// Autoflush is on, so each println pushes data into the
									// compression or buffer layer.
									CSVWriter = new PrintWriter(	CSVOutputStream, true );
								}
								catch (Exception ex)
								{ 
									CSVWriter = null;
								}
							}
						
					break;
					
					// The FITS path uses FITSWriter instead of CSVWriter; CSVOutputStream stays
					// null in this case.
					case OUTPUT_FITS:
					  	FITSName 		= new StringBuffer().append("results").append(uniqID).toString();
						
						FITSFileName 	= new StringBuffer(FITSName).append(".fits").toString();
						File FITSFile 	= new File(new StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(FITSFileName).toString());
						// A leftover file with the same name is removed before the writer is given
						// the path.
						if (FITSFile.exists()) FITSFile.delete();
						
						fw.setFileName(new StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(FITSFileName).toString());
						fw.setRSMD(resultsMetaData);

				break;
				// VOTable output reuses the CSV stream and writer fields, with .xml names.
				case OUTPUT_VOT:
					pVOT.setRSMD(resultsMetaData);
					CSVName      = new 
					StringBuffer().append("results").append(uniqID).toString();
					switch (getOutputCompression()){	
						case COMPRESS_NONE: 			 
						  CSVFileName = new 
							  StringBuffer(CSVName).append(".xml").toString();
						  try
						  {
							CSVOutputStream = new BufferedOutputStream(  
								new FileOutputStream(
									new 
									StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString()
								),
								OUTPUT_BUFFERSIZE); 
						  }
						
						  catch (Exception ex)
						  { 
							  CSVOutputStream = null; 
						  }
						 
						 break;
						case COMPRESS_ZIP :	
						  CSVFileName = new StringBuffer(CSVName).append(".zip").toString();
						  try
						  {
							CSVOutputStream = new 
								ZipOutputStream(
									new BufferedOutputStream(  
										new FileOutputStream(
											new 
		StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString()
										),
										OUTPUT_BUFFERSIZE
									)); 
							
							((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
							( (ZipOutputStream)CSVOutputStream).putNextEntry ( 
									new ZipEntry( (new StringBuffer(CSVName).append(".xml").toString()) ));
						  }
						  
						  catch (Exception ex)
						  { 
							  CSVOutputStream = null; 
						  }
						  
						 break;
						 
						case COMPRESS_GZIP :
						  CSVFileName = new 
											StringBuffer(CSVName).append(".xml.gz").toString();					  
						  try
						  {
							CSVOutputStream = new 
												GZIPOutputStream( 
													new BufferedOutputStream(
														new
														  FileOutputStream(new 													StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString()
													)
													,				
													OUTPUT_BUFFERSIZE
													)
												);
						  }
						  
						  catch (Exception ex)
						  { 
							  CSVOutputStream = null; 
						  }
						  
						 break;
					} // end output compression switch

					
					// initialise PrintWriter depending on compression
					if (CSVOutputStream != null)
					{	
						try
						{
							CSVWriter = new PrintWriter(	CSVOutputStream, true );
						}
						catch (Exception ex)
						{ 
							CSVWriter = null;
						}
					}
					
					// append header 
					if (CSVWriter != null) {
					// Written only when the stream opened. The value returned by pVOT.setRSMD
					// follows the header, before any row.
					CSVWriter.println(pVOT.getVOTHeader());
					CSVWriter.println(pVOT.setRSMD(resultsMetaData));
					}
	
				break;
					}
				
        // The whole table sits inside a form that posts to the CGI checkbox script, so the per-row
        // checkboxes and the image form below belong to it.
        resultsStringBuffer.append(getPreTableHTML());	
				String checkbox = "checkbox.cgi";
			   	checkbox = SSSCGIURL + checkbox;
            resultsStringBuffer.append(new StringBuffer()
            .append("<form action=\"").append(checkbox).append("\" ").append("method=post>")
            .append("    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" ")
            .append("bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\"> ") 
            .append("\n")
            .toString());
				// Starts true so the header row is built; inside the loop it then tracks whether
				// the current row still goes into the HTML.
				boolean		GenerateHTML = true;
				boolean		doForm = false;
				boolean		RAPresent = false;
				boolean		DecPresent = false;
				int			RACol = 0;
				int			DecCol = 0;
				if (resultsNumColumns > 0)
				{
					if (GenerateHTML)
					{
						// 1st Header row
						resultsStringBuffer.append(new StringBuffer()
							.append("      <tr bgcolor=\"")
						.append(getHTMLTableColorRowHeader()).append("\"> ").append("\n")
							.toString());
						
						resultsStringBuffer.append(getInsertedTableCellsHeaderHTML());
					}
					// The last columns named RA and DEC (ignoring case) are remembered; the
					// checkbox column and the image form appear only when both exist.
					for (int column=1; column <= resultsNumColumns; column++)
					{
						columnNames[column-1] = resultsMetaData.getColumnName(column);
						if (columnNames[column-1].equalsIgnoreCase("RA"))
						{
							RACol = column-1;
							RAPresent = true;
						}
						if (columnNames[column-1].equalsIgnoreCase("DEC"))
						{ 
							DecCol = column-1;
							DecPresent = true;
						}
					}
				
				/* Blank header cell above the checkbox column, if RA and Dec are present */
				if (GenerateHTML && RAPresent && DecPresent)
				{
					// Extra header cell over the checkbox column that each HTML data row gets when
					// RA and Dec are both present.
					resultsStringBuffer.append(new StringBuffer()
						.append("        <th nowrap=\"nowrap\">&nbsp;</th> ").append("\n")
						.toString());
				}
				
				for (int column=1; column <= resultsNumColumns; column++)
				{
					columnNames[column-1] = resultsMetaData.getColumnName(column);

					if (GenerateHTML)
					{
					
						if (columnNames[column-1].length() < 1)
							resultsStringBuffer.append(new StringBuffer()
							.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n").toString());
						else
							resultsStringBuffer.append(new StringBuffer()
							  .append("        <th nowrap=\"nowrap\">").append(columnNames[column-1])
									  .append("</th> ").append("\n")
							    .toString());
					}
					
					
					// The CSV header is the comma-joined column names, ended by println on the
					// last column.
					if (OutputFormatCache == OUTPUT_CSV && CSVWriter != null)
					{
						if (column == resultsNumColumns)
							CSVWriter.println(columnNames[column-1]);
						else
							CSVWriter.print(new StringBuffer().append(columnNames[column-1]).append(",").toString());
						
					}
				}
				if (GenerateHTML) resultsStringBuffer.append("      </tr> ").append("\n");
				}
				
				// Built after resultsNumColumns is known; indexed by column-1 in the row loop.
				columnFormats = getSQLDataFormatterArray();

				verifyQueryAndOptions();

				// Long loop for catching/serving up the results
				 row = 0;
     //------------------------------------------------------------------------------------- 			
        String [] strArray = new String[resultsNumColumns];
   //------------------------------------------------------------------------------------- 			        
				/* Read in the data from the database results set.
				 * Write the data to files as long as required
				 */
				while ((!isQueryTerminated()) &&
					   ((OutputFormatCache != OUTPUT_NONE && row <= rowsWrittenUpperLimit) || GenerateHTML) &&
					   results.next()
					  )
				{
					row++;
					
					// Indicate whether to write the data in rows into an HTML table.
					GenerateHTML = (row <= rowsHTML) && (row <= SQLROWS_UPPERLIMIT);
					
					if (GenerateHTML)
					{
						// Open the HTML table row
						if ((row % 2) == 0)
						{
							resultsStringBuffer.append(new StringBuffer()
									.append("      <tr bgcolor=\"")
									.append(getHTMLTableColorRowEven()).append("\" class=\"RowEven\"> ")
									.append("\n")
									.toString());
						}
						else
						{
							resultsStringBuffer.append(new StringBuffer()
									.append("      <tr bgcolor=\"")
									.append(getHTMLTableColorRowOdd()).append("\" class=\"RowOdd\"> ")
									.append("\n")
									.toString());
						}
						
						// Row-number cell, which must follow the increment of row.
						resultsStringBuffer.append(getInsertedTableCellsDataHTML());
					}
					
					// Strings are only produced when they are used; for FITS-only output past the
					// HTML rows, strArray keeps an older value that is not read.
					if (GenerateHTML || OutputFormatCache == OUTPUT_CSV || OutputFormatCache == OUTPUT_VOT )
						strArray = frs.setRS(results); 
					
// The FITS writer is given the result set at its current row, once per row read.
if(OutputFormatCache == OUTPUT_FITS)
	fw.setRS(results);  

							// The checkbox value is the trimmed RA and Dec text joined by a colon,
							// for example "10.5:-3.2", and is submitted as ch.
							if (RAPresent && DecPresent && GenerateHTML)
							{
								resultsStringBuffer.append(new StringBuffer()
									.append("        <td align=\"right\" nowrap=\"nowrap\"><input type=checkbox name=ch value=\"")
									.append(strArray[RACol].trim()).append(":").append(strArray[DecCol].trim()).append("\">")
									.append("</td> ")
									.append("\n")
									.toString()
									);
							}
							
int column = 1;
// Each column can feed three outputs in the same pass: the HTML cell, the CSV field and the
// VOTable cell.
while( column <= resultsNumColumns ){
								
					if (GenerateHTML)
					{
						columnData =  strArray[column-1];
						resultsStringBuffer.append(new StringBuffer()
								.append("        <td align=\"right\" nowrap=\"nowrap\">")
									.append(columnFormats[column-1].formatDataForHTML(columnData))
								.append("</td> ")
									.append("\n")
									.toString());
					}
					
					// Fields are joined by commas with no quoting, and the last field ends the
					// line.
					if (OutputFormatCache == OUTPUT_CSV && CSVWriter != null)
					{
						if (column == resultsNumColumns)
							CSVWriter.println(strArray[column-1]);
						else 
							CSVWriter.print(new StringBuffer().append(strArray[column-1]).append(",").toString());
					}			
					// The first cell opens <TR> and the last closes it. A single-column row prints
					// both in the column == 1 branch, and a newline follows every cell.
					if (OutputFormatCache == OUTPUT_VOT && CSVWriter != null)
					{
						if (column == 1)
						{
							CSVWriter.print((new StringBuffer().append("<TR><TD>").append(strArray[column-1]).append("</TD>")).toString());
							if (column == resultsNumColumns) CSVWriter.print("</TR>");
						}
						else	
						{
							if (column == resultsNumColumns)
								CSVWriter.println((new StringBuffer().append("<TD>").append(strArray[column-1]).append("</TD></TR>")).toString());
							else
								CSVWriter.print((new StringBuffer().append("<TD>").append(strArray[column-1]).append("</TD>")).toString());
						}
						CSVWriter.print("\n");
					}
					column++;
				} // ends column loop

					if (GenerateHTML) resultsStringBuffer.append("      </tr> ").append("\n");
				}
				// Captured before counting so the "Contains N rows" text shows rows in the file,
				// not the later total.
				rowsWrittenToFile = row;
				// Count the remaining rows in the RS, up to the total limit
				while (	(!isQueryTerminated()) && getDoRowTotal() && results.next()	&& (row < rowsTotalUpperLimit))
					row++;
					
//     ---------------------------------------------------------------------------------				
				resultsStringBuffer.append("    </table>")
				.append("\n\n");
				// Called after counting so that row holds the final total.
				resultsStringBuffer.append(getPostTableHTML());
				
				if (OutputFormatCache == OUTPUT_FITS)
				{
					// The writer is closed before compression, so the copy below reads the
					// complete file.
					fw.close();
					
					// Copies the finished .fits into a .fits.gz in 1 KB chunks and then points the
					// link at the compressed name; an IOException leaves the link on the plain
					// .fits.
					if(dataOutputCompression == COMPRESS_GZIP )
					{
						try 
						{
							String outFilename = new StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(FITSFileName).append(".gz").toString();
							GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outFilename));
							

							String inFilename = new StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(FITSFileName).toString();
													
							FileInputStream in = new FileInputStream(inFilename);
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.finish();
							out.close();
							
							// Only set after the copy succeeded.
							FITSFileName = new StringBuffer(FITSName).append(".fits.gz").toString();
									
						} catch (IOException e) {
						}
					}
				}
				
				// The ZIP entry must be closed before the writer closes the archive, or the entry
				// would not be finished.
				if (OutputFormatCache == OUTPUT_CSV && CSVWriter != null)
				{
					CSVWriter.flush();
					if (getOutputCompression() == COMPRESS_ZIP) 
						((ZipOutputStream)CSVOutputStream).closeEntry();
					CSVWriter.close();
				}
				
				if (OutputFormatCache == OUTPUT_VOT && CSVWriter != null)
				{
					// The footer closes the VOTable document before the stream is flushed and
					// closed.
					CSVWriter.print(pVOT.getFooter());
					
					CSVWriter.flush();
					if (getOutputCompression() == COMPRESS_ZIP) 
						((ZipOutputStream)CSVOutputStream).closeEntry();
					CSVWriter.close();
				}
				
				// row exceeds rowsWrittenToFile only when the counting loop found more rows, so
				// the notice appears only when the file was cut off. rowtemp is the actual number
				// of rows written.
				if (OutputFormatCache != OUTPUT_NONE)
				{
					int rowtemp = rowsWrittenUpperLimit+1;
					if (row > rowsWrittenToFile)
					resultsStringBuffer.append(new StringBuffer()
						.append("<p><b>")
						.append(" NB The number of rows written to the output file reached the maximum "
								+"allowed ")
						.append(rowtemp)
						.append("</b>")
					.toString());
				}
				
				// display the result info
				if (OutputFormatCache == OUTPUT_FITS)
				{
					// Link and size summary for the FITS file, built from the same appendage and
					// file name used for the disk path.
					resultsStringBuffer.append(new StringBuffer()
						.append("    <p> ").append("\n")
						.append("      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" ").append("\n")
						.append("alt=\"Save icon\" /> ").append("\n")
						.append("      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\">")
						.append("Download Results File </a>, your results in a FITS file ").append("\n")
					
						.append("      (Contains <b>").toString());
								
						if (rowsWrittenToFile == 1)
							resultsStringBuffer.append("1 row</b>, ");
						else
							resultsStringBuffer.append(new StringBuffer().append(rowsWrittenToFile).append(" rows</b>, ").toString());
								
								// Sizes above 1000000 bytes are shown in MB of 1024 × 1024 bytes,
								// and sizes above 1000 in KB of 1024 bytes. For example, 1500000
								// bytes is 1500000 / 1048576 ≈ 1.43 MB before formatting by
								// numbersTo1DP.
								File FITSFile = new File(new StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(FITSFileName).toString());
								long FITSFileSize = FITSFile.length();
								if (FITSFileSize > 1000000)	resultsStringBuffer.append(new StringBuffer().append(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0/1024.0)).append(" MB) ").append("\n").toString());
								else if (FITSFileSize > 1000)		resultsStringBuffer.append(new StringBuffer().append(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0)).append(" KB) ").append("\n").toString());
								else										resultsStringBuffer.append(new StringBuffer().append(FITSFileSize).append(" bytes) ").append("\n").toString());	
								
					resultsStringBuffer.append("</p> ").append("\n\n");
						
						resultsStringBuffer.append(new StringBuffer()
								.append("    <p> ").append("\n")
								.append("<img src=\"http://skydata.example/ssa/topcat.gif\">")
								.append("<a href=\"http://skydata.example:8080/ssa/launch.jsp?file=")
								.append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\"")
								.append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)")
								.append("<p>")
								.toString());
				}
				
				// When CSVWriter is null, the stream or writer could not be created, and an
				// apology is shown instead of a link.
				if (OutputFormatCache == OUTPUT_CSV || OutputFormatCache == OUTPUT_VOT )
				{
					if (CSVWriter != null)
					{
						resultsStringBuffer.append(new StringBuffer()
							.append("    <p> ").append("\n")
							.append("      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" ").append("\n")
							.append("alt=\"Save icon\" /> ").append("\n")
							.append("      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\">")
							.append("Download Results File </a>, your results in a ASCII/VOTable file ").append("\n")
							.append("      (Contains <b>").toString());
							
							if (rowsWrittenToFile == 1)
								resultsStringBuffer.append("1 row</b>, ");
							else
								resultsStringBuffer.append(new StringBuffer().append(rowsWrittenToFile).append(" rows</b>, ").toString());
							
								File CSVFile = new File(new StringBuffer(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString());
								long CSVFileSize = CSVFile.length();
								// Same size thresholds as for the FITS file; the size is read
								// after the writer was closed, so it includes the buffered data.
								if (CSVFileSize > 1000000)			resultsStringBuffer.append(new StringBuffer().append(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0/1024.0)).append(" MB) ").append("\n").toString());
								else if (CSVFileSize > 1000)		resultsStringBuffer.append(new StringBuffer().append(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0)).append    (" KB) ").append("\n").toString());	else										resultsStringBuffer.append(new StringBuffer()
								.append(CSVFileSize).append(" bytes) ").append("\n")
								.toString());
								
							resultsStringBuffer.append("</p> ")
							.append("\n\n");
							
							if (OutputFormatCache == OUTPUT_VOT)
							{
								resultsStringBuffer.append(
									new StringBuffer()
										.append("    <p> ").append("\n")
										.append("<img src=\"http://skydata.example/ssa/topcat.gif\">")
										.append("<a href=\"http://skydata.example:8080/ssa/launch.jsp?file=")
										.append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\"")
										.append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)")
										.append("<p>")
										.toString());
							}
								
					}
					else
						resultsStringBuffer.append(new StringBuffer()
							.append("    <p> ").append("\n")
							.append("      Sorry - the server experienced an unknown problem " +
									"while creating your ASCII/VOTable file, please try again later.")
							.append("\n    </p> ")
							.append("\n\n")
							.toString());
				}
				
				// The image form is added only when both coordinate columns exist and at least one
				// row was read. Its check-all scripts walk the ch checkboxes of the first form on
				// the page.
				if (RAPresent && DecPresent && row > 0)
				resultsStringBuffer.append(new StringBuffer()
					// check/uncheck script and the thumbnail extraction form

					.append("<SCRIPT LANGUAGE=\"javascript\">")
					.append("function checkAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = true;}")
					.append("function uncheckAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = false;}")
					.append("</script>")
					.append("To extract images centred on the RA and Decs returned in the above table check the boxes of the objects you wish to view, select the waveband(s) required and enter a size.<p>")
					.append("<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\" onclick=\"checkAll();\">&nbsp&nbsp;")
					.append("<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"uncheck all\" onclick=\"uncheckAll();\">")
					.append("<p>Survey/Waveband (tick at least one box):<br>")
					.append("<table  class=\"norm\" bgcolor=\"#ffffff\" border=\"0\">")
					.append("<tr><td>")
					.append("Blue (UK-J/POSSII-B)")
					.append("</td><td>")
					.append("<INPUT TYPE=\"checkbox\" NAME=\"waveband1\" VALUE=\"1\"></td>")
					.append("<tr><td>")
					.append("Red 1st epoch (ESO-R/POSSI-e)")
					.append("</td><td>")
					.append("<INPUT TYPE=\"checkbox\" NAME=\"waveband2\" VALUE=\"1\"></td>")
					.append("<tr><td>")
					.append("Red 2nd epoch (UK-R/POSSII-R)")
					.append("</td><td>")
					.append("<INPUT TYPE=\"checkbox\" NAME=\"waveband3\" VALUE=\"1\"></td>")
					.append("<tr><td>")
					.append("InfraRed (UK-I/POSSII-I)")
					.append("</td><td>")
					.append("<INPUT TYPE=\"checkbox\" NAME=\"waveband4\" VALUE=\"1\"></td>")
					.append("</table>")
					.append("<p>Size of extracted box: ")
					.append("<input type=\"text\" name=\"size\" value=\"1\" size=4 maxlength=4>")
					.append(" arcmin (maximum 3)")
					.append("<p><input class=\"FontSans\" type=submit value=\"getThumbnails\">")
					.toString());
				
			resultsStringBuffer.append("</form>").append("\n");
				// The result is published in one step, so pollers never see a partly built table.
				clearResultsHTML();
				 
				addToResultsHTML(resultsStringBuffer.toString());
			
			}		

			else //if (serverInfo != null)
			{
				// no server info provided, so report an error
				generateErrorHTML("<b>Error in run():</b> No serverInfo provided."); 
			}

		}
		catch (SQLException ex)
		{
			// The message and the numeric error code are concatenated with no separator, printed
			// to both stdout and stderr, and turned into the HTML error text.
			System.out.println( new StringBuffer()
			.append( "SQLRetrieverThread::run(): an SQLException -> ")
			.append(ex.getMessage())
			.append(ex.getErrorCode())
			.toString() );
			System.err.println( new StringBuffer()
				.append( "SQLRetrieverThread::run(): an SQLException -> ")
				.append(ex.getMessage())
				.append(ex.getErrorCode())
				.toString() );
			generateErrorHTML("<b>SQL Error:</b> " + ex.getMessage());
		}
		catch ( Exception ex )
		{
				// Catches everything else, including failures from verifyQueryAndOptions and from
				// the writers, and replaces the HTML with the exception text.
				System.err.println( new StringBuffer()
					.append( "SQLRetrieverThread::run(): Exception -> ")
					.append(ex.toString())
					.toString() );
				generateErrorHTML("<b>Error in run():</b> " + ex.toString());
		}
			finally
			{
				// The processing flag is cleared first, before cleanup, the background wait or the
				// mail, so pollers can read the HTML while these still run.
				setQueryProcessing(false);
				if (databaseConnection != null)
				{
					try{  databaseConnection.close(); }
					catch (SQLException sqlex)  { System.out.println(sqlex); }
				}
								
				// Closes the file writer when an exception skipped the normal close; each close
				// failure below is ignored so cleanup continues.
				if (CSVWriter != null) CSVWriter.close();
				CSVWriter = null;
				CSVOutputStream = null;
				resultsStringBuffer = null;
				resultsMetaData				  = null;
							if (results           != null) try{  results.close();           }
																							catch (SQLException sqlex)  {}
				results				  = null; 
				if (databaseQuery        != null) 
				{ 
					try{  	databaseQuery.close();
									}
									catch (SQLException sqlex)  {}
				}
				databaseQuery        = null;     
				databaseConnection		  = null;
				
				// The cancel helper's thread is interrupted once the query is over, whether it
				// succeeded or failed.
				if (runner != null){
					System.out.println("interrupting runner");
					try {
					  runner.interrupt();
					}
					catch(Exception e) {
					   System.out.println( new StringBuffer().append("interrupt error ").append(e).toString());
					   }
				}
				runner = null;
				
				// Runs after errors as well, so the saved page may hold an error message rather
				// than a table.
				if (isMightBeBackground()) 
				{
					int waitCount = 0;
					// give the caller up to 15 seconds to supply an e-mail address
					while( (getEmailAddress() == null) && (waitCount < 15)){
						waitCount ++;
						try{Thread.sleep(1000);}catch(InterruptedException ie){}
					}
					// Addresses of three characters or fewer are treated as absent, and no page or
					// mail is produced.
					if (getEmailAddress() != null && getEmailAddress().length() > 3){
						
				// The page name uses the same uniqID as the data files, so it sits next to them
				// under the same appendage.
				String HTMLFileName = new 
				  StringBuffer().append(getOutputBaseDIR()).append(getOutputAppendage()).append("results").append(uniqID).append(".html").toString();
				File HTMLFile = new File(HTMLFileName);
		    try{
					HTMLFile.createNewFile(); 
					FileWriter HTMLfw = new  FileWriter(HTMLFile);
					PrintWriter HTMLpw = new PrintWriter(HTMLfw);
					HTMLpw.println(HTMLStrings.getHTMLHeadWithScript("SSA SQL Query Results", "http://skydata.example/ssa/configurestyles.js"));
					HTMLpw.println("<h3>SSA Database - SQL Query Results</h3>");
					HTMLpw.println(htmlResults.toString());
					HTMLpw.println("</body> </html>");
					HTMLfw.close();
		    }catch(IOException ioe){}
						
						
						// e-mail the location of the results
						try {
			        // Here, no Authenticator argument is used (it is null).
			        Properties properties = System.getProperties();
			        // Uses the JVM system properties for the mail session and no authenticator;
			        // any MessagingException is ignored.
			        Session session = Session.getInstance(properties, null);
	
			        // create the message
			        MimeMessage message = new MimeMessage(session);
			        
			        message.setFrom(new InternetAddress("queries@skydata.example"));
			        
			        message.addRecipient(Message.RecipientType.TO, new InternetAddress(getEmailAddress()));
			        
			        message.addRecipient(Message.RecipientType.BCC, new InternetAddress("operator@skydata.example"));
			        
			        message.setSubject("SuperCOSMOS Science Archive");
			        message.setText("The results of your query can be retrieved from \n" + 
			   getOutputBaseURL() +getOutputAppendage()+"results"+uniqID+".html"	
			        );
			        
			       // Connects to the configured SMTP host and sends to every recipient, including
			       // the BCC copy.
			       Transport  transport = session.getTransport("smtp");
			             transport.connect("smtp.example", "", "");
			        // send email
			        transport.sendMessage(message,
			                              message.getAllRecipients());
			        
			           transport.close();
				
					}catch(MessagingException me){}
						
					}
			
				}
				
			   // Requests garbage collection after the per-run objects have been released.
			   System.gc();
			}
		}

}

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
 *      Runnable class used to perform the actual retrieval of data 
 * from the database.  This class requires an SQL query 
 * be passed before the run() method is called. 
 * 
 *      After performing the query (in run()), the results are retrieved and put 
 * into the htmlResults StringBuffer, which is accessible via getResultsHTML(). 
 * 
 * Options that affect run() include:
 * <ul>
 *<li> <b>setEmailAddress(String address) </b> - 
 * the email address the link to the results is sent to
 * <li> <b>setMightBeBackground(boolean status) </b> - 
 * If the query might run in the background, the results are written to a file and e-mailed
 * <li> <b> setSQLQuery(String sqlQueryText)</b> - 
 * this is necessary, it is the query to be performed
 * <li> <b> setOutputFormat(int format) </b> - this option sets the file type to 
 * CSV, FITS, VOTable or none (just get the html for display in a browser).
 * <li> <b> setOutputCompression(int compressionCode) </b> 
 * - This options indicates the type of compression to be used on the 
 * output files
 * </ul>
 * 
 * @see SQLRetrieverThread
*/
public class SQLRetrieverThreadSIXDF implements Runnable{
	//CLASS CONSTANTS
	/** Default number of rows to show in html table */
	public static final int SQLROWS_DEFAULT = 50;	
	/** Number of rows in the HTML table the user can select */
	public static final int SQLROWS_UPPERLIMIT = 100;
	
	/** Max number of rows that can get written to the output files (cvs, etc.) 
	 */
	public static final int ROWSWRITTEN_UPPERLIMIT = 15000000;
	
	/** Factor for how many more rows than rowsWrittenUpperLimit can
	 * be counted for the query. It ensures
	 * that the total number of rows value is always larger than the 
	 * rowsWrittenUpperLimit, ensuring that the message indicating
	 * the rowsWrittenUpperLimit has been reached is shown. 
	 */
	public static final int FACTOR = 2;
	
	/** Code for no output file to be created - default  */
	public static final int OUTPUT_NONE = 0;
	/** Code for a CSV file (comma deliniated values in an ascii file) */
	public static final int OUTPUT_CSV = 1;
	/** Code for a FITS file */
	public static final int OUTPUT_FITS = 2;
	/** Code for VOTable */
	public static final int OUTPUT_VOT = 3;

	/** Code for output not compressed - default */
	public static final int COMPRESS_NONE = 0;
	/** Code for output zipped */
	public static final int COMPRESS_ZIP = 1;
	/** Code for output gzipped */
	public static final int COMPRESS_GZIP = 2;
	
	
	/**
	 * Static, so every instance builds its Show links from the same value.
	 */
	public static String SHOWCGIURL = "";
	public static String TARCGIURL = "";

            
	/**
    Filename for Uploaded file 
	 */
	public String uploadFile=null;
        
		/** Sets the name of the file to be uploaded **/
		public synchronized void setUploadFile(String newUploadFile){
			uploadFile = newUploadFile;
		}

		/** Object to hold the BufferedReader for the Uploaded file 
		 */
		public BufferedReader uploadBufferedReader;
		/** Sets the BufferedReeader for the file to be uploaded **/
		public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader){
			uploadBufferedReader = newUpBufferedReader;
		}
	
		 
	/** Server information for this thread */
	protected SQLServerInfoJDBC serverInfo = null;
	
	protected synchronized void setServerInfo(SQLServerInfoJDBC newServerInfo){
		serverInfo = newServerInfo;
	}
	
	/** Flag to indicate that the query was made to stop before completion. 
	 * If the query was terminated by setting this flag then only the results to
	 * that point of termination will be returned in the String from 
	 * getResultsHTML().
	 *
	 * This should be accessed through the 
	 * isQueryTerminated() and setQueryTerminated() methods.
	 */
	protected boolean queryTerminated = false;

		/** Sets the boolean indicating the query should stop */ 
		public synchronized void setQueryTerminated(boolean status){
			queryTerminated = status;
		}

		/** Indicates if the query has been told to stop */ 
		public synchronized boolean isQueryTerminated(){
			return queryTerminated;
		}
		
	/** Flag to indicate when the requested query is being processed, i.e. TRUE 
	 * from when the query is set to when run() finishes (or throws an error).  
	 * 
	 * This is useful if the servlet wishes to wait until query has finished (
	 * i.e. further processing depends on reults becoming available.
	 * 
	 * This should be accessed through the 
	 * isQueryProcessing() and setQueryProcessing() methods.
	 */
	protected boolean queryProcessing = true;

		/** Sets the boolean indicating the query is being processed */ 
		public synchronized void setQueryProcessing(boolean status){
			queryProcessing = status;
		}

		/** Indicates if the query is still being processed, it returns FALSE 
		 * when run() has finished processing.
		 * Check - getResultsHTML returns errors found during processing, or 
		 * real results.
		 */ 
		public synchronized boolean isQueryProcessing(){
			return queryProcessing;
		}

	/** Flag indicating if query might run in the background, if so, 
	 * run() writes the results to an HTML file and e-mails a link to it
	 */
	boolean mightBeBackground = false;
		/** Set the Flag indicating if query might run in the background, 
		 * if so, the email functionality is activated */
		public synchronized void setMightBeBackground(boolean newMBB){
			mightBeBackground = newMBB;
		}
		/** get the Flag indicating if query might run in the background, 
		 * if so, the email functionality is activated */
		public synchronized boolean isMightBeBackground(){
			return mightBeBackground;
		}

		
	/** Email address the results link is sent to */
	String emailAddress = null;
	public synchronized void setEmailAddress(String newEmailAddress){
		emailAddress = newEmailAddress;
	}
	public synchronized String getEmailAddress(){
		return emailAddress;
	}

	/** Match-radius for cross-matches */
	protected String radius = "0";
		/** Sets the radius in which to look for cross-matches */
		public synchronized void setRadius(String newRadius){
			this.radius = newRadius;
		}
		
	/** Pair option specifies which counterpart to use in cases with multiple matches */
	protected String pair = "nearest";
		public synchronized void setPair(String newPair){
			this.pair = newPair;
		}

	/** Max number of result rows shown in the HTML Table. */
	protected int rowsHTML = SQLROWS_DEFAULT;

		/** Sets the Max number of rows Results in the HTML Table that can be returned.  
		 * If number is higher than SQLROWS_UPPERLIMIT then that limit is used instead. */
		public synchronized void setRowsHTML(int newRows){
			// Out-of-range requests are clamped rather than rejected, e.g. 500 becomes 100 and -5
			// becomes 0.
			if(newRows > SQLROWS_UPPERLIMIT){
				rowsHTML = SQLROWS_UPPERLIMIT;
			}
			else if(newRows < 0){
				rowsHTML = 0;
			}
			else rowsHTML = newRows;
		}
		/** Gets the number of rows Results in the HTML Table that will be returned.  */
		public synchronized int getRowsHTML(){
			return rowsHTML;
		}
	/** gets the number row that the most recent run() got to before returning  */ 
    public synchronized int getRowsReturned(){
    	// After a run this may include rows that were only counted, so it can exceed the rows
    	// shown or written.
    	return row;
    }

	/** Flag TRUE by default - indicates that after the rows to show and write 
	 * have been read, run() should continue counting the remaining rows 
	 * (up to rowsTotalUpperLimit) in order to report the number of matching rows.
	 */
	protected boolean doRowTotal = true;
		/** Gets doRowTotal - see doRowTotal for details */
		public synchronized boolean getDoRowTotal(){return doRowTotal;}
	/** sets the doRowTotal boolean - see doRowTotal for details */
	public synchronized void setDoRowTotal(boolean status){
		this.doRowTotal = status;
	}

		
	/** The Query to perform
	 *@see #setSQLQuery(String)
	 *@see #getSQLQuery()
	 */ 
	protected String SQLQuery = null;
		
		/**
		 *  Set the Query to perform
		 *@param  newQuery  String of the Query
		 */
		public synchronized void setSQLQuery(String newQuery){
			// Marking the query as processing here, not only in run(), lets a caller that polls
			// right after setting the query wait even before the thread has started.
			SQLQuery = newQuery;
			setQueryProcessing(true);
		}

		/** Returns the Query to perform
		 *@return SQLQuery string
		 */
		public synchronized String getSQLQuery(){
			return SQLQuery;
		}


	/** The File format for the output
	 */
	protected int dataOutputFormat = OUTPUT_NONE;
		public synchronized void setOutputFormat(int newFormat){
			dataOutputFormat = newFormat;
		}
		public synchronized int getOutputFormat(){
			return dataOutputFormat;
		}
		
	/** The type of compression to used for the outpur. 
	 * Should be one of the COMPRESS_* codes */
	protected int dataOutputCompression = COMPRESS_NONE;
		public synchronized void setOutputCompression(int newCompression){
			dataOutputCompression = newCompression;
		}
		public synchronized int getOutputCompression(){
			return dataOutputCompression;
		}
		
		


	/** StringBuffer for the results of the Query optionally in HTML form*/
	protected StringBuffer htmlResults = new StringBuffer("");		

	/** Clears the results HTML / appends a line to the results HTML */
	protected synchronized void clearResultsHTML(){htmlResults = new StringBuffer("");}
	protected synchronized void addToResultsHTML(String newLine){htmlResults.append(newLine);}
		/** Returns the results HTML Text
		 *@return htmlResults string
		 */
		public synchronized String getResultsHTML(){
			return htmlResults.toString();
		}



	/** The Colors used for the HTML table rows (header, odd and even rows), 
	 * in hex RGB format: defaults FFFFCC, 66CCFF and CCCCCC.
	 *
	 * @see setHTMLTableColorRowHeader(String)
	 * @see getHTMLTableColorRowHeader()
	 */
	protected String HTMLTableRowColorHeader = "#FFFFCC";
		protected String HTMLTableRowColorOdd = "#66CCFF";
		protected String HTMLTableRowColorEven = "#CCCCCC";
		
		/**
		 *  Set the RowHeader value for the color value
		 *@param  newColor  String of the hex value AABBCC
		 */
		public synchronized void setHTMLTableColorRowHeader(String newColor){
			HTMLTableRowColorHeader = newColor;
		}

		/** Returns the RowHeader row HTML Text Table Cell setting, 
		 *@return HTMLTableColorRowHeader string (RGB use in Hex AABBCC format)
		 * 
		 * @see setHTMLTableColorRowHeader(String)
		 * @see getHTMLTableColorRowHeader()
		 */
		public synchronized String getHTMLTableColorRowHeader(){
			return HTMLTableRowColorHeader;
		}

		/**
		 *  Set the RowOdd value for the color value
		 *@param  newColor  String of the hex value AABBCC
		 */
		public synchronized void setHTMLTableColorRowOdd(String newColor){
			HTMLTableRowColorOdd = newColor;
		}

		/** Returns the RowOdd row HTML Text Table Cell setting, 
		 *@return HTMLTableColorRowOdd string (RGB use in Hex AABBCC format)
		 * 
		 * @see setHTMLTableColorRowOdd(String)
		 * @see getHTMLTableColorRowOdd()
		 */
		public synchronized String getHTMLTableColorRowOdd(){
			return HTMLTableRowColorOdd;
		}


		/**
		 *  Set the RowEven value for the color value
		 *@param  newColor  String of the hex value AABBCC
		 */
		public synchronized void setHTMLTableColorRowEven(String newColor){
			HTMLTableRowColorEven = newColor;
		}

		/** Returns the RowEven row HTML Text Table Cell setting, 
		 *@return HTMLTableColorRowEven string (RGB use in Hex AABBCC format)
		 * 
		 * @see setHTMLTableColorRowEven(String)
		 * @see getHTMLTableColorRowEven()
		 */
		public synchronized String getHTMLTableColorRowEven(){
			return HTMLTableRowColorEven;
		}


	/** this string is the Base DIR (file system DIR) that will have
	 *the {@linkplain #getOutputAppendage outputAppendage} appended to it
	 * and then the fileName (CSVFileName/FITSFileName) concatenated onto 
	 * that to make fully qualified filename.  
	 * 
	 * @see setOutputBaseDIR(String)
	 * @see getOutputBaseDIR()
	 */ 
	protected String outputBaseDIR = "";

		/** sets the Base DIR (file system DIR) that will have
		 *the {@linkplain #getOutputAppendage outputAppendage} appended to it
		 * and then the fileName (CSVFileName/FITSFileName) concatenated onto 
		 * that to make fully qualified filename.  
		 * @param  newDir string for the Base DIR for the output files
		 */
		public synchronized void setOutputBaseDIR(String newDir){
			outputBaseDIR = newDir;
		}

		/** gets the outputBaseDIR string - the Base DIR (file system DIR) that will have
		 * the {@linkplain #getOutputAppendage outputAppendage} appended to it
		 * and then the fileName (CSVFileName/FITSFileName) concatenated onto 
		 * that to make fully qualified filename.  
		 *@return outputBaseDIR string
		 */
		public synchronized String getOutputBaseDIR(){
			return outputBaseDIR;
		}
		

	/** this string is the Base URL (or URL-like |http://some/place/ string) that will have
	 *the {@linkplain #getOutputAppendage outputAppendage} appended to it
	 * and then the fileName (CSVFileName/FITSFileName) concatenated onto that to make fully qualified filename.  
	 */ 
	protected String outputBaseURL = "";

		/** sets the Base URL (URL-like |http://some/place/ string) that will have
		 *the {@linkplain #getOutputAppendage outputAppendage} appended to it
		 * and then the fileName (CSVFileName/FITSFileName) concatenated onto that to make fully qualified filename.  
		 * @param  newUrl string for the output url (NB must end with a trailing / and can not have a file at the end of it)
		 */
		public synchronized void setOutputBaseURL(String newUrl){
			outputBaseURL = newUrl;
		}

		/** gets the outputBaseURL str - the Base URL (URL-like |http://some/place/ string) that will have
		 * the {@linkplain #getOutputAppendage outputAppendage} appended to it
		 * and then the fileName (CSVFileName/FITSFileName) concatenated onto that to make fully qualified filename.  
		 *@return outputBaseURL string
		 */
		public synchronized String getOutputBaseURL(){
			return outputBaseURL;
		}

	/** this relative dir string is appended to the {@linkplain #getOutputBaseURL outputBaseURL} 
	 * and to the {@linkplain #getOutputBaseDIR outputBaseDIR}, and then the
	 * fileName (CSVFileName/FITSFileName) gets concatenated onto 
	 * it to make the fully qualified filename.
	 */ 
	protected String outputAppendage = "";
		
		/** sets the relative dir str that is placed between the base URL/DIR and the 
		 * fileName (CSVFileName/FITSFileName)
		 * @param  newAppendage  String for the relative dir of the CSV/FITS 
		 * 						file
		 */
		public synchronized void setOutputAppendage(String newAppendage){
			outputAppendage = newAppendage;
		}

		/** gets the relative dir str that is placed between the base URL/DIR and the 
		 * fileName (CSVFileName/FITSFileName)
		 *@return dir String of the relative dir of the CSV/FITS file
		 */
		public synchronized String getOutputAppendage(){
			return outputAppendage;
		}

		

	/** Generate the html error string from the passed error to hmltResults.  
	 * @param errorMessage Text of error to be shown
	 */
	protected void generateErrorHTML(String errorMessage){
		clearResultsHTML();
		addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));
	}
		
		
        protected boolean showHMS = true;
        public synchronized void setShowHMS(boolean status){
                showHMS = status;
        }
        public synchronized boolean getShowHMS(){return showHMS;}
	
	protected boolean linkTAR = false;
	public synchronized void setLinkTAR(boolean status){
		this.linkTAR = status;
	}
	public synchronized boolean getLinkTAR(){return linkTAR;}
	
	/** Fetches the appropriate SQLDataFormatter instance needed for the output 
	 * of data from a SQL ResultSet in the given column of the ResultSet.  
	 * RA and Dec columns get a sexagesimal formatter if showHMS is set, 
	 * all other columns a simple SQLDataFormatter.
	 * 
	 *NB Assumes that the resultsMetaData OBJECT has been initialised.
	 * @param  column  int column that is being retrieved 
	 * (i.e. the data being requested is for resultsMetaData.getColumnName(column)
	 * @return SQLDataFormatter for formatting for HTML/CSV.
	 */
	protected SQLDataFormatter getSQLDataFormatterForColumn(int column){
		String colName = "";
		String colType = "";
		// If the name cannot be read, the column gets the plain formatter.
		try{colName = resultsMetaData.getColumnName(column);}catch(SQLException e){colName = "";}
		//sexagesimal column data, first RA then Dec please
		if(colName.equalsIgnoreCase("RA") || colName.equalsIgnoreCase("OBSRA") || colName.equalsIgnoreCase("UP_RA")){
			if(getShowHMS()) return new SQLDataFormatterSexagecimal(true,2);
			else             return new SQLDataFormatter();
		}
		else if(colName.equalsIgnoreCase("DEC") || colName.equalsIgnoreCase("OBSDEC") || colName.equalsIgnoreCase("UP_DEC")){
			if(getShowHMS()) return new SQLDataFormatterSexagecimal(false,1);
			else             return new SQLDataFormatter();
		}
		else return new SQLDataFormatter();
	}
	
    
    /** fill the array of data formatters for use with the results set in run(). 
     *Called in run() after resultsMetaData and Results are set and before 
     *results.next is called
     */
    private SQLDataFormatter[] getSQLDataFormatterArray(){
		// resultsNumColumns and resultsMetaData must be set first. Zero columns gives an empty
		// array, and index column-1 holds the formatter for column number column.
		SQLDataFormatter[] tempArray = new SQLDataFormatter[resultsNumColumns];
		for(int column=1; column <=resultsNumColumns; column++) tempArray[column-1] = getSQLDataFormatterForColumn(column);
		return tempArray;
    }
        


	/** 
	 * Checks the query results against the requested options.
	 * @throws Exception if linkTAR is true but the results have no targetname column
	 */
	protected void verifyQueryAndOptions()throws Exception{
		if(getLinkTAR()){
			boolean searchingTargetName = true;
			// Stops at the first TARGETNAME match, compared case-insensitively. columnNames must
			// already be filled.
			for(int column = 1; searchingTargetName && column<=resultsNumColumns; column++){
				if(columnNames[column-1].equalsIgnoreCase("TARGETNAME")){
					searchingTargetName = false;
				}
			}
			if(searchingTargetName)
				throw new Exception("A TAR file was requested with the 'tar=yes' option but the query results "+
				"do not contain the column 'targetname' so the request cannot be completed. "+
				"Please include the 'targetname' column from any table if you wish to obtain a TAR file.");
		}
	}
	

	/** Additional HTMLText to be placed at the front of the Results,
	 * here it just returns "". Subclasses should override
	 * this method if they wish to insert additional text before the table */
	protected String getPreTableHTML(){ return "";}
	/**
	 * Builds the optional TAR request paragraph and the row-count summary shown after the table.
	 * It reads row, rowsHTML and rowsTotalUpperLimit, so it must be called only after both row
	 * loops in run() have ended.
	 */
	protected String getPostTableHTML(){ 
		StringBuffer tempStringBuffer = new StringBuffer("");
		//first the TAR file request line
		if(getLinkTAR()){
			tempStringBuffer.append(
		        new StringBuffer("    <p> \n")
			   .append("      <img src=\"").append(getOutputBaseURL()).append("images/icons/tar.gif\" ")
			   .append("alt=\"Tar icon\" /> \n")
			   .append("      <a href=\"").append(TARCGIURL).append("?file=").append(getOutputAppendage()).append(CSVFileName)
			   .append("&email=").append(getLinkEMAIL()).append("\" >")
			   .append("Request a TAR archive</a>")
			   .append("      of all available FITS files relating to objects returned by your query. \n")
			   .append("      An e-mail will be sent to <i>").append(getLinkEMAIL()).append("</i> once your TAR file is ready. \n ")
		       .append("      (Estimated size of the TAR is ").toString()
			);
			// Assumes 200000 bytes per result row. For example, 30 rows gives 6000000 bytes, shown
			// as 5.7 MB (6000000/1048576), and 3 rows gives 600000 bytes, shown as 585.9 KB. row
			// is the full counted total here, not the number of rows written to the file.
			double TARFileEstimate = row * 200000.0;
			// The thresholds are decimal (1000, 1000000) while the divisors are binary (1024). So
			// a value just over 1000000 bytes is shown as about 1.0 MB.
			if(TARFileEstimate > 1000000){
	        	tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024.0/1024.0)))
			                       .append(" MB). \n")
	                               .toString()
	                );	
			}
			else if(TARFileEstimate > 1000){
	        	tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024.0)))
			                       .append(" KB). \n")
	                               .toString()
	                );
			}
			else{
				tempStringBuffer.append(new StringBuffer(String.valueOf(TARFileEstimate))
				                       .append(" bytes). \n")
				                       .toString()
				);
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
		String secondPart = "";
        String firstPart;
        String extra ="";
		// row only reaches rowsTotalUpperLimit when the counting loop stopped at its cap, so the
		// printed total is a lower bound. This must run after both loops in run() have finished.
		if (row >= this.rowsTotalUpperLimit){
			extra = " <b> at least (i.e. before it was halted) </b> ";
		}
		
		// Without the row total, row holds at most what the first loop read. The text then says
		// "more than" instead of giving an exact figure.
		if(getDoRowTotal()){
			if(row==1) firstPart = "      (Query returned 1 result row, \n ";
			else firstPart = new StringBuffer("      (Query returned ").append(extra).append(row).append(" result rows, \n").toString();
			if(rowsHTML==0) secondPart = "      no rows are shown in the displayed table.) \n";
			else if(row<=rowsHTML) secondPart = "      all rows are shown in the displayed table.) \n";
			else if(rowsHTML==1) secondPart = "      only the first row is shown in the displayed table.) \n";
			else secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
		}
		else{
			if(row<=rowsHTML){
				if(row==1) firstPart = "      (Query returned 1 result row, \n";
				else firstPart = new StringBuffer("      (Query returned ").append(row).append(" result rows, \n").toString();
				secondPart = "      all rows are shown in the displayed table.) \n";
			}
			else if(rowsHTML==0){ 
				firstPart = "      (Query returned more than 0 result rows, \n";
				secondPart = "      no rows are shown in the displayed table.) \n";
			}
			else if(rowsHTML==1){
				firstPart = "      (Query returned more than 1 result row, \n";
	            secondPart = "      only the first row is shown in the displayed table.) \n";
			}
			else{
				firstPart = new StringBuffer("      (Query returned more than ").append(rowsHTML).append(" result rows, \n").toString();
				secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
			}
		}
		
	        
	    return new StringBuffer(tempStringBuffer.toString()).append("    <p> \n").append(firstPart).append(secondPart).append("    </p> \n\n").toString();                                          
	        
		
	}
	
	/** Returns the HTML code of the two extra header cells placed before 
	 * the column headings of the html results table.
	 * 
	 * ALSO resets the specIdColumn etc values for a new result set, 
	 * this is VERY IMPORTANT for the functionality of the getInsertedTableCellsDataHTML()
	 * method, so this resetting should not be removed.
	 *@see specIdColumn
	 */
	protected String getInsertedTableCellsHeaderHTML(){
		specIdColumn = 0;
		targetNameColumn = 0;
		targetIdColumn = 0;
		return "        <th>&nbsp;</th> \n        <th>&nbsp;</th> \n";
	}
	
	/** Returns the HTML text of the two extra cells at the start of each data row:
	 * the row number, and a Show link (to SHOWCGIURL with the targetname, 
	 * targetid and specid of the row) if a targetname or specid column is present.
	 * Both cells have the background color of the row headers.
	 *@see specIdColumn 
	 *@see getInsertedTableCellsHeaderHTML()
	 */
	protected String getInsertedTableCellsDataHTML(){
		StringBuffer resultString = new StringBuffer("");
		//now reset to new row values.
		String specid = "-1";  String targetname = "-1"; String targetid = "-1";
		//if the columns have not been located yet, find them by name
		if(targetNameColumn == 0){
			targetNameColumn = -1;	specIdColumn = -1;	targetIdColumn = -1;
			for(int column=1; column <=resultsNumColumns; column++){
				if(targetNameColumn < 0 && columnNames[column-1].equalsIgnoreCase("TARGETNAME"))	targetNameColumn = column;
				if(specIdColumn < 0 && columnNames[column-1].equalsIgnoreCase("SPECID"))	specIdColumn = column;
				if(targetIdColumn < 0 && columnNames[column-1].equalsIgnoreCase("TARGETID"))	targetIdColumn = column;
			}
		}
		//get the values for this row (col index in column in range 1->resultsNumColumns)
		if(targetNameColumn > 0){try{targetname = results.getString(targetNameColumn);}catch(SQLException se){targetname = "-1";}}
		if(specIdColumn > 0){try{specid = results.getString(specIdColumn);}catch(SQLException se){specid = "-1";}}
		if(targetIdColumn > 0){try{targetid = results.getString(targetIdColumn);}catch(SQLException se){targetid = "-1";}}
		
		resultString.append("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"><b>").append(row).append("</b></td> \n");
		// Either a targetname or a specid column is enough for the Show link. Values not found are
		// passed as "-1".
		if(targetNameColumn > 0 || specIdColumn > 0){   //cell with a link to the Show page for this row
			resultString.append("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n")
			.append("          <a href=\"").append(SHOWCGIURL).append("?")
			.append("name=").append(targetname)
			.append("&tid=").append(targetid)
			.append("&specid=").append(specid)
			.append("\" target=\"Show\">Show</a> \n")
			.append("        </td> \n");
		}
		else {   //just put a non-breaking space
			resultString.append("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\">&nbsp;</td> \n");
		}
		return resultString.toString();
	}
	
	private int specIdColumn = 0; 
	private int targetNameColumn = 0;
	private int targetIdColumn = 0;
	

	/** E-mail address shown in, and passed by, the TAR request link */
        protected String linkEMAIL = "";
        public synchronized void setLinkEMAIL(String newEmail){linkEMAIL=newEmail;}
        public synchronized String getLinkEMAIL(){return linkEMAIL;}
                

	
	/**
	 *  Constructor for the SQLRetrieverThreadSIXDF object
	 *  
	 *  @param databaseURL the URL to the jdbc- capable DB to be queried by the thread 
	 */
	public SQLRetrieverThreadSIXDF(String databaseURL){
		// A null URL is not rejected here; run() reports it as an error page instead.
		this.databaseURL = databaseURL;
	}
	
        /**
         * The jTDS driver is registered once when the class loads, so DriverManager can resolve
         * the database URL. If loading fails it is only logged, and getConnection() in run() then
         * raises an SQLException, which is reported as an SQL error.
         */
        static
        {
            try
            {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            }
            catch(ClassNotFoundException e)
            {
            		System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!");
            }
        }
	
	

	//       BELOW IS OUTPUT FILE RELATED STUFF - and WRITING TO FILE
	//OUTPUT_FILE_RELATED_VARIABLES
	
	/** Max number of rows written to the output files (cvs, etc.), calculated in run() 
	 */
	protected int rowsWrittenUpperLimit = 0;
	/** Max number of rows overall than can be counted - only used if 
	 * doRowTotal is true 
	 */
	protected int rowsTotalUpperLimit  = 0;

	/** Connection, statement and results used by run() */
	protected Connection databaseConnection = null;
	protected String databaseURL = null;
	protected Statement databaseQuery = null;
	protected ResultSet results = null;
	protected ResultSetMetaData resultsMetaData = null;
	/** Number of the row run() has reached */
	protected int row = 0;
	/** Number of rows written to the output file(s) */
	protected int rowsWrittenToFile = 0;
	protected int resultsNumColumns = 0;
	protected String columnData = "";
	protected String[] columnNames = null;
	protected SQLDataFormatter[] columnFormats = null;

		
		//OUTPUT_FILE_RELATED_CONSTANTS
		/** size of the buffer for the output files ~ 0.5Meg */
		public static final int OUTPUT_BUFFERSIZE = 524288;
		/**
		 * Upper bound for the wrapping counter used in output file names.
		 */
		private static final int CVSNUM_UPPERLIMIT = 60000;
		
		/** Running number for output files between 0 and CVSNUM_UPPERLIMIT, 
		 * NB this can be the same as a previous value once the number wraps round,
		 * so it is combined with the date and time in the filename
		 */
		private static int CSVNumber = 0;
		/**
		 * Static and synchronized, so concurrent threads get different numbers. The sequence runs
		 * 1..60000 and then wraps to 0, so a number repeats only after 60001 calls.
		 */
		private static synchronized int getNextCSVNumber(){
			CSVNumber++;
			if(CSVNumber>CVSNUM_UPPERLIMIT)	CSVNumber = 0;
			return CSVNumber;
		}
		
	 
	/** Formats each result row into strings */
	FormatRS frs = new FormatRS();
	
	/** String that will contain the output file name without extension, BUT no the base directory path
	 * or web-app dir path - if OUPUT_CSV or OUTPUT_VOT is the specified  format. (else-wise it is just an empty string)
	 */
	String CSVName = "";
	/** String that will contain the full CVSfileName BUT no the base directory path
	 * or web-app dir path - if OUPUT_CSV or OUTPUT_VOT is the specified  format. (else-wise it is just an empty string) 
	 */
	String CSVFileName = "";
	/** String that will contain the FITS name without extension BUT no the base directory path
	 * or web-app dir path - if OUPUT_FITS is the specified  format. (else-wise it is just an empty string) 
	 */
	String FITSName ="";
	/** String that will contain the full FITSfileName BUT no the base directory path
	 * or web-app dir path - if OUPUT_FITS is the specified  format. (else-wise it is just an empty string) 
	 */
	String FITSFileName = "";

	public void run(){
	    	//Initialise variables
	    setQueryProcessing(true);  //set queryProcessing started - cleared at end
	    this.setQueryTerminated(false);  //clear the query terminated flag
	    StringBuffer resultsStringBuffer = new StringBuffer("");
	    //Unique code number for CSV/FITS/HTML filename creation (one code for all)
	    int runningNumber = getNextCSVNumber();
	    // Day of month, hour, minute and second plus the running number, e.g. "14_9_5_7_42". It
	    // gives file names like results14_9_5_7_42.csv, and the same stem is reused for the
	    // background HTML file.
	    String uniqID = new StringBuffer(String.valueOf(Calendar.getInstance().get(Calendar.DATE)))
	      .append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))
	      .append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.MINUTE)))
	      .append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.SECOND)))
	      .append("_").append(runningNumber).toString();
	      
	        
	    //SETUP variables to do with writing to file (incl. HTML output)
    	PrintWriter CSVWriter = null;  //PrintWriter (using printLn) connected to the output stream
		OutputStream CSVOutputStream = null;
    	// The format is read once, so a setOutputFormat() call during the run cannot switch
    	// branches halfway through. The compression code, in contrast, is read again at each use.
    	int OutputFormatCache = getOutputFormat(); //set 
	    try
	    {
				if(databaseURL != null){
				  databaseConnection = DriverManager.getConnection(databaseURL);
				  //now if this is a upload file search... 
				  if(uploadFile == null){ //normal query
					databaseQuery = databaseConnection.createStatement();
				    // The timeout is in seconds, so 7200 allows a query up to two hours.
				    databaseQuery.setQueryTimeout(7200);
				    results = databaseQuery.executeQuery(SQLQuery);
				  }
				  else{//upload query - load the uploaded positions into a temp table first
					   // Only the upload path uses a scrollable, updatable statement. Normal
					   // queries use a default forward-only statement.
					   databaseQuery = databaseConnection.createStatement(  //scroll insensitive, updatable resultset (allows moving forward and back through it!)
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
				  	       //CREATE TEMP TABLE , load TABLE, then do select statement
						StringBuffer SQLQueryBuffer = null;
						//create the #upload temp table and fill it from the uploaded file
						try{
					    	// The # prefix makes SQL Server temporary tables local to this
					    	// connection's session. SQLQuery can refer to #upload and #x only
					    	// because it runs on the same connection, and both tables go away when
					    	// the connection is closed in finally.
					    	databaseQuery.executeUpdate("create table #upload (up_ra float, up_dec float, up_id int, up_name varchar(16)) ");
					    
							File file = new File(uploadFile);
							FileReader fr = null;
							fr = new FileReader(file);
							BufferedReader in = new BufferedReader(fr);				
							//parameterised insert for the uploaded rows
							PreparedStatement insertUpload = databaseConnection.prepareStatement("insert into #upload  values (?,?,?,?)");
							String line;
							int count = 0;
							// Termination stops reading the upload early, but the rows inserted so
							// far are kept and SQLQuery still runs.
							while (((line=in.readLine()) != null) && !this.isQueryTerminated()) { 
								count++;
								String lineTrim =line.trim();
								int noParts=0;
								//split into tokens seperated by spaces or commas
								StringTokenizer st = new StringTokenizer(lineTrim," ,");
								noParts = st.countTokens(); //used for testing if blank (white space) lines- NB DO NOT COUNTTOKENS AGAIN in this context
								// No token has been consumed yet, so this count equals noParts.
								String[] parts = new String[st.countTokens()];
								for(int i=0; i<noParts; i++){
									parts[i] =  st.nextToken();
								}
								//name, RA and Dec needed for a row (name first)
								if(noParts > 2){
									// RA and Dec are bound as strings into float columns, so the
									// database does the conversion. A non-numeric value raises an
									// SQLException, which aborts the whole run.
									insertUpload.setString(1, parts[1]);
									insertUpload.setString(2, parts[2]);
									insertUpload.setInt(3, count);
									insertUpload.setString(4, parts[0]);
									insertUpload.executeUpdate();
								}
							}
							insertUpload.close();
							//create the #x temp table used by the query
							databaseQuery.executeUpdate("create table #x (up_id int,objID bigint,distance float)");
							//clean up
							file.delete();
						}catch(FileNotFoundException e){}
						//now finally do the SQL query
						results = databaseQuery.executeQuery(SQLQuery);
				  }//end upload file routine
				  resultsMetaData = results.getMetaData();
				  frs.setRSMD(resultsMetaData);
				  
				  FITSWriter fw = new FITSWriter();
				  ParseVOT pVOT = new ParseVOT();
				  
				  //initalise the limits
				  resultsNumColumns = resultsMetaData.getColumnCount();
				  //scale the number of rows written to file to the number of columns
				  rowsWrittenUpperLimit =1000*(int)(Math.round(ROWSWRITTEN_UPPERLIMIT/(1000.00*resultsNumColumns))) - 1;
				  // Anything outside 1..ROWSWRITTEN_UPPERLIMIT is replaced by 2. For example,
				  // 40000 columns rounds to 0 and gives -1. Zero columns divides by 0.0, which
				  // gives Infinity and then -1001 after the cast.
				  if ((rowsWrittenUpperLimit<1)||(rowsWrittenUpperLimit > ROWSWRITTEN_UPPERLIMIT)) rowsWrittenUpperLimit = 2;
				  // The counting cap is always FACTOR times the number of rows the file loop can
				  // read. With 1499999 as the limit, counting stops at 3000000. That keeps the
				  // total above rowsWrittenToFile whenever more rows remain, so the limit notice
				  // can appear.
				  rowsTotalUpperLimit = FACTOR * (rowsWrittenUpperLimit + 1);
				  
				  //Now setup the columnNames array
				  columnNames = new String[resultsNumColumns];
		
				  //Setup the output file (html links) if necessary
				  switch(OutputFormatCache) {
					case OUTPUT_CSV:
						CSVName =  new StringBuffer("results").append(uniqID).toString();
						System.out.println(new StringBuffer().append(getOutputBaseDIR()).append(getOutputAppendage()).append(CSVFileName).toString());
						switch(getOutputCompression()){
							case COMPRESS_NONE:
								CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".csv").toString();	
								try{
							    CSVOutputStream = new BufferedOutputStream(
		                        new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage())
		                        	                                      .append(CSVFileName).toString()), OUTPUT_BUFFERSIZE);    			
								}catch(Exception e){
									CSVOutputStream = null;
								}
			        			break;
							case COMPRESS_ZIP:
								CSVFileName =  new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
								try{
									//CREATE A COMPRESSED OUTPUT STREAM
									CSVOutputStream = new  ZipOutputStream(
										new BufferedOutputStream(
								            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage())
								        		                                      .append(CSVFileName).toString()), OUTPUT_BUFFERSIZE
		            					)
		            				);
									((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);  //Sets the compression level.
									((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".csv").toString()));
								}
								catch(Exception e){
									CSVOutputStream = null;
								}
								break;
							case COMPRESS_GZIP:
								CSVFileName =  new StringBuffer(String.valueOf(CSVName)).append(".csv.gz").toString();
								try{
									//try and return OutputStream
									CSVOutputStream = new  GZIPOutputStream(
				                         new BufferedOutputStream(
								            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage())
								        		                                 .append(CSVFileName).toString()), OUTPUT_BUFFERSIZE
		            				     )
		            				);
								}
								catch(Exception e){
									CSVOutputStream = null;
								}
								break;
						}//end switch compression
						if(CSVOutputStream != null){
							try{CSVWriter = new PrintWriter(CSVOutputStream, true);}catch(Exception e){ //true flags auto flush which is wanted!
								CSVWriter = null;
							}
						}
						break;
					case OUTPUT_FITS:
						FITSName = new StringBuffer("results").append(uniqID).toString();
						FITSFileName = new StringBuffer(String.valueOf(FITSName)).append(".fits").toString();
						File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
						// Removes any file left under the same name before the writer is given the
						// path.
						if (FITSFile.exists()){
							FITSFile.delete();
						}
	        			fw.setFileName(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
		        		fw.setRSMD(resultsMetaData);
		        		break;
					case OUTPUT_VOT: 
	       				pVOT.setRSMD(resultsMetaData);
	       				CSVName = new StringBuffer("results").append(uniqID).toString();
						switch(getOutputCompression()){
							case COMPRESS_NONE:
								CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".xml").toString();	
								try{
							    CSVOutputStream = new BufferedOutputStream(
            						//filename includes base dir + relative dir + filename
		                            new FileOutputStream(
		                                new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE
	    		    				);    			
								}catch(Exception e){
									CSVOutputStream = null;
								}
			        			break;
							case COMPRESS_ZIP:
								CSVFileName =  new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();	
								try{
									//CREATE A COMPRESSED OUTPUT STREAM
									CSVOutputStream = new  ZipOutputStream(
										new BufferedOutputStream(
								            new FileOutputStream(
		                                		new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE
		            					)
		            				);
									((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);  //Sets the compression level.
									((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".xml").toString()));
								}
								catch(Exception e){
									CSVOutputStream = null;
								}
								break;
							case COMPRESS_GZIP:
								CSVFileName =  new StringBuffer(String.valueOf(CSVName)).append(".xml.gz").toString();
								try{
									//try and return OutputStream
									CSVOutputStream = new  GZIPOutputStream(
				                         new BufferedOutputStream(
								            new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage())
									        		                                .append(CSVFileName).toString()), OUTPUT_BUFFERSIZE
		            				     )
		            				);
								}
								catch(Exception e){
									CSVOutputStream = null;
								}
								break;
						}//end switch compression
						if(CSVOutputStream != null){
							try{CSVWriter = new PrintWriter(CSVOutputStream, true);}catch(Exception e){ //true flags auto flush which is wanted!
								CSVWriter = null;
							}
						}
	       				// A stream that failed to open leaves CSVWriter null. In that case no
	       				// header is written, and the tidy-up section reports the failure to the
	       				// user.
	       				if (CSVWriter != null) {
	       				CSVWriter.println(pVOT.getVOTHeader());
	       				CSVWriter.println(pVOT.setRSMD(resultsMetaData));
	       				}
	       				break;
				  }//end switch setup output file if necessary (i.e. if html link neeeded)
					
				  resultsStringBuffer.append(getPreTableHTML());  //augmented if necessary
				  //setup the HTML table into the results buffer
				  resultsStringBuffer.append("    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"")
		                .append(getHTMLTableColorRowOdd()).append("\"> \n");		
		
				  // Get column names
				  // NB  ResultSetMetaData is 1-indexed !!!!!!
		
				  boolean GenerateHTML = true;
		
		          //options for the RA/Dec checkbox form - not set by this class
				  boolean doForm = false;
				  boolean RAPresent = false;
				  boolean DecPresent = false;
				  int RACol = 0;
				  int DecCol = 0;
		
				  //Setup the table column headers and the first header cells and other useful stuff - if resultsNumColumns are more than zero
				  if (resultsNumColumns>0) {
		            //Insert additional headers cells if necessary
					if (GenerateHTML) {
						resultsStringBuffer.append("      <tr bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n");
						// This must come before the first getInsertedTableCellsDataHTML() call of
						// this result set, because it resets the cached column positions. It is
						// skipped when there are no columns, but then no data rows produce HTML
						// cells either.
						resultsStringBuffer.append(getInsertedTableCellsHeaderHTML()); //extra header cells for the row number and link
					}
		 			//places RS columns names in File
		            for (int column=1; column <=resultsNumColumns; column++)
					{
						//Puts names in array
						columnNames[column-1] = resultsMetaData.getColumnName(column);
			
						//Create the HTML, if necessary
						if (GenerateHTML) {
		                   // An empty column name still gets a header cell, so the columns stay
		                   // aligned with the data cells.
		                   if (columnNames[column-1].length()<1)
						   {
			               	 resultsStringBuffer.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n");
			               }
						   else
						   {
			               	 resultsStringBuffer.append("        <th nowrap=\"nowrap\">").append(columnNames[column-1]).append("</th> \n");
			               }
		                }
		
						//place column names in CVS file, if necessary
                        if(OutputFormatCache == OUTPUT_CSV && CSVWriter!=null){  
							// Header names are separated by commas with no quoting. The line ends
							// after the last column, and data rows below follow the same pattern.
							if( column == resultsNumColumns) CSVWriter.println(columnNames[column-1]); 
							else CSVWriter.print(new StringBuffer(String.valueOf(columnNames[column-1])).append(",").toString()  );
		                }

					}
					if (GenerateHTML) {
						resultsStringBuffer.append("      </tr> \n");
					}
				  }  //end if at least one column
				  //setup the columnFormatters
		          columnFormats = getSQLDataFormatterArray();
		          
		          
		          // This runs after columnNames is filled, because it reads it, and before any row
		          // is fetched. If it throws, the output file is already open but contains only
		          // headers. The outer catch then replaces the page with the error, and finally
		          // closes the writer.
		          verifyQueryAndOptions();  //check the results suit the requested options
				  
				  //Now Retrieve each row one by one
				  row = 0;
		          //array to catch row data 
				  String[] strArray = new String[resultsNumColumns];
				  // The limit is checked before row is incremented, so a file receives up to
				  // rowsWrittenUpperLimit + 1 rows. GenerateHTML starts true, so at least one
				  // next() is always attempted, even with OUTPUT_NONE and rowsHTML of 0. Once HTML
				  // rows are done and no file is written, the loop ends and the remaining rows are
				  // left for the counting loop.
				  while((! isQueryTerminated()) &&  //continue looping thru next() ops if query not aborted AND
						//(writing CSV/FITS file AND max Row limit not reached) OR still generating HTML
						(( (OutputFormatCache != OUTPUT_NONE) && (row <= rowsWrittenUpperLimit) ) || GenerateHTML)&& 
					    results.next() ){
					  //UPDATE counters and verify are within max allowed row count
					  row++;
					  // Recomputed on every row, but it can only go from true to false because row
					  // only grows. Both caps apply because rowsHTML is a protected field and can
					  // be set without the clamping setter.
					  GenerateHTML = (row <= rowsHTML)&& (row <= SQLROWS_UPPERLIMIT);  // is row within the rows shown in HTML
					  // End of counters.

					  if (GenerateHTML) {
						  //Create the HTML table row (rows counted and coloured)
						  //row starts and number given by getInsertedTableCellsDataHTML()
						  if(row % 2 == 0){
						  	resultsStringBuffer.append("      <tr bgcolor=\"").append(getHTMLTableColorRowEven()).append("\" class=\"RowEven\"> \n");
						  }
						  else {
						  	resultsStringBuffer.append("      <tr bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\" class=\"RowOdd\"> \n");
						  }
								resultsStringBuffer.append(getInsertedTableCellsDataHTML());
						 } // end if GenerateHTMl
								

					  // Now Get the data in the next Row using FormatRS in strArray[]
					  // ENSURING that only loop if something to do
					  if(GenerateHTML || (OutputFormatCache == OUTPUT_CSV) ||  (OutputFormatCache == OUTPUT_VOT)   ) 
	                     strArray = frs.setRS(results);
					  if(OutputFormatCache == OUTPUT_FITS) fw.setRS(results);

					  //have insert the checkboxes
					  if(RAPresent && DecPresent && GenerateHTML){
                        resultsStringBuffer.append("        <td align=\"right\" nowrap=\"nowrap\">")
						.append("<input type=checkbox name=ch value=\"").append(strArray[RACol].trim()).append(":").append(strArray[DecCol].trim()).append("\">")
                        .append("</td> \n");
					  }
					 		                
					  //IF GENERATING HTML calculate an output string row for HTML table.
					  for(int column = 1; column<=resultsNumColumns; column++){
						//GENERATE HTML if necc for the column data in the HTML table
						if (GenerateHTML) {
							//Get the column's data for the current row into a string which is then placed in the data table		   
							columnData = strArray[column-1];
							resultsStringBuffer.append("        <td align=\"right\" nowrap=\"nowrap\">")
							.append(columnFormats[column-1].formatDataForHTML(columnData))
							.append("</td> \n");
						  }

						  //Place data in the CVS file, if necessary
						  if((OutputFormatCache == OUTPUT_CSV) && CSVWriter!=null){
						    if(column == resultsNumColumns) CSVWriter.println( columnFormats[column-1].formatDataForCSV(strArray[column-1]));
						    else{  //columnData
								CSVWriter.print(new StringBuffer(String.valueOf(columnFormats[column-1].formatDataForCSV(strArray[column-1]))).append(",").toString());
						    }
						  }

						   //Place data in the VOT file, if necessary

						   if(OutputFormatCache == OUTPUT_VOT && CSVWriter!=null){
							 // With a single column, the first-column branch also closes the row.
							 if(column == 1){CSVWriter.print(new StringBuffer("<TR><TD>").append(strArray[column-1]).append("</TD>").toString()  );
							   if(column == resultsNumColumns) CSVWriter.println("</TR>");
						    }else if (column == resultsNumColumns){
							   CSVWriter.println(new StringBuffer("<TD>").append(strArray[column-1]).append("</TD></TR>").toString()  );
						    }else{						 							
							CSVWriter.print(new StringBuffer("<TD>").append(strArray[column-1]).append("</TD>").toString()  );
						    }
						  }

					  } // end for columns (get column data and place in table - via resultsStringBuffer and/or CSV/VOT output)  
						  
					  //Terminate the HTML table row, if necessary
					  if (GenerateHTML) {
							resultsStringBuffer.append("      </tr> \n");
					  } // end if GenerateHTML	   
					  
				  } // end while next row and row count, and query not terminated and GenerateHTML or FileWriting requested.
				  // For OUTPUT_NONE this is just the number of rows read for the HTML table. For
				  // the file formats it is at most rowsWrittenUpperLimit + 1.
				  rowsWrittenToFile = row;  //useful for saying how many rows were written to the file(s)
				  // Counts the remaining rows only, without formatting them. next() runs before
				  // the cap check, so when the cap is hit one more row has been fetched but not
				  // counted, and row stays exactly at rowsTotalUpperLimit. With doRowTotal false,
				  // row stays at the number of rows the first loop read.
				  while((! isQueryTerminated()) && getDoRowTotal() &&  //continue looping thru next() ops for the row total
						 results.next() ){
					 //UPDATE counters and verify are within max allowed row count
					 if(row >= rowsTotalUpperLimit) break;
					 row++;
					 //will just keep counting until no more rows or we reach rowsTotalUpperLimit
					
				  }//end while get upto rowsTotalUpperLimit count
	              //last bits of stringbuffer HTML-text
				  resultsStringBuffer.append("    </table>\n\n");
	              resultsStringBuffer.append(getPostTableHTML());  //html immediately after the table
				      
				   // Only GZIP is applied to FITS output; a ZIP request leaves the plain .fits
				   // file. The uncompressed file is kept, and FITSFileName switches to the .gz
				   // name only if compressing succeeded. So the link and the size below describe
				   // whichever file the name now points at.
				   if(OutputFormatCache == OUTPUT_FITS){  
					  	fw.close();
					   
					   //compress the fits file, if necessary
					   if(dataOutputCompression == COMPRESS_GZIP){
    				       try{
	                          GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).append(".gz").toString()));
	                          //Transfer bytes from the input file to the GZIP Output Stream (i.e. comressed file)
	                          FileInputStream in = new FileInputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
	                          byte[] buf = new byte[1024];
	                          int len;
	                          // read() returns -1 at end of file; the loop also stops on a
	                          // zero-length read.
	                          while ((len = in.read(buf)) > 0) {
	                              out.write(buf, 0, len);
	                          }
	                          in.close();
	                          
	                          // Complete the GZIP file and then Finish the compressed file
	                          out.finish();
	                          out.close();
						      // The name changes only after the .gz file has been finished and
						      // closed. An IOException leaves the link pointing at the
						      // uncompressed file.
						      FITSFileName = new StringBuffer(String.valueOf(FITSName)).append(".fits.gz").toString();
					   }catch (IOException ex) {}
					 } 	  
	              } // end if fits - finish FITS file
	
				  //Finish CSVFile
			      if((OutputFormatCache == OUTPUT_CSV) && (CSVWriter != null)  ){
				      CSVWriter.flush();
					    // closeEntry() must come before close() so the entry is complete in the
					    // archive. Closing the PrintWriter closes the wrapped stream, which writes
					    // the zip directory or the gzip trailer.
					    if (getOutputCompression() == COMPRESS_ZIP)
						((ZipOutputStream)CSVOutputStream).closeEntry();
				      CSVWriter.close();}//end finish CSV file
				 
				  //Finish VOTFile
				  if((OutputFormatCache == OUTPUT_VOT) && (CSVWriter != null) )  { 
				      CSVWriter.print( pVOT.getFooter());
				      CSVWriter.flush();
					    if (getOutputCompression() == COMPRESS_ZIP)
						((ZipOutputStream)CSVOutputStream).closeEntry();
				      CSVWriter.close(); 
			      }//end finish VOT file

				  //note if the row limit for the output file was reached
				  if (OutputFormatCache != OUTPUT_NONE) {
				  	// The first loop stops after rowsWrittenUpperLimit + 1 rows, so the number
				  	// shown is that count, e.g. 1500000 for a limit of 1499999.
				  	int rowtemp = rowsWrittenUpperLimit+1;
		            // row exceeds rowsWrittenToFile only if the counting loop found further rows.
		            // So this notice depends on doRowTotal being true.
		            if(row > rowsWrittenToFile)
		            {
		              resultsStringBuffer.append("<p><b> NB The number of rows written to the output file reached the maximum allowed ").append(rowtemp).append("</b>");
		            }
		          }

				      if(OutputFormatCache == OUTPUT_FITS){
		            resultsStringBuffer.append( "    <p> \n" +
						"      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n" +
						"alt=\"Save icon\" /> \n" +
						"      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(FITSFileName).append("\">" +
						"Download Results File </a>, your results in a FITS file \n" +
						"      (Contains <b>");
					    if(rowsWrittenToFile == 1) resultsStringBuffer.append("1 row</b>, ");
						else resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile)).append(" rows</b>, ").toString());					
					    
						File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
						long FITSFileSize = FITSFile.length();
						if(FITSFileSize > 1000000){
	   						resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0/1024.0))).append(" MB) \n").toString());
						}
						else if(FITSFileSize > 1000){
   							resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(FITSFileSize/1024.0))).append(" KB) \n").toString());
						}
						else{
							resultsStringBuffer.append(new StringBuffer(String.valueOf(FITSFileSize)).append(" bytes) \n").toString());
						}
					    resultsStringBuffer.append("</p> \n\n" +
						"    <p> \n");
						resultsStringBuffer.append(new StringBuffer("<img src=\"http://www.survey.example/ssa/topcat.gif\"><a href=\"http://apps.survey.example:8080/ssa/launch.jsp?file=").append(getOutputBaseURL())
									.append(getOutputAppendage()).append(FITSFileName).append("\"")
									.append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());
					 }

					//tidy up
				    if((OutputFormatCache == OUTPUT_CSV || OutputFormatCache == OUTPUT_VOT) ){
				        // The writer was closed above but not set to null, so non-null here still
				        // means the file stream was opened.
				        if(CSVWriter != null){  //CSV file written OK
							resultsStringBuffer.append("    <p> \n" +
							"      <img src=\"").append(getOutputBaseURL()).append("images/icons/save.gif\" \n" +
							"alt=\"Save icon\" /> \n" +
							"      <a href=\"").append(getOutputBaseURL()).append(getOutputAppendage()).append(CSVFileName).append("\">" +
							"Download Results File </a>,  \n" +
							"      (Contains <b>");
							if(rowsWrittenToFile == 1) resultsStringBuffer.append("1 row</b>, ");
							else resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile)).append(" rows</b>, ").toString());					
						    
							File CSVFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString());
							long CSVFileSize = CSVFile.length();
							if(CSVFileSize > 1000000){
		   						resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0/1024.0))).append(" MB) \n").toString());
							}
							else if(CSVFileSize > 1000){
   								resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(CSVFileSize/1024.0))).append(" KB) \n").toString());
							}
							else{
								resultsStringBuffer.append(new StringBuffer(String.valueOf(CSVFileSize)).append(" bytes) \n").toString());
							}
							resultsStringBuffer.append("</p> \n\n");
						    if(OutputFormatCache == OUTPUT_VOT)
									resultsStringBuffer.append(new StringBuffer("    <p> \n<img src=\"http://www.survey.example/ssa/topcat.gif\"><a href=\"http://apps.survey.example:8080/ssa/launch.jsp?file=").append(getOutputBaseURL())
									.append(getOutputAppendage()).append(CSVFileName).append("\"")
									.append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());
						}
						else{ //no CSVFile Writer
							resultsStringBuffer.append(
							"    <p> \n" +
							"      Sorry - the server experienced an unknown problem while creating your file, please try again later.\n" +
							"    </p> \n\n");
						}//end tidy up
				    }//end of write a CVSfile
	
	              // Now add in the image extraction form if RA and DEC were in query
	              if(RAPresent && DecPresent && row > 0){
	                resultsStringBuffer.append(
	                  "<SCRIPT LANGUAGE=\"javascript\">" +
	                  "function checkAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = true;}" +
	                  "function uncheckAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = false;}" +
	                  "</script>" +
	                  "To extract images centred on the RA and Decs returned in the above table check the boxes of the objects you wish to view, select the waveband(s) required and enter a size." +
	                  "<p><input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\" onclick=\"checkAll();\">" +
	                  "&nbsp&nbsp;<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"uncheck all\" onclick=\"uncheckAll();\">" +
	                  "<p>Survey/Waveband (tick at least one box):<br>" +
	                  "UKJ-<INPUT TYPE=\"checkbox\" NAME=\"waveband1\" VALUE=\"1\">&nbsp&nbsp " +
	                  "UKR-<INPUT TYPE=\"checkbox\" NAME=\"waveband2\" VALUE=\"1\">&nbsp&nbsp " +
	                  "UKI-<INPUT TYPE=\"checkbox\" NAME=\"waveband3\" VALUE=\"1\">&nbsp&nbsp " +
	                  "ESO-<INPUT TYPE=\"checkbox\" NAME=\"waveband4\" VALUE=\"1\">&nbsp&nbsp " +
	                  "PAE-<INPUT TYPE=\"checkbox\" NAME=\"waveband5\" VALUE=\"1\">" +
	                  "<p>Size of extracted box: <input type=\"text\" name=\"size\" value=\"1\" size=4 maxlength=4> arcmin (maximum 3)" +
	                  "<p><input class=\"FontSans\" type=submit value=\"getThumbnails\">");
	              }
	              //publish the results
	              clearResultsHTML();
	              // The whole page is built in a local buffer and published only here. Readers of
	              // getResultsHTML() therefore never see a half-built table, only the previous
	              // contents, an empty string, or the full page.
	              addToResultsHTML(resultsStringBuffer.toString());
			}//end if databaseURL not null
			else{
				generateErrorHTML("<b>Error in run():</b> No databaseURL provided.");
			}
		}catch(SQLException e) {
			System.err.println("SQLRetrieverThread::run(): an SQLException -> " + e.getMessage() + e.getErrorCode() );
			generateErrorHTML("<b>SQL Error:</b> " + e.getMessage());
		}catch (Exception e) {
			System.err.println("SQLRetrieverThread::run(): Exception -> " + e.toString() );
			generateErrorHTML("<b>Error in run():</b> " + e.toString());
		}finally{
        	// This is cleared before the e-mail wait below. A caller polling isQueryProcessing()
        	// therefore sees the query finished before the background HTML file and e-mail exist.
        	setQueryProcessing(false);
    		// Closing the connection here also drops the #upload and #x temporary tables.
    		if(databaseConnection != null) try{databaseConnection.close();}catch(SQLException ex){}
			// The writer may already be closed by the finish steps above; closing a PrintWriter
			// again has no effect.
			if (CSVWriter != null) CSVWriter.close();
			CSVWriter = null;
			CSVOutputStream = null;
			resultsStringBuffer = null;
			resultsMetaData = null;
			if(results != null) try{ results.close();}catch(SQLException ex){}
			results = null;
			if(databaseQuery != null) try{ databaseQuery.close();}catch(SQLException ex){}
			databaseQuery = null;
			databaseConnection = null;
						
			
			// The e-mail address may be supplied by another thread after run() has begun. Polling
			// once a second allows up to 15 seconds for it to arrive before giving up.
			if (isMightBeBackground()) {
			  //first wait up to 15 seconds to see if email address received yet.
			  int waitCount = 0;
			  while(getEmailAddress() == null && waitCount < 15){
				waitCount++;
				try{
			      Thread.sleep(1000);
			    }catch(InterruptedException e){}
			  }
			  // Addresses of 3 characters or fewer are ignored, and no file or mail is produced.
			  if ((getEmailAddress() != null) && (getEmailAddress().length()>3) ) {
                //write the HTML string to a file
                String HTMLFileName = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append("results").append(uniqID).append(".html").toString();
				File HTMLFile = new File(HTMLFileName);
				try{
				  HTMLFile.createNewFile();
				  FileWriter HTMLfw = new FileWriter(HTMLFile);
				  PrintWriter HTMLpw = new PrintWriter(HTMLfw);
				  HTMLpw.println(HTMLStrings.getHTMLHeadWithScript("6dFGS SQL Query Results","http://www.survey.example/6dFGS/configurestyles.js"));
				  HTMLpw.println("<h3>6dFGS Database - SQL Query Results</h3>");
				  // This writes whatever was last published to htmlResults. That includes the
				  // error fragment when run() failed, so error pages are saved and mailed too.
				  HTMLpw.println(htmlResults.toString());
				  HTMLpw.println("</body> </html>");
				  HTMLfw.close();
				} 
				catch(IOException e) { }

                // Get system properties for Addresses and such.
			    Properties properties = System.getProperties();
          	                // Setup mail session
          	                // using above Sytem properties
          	    Session session = Session.getInstance(properties, null);
          	    
          	    try{
                // make message
          	    MimeMessage message = new MimeMessage(session);   

              	// Set the From: and To: address.
              	message.setFrom(new InternetAddress("results@survey.example"));
              	//add member address
              	message.addRecipient(Message.RecipientType.TO, new InternetAddress(getEmailAddress()));
              	// Every results mail also goes to a fixed second recipient.
              	message.addRecipient(Message.RecipientType.TO, new InternetAddress("archive@survey.example"));
              
                // Set the Subject of email.
  	            message.setSubject("6dFGS query results");
  	                        
  	            //  Set message content
  	            message.setText(new StringBuffer("The results of your query can be retrieved from \n")
			                    .append(getOutputBaseURL()).append(getOutputAppendage()).append("results").append(uniqID).append(".html").toString());

  	            // Send the email.
  	            Transport transport = session.getTransport("smtp");
  	            transport.connect("mail.survey.example","",""); 
  	            transport.sendMessage(message, message.getAllRecipients());
  	            transport.close();
          	    } 
          	    //NOTE nothing happens if send fails
          	    catch (MessagingException  me) { }
          	    
	          }
	        }//end if mightBeBackground


          System.gc();  //do general garbage collection
       }//end finally
	}//end method run()

}

/*
 * Runs one SQL query on its own thread and turns the result set into an HTML table fragment,
 * optionally also writing the rows to a CSV, FITS or VOTable file, plain, zipped or gzipped.
 * Callers configure an instance through the synchronized setters (server info, query, output
 * format and compression, row limits, colours, output directory and URL), then hand it to a
 * thread. run() connects, optionally loads an uploaded coordinate list into a temporary table,
 * executes the query, streams rows into the HTML buffer and the output file, optionally keeps
 * counting the remaining rows, and finally stores the finished HTML in htmlResults. Other threads
 * poll isQueryProcessing(), read getResultsHTML(), and can stop the row loops through
 * setQueryTerminated(true). When the run is flagged as possibly running in the background, the
 * finished page is also saved to disk and a link to it is mailed.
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
 * One instance serves one run: run() fills the JDBC fields, the column arrays and the file names,
 * and clears the JDBC objects again in its finally block.
 */
public class Cosaxp6SixSQLRetrieverThread_DR2 implements Runnable {

  /**
   * Default number of result rows shown in the HTML table; setRowsHTML keeps rowsHTML between 0
   * and SQLROWS_UPPERLIMIT.
   */
  public static final int SQLROWS_DEFAULT       = 50;
  public static final int SQLROWS_UPPERLIMIT    = 300;
  /**
   * Cell budget (rows times columns) for the output file; run() divides it by the column count to
   * get rowsWrittenUpperLimit.
   */
  public static final int ROWSWRITTEN_UPPERLIMIT= 15000000; //1.5e7
  /**
   * The row-count loop stops at FACTOR times the number of rows the file may hold, i.e. FACTOR *
   * (rowsWrittenUpperLimit + 1).
   */
  public static final int FACTOR                = 2;

  /**
   * Values of dataOutputFormat, matched by the switch and the per-row tests in run().
   */
  public static final int   OUTPUT_NONE         = 0; 
  public static final int   OUTPUT_CSV          = 1; 
  public static final int   OUTPUT_FITS         = 2;  
  public static final int   OUTPUT_VOT          = 3; 

  /**
   * Values of dataOutputCompression; each selects a stream wrapper and a file suffix in run().
   */
  public static final int   COMPRESS_NONE       = 0;
  public static final int   COMPRESS_ZIP        = 1;
  public static final int   COMPRESS_GZIP       = 2;

  /**
   * Path of an uploaded text file of "name ra dec" lines; when non-null, run() loads it into a
   * temporary table and deletes the file after reading it.
   */
  public String uploadFile                      = null;
  public BufferedReader uploadBufferedReader;

  public static final int OUTPUT_BUFFERSIZE = 524288; // 512k for buffered output

  /**
   * JDBC objects live in fields only for the duration of run(); its finally block closes and nulls
   * them.
   */
  protected Connection  databaseConnection  = null;
  protected Statement   databaseQuery       = null;
  protected ResultSet   results             = null;
  protected ResultSetMetaData   resultsMetaData       = null;
  /**
   * Incremented for every row fetched in both loops of run(), so after the counting loop it is the
   * (possibly capped) total that getRowsReturned() reports.
   */
  protected int row                         = 0;     // Counts total number of retrieved rows
  /**
   * Cap for the counting loop, set in run() from rowsWrittenUpperLimit; reaching it makes the
   * summary say the count is a lower bound.
   */
  protected int rowsTotalUpperLimit         = 0;
  protected int rowsWrittenUpperLimit       = 0;     // Maximum number of rows to write to the output file
  /**
   * Snapshot of row after the display/file loop; it is the row count quoted next to the download
   * links.
   */
  protected int rowsWrittenToFile           = 0;
  protected int resultsNumColumns           = 0;
  protected String columnData                = "";
  /**
   * Filled from the result metadata before the first row is read, indexed by JDBC column number
   * minus one.
   */
  protected String[] columnNames = null;
  protected SQLDataFormatter[]columnFormats = null;
  /**
   * Converts the current result row into one String per column for HTML, CSV and VOTable output.
   */
  FormatRS frs = new FormatRS();
  /**
   * Base name and file name of the CSV output; the VOTable output reuses both, and CSVFileName
   * also appears in the TAR request link.
   */
  String CSVName   = "";
  String CSVFileName   = "";
  String FITSName   = "";
  String FITSFileName   = "";
  /**
   * May be set by another thread after run() has finished; the background-email step waits up to
   * 15 seconds for it.
   */
  String emailAddress = null;
 
  private static final int    CVSNUM_UPPERLIMIT       = 60000;
  /**
   * Class-level synchronization gives concurrent runs distinct numbers; after 60000 the counter
   * wraps, e.g. 60000 is returned, then the next call gets 60001, which exceeds the limit and
   * becomes 0.
   */
  private static synchronized int getNextCSVNumber() {
    CSVNumber++;
    if (CSVNumber > CVSNUM_UPPERLIMIT) {
      CSVNumber=0;
    }
    return CSVNumber;
  }
  
  public Cosaxp6SixSQLRetrieverThread_DR2(SQLServerInfoJDBC newServerInfo) {
    setServerInfo(newServerInfo);
  } 
 
  // Straightforward setters and getters for internal class variables

  protected SQLServerInfoJDBC serverInfo = null;
  protected synchronized void  setServerInfo(SQLServerInfoJDBC newServerInfo)         { serverInfo = newServerInfo;  }
	
  /**
   * When non-null, run() takes the upload path instead of the plain query path.
   */
  public synchronized void setUploadFile(String newUploadFile)                   { uploadFile = newUploadFile;  }
  public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader) { uploadBufferedReader =  newUpBufferedReader;  }
  
  /**
   * Polled by the upload loop and both row loops in run(), so setting it true stops reading at the
   * next iteration while still producing output for what was read.
   */
  protected boolean   queryTerminated       = false;
  public synchronized void    setQueryTerminated(boolean status)      { queryTerminated = status; }
  public synchronized boolean isQueryTerminated()                     { return queryTerminated;   }

  /**
   * Starts true and is set true again by setSQLQuery; run()'s finally block clears it, which is
   * the signal pollers wait for.
   */
  protected boolean   queryProcessing       = true;
  public synchronized void    setQueryProcessing(boolean status)      { queryProcessing = status; }
  public synchronized boolean isQueryProcessing()                     { return queryProcessing;   }

  /**
   * When true, run()'s finally block saves the results page to a file and emails a link to it.
   */
  boolean   mightBeBackground     = false;
  public    synchronized void    setMightBeBackground(boolean newMBB)  { mightBeBackground = newMBB;   }
  public    synchronized boolean isMightBeBackground()                 { return mightBeBackground;      }

  public synchronized void    setEmailAddress(String newEmailAddress) { emailAddress = newEmailAddress;   }
  public synchronized String  getEmailAddress()                 { return emailAddress;      }
	
  protected String        radius                   = "0";
  public synchronized void    setRadius(String newRadius)                                     { radius = newRadius;    }
	 
  protected String        pair                     = "nearest";
  public synchronized void    setPair(String newPair)                     { pair = newPair;       }
	
  protected int           rowsHTML                 = SQLROWS_DEFAULT;
  /**
   * Clamps the requested count, e.g. 500 becomes 300 and -5 becomes 0.
   */
  public synchronized void    setRowsHTML(int newRows) {
    if (newRows > SQLROWS_UPPERLIMIT) {
      rowsHTML = SQLROWS_UPPERLIMIT;
    } else if (newRows < 0) {
      rowsHTML = 0;
    } else {
      rowsHTML = newRows;
    }
  }
  public synchronized int     getRowsHTML()                                 { return rowsHTML;        }
  
  public synchronized int     getRowsReturned()                             { return row;        }
 
  /**
   * When true, run() keeps advancing the result set after the display/file loop to count the
   * remaining rows, and the summary wording changes accordingly.
   */
  protected boolean       doRowTotal               = true;
  public synchronized boolean getDoRowTotal()                               { return doRowTotal;       }
  public synchronized void    setDoRowTotal(boolean status)               { doRowTotal = status;       }

  protected String        SQLQuery                 = null;
  /**
   * Marks the instance as processing as soon as a query is set, so a poller sees it busy before
   * run() starts.
   */
  public synchronized void    setSQLQuery(String newQuery)                  { SQLQuery = newQuery;    setQueryProcessing(true); }
  public synchronized String  getSQLQuery()                                 { return SQLQuery;        }
  protected int           dataOutputFormat         = 0;        // 0 = none, 1 = CSV, 2 = FITS, 3 = VOTable
  public synchronized void    setOutputFormat(int newFormat)                  { dataOutputFormat = newFormat;    }
  public synchronized int     getOutputFormat()                               { return dataOutputFormat;      }
  protected int           dataOutputCompression    = 0;        // 0 = none, 1 = zip, 2 = gzip
  public synchronized void    setOutputCompression(int newCompression)        { dataOutputCompression = newCompression;    }
  public synchronized int     getOutputCompression()                          { return dataOutputCompression; }
	
  /**
   * run() replaces the whole buffer only once the page is complete, so readers never see a
   * half-built table.
   */
  protected StringBuffer  htmlResults              = new StringBuffer("");
  protected synchronized void clearResultsHTML()                              { htmlResults = new StringBuffer(""); }
  protected synchronized void addToResultsHTML(String newLine)                { htmlResults.append(newLine);        }
  public    synchronized String getResultsHTML()                              { return htmlResults.toString();           }
	
  protected String        HTMLTableRowColorHeader  = "#FFFFCC";
  protected String        HTMLTableRowColorOdd  = "#66CCFF";
  protected String        HTMLTableRowColorEven = "#CCCCCC";
  
  public synchronized void setHTMLTableColorRowHeader(String newColor)           { HTMLTableRowColorHeader = newColor;    }
  public synchronized String getHTMLTableColorRowHeader()                        { return HTMLTableRowColorHeader;        }
  public synchronized void setHTMLTableColorRowOdd(String newColor)              { HTMLTableRowColorOdd = newColor;      }
  public synchronized String getHTMLTableColorRowOdd()                           { return HTMLTableRowColorOdd;          }
  public synchronized void setHTMLTableColorRowEven(String newColor)             { HTMLTableRowColorEven = newColor;     }
  public synchronized String getHTMLTableColorRowEven()                          { return HTMLTableRowColorEven;         }	

  /**
   * Disk path of each output file is outputBaseDIR + outputAppendage + file name, concatenated
   * with no separator added.
   */
  protected String        outputBaseDIR            = "";
  public synchronized void    setOutputBaseDIR(String newDir)                 { outputBaseDIR = newDir;                  }
  public synchronized String  getOutputBaseDIR()                              { return outputBaseDIR;                    }
  
  /**
   * Link to each output file is outputBaseURL + outputAppendage + file name; the same URL also
   * prefixes icon and script paths.
   */
  protected String        outputBaseURL            = "";
  public synchronized void    setOutputBaseURL(String newUrl)                 { outputBaseURL = newUrl;                  }
  public synchronized String  getOutputBaseURL()                              { return outputBaseURL;                    }
  
  protected String        outputAppendage          = "";
  public synchronized void    setOutputAppendage(String newAppendage)         { outputAppendage = newAppendage;          }
  public synchronized String  getOutputAppendage()                            { return outputAppendage;                  }

  /**
   * Discards any partial results so the page shows only the error fragment.
   */
  protected void generateErrorHTML(String errorMessage) {
    clearResultsHTML();
    addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));
  }
  
  /*
   * Columns are identified by name, so values can only be formatted for 
   * columns whose names are recognised here.
   */
  protected SQLDataFormatter getSQLDataFormatterForColumn(int column) {
    // An empty name matches none of the coordinate names below, so the column gets the plain
    // formatter.
    String colName = "";
    String colType = "";
	
    try {
      colName = resultsMetaData.getColumnName(column);         // currently not case sensitive, should it be?
    } catch (SQLException e) {
      colName = "";
    }
	
    // Right-ascension style columns use the sexagesimal formatter only while showHMS is on;
    // otherwise they are formatted like any other column.
    if ( colName.equalsIgnoreCase("RA") || 
         colName.equalsIgnoreCase("OBSRA") ||
         colName.equalsIgnoreCase("UP_RA")               ) {
         if (getShowHMS()) {
           return (SQLDataFormatter) (new SQLDataFormatterSexagecimal(true, 2));
         } else {
           return (SQLDataFormatter) (new SQLDataFormatter());
         }
    } else if (colName.equalsIgnoreCase("DEC") || 
   			  colName.equalsIgnoreCase("OBSDEC") || 
   			  colName.equalsIgnoreCase("UP_DEC")            ) {
			  if (getShowHMS()) {
			    return (SQLDataFormatter) (new SQLDataFormatterSexagecimal(false, 1));
			  } else {
			    return (SQLDataFormatter) (new SQLDataFormatter());
			  }
    }
    // Every unrecognised column name gets the plain formatter.
    return (SQLDataFormatter) (new SQLDataFormatter()); 
  }

  /**
   * Needs resultsMetaData and resultsNumColumns set first; JDBC columns are 1-based, hence the
   * column-1 index.
   */
  private SQLDataFormatter[] getSQLDataFormatterArray() {
    SQLDataFormatter[] tempArray =  new SQLDataFormatter[resultsNumColumns];
    for (int column=1; column<=resultsNumColumns; column++) {
      tempArray[column-1] = getSQLDataFormatterForColumn(column);
    }
    return tempArray;
  }
  /**
   * Hook whose text run() places before the table; it contributes nothing here.
   */
  protected String getPreTableHTML() {
     return "";
  }

 /**
  * Needs columnNames filled; run() calls it after the header row, so a TAR request without a
  * targetname column aborts the run before any data row is read.
  */
 protected void verifyQueryAndOptions() throws Exception {
 	if (getLinkTAR()){
		boolean searchingTargetName = true;
		// The search stops at the first column named targetname, case-insensitively.
		for (int column=1; searchingTargetName && (column <=resultsNumColumns); column++) {
			if (columnNames[column-1].equalsIgnoreCase("TARGETNAME")) searchingTargetName=false;
	
		}
		// The exception reaches run()'s general catch, which replaces the page with this message.
		if (searchingTargetName) throw new Exception("A TAR file was requested with the 'tar=yes' option but the query results do not contain the column 'targetname' so the request cannot be completed. Please include the 'targetname' column from any table if you wish to obtain a TAR file.");
 	}
 }

 /**
  * Builds the text shown after the table: an optional TAR request paragraph and a summary of how
  * many rows were returned and shown.
  */
 protected String getPostTableHTML() {
 	StringBuffer tempStringBuffer = new StringBuffer("");
	if (getLinkTAR()){

		tempStringBuffer.append(new StringBuffer("    <p> \n").
		append("      <img src=\"").			
		append(getOutputBaseURL()).
		append("images/icons/tar.gif\" ").
		append("alt=\"Tar icon\" /> \n").
		append("      <a href=\"http://archive.example/~survey/").
		
		append("cgi-bin/tar_dr2.cgi?file=").append(getOutputAppendage()).append(CSVFileName).
		append("&email=").append(getLinkEMAIL()).
		append("\" >").			
		append("Request a TAR archive</a>").
		append("      of all available FITS files relating to objects returned by your query. \n").
		append("      An e-mail will be sent to <i>").append(getLinkEMAIL()).append("</i> once your TAR file is ready. \n ").
		append("      (Estimated size of the TAR is ").toString());

		// Estimate of 200000 bytes per row; e.g. 12 rows give 2,400,000, which exceeds 1,000,000
		// and is divided by 1024 twice to about 2.29 before numbersTo1DP formats it as MB.
		double TARFileEstimate	= ((double) row) * 200000.0;
	
		if (TARFileEstimate > (1000*1000)) {
			tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate / 1024.0 / 1024.0))).append(" MB). \n").toString());
		} else if (TARFileEstimate > 1000) {
			tempStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate / 1024.0))).append(" KB). \n").toString());
		} else {
			tempStringBuffer.append(new StringBuffer(String.valueOf(TARFileEstimate)).append(" bytes). \n").toString());
		}
	
		tempStringBuffer.append("    </p> \n\n").
			append("    <p> \n").
			append("      NOTE: Please do not request TAR files when your CSV file \n").
			append("      contains more than 1000 rows <br /> \n").
			append("      (this is due to the probable large size of the resultant TAR file). \n").
			append("    </p> \n\n");
	}

	String firstPart, secondPart;
	firstPart=secondPart="";
	String extra = "";
	// Reaching the cap means the counting loop stopped early, so the reported total is only a
	// minimum.
	if (row >= rowsTotalUpperLimit) extra = " <b> at least (i.e. before it was halted) </b> ";
	// With a row total, row counts every fetched row up to the cap, e.g. row 120 and rowsHTML 50
	// give "only the first 50 rows".
	if (getDoRowTotal()) {
		if (row == 1) {
			firstPart = "      (Query returned 1 result row, \n ";
		} else {
			firstPart = new StringBuffer("      (Query returned ").append(extra).append(row).append(" result rows, \n").toString();
		}
		if (rowsHTML == 0) {
			secondPart = "      no rows are shown in the displayed table.) \n";
		} else if (row <= rowsHTML) {
			secondPart = "      all rows are shown in the displayed table.) \n";
		} else {
			if (rowsHTML == 1) {
				secondPart = "      only the first row is shown in the displayed table.) \n";
			} else {
				secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
			}
		}
	} else {
		// Without a row total, row exceeds rowsHTML only because one more row was fetched, so the
		// true count is known only to be greater than rowsHTML.
		if (row <= rowsHTML) {
			if (row == 1) {
				firstPart = "      (Query returned 1 result row, \n";
			} else {
				firstPart = new StringBuffer("      (Query returned ").append(row).append(" result rows, \n").toString();
			}
			secondPart = "      all rows are shown in the displayed table.) \n";
		} else {
			if (rowsHTML == 0) {
				firstPart = "      (Query returned more than 0 result rows, \n";
				secondPart = "      no rows are shown in the displayed table.) \n";
			} else if (rowsHTML == 1) {
				firstPart = "      (Query returned more than 1 result row, \n";
				secondPart = "      only the first row is shown in the displayed table.) \n";
			} else {
				firstPart = new StringBuffer("      (Query returned more than ").append(rowsHTML).append(" result rows, \n").toString();
				secondPart = new StringBuffer("      only the first ").append(rowsHTML).append(" rows are shown in the displayed table.) \n").toString();
			}
		}
	}
	return new StringBuffer(String.valueOf(tempStringBuffer.toString())).append("    <p> \n").append(firstPart).append(secondPart).append("    </p> \n\n").toString();
  }

  
  /**
   * Resetting the three column indices to 0 makes getInsertedTableCellsDataHTML search the new
   * result set again; the two empty header cells sit above the row-number and Show cells.
   */
  protected String getInsertedTableCellsHeaderHTML() {
    specIdColumn  = 0;
    targetNameColumn = 0;
    targetIdColumn = 0;
    return "        <th>&nbsp;</th> \n        <th>&nbsp;</th> \n";
  }
  
  /**
   * Must be called after results.next(), since it reads the current row, and after columnNames has
   * been filled by the header loop.
   */
  protected String getInsertedTableCellsDataHTML() {
    StringBuffer resultString    = new StringBuffer("");
    String specid   = "-1";
	String targetname  = "-1";
	String targetid = "-1";
    	
    /* locate the columns required armed with metadata */
    if (targetNameColumn == 0) {
      targetNameColumn = -1; // to see if we even have a target name column
      specIdColumn  = -1; // to see if we even have a specid column
      targetIdColumn = -1;
      for (int column=1; column <= resultsNumColumns; column++) {
        // Each index keeps the first column with the matching name, compared case-insensitively.
        if (targetNameColumn < 0) {
          if (columnNames[column-1].equalsIgnoreCase("TARGETNAME")) {
            targetNameColumn = column;
          }
        }
        if (specIdColumn < 0) {
          if (columnNames[column-1].equalsIgnoreCase("SPECID")) {
            specIdColumn = column;
          }
        }
        if (targetIdColumn < 0) {
          if (columnNames[column-1].equalsIgnoreCase("TARGETID")) {
            targetIdColumn = column;
          }
        }
      }
    }
    /* 
     * if present extract the information from the columns; on an SQLException
     * the value falls back to "-1".
     */
    if (targetNameColumn > 0) {
      try {
        targetname = results.getString(targetNameColumn);
      } catch (SQLException se) {
		targetname = "-1";
      }
    }
    if (specIdColumn > 0) {
      try {
        specid = results.getString(specIdColumn);
      } catch (SQLException se) {
        specid = "-1";
      }
    }

    if (targetIdColumn > 0) {
      try {
        targetid = results.getString(targetIdColumn);
      } catch (SQLException se) {
        targetid = "-1";
      }
    }
	
    // Row-number cell uses the running row counter, so the first data row shows 1.
    resultString.append(new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"><b>").append(row).append("</b></td> \n").toString());
    // The Show link is emitted when either a targetname or a specid column exists; absent values
    // are passed as -1.
    if ((targetNameColumn > 0) || (specIdColumn > 0)) {
      resultString.append(new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n").
	  append("          <a href=\"").append(getOutputBaseURL()).append("cgi-bin/show_dr2.cgi?").append("name=").append(targetname).append("&tid=").append(targetid).append("&specid=").append(specid).append("\" target=\"Show\">Show</a> \n").
	  append("        </td> \n").toString());
    } else {
      resultString.append(new StringBuffer("        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\">&nbsp;</td> \n").toString());
    }
    return resultString.toString();
  }
  
  /**
   * 1-based column indices of the named columns; 0 means unsearched, -1 means absent.
   */
  private int specIdColumn        = 0;
  private int targetNameColumn = 0;
  private int targetIdColumn = 0;
  
  /**
   * Selects sexagesimal or plain formatting for the coordinate columns in
   * getSQLDataFormatterForColumn.
   */
  protected boolean showHMS = true;
  public synchronized void    setShowHMS(boolean status)                   { showHMS = status; }
  public synchronized boolean getShowHMS()                                 { return showHMS;   }



  /**
   * Adds the TAR paragraph after the table and makes a targetname column mandatory.
   */
  protected boolean linkTAR               = false;
  public synchronized void    setLinkTAR(boolean status)                   { linkTAR = status; }
  public synchronized boolean getLinkTAR()                                 { return linkTAR;   }

  /**
   * Placed into the TAR request link and the notice text.
   */
  protected String linkEMAIL              = "";
  public synchronized void    setLinkEMAIL(String newEmail)                { linkEMAIL = newEmail; }
  public synchronized String  getLinkEMAIL()                               { return linkEMAIL;   }

  /*
   * CLASS VARIABLES AND METHODS
   */
  static {
    try { 
      // Loads the JDBC driver class once per class load so DriverManager can find it; a failure is
      // only logged, and the later getConnection call then fails with an SQLException that ends up
      // in the HTML.
      Class.forName( "com.microsoft.jdbc.sqlserver.SQLServerDriver" );
    } catch (ClassNotFoundException e) {
      System.err.println("SQLRetrieverThread::static(): Could not load SQLServerDriver class!"); 
    }
  }

  /**
   * Shared by all instances and changed only inside getNextCSVNumber.
   */
  private static int       CSVNumber       = 0;

  /**
   * Order matters: connect and query, size the limits, open the output file, emit the header row,
   * check options, stream rows, count the rest, close files, append links, publish the HTML, then
   * clean up and optionally email.
   */
  public void run() {
	setQueryProcessing(true);
	setQueryTerminated(false);
	StringBuffer resultsStringBuffer = new StringBuffer("");
	int runningNumber = getNextCSVNumber();
	// Day of month, hour, minute, second and running number joined by underscores, e.g. day 7 at
	// 14:05:09 with number 42 gives "7_14_5_9_42"; every output file of this run is named
	// "results" plus this string.
	String uniqID = new StringBuffer(String.valueOf(Calendar.getInstance().get(Calendar.DATE))).append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))).append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.MINUTE))).append("_").append(String.valueOf(Calendar.getInstance().get(Calendar.SECOND))).append("_").append(runningNumber).toString();
	PrintWriter   CSVWriter         = null;
	OutputStream  CSVOutputStream   = null;
	// Cached so a setOutputFormat call during the run cannot switch branches between opening,
	// writing and closing the file.
	int OutputFormatCache   = getOutputFormat();

	try {
	  if (serverInfo != null) {
	    databaseConnection  = DriverManager.getConnection( serverInfo.databaseURL, serverInfo.dbUsername, serverInfo.dbPassword );
	
	    if (uploadFile == null) {
	      // Plain path: the query runs directly with a 7200-second timeout.
	      databaseQuery       = databaseConnection.createStatement();
	      databaseQuery.setQueryTimeout(7200);
	      results             = databaseQuery.executeQuery(SQLQuery);
	    } else {
	      // Upload path: the coordinate table is created and filled on this same connection before
	      // the query runs; no query timeout is set here.
	      databaseQuery       = databaseConnection.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
	      StringBuffer SQLQueryBuffer = null;
	      try {
	       
	        databaseQuery.executeUpdate("create table #upload (up_ra float, up_dec float, up_id int, up_name varchar(16)) ") ;
		  File file = new File(uploadFile);
		  FileReader fr = new FileReader(file);
		  BufferedReader in = new BufferedReader(fr);
		  PreparedStatement uploadInsert = databaseConnection.prepareStatement("insert into #upload  values (?,?,?,?)");
		  int count = 0;
		  String line;
	        // count advances for every line read, including skipped ones, so up_id equals the line
	        // number in the file.
	        while ((line = in.readLine()) != null && ! isQueryTerminated()) {
	          count++;
	          
	          String lineTrim = line.trim();
	          	StringTokenizer st;
		         int noParts = 0;
		         
		         // assume csv set of keys 
		         st = new StringTokenizer(lineTrim," ,");
		         // Tokens are split on spaces and commas with runs of delimiters collapsed, e.g.
		         // "M31, 10.68 41.27" gives ["M31", "10.68", "41.27"].
		         noParts = st.countTokens();
		         String[] parts = new String[st.countTokens()];
		         for (int i=0;i<noParts;i++) {
		         	parts[i] = st.nextToken();
		         }  
		         
		         // Lines with fewer than three tokens are skipped; the first token is the name,
		         // the second and third the coordinates, and extra tokens are ignored.
		         if (noParts > 2) {
		         uploadInsert.setString(1, parts[1]);
		         uploadInsert.setString(2, parts[2]);
		         uploadInsert.setInt(3, count);
		         uploadInsert.setString(4, parts[0]);
		         uploadInsert.executeUpdate(); 
		         }
		         
	          }
	          uploadInsert.close();
	            
	          // Created after loading so both tables exist on this connection when the query below
	          // executes.
	          databaseQuery.executeUpdate("create table #x (up_id int,objID bigint,distance float)");
	          
	          in.close();
	          // The uploaded file is removed once it has been read.
	          file.delete();
	              } catch ( FileNotFoundException fnfe ) {
	                
	              }
	            
	          	// Also reached when the upload file is missing, because the FileNotFoundException
	          	// is caught above and the query still runs.
	          	results           = databaseQuery.executeQuery(SQLQuery);
	          
	          }
			  
	
	    // The same metadata drives the row formatter, the FITS writer and the VOTable writer.
	    resultsMetaData     = results.getMetaData();
	    frs.setRSMD(resultsMetaData);
	
	    FITSWriter fw = new FITSWriter();
	    ParseVOT   pVOT = new ParseVOT();

	    resultsNumColumns   = resultsMetaData.getColumnCount();
	    
		// Row limit for the output file from the cell budget, e.g. 15 columns give
		// round(15,000,000 / 15,000) * 1000 - 1 = 999,999, and 20 columns give 749,999.
		rowsWrittenUpperLimit = (int) Math.round(ROWSWRITTEN_UPPERLIMIT / (resultsNumColumns * 1000.0)) * 1000 - 1;
		
		// Falls back to 2 when the formula leaves the valid range, e.g. more than 30,000 columns
		// round to 0 and give -1.
		if (rowsWrittenUpperLimit < 1 || rowsWrittenUpperLimit > ROWSWRITTEN_UPPERLIMIT) { rowsWrittenUpperLimit = 2; }
		// E.g. a file limit of 999,999 allows the counting loop to reach 2,000,000 rows.
		rowsTotalUpperLimit = FACTOR * (rowsWrittenUpperLimit + 1);
		
	    columnNames         = new String[resultsNumColumns];
	
	    
	    // PREPARE DATA OUTPUT FILES (CSV, FITS or VOTable)
	    switch (OutputFormatCache) {
	      // No file: only the HTML table is built.
	      case OUTPUT_NONE:
	        break;
	      case OUTPUT_CSV:
	        /* CSV file name includes compression suffix */
	        CSVName   = new StringBuffer("results").append(uniqID).toString();
	        // Suffix follows compression: .csv, .zip holding one .csv entry, or .csv.gz; if
	        // opening fails the stream stays null and the page later shows an apology instead of a
	        // link.
	        switch (getOutputCompression()) {
	          case COMPRESS_NONE:
	            CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".csv").toString();
	            try {
	              CSVOutputStream = new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE);
	            } catch (Exception ex) {
	              CSVOutputStream = null;
	            }
	            break;  
	          case COMPRESS_ZIP:  
	            CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
	            try {
	              CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
	              ((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
	              ((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".csv").toString()));
	            } catch (Exception ex) {
	              CSVOutputStream = null;
	            }
	            break;
	          case COMPRESS_GZIP: 
	            CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".csv.gz").toString();
	            try {
	              CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
	            } catch (Exception ex) {
	              CSVOutputStream = null;
	            }
	            break;
	        }
	        if (CSVOutputStream != null) {
	          try {
	            // Auto-flush is on, so every println pushes its line into the underlying stream.
	            CSVWriter = new PrintWriter(CSVOutputStream, true);
	          } catch (Exception ex) {
	            CSVWriter = null;
	          }
	        }
	        break;
	      case OUTPUT_FITS:
	        // Any file left from an earlier run with the same name is removed before the FITS
	        // writer is pointed at the path; gzip compression is applied only after the writer is
	        // closed.
	        FITSName  = new StringBuffer("results").append(uniqID).toString();
	        FITSFileName  = new StringBuffer(String.valueOf(FITSName)).append(".fits").toString();
	        File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
	        if (FITSFile.exists()) {
	          FITSFile.delete();
	        }
	        fw.setFileName(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
	        fw.setRSMD(resultsMetaData);
	        break;
	      // Same naming and compression scheme as CSV, with .xml instead of .csv.
	      case OUTPUT_VOT:
	          
	          pVOT.setRSMD(resultsMetaData);
	          CSVName   = new StringBuffer("results").append(uniqID).toString();
	        switch (getOutputCompression()) {
		          case COMPRESS_NONE:
		            CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".xml").toString();
		            try {
		              CSVOutputStream = new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE);
		            } catch (Exception ex) {
		              CSVOutputStream = null;
		            }
		            break;  
		          case COMPRESS_ZIP:  
		            CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".zip").toString();
		            try {
		              CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
		              ((ZipOutputStream)CSVOutputStream).setLevel(Deflater.BEST_COMPRESSION);
		              ((ZipOutputStream)CSVOutputStream).putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(CSVName)).append(".xml").toString()));
		            } catch (Exception ex) {
		              CSVOutputStream = null;
		            }
		            break;
		          case COMPRESS_GZIP: 
		            CSVFileName = new StringBuffer(String.valueOf(CSVName)).append(".xml.gz").toString();
		            try {
		              CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString()), OUTPUT_BUFFERSIZE));
		            } catch (Exception ex) {
		              CSVOutputStream = null;
		            }
		            break;
		        }
		        if (CSVOutputStream != null) {
		          try {
		            CSVWriter = new PrintWriter(CSVOutputStream, true);
		          } catch (Exception ex) {
		            CSVWriter = null;
		          }
		        }
	        
	        // The header line and the text returned by setRSMD open the document before any row is
	        // written.
	        if (CSVWriter != null) {
	          CSVWriter.println(pVOT.getVOTHeader());
	          CSVWriter.println(pVOT.setRSMD(resultsMetaData));
	        }
	        
	        break;
	    }
	    
	    /* PREPARE HTML OUTPUT */
	    resultsStringBuffer.append(getPreTableHTML());
	    
	    // The table opens with the odd-row colour as its background.
	    resultsStringBuffer.append(new StringBuffer("    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\"> \n").toString());
	    
	    /* RA and Dec columns for the checkbox column; not detected, so never set */	    
	    
        boolean GenerateHTML = true;
        boolean doForm = false;
	    boolean RAPresent   = false;
	    boolean DecPresent  = false;
	    
	    int RACol = 0;
	    int DecCol = 0;
	    
	    // With zero columns no header row is emitted and the row loops write no cells.
	    if (resultsNumColumns > 0) {
	      if (GenerateHTML) {
	        resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowHeader()).append("\"> \n").toString());
	 
	        
	        /* inserted table cell headers */
	        resultsStringBuffer.append(getInsertedTableCellsHeaderHTML());
	      }
	      
	      for (int column=1; column<=resultsNumColumns; column++) {
	    	  
	        // Names are captured here, before verifyQueryAndOptions and the inserted Show cells
	        // need them; an empty name becomes a blank header cell.
	        columnNames[column-1] = resultsMetaData.getColumnName(column);
	        if (GenerateHTML) {
	          if (columnNames[column -1].length() < 1) {
	            resultsStringBuffer.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n");
	          } else {
	            resultsStringBuffer.append(new StringBuffer("        <th nowrap=\"nowrap\">").append(columnNames[column-1]).append("</th> \n").toString());
	          } 
	        }
	        // CSV header: names separated by commas, newline after the last, written as they come
	        // from the metadata.
	        if ((OutputFormatCache == OUTPUT_CSV) && (CSVWriter != null)) {
	          if (column == resultsNumColumns) {
	            CSVWriter.println(columnNames[column-1]);
	          } else {
	            CSVWriter.print(new StringBuffer(String.valueOf(columnNames[column-1])).append(",").toString());
	          }
	        }
	      }
	      if (GenerateHTML) {
	        resultsStringBuffer.append("      </tr> \n");
	      }
	    }
	    
	    // Formatters are built once per run after the names are known, and the options are checked
	    // before any data row is fetched.
	    columnFormats = getSQLDataFormatterArray();
	    verifyQueryAndOptions();
	    row                       = 0;
	    String[] strArray = new String[resultsNumColumns];
	    
	    /* for each row in results set */
	    while(!isQueryTerminated()) {
	      // Stops once no file still wants rows and no HTML is wanted, e.g. with no file and
	      // rowsHTML 50, row 51 is fetched, GenerateHTML turns false, and the next pass breaks;
	      // with a file it stops after row rowsWrittenUpperLimit + 1.
	      if ( !((OutputFormatCache != OUTPUT_NONE) && (row <= rowsWrittenUpperLimit)) && !GenerateHTML   ) {
	        break;
	      }
	      if (results.next()) {       
	        row++;
	        // Re-evaluated per row, so display stops after rowsHTML rows even if a file is still
	        // being written.
	        GenerateHTML = (row <= rowsHTML) && (row <= SQLROWS_UPPERLIMIT);
	        if (GenerateHTML) {

	          // Row 1 is odd, so the first data row uses the odd colour and class.
	          if ((row % 2) == 0) {
	            resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowEven()).append("\" class=\"RowEven\"> \n").toString());
	          } else {
	            resultsStringBuffer.append(new StringBuffer("      <tr bgcolor=\"").append(getHTMLTableColorRowOdd()).append("\" class=\"RowOdd\"> \n").toString());
	          }

	          
	          /* inserted table cell data */
	          resultsStringBuffer.append(getInsertedTableCellsDataHTML());

	        } 
	        
	        // The text form of the row is built only when HTML, CSV or VOTable needs it; FITS
	        // output reads the row directly below.
	        if (GenerateHTML || (OutputFormatCache == OUTPUT_CSV) || (OutputFormatCache == OUTPUT_VOT)) {
 
	          strArray = frs.setRS(results);
	        
	        } /* This call parses the RS and might return a string array */
	        
		if (OutputFormatCache == OUTPUT_FITS) {
		fw.setRS(results);
		}

	      /* Cannot produce a FITS file and a VOT file in one go */
	      
	        /* extract and add data values to columns of this row */
	        if (RAPresent && DecPresent && GenerateHTML) {
	          resultsStringBuffer.append(new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\"><input type=checkbox name=ch value=\"").append(strArray[RACol].trim()).append(":").append(strArray[DecCol].trim()).append("\">").append("</td> \n").toString());
	        }
	        // Each column goes to HTML through formatDataForHTML, to CSV through formatDataForCSV,
	        // and to VOTable as the raw string.
	        for (int column=1; column<=resultsNumColumns; column++) {
	          if (GenerateHTML) {
			    columnData = 
			    strArray[column-1];
	            resultsStringBuffer.append(new StringBuffer("        <td align=\"right\" nowrap=\"nowrap\">").append(columnFormats[column-1].formatDataForHTML(columnData)).append("</td> \n").toString());

	          }
	          if ((OutputFormatCache == OUTPUT_CSV) && (CSVWriter != null)) {
	            if (column == resultsNumColumns) {
	            CSVWriter.println(columnFormats[column-1].formatDataForCSV(strArray[column-1])); 
	            } else {
	            CSVWriter.print(new StringBuffer(String.valueOf(columnFormats[column-1].formatDataForCSV(strArray[column-1]))).append(",").toString());
	              
	            }
	          }
	          if ((OutputFormatCache == OUTPUT_VOT) && (CSVWriter != null)) {
	        	  
	        	  // The first column opens the VOTable row and the last closes it; a single-column
	        	  // result opens and closes on the same line.
	        	  if (column == 1) {
		            CSVWriter.print(new StringBuffer("<TR><TD>").append(strArray[column-1]).append("</TD>").toString());
		            if (column == resultsNumColumns) CSVWriter.println("</TR>");
		            } else if (column == resultsNumColumns) {
		            	CSVWriter.println(new StringBuffer("<TD>").append(strArray[column-1]).append("</TD></TR>").toString());
			      } else {
			        	CSVWriter.print(new StringBuffer("<TD>").append(strArray[column-1]).append("</TD>").toString());
			            
			        }
		      }
	        }
	        if (GenerateHTML) {
	          resultsStringBuffer.append("      </tr> \n");
	        }
	      } else {
	        break;
	      }
	    }  
	    // With file output this is at most rowsWrittenUpperLimit + 1, the number of rows the file
	    // received.
	    rowsWrittenToFile = row;
	    
	    // should we do a total number of Rows available
	    while(!isQueryTerminated()) {
	      if ( !getDoRowTotal() ) {
	        break;
	      }
	      if (results.next() && ( row < rowsTotalUpperLimit )) {
	        row++;
	      } else {
	        break;
	      }
	    }
	
	    resultsStringBuffer.append("    </table>\n\n");
	    
	    // Built only now so the summary can use the final row count.
	    resultsStringBuffer.append(getPostTableHTML());
	
	    /*
	     * FINISHED DOWNLOADING DATA
	     */
	  
	    /*
	     * OUTPUT FILE SPECIFIC CLEAN UP HANDLING.
	     */
	    if (OutputFormatCache == OUTPUT_FITS) {
	    // The FITS file must be closed before it is copied to gzip and before its size is read.
	    fw.close();
	    
	    // Copies the finished FITS file into a .fits.gz file in 1 KB chunks and points
	    // FITSFileName at it; the uncompressed file stays on disk, and on an IOException the name
	    // is left at .fits.
	    if (dataOutputCompression == COMPRESS_GZIP) {
			try {			
				//Compress the file
				String outFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).append(".gz").toString();
			    GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outFilename));

			    // Transfer bytes from the file to the GZIP file

			     String inFilename = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString();
			    FileInputStream in = new FileInputStream (inFilename);
			    byte[] buf = new byte[1024];
			    int len;
			    while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
			    }
			    in.close();

			    // Complete the GZIP file

			    out.finish();
			    out.close();
			    FITSFileName = new StringBuffer(String.valueOf(FITSName)).append(".fits.gz").toString();
			} catch (IOException e)
			{
			
			
			}
				
				
	    }
		}
	    // Flush first so buffered text reaches the zip entry before closeEntry; closing the writer
	    // also finishes any zip or gzip stream.
	    if ((OutputFormatCache == OUTPUT_CSV) && (CSVWriter != null)) {
	      CSVWriter.flush();
	      if (getOutputCompression() == COMPRESS_ZIP) {
	        ((ZipOutputStream) CSVOutputStream).closeEntry();
	      }
	
	      CSVWriter.close();
	    }
	    if ((OutputFormatCache == OUTPUT_VOT) && (CSVWriter != null)) {
	  	      // The footer completes the VOTable document before the same close sequence as CSV.
	  	      CSVWriter.print(pVOT.getFooter());
	  	      CSVWriter.flush();
	  	      if (getOutputCompression() == COMPRESS_ZIP) {
	  	        ((ZipOutputStream) CSVOutputStream).closeEntry();
	  	      }
	  	
	  	      CSVWriter.close();
	  	    }
	    // The notice appears when the counting loop found rows beyond those written, i.e. the file
	    // was cut at rowsWrittenUpperLimit + 1 rows.
	    if (!(OutputFormatCache == OUTPUT_NONE)) { 
			int rowtemp = rowsWrittenUpperLimit + 1;
	      if (row > rowsWrittenToFile) { 
		        resultsStringBuffer.append(
		                new StringBuffer("<p><b> NB The number of rows written to the output file reached the maximum allowed ")
		                  .append(rowtemp)
		                  .append("</b>")
		        .toString());
	      }
	    }
	    // The link and the size describe FITSFileName, which names the gzipped copy when
	    // compression succeeded.
	    if ((OutputFormatCache == OUTPUT_FITS)) {
	      resultsStringBuffer.append(new StringBuffer("    <p> \n").
	      append("      <img src=\"").			
	      append(getOutputBaseURL()).
	      append("images/icons/save.gif\" \n").
	      append("alt=\"Save icon\" /> \n").
	      append("      <a href=\"").
	      append(getOutputBaseURL()).
	      append(getOutputAppendage()).
	      append(FITSFileName).
	      append("\">").
	      append("Download Results File </a>, your results in a FITS file \n").
	      append("      (Contains <b>").toString());
	      if (rowsWrittenToFile == 1) {
	        resultsStringBuffer.append("1 row</b>, ");
	      } else {
	        resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile)).append(" rows</b>, ").toString());
	      }
	      File FITSFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(FITSFileName).toString());
	      long FITSFileSize = FITSFile.length();
	      // Thresholds are decimal but the divisors binary, e.g. 1,500,000 bytes shows about 1.43
	      // MB and 5,000 bytes about 4.88 KB.
	      if (FITSFileSize > (1000*1000)) {
	        resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(((double) FITSFileSize) / 1024.0 / 1024.0))).append(" MB) \n").toString());
	      } else if (FITSFileSize > 1000) {
	        resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(((double) FITSFileSize) / 1024.0))).append(" KB) \n").toString());
	      } else {
	        resultsStringBuffer.append(new StringBuffer(String.valueOf(FITSFileSize)).append(" bytes) \n").toString());
	      }
	      
	      resultsStringBuffer.append("</p> \n\n");

		      resultsStringBuffer.append(new StringBuffer("    <p> \n").
		      append("<img src=\"http://images.example/ssa/topcat.gif\">").			
		      append("<a href=\"http://launcher.example:8080/ssa/launch.jsp?file=").
		      append(getOutputBaseURL()).
		      append(getOutputAppendage()).
		      append(FITSFileName).append("\"").
		      append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());

	  }
	  // The writer is closed but not nulled above, so non-null here means the file opened
	  // successfully; null gives the apology paragraph.
	  if ((OutputFormatCache == OUTPUT_CSV) || (OutputFormatCache == OUTPUT_VOT)) {
	      if (CSVWriter != null) {
	        resultsStringBuffer.append(new StringBuffer("    <p> \n").
		append("      <img src=\"").			
		append(getOutputBaseURL()).
		append("images/icons/save.gif\" \n").
		append("alt=\"Save icon\" /> \n").
		append("      <a href=\"").
		append(getOutputBaseURL()).
		append(getOutputAppendage()).
		append(CSVFileName).
		append("\">").
		append("Download Results File </a>,  \n").
		append("      (Contains <b>").toString());
	        if (rowsWrittenToFile == 1) {
	          resultsStringBuffer.append("1 row</b>, ");
	        } else {
	          resultsStringBuffer.append(new StringBuffer(String.valueOf(rowsWrittenToFile)).append(" rows</b>, ").toString());
	        }
	    
	        File CSVFile = new File(new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append(CSVFileName).toString());
	        long CSVFileSize = CSVFile.length();
	        if (CSVFileSize > (1000*1000)) {
	          resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(((double) CSVFileSize) / 1024.0 / 1024.0))).append(" MB) \n").toString());
	        } else if (CSVFileSize > 1000) {
	          resultsStringBuffer.append(new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(((double) CSVFileSize) / 1024.0))).append(" KB) \n").toString());
	        } else {
	          resultsStringBuffer.append(new StringBuffer(String.valueOf(CSVFileSize)).append(" bytes) \n").toString());
	        }

	        resultsStringBuffer.append("</p> \n\n");

	        if (OutputFormatCache == OUTPUT_VOT){
			      resultsStringBuffer.append(new StringBuffer("    <p> \n").
			      append("<img src=\"http://images.example/ssa/topcat.gif\">").			
			      append("<a href=\"http://launcher.example:8080/ssa/launch.jsp?file=").
			      append(getOutputBaseURL()).
			      append(getOutputAppendage()).
			      append(CSVFileName).append("\"").
			      append(">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>").toString());

		  }
	      } else {
	        resultsStringBuffer.append("    <p> \n").
	                   append("      Sorry - the server experienced an unknown problem while creating your file, please try again later.\n").
	                   append("    </p> \n\n").toString();
	      }
	   }
		   // link to the thumbnail page only if the table contains RA + Dec
          if (RAPresent && DecPresent && row > 0) {
			  // The script toggles every checkbox named ch, the ones emitted beside each row's RA
			  // and Dec values.
			  resultsStringBuffer.append(""
+"<SCRIPT LANGUAGE=\"javascript\">"
+"function checkAll(){"
+"for (var i=0;i<document.forms[0].ch.length;i++)"
+"document.forms[0].ch[i].checked = true;"
+"}"
+"function uncheckAll(){"
+"for (var i=0;i<document.forms[0].ch.length;i++)"
+"document.forms[0].ch[i].checked = false;"
+"}"
+"</script>"
+"To extract images centred on the RA and Decs returned in the above table "
+"check the boxes of the objects you wish to view, select the waveband(s) required "
+"and enter a size."
+"<p>"
+"<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\" onclick=\"checkAll();\">"
+"&nbsp&nbsp<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"uncheck all\" onclick=\"uncheckAll();\">"
+"<p>"
+"Survey/Waveband (tick at least one box):<br>"
+"UKJ-<INPUT TYPE=\"checkbox\" NAME=\"waveband1\" VALUE=\"1\">&nbsp&nbsp "
+"UKR-<INPUT TYPE=\"checkbox\" NAME=\"waveband2\" VALUE=\"1\">&nbsp&nbsp "
+"UKI-<INPUT TYPE=\"checkbox\" NAME=\"waveband3\" VALUE=\"1\">&nbsp&nbsp "
+"ESO-<INPUT TYPE=\"checkbox\" NAME=\"waveband4\" VALUE=\"1\">&nbsp&nbsp "
+"PAE-<INPUT TYPE=\"checkbox\" NAME=\"waveband5\" VALUE=\"1\">"
+"<p>"
+"Size of extracted box: <input type=\"text\" name=\"size\" value=\"1\" size=4 maxlength=4> arcmin (maximum 3)"
+"<p>"
+"<input class=\"FontSans\" type=submit value=\"getThumbnails\">"
+"");
          }
	    // The finished page replaces the buffer in one step at the very end of the successful
	    // path.
	    clearResultsHTML();
	    addToResultsHTML(resultsStringBuffer.toString());
	    
	    
	  } else {
	    // Without server info nothing is queried and only the error is shown.
	    generateErrorHTML("<b>Error in run():</b> No serverInfo provided.");
      }
	} catch ( SQLException se ) {
	      // The SQL message and vendor error code go to the log; the page shows the message.
	      System.err.println( new StringBuffer("SQLRetrieverThread::run(): an SQLException -> ").append(se.getMessage()).append(se.getErrorCode()).toString() );
	      generateErrorHTML(new StringBuffer("<b>SQL Error:</b> ").append(se.getMessage()).toString());
	} catch ( Exception e ) {
	
	      
	      // Any other failure, including the option check in verifyQueryAndOptions, is logged and
	      // shown the same way.
	      System.err.println( new StringBuffer("SQLRetrieverThread::run(): Exception -> ").append(e.toString()).toString() );
	      generateErrorHTML(new StringBuffer("<b>Error in run():</b> ").append(e.toString()).toString());
	    
	      
	} finally {
	    
	  // Cleared before cleanup, so a poller may read the final HTML while the connection is still
	  // being closed and the email sent.
	  setQueryProcessing(false);
	  // Each close swallows its SQLException so one failure does not skip the remaining cleanup.
	  if (databaseConnection != null) {
	    try {
	      databaseConnection.close();
	    } catch (SQLException e) { }
	  }
	  // Covers runs that threw before the normal close; closing an already closed PrintWriter has
	  // no effect.
	  if (CSVWriter != null) CSVWriter.close();
	  CSVWriter         = null;
	  CSVOutputStream   = null;
	  resultsStringBuffer = null;
	  resultsMetaData       = null;
	  if (results != null) {
	    try { results.close(); } catch (SQLException se) { /* ignore */ }
	  }
	  results             = null;
	  if (databaseQuery != null) {
	    try { databaseQuery.close(); } catch (SQLException se) { /* ignore */ }
	  }
	  databaseQuery       = null;
	  databaseConnection  = null;
	  
	       // email the results of this query to the user when it may have run in the background
	      if(isMightBeBackground()) {
	    	  	
	      // Gives another thread up to 15 one-second waits to supply the address; an interrupt
	      // only ends that sleep early.
	      int waitCount=0;
	      while((getEmailAddress() == null ) && (waitCount<15)) { 
	      	waitCount++;
			try {
				Thread.sleep(1000);}
			catch(InterruptedException e) {
			}
	      }
	      	if (getEmailAddress() != null) {
	    		// Addresses of three characters or fewer are ignored.
	    		if (getEmailAddress().length() > 3) {
	    		// Saved under the same uniqID as the output files; because this runs in finally,
	    		// an error page is saved and mailed too.
	    		String HTMLFileName = new StringBuffer(String.valueOf(getOutputBaseDIR())).append(getOutputAppendage()).append("results").append(uniqID).append(".html").toString();
	    	        File HTMLFile = new File( HTMLFileName );
	    	        try {
	    	            HTMLFile.createNewFile();
	    	        FileWriter HTMLfw = new FileWriter( HTMLFile );
	    	        PrintWriter HTMLpw = new PrintWriter(HTMLfw);
	    	        
	    	              // Page head and heading come first, then the stored fragment, then the
	    	              // closing tags.
	    	              HTMLpw.println(HTMLStrings.getHTMLHeadWithScript( "6dFGS SQL Query Results", "http://archive.example/6dFGS/configurestyles.js" ));
	    	            HTMLpw.println("<h3>6dFGS Database - SQL Query Results</h3>");
	    	            
	    	        HTMLpw.println(htmlResults.toString());
	    	        HTMLpw.println("</body> </html>");
	    	        HTMLfw.close();
	    	        } catch (IOException e)
	    	        {
	    	        
	    	        }
	    	        
		    	  // Sends through JavaMail with the system properties, to the user and a fixed
		    	  // second address; the body holds the URL of the saved page, and any
		    	  // MessagingException is ignored.
		    	  try{
				   	 Properties props = System.getProperties();
				   	
				      // Get a Session object
				      Session session = Session.getInstance(props, null);
				      // construct the message
				      MimeMessage msg = new MimeMessage(session);
				         
				      msg.setFrom(new InternetAddress("survey@observatory.example"));

				         
				      msg.addRecipient(Message.RecipientType.TO,
				             new InternetAddress(getEmailAddress()));
				      msg.addRecipient(Message.RecipientType.TO,
				             new InternetAddress("admin@observatory.example"));
				      msg.setSubject("6dFGS query results");
				      msg.setText(new StringBuffer("The results of your query can be retrieved from \n").append(
				        getOutputBaseURL()).append(getOutputAppendage()).append("results").append(uniqID).append(".html").toString());

				      Transport transport = session.getTransport("smtp");
				      // Connects to a fixed mail host with empty user name and password.
				      transport.connect("mail.observatory.example", "","");
				      transport.sendMessage(msg, msg.getAllRecipients());
				      transport.close();
			    } catch(MessagingException me){
			
			    }

	    }
	      }
	      }
	      // Requests a garbage collection after the large buffers and JDBC objects have been
	      // released.
	      System.gc();
	} // FINALLY
 
 } // END OF run()
  
}

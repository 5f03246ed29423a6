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

/**************************************************************************
 *    SQLRetrieverThread - provides a HTML table view to SQL data         *
 **************************************************************************/
public class SixSQLRetrieverThread implements Runnable {
    
    /* SQL specific variables */
    
    /**
     * Default maximum number of rows in the HTML table.
     */
    static public final int SQLROWS_DEFAULT = 50;
    
    /**
     * Absolute upper limit on the maximum number of rows that will be shown 
     * in the HTML table, no matter what value is set with setRowsHTML().
     */
    static public final int SQLROWS_UPPERLIMIT = 100;
    
    
    /**
     * Upper limit from which the number of rows written to a file output
     * stream is derived.
     */
    static public final int ROWSWRITTEN_UPPERLIMIT = 15000000;
    
    /**
     * Determines how many more rows of results are scanned after the rows 
     * displayed in the HTML table and output file have been done to get a
     * total row count.
     */
    static public final int FACTOR = 2;
    
    
    
    /* Output Formats */
    static public final int OUTPUT_NONE = 0;
    static public final int OUTPUT_CSV = 1;
    static public final int OUTPUT_FITS = 2;
    static public final int OUTPUT_VOT =3;
    
    /* Compression Format Options */
    static public final int COMPRESS_NONE = 0;
    static public final int COMPRESS_ZIP = 1;
    static public final int COMPRESS_GZIP = 2;
    
    /** An uploaded file. */
    public String uploadFile=null;
    public BufferedReader uploadBufferedReader;
    
    
    /**
     * Size of the buffer/cache used for streaming results directly to a file.
     * Initialized to 0.5Mb but change if you have a mad need for speed.
     */
    public static final int OUTPUT_BUFFERSIZE = 0x80000;
    
    /* Instance-related data */
    
    /**
     * Database connection object.
     */
    protected Connection databaseConnection = null;
    
    /**
     * Database query/statement object.
     */
    protected Statement databaseQuery = null;
    
    /**
     * Results returned from the SQL query.
     */
    protected ResultSet results = null;
    
    /**
     * MetaData for the current <code>results</code>.
     */
    protected ResultSetMetaData resultsMetaData = null;
    
    /**
     * Keeps track of which row of <code>results</code> is in current use.
     */
    protected int row = 0;
    
    /**
     * Maximum number of rows (<code>row</code> value) before processing of the 
     * <code>results</code> is halted, set to <code>FACTOR</code> times 
     * <code>rowsWrittenUpperLimit + 1</code>.
     */
    protected int rowsTotalUpperLimit = 0;
    
    /**
     * Maximum number of rows (<code>row</code> value) after which no more 
     * values are written to the output files.
     * <p>
     * It is derived from <code>ROWSWRITTEN_UPPERLIMIT</code> divided by the 
     * number of columns in <code>results</code>. 
     */
    protected int rowsWrittenUpperLimit = 0;
    
    /**
     * The number of rows written to the output CSV, VOTable or FITS file.
     */
    protected int rowsWrittenToFile = 0;
    
    /**
     * Number of columns retreived as results from the server.
     * <p>
     * This information is recorded for use throughout processing of the 
     * results and was obtained the <code>resultsMetaData</code>.
     */
    protected int resultsNumColumns = 0;
    
    /**
     * Actual data contained in one of the columns of the current row.
     * This is formatted according to type.
     */
    protected String columnData = "";
    
    /**
     * Column names obtained from <code>resultsMetaData</code>.
     */
    protected String[] columnNames = null;
    
    /**
     * Holds <code>SQLDataFormatter</code> object for each column.
     * <p>
     * Used to format HTML and CSV output. The necessary data for these 
     * formatters was obtained from the <code>resultsMetaData</code>.
     */
    protected SQLDataFormatter[] columnFormats = null;
    
    FormatRS frs=new FormatRS();
 
    String CSVName ="";
    String CSVFileName="";
    String FITSName="";
    String FITSFileName="";
    String emailAddress=null;

    /**
     * Upper-limit for csv numbers. Files up to this number are cycled through
     * (set to 0 after this value is reached).
     */
    private static final int CVSNUM_UPPERLIMIT = 60000;
    private static int CSVNumber;
    
    /**
     * This is synchronized on the class, so concurrent runs never get the same number. After 60000
     * the next call wraps to 0, so the sequence runs 1 … 60000, 0, 1, …
     */
    private static synchronized int getNextCSVNumber() {
        ++CSVNumber;
        if (CSVNumber > CVSNUM_UPPERLIMIT) {
            CSVNumber = 0;
        }
        return CSVNumber;
    }    

    /**
     * @param    newServerInfo Connection details of the database server.
     */
    public SixSQLRetrieverThread(SQLServerInfoJDBC newServerInfo) {
        setServerInfo(newServerInfo);
    }

    /**
     * Connection details of the database server.
     */
    protected SQLServerInfoJDBC serverInfo = null;

    synchronized protected void setServerInfo(SQLServerInfoJDBC newServerInfo) {
        serverInfo = newServerInfo;
    }

    public synchronized void setUploadFile(String newUploadFile) {
        uploadFile = newUploadFile;
    }

    public synchronized void setUpBufferedReader(BufferedReader newUpBufferedReader) {
        uploadBufferedReader = newUpBufferedReader;
    }

    
    /**
     * Background colour (HTML) for header row of resulting table.
     * Initialized to "pale yellow" (#FFFFCC).
     */
    protected String HTMLTableRowColorHeader = "#FFFFCC";
    
    /**
     * Background colour (HTML) for odd numbered rows of the resulting table.
     * Initialized to "light blue" (#66CCFF).
     */
    protected String HTMLTableRowColorOdd = "#66CCFF";
    
    /**
     * Background colour (HTML) for even numbered rows of the resulting table.
     * Initialized to "pale grey" (#CCCCCC).
     */
    protected String HTMLTableRowColorEven = "#CCCCCC";
    
    /**
     * Set the background colour (HTML) for the header row of the resulting table.
     * This is in hexadecimal form ("#FFFFFF" for white).
     *
     * @param    newColor   Hex value of new background colour for the header row.
     */
    synchronized public void setHTMLTableColorRowHeader(String newColor) {
        HTMLTableRowColorHeader = newColor;
    }
    
    
    /**
     * Get the background colour (HTML) for the header row of the resulting table.
     * This is in hexadecimal form ("#FFFFFF" for white).
     *
     * @return Hex value of the background colour for the header row.
     */
    synchronized public String getHTMLTableColorRowHeader() {
        return HTMLTableRowColorHeader;
    }
    
    /**
     * Set the background colour (HTML) for odd numbered rows of the resulting table.
     * This is in hexadecimal form ("#FFFFFF" for white).
     *
     * @param    newColor Hex value of new background colour for odd rows.
     */
    synchronized public void setHTMLTableColorRowOdd(String newColor) {
        HTMLTableRowColorOdd = newColor;
    }
    
    /**
     * Get the background colour (HTML) for odd numbered rows of the resulting table.
     * This is in hexadecimal form ("#FFFFFF" for white).
     *
     * @return Hex value of the background colour for odd rows.
     */
    synchronized public String getHTMLTableColorRowOdd() {
        return HTMLTableRowColorOdd;
    }
    
    /**
     * Set the background colour (HTML) for even numbered rows of the resulting table.
     * This is in hexadecimal form ("#FFFFFF" for white).
     *
     * @param    newColor Hex value of new background colour for even rows.
     */
    synchronized public void setHTMLTableColorRowEven(String newColor) {
        HTMLTableRowColorEven = newColor;
    }
    
    /**
     * Get the background colour (HTML) for even numbered rows of the resulting table.
     * This is in hexadecimal form ("#FFFFFF" for white).
     *
     * @return Hex value of the background colour for even rows.
     */
    synchronized public String getHTMLTableColorRowEven() {
        return HTMLTableRowColorEven;
    }
    
     
    /**
     * Base path of output directory.
	 * Used for output files. See also outputAppendage.
     * This directory must have write permission enabled for any user as 
     * the servlet may run as another user.
     */
    protected String outputBaseDIR = "";
    
    /**
     * Set the base path of output directory. 
	 * Used for output files. See also outputAppendage.
     * This directory must have write permission enabled for any user as 
     * the servlet may run as another user.
     *
     * @param    newDir Path of new output directory.
     */
    synchronized public void setOutputBaseDIR(String newDir) {
        outputBaseDIR = newDir;
    }
    
    /**
     * Get the base path of output directory. 
	 * Used for output files. See also outputAppendage.
     * This directory must have write permission enabled for any user as 
     * the servlet may run as another user.
     *
     * @return   Path of current output directory.
     */
    synchronized public String getOutputBaseDIR() {
        return outputBaseDIR;
    }
    
  
       
    /**
     * Base URL of output directory.
	 * Used for output files. See also outputAppendage.
     */
    protected String outputBaseURL = "";
    
    /**
     * Set the base URL of output directory.
	 * Used for output files. See also outputAppendage.
     *
     * @param    newUrl Base URL of output directory.
     */
    synchronized public void setOutputBaseURL(String newUrl) {
        outputBaseURL = newUrl;
    }
    
    /**
     * Get the base URL of output directory. 
	 * Used for output files. See also outputAppendage.
     *
     * @return   Base URL of current output directory.
     */
    synchronized public String getOutputBaseURL() {
        return outputBaseURL;
    }
    
     
    /**
     * String to append to URL/filename of the output files.
     */
    protected String outputAppendage = "";
    
    /**
     * Set the String to append to URL/filename of the output files.
     *
     * @param    newAppendage String to be appended. 
     */
    synchronized public void setOutputAppendage(String newAppendage) {
        outputAppendage = newAppendage;
    }
    
    /**
     * Get the String to append to URL/filename of the output files.
     *
     * @return   Current String to be appended. 
     */
    synchronized public String getOutputAppendage() {
        return outputAppendage;
    }
    
    
    private int specIdColumn = 0;
    private int targetNameColumn = 0;
    private int targetIdColumn = 0;
    
    
    /** 
     * display formatted, local strings for input RA and Decs (not the data).
     */
    protected boolean showHMS = true;
    
    /**
     * @param    status Boolean specifying whether to format RA and Decs
     *           in the resulting output as hmsdms (true) or dec (false).
     */
    synchronized public void setShowHMS(boolean status) {
        showHMS = status;
    }
    
    /**
     * @return   State of the showHMS flag.
     */
    synchronized public boolean getShowHMS() {
        return showHMS;
    }

    /**
     * Whether the user requested a 'tar' file to be made. Used for
     * HTML generation.
     */
    protected boolean linkTAR = false;
    
    /**
     * @param    status Whether the user requested a 'tar' file to be made.
     */
    synchronized public void setLinkTAR(boolean status) {
        linkTAR = status;
    }
    
    /**
     * @return   Whether the user requested a 'tar' file to be made.
     */
    synchronized public boolean getLinkTAR() {
        return linkTAR;
    }
    
    /**
     * The user's e-mail address, as given in a query page. 
     * Used in <code>getPostTableHTML()</code>.
     */
    protected String linkEMAIL = "";
    
    static {
		
		/* Loads the SQL Server JDBC driver. */
        try {
            // A missing driver class is only logged here. DriverManager.getConnection() in run()
            // then fails with an SQLException, which becomes the SQL error page.
            Class.forName( "com.microsoft.jdbc.sqlserver.SQLServerDriver" );
        } catch ( ClassNotFoundException e ) {
            System.err.println( "SQLRetrieverThread::static(): Could not load SQLServerDriver class!" );
        }	
		
		//Initialise file numbers
        CSVNumber = 0;
    }   

    /**
     * @param    newEmail E-mail address to include in the HTML links.
     */
    synchronized public void setLinkEMAIL(String newEmail) {
        linkEMAIL = newEmail;
    }
    
    /**
     * @return   E-mail address to include in the HTML links.
     */
    synchronized public String getLinkEMAIL() {
        return linkEMAIL;
    }
    
	
    /**
     * Runs the query and builds the HTML results and any requested
     * output file.
     */
  public void run(){ 
          
          /* Initialise */
          setQueryProcessing(true);
          // This clears a terminate request left from an earlier run, so a request made before
          // this point has no effect.
          setQueryTerminated(false);
          StringBuffer resultsStringBuffer = new StringBuffer("");
          // The counter is static and shared, running from 1 to 60000 and then 0. Combined with
          // the day of month, hour, minute and second it gives names such as
          // "results14_9_5_30_17". A name repeats only if day, time and counter all repeat.
          final int runningNumber = getNextCSVNumber();
          
          final String uniqID = String.valueOf(Calendar.getInstance().get(Calendar.DATE)) + "_" +
                  String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + "_" +
                  String.valueOf(Calendar.getInstance().get(Calendar.MINUTE)) + "_" +
                  String.valueOf(Calendar.getInstance().get(Calendar.SECOND)) + "_" +
                  runningNumber;


          PrintWriter CSVWriter = null;
          OutputStream CSVOutputStream = null;
          FITSWriter fw;
          
          // The format is read once, so a single run keeps one format even if setOutputFormat() is
          // called meanwhile. Compression is not cached: getOutputCompression() is read again when
          // the files are closed, and it must still match the value used to open them, because
          // only a ZIP stream gets the cast and closeEntry().
          final int OutputFormatCache = getOutputFormat();
          
      try {
            ////////////////////////
            // Get Database Connection
            ////////////////////////
         
            if (serverInfo != null) {
                databaseConnection = DriverManager.getConnection(serverInfo.databaseURL,
						serverInfo.dbUsername,serverInfo.dbPassword);
                
				
                // Without an upload the query runs on a plain statement with a 7200-second
                // (two-hour) timeout. The upload branch uses a scrollable, updatable statement and
                // sets no timeout.
                if(uploadFile==null){
                    databaseQuery = databaseConnection.createStatement();
                    databaseQuery.setQueryTimeout(7200);
                    
					results = databaseQuery.executeQuery(SQLQuery);
					
                } else {
                    databaseQuery = databaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
				
  			    // do upload query, then join with upload table.
                    StringBuffer SQLQueryBuffer=null;
                    try{
                        // Tables whose names start with # are temporary in SQL Server and live
                        // only for this connection. The user query below must therefore run on the
                        // same connection to see #upload and #x, and both tables go when the
                        // connection is closed in the finally block.
                        databaseQuery.executeUpdate("create table #upload (up_ra float, up_dec float, up_id int, up_name varchar(16)) ");

                        FileReader fr;
                        int noParts=0;
                        int count =0;
                        File file = new File(uploadFile);
                        fr = new FileReader(file);
                        BufferedReader in = new BufferedReader(fr);
                        String line;
                        // Checking the terminate flag here lets a long upload stop between lines.
                        while((line=in.readLine())!=null && !isQueryTerminated()){
                            // count goes up for every line, including blank or short lines that
                            // insert nothing, so up_id is the 1-based line number in the uploaded
                            // file.
                            count+=1;
                            line=line.trim();
			
                            noParts=0;
                            // Tokens are split on spaces and commas, so "name, ra, dec" and "name
                            // ra dec" both parse, and a name cannot itself contain either
                            // character. Tokens after the third are ignored.
                            StringTokenizer st=new StringTokenizer(line," ,");
                            noParts=st.countTokens();
                            String[] parts = new String[st.countTokens()];	
                            for(int i=0;i<noParts;++i){parts[i]=st.nextToken();} 
			
                            // each line is: name, ra, dec
                            if(noParts>2){
                                // Single quotes in the name are doubled for the SQL string
                                // literal. A non-numeric ra or dec throws NumberFormatException,
                                // which ends the run through the generic catch with an error page.
                                databaseQuery.executeUpdate("insert into #upload  values ("+Double.parseDouble(parts[1])+","+Double.parseDouble(parts[2])+","+count+",'"+parts[0].replace("'", "''")+"'\t)");
                            }
                        }
                        // The upload file is deleted only after it has been read to the end. An
                        // exception before that point leaves it in place.
                        in.close();
                        
                        // create temp table to hold results
                        databaseQuery.executeUpdate("create table #x (up_id int,objID bigint,distance float)");
                        
                        // delete upload file
                        file.delete();
                    } catch(FileNotFoundException e) {
                        // shouldn't happen...
                    }
                    
                    

                    // This runs on the same statement and connection as the temporary tables
                    // created above.
                    results = databaseQuery.executeQuery(SQLQuery);
                    
                }
                resultsMetaData = results.getMetaData();
                frs.setRSMD(resultsMetaData);
                
                // Both objects are created on every run, but only the FITS and VOTable branches
                // use them.
                fw = new FITSWriter();
				ParseVOT pVOT = new ParseVOT();
                resultsNumColumns = resultsMetaData.getColumnCount();
                
                /*
                 * Use a fixed output file limit and size the number of rows
                 * written based on the number of columns being requested.
                 */                

                rowsWrittenUpperLimit = ((int)Math.round(((double)ROWSWRITTEN_UPPERLIMIT)/(resultsNumColumns*1000)))*1000 - 1;
                // Worked example: with 10 columns, 15,000,000 / (10 × 1000) = 1500, so the limit
                // is 1500 × 1000 − 1 = 1,499,999 and up to 1,500,000 rows can reach the file.
                // Above 30,000 columns the quotient rounds to 0, which gives −1. With 0 columns
                // the double division yields Infinity, Math.round returns Long.MAX_VALUE and the
                // int cast turns that into −1, which gives −1001. Any result below 1 falls back to
                // 2.
                if(rowsWrittenUpperLimit <1 || rowsWrittenUpperLimit > ROWSWRITTEN_UPPERLIMIT) rowsWrittenUpperLimit = 2;
                // With the 1,499,999 example this is 2 × 1,500,000 = 3,000,000. With the fallback
                // of 2 it is 6. Counting stops here, and getPostTableHTML() then reports the count
                // as "at least".
                rowsTotalUpperLimit = FACTOR * (rowsWrittenUpperLimit+1);

                columnNames = new String[resultsNumColumns];
                
                /* Prepare file output objects if applicable */
                switch(OutputFormatCache) {
                    case(OUTPUT_NONE):
                        break;
                    case (OUTPUT_CSV):
                        CSVName = "results" + uniqID;
                        
                        switch (getOutputCompression()) {
                            case(COMPRESS_NONE):
                                CSVFileName = CSVName + ".csv";
                                try {
                                    CSVOutputStream = new BufferedOutputStream(
                                            new FileOutputStream(getOutputBaseDIR() + getOutputAppendage() + CSVFileName),
                                            OUTPUT_BUFFERSIZE);
                                } catch (Exception e) {
                                    // A file that cannot be opened leaves CSVOutputStream, and so
                                    // CSVWriter, null. The rows are then written nowhere, and the
                                    // page shows the "Sorry" message instead of a download link.
                                    CSVOutputStream = null;
                                }
                                break;
                            case(COMPRESS_ZIP):
                                CSVFileName = CSVName + ".zip";
                                try {
                                    // The entry inside the archive keeps the plain .csv name,
                                    // while the archive itself ends in .zip.
                                    CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(getOutputBaseDIR() + getOutputAppendage() + CSVFileName),
                                            OUTPUT_BUFFERSIZE));
                                    ((ZipOutputStream) CSVOutputStream).setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
                                    ((ZipOutputStream) CSVOutputStream).putNextEntry(
                                            new ZipEntry(CSVName + ".csv"));  //Can't zip up a .csv.zip can I!?
                                } catch (Exception e) {
                                    CSVOutputStream = null;
                                }
                                break;
                            case(COMPRESS_GZIP):
                                CSVFileName = CSVName + ".csv.gz";
                                try {
                                    CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(getOutputBaseDIR() + getOutputAppendage() + CSVFileName),
                                            OUTPUT_BUFFERSIZE));
                                } catch (Exception e) {
                                    CSVOutputStream = null;
                                }
                                break;
                        } // compression switch
                        
                        if (CSVOutputStream != null) {
                            try {
                                // With autoflush on, every println flushes through to the file or
                                // compressor.
                                CSVWriter = new PrintWriter(CSVOutputStream, true); //(if true then println flushes)
                            } catch (Exception e) {
                                CSVWriter=null;
                            }
                        }
                        
                        break;
                    case(OUTPUT_FITS):
						FITSName = "results" + uniqID;
                        FITSFileName = FITSName + ".fits";
                        
                        File FITSFile = new File(getOutputBaseDIR() + getOutputAppendage() + FITSFileName);
                        // Any earlier file with the same name is removed before FITSWriter writes
                        // to it.
                        if (FITSFile.exists()) FITSFile.delete();
                        
                        fw.setFileName(getOutputBaseDIR() + getOutputAppendage() + FITSFileName);
                        fw.setRSMD(resultsMetaData);
                        break;
					case(OUTPUT_VOT):
							pVOT.setRSMD(resultsMetaData);
							CSVName = "results" + uniqID;
                        
                        switch (getOutputCompression()) {
                            case(COMPRESS_NONE):
                                CSVFileName = CSVName + ".xml";
                                try {
                                    CSVOutputStream = new BufferedOutputStream(
                                            new FileOutputStream(getOutputBaseDIR() + getOutputAppendage() + CSVFileName),
                                            OUTPUT_BUFFERSIZE);
                                } catch (Exception e) {
                                    CSVOutputStream = null;
                                }
                                break;
                            case(COMPRESS_ZIP):
                                CSVFileName = CSVName + ".zip";
                                try {
                                    CSVOutputStream = new ZipOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(getOutputBaseDIR() + getOutputAppendage() + CSVFileName),
                                            OUTPUT_BUFFERSIZE));
                                    ((ZipOutputStream) CSVOutputStream).setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
                                    ((ZipOutputStream) CSVOutputStream).putNextEntry(
                                            new ZipEntry(CSVName + ".xml")); 
                                } catch (Exception e) {
                                    CSVOutputStream = null;
                                }
                                break;
                            case(COMPRESS_GZIP):
                                CSVFileName = CSVName + ".xml.gz";
                                try {
                                    CSVOutputStream = new GZIPOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(getOutputBaseDIR() + getOutputAppendage() + CSVFileName),
                                            OUTPUT_BUFFERSIZE));
                                } catch (Exception e) {
                                    CSVOutputStream = null;
                                }
                                break;
                        } // compression switch
                        
                        if (CSVOutputStream != null) {
                            try {
                                CSVWriter = new PrintWriter(CSVOutputStream, true); //(if true then println flushes)
                            } catch (Exception e) {
                                CSVWriter=null;
                            }
                        }
                        // if vot, print header
						if (CSVWriter != null) {
						// The header goes first. Rows are then written as <TR><TD> elements, and
						// the footer is added when the file is closed.
						CSVWriter.println(pVOT.getVOTHeader());
						CSVWriter.println(pVOT.setRSMD(resultsMetaData));
						}
                        break;



                } // OutputFormatCache switch
                
                ////////////////////////
                // Prepare HTML Table
                ////////////////////////
				resultsStringBuffer.append(getPreTableHTML());
				// The table's own background is the odd-row colour.
				resultsStringBuffer.append("    <table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"" +getHTMLTableColorRowOdd()+"\"> \n");
                boolean GenerateHTML = true;
                boolean doForm=false;
                boolean RAPresent=false;
                boolean DecPresent=false;
                int RACol=0;
                int DecCol=0;
                if (resultsNumColumns > 0) {
                    if (GenerateHTML)
                        resultsStringBuffer.append("      <tr bgcolor=\"" + getHTMLTableColorRowHeader() + "\"> \n");
                    
                    
					// This also resets the cached specid/targetname/targetid column indices to 0,
					// which makes getInsertedTableCellsDataHTML() search the column names again on
					// the first data row. The two header cells match the row-number cell and the
					// Show cell added to each data row.
					resultsStringBuffer.append(getInsertedTableCellsHeaderHTML());

					
					// columnNames is filled here. It must be complete before
					// verifyQueryAndOptions() and the first data row, because both search it.
					for(int col = 1; col <= resultsNumColumns; ++col){
                        columnNames[col - 1] = resultsMetaData.getColumnName(col);
                                
                        if (GenerateHTML) {
                            // An empty column name gets &nbsp; so the header cell is not left
                            // empty.
                            if (columnNames[col - 1].length() < 1) {
                                resultsStringBuffer.append("        <th nowrap=\"nowrap\">&nbsp;</th> \n");
                            } else {
                                resultsStringBuffer.append("        <th nowrap=\"nowrap\">" + escapeHTML(columnNames[col - 1]) + "</th> \n");
                            }
                        }
                        
                        /* Print column headings to output files */
                        if (OutputFormatCache == OUTPUT_CSV && CSVWriter != null) {
                            // Column names go into the CSV header comma-separated and unaltered,
                            // and the last name ends the line.
                            if (col == resultsNumColumns)
                                CSVWriter.println(columnNames[col - 1]);
                            else
                                CSVWriter.print(columnNames[col - 1]+",");
                        }
                        
                    }
                    
                    if (GenerateHTML)
                        resultsStringBuffer.append("      </tr> \n");
                } // end if column > 0
                
                // This needs resultsNumColumns and resultsMetaData to be set.
                // verifyQueryAndOptions() may throw; the generic catch then replaces the page with
                // an error, and the HTML built so far is dropped.
                columnFormats = getSQLDataFormatterArray();
                verifyQueryAndOptions();
                
                /*  Go through all results and prepare to output in the format requested */
                
                row = 0;
                String[] strArray=new String[resultsNumColumns];
                // The loop keeps reading while the HTML table still wants rows or, when a file is
                // being written, while row has not passed rowsWrittenUpperLimit. The limit is
                // checked before the increment, so the file gets at most rowsWrittenUpperLimit + 1
                // rows, the same number shown in the note further down. GenerateHTML is true on
                // entry, so the first row is always read.
                while ( !isQueryTerminated() && 
                        (( (OutputFormatCache != OUTPUT_NONE) && (row <= rowsWrittenUpperLimit) ) || (GenerateHTML)) && results.next() ) {
					row++;
                    // Rows are numbered from 1, and the HTML table gets rows 1 to min(rowsHTML,
                    // 100). The row that turns this false is still read and counted. Without file
                    // output the loop therefore ends with row at rowsHTML + 1 when more rows
                    // exist, and the "more than" wording in getPostTableHTML() relies on that.
                    GenerateHTML = (row <= rowsHTML) && (row <= SQLROWS_UPPERLIMIT);
					
					
                    /* Start row */
                    if (GenerateHTML) {
                        // Counting from 1, even rows use the even colour and odd rows the odd
                        // colour, and each row also gets a matching CSS class.
                        if ((row%2)==0)
                            resultsStringBuffer.append("      <tr bgcolor=\"" + getHTMLTableColorRowEven()+ "\" class=\"RowEven\"> \n");
                        else 
                            resultsStringBuffer.append("      <tr bgcolor=\"" + getHTMLTableColorRowOdd()+ "\" class=\"RowOdd\"> \n");							
                        resultsStringBuffer.append(getInsertedTableCellsDataHTML());
                    }
                    
					
					
                    // strArray is refreshed only when HTML, CSV or VOTable output needs it. FITS
                    // output takes the row straight from the result set.
                    if(GenerateHTML || OutputFormatCache==OUTPUT_CSV || OutputFormatCache == OUTPUT_VOT)
                        strArray=frs.setRS(results);
					
                    if(OutputFormatCache == OUTPUT_FITS ) fw.setRS(results);
                    
                    if (RAPresent && DecPresent && GenerateHTML){
                        resultsStringBuffer.append("        <td align=\"right\" nowrap=\"nowrap\"><input type=checkbox name=ch value=\"" 
                                + escapeHTML(strArray[RACol].trim()) + ":" + escapeHTML(strArray[DecCol].trim()) + "\">"+"</td> \n");
                        
                    }
                    
                    
                    
                    for(int col = 1; col <= resultsNumColumns; ++col) {
                        if (GenerateHTML) {
                            columnData = escapeHTML(strArray[col - 1]);
                            resultsStringBuffer.append(
                                    "        <td align=\"right\" nowrap=\"nowrap\">" + columnFormats[col - 1].formatDataForHTML(columnData) +
                                    "</td> \n");
                        }
                        //for CSV
                        if (OutputFormatCache == OUTPUT_CSV && CSVWriter != null) {
                            if (col == resultsNumColumns)
                                CSVWriter.println(columnFormats[col - 1].formatDataForCSV(strArray[col-1]));
                            else
                                CSVWriter.print(columnFormats[col - 1].formatDataForCSV(strArray[col-1])+",");
                            
                        }
						
						//for vot
						
						 if (OutputFormatCache == OUTPUT_VOT && CSVWriter != null) {
							 // With a single column the first branch also closes the row, because
							 // col is both 1 and the last column.
							 if(col==1) { CSVWriter.print("<TR><TD>"+strArray[col-1]+ "</TD>"); if (col == resultsNumColumns) CSVWriter.println("</TR>"); }
							 else if (col == resultsNumColumns)
                                CSVWriter.println("<TD>"+strArray[col-1]+ "</TD></TR>");
                            else
                                CSVWriter.print("<TD>"+strArray[col-1]+ "</TD>");
                            
                        }
                        
                    }
                    if (GenerateHTML)
                        resultsStringBuffer.append("      </tr> \n");
                }
                
                // This is taken before the counting loop below. It stays the number of rows the
                // first loop read, while row goes on towards the total.
                rowsWrittenToFile = row;
                
                /* Continue with the results to get the total of them but not HTML or files */
                while ( !isQueryTerminated() && (getDoRowTotal()) &&
                        results.next() && row < rowsTotalUpperLimit) {
					// Further rows are only counted, up to rowsTotalUpperLimit; nothing is
					// formatted or written. With doRowTotal off this loop never runs and row keeps
					// what the first loop read.
					row++;
				}
                
                resultsStringBuffer.append("    </table>\n\n");
                resultsStringBuffer.append(getPostTableHTML());
				if(OutputFormatCache==OUTPUT_FITS) {
                    fw.close();
                    // FITS output is compressed only for GZIP; ZIP is ignored here. fw.close()
                    // must come first so the finished file is what gets compressed. The .gz file
                    // is written next to the original, and FITSFileName switches to it only after
                    // out.close() succeeds. After an IOException the link points to the
                    // uncompressed file.
                    if(dataOutputCompression==COMPRESS_GZIP){
                        GZIPOutputStream out;
                        FileInputStream in;
                        try {
                            String outFilename = getOutputBaseDIR() + getOutputAppendage() + FITSFileName + ".gz";
                            out = new GZIPOutputStream(new FileOutputStream(outFilename));
                            
                            String inFilename = getOutputBaseDIR() + getOutputAppendage() + FITSFileName;
                            in = new FileInputStream(inFilename);
                            
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
                            }
                            in.close();
                            
                            // Complete the GZIP file
                            out.finish();
                            out.close();
                            FITSFileName = FITSName + ".fits.gz";
                        } catch (IOException e) {
                            // keep the uncompressed file
                        }
                    }//gzip format
                } //FITS output format
                
                /* CSV file closing and compression if applicable */
                if (OutputFormatCache == OUTPUT_CSV && CSVWriter != null) {
                    // Flushing first pushes the PrintWriter's content into the stream, and for ZIP
                    // the entry is closed before the writer closes the underlying streams.
                    CSVWriter.flush();
                    if (getOutputCompression() == COMPRESS_ZIP)
                        ((ZipOutputStream) CSVOutputStream).closeEntry();
                    CSVWriter.close();
                }
				
				/* VOT file closing and compression if applicable */
                if (OutputFormatCache == OUTPUT_VOT && CSVWriter != null) {
					// The footer follows the last row written.
					CSVWriter.print(pVOT.getFooter());
                    CSVWriter.flush();
                    if (getOutputCompression() == COMPRESS_ZIP)
                        ((ZipOutputStream) CSVOutputStream).closeEntry();
                    CSVWriter.close();
                }

				
                // row exceeds rowsWrittenToFile only when the counting loop found more rows. The
                // note therefore appears only when doRowTotal is on and the results held more rows
                // than the file took.
                if ((OutputFormatCache != OUTPUT_NONE) && (row > rowsWrittenToFile )) {
					int rowtemp = (rowsWrittenUpperLimit)+1;
                    resultsStringBuffer.append("<p><b> NB The number of rows written to the output file reached the maximum allowed " + rowtemp + "</b>");
                }
                

                if(OutputFormatCache==OUTPUT_FITS) {
					
                    resultsStringBuffer.append(              "    <p> \n" +
                            "      <img src=\"" + getOutputBaseURL() + "images/icons/save.gif\" \n" +
                            "alt=\"Save icon\" /> \n" +
                            "      <a href=\"" + getOutputBaseURL() + getOutputAppendage() + FITSFileName + "\">" +
                            "Download Results File </a>, your results in a FITS file \n" +
                            "      (Contains <b>");
                    
                    if (rowsWrittenToFile == 1)
                        resultsStringBuffer.append("1 row</b>, ");
                    else
                        resultsStringBuffer.append(rowsWrittenToFile + " rows</b>, ");
                    
                    // This uses FITSFileName after the rename above, so when gzip succeeded the
                    // size shown is the compressed one.
                    File FITSFile = new File(getOutputBaseDIR() + getOutputAppendage() + FITSFileName);
                    long FITSFileSize = FITSFile.length();
                    
                    // The thresholds are decimal but the division is by 1024. For example,
                    // 1,500,000 bytes shows as 1,500,000 / 1,048,576 ≈ 1.43 MB before formatting
                    // to one decimal place, and 2,000 bytes as about 1.95 KB.
                    if (FITSFileSize > 1000000)
                        resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(((double) FITSFileSize)/1024/1024) +
                                " MB) \n");
                    else if (FITSFileSize > 1000)
                        resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(((double) FITSFileSize)/1024) +
                                " KB) \n");
                    else
                        resultsStringBuffer.append(FITSFileSize + " bytes) \n");
                    
                    resultsStringBuffer.append("</p> \n\n");
                    
					 resultsStringBuffer.append("    <p> \n"+"<img src=\"http://images.archive.example/ssa/topcat.gif\">"+"<a href=\"http://launcher.archive.example:8080/ssa/launch.jsp?file=" +
                            getOutputBaseURL() + getOutputAppendage() + FITSFileName + "\"" +
                            ">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>");
					
                } // FITS output format
                
                if((OutputFormatCache==OUTPUT_CSV) || (OutputFormatCache == OUTPUT_VOT)) {
                    // A null CSVWriter means the output file could not be opened.
                    if (CSVWriter != null) {
                        resultsStringBuffer.append(              "    <p> \n" +
                                "      <img src=\"" + getOutputBaseURL() + "images/icons/save.gif\" \n" +
                                "alt=\"Save icon\" /> \n" +
                                "      <a href=\"" + getOutputBaseURL() + getOutputAppendage() + CSVFileName + "\">" +
                                "Download Results File </a>,  \n" +
                                "      (Contains <b>");
                        if (rowsWrittenToFile == 1)
                            resultsStringBuffer.append("1 row</b>, ");
                        else
                            resultsStringBuffer.append(rowsWrittenToFile + " rows</b>, ");
                        
                        
                        File CSVFile = new File(getOutputBaseDIR() + getOutputAppendage() + CSVFileName);
                        long CSVFileSize = CSVFile.length();
                        
                        if (CSVFileSize > 1000000)
                            resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(((double) CSVFileSize)/1024/1024) +
                                    " MB) \n");
                        else if (CSVFileSize > 1000)
                            resultsStringBuffer.append(HTMLStrings.numbersTo1DP.format(((double) CSVFileSize)/1024) +
                                    " KB) \n");
                        else
                            resultsStringBuffer.append(CSVFileSize + " bytes) \n");
                        
                        resultsStringBuffer.append("</p> \n\n");
						
						if(OutputFormatCache == OUTPUT_VOT){
                    resultsStringBuffer.append("    <p> \n"+"<img src=\"http://images.archive.example/ssa/topcat.gif\">"+"<a href=\"http://launcher.archive.example:8080/ssa/launch.jsp?file=" +
						getOutputBaseURL() + getOutputAppendage() + CSVFileName + "\"" +
						">Launch file in Topcat</a> (requires Java 1.5 and Java Web Start, approx 12Mb download for Topcat application)<p>");
                    } 

                    } else {
                        resultsStringBuffer.append(              "    <p> \n" +
                                "      Sorry - the server experienced an unknown problem while creating your file, please try again later.\n" +
                                "    </p> \n\n");
                    }
                } // CSV output format
               if (RAPresent && DecPresent  && (row>0)){
                    resultsStringBuffer.append("<SCRIPT LANGUAGE=\"javascript\">" + 
                            "function checkAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = true;}" + 
                            "function uncheckAll(){for (var i=0;i<document.forms[0].ch.length;i++)document.forms[0].ch[i].checked = false;}" + 
                            "</script>"+
                            "To extract images centred on the RA and Decs returned in the above table check the boxes of the objects you wish to view, select "+
                            "the waveband(s) required and enter a size."+
                            "<p>"+
                            "<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"&nbsp;check all&nbsp;\" onclick=\"checkAll();\">&nbsp&nbsp;" + 
                            "<input class=\"FontSans\" type=\"button\" name=\"selectall\" value=\"uncheck all\" onclick=\"uncheckAll();\">"+
                            "<p>"+
                            "Survey/Waveband (tick at least one box):"+
                            "<br>"+
                            "UKJ-"+"<INPUT TYPE=\"checkbox\" NAME=\"waveband1\" VALUE=\"1\">&nbsp&nbsp "+
                            "UKR-"+"<INPUT TYPE=\"checkbox\" NAME=\"waveband2\" VALUE=\"1\">&nbsp&nbsp "+
                            "UKI-"+"<INPUT TYPE=\"checkbox\" NAME=\"waveband3\" VALUE=\"1\">&nbsp&nbsp "+
                            "ESO-"+"<INPUT TYPE=\"checkbox\" NAME=\"waveband4\" VALUE=\"1\">&nbsp&nbsp "+
							"PAE-"+"<INPUT TYPE=\"checkbox\" NAME=\"waveband5\" VALUE=\"1\">"+
                            "<p>"+
                            "Size of extracted box: <input type=\"text\" name=\"size\" value=\"1\" size=4 maxlength=4> arcmin (maximum 3)" +		    
                            "<p>"+
                            "<input class=\"FontSans\" type=submit value=\"getThumbnails\">"
                            );
                    
                }
                
                /* Store the result string in the thread for later retrieval */
                clearResultsHTML();
                // The page is published only here, in one piece. Until then getResultsHTML()
                // returns whatever was stored before.
                addToResultsHTML(resultsStringBuffer.toString());
                
            } else {
                
                  generateErrorHTML("<b>Error in run():</b> No serverInfo provided.");
          } // Database connection if
      // SQL exceptions
       } catch (SQLException e) {
        System.err.println( "SQLRetrieverThread::run(): an SQLException -> " 
		    + e.getMessage() + e.getErrorCode() );
         generateErrorHTML("<b>SQL Error:</b> " + escapeHTML(e.getMessage()));
      
      // Non-SQL exceptions
      } catch (Exception e) {
        System.err.println( "SQLRetrieverThread::run(): Exception -> " 
		    + e.toString() );
        generateErrorHTML("<b>Error in run():</b> " + escapeHTML(e.toString()));
            
      } finally {
        // end query
          setQueryProcessing(false);
          
          /* Try to close database connection objects */
          if(databaseConnection != null) {
              try{
                  databaseConnection.close();
              } catch ( SQLException e ){}
          }
          // This closes the file when an exception skipped the normal close; PrintWriter.close()
          // does nothing on a writer that is already closed.
          if (CSVWriter != null) CSVWriter.close();
          CSVWriter = null;
          CSVOutputStream = null;
          
          resultsStringBuffer = null;
          resultsMetaData = null;
          
          // Each close failure is ignored so that the remaining objects are still released.
          if(results != null) {
              try { results.close(); } catch ( SQLException e ){}
          }
          
          results = null;
          if(databaseQuery != null) {
              try { databaseQuery.close(); } catch ( SQLException e ){}
          }
          databaseQuery = null;
          databaseConnection = null;
          
          // Background runs wait up to 15 one-second sleeps for another thread to call
          // setEmailAddress(); an interrupt only shortens one sleep. An address of three
          // characters or fewer counts as none, and then nothing is written or sent.
          if (isMightBeBackground()) {

                      // Allow up to 15 seconds to check again for the e-mail address...
	         if(getEmailAddress() == null) {
	        		 int waitCount = 0;
					 while(getEmailAddress() == null && waitCount<15) {
						waitCount++;
						try {
							Thread.sleep(1000);
						} catch(InterruptedException ie) {
							// ignore...
						}
					 }
	         }
        		 

                     if(getEmailAddress() != null && getEmailAddress().length()>3) {

          File HTMLFile;
		  FileWriter HTMLfw;
          PrintWriter HTMLpw;

      
          // The page file shares uniqID with the data files, so its link sits beside theirs.
          String HTMLFileName=getOutputBaseDIR() + getOutputAppendage() + "results" + uniqID + ".html";
          HTMLFile = new File(HTMLFileName);

         
          try {
              // createNewFile() returns false for an existing file, and FileWriter then overwrites
              // it.
              HTMLFile.createNewFile();
              HTMLfw = new FileWriter(HTMLFile);
              HTMLpw = new PrintWriter(HTMLfw);

              HTMLpw.println(HTMLStrings.getHTMLHeadWithScript("6dFGS SQL Query Results","http://www.archive.example/6dFGS/configurestyles.js"));
              HTMLpw.println("<h3>6dFGS Database - SQL Query Results</h3>");
              
              // When the run failed, htmlResults holds the error fragment, so that is what gets
              // saved and mailed.
              HTMLpw.println(htmlResults.toString());
              HTMLpw.println(  "</body> </html>");
              
              HTMLfw.close();
          } catch (IOException ie) {
              // ignored
          }   
                    
                       

                       // Session settings come from the JVM system properties. MessagingException
                       // also covers the AddressException thrown for a malformed address, and it
                       // is ignored, so a bad address only means no mail is sent.
                       try
                       {
                           // Create some properties and get the default Session
							Properties properties = System.getProperties();
							Session session = Session.getInstance(properties, null);
                   
                           // Create a message
                   
                            MimeMessage message = new MimeMessage(session);
                            message.setFrom(new InternetAddress("results@archive.example"));
                           message.addRecipient(Message.RecipientType.TO,
                                                new InternetAddress(getEmailAddress()));
                           message.addRecipient(Message.RecipientType.TO,
                                                new InternetAddress("operator@archive.example"));
                           message.setSubject("6dFGS query results");
							message.setText("The results of your query can be retrieved from \n" + getOutputBaseURL() + getOutputAppendage() + "results" + uniqID + ".html");
							Transport transport = session.getTransport("smtp");
							transport.connect("mail.archive.example","",""); 

							transport.sendMessage(message, message.getAllRecipients());
							transport.close();
                        		} catch (MessagingException me) {
                            // ignore
                       }

		     }
		  }
          
          /* Initiate Garbage Collection */
          Runtime.getRuntime().gc();

        } 
                                    
    }
 /**
  * The flag is polled between upload lines and between rows. Setting it to true stops the run
  * early, and whatever was built up to that point is still published.
  */
 protected boolean queryTerminated = false;                  //set to true when query terminated to release resources (dbase connection, etc).
public synchronized	void setQueryTerminated(boolean status) {queryTerminated = status;}
public synchronized boolean isQueryTerminated() {return queryTerminated;}

    /**
     * It starts true, and setSQLQuery() sets it true again, so a poller sees the query as pending
     * before run() starts. run() sets it false in its finally block whatever the outcome.
     */
    protected boolean queryProcessing = true;                  //set to true when run starts processing query, reset to false on completion/error
    public synchronized	void setQueryProcessing(boolean status) {queryProcessing = status;}
    public synchronized boolean isQueryProcessing() {return queryProcessing;}
    boolean mightBeBackground = false;
    public synchronized void setMightBeBackground(boolean newMBB) {mightBeBackground = newMBB;}
    public synchronized boolean isMightBeBackground() {return mightBeBackground;}
    public synchronized void setEmailAddress(String newEmailAddress) {emailAddress=newEmailAddress;}
    public synchronized String getEmailAddress() {return emailAddress;}

    
    /**
     *Search radius.
     */
    
    protected String radius="0";
    public synchronized void setRadius(String newRadius) {radius=newRadius;}
    /**
     *Nearest or all selection
     */
    
    protected String pair="nearest";
    public synchronized void setPair(String newPair) {pair=newPair;}
    
    /**
     * Maximum number of rows to display in the HTML table (0 to 100).
     * <p>
     * The maximum is also the value of SQLROWS_UPPERLIMIT.
     */
    protected int rowsHTML = SQLROWS_DEFAULT;
    
    /**
     * Set the maximum number of rows to display in the HTML table (0 to 100).
     *
     * @param    newRows The number of rows.
     */
    synchronized public void setRowsHTML(int newRows) {
        // Values are clamped to 0…100: 250 becomes 100 and −5 becomes 0.
        if (newRows > SQLROWS_UPPERLIMIT) {
            rowsHTML = SQLROWS_UPPERLIMIT;
        } else if (newRows < 0) {
            rowsHTML = 0;
        } else {
            rowsHTML = newRows;
        }
    }
    
    /**
     * Get the maximum number of rows to display in the HTML table (0 to 100).
     *
     * @return   The number of rows.
     */
    synchronized public int getRowsHTML() {
        return rowsHTML;
    }
    
    /**
     * Get the number of rows counted in the results of the query, which
     * may be more than getRowsHTML().
     *
     * @return   The number of rows.
     */
    synchronized public int getRowsReturned() {
        // While run() is active this is the live row index. Afterwards it is the total counted, at
        // most rowsTotalUpperLimit.
        return row;
    }
    
    
    /**
     * Flag used to signal whether a row total is required regardless of
     * the number of rows shown at the HTML table.
     */
    
    protected boolean doRowTotal = true;
    
    /**
     * Return whether a row total is required regardless of the number 
     * of rows shown at the HTML table.
     *
     * @return true to total rows.
     */
    synchronized public boolean getDoRowTotal() {
        return doRowTotal;
    }
    
    /**
     * Set whether a row total is required regardless of the number of 
     * rows shown at the HTML table.
     *
     * @param status true to total rows.
     */
    synchronized public void setDoRowTotal(boolean status) {
        doRowTotal = status;
    }
    
    
    /**
     * SQL query string.
     */
    protected String SQLQuery = null;
    
    /**
     * Set the SQL query string.
     *
     * @param    newQuery SQL query string to generate results from.
     */ 
    public synchronized void setSQLQuery(String newQuery) {
        // Setting a query also marks the thread as processing again.
        SQLQuery = newQuery;
        setQueryProcessing(true);
    }
    
    /**
     * Return the SQL query string.
     *
     * @return   SQL query string to generate results from.
     */
    public synchronized String getSQLQuery() {
        return SQLQuery;
    }
   
    
    /**
     * An integer indicating which data format to use when writing results
     * to the output file.
     */
    protected int dataOutputFormat = OUTPUT_NONE;
    
    /**
     * Set the integer indicating which data format to use when writing 
     * results to the output file.
     *
     * @param    newFormat Integer indicating format to use.
     * @see      #OUTPUT_CSV
     * @see      #OUTPUT_FITS
     * @see      #OUTPUT_VOT
     */ 
    synchronized public void setOutputFormat(int newFormat) {
        dataOutputFormat = newFormat;
    }
    
    /**
     * Get the integer indicating which data format to use when writing 
     * results to the output file.
     *
     * @return   Integer indicating format to use.
     */
    synchronized public int getOutputFormat() {
        return dataOutputFormat;
    }
    
    /**
     * An integer indicating which data compression to use when writing results
     * to the output file.
     * <p>
     * For FITS output only gzip compression is applied.
     */
    protected int dataOutputCompression = COMPRESS_NONE;
    
    /**
     * Set the integer indicating which data compression to use when writing 
     * results to the output file. 
     * 
     * @param    newCompression Integer indicating compression to use.
     * @see      #COMPRESS_NONE
     * @see      #COMPRESS_ZIP
     * @see      #COMPRESS_GZIP
     */ 
    synchronized public void setOutputCompression(int newCompression) {
        dataOutputCompression = newCompression;
    }
    
    /**
     * Get the integer indicating which data compression to use when writing 
     * results to the output file.
     *
     * @return   Integer indicating compression to use.
     */
    synchronized public int getOutputCompression() {
        return dataOutputCompression;
    }
     
    /**
     * HTML code to be returned as results.
     */
    protected StringBuffer htmlResults = new StringBuffer("");
    
    
    /**
     * Clear (empty/reset) any stored HTML results.
     */
    synchronized protected void clearResultsHTML() {
        htmlResults = new StringBuffer("");
    }
    
    /** 
     * Add a line/string to the stored HTML results.
     *
     * @param    newLine The string to be added to the results.
     */
    synchronized protected void addToResultsHTML(String newLine) {
        htmlResults.append(newLine);
    }
    
    /**
     * Retrieve stored HTML formatted results.
     *@return   Stored HTML formatted results.    
     */
    synchronized public String getResultsHTML() {
        return htmlResults.toString();
    }
    

        
    /** 
     * Generate HTML formatted error description/type and details.
     * This clears the stored results and adds (via addToResultsHTML())
     * an HTML text fragment of the error string.
     *
     * @param   errorMessage The error String to store.  
     */
    protected void generateErrorHTML(String errorMessage) 	{
        // Any results already stored are replaced by the error fragment.
        clearResultsHTML();
        addToResultsHTML(HTMLStrings.getHTMLErrorFragment(errorMessage));               
    } // end generateErrorHTML()
    
    /**
     * Encode plain text for inclusion in HTML content or attribute values.
     *
     * @param   text The plain text to encode.
     * @return  The encoded text, or null if text is null.
     */
    private static String escapeHTML(String text) {
        // This escapes the five characters that are special in HTML text and in quoted attribute
        // values, so the same output fits both places. null comes back as null.
        if (text == null) return null;
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /** 
     * Return a SQLDataFormatter object determined based on the column name.
     *
     * @param column Number of column to return object for.
     */
    protected SQLDataFormatter getSQLDataFormatterForColumn(int column) {
        
        String colName="";
        String colType="";
        try {
            colName = resultsMetaData.getColumnName(column);
        }
        catch ( SQLException e ){
            colName="";
        }
        // Column names are matched case-insensitively. RA and Dec columns get the sexagesimal
        // formatter only when showHMS is on.
        if (colName.equalsIgnoreCase("RA") || colName.equalsIgnoreCase("OBSRA") || colName.equalsIgnoreCase("UP_RA")) {
            if(getShowHMS()) {
                return new SQLDataFormatterSexagecimal(true, 2);
            } else {
                return new SQLDataFormatter();
            }
        } 
        if (colName.equalsIgnoreCase("DEC") || colName.equalsIgnoreCase("OBSDEC") || colName.equalsIgnoreCase("UP_DEC")) {
            if(getShowHMS()) {
                return new SQLDataFormatterSexagecimal(false, 1);
            } else {
                return new SQLDataFormatter();
            }
        } 

        return new SQLDataFormatter();
        
    }
    
    /** 
     * Get an array of  SQLDataFormatter objects based on the column name.
     * Call getSQLDataFormatterForColumn() for each column.
     *
     * @return   Array of objects.
     */
    private SQLDataFormatter[] getSQLDataFormatterArray() {
        // Call this only after resultsNumColumns and resultsMetaData are set for the current
        // results.
        SQLDataFormatter[] tempArray = new SQLDataFormatter[resultsNumColumns];
        for(int column = 1; column <= resultsNumColumns; ++column) {
            tempArray[column - 1] = getSQLDataFormatterForColumn(column);
        }
        return tempArray;
    }
    
    
    /**
     *  Extra html before the table.  
     can be set to something other than "" if required in the future
    */
    protected String getPreTableHTML() {
        String temp="";
        return(temp);

    }
    
    
    
    /**
     * Checks the query results against the requested options.
     */
    protected void verifyQueryAndOptions() throws Exception {
        
        // scans columns for targetname only if TAR flagged.
        if(getLinkTAR()) {
            
            // find if the targetname column is present...
            boolean searchingTargetName = true;
            // The search is case-insensitive and stops at the first TARGETNAME match.
            for(int column = 1; searchingTargetName && column <= resultsNumColumns; ++column) {
                if(columnNames[column-1].equalsIgnoreCase("TARGETNAME")) {
                    searchingTargetName = false;
                }
            }
            
            if(searchingTargetName) {
                // This check runs after the header row has been built. The exception is caught in
                // run() and becomes the error page.
                throw new Exception("A TAR file was requested with the 'tar=yes' option " +
                        "but the query results do not contain the column 'targetname' so the request " +
                        "cannot be completed. Please include the 'targetname' column from any table " +
                        "if you wish to obtain a TAR file.");
            }
        }
        
        
    }
    
    /**
     * Extra stuff to be added after the table.
     */
    protected String getPostTableHTML() {
        StringBuffer tempStringBuffer = new StringBuffer("");
        
        /* TAR File Link */
        if(getLinkTAR()) {
            // The link carries CSVFileName, which run() sets only for CSV or VOTable output.
            tempStringBuffer.append(new StringBuffer(
                    "    <p> \n" +
                    "      <img src=\"").append(getOutputBaseURL()).append(
                    "images/icons/tar.gif\" ").append(
                    "alt=\"Tar icon\" /> \n").append(
                    "      <a href=\"http://www.archive.example/~6df/").append(
                    "cgi-bin/tar_dr1.cgi?file=").append(getOutputAppendage()).append(
                    CSVFileName).append("&email=").append(
                    escapeHTML(getLinkEMAIL())).append("\" >").append(
                    "Request a TAR archive</a>").append(
                    "      of all available FITS files relating to objects returned by your query. \n").append(
                    "      An e-mail will be sent to <i>").append(
                    escapeHTML(getLinkEMAIL())).append("</i> once your TAR file is ready. \n ").append(
                    "      (Estimated size of the TAR is ").toString());
            
            
            // The estimate is 200,000 bytes per counted row, so this must run after the counting
            // loop in run(). For example, 10 rows give 2,000,000 bytes, shown as 2,000,000 /
            // 1,048,576 ≈ 1.9 MB.
            final double TARFileEstimate = 200000.0*row;
            
            if(TARFileEstimate > 1000000) {
                tempStringBuffer.append(new StringBuffer(
                        HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024/1024)).append(
                        " MB). \n").toString());
            } else if (TARFileEstimate > 1000) {
                tempStringBuffer.append(new StringBuffer(
                        HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024)).append(
                        " KB). \n").toString());
            } else {
                tempStringBuffer.append(new StringBuffer(
                        String.valueOf(TARFileEstimate)).append(
                        " bytes). \n").toString());
            }
            
            tempStringBuffer.append("    </p> \n\n" +
                    "    <p> \n" +
                    "      NOTE: Please do not request TAR files when your CSV file \n" +
                    "      contains more than 1000 rows <br /> \n" +
                    "      (this is due to the probable large size of the resultant TAR file). \n" +
                    "    </p> \n\n");
        }
        
        /* Row counts */
        String temp="";
        String temp2="";
        String extra="";
       
        // row reaches rowsTotalUpperLimit only when counting was cut off, so the count is marked
        // as a lower bound. This is used only when doRowTotal is on.
        if (row >= rowsTotalUpperLimit) extra = " <b> at least (i.e. before it was halted) </b> ";
            
        if (getDoRowTotal()) {
                
                if(row == 1) {
                    temp = "      (Query returned 1 result row, \n ";
                } else {
                    temp = new StringBuffer(
                            "      (Query returned ").append(extra).append(row).append(
                            " result rows, \n").toString();
                }
                
                if(rowsHTML == 0) {
                    temp2 = "      no rows are shown in the displayed table.) \n";
                } else if(row <= rowsHTML) {    
                    temp2 = "      all rows are shown in the displayed table.) \n";
                } else if(rowsHTML == 1) {
                    temp2 = "      only the first row is shown in the displayed table.) \n";
                } else {
                    temp2 = new StringBuffer(
                            "      only the first ").append(rowsHTML).append(
                            " rows are shown in the displayed table.) \n").toString();
                }
                
            } else {
                
                // Without a total, row holds only what the first loop read. A count above rowsHTML
                // is therefore reported as "more than rowsHTML" rather than as a number.
                if(row <= rowsHTML) {
                    
                    if(row == 1) {
                        temp = "      (Query returned 1 result row, \n";
                    } else {
                        temp = new StringBuffer(
                                "      (Query returned ").append(row).append(
                                " result rows, \n").toString();
                    }
                    
                    temp2 = "      all rows are shown in the displayed table.) \n";
                } else { 
                    if(rowsHTML == 0) {
                        temp = "      (Query returned more than 0 result rows, \n";
                        temp2 = "      no rows are shown in the displayed table.) \n";
                    } else if(rowsHTML == 1) {
                        temp = "      (Query returned more than 1 result row, \n";
                        temp2 ="      only the first row is shown in the displayed table.) \n";
                    } else {
                        temp = new StringBuffer(
                                "      (Query returned more than ").append(rowsHTML).append(
                                " result rows, \n").toString();
                        temp2 =  new StringBuffer(
                                "      only the first ").append(rowsHTML).append(
                                " rows are shown in the displayed table.) \n").toString();
                    }
                }
            }
        tempStringBuffer.append("    <p> \n" +
                temp + temp2 +
                "    </p> \n\n");
        
        return tempStringBuffer.toString();
    }
    
    
    
    /** 
     * Generate the inserted HTML cell text templates for the header row.
     */
    protected String getInsertedTableCellsHeaderHTML() {
        
        specIdColumn = 0;
        targetNameColumn = 0;
        targetIdColumn = 0;
        return( new StringBuffer(
             "        <th>&nbsp;</th> \n" +
            "        <th>&nbsp;</th> \n").toString());

    }
    
    /** 
     * Generate the inserted HTML cell text templates for the data/content rows.
     */
    protected String getInsertedTableCellsDataHTML() {
  
		StringBuffer resultString=new StringBuffer("");

        /*
         * targetname, specid and targetid - taken from the columns of the
         * same names in the results.
         */
        
        String specid = "-1";
        String targetname = "-1";
        String targetid = "-1";
        
        /* Locate the specid/targetname/targetid columns once per table;
         * -1 marks a column that is not in the results.
         */
        if (targetNameColumn == 0) {
            targetNameColumn = -1;
            specIdColumn = -1;
            targetIdColumn = -1;
    
            for(int column = 1; column <= resultsNumColumns; ++column) {
                if(targetNameColumn < 0 && columnNames[column - 1].equalsIgnoreCase("TARGETNAME")) {
                    targetNameColumn = column;
                }
                if(specIdColumn < 0 && columnNames[column - 1].equalsIgnoreCase("SPECID")) {
                    specIdColumn = column;
                }
                if(targetIdColumn < 0 && columnNames[column - 1].equalsIgnoreCase("TARGETID")) {
                    targetIdColumn = column;
                }
            }
        } // end header columns if
        
        /* Get column data */
        if (targetNameColumn > 0) {
            // This reads from the current row, so it must run after results.next() and before the
            // cursor moves. A column missing from the results stays "-1". An SQL NULL makes
            // getString return null, which escapeHTML passes back unchanged and
            // StringBuffer.append writes as "null".
            try {targetname = results.getString(targetNameColumn);} catch (SQLException se) {targetname = "-1";}
        }


        if(specIdColumn > 0) {
            try {specid = results.getString(specIdColumn);} catch (SQLException se) {specid = "-1";}
        }
        if(targetIdColumn > 0) {
            try {targetid = results.getString(targetIdColumn);} catch (SQLException se) {targetid = "-1";}
        }
      
        /* Generate HTML cell text */
        resultString.append(new StringBuffer(
                "        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append(
                "\"><b>").append(row).append(
                "</b></td> \n").toString());
                
        // The Show link appears when a targetname or specid column exists; a targetid column on
        // its own does not add it.
        if(targetNameColumn > 0 || specIdColumn > 0) {
            resultString.append(new StringBuffer(
                    "        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append(
                    "\"> \n").append(
                    "          <a href=\"").append(getOutputBaseURL()).append(
                    "cgi-bin/show_dr1.cgi?").append(
                    "name=").append(escapeHTML(targetname)).append(
                    "&tid=").append(escapeHTML(targetid)).append(
	    				"&specid=").append(escapeHTML(specid)).append(
                    "\" target=\"Show\">Show</a> \n").append(
                    "        </td> \n").toString());
        } else {
                            resultString.append(new StringBuffer(
                    "        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"").append(getHTMLTableColorRowHeader()).append(
                    "\">&nbsp;</td> \n").toString());
        }
		
		
		return resultString.toString();
		
        
    }
    
} // end class SQLRetrieverThread

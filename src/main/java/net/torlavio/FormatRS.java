package net.torlavio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;

import net.branera.sql.SQLDataFormatterSexagecimal;

/**
 * Turns JDBC rows into one formatted string per column. setRSMD must be called once per result set
 * before any setRS call, because setRS depends on the arrays it sizes.
 */
public class FormatRS {

    // constructor

    public FormatRS(boolean doSexagesimal, String[] raColumnNames, String[] decColumnNames) {
        // The name arrays are kept by reference, not copied, and are used only when doSexagesimal
        // is true.
        this.doSexagesimal = doSexagesimal;
        this.raNames = raColumnNames;
        this.decNames = decColumnNames;
    }

    // empty constructor

    public FormatRS() {
    } // end of constructor


    private boolean doSexagesimal = false;

    String[]     raNames = null,
                 decNames = null;
    int[]        raCols = null,
                 decCols = null;

    SQLDataFormatterSexagecimal sexagesimalRA;
    SQLDataFormatterSexagecimal sexagesimalDec;


    private String FileName;

    private int noCols = 0;

    boolean vot = false;
    public void setVOT(boolean inVot) { vot=inVot; }

    Object[] row;

    /* method for padding the left hand side of a string v.quick
     * size in characters 
     */ 
    static StringBuffer mb;

    // blank source used to right-pad character columns
    StringBuffer sb = new StringBuffer("                                                                                                                                                                                                                                                                                          ");

    static { 
    // mb holds exactly 20 blanks, which is why maxPadSize is 20; pad can prepend no more than
    // that.
    mb = new StringBuffer(20);

    for (int i=0;i<20;i++) { 
    mb.append(" "); 
        } 

    blanks = mb.toString();
    } 

    static String blanks;

    static int maxPadSize = 20;

    public static String pad(String in,int size,boolean vot) {

	// In VOT mode values are trimmed rather than aligned.
	if (vot) return in.trim();

        int length = in.length();

	// Padding happens only when the text is shorter than size and size is at most 20; otherwise
	// the text comes back unchanged. For example pad("42",4,false) gives "  42", while a width of
	// 21 returns "42" as is.
	if (size-length>0 && size<=maxPadSize) {
	    return mb.substring(0,size-length)+in;
	} else {
	    return in;
	}

    } // end of pad()

    /*
     * Per-column format objects and working arrays used to
     * format the data to be output.
     */
    
    int recordLength=0;
    
    int noCharCols =0;
    int[] charCols, charLength;

    Format[] formatArray;
    String[] stringArray;
    int[] typesArray;
    String tempString=new String();

    ResultSetMetaData rsmd;
    double dnull = -9999.999;
    static double nan = 0.0;

    static final double SINGLE_PREC = 6.0;      // (or 7 sig. digits)
    static final double DOUBLE_PREC = 7.0;
    static final int    SINGLE_WIDTH= 14;       // default single-precision width
    static final int    DOUBLE_WIDTH= 16;       // default double-precision width
    static final double LOW = 0.0001;           // (0.1   milli)
    static final double HIGH= 10000.0;          // (10000 kilo)

    static final double loge = Math.log(10.0);

    DecimalFormat 
	singleFix = new DecimalFormat("+#####0.000000;-"),
	singleExp = new DecimalFormat("+0.000000E000;-"),
	doubleFix = new DecimalFormat("+#####0.0000000;-"),
	doubleExp = new DecimalFormat("+0.0000000E000;-");
	


    /* following Decimal Formatters for formatting
     * the various integers
     * they all have a negative format associated with them
     */

    DecimalFormat 
	tiny_int  = new DecimalFormat(" ##0;-"),                    /* BYTES */
	small_int = new DecimalFormat(" ####0;-"),                   /* SHORT */
	norm_int = new DecimalFormat(" #########0;-"),               /* INT */
	big_int = new DecimalFormat(" ##################0;-");       /* LONG */

    /*
     * Examines the column types in rsmd and sets up a Format
     * object for each column, which is also returned.
     */

    public Format[] setRSMD (ResultSetMetaData rsmd) {

	// Any exception is printed and swallowed, so the caller gets whatever formatArray holds at
	// that point, possibly only partly filled.
	try {

	    this.rsmd=rsmd;

	    noCols = rsmd.getColumnCount();

	    formatArray = new Format[noCols];
	    stringArray = new String[noCols];
	    typesArray = new int[noCols];
	    row = new Object[noCols];
	    charCols = new int[noCols];
	    charLength = new int[noCols];

	    for (int i=0;i<noCols;i++) {
		
		// JDBC columns are 1-based while every array here is 0-based, hence i+1.
		switch (rsmd.getColumnType(i+1)) {
		    
		case Types.TINYINT: { 
		    formatArray[i] = new Format("%4i"); 
		    typesArray[i] = Types.TINYINT;
		    break; 
		}
		
		case Types.SMALLINT: { 
		    formatArray[i] = new Format("%+6i");
		    typesArray[i] = Types.SMALLINT; 
		    break; 
		}
		
		case Types.INTEGER: { 
		    formatArray[i] = new Format("%11i");
		    typesArray[i] = Types.INTEGER; 
		    break; 
		}
		
		case Types.BIGINT: { 
		    formatArray[i] = new Format("%0+20i");
		    typesArray[i] = Types.BIGINT; 
		    break; 
		}
		
		case Types.FLOAT: { 
		    formatArray[i] = new Format("%#16.7g"); 
		    typesArray[i] = Types.FLOAT;
		    break;
		}
		
		case Types.REAL: { 
		    formatArray[i] = new Format("%#14.6g");
		    typesArray[i] = Types.REAL; 
		    break;
		}

		case Types.DOUBLE: { 
		    formatArray[i] = new Format("%#16.7g");
		    typesArray[i] = Types.DOUBLE; 
		    break;
		}
		
		case Types.CHAR: {     
		    // The declared precision sets the display width, so CHAR and VARCHAR widths vary per
		    // column.
		    charLength[i] = rsmd.getPrecision(i+1);
		    formatArray[i] = new Format("%"+charLength[i]+"s");
		    typesArray[i] = Types.CHAR;
		    break;
		}

		case Types.VARCHAR: {     
		    charLength[i] = rsmd.getPrecision(i+1); 
		    formatArray[i] = new Format("%"+charLength[i]+"s"); 
		    typesArray[i] = Types.VARCHAR;
		    break;
		}
		
		case Types.DATE: {
		    charLength[i] = 24;
		    formatArray[i] = new Format("%24s");
		    typesArray[i] = Types.DATE;
		    break;
		}

		case Types.DECIMAL: {
		    formatArray[i] = new Format("%0+16.7g");
		    typesArray[i] = Types.DECIMAL;
		    break;
		}				

		case Types.NUMERIC: {
		    formatArray[i] = new Format("%0+16.7g");
		    typesArray[i] = Types.NUMERIC;
		    break;
		}

		default: {				// default case is CHAR
		    formatArray[i] = new Format("%21s");
		    charLength[i]=21;
		    typesArray[i] = java.sql.Types.OTHER;
		    break;
		}
		
		} // end of switch
		
	    
	    // if doing sexagesimal then set up the variables

	    if (doSexagesimal) { 

		// With no RA or Dec names, raCols and decCols keep their previous values and no
		// sexagesimal lookup is done.
		if ((raNames==null) && (decNames==null)) {

		    } else { 
			
			try { 
			    sexagesimalRA = new SQLDataFormatterSexagecimal(true,2);
			    sexagesimalDec = new SQLDataFormatterSexagecimal(false,1);

			    // Failures in the column lookup are ignored, and the plain formats set above stay
			    // in force.
			    setColsRaDec(rsmd,raNames,decNames);

			} catch (java.sql.SQLException sqlEx) {

			} // end of try-catch

		    } // end of if

	    
	    } // end of if doSexagesimal



	} // end of for() 

	} catch (Exception e) {
	    System.out.println("A Problem occured: "+e);
	}

	return formatArray;

    } // end of SetRSMD()

    
    /*
     * Formats the current row of rs into one string per column,
     * using the formats set up by setRSMD.
     */

    public String[] setRS (ResultSet rs) {

	// Returns the same stringArray object on every call, overwritten for each row, so a caller
	// must copy it to keep a row. Before setRSMD has run, noCols is 0 and the result is null.
	try {

	    for (int i=0;i<noCols;i++) {
		
		switch (typesArray[i]) {
		    
		case Types.TINYINT: {

		    try {
			// getShort reads a SQL NULL as 0, and a failed read is also printed as 0.
			stringArray[i] = pad(tiny_int.format(rs.getShort(i+1)),4,vot);
		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(tiny_int.format(0L),4,vot);
		    }

		    break;
		}

		case Types.SMALLINT: { 

		    try {
			stringArray[i] = pad(tiny_int.format(rs.getShort(i+1)),6,vot);
		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(small_int.format(0L),6,vot);
		    }

		    break;
		}	

		case Types.INTEGER: { 
		    try {
			stringArray[i] = pad(tiny_int.format(rs.getInt(i+1)),11,vot);
		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(norm_int.format(0L),11,vot);
		    }

		    break;
		}		    

		case Types.BIGINT: { 
		    try {
			stringArray[i] = pad(big_int.format(rs.getLong(i+1)),20,vot);
		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(big_int.format(0L),20,vot);
		    }

		    break; 
		}		    

		case Types.NUMERIC:
		case Types.DECIMAL: {
		    try {
			// Reading through getString means a SQL NULL makes parseDouble throw, which lands in
			// the 0.0 fallback below.
			double temp = Double.parseDouble(rs.getString(i+1));

			// Magnitudes strictly between 0.0001 and 10000 use fixed notation; all others,
			// including zero, use exponent form. For instance 12.5 becomes "+12.5000000", 11
			// characters, padded with 5 blanks to 16.
			if (Math.abs(temp)>LOW && Math.abs(temp)<HIGH) {
			    stringArray[i] = pad(doubleFix.format(temp),DOUBLE_WIDTH,vot);
			} else {
			    stringArray[i] = pad(doubleExp.format(temp),DOUBLE_WIDTH,vot);
			}

		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(doubleExp.format(nan),DOUBLE_WIDTH,vot);
		    }

		    break;
		}

		case Types.FLOAT: {
		    try {
			double temp = rs.getDouble(i+1);

			if (Math.abs(temp)>LOW && Math.abs(temp)<HIGH) {
			    stringArray[i] = pad(doubleFix.format(temp),DOUBLE_WIDTH,vot);
			} else {
			    stringArray[i] = pad(doubleExp.format(temp),DOUBLE_WIDTH,vot);
			}

		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(doubleExp.format(nan),DOUBLE_WIDTH,vot);
		    }
		    break;
		}

		case Types.DOUBLE: {
		    try {
			double temp = rs.getDouble(i+1);

			if (Math.abs(temp)>LOW && Math.abs(temp)<HIGH) {
			    stringArray[i] = pad(doubleFix.format(temp),DOUBLE_WIDTH,vot);
			} else {
			    stringArray[i] = pad(doubleExp.format(temp),DOUBLE_WIDTH,vot);
			}

		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(doubleExp.format(nan),DOUBLE_WIDTH,vot);
		    }
			       		    
		    break;
		}

		case Types.REAL: {
		    try {
			double temp = Double.parseDouble(rs.getString(i+1));

			if (Math.abs(temp)>LOW && Math.abs(temp)<HIGH) {
			    stringArray[i] = pad(singleFix.format(temp),SINGLE_WIDTH,vot);
			} else {
			    stringArray[i] = pad(singleExp.format(temp),SINGLE_WIDTH,vot);
			}

		    } catch (java.lang.Exception e) {
			stringArray[i] = pad(singleExp.format(nan),SINGLE_WIDTH,vot);
		    }
			       		    
		    break;
		}


		case Types.CHAR: case Types.VARCHAR: {
		    try {
			tempString = rs.getString(i+1);			

			if (tempString==null ) {
			    // Both SQL NULL and the literal text "null" print as a single blank.
			    tempString = " ";				   
			} else if (tempString.equals("null")) {
			    tempString = " ";				   
			}

			stringArray[i] = formatArray[i].form(tempString);
			
		    } catch (java.lang.Exception e) { 
		    stringArray[i] = formatArray[i].form(" ");
		}
		    break;
		}

		case Types.DATE: {
		    // This branch has no local catch, so a failure here leaves the column loop through the
		    // outer catch and skips the sexagesimal pass.
		    tempString = rs.getString(i+1);

		    if (tempString ==null ) {
				tempString = " ";				   
		    } else if (tempString.equals("null")) {
			tempString = " ";				   
			}
			
		    stringArray[i] = formatArray[i].form(tempString);
			
		    break;
                    }
                    
                    case java.sql.Types.OTHER:        /* other types, handled as characters */
                    default:                          /* default character type */
			    tempString = rs.getString(i+1);
                        
                            if (tempString ==null ) {
				tempString = " ";
				
		} else if (tempString.equals("null")) {
		    tempString = " ";				   
                            }
			    
			    // Appending blanks and then cutting to charLength gives exactly 21 characters. For
			    // example "abc" becomes "abc" followed by 18 blanks, and longer text is truncated.
			    tempString = new String(tempString+
					   sb.substring(0,charLength[i])).substring(0,(charLength[i]));
			    stringArray[i] = formatArray[i].form(tempString);
                            break;
		    
		} // end of switch

	    } // end of  col loop


	    /* if doing Sexagesimal */
	    
	    if (doSexagesimal) {
		
		// This runs after the column loop because it rewrites the already formatted text of the RA
		// and Dec columns in place.
		if ((raCols!=null)||(decCols!=null)) { 

		    // do the RA columns

		    if (raCols!=null) for (int i=0;i<raCols.length;i++) { 
			
			stringArray[raCols[i]] = sexagesimalRA.formatDataForHTML(stringArray[raCols[i]]);
			
		    } // end of ra loop

		    // do the Dec section

		    if (decCols!=null) for (int i=0;i<decCols.length;i++) { 

			stringArray[decCols[i]] = sexagesimalDec.formatDataForHTML(stringArray[decCols[i]]);

		    } // end of dec loop


		} // end of if there are ra and dec sets

	    } // end of if doing sexagesimal 
	    
	} catch (Exception e) {
	    System.out.println("A Problem occured setRS: "+e);
	}

	return stringArray;

    } // end of setRS method

    
    // this method sets up the arrays of integers containing the column numbers 
    // for the RA and Dec columns

    void setColsRaDec(ResultSetMetaData rsmd, String[] namesRA, String[] namesDec) throws java.sql.SQLException {
	
	// Name matching ignores case. The positions stored in raCols and decCols are 0-based, matching
	// stringArray.
	int numCols = rsmd.getColumnCount();

	// establish arrays to hold the counts of occurences of the RA & Dec
	

	int[] allColsRA = new int[numCols],                           // array of col nums for: ALL ra
	      allColsDec = new int[numCols];                          // array of col nums for: ALL Dec
	    
	int runTotRA = 0,
	    runTotDec = 0;

	for (int i=0;i<numCols;i++) { 
	    
		if (namesRA!=null) for (int j=0;j<namesRA.length;j++) { 

		    if ( rsmd.getColumnName(i+1).equalsIgnoreCase(namesRA[j]) ) { 

			runTotRA+=1;
			// Each matching column is marked with 1, so the second pass lists the matches in
			// column order.
			allColsRA[i]=1;
		    }
		    
		} // end of j loop
		
		if (namesDec!=null) for (int j=0;j<namesDec.length;j++) { 
		    if ( rsmd.getColumnName(i+1).equalsIgnoreCase(namesDec[j]) ){ 

			runTotDec+=1;
			allColsDec[i]=1;
		    }

		} // end of j loop
		
	} // end of i loop

	    // now mark the arrays with values to pull out the RA
	
	    if (runTotRA>0) { 
		
		raCols = new int[runTotRA];

		for (int i=0,pos=0;i<allColsRA.length;i++) {
		    
		    if ( allColsRA[i]==1 ) { 
			raCols[pos]=i;
			pos+=1;
		    } // end of if

		} // end of ra loop

		} // end of if run total > 0

		    // now do the Dec

		    if (runTotDec>0) { 

			decCols = new int[runTotDec];
			
			    for (int i=0,pos=0;i<allColsDec.length;i++) {

				if (allColsDec[i]==1) { 
				    decCols[pos]=i;
				    pos+=1;
				} // end of if

			    } // end of i-loop

		    } // end of if

	    
    } // end of setColsRaDec()


    } // end of FormatRS Class declaration

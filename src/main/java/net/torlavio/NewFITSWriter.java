/*
 * Streams the rows of a JDBC result set into a FITS binary table that is appended to a file. The
 * calls must come in order: setFileName records the path and whether it already exists, setRSMD
 * derives a fixed-width row layout from the column metadata and writes the table header with
 * NAXIS2 zero, setRS writes one record per call, and close pads the data and patches NAXIS2 with
 * the row count. For a new file, setRSMD first writes a dummy primary HDU. The layout in
 * charLength and recordLength, the metadata in rsmd and the open stream bdos are shared by all of
 * the later steps.
 */
package net.torlavio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.FitsUtil;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.util.BufferedDataOutputStream;
import nom.tam.util.BufferedFile;

import uk.ac.roe.wfau.FormatLines;

public class NewFITSWriter {     


    /**
     * Formats the timestamp comment written into each table header, as a UK short date and time.
     */
    static DateFormat timeFormatter = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT, Locale.UK);
	/**
	 * Written in place of any DECIMAL or NUMERIC value whose string form cannot be parsed.
	 */
	double nan=3.4e38;
	/**
	 * Degrees-to-radians factor for FLOAT and DOUBLE columns named RA or DEC; for example, 180
	 * degrees is written as about 3.14159.
	 */
	double radians = Math.PI/180.0;
	String SQLQuery = null;
	String database="";
	private String FileName;
	private int noCols = 0;
	private Object[] row;
    /**
     * A pool of spaces used to pad and blank text fields. setRSMD extends it whenever a CHAR or
     * VARCHAR column is wider, so every later substring(0, charLength[i]) stays in range.
     */
    private StringBuffer sb = new StringBuffer("                                                                                                                                                                                                                                                                                          ");
	String tempString = new String();
	/**
	 * Bytes per row, which is the sum of the column widths chosen in setRSMD; close multiplies it
	 * by noRows to work out the padding.
	 */
	int recordLength = 0;
	/**
	 * Counts only the rows that setRS wrote in full; close stores this count as NAXIS2.
	 */
	int noRows = 0;
	int noCharCols = 0;
	int[] charCols;
	/**
	 * The fixed text width of each column stored as characters, and zero for binary numeric
	 * columns; the TDISP loop tests it for a value above zero.
	 */
	int[] charLength;
	BufferedDataOutputStream bdos;
	BufferedFile bf;
	Fits fits = new Fits();
    BinaryTableHDU bhdu;
	BasicHDU basicHDU;
    BasicHDU hdu; 
	ResultSetMetaData rsmd;
    /**
     * Cleared by setFileName when the path already exists, so that setRSMD appends a table
     * extension without writing another primary HDU.
     */
    boolean newFile = true;

    public  NewFITSWriter () { SQLQuery = null;}                     
	public  NewFITSWriter (String SQLQuery) { this.SQLQuery = SQLQuery;}
	public  NewFITSWriter (String SQLQuery, String database) { this.SQLQuery = SQLQuery; this.database = database;}

	public void setFileName(String fn) {		
		FileName = fn;
		// see if file exists
		File FITSFile = new File (fn);
		// setFileName must run before setRSMD, which opens FileName and reads this flag.
		if (FITSFile.exists())
			newFile = false;
	}

	public void setRSMD(ResultSetMetaData rsmd) throws IOException {  
		

        try {
			
			this.rsmd=rsmd; 

            noCols = rsmd.getColumnCount();
			row = new Object[noCols];
			charCols = new int[noCols];
			charLength = new int[noCols];

			
			//   Build a template row and the record length from the column types
			for (int i=0; i<noCols; i++) 			
			 switch (rsmd.getColumnType(i+1)) {				
			  // Widths follow the FITS binary types: 2 bytes for short, 4 for int and float, 8 for
			  // double. For example, INTEGER, DOUBLE and VARCHAR(10) give a recordLength of 4 + 8
			  // + 10 = 22. TINYINT is widened to a short.
			  case Types.TINYINT :
				row[i] = new short[] {(short)1};
				recordLength+=2;
				break;
			  case Types.SMALLINT :
				row[i] = new short[] {(short)1};
				recordLength+=2;
				break;
			  case Types.INTEGER :
				row[i] = new int[] {1};
				recordLength+=4;
				break;
			  // BIGINT is stored as a 20-character text field rather than a binary integer, so
			  // setRS writes its string form.
			  case Types.BIGINT :
				charCols[noCharCols] = i;
				charLength[i] = 20;
				recordLength+=charLength[i];
				row[i] = new String[] {sb.substring(0,charLength[i])};
				noCharCols++;
				break;
			  case Types.FLOAT :
				row[i] = new double[] {1.0};
				recordLength+=8;
				break;
			  case Types.REAL :
				row[i] = new float[] {(float)1};
				recordLength+=4;
				break;
			  case Types.DOUBLE :
				row[i] = new double[] {1.0};
				recordLength+=8;
				break;
			  case Types.DECIMAL :
				row[i] = new double[] {1.0};
				recordLength+=8;
				break;
			  case Types.NUMERIC :
				row[i] = new double[] {1.0};
				recordLength+=8;
				break;
			  // The width comes from the declared precision; the blank template string fixes only
			  // the width that the table header will declare.
			  case Types.CHAR :
				charCols[noCharCols] = i;
				charLength[i] = rsmd.getPrecision(i+1);
				recordLength+=charLength[i];
				while (charLength[i] > sb.length())
					sb.append("                                                               ");
				row[i] = new String[] {sb.substring(0,charLength[i])};
				noCharCols++;
				break;
			  case Types.VARCHAR :
				charCols[noCharCols] = i;
				charLength[i] = rsmd.getPrecision(i+1);
				recordLength+=charLength[i];
				while (charLength[i] > sb.length())
					sb.append("                                                               ");
				row[i] = new String[] {sb.substring(0,charLength[i])};
				noCharCols++;	
				break;
			  case Types.DATE :
				charCols[noCharCols] = i;
				charLength[i] = 24;
				recordLength+=charLength[i];
				row[i] = new String[] {sb.substring(0,charLength[i])};
				noCharCols++;
				break;	
			  // Any other type becomes a 21-character text field, which setRS fills by padding or
			  // cutting the string value.
			  default :
				charCols[noCharCols] = i;
				charLength[i] = 21;
				recordLength+=charLength[i];
				row[i] = new String[] {sb.substring(0,charLength[i])};
				noCharCols++;
				break;	
			 }


			new BinaryTable ();

			// Makes makeHDU build a binary table rather than an ASCII table from the template row
			// of one-element arrays.
			FitsFactory.setUseAsciiTables(false);

			hdu = Fits.makeHDU(row);

 	        fits.addHDU(hdu);

			// The table is read back at index 1, behind the primary HDU that the Fits object
			// places ahead of it.
			bhdu = (BinaryTableHDU) fits.getHDU(1);

			// Column names are upper-cased, and an empty name becomes the literal text null.
			for (int i=0; i<noCols; i++) {
			   if ((rsmd.getColumnName(i+1).equals(null)) ||
				   (rsmd.getColumnName(i+1).equals("")) ) 
				bhdu.setColumnName(i,"null",null);
 			   else
 			    bhdu.setColumnName(i,rsmd.getColumnName(i+1).toUpperCase(),null);
	    	}
			
			// Only this header goes to disk. The template row data is never written, because setRS
			// streams the records directly after the header.
			Header h = bhdu.getHeader();

			// Append mode keeps the HDUs already in an existing file and adds this table at its
			// end.
			bdos = new BufferedDataOutputStream(new FileOutputStream(FileName,true));
			// if file does not exist create dummy basic hdu
			if (newFile) {
				basicHDU = ImageHDU.getDummyHDU();
 	    		Header bh = basicHDU.getHeader();
				bh.deleteKey("PCOUNT");
				bh.deleteKey("GCOUNT");
            	basicHDU.write(bdos);
			}
	
			// NAXIS2 starts at zero because the row count is unknown until close, which rewrites
			// it with noRows.
			h.addValue("NAXIS2",0L,"");
			h.deleteKey("THEAP");
			h.insertComment(new StringBuffer("FITSWriter: database:").append(database).toString());
			h.insertComment(timeFormatter.format(new Date()));

			if (SQLQuery!=null) {
				h.insertComment("SQL Query");
                // Line breaks in the query become spaces before FormatLines splits it at width 70.
                // The loop stops when FormatLines reports no more text, or after 200 comment
                // lines.
                FormatLines fl = new FormatLines(SQLQuery.replaceAll("\r?\n"," "),70);
                for (int nl=0; fl.startP>=0 && nl<200; nl++)
                    h.insertComment(fl.getLine());
				fl=null;
			}

			h.findKey("TFIELD");
			h.addValue("SYMBOL","{} cross 5","");


			// only DOUBLE and FLOAT values are converted to radians in setRS
  			for (int i=0; i<noCols; i++) 
			 if ((rsmd.getColumnType(i+1) == Types.DOUBLE || rsmd.getColumnType(i+1) == Types.FLOAT) &&
				 (rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || rsmd.getColumnName(i+1).equalsIgnoreCase("DEC"))) {
				// findKey moves the header's insertion mark to this column's keys, so the TUNIT
				// card added next lands beside them.
				h.findKey(new StringBuffer("TDIM").append(i+1).toString());
				String key = new StringBuffer("TUNIT").append(i+1).toString(); 
				String keyValue = "RADIANS";
				h.addValue(key,keyValue,"");
			 }


   		    for (int i=0; i<noCols; i++) 
    	     if (charLength[i] > 0) {
    	    	h.findKey(new StringBuffer("TDIM").append(i+1).toString());
    	    	String key = new StringBuffer("TDISP").append(i+1).toString(); 
    	    	String keyValue = new StringBuffer("A").append(charLength[i]).toString();
    	        h.addValue(key,keyValue,"");
    	   	 }


			// The header is written here with no data; the bytes that follow it come from the
			// setRS calls.
			h.write(bdos);
			bdos.flush();
		}				
        catch (FileNotFoundException fnf) { throw new FileNotFoundException(fnf.toString()); }
		catch (Exception e) {
			// The failure is printed, the stream is closed and the error is rethrown as an
			// IOException, so setRS cannot be used after a failed setRSMD.
			System.out.println(new StringBuffer("A Problem occured: ").append(e).toString());
			if (bdos != null) bdos.close();
			throw new IOException(e.toString());
		}

	}

    /**
     * Writes one record in the layout chosen by setRSMD, reading each column by its 1-based JDBC
     * index and converting it by its metadata type.
     */
    public void setRS(ResultSet rs) {		

		// the row is built apart and reaches the file whole, or not at all
		BufferedDataOutputStream fileStream = bdos;
		ByteArrayOutputStream record = new ByteArrayOutputStream(recordLength);

		try {

			// bdos is pointed at the in-memory record while the columns are written, and the
			// finally clause restores the file stream even when a column fails.
			bdos = new BufferedDataOutputStream(record, recordLength);
			for (int i=0; i<noCols; i++) 
			 switch (rsmd.getColumnType(i+1)) {				
			  case Types.TINYINT :
				bdos.writeShort(rs.getShort(i+1));
				break;
			  case Types.SMALLINT :
				bdos.writeShort(rs.getShort(i+1));
				break;
			  case Types.INTEGER :
				bdos.writeInt(rs.getInt(i+1));
				break;
			  case Types.BIGINT :
				// Null or the text null becomes a single space. The value is then padded with
				// spaces and cut to 20 characters, so a longer value loses its tail.
				tempString = rs.getString(i+1);
				if (tempString == null || tempString.equals("null")) tempString = " ";
				tempString = new StringBuffer(tempString).append(sb.substring(0,charLength[i])).toString().substring(0,charLength[i]);
				bdos.writeBytes(new StringBuffer(tempString).append(sb.substring(0,charLength[i] - tempString.length())).toString());
				break;
			  case Types.FLOAT :
				{ if (rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || 
					  rsmd.getColumnName(i+1).equalsIgnoreCase("DEC") )				    
					    bdos.writeDouble(rs.getDouble(i+1)*radians);
    			   else
				    bdos.writeDouble(rs.getDouble(i+1));
			    }
				break;
			  case Types.REAL :
				try {
				   // REAL is read through its string form; a null or unparsable value is written
				   // as 0.
				   bdos.writeFloat( Float.valueOf(rs.getString(i+1)) );
				} catch (Exception e) {
				   bdos.writeFloat( 0F );
				}
				break;
			  case Types.DOUBLE :
				{ if (rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || 
					  rsmd.getColumnName(i+1).equalsIgnoreCase("DEC") ) {
					    bdos.writeDouble(rs.getDouble(i+1)*radians);
				}
				  else {
			 			 row[i] = new double[] {rs.getDouble(i+1)};
    			    	 bdos.writeDouble(rs.getDouble(i+1));
				  }
			    }
			  	break;
			  case Types.DECIMAL :
				try {
  				   // The value is parsed from its string; a null or unparsable value is written as
  				   // the nan field.
  				   bdos.writeDouble(Double.parseDouble(rs.getString(i+1)));
				} catch (Exception e) {
  				   bdos.writeDouble(nan);
				}
				break;
			  case Types.NUMERIC :
				try {
  				   bdos.writeDouble(Double.parseDouble(rs.getString(i+1)));
				} catch (Exception e) {
  				   bdos.writeDouble(nan);
				}
				break;
			  case Types.CHAR :
				tempString = rs.getString(i+1);
				if (tempString == null || tempString.equals("null")) tempString = " ";
				// Pads the value with spaces to the declared width; for example, abc in a
				// VARCHAR(10) column becomes abc followed by 7 spaces.
				bdos.writeBytes(new StringBuffer(tempString).append(sb.substring(0,charLength[i] - tempString.length())).toString());
				break;
			  case Types.VARCHAR :
				tempString = rs.getString(i+1);
				if (tempString == null || tempString.equals("null")) tempString = " ";
				bdos.writeBytes(new StringBuffer(tempString).append(sb.substring(0,charLength[i] - tempString.length())).toString());
				break;	
			  case Types.DATE :
 			    tempString = rs.getString(i+1);
				if (tempString == null || tempString.equals("null")) tempString = " ";
				bdos.writeBytes(new StringBuffer(tempString).append(sb.substring(0,charLength[i] - tempString.length())).toString());
				break;			
			  default :
				tempString = rs.getString(i+1);
				if (tempString == null || tempString.equals("null")) tempString = " ";

				// Padding and then cutting leaves exactly 21 characters, whatever the length of
				// the value.
				tempString = new StringBuffer(tempString).append(sb.substring(0,charLength[i])).toString().substring(0,charLength[i]);
				bdos.writeBytes(tempString);
				break;	
			 }
			bdos.flush();
			// The record reaches the file only after every column succeeded, and noRows counts
			// only such rows. On a failure the message is printed and the row is dropped.
			fileStream.write(record.toByteArray());
			++noRows;
			
		}				
		catch (Exception e) { System.out.println(new StringBuffer("A Problem occured: ").append(e).toString()); }
		finally { bdos = fileStream; }

	}

	/**
	 * Must be called once, after the last setRS. It finishes the data block and corrects the row
	 * count in the file.
	 */
	public void close() {
	
		try {
			 
			// FITS data fills whole 2880-byte blocks, so zero bytes are added; for example, 100
			// rows of 22 bytes make 2200 bytes and need 680 bytes of padding.
			int pad = FitsUtil.padding(noRows*recordLength);
			byte[] pad_array = new byte[pad];
			bdos.write(pad_array);
	    		bdos.flush();
			bdos.close();
		
			// Reopens the finished file so that NAXIS2 can be patched in place.
			fits = new Fits(FileName);

				// Probes HDU indices upward from 2 until one is absent or cannot be read, then
				// steps back one to the last HDU, which is the table this writer appended. For
				// example, with a primary HDU and one table, index 2 is absent and countHDU ends
				// at 1.
				int countHDU = 1;
				boolean notAtEnd = true;
                while (notAtEnd)
                  try {
                    countHDU++;
                  	basicHDU = fits.getHDU(countHDU);
					if (basicHDU == null)
						notAtEnd = false;
				  } catch (Exception e){ notAtEnd = false; } 
					countHDU--;
	   
       		    bhdu = (BinaryTableHDU) fits.getHDU(countHDU);
                Header h1 = bhdu.getHeader();
                h1.addValue("NAXIS2",noRows,"");
                // rewrite writes the header back over its old bytes in the file, so the table data
                // written after it is untouched.
                h1.rewrite();
                fits.getStream().close();
            
		} catch (Exception e) {
			System.out.println(new StringBuffer("A Problem occured: ").append(e).toString());
			try { bdos.close(); } catch (Exception ce) { }
		}
	}

   

}

/*
 * Streams rows of a JDBC result set into a FITS binary-table extension, either starting a new file
 * or appending to an existing one. The caller sets the file name first, then passes the result set
 * metadata to setRSMD. setRSMD builds a template row with a one-element array per column and
 * writes the table header, with NAXIS2 of zero and the query and comment text as COMMENT cards.
 * Each setRS call converts the current row into that template and writes its bytes straight to the
 * shared output stream. close pads the data to a whole FITS block, reopens the file and rewrites
 * NAXIS2 of the last HDU with the counted rows.
 */
package net.torlavio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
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
import uk.ac.roe.wfau.TextToLines;

public class FITSWriter {
	
	/**
	 * Shared across instances; formats the write time placed as a COMMENT card in each table
	 * header.
	 */
	static DateFormat timeFormatter = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.UK );
	String comments[] = null;
	/**
	 * Value stored in NUMERIC and DECIMAL cells whose text does not parse as a double, including
	 * SQL NULL.
	 */
	double nan = 3.4e38;
	/**
	 * Degrees-to-radians factor applied to RA and DEC columns in setRS; 180 degrees becomes PI.
	 */
	double radians = Math.PI/180.;
	String SQLQuery = null;
	String database = "";
	private String FileName;
	private int noCols = 0;
	private Object row[];
	/**
	 * Buffer of spaces used to pad text cells to their column width; setRSMD grows it in 63-space
	 * steps until it covers the widest CHAR or VARCHAR precision.
	 */
	private StringBuffer sb = new StringBuffer("                                                                                                                                                                                                                                                                                          ");
	String tempString = new String();
	/**
	 * recordLength is the byte width of one table row, summed in setRSMD; noRows counts rows
	 * written by setRS and feeds both the padding and the NAXIS2 rewrite in close.
	 */
	int recordLength=0, noRows=0, noCharCols=0;
	/**
	 * charLength holds each text column's fixed width and stays 0 for numeric columns, which is
	 * how the TDISP loop picks text columns; charCols lists text column indexes in order.
	 */
	int charCols[], charLength[];
	BufferedDataOutputStream bdos;
	BufferedFile bf;
	Fits fits = new Fits();
	BinaryTableHDU bhdu;
	BasicHDU basicHDU, hdu;
	ResultSetMetaData rsmd;
	/**
	 * Cleared by setFileName when the file already exists, so setRSMD appends an extension without
	 * writing a new primary HDU.
	 */
	boolean newFile = true;
	
	public FITSWriter(){
		SQLQuery=null;
	}
	
	public FITSWriter(String SQLQuery){
		this.SQLQuery=SQLQuery;
	}
	
	public FITSWriter(String SQLQuery,String database){
		this.SQLQuery=SQLQuery;
		this.database=database;
	}
	
	public void setComments(String comm[]){
		comments = comm;
	}
	
	/**
	 * Must be called before setRSMD, which opens this path and reads newFile.
	 */
	public void setFileName(String fn){
		this.FileName=fn;
	
		File FITSFile = new File(FileName);
		
		if( FITSFile.exists() ){
			newFile = false;
		}

	}
	
	/**
	 * Each template cell is a one-element array, so makeHDU builds a table of scalar columns; the
	 * 1 and blank-string values only fix each column's type and width.
	 */
	public void setRSMD(ResultSetMetaData rsmd) throws IOException{

		try{
			
			this.rsmd = rsmd;
			
			noCols=rsmd.getColumnCount();

				row = new Object[noCols];

				charCols = new int[noCols];
				charLength = new int[noCols];
				
				// Example: INTEGER, DOUBLE and VARCHAR(10) columns give recordLength 4 + 8 + 10 =
				// 22 bytes.
				for(int i=0; i<noCols; i++){
					switch(rsmd.getColumnType(i+1)){
					case java.sql.Types.DOUBLE:
						row[i]=new double[] {1.0};
						recordLength += 8;
						break;
					case java.sql.Types.BIGINT:
						row[i]=new long[] {1};
						recordLength += 8;
						break;
					case java.sql.Types.INTEGER:
						row[i]=new int[] {1};
						recordLength += 4;
						break;
					case java.sql.Types.REAL:
						row[i]=new float[] {1};
						recordLength += 4;
						break;
					case java.sql.Types.SMALLINT:
					case java.sql.Types.TINYINT:
						row[i]=new short[] {1};
						recordLength += 2;
						break;
					case java.sql.Types.FLOAT:
					case java.sql.Types.NUMERIC:
					case java.sql.Types.DECIMAL:
						row[i]=new double[] {1.0};
						recordLength += 8;
						break;
					case java.sql.Types.VARCHAR:
						charCols[noCharCols]=i;
						charLength[i]=rsmd.getPrecision(i+1);
						recordLength += (charLength[i]);
						// Widens the padding buffer so substring can cut a blank of the full
						// precision.
						while( charLength[i] > sb.length() ){
							sb = 	sb.append("                                                               ");
						}
						row[i]=new String[] {sb.substring(0,charLength[i])};
						noCharCols++;
						break;
					case java.sql.Types.DATE:
						charCols[noCharCols]=i;
						// Dates are held as fixed 24-character text.
						charLength[i]=24;
						recordLength += (charLength[i]);
						row[i]=new String[] {sb.substring(0,charLength[i])};
						noCharCols++;
						break;
					case java.sql.Types.CHAR:
						charCols[noCharCols]=i;
						charLength[i]=rsmd.getPrecision(i+1);
						recordLength += (charLength[i]);
						while( charLength[i] > sb.length() ){
							sb = 	sb.append("                                                               ");
						}
						row[i]=new String[] {sb.substring(0,charLength[i])};
						noCharCols++;
						break;
					default:
						charCols[noCharCols]=i;
						// Any other SQL type is stored as 21-character text, padded or cut in
						// setRS.
						charLength[i]=21;
						recordLength += (charLength[i]);
						row[i]=new String[] {sb.substring(0,charLength[i])};
						noCharCols++;
					};
				}
			
				BinaryTable binTab = new BinaryTable();
				// Binary tables are needed because the HDU is cast to BinaryTableHDU below and
				// rows are written in its binary layout.
				FitsFactory.setUseAsciiTables(false);
				hdu = Fits.makeHDU(row);
				
				fits.addHDU( hdu );
				bhdu = (BinaryTableHDU) fits.getHDU(1);
				
				for(int i=0; i<noCols; i++){
					if( rsmd.getColumnName(i+1).equals(null) || rsmd.getColumnName(i+1).equals("") ){
						bhdu.setColumnName(i, "null", null);
					} else {
						bhdu.setColumnName(i, rsmd.getColumnName(i+1).toUpperCase(), null);
					}
				}
				Header h = bhdu.getHeader();

				// Opened in append mode, so an existing file keeps its HDUs and this table follows
				// them.
				bdos = new BufferedDataOutputStream( new FileOutputStream( FileName, true ) );
				
				if( newFile ){
					// If we are creating a new file we need to write the
					// dummy Primary HDU
					basicHDU = ImageHDU.getDummyHDU();
					Header bh = basicHDU.getHeader();
					bh.deleteKey("PCOUNT");
					bh.deleteKey("GCOUNT");
					basicHDU.write( bdos );
				}	
						
				// The row count is unknown while streaming, so NAXIS2 starts at 0 and close
				// rewrites it with noRows.
				h.addValue("NAXIS2", 0L,""); 
				h.deleteKey("THEAP");
				
				h.addValue("SYMBOL", "{} cross 5", ""); 

				h.insertComment(new StringBuffer("FITSWriter: database:").append(database).toString());
				
				h.insertComment(timeFormatter.format(new Date()));
				
				if( SQLQuery!= null){
					h.insertComment("SQL Query");
					
					// Non-ASCII characters become spaces and line breaks are joined before the
					// query is wrapped to 70-character COMMENT lines.
					FormatLines fl = new FormatLines(SQLQuery.replaceAll("[^\\p{ASCII}]"," ").replaceAll("\r?\n"," "),70);
					int nl=0;
					
					while( fl.startP>=0 && nl<200 ){ // max of 200 lines
						h.insertComment(fl.getLine());
						nl++;
					}
					fl=null;
					
				}
				
				if( comments != null ){							
					for(int j=0; j < comments.length; j++){
						// Shorter comments go in as one card; longer ones are split into
						// 70-character lines. A null entry throws and surfaces as the IOException
						// below.
						if( comments[j].length() < 70 ){
							h.insertComment( comments[j] );
						}else{
							String stA[] = TextToLines.getLineArray(comments[j],70);
							if( stA != null ){
								for(int k=0; k < stA.length; k++){
									h.insertComment( stA[k] );
								}
							}
						}
					}
				}
			
			for(int i=0; i<noCols; i++){
				// only DOUBLE and FLOAT values are converted to radians in setRS
				if( ( rsmd.getColumnType(i+1) == java.sql.Types.DOUBLE || rsmd.getColumnType(i+1) == java.sql.Types.FLOAT )
						&& ( rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || rsmd.getColumnName(i+1).equalsIgnoreCase("DEC") ) ){
					h.findKey(new StringBuffer("TDIM").append(i+1).toString());
					String key=new StringBuffer("TUNIT").append(i+1).toString();
					String keyValue="RADIANS";
					h.addValue(key, keyValue, ""); 
				}
			}
			
			for(int i=0; i<noCols; i++){
				// Each text column gets TDISPn = A plus its width; a VARCHAR(10) third column
				// gives TDISP3 = A10.
				if( charLength[i]>0 ){
					h.findKey(new StringBuffer("TDIM").append(i+1).toString());
					String key=new StringBuffer("TDISP").append(i+1).toString();
					String keyValue=new StringBuffer("A").append(charLength[i]).toString();
					h.addValue(key, keyValue, ""); 
				}
			}
			
			// The header goes out right after any primary HDU; setRS then writes data rows
			// directly after it.
			h.write(bdos);
			bdos.flush();
			
			
		} catch( java.io.FileNotFoundException fnf ){
			throw new FileNotFoundException(fnf.toString());
		} catch(Exception e){
			System.out.println("A Problem occured: ref2"+e);
			if( bdos != null ) bdos.close();
			throw new IOException(e.toString());
		}
		
	}
	
	/**
	 * Requires setRSMD first, since it reuses rsmd, row, charLength and the open stream; the
	 * caller positions rs on the row. Any exception is printed and noRows is not incremented.
	 */
	public void setRS( ResultSet rs ){
		
		try{
			for(int i=0; i<noCols; i++){
				switch(rsmd.getColumnType(i+1)){

				case java.sql.Types.BIGINT:
					row[i]=new long[] {rs.getLong((i+1))};
					break;
				case java.sql.Types.INTEGER:
					row[i]=new int[] {rs.getInt((i+1))};
					break;
				case java.sql.Types.SMALLINT:
				case java.sql.Types.TINYINT:
					row[i]=new short[] {rs.getShort((i+1))};
					break;
				case java.sql.Types.DOUBLE:
				case java.sql.Types.FLOAT:
					if(rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || rsmd.getColumnName(i+1).equalsIgnoreCase("DEC") ){
						row[i]=new double[] {rs.getDouble((i+1))*radians};
					} else {
						row[i]=new double[] {rs.getDouble((i+1))};
					}
					break;
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
					// SQL NULL makes getString return null and parseDouble throw, so nulls and
					// unparsable text both become nan.
					try{
						row[i]=new double[] {Double.parseDouble(rs.getString((i+1)))};
					} catch( Exception e ) {
						row[i]=new double[] {nan};
					}
					break;
				case java.sql.Types.DATE:
					tempString = rs.getString((i+1));
					if( tempString == null || tempString.equals("null") ){
						tempString=" ";
					}
					// Pads with spaces to exactly charLength; "abc" in a width-10 column gains 7
					// spaces.
					row[i]=new String[]
					{new StringBuffer(tempString).append(sb.substring(0,charLength[i]-tempString.length())).toString()};
					break;
				case java.sql.Types.VARCHAR:
				case java.sql.Types.CHAR:
					tempString = rs.getString((i+1));
					if( tempString == null || tempString.equals("null") ){
						tempString=" ";
					}
					row[i]=new String[]
					{new StringBuffer(tempString).append(sb.substring(0,charLength[i]-tempString.length())).toString()};
					break;
				case java.sql.Types.REAL:
					// Null or unparsable REAL values are written as 0.
					try{
						row[i]=new float[] {Float.valueOf(rs.getString((i+1))).floatValue()};
					} catch( Exception e ) {
						row[i]=new float[] {0};
					}
					break;
				default:
					tempString = rs.getString((i+1));
					if( tempString == null || tempString.equals("null") ){
						tempString=" ";
					}
					// Appends a full width of spaces and then cuts to width, so text is padded or
					// truncated to 21 characters; "12:30" gets 16 trailing spaces.
					tempString = (tempString+sb.substring(0,charLength[i])).substring(0,charLength[i]);
					row[i]=new String[] {tempString};
				
				};   
			}
			
			// Writes the row's bytes in column order with no per-row header, matching the layout
			// declared in setRSMD.
			bdos.writeArray(row);
			noRows++;
			
		} catch(Exception e){
			System.out.println("A Problem occured ref1: "+e );
		}
	}
	
	public void close(){
		
		try{
			
			// FITS data must fill whole 2880-byte blocks; 100 rows of 22 bytes write 2200 bytes,
			// so 680 zero bytes complete the block.
			int pad = FitsUtil.padding( noRows*recordLength );
			
			byte[] bytes = new byte[pad];
			
			bdos.write(bytes);
			
			bdos.flush();
			bdos.close();
			
			// Reopens the file to find the HDU just appended, which is the last one.
			fits = new Fits( FileName );
			int countHDU = 1;
			boolean notAtEnd=true;
			// Probes successive indexes until getHDU returns null or throws; countHDU-1 is then
			// the last HDU.
			while( notAtEnd ){
				try{
					countHDU++;
					basicHDU = fits.getHDU( countHDU );
					if( basicHDU == null )notAtEnd=false;
				}catch (Exception e){
					notAtEnd=false;
				}
			}
			
			bhdu = (BinaryTableHDU) fits.getHDU(countHDU-1);
			Header h1 = bhdu.getHeader();
			
			// Replaces the placeholder NAXIS2 of 0 with the real row count and writes the header
			// back in place.
			h1.addValue("NAXIS2", noRows,""  ); 			
			
			h1.rewrite();
			fits.getStream().close();
			
		} catch(Exception e){
			System.out.println("A Problem occured refa: "+e);
			try{ bdos.close(); } catch(Exception ce){ }
		}
		
	}
	
}

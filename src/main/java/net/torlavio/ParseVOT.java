/*
 * Builds a VOTable document in pieces from a JDBC result. getVOTHeader opens the document and
 * table, setRSMD returns one FIELD element per column followed by the opening DATA and TABLEDATA
 * tags, setRS turns each row into escaped strings, and getFooter closes the remaining open
 * elements. setRSMD must run before setRS, because it fills typesArray and sizes stringArray,
 * which setRS reads. The caller writes the row values into the table body itself.
 */
package net.torlavio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import uk.ac.roe.wfau.HTMLFormatter;

public class ParseVOT {     
 
  static DateFormat timeFormatter = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT, Locale.UK);
  /**
   * Fallback for numeric columns whose read throws; it appears in the output as 0.0.
   */
  static double nan=0.0;

  ResultSetMetaData rsmd;
  String SQLQuery = "";

  /**
   * Reused for every row. setRS returns this same array, so a caller that keeps rows must copy it
   * before the next call.
   */
  String[] stringArray;
  /**
   * Each column's JDBC type as recorded by setRSMD, with any unlisted type stored as Types.OTHER.
   */
  int[] typesArray;

  private int noCols = 0;

  String database="";
  
  public ParseVOT() { }
  public ParseVOT (String SQLQuery) { this.SQLQuery = SQLQuery;}
  public ParseVOT (String SQLQuery, String database) { this.SQLQuery = SQLQuery; this.database = database;}

  public String getVOTHeader()
  {
    // The query is placed in an XML comment, which may not contain two adjacent hyphens, so a
    // space is inserted after every hyphen that is followed by another. For example, a--b becomes
    // a- -b and --- becomes - - -.
    return new StringBuffer("<?xml version=\"1.0\"?>\n")
      .append("<!DOCTYPE VOTABLE SYSTEM \"http://archive.example/ssa/VOTable.dtd\">\n")
      .append("<VOTABLE version=\"1.0\">\n")
      .append("<DEFINITIONS>\n")
      .append("</DEFINITIONS>\n")
      .append("<RESOURCE>\n")
      .append("<PARAM name=\"archive\" datatype=\"char\" arraysize=\"*\" value=\"\"><DESCRIPTION>URL of data archive</DESCRIPTION></PARAM>\n")
      .append("<TABLE name=\"Results\">\n")
      .append("<DESCRIPTION>Results of Query: database ").append(HTMLFormatter.forHTMLTag(database)).append(" ").append(timeFormatter.format (new Date())).append(" <!-- ").append(SQLQuery.replaceAll("-(?=-)", "- ")).append(" --></DESCRIPTION>").toString();
  }

  /**
   * If an exception occurs, the FIELD elements built so far are still returned, followed by the
   * opening DATA tags.
   */
  public String setRSMD(ResultSetMetaData rsmd)
  {
    StringBuffer meta = new StringBuffer("");
    try {
      this.rsmd=rsmd;

      noCols = rsmd.getColumnCount();
      int length = 0;
      typesArray = new int[noCols];
      stringArray = new String[noCols];

      for (int i=0; i<noCols; i++)
       {
         String datatype="", name = "", arraysize = "", ucd = "";

         name = rsmd.getColumnName(i+1);

         switch (rsmd.getColumnType(i+1)) {
          case Types.TINYINT :
            {
                datatype = "short";
                typesArray[i] = Types.TINYINT;
            }
            break;
          case Types.SMALLINT :
            {
                datatype = "short";
                typesArray[i] = Types.SMALLINT;
            }
            break;
          case Types.INTEGER :
            {
                datatype = "int";
                typesArray[i] = Types.INTEGER;
            }
            break;
          case Types.BIGINT :
            {
                datatype = "long";
                typesArray[i] = Types.BIGINT;
            }
            break;
          case Types.FLOAT :
            {
                datatype = "double";
                typesArray[i] = Types.FLOAT;
            }
            break;
          case Types.REAL :
            {
                datatype = "float";
                typesArray[i] = Types.REAL;
            }
            break;
          case Types.DOUBLE :
            {
                datatype = "double";
                typesArray[i] = Types.DOUBLE;
            }
            break;
          case Types.DECIMAL :
            {
                datatype = "double";
                typesArray[i] = Types.DECIMAL;
            }
            break;
          case Types.NUMERIC :
            {
                datatype = "double";
                typesArray[i] = Types.NUMERIC;
            }
            break;
          case Types.CHAR :
            {
                // CHAR and VARCHAR take their arraysize from the declared precision.
                length = rsmd.getPrecision(i+1);
                datatype = "char";
                arraysize = new StringBuffer(" arraysize=\"").append(length).append("\"").toString();
                typesArray[i] = Types.CHAR;
            }
            break;
          case Types.VARCHAR :
            {
                length = rsmd.getPrecision(i+1);
                datatype = "char";
                arraysize = new StringBuffer(" arraysize=\"").append(length).append("\"").toString();
                typesArray[i] = Types.VARCHAR;
            }
            break;
          case Types.DATE :
            {
                datatype = "char";
                // Dates vary in length, so their arraysize is an asterisk.
                arraysize = " arraysize=\"*\"";
                typesArray[i] = Types.DATE;
            }
            break;
          // Other types become 21-character text; the precision read into length does not change
          // that arraysize.
          default :
            {
                datatype = "char";
                length = rsmd.getPrecision(i+1);
                arraysize = " arraysize=\"21\"";
                typesArray[i] = Types.OTHER;
            }

            break;
         }
         // Each column yields one self-closed element; for example, an INTEGER column named id
         // gives a FIELD with name id and datatype int.
         meta.append(new StringBuffer("<FIELD name=\"").append(name).append("\" datatype=\"").append(datatype).append("\"").append(arraysize).append("/> \n").toString());
       }
    } catch (Exception e) { System.out.println(new StringBuffer("A Problem occured: ").append(e).toString()); }
    meta.append("<DATA>\n<TABLEDATA>\n");
    return meta.toString();
  }

  /**
   * Fills stringArray from the current row, choosing a fallback by column type when a read throws.
   */
  public  String[] setRS(ResultSet rs) {

    String tempString = new String();

    try {

        for (int i=0; i<noCols; i++)
         switch (typesArray[i]) {
          // Numeric values keep the driver's string form; if the read throws, integer types get 0.
          case Types.TINYINT :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]="0";}
            break;
          case Types.SMALLINT :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]="0";}
            break;
          case Types.INTEGER :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]="0";}
            break;
          case Types.BIGINT :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]="0";}
            break;
          case Types.FLOAT :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]=String.valueOf(ParseVOT.nan);}
            break;
          case Types.REAL :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]=String.valueOf(ParseVOT.nan);}
            break;
          case Types.DOUBLE :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]=String.valueOf(ParseVOT.nan);}
            break;
          case Types.DECIMAL :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]=String.valueOf(ParseVOT.nan);}
            break;
          case Types.NUMERIC :
            try {stringArray[i] = rs.getString(i+1); } catch (Exception e) {stringArray[i]=String.valueOf(ParseVOT.nan);}
            break;
          case Types.CHAR :
            // A null value makes trim throw, and the catch turns it into a single space, the same
            // result as the text null.
            try {tempString = rs.getString(i+1).trim(); if (tempString==null || tempString.equals("null")) tempString = " "; stringArray[i] = HTMLFormatter.forHTMLTag(tempString); } catch (Exception e) {stringArray[i]=" ";}
            break;
          case Types.VARCHAR :
            try {tempString = rs.getString(i+1).trim(); if (tempString==null || tempString.equals("null")) tempString = " "; stringArray[i] = HTMLFormatter.forHTMLTag(tempString); } catch (Exception e) {stringArray[i]=" ";}
            break;
          case Types.DATE :
            // DATE checks for null before trimming, so both null and the text null become a single
            // space.
            tempString = rs.getString(i+1); if (tempString!=null) tempString = tempString.trim(); if (tempString==null || tempString.equals("null")) tempString = " ";  stringArray[i] = HTMLFormatter.forHTMLTag(tempString);
            break;
          case Types.OTHER :
            // OTHER values are escaped but not trimmed.
            tempString = rs.getString(i+1); if (tempString==null || tempString.equals("null")) tempString = " ";  stringArray[i] = HTMLFormatter.forHTMLTag(tempString);
            break;
          default :
            tempString = rs.getString(i+1);  if (tempString==null || tempString.equals("null")) tempString = " ";  stringArray[i] = HTMLFormatter.forHTMLTag(tempString);
            break;
         }
    }
    catch (Exception e) { System.out.println(new StringBuffer("A Problem occured: ").append(e).toString());}
    // After a failure outside the per-column catches, columns not yet reached still hold the
    // previous row's values.
    return stringArray;
  }

  public String getFooter()
  {
    // Closes the elements opened by getVOTHeader and setRSMD.
    return "</TABLEDATA>\n</DATA>\n</TABLE>\n</RESOURCE>\n</VOTABLE>";
  }


}

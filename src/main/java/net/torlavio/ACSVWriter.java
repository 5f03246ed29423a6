/*
 * Builds the text of a comment header for a CSV file, with every line starting with '#'. The
 * header holds the column-name line, a line with the database name and the current time, the query
 * split into lines, any extra comments, and the column-name line again at the end. The shorter
 * overloads pass an empty database name and null comments.
 */
package net.torlavio;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import uk.ac.roe.wfau.FormatLines;
import uk.ac.roe.wfau.TextToLines;

/**
 * This class is to write out a comment header for a CSV file.
 *
 */
public class ACSVWriter

{
  /**
   * Short UK date-and-time style, used for the timestamp line of every header.
   */
  static DateFormat timeFormatter=DateFormat.getDateTimeInstance
      (DateFormat.SHORT,DateFormat.SHORT,Locale.UK);

// Newline character in output.
  static String eol = "\n";


  public static String printHeader(ResultSetMetaData rsmd, String SQLQuery)
  {
    return printHeader(rsmd,SQLQuery,"");
  }

  public static String printHeader(ResultSetMetaData rsmd,String SQLQuery,
      String database)
  {
    return printHeader(rsmd,SQLQuery,database,(String[])null);
  }

  public static String printHeader(ResultSetMetaData rsmd,String SQLQuery, 
      String database,String[] comments)
  {
    StringBuffer columnHeader=new StringBuffer("# ");
    int noCols=0;



    // A metadata failure is swallowed, leaving whatever names were appended before it, possibly
    // just '# '.
    try
    {
      noCols=rsmd.getColumnCount();
      if (noCols>0)
      {
        for (int i=1;i<=noCols;i++)
        {
          // An empty name becomes col plus its 1-based index, e.g. col3, so each column still gets
          // an entry.
          if (!rsmd.getColumnName(i).equals("")) 
          columnHeader.append(rsmd.getColumnName(i));
          else columnHeader.append("col" + i);
          if (i<noCols) columnHeader.append(",");
        }
      }
    }
    catch (SQLException sqle) {}
    columnHeader.append(eol);
    StringBuffer sb = new StringBuffer(
        columnHeader+"#" + eol + "# Results of Query: Database " + database + " " + timeFormatter.format(new Date())
        + eol);
    // Line breaks in the query become spaces before it is split for width 70.
    FormatLines fl = new FormatLines(SQLQuery.replaceAll("\r?\n"," "),70);

// Limit number of lines in query string to 200
    int nl = 0;
    // At most 200 query lines are written, stopping sooner once startP goes negative.
    while (fl.startP >= 0 && nl < 200)
    { sb.append("# " + fl.getLine() + eol); nl++; }
    fl = null;

    if (comments != null)
    {
      // Comments under 78 characters go out whole; longer ones are split for width 70, and a null
      // split adds nothing.
      for (int j=0;j<comments.length;j++)
        if (comments[j].length() < 78)
	{ sb.append("# " + comments[j] + eol); }
	else
	{
	  String[] stA;
	  stA = TextToLines.getLineArray(comments[j],70);
	  if (stA != null)
	  {
	    for (int k=0;k<stA.length;k++)
	    {
	      sb.append("# " + stA[k] + eol);
	    }
	  }
	}
    }
    sb.append("# Column Headers at start of file AND below"
        + eol+"#"+eol + columnHeader);

    return sb.toString();
  }
}

package net.branera.sql;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;

import net.branera.html.HTMLStrings;

/**
 * Class that executes an SQL query on a JDBC connection and formats the output.
 *   
 *  NOTE: - This class is specific for the 6dF DR2 database.
 */
public class SQLRetrieverThread6dF_DR2 extends SQLRetrieverThread
{

  /**
   * Cached 1-based column positions: 0 means not looked up yet, -1 means looked up and absent, and
   * a positive value is a JDBC column index.
   */
  private int specIdColumn = 0;
  private int targetNameColumn = 0;
  private int targetIdColumn = 0;


  protected boolean showHMS = true;
  /**
   * Sets the showHMS flag
   *
   * @param  status true if HMS output format required
   */
  public synchronized void setShowHMS(boolean status)
  {
    showHMS = status;
  }

  /**
   * @return  the current state of the showHMS flag
   */
  public synchronized boolean getShowHMS()
  {
    return showHMS;
  }


  protected boolean linkTAR = false;
  /**
   * Sets the linkTAR flag
   *
   * @param  status true if TAR link should appear
   */
  public synchronized void setLinkTAR(boolean status)
  {
    linkTAR = status;
  }

  /**
   * @return  the current state of the linkTAR flag
   */
  public synchronized boolean getLinkTAR()
  {
    return linkTAR;
  }
  
  
  protected String linkEMAIL = "";
  /**
   * Sets the linkEMAIL
   *
   * @param  newEmail the new email string
   */
  public synchronized void setLinkEMAIL(String newEmail)
  {
    linkEMAIL = newEmail;
  }

  /**
   * @return  the current state of the linkEMAIL string
   */
  public synchronized String getLinkEMAIL()
  {
    return linkEMAIL;
  }


  /**
   * Constructor - inherits from superclass
   *
   * @param  dbInfo  SQLServerInfoJDBC instance containing database connection details.
   */
  public SQLRetrieverThread6dF_DR2(SQLServerInfoJDBC dbInfo)
  {
    super(dbInfo);
  }


  /**
   * Escapes a value for use as HTML text or inside a quoted attribute.
   */
  private static String escapeHTML(String value)
  {
    // String.valueOf turns a null value into the text "null" rather than throwing.
    String text = String.valueOf(value);
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&':  out.append("&amp;"); break;
        case '<':  out.append("&lt;"); break;
        case '>':  out.append("&gt;"); break;
        case '"':  out.append("&quot;"); break;
        // Single quotes are escaped too, so the result can sit in either single- or double-quoted
        // attributes.
        case '\'': out.append("&#39;"); break;
        default:   out.append(c);
      }
    }
    return out.toString();
  }


  /**
   * Encodes a value as a URL query parameter, escaped for an HTML attribute.
   */
  private static String encodeParam(String value)
  {
    try
    {
      // URL-encode first, then HTML-escape the result; the other order would URL-encode the entity
      // ampersands.
      return escapeHTML(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      // The Java platform always supports UTF-8, so this fallback is not expected to run. It would
      // leave the value escaped for HTML but not URL-encoded.
      return escapeHTML(value);
    }
  }

  
  /**
   * Output any required custom HTML before the table of results.
   *
   * @return          HTML string
   */
  protected String getPreTableHTML()
  {
    return "";
  }


  /**
   * Verify the query strategy
   *
   * @exception  Exception when there is a problem that would lead to an
   *                       inevitable null output
   */
  protected void verifyQueryAndOptions()  throws Exception
  {

    // Sequentially check the metadata column names for 'targetname'
    if (getLinkTAR())
    {

      // Loop through all columns.
      boolean searchingTargetName = true;
      // Stops at the first match. columnNames is 0-based while column is 1-based, as in JDBC.
      for (int column=1; searchingTargetName &&( column<=resultsNumColumns); column++) 
      {
        // Check for targetname column:
        if ( columnNames[column-1].equalsIgnoreCase("TARGETNAME") )
        {
          searchingTargetName = false;
        }
      }
      
      // Error message if 'targetname' REQUESTED but not in table...
      if (searchingTargetName)
      {
        // Fails before any table output when a TAR link is requested but no targetname column
        // exists.
        throw new Exception("A TAR file was requested with the 'tar=yes' option but the query results do not contain the column 'targetname' so the request cannot be completed. Please include the 'targetname' column from any table if you wish to obtain a TAR file.");
      }
      
    }
    
  }
  

  /**
   * Output any extra HTML after the table of results.
   *
   * @return          HTML string
   */
  protected String getPostTableHTML()
  {
    if (getLinkTAR())
    {
      StringBuffer tempStringBuffer = new StringBuffer("");

      // The e-mail is URL-encoded inside the link but only HTML-escaped in the visible text.
      tempStringBuffer.append( new StringBuffer(

        "    <p> \n"+
        "      <img src=\"")
          .append(getOutputBaseURL())
          .append("images/icons/tar.gif\" ")
          .append("alt=\"Tar icon\" /> \n"+
        "      <a href=\"http://archive.example/~survey/")
          .append("cgi-bin/tar_dr2.cgi?file=")
          .append(CSVFileName)
          .append("&amp;email=")
          .append(encodeParam(getLinkEMAIL()))
          .append("\" >")
          .append("Request a TAR archive</a>")

          .append(
        "      of all available FITS files relating to objects returned by your query. \n"+
        "      An e-mail will be sent to <i>")
          .append(escapeHTML(getLinkEMAIL()))
          .append("</i> once your TAR file is ready. \n "+
        "      (Estimated size of the TAR is ").toString()
      );

      // Estimate the size of the TAR file in bytes and append to text:
      double TARFileEstimate = row * 200000.0;
      // Estimate is 200000 bytes per row, with a decimal threshold but binary units. For example,
      // 50 rows gives 10,000,000 bytes, shown as about 9.5 MB. One row gives 200000 bytes, about
      // 195.3 KB, so the bytes branch is reached only when row is 0, which prints "0.0 bytes".
      if (TARFileEstimate>1000000)
      {
        // If >1 Mb then show in Mb...
        tempStringBuffer.append( (new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024/1024)))).append(" MB). \n").toString() ); 
      }
      else if (TARFileEstimate>1000.0)
      {
        // If >1Kb then show in Kb...
        tempStringBuffer.append( (new StringBuffer(String.valueOf(HTMLStrings.numbersTo1DP.format(TARFileEstimate/1024)))).append(" KB). \n").toString() ); 
      }
      else
      {
        // Otherwise show in bytes...
        tempStringBuffer.append( (new StringBuffer(String.valueOf(TARFileEstimate))).append(" bytes). \n").toString() ); 
      }

      // By the estimate above, 1000 rows would be 200,000,000 bytes, about 190.7 MB.
      tempStringBuffer.append(
        "    </p> \n\n" +
        "    <p> \n" +
        "      NOTE: Please do not request TAR files when your CSV file \n" +
        "      contains more than 1000 rows <br /> \n" +
        "      (this is due to the probable large size of the resultant TAR file). \n" +
        "    </p> \n\n"
      );

      // The superclass HTML comes first, with the TAR block after it.
      return new StringBuffer( String.valueOf(super.getPostTableHTML() ) )
          .append( tempStringBuffer.toString() ).toString();
    }
    else
    {
      return super.getPostTableHTML();
    }
  }



  /**
   * Output any required custom HTML for the table header.
   *
   * Inserts two custom table headers (one for the row and one for the target CGI link).
   *
   * @return          HTML string
   */
  protected String getInsertedTableCellsHeaderHTML()
  {
    // Writing the header resets the cached positions, so the next data row looks them up again for
    // this result set instead of reusing another table's.
    specIdColumn = 0;
    targetNameColumn = 0;
    targetIdColumn = 0; 
    // Two header cells, matching the two cells that every data row adds.
    return "        <th>&nbsp;</th> \n"
         + "        <th>&nbsp;</th> \n";
  }
  
  
  /**
   * Output any required custom HTML for the each row of data.
   *
   * Inserts two custom table cells (one for the row and one for the target CGI link).
   *
   * @return          HTML string
   */
  protected String getInsertedTableCellsDataHTML()
  {
    StringBuffer resultString = new StringBuffer(""); 


    // Get the specid and targetname for this row:
    String specid = "-1";
    // "-1" is sent in the link for any column that is absent or cannot be read.
    String targetname = "-1";
    String targetid = "-1";

    // Check if first pass and then get the column IDs:
    if (targetNameColumn==0)
    {
      // Setting the positions to -1 makes the lookup run once per table even when TARGETNAME is
      // missing. The first column with each name wins.
      targetNameColumn = -1; // This is so the if statements in the loop are negative
      specIdColumn = -1;
      targetIdColumn = -1;
      for (int column=1; column<=resultsNumColumns; column++) 
      {
        if ((targetNameColumn<0)&&(columnNames[column-1].equalsIgnoreCase("TARGETNAME")))
        {
          targetNameColumn = column;
        }
        if ((specIdColumn<0)&&(columnNames[column-1].equalsIgnoreCase("SPECID")))
        {
          specIdColumn = column;
        }
        if ((targetIdColumn<0)&&(columnNames[column-1].equalsIgnoreCase("TARGETID")))
        {
          targetIdColumn = column;
        }
      }
    }

    // Then extract targetname string, etc:
    if (targetNameColumn>0)
    {
      // A SQL NULL comes back as null here and reaches encodeParam, which sends the text "null".
      try { targetname = results.getString(targetNameColumn); }
      catch (SQLException se) { targetname="-1"; }
    }
    if (specIdColumn>0)
    {
      try { specid = results.getString(specIdColumn); }
      catch (SQLException se) { specid="-1"; }
    }
    if (targetIdColumn>0)
    {
      try { targetid = results.getString(targetIdColumn); }
      catch (SQLException se) { targetid="-1"; }
    }
    
   
    // Append row number cell:
    resultString.append( new StringBuffer( "        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"")
                        .append(getHTMLTableColorRowHeader()).append("\"><b>").append(row).append("</b></td> \n")
                        .toString() );
    
    // Then append the CGI link if we have a targetname or specid:
    if ((targetNameColumn>0)||(specIdColumn>0))
    {
      // The link needs targetname or specid; a targetid column alone only gets an empty cell.
      resultString.append( new StringBuffer( "        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"")
                          .append(getHTMLTableColorRowHeader())
                          .append("\"> \n"+ "          <a href=\"")
                          .append(getOutputBaseURL())
                          .append("cgi-bin/show_dr2.cgi?")
                          .append("name=").append(encodeParam(targetname))
                          .append("&amp;tid=").append(encodeParam(targetid))
                          .append("&amp;specid=").append(encodeParam(specid))                     
                          .append("\" target=\"Show\">Show</a> \n" +
                   "        </td> \n"
                          ).toString() );
    }
    else
    {
      // The empty cell keeps each row at the same two inserted cells as the header.
      resultString.append( new StringBuffer( "        <td nowrap=\"nowrap\" class=\"RowHeader\" bgcolor=\"")
                          .append(getHTMLTableColorRowHeader())
                          .append("\">&nbsp;</td> \n")
                          .toString() );
    }


    // Return the HTML:
    return resultString.toString();
  }




  /**
   * This method is invoked once for each column in the resultset
   * and returns the class to use to format data in that column [in
   * HTML].
   *
   * This implementation returns SQLDataFormatterDecimal for various columns.
   *
   * @param  column the column in the resultset [1..]
   * @return        DataFormatter class
   */
  protected SQLDataFormatter getSQLDataFormatterForColumn(int column)
  {
    String colName = "";
    String colType = "";
    
    // If the name can't be read it stays "" and falls through to type-based formatting.
    try { colName = resultsMetaData.getColumnName(column); }
    catch (SQLException e) { colName = ""; }

    // Pass RA and Dec columns to appropriate formatter
    if ( colName.equalsIgnoreCase("RA")||colName.equalsIgnoreCase("OBSRA")||colName.equalsIgnoreCase("UP_RA") )
    {
      // Names match case-insensitively. showHMS selects sexagesimal output, otherwise seven
      // decimal places.
      if ( getShowHMS() )
       return new SQLDataFormatterSexagecimal(true,2);
      else
       return new SQLDataFormatterDecimal("0.0000000");
    }
    else if ( colName.equalsIgnoreCase("DEC")||colName.equalsIgnoreCase("OBSDEC")||colName.equalsIgnoreCase("UP_DEC") )
    {
      if ( getShowHMS() )
       return new SQLDataFormatterSexagecimal(false,1);
      else
       return new SQLDataFormatterDecimal("0.0000000");
    }

	    
    // Pass MATCH_DR to matched number formatter
    else if ( colName.equalsIgnoreCase("MATCH_DR") )
    {
      return new SQLDataFormatterDecimal("0.0000");
    }


    // Pass the Z_ columns to the redshift formatter:
    else if ( colName.equalsIgnoreCase("Z_HELIO")
              ||colName.equalsIgnoreCase("Z_EMI")
              ||colName.equalsIgnoreCase("Z_ABS") )
    {
      return new SQLDataFormatterDecimal("0.000000");
    }


    // Pass the distance columns to the distance formatter:
    else if ( colName.equalsIgnoreCase("DISTANCE") )
    {
      return new SQLDataFormatterDecimal("0.000");
    }

 
    // Pass the UTDATE columns to the UT date formatter:
    else if ( colName.equalsIgnoreCase("UTDATE_V")
              ||colName.equalsIgnoreCase("UTDATE_R") )
    {
      return new SQLDataFormatterDate();
    }
	    
    else
    {
      // The type is read only when no column name matched, so names take precedence over types.
      // float gets 6 decimal places and real gets 3.
      try { colType = resultsMetaData.getColumnTypeName(column); }
      catch (SQLException e) { colType = ""; }

      // Pass float and real columns to decimal formatter with 6 and 3 dec places respectively:
      if ( colType.equalsIgnoreCase("float")) 
      {
        return new SQLDataFormatterDecimal("0.000000");
      }
      else if ( colType.equalsIgnoreCase("real"))
      {
        return new SQLDataFormatterDecimal("0.000");
      }
      else
      {
        // Everything else, including columns whose metadata could not be read, gets the plain
        // formatter.
        return new SQLDataFormatter();
      }
    }



  }


}

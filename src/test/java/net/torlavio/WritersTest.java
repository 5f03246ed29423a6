/*
 * Checks the CSV header from ACSVWriter, the VOTable pieces from ParseVOT, DefaultSelect's column
 * lists, and CancelThread. The VOTable test joins the header, the field list returned by setRSMD,
 * a TR of TD cells for each row from setRS and the footer, then parses the whole to prove it is
 * well-formed XML.
 */
package net.torlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class WritersTest
{
  /** Parses XML without fetching its DTD. */
  public static Document parseXML(byte[] xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // setFeature throws ParserConfigurationException if the parser does not know this feature, so
    // the test fails rather than going on to fetch the DTD.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  @Test
  public void csvHeaderWrapsQueryAndComments() throws Exception
  {
    ResultSet rs = FormatRSTest.query("select ra, dec, name from t");
    StringBuffer query = new StringBuffer("select ra, dec, name\nfrom t where");
    // Twenty " ra > i and" clauses make the query far longer than one header line, forcing it to
    // wrap.
    for (int i = 0; i < 20; i++) query.append(" ra > ").append(i).append(" and");
    String comment = "A long comment that goes on and on past the width of one line of the header, so it wraps";
    // The expected layout: column names, a line at index 2 naming the database, the query wrapped
    // from index 3, each comment wrapped the same way, a line saying the headers repeat, then the
    // column names again as the last line.
    String header = ACSVWriter.printHeader(rs.getMetaData(), query.append(" 1=1").toString(), "SSA",
        new String[] {"short comment", comment});
    String[] lines = header.split("\n");
    assertEquals("# RA,DEC,NAME", lines[0]);
    assertTrue(lines[2].startsWith("# Results of Query: Database SSA "));
    // This first query line is 71 characters; adding the next word, ">", would make 73, past the
    // 72 limit, and the newline in the query has become a space.
    assertEquals("# select ra, dec, name from t where ra > 0 and ra > 1 and ra > 2 and ra", lines[3]);
    StringBuffer rejoined = new StringBuffer();
    int i = 3;
    // Stripping "# " and rejoining with spaces must rebuild the query exactly, which shows the
    // wrapping breaks only at spaces and drops no word.
    for (; !lines[i].equals("# short comment"); i++)
    {
      assertTrue(lines[i].length() <= 72);
      rejoined.append(lines[i].substring(2)).append(' ');
    }
    assertEquals(query.toString().replace('\n', ' '), rejoined.toString().trim());
    assertEquals("# A long comment that goes on and on past the width of one line of the", lines[i + 1]);
    assertEquals("# header, so it wraps", lines[i + 2]);
    assertEquals("# Column Headers at start of file AND below", lines[i + 3]);
    assertEquals("# RA,DEC,NAME", lines[lines.length - 1]);
  }

  @Test
  public void votableIsWellFormed() throws Exception
  {
    ResultSet rs = FormatRSTest.query("select ra, n, name, seen, cast(seen as date) as obsday from t");
    // The query holds -- and &, which would break an XML comment or an entity if copied raw, so a
    // successful parse shows they are escaped.
    ParseVOT vot = new ParseVOT("select ra from t -- first rows\nwhere n < 3 & n > 1", "SSA");
    StringBuffer xml = new StringBuffer(vot.getVOTHeader()).append(vot.setRSMD(rs.getMetaData()));
    while (rs.next())
    {
      xml.append("<TR>");
      for (String value : vot.setRS(rs)) xml.append("<TD>").append(value).append("</TD>");
      xml.append("</TR>\n");
    }
    Document doc = parseXML(xml.append(vot.getFooter()).toString().getBytes("UTF-8"));
    // FIELD order follows the select list: RA, N, NAME, SEEN, OBSDAY; the int column gets datatype
    // int, the varchar(8) name arraysize 8, and the date column arraysize *.
    assertEquals("RA", ((org.w3c.dom.Element) doc.getElementsByTagName("FIELD").item(0)).getAttribute("name"));
    assertEquals("int", ((org.w3c.dom.Element) doc.getElementsByTagName("FIELD").item(1)).getAttribute("datatype"));
    assertEquals("8", ((org.w3c.dom.Element) doc.getElementsByTagName("FIELD").item(2)).getAttribute("arraysize"));
    assertEquals("*", ((org.w3c.dom.Element) doc.getElementsByTagName("FIELD").item(4)).getAttribute("arraysize"));
    // Both rows are written, the null row included, and the third TD is the first row's name.
    assertEquals(2, doc.getElementsByTagName("TR").getLength());
    assertEquals("abc", doc.getElementsByTagName("TD").item(2).getTextContent());
  }

  @Test
  public void defaultColumnLists()
  {
    DefaultSelect ds = new DefaultSelect();
    assertTrue(ds.getDefault("Source").startsWith("source.RA,source.Dec,source.sigRA,"));
    assertTrue(ds.getDefault("detection").endsWith(",detection.xCen,detection.yCen"));
    // A table with no default list gives an empty string.
    assertEquals("", ds.getDefault("image"));
  }

  @Test
  public void cancelThreadCancelsAfterTimeout() throws Exception
  {
    java.sql.Statement st = java.sql.DriverManager.getConnection("jdbc:h2:mem:").createStatement();
    // The sum over 10^11 values would run far past the 10 second limit, so finishing in time
    // together with getCancelled shows the thread cancelled the statement; the SQLException the
    // cancel causes is expected and ignored.
    CancelThread ct = new CancelThread(st, 1);
    new Thread(ct).start();
    long start = System.currentTimeMillis();
    try
    {
      st.executeQuery("select sum(x * x) from system_range(1, 100000000000)");
    }
    catch (java.sql.SQLException e)
    {
    }
    assertTrue(ct.getCancelled());
    assertTrue(System.currentTimeMillis() - start < 10000);
  }
}

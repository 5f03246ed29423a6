/*
 * Checks the DR2 6dF thread. Its HTML adds Show links built from targetname, targetid and specid,
 * formats each column by type, and can offer a TAR request whose file and e-mail are URL- and
 * HTML-escaped. For example, RA 150.5 degrees is 10.0333 hours and shows as 10:02:00.00, while Dec
 * -20.25 shows as -20:15:00.0.
 */
package net.branera.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SQLRetrieverThread6dF_DR2Test
{
  static final String QUERY = "SELECT targetname, targetid, specid, RA, Dec, z_helio, mag, quality, utdate_v FROM Spectra ORDER BY specid";

  static SQLRetrieverThread6dF_DR2 thread(int format) throws Exception
  {
    SQLRetrieverThread6dF_DR2 t = new SQLRetrieverThread6dF_DR2(Archive.info());
    t.setOutputFormat(format);
    return t;
  }

  @Test
  public void queryGivesShowLinksAndSexagesimalColumns() throws Exception
  {
    String html = Archive.run(thread(SQLRetrieverThread.OUTPUT_CSV), QUERY);
    assertTrue(html.contains("<a href=\"" + Archive.URL
        + "cgi-bin/show_dr2.cgi?name=g0001234-201500&amp;tid=11&amp;specid=101\" target=\"Show\">Show</a>"));
    assertTrue(html.contains(">10:02:00.00</td>"));
    assertTrue(html.contains(">-20:15:00.0</td>"));
    // z_helio 0.0123456 rounds to six places as 0.012346; mag also shows six places and quality
    // three.
    assertTrue(html.contains(">0.012346</td>"));
    assertTrue(html.contains(">15.500000</td>"));
    assertTrue(html.contains(">2.500</td>"));
    assertTrue(html.contains(">2004-03-18</td>"));
    String csv = SQLRetrieverThreadTest.readOutput(Archive.outputFile(html), null);
    // Unlike the HTML, the CSV keeps signed degrees padded to the column width.
    assertTrue(csv.split("\n")[1].contains("    +150.5000000,     -20.2500000,      +0.0123456,"));
  }

  @Test
  public void decimalColumnsAndNoShowLinkWithoutNames() throws Exception
  {
    SQLRetrieverThread6dF_DR2 t = thread(SQLRetrieverThread.OUTPUT_NONE);
    // With HMS off, RA and Dec show as plain decimals; with targetname not selected, no Show link
    // is made and the link cell stays an empty highlighted cell.
    t.setShowHMS(false);
    String html = Archive.run(t, "SELECT targetid, RA, Dec FROM Spectra ORDER BY specid");
    assertTrue(html.contains(">150.5000000</td>"));
    assertTrue(html.contains(">-20.2500000</td>"));
    assertFalse(html.contains("Show</a>"));
    assertTrue(html.contains("bgcolor=\"#FFFFCC\">&nbsp;</td>"));
  }

  @Test
  public void tarParagraphAndItsError() throws Exception
  {
    SQLRetrieverThread6dF_DR2 t = thread(SQLRetrieverThread.OUTPUT_CSV);
    t.setLinkTAR(true);
    t.setLinkEMAIL("a&b@example.org");
    String html = Archive.run(t, QUERY);
    String csvName = Archive.outputFile(html).getName();
    // The e-mail is percent-encoded in the link, with & as %26 and @ as %40, and the file
    // parameter names the CSV just written.
    assertTrue(html.contains("cgi-bin/tar_dr2.cgi?file=" + csvName + "&amp;email=a%26b%40example.org\" >"));
    assertTrue(html.contains("<i>a&amp;b@example.org</i>"));
    assertTrue(html.contains("(Estimated size of the TAR is 390.6 KB)."));

    t = thread(SQLRetrieverThread.OUTPUT_CSV);
    t.setLinkTAR(true);
    html = Archive.run(t, "SELECT specid, RA FROM Spectra");
    // Without targetname, the TAR request fails inside run() and the page reports the error
    // instead of giving the link.
    assertTrue(html.contains("<b>Error in run():</b> java.lang.Exception: A TAR file was requested"));
    assertFalse(html.contains("tar_dr2.cgi"));
  }
}

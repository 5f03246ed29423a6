/*
 * Runs each of the seven 6dF thread classes through the same checks: a result table with Show and
 * TAR links and sexagesimal RA and Dec, an output file in an assigned format, position uploads,
 * SQL errors and one-column VOTables. make(i) builds class i; indices 7 and 8 give the RAVE and
 * generic threads, which only the VOTable test and MailTest use. Two of the classes take their CGI
 * URLs from static setup done just before construction.
 */
package net.branera.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import net.torlavio.WritersTest;

import org.junit.Test;

/**
 * The seven 6dF query threads, each run as a servlet runs it.
 */
public class SixDFThreadsTest
{
  static final String QUERY = "SELECT targetname, targetid, specid, RA, Dec, z_helio FROM Spectra ORDER BY specid";
  /**
   * Most tests loop over indices below this, although make also accepts 7 and 8.
   */
  static final int CLASSES = 7;

  static Runnable make(int i) throws Exception
  {
    SQLServerInfoJDBC info = Archive.info();
    switch (i)
    {
      case 0: return new SixSQLRetrieverThread(info);
      case 1: return new SixSQLRetrieverThread_mar182004(info);
      case 2: return new SixSQLRetrieverThread_DR2(info);
      case 3:
        // The show and TAR URLs go through a static call before the instance is built; the link
        // patterns below only need them to contain show and tar.
        SixSQLRetrieverThread_GEN.doSetUp("http://gen.example/show.cgi", "http://gen.example/tar.cgi");
        return new SixSQLRetrieverThread_GEN(info);
      case 4:
        // Assigning these static fields affects every instance of this class; this class also
        // takes a JDBC URL with the credentials appended instead of a server-info object.
        SQLRetrieverThreadSIXDF.SHOWCGIURL = "http://sixdf.example/show.cgi";
        SQLRetrieverThreadSIXDF.TARCGIURL = "http://sixdf.example/tar.cgi";
        return new SQLRetrieverThreadSIXDF(info.databaseURL + ";User=user;Password=secret");
      case 5: return new Cosaxp6SixSQLRetrieverThread_DR2(info);
      case 6: return new Cosaxp6SixSQLRetrieverThread_DR3(info);
      case 7: return new RAVESQLRetrieverThread(info);
      default: return new GenericSQLRetrieverThread(info);
    }
  }

  static Runnable make(int i, int format, int compression) throws Exception
  {
    Runnable t = make(i);
    Archive.call(t, "setOutputFormat", Integer.valueOf(format));
    Archive.call(t, "setOutputCompression", Integer.valueOf(compression));
    return t;
  }

  @Test
  public void eachClassGivesTableShowLinksTarAndFile() throws Exception
  {
    // Format and compression per class, with format 1 CSV, 2 FITS, 3 VOTable and compression 0
    // none, 1 zip, 2 gzip; every pairing except unzipped or zipped FITS is covered.
    int[][] outputs = {{1, 0}, {1, 1}, {1, 2}, {3, 0}, {3, 1}, {3, 2}, {2, 2}};
    for (int i = 0; i < CLASSES; i++)
    {
      Runnable t = make(i, outputs[i][0], outputs[i][1]);
      Archive.call(t, "setLinkTAR", Boolean.TRUE);
      String html = Archive.run(t, QUERY);
      String name = t.getClass().getSimpleName();
      assertTrue(name, html.contains("<b>2</b></td>"));
      // These classes are expected to write a bare & in Show links, whereas the DR2 thread's test
      // expects &amp;.
      assertTrue(name, html.matches("(?s).*<a href=\"[^\"]*show[^\"]*name=g0001234-201500&tid=11&specid=101\" target=\"Show\">Show</a>.*"));
      assertTrue(name, html.contains(">10:02:00.00</td>"));
      assertTrue(name, html.contains(">-20:15:00.0</td>"));
      // With no e-mail set, the TAR link ends with an empty email parameter.
      assertTrue(name, html.matches("(?s).*<a href=\"[^\"]*tar[^\"]*file=[^\"]*&email=\" >Request a TAR archive</a>.*"));
      assertTrue(name, html.contains("(Query returned 2 result rows,"));

      File file = Archive.outputFile(html);
      if (outputs[i][0] == 1)
      {
        String csv = SQLRetrieverThreadTest.readOutput(file, ".csv");
        assertTrue(name, csv.contains("     g0001234-201500,         11,                 101,    +150.5000000,"));
      }
      else if (outputs[i][0] == 3)
      {
        String xml = SQLRetrieverThreadTest.readOutput(file, ".xml");
        assertEquals(name, 2, WritersTest.parseXML(xml.getBytes("UTF-8")).getElementsByTagName("TR").getLength());
      }
      else
      {
        // FITS is only ever assigned with gzip here, hence the true flag.
        BinaryTableHDU table = (BinaryTableHDU) new Fits(file, true).read()[1];
        assertEquals(name, 2, table.getNRows());
        assertEquals(name, "TARGETNAME", table.getColumnName(0));
      }
    }
  }

  @Test
  public void eachClassUploadsPositions() throws Exception
  {
    for (int i = 0; i < CLASSES; i++)
    {
      Runnable t = make(i, 0, 0);
      Archive.call(t, "setUploadFile", Archive.uploadFile("sixdf-upload.txt", "first 150.5 -20.25\nsecond 10.68 41.27\n"));
      // Only the first position matches a spectrum; the second, at RA 10.68, has no Spectra row,
      // so the inner join returns 1 row.
      String html = Archive.run(t, "select u.up_name, s.targetname, x.distance from #upload u"
          + " join Spectra s on abs(s.RA - u.up_ra) < 0.001 left join #x x on x.up_id = u.up_id");
      String name = t.getClass().getSimpleName();
      assertTrue(name, html.contains("first</td>"));
      assertTrue(name, html.contains("g0001234-201500</td>"));
      assertTrue(name, html.contains("(Query returned 1 result row,"));
    }
  }

  @Test
  public void eachClassShowsErrorOnBadQuery() throws Exception
  {
    for (int i = 0; i < CLASSES; i++)
    {
      // Format 1 is CSV; the failing query must give the error fragment and no table.
      String html = Archive.run(make(i, 1, 0), "SELECT nothing FROM Spectra");
      assertTrue(html.contains("<b>SQL Error:</b> "));
      assertFalse(html.contains("<table"));
    }
  }

  @Test
  public void oneColumnVOTableRowsAreClosed() throws Exception
  {
    // Covers all nine classes that make builds, including RAVE and generic.
    for (int i = 0; i < CLASSES + 2; i++)
    {
      Runnable t = make(i, 3, 0);
      String xml = SQLRetrieverThreadTest.readOutput(Archive.outputFile(Archive.run(t, "select count(*) from Spectra")), null);
      // A single-column row must still open and close its TD and TR; parsing the XML confirms it
      // is well formed.
      assertTrue(t.getClass().getSimpleName(), xml.contains("<TR><TD>"));
      WritersTest.parseXML(xml.getBytes("UTF-8"));
    }
  }
}

/*
 * Exercises the basic retriever thread against the Source table. It covers the HTML result table,
 * the output files in CSV, VOTable and FITS under each compression, position uploads joined
 * through #upload and #x, the HTML row limits, termination of a running query and the SQL error
 * page. readOutput unwraps zip or gzip output so that every format check reads plain text.
 */
package net.branera.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import net.torlavio.WritersTest;

import org.junit.Test;

public class SQLRetrieverThreadTest
{
  /**
   * Three Source rows have a negative Dec (objID 1 to 3), so most checks expect 3 rows.
   */
  static final String QUERY = "SELECT objID, RA, Dec, classMagB, name FROM Source WHERE Dec < 0 ORDER BY objID";

  static SQLRetrieverThread thread(int format, int compression) throws Exception
  {
    SQLRetrieverThread t = new SQLRetrieverThread(Archive.info());
    t.setOutputFormat(format);
    t.setOutputCompression(compression);
    return t;
  }

  static String read(InputStream in) throws Exception
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    StringBuffer sb = new StringBuffer();
    // Rebuilds the text with \n after every line, so expected strings compare the same whatever
    // line endings the file used.
    for (String line; (line = reader.readLine()) != null; ) sb.append(line).append('\n');
    return sb.toString();
  }

  /** The text of an output file, through its zip entry or gzip stream. */
  static String readOutput(File file, String entrySuffix) throws Exception
  {
    InputStream in = new FileInputStream(file);
    if (file.getName().endsWith(".gz")) in = new GZIPInputStream(in);
    // A zip holds one entry named after the archive, with the format suffix in place of .zip; for
    // example, results..._1.zip holds results..._1.csv, and that name is checked before reading.
    if (file.getName().endsWith(".zip"))
    {
      ZipInputStream zip = new ZipInputStream(in);
      ZipEntry entry = zip.getNextEntry();
      assertEquals(file.getName().replace(".zip", entrySuffix), entry.getName());
      in = zip;
    }
    return read(in);
  }

  @Test
  public void queryGivesTableAndCsvFile() throws Exception
  {
    String html = Archive.run(thread(SQLRetrieverThread.OUTPUT_CSV, SQLRetrieverThread.COMPRESS_NONE), QUERY);
    assertTrue(html.contains("<th nowrap=\"nowrap\">objID</th>"));
    assertTrue(html.contains("<td align=\"right\" nowrap=\"nowrap\">           alpha</td>"));
    // The expected text includes the newline and indentation the thread writes inside the message,
    // so the match depends on that layout.
    assertTrue(html.contains("(Query returned 3 result rows, \n      all rows are shown in the displayed table.)"));
    // Checkbox values pair RA and Dec as signed seven-place strings, the same text as the CSV.
    assertTrue(html.contains("<input type=checkbox name=ch value=\"+150.5000000:-20.2500000\">"));
    assertTrue(html.contains("NAME=\"waveband1\""));
    assertTrue(html.contains("(Contains <b>3 rows</b>, "));
    File csv = Archive.outputFile(html);
    assertTrue(csv.getName().matches("results\\d+_\\d+_\\d+_\\d+_\\d+\\.csv"));
    String text = readOutput(csv, null);
    // The header row holds bare names; objID 3 has a null classMagB but still gives a row, so the
    // file has the header plus 3 lines.
    assertTrue(text.startsWith("objID,RA,Dec,classMagB,name\n"
        + "                   1,    +150.5000000,     -20.2500000,    +15.500000,           alpha\n"));
    assertEquals(4, text.split("\n").length);
  }

  @Test
  public void everyFormatWithEveryCompression() throws Exception
  {
    // Suffixes by compression index: 0 none, 1 zip, 2 gzip. FITS is not zipped, so index 1 keeps
    // .fits.
    String[] csvNames = {".csv", ".zip", ".csv.gz"};
    String[] votNames = {".xml", ".zip", ".xml.gz"};
    String[] fitsNames = {".fits", ".fits", ".fits.gz"};
    for (int c = 0; c < 3; c++)
    {
      File csv = Archive.outputFile(Archive.run(thread(SQLRetrieverThread.OUTPUT_CSV, c), QUERY));
      assertTrue(csv.getName().endsWith(csvNames[c]));
      assertTrue(readOutput(csv, ".csv").contains(",    +16.250000,            beta\n"));

      File vot = Archive.outputFile(Archive.run(thread(SQLRetrieverThread.OUTPUT_VOT, c), QUERY));
      assertTrue(vot.getName().endsWith(votNames[c]));
      org.w3c.dom.Document doc = WritersTest.parseXML(readOutput(vot, ".xml").getBytes("UTF-8"));
      assertEquals(3, doc.getElementsByTagName("TR").getLength());
      assertEquals(5, doc.getElementsByTagName("FIELD").getLength());

      File fits = Archive.outputFile(Archive.run(thread(SQLRetrieverThread.OUTPUT_FITS, c), QUERY));
      assertTrue(fits.getName().endsWith(fitsNames[c]));
      // The flag tells the FITS reader the file is gzip-compressed, which is true only for index
      // 2.
      BasicHDU[] hdus = new Fits(fits, c == 2).read();
      BinaryTableHDU table = (BinaryTableHDU) hdus[1];
      assertEquals(3, table.getNRows());
      assertEquals("CLASSMAGB", table.getColumnName(3));
      // classMagB is an SQL real, so FITS stores it as a float; row 1 is objID 2, with 16.25.
      assertEquals(16.25f, ((float[]) table.getElement(1, 3))[0], 0f);
    }
  }

  @Test
  public void uploadedPositionsJoinTheQuery() throws Exception
  {
    SQLRetrieverThread t = thread(SQLRetrieverThread.OUTPUT_NONE, 0);
    // The third line holds no numbers and is skipped, so 2 rows are uploaded and the page starts
    // with that count.
    t.setUploadFile(Archive.uploadFile("ssa-upload.txt", "first 150.5 -20.25\nsecond 10.68 41.27\nbad line\n"));
    // Two statements in one query: the first fills #x with the matches, the second selects through
    // it, so the thread must have created #x before the query runs.
    String html = Archive.run(t, "insert into #x select u.up_id, s.objID, 0.0 from #upload u, Source s"
        + " where abs(s.RA - u.up_ra) < 0.001 and abs(s.Dec - u.up_dec) < 0.001"
        + " select u.up_name, x.tempxobjID from #x x join #upload u on u.up_id = x.up_id order by u.up_id");
    assertTrue(html.startsWith("<br>2 rows uploaded"));
    assertTrue(html.contains("first</td>"));
    assertTrue(html.contains("second</td>"));
    assertTrue(html.contains("(Query returned 2 result rows,"));
  }

  @Test
  public void rowLimits() throws Exception
  {
    SQLRetrieverThread t = thread(SQLRetrieverThread.OUTPUT_NONE, 0);
    // Shows only 2 of the 3 rows but still counts them all, so the message reports 3.
    t.setRowsHTML(2);
    String html = Archive.run(t, QUERY);
    assertTrue(html.contains("(Query returned 3 result rows, \n      only the first 2 rows are shown"));
    assertFalse(html.contains("<b>3</b>"));

    t = thread(SQLRetrieverThread.OUTPUT_NONE, 0);
    t.setRowsHTML(2);
    // With the total off, the page only says that more rows exist than are shown.
    t.setDoRowTotal(false);
    html = Archive.run(t, QUERY);
    assertTrue(html.contains("(Query returned more than 2 result rows, \n      only the first 2 rows are shown"));

    t.setRowsHTML(500);
    // Values above SQLROWS_UPPERLIMIT are clamped to it.
    assertEquals(SQLRetrieverThread.SQLROWS_UPPERLIMIT, t.getRowsHTML());
  }

  @Test
  public void terminatedDuringQueryStopsReadingAndEndsWatchdog() throws Exception
  {
    SQLRetrieverThread t = thread(SQLRetrieverThread.OUTPUT_NONE, 0);
    // Turns on the watchdog thread that the test later picks up through getCanelThread.
    t.setCancelThread(true);
    // pause(1500) keeps the query busy long enough for it to be terminated mid-run.
    t.setSQLQuery("SELECT objID, pause(1500) AS p FROM Source WHERE objID = 1");
    t.setOutputBaseDIR(Archive.OUT);
    // Loads the tables first, because this test does not go through Archive.run.
    Archive.info();
    Thread runner = new Thread(t);
    runner.start();
    // the watchdog starts once the run is connected, just before the query
    Thread watchdog;
    while ((watchdog = t.getCanelThread()) == null && runner.isAlive()) Thread.sleep(10);
    assertNotNull(watchdog);
    // Raising the flag while the query sleeps must leave no rows read and let the watchdog end by
    // itself.
    t.setQueryTerminated(true);
    runner.join(10000);
    assertFalse(t.isQueryProcessing());
    assertTrue(t.getResultsHTML().contains("(Query returned 0 result rows,"));
    watchdog.join(5000);
    assertFalse(watchdog.isAlive());
  }

  @Test
  public void badQueryGivesErrorFragment() throws Exception
  {
    String html = Archive.run(thread(SQLRetrieverThread.OUTPUT_CSV, 0), "SELEC objID FROM Source");
    assertTrue(html.contains("<b>SQL Error:</b> "));
    assertFalse(html.contains("<table"));
  }
}

/*
 * Covers the RAVE and generic retriever threads against the shared test tables. It checks the
 * spectrum or object links added to the HTML when the needed columns are selected, the output
 * files in FITS, VOTable and CSV, and each form of #upload the generic thread accepts: positions,
 * typed id lists and a whole table. Each run uses a freshly built thread.
 */
package net.branera.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import net.torlavio.WritersTest;
import uk.ac.roe.wfau.UploadFileToTable;

import org.junit.Test;

public class RAVEAndGenericTest
{
  @Test
  public void raveQueryGivesSpectrumLinksAndFile() throws Exception
  {
    RAVESQLRetrieverThread t = new RAVESQLRetrieverThread(Archive.info());
    t.setOutputFormat(RAVESQLRetrieverThread.OUTPUT_FITS);
    t.setOutputCompression(RAVESQLRetrieverThread.COMPRESS_GZIP);
    String html = Archive.run(t, "SELECT targetname, RA, Dec, obsdate, plate, fibnum FROM Spectra ORDER BY specid");
    // The link is built from the first row's obsdate, plate and fibnum values; the second query
    // below checks that it is absent when fibnum is not selected.
    assertTrue(html.contains("<a href=\"http://www.archive.example/~6df/cgi-bin/show_rave.cgi?obsdate=040318&plate=3&fibnum=42\" target=\"Show\" >spec</a>"));
    assertTrue(html.contains("(Query returned 2 result rows,"));
    // Read with the gzip flag on; HDU 1 is the binary table that follows the primary header, and
    // its column 5, fibnum, holds 42 in the first row.
    BinaryTableHDU table = (BinaryTableHDU) new Fits(Archive.outputFile(html), true).read()[1];
    assertEquals(2, table.getNRows());
    assertEquals(42, ((int[]) table.getElement(0, 5))[0]);

    t = new RAVESQLRetrieverThread(Archive.info());
    html = Archive.run(t, "SELECT targetname, obsdate, plate FROM Spectra");
    assertFalse(html.contains("show_rave.cgi"));
  }

  @Test
  public void raveUploadsPositions() throws Exception
  {
    RAVESQLRetrieverThread t = new RAVESQLRetrieverThread(Archive.info());
    t.setOutputFormat(RAVESQLRetrieverThread.OUTPUT_VOT);
    t.setOutputCompression(RAVESQLRetrieverThread.COMPRESS_ZIP);
    // Upload lines are a name, RA and Dec separated by spaces. The apostrophe in the name has to
    // survive into #upload and the HTML, and the second line matches no spectrum.
    t.setUploadFile(Archive.uploadFile("rave-upload.txt", "it's 150.51 -20.26\nother 1 2\n"));
    String html = Archive.run(t, "select u.up_name, s.targetname from #upload u join Spectra s on abs(s.RA - u.up_ra) < 0.001");
    assertTrue(html.contains("it's</td>"));
    String xml = SQLRetrieverThreadTest.readOutput(Archive.outputFile(html), ".xml");
    // Item 1 is the second TD of the first row, which is the targetname joined through the
    // uploaded position.
    assertEquals("g0001235-201600", WritersTest.parseXML(xml.getBytes("UTF-8")).getElementsByTagName("TD").item(1).getTextContent().trim());
  }

  static GenericSQLRetrieverThread generic(int format) throws Exception
  {
    GenericSQLRetrieverThread t = new GenericSQLRetrieverThread(Archive.info());
    t.setOutputFormat(format);
    return t;
  }

  @Test
  public void genericQueryGivesCasLinksAndFile() throws Exception
  {
    String html = Archive.run(generic(GenericSQLRetrieverThread.OUTPUT_CSV),
        "SELECT specid AS specObjID, targetname FROM Spectra ORDER BY specid");
    // Selecting a specObjID column adds an extra CAS column that links each row by its value, here
    // specid 101.
    assertTrue(html.contains("<th nowrap=\"nowrap\">CAS</th>"));
    assertTrue(html.contains("<td><a href=\"http://cas.sdss.org/astro/en/tools/explore/obj.asp?sid=101\""));
    String csv = SQLRetrieverThreadTest.readOutput(Archive.outputFile(html), null);
    // Data cells are right-justified to each column's format width, while the header row is left
    // unpadded.
    assertEquals("specObjID,targetname\n                 101,     g0001234-201500\n"
        + "                 102,     g0001235-201600\n", csv);

    html = Archive.run(generic(GenericSQLRetrieverThread.OUTPUT_NONE), "SELECT targetname FROM Spectra");
    // Without specObjID in the selection, no CAS column appears.
    assertFalse(html.contains("CAS"));
  }

  @Test
  public void genericUploadsPositions() throws Exception
  {
    GenericSQLRetrieverThread t = generic(GenericSQLRetrieverThread.OUTPUT_NONE);
    // The blank line is skipped, so two positions are uploaded and both join; the left join on #x
    // shows that the cross-match table exists even though nothing fills it here.
    t.setUploadFile(Archive.uploadFile("generic-positions.txt", "first 150.5 -20.25\n\nit's 150.51 -20.26\n"));
    String html = Archive.run(t, "select u.up_name, s.targetid from #upload u join Spectra s"
        + " on abs(s.RA - u.up_ra) < 0.001 left join #x x on x.up_id = u.up_id order by u.up_id");
    assertTrue(html.contains("first</td>"));
    assertTrue(html.contains("it's</td>"));
    assertTrue(html.contains("(Query returned 2 result rows,"));
  }

  @Test
  public void genericUploadsIdLists() throws Exception
  {
    GenericSQLRetrieverThread t = generic(GenericSQLRetrieverThread.OUTPUT_NONE);
    // The second argument names the SQL type of the single upID column; the one value, 0.05,
    // matches the z_helio of the second spectrum.
    t.setUploadFile(Archive.uploadFile("generic-float.txt", "0.05\n"), "float");
    String html = Archive.run(t, "select s.targetname from Spectra s join #upload u on u.upID = s.z_helio");
    assertTrue(html.contains("<br/>1 rows uploaded"));
    assertTrue(html.contains("g0001235-201600</td>"));

    t = generic(GenericSQLRetrieverThread.OUTPUT_NONE);
    // The blank line is dropped, leaving 3 uploaded rows; 999 matches no specid, so the query
    // returns 2 rows.
    t.setUploadFile(Archive.uploadFile("generic-bigint.txt", "101\n102\n\n999\n"), "bigint");
    html = Archive.run(t, "select s.targetname from Spectra s join #upload u on u.upID = s.specid");
    assertTrue(html.contains("<br/>3 rows uploaded"));
    assertTrue(html.contains("(Query returned 2 result rows,"));
  }

  @Test
  public void genericUploadsTable() throws Exception
  {
    String path = Archive.uploadFile("generic-table.csv", "name,specid\nfirst,102\nsecond,7\n");
    GenericSQLRetrieverThread t = generic(GenericSQLRetrieverThread.OUTPUT_NONE);
    // Table mode needs both the path with the type "table" and an UploadFileToTable built from the
    // same CSV; the #upload columns take their names from its header line.
    t.setUploadFile(path, "table");
    t.setUploadFileToTable(new UploadFileToTable(path));
    String html = Archive.run(t, "select u.name, s.targetname from #upload u join Spectra s on s.specid = u.specid");
    // The table-creation notes come first in the page, before any results.
    assertTrue(html.startsWith("<p>#upload table created.<p>#upload columns: name,specid<p>"));
    assertTrue(html.contains("first</td>"));
    assertTrue(html.contains("g0001235-201600</td>"));
    assertTrue(html.contains("(Query returned 1 result row,"));
  }
}

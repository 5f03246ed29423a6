/*
 * Checks that both FITS table writers turn the rows of FormatRSTest's H2 table into binary-table
 * extensions, that a second write to an existing file appends a table instead of replacing the
 * file, and that both raise IOException when the result metadata cannot be read. Each writer is
 * driven in the same order: setFileName, setRSMD, setRS once per row, then close, after which the
 * file is read back with nom.tam.fits.
 */
package net.torlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;

import org.junit.Test;

public class FITSWriterTest
{
  static File newFile(String name)
  {
    // Any file left by an earlier run is deleted, since writeTwice counts the HDUs in the file and
    // a leftover file would add to that count.
    File file = new File("target/test-output/" + name);
    file.getParentFile().mkdirs();
    file.delete();
    return file;
  }

  /**
   * Checks the first row only: RA is expected in radians (150.5 degrees is about 2.6267), mag as a
   * float, n as an int, and the name trimmed because a fixed-width string column may be padded;
   * NAXIS2 gives the row count, which includes the all-null second row.
   */
  static void checkTable(BasicHDU hdu, int rows) throws Exception
  {
    BinaryTableHDU table = (BinaryTableHDU) hdu;
    assertEquals(rows, table.getHeader().getIntValue("NAXIS2"));
    assertEquals("RA", table.getColumnName(0));
    assertEquals("NAME", table.getColumnName(5));
    assertEquals(Math.toRadians(150.5), ((double[]) table.getElement(0, 0))[0], 1e-12);
    assertEquals(15.25f, ((float[]) table.getElement(0, 2))[0], 0f);
    assertEquals(7, ((int[]) table.getElement(0, 3))[0]);
    assertEquals("abc", ((String) table.getElement(0, 5)).trim());
  }

  /** Writes the table twice to one file, with either writer, and reads the file back. */
  static BasicHDU[] writeTwice(boolean newWriter) throws Exception
  {
    File file = newFile(newWriter ? "NewFITSWriter.fits" : "FITSWriter.fits");
    // Two passes on one file: the first makes it and the second must append, so three HDUs are
    // expected, the primary header followed by one table per pass, each with both rows.
    for (int n = 0; n < 2; n++)
    {
      ResultSet rs = FormatRSTest.query("select * from t");
      if (newWriter)
      {
        NewFITSWriter fw = new NewFITSWriter("select * from t", "test");
        fw.setFileName(file.getPath());
        fw.setRSMD(rs.getMetaData());
        while (rs.next()) fw.setRS(rs);
        fw.close();
      }
      else
      {
        FITSWriter fw = new FITSWriter("select * from t", "test");
        fw.setFileName(file.getPath());
        fw.setRSMD(rs.getMetaData());
        while (rs.next()) fw.setRS(rs);
        fw.close();
      }
    }
    BasicHDU[] hdus = new Fits(file).read();
    assertEquals(3, hdus.length);
    checkTable(hdus[1], 2);
    checkTable(hdus[2], 2);
    return hdus;
  }

  @Test
  public void writesAndAppendsTables() throws Exception
  {
    BasicHDU[] hdus = writeTwice(false);
    // The old writer keeps the bigint id as a 64-bit integer column, while the new writer's test
    // below expects it as text.
    assertEquals(1234567890123L, ((long[]) ((BinaryTableHDU) hdus[1]).getElement(0, 4))[0]);
  }

  @Test
  public void newWriterWritesAndAppendsTables() throws Exception
  {
    BasicHDU[] hdus = writeTwice(true);
    // The new writer stores the bigint id as a padded string, so it is read back as text and
    // trimmed.
    assertEquals("1234567890123", ((String) ((BinaryTableHDU) hdus[1]).getElement(0, 4)).trim());
  }

  @Test
  public void newWriterTakesWideCharsAndLeavesOutARowItCannotRead() throws Exception
  {
    File file = newFile("NewFITSWriterWide.fits");
    // The cast adds an eighth column, WIDE, a 300-character copy of the name, which is index 7 in
    // the written table.
    String query = "select *, cast(name as char(300)) as wide from t";
    ResultSet rs = FormatRSTest.query(query);
    NewFITSWriter fw = new NewFITSWriter(query, "test");
    fw.setFileName(file.getPath());
    fw.setRSMD(rs.getMetaData());
    ResultSet shortRow = FormatRSTest.query("select * from t");   // the driver fails at its eighth column
    shortRow.next();
    // The count of two asserted after close shows the writer leaves this row out rather than
    // failing or writing it partly.
    fw.setRS(shortRow);
    while (rs.next()) fw.setRS(rs);
    fw.close();
    BinaryTableHDU table = (BinaryTableHDU) new Fits(file).read()[1];
    checkTable(table, 2);
    assertEquals("abc", ((String) table.getElement(0, 7)).trim());
  }

  @Test
  public void writersReportAMetadataFailure() throws Exception
  {
    for (int n = 0; n < 2; n++)
    {
      // Each pass uses its own connection, closed before setRSMD so that reading the metadata
      // fails and the writer must report IOException; fail throws AssertionError, which the catch
      // does not take, so a writer that swallows the error is caught.
      Statement st = DriverManager.getConnection("jdbc:h2:mem:").createStatement();
      ResultSetMetaData rsmd = st.executeQuery("select 1 as x").getMetaData();
      st.getConnection().close();
      try
      {
        if (n == 0) new FITSWriter().setRSMD(rsmd);
        else new NewFITSWriter().setRSMD(rsmd);
        fail("no error for writer " + n);
      }
      catch (IOException e)
      {
      }
    }
  }
}

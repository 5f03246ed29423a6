package net.torlavio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.ResultSet;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;

import org.junit.Test;

public class FITSWriterTest
{
  static File newFile(String name)
  {
    File file = new File("target/test-output/" + name);
    file.getParentFile().mkdirs();
    file.delete();
    return file;
  }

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
    assertEquals(1234567890123L, ((long[]) ((BinaryTableHDU) hdus[1]).getElement(0, 4))[0]);
  }

  @Test
  public void newWriterWritesAndAppendsTables() throws Exception
  {
    BasicHDU[] hdus = writeTwice(true);
    assertEquals("1234567890123", ((String) ((BinaryTableHDU) hdus[1]).getElement(0, 4)).trim());
  }
}

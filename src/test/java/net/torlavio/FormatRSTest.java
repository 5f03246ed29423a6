/*
 * Supplies the shared H2 test table used by the writer tests and checks FormatRS, which turns each
 * row into fixed-width strings, together with the sexagesimal, decimal and date formatters that
 * read those strings back. The second row of the table is all nulls, so each check covers a filled
 * and an empty value.
 */
package net.torlavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import net.branera.sql.SQLDataFormatterDate;
import net.branera.sql.SQLDataFormatterDecimal;
import net.branera.sql.SQLDataFormatterSexagecimal;

import org.junit.Test;

public class FormatRSTest
{
  static ResultSet query(String sql) throws Exception
  {
    // A jdbc:h2:mem: URL without a name opens a new private database for every connection, so each
    // call can create table t afresh without clashing with earlier calls.
    Connection con = DriverManager.getConnection("jdbc:h2:mem:");
    Statement st = con.createStatement();
    st.execute("create table t (ra double, dec double, mag real, n int, id bigint, name varchar(8), seen timestamp)");
    st.execute("insert into t values (150.5, -20.25, 15.25, 7, 1234567890123, 'abc', '2004-03-18 12:30:00'),"
        + " (null, null, null, null, null, null, null)");
    return st.executeQuery(sql);
  }

  @Test
  public void formatsEachColumnTypeAndNulls() throws Exception
  {
    ResultSet rs = query("select * from t");
    FormatRS frs = new FormatRS();
    frs.setRSMD(rs.getMetaData());
    rs.next();
    // Numbers carry a sign and fixed decimals padded to a width per column; the name is padded to
    // its varchar(8) length and the timestamp to 21 characters.
    assertArrayEquals(new String[] {"    +150.5000000", "     -20.2500000", "    +15.250000",
        "          7", "       1234567890123", "     abc", "2004-03-18 12:30:00  "}, frs.setRS(rs));
    rs.next();
    // Nulls keep each column's width: numeric columns show zero, the floating ones in exponent
    // form, while the name and the timestamp become spaces.
    assertArrayEquals(new String[] {"  +0.0000000E000", "  +0.0000000E000", " +0.000000E000",
        "          0", "                   0", "        ", "                     "}, frs.setRS(rs));
  }

  @Test
  public void showsRaAndDecSexagesimal() throws Exception
  {
    ResultSet rs = query("select ra, dec, mag from t");
    FormatRS frs = new FormatRS(true, new String[] {"RA"}, new String[] {"DEC"});
    frs.setRSMD(rs.getMetaData());
    rs.next();
    String[] row = frs.setRS(rs);
    // 150.5 degrees divided by 15 is 10.0333 hours, that is 10h 02m 00s shown with two decimals;
    // -20.25 degrees is -20 degrees 15 arcminutes with one decimal; mag is not named, so it keeps
    // its decimal form.
    assertEquals("10:02:00.00", row[0]);
    assertEquals("-20:15:00.0", row[1]);
    assertEquals("    +15.250000", row[2]);
  }

  @Test
  public void sexagesimalRoundsAndCarries()
  {
    SQLDataFormatterSexagecimal ra = new SQLDataFormatterSexagecimal(true, 2);
    SQLDataFormatterSexagecimal dec = new SQLDataFormatterSexagecimal(false, 1);
    assertEquals("00:00:00.00", ra.formatDataForHTML("  +0.0000000E000"));
    // 359.9999999 degrees is 23:59:59.99998, which rounds up to 24:00:00.00 and wraps to zero,
    // while 359.9999166 falls 0.02 seconds short of 24 hours.
    assertEquals("00:00:00.00", ra.formatDataForHTML("    +359.9999999"));
    assertEquals("23:59:59.98", ra.formatDataForHTML("    +359.9999166"));
    // 0.99999999 degrees is 3599.99996 arcseconds, which rounds to a whole degree and carries into
    // the degrees field; 1e-5 degrees is 0.036 arcseconds and rounds to zero.
    assertEquals("+01:00:00.0", dec.formatDataForHTML("   +0.99999999"));
    assertEquals("+00:00:00.0", dec.formatDataForHTML("  +1.0000000E-005"));
    // Text that cannot be read as a number is returned unchanged, and the CSV form leaves even a
    // number as it is.
    assertEquals("not a number", dec.formatDataForHTML("not a number"));
    assertEquals("    +150.5000000", ra.formatDataForCSV("    +150.5000000"));
  }

  @Test
  public void decimalAndDateFormatters()
  {
    // The exponent form 1.0000000E-005 is read as 0.00001 and written to the pattern's six
    // decimals.
    assertEquals("0.000010", new SQLDataFormatterDecimal("0.000000").formatDataForHTML("  +1.0000000E-005"));
    assertEquals("-20.250", new SQLDataFormatterDecimal("0.000").formatDataForHTML("     -20.2500000"));
    // Input that does not parse is returned with its spaces kept; the date formatter keeps the
    // date part of a timestamp and passes a blank value through.
    assertEquals(" x ", new SQLDataFormatterDecimal("0.000").formatDataForHTML(" x "));
    assertEquals("2004-03-18", new SQLDataFormatterDate().formatDataForHTML("2004-03-18 12:30:00  "));
    assertEquals("  ", new SQLDataFormatterDate().formatDataForHTML("  "));
  }
}

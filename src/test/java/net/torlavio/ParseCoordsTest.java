/*
 * Checks that ParseCoords turns decimal or sexagesimal input in the J, G and B systems into J2000
 * degrees, and that input it cannot read throws AnException with a fixed message.
 */
package net.torlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParseCoordsTest
{
  static final double ARCSEC = 1.0 / 3600.0;

  @Test
  public void convertsToJ2000() throws Exception
  {
    double[] c = new ParseCoords("150.5", "-20.25", "J").getCoordsDouble2000();
    assertEquals(150.5, c[0], 1e-12);
    assertEquals(-20.25, c[1], 1e-12);

    // 10:02:00.0 is 10.0333 hours, times 15 gives 150.5 degrees; the space-separated -20 15 00 is
    // -20.25.
    c = new ParseCoords("10:02:00.0", "-20 15 00", "J").getCoordsDouble2000();
    assertEquals(150.5, c[0], 1e-9);
    assertEquals(-20.25, c[1], 1e-9);

    // the galactic centre
    c = new ParseCoords("0", "0", "G").getCoordsDouble2000();
    // Galactic longitude and latitude 0, 0 must land on about RA 266.405, Dec -28.936, held to a
    // thousandth of a degree.
    assertEquals(266.405, c[0], 0.001);
    assertEquals(-28.936, c[1], 0.001);

    // 3C 273, B1950 12 26 33.246 +02 19 43.29, J2000 12 29 06.6997 +02 03 08.598
    c = new ParseCoords("12 26 33.246", "+02 19 43.29", "B").getCoordsDouble2000();
    // The J2000 reference is turned from time to degrees: 12.485194 hours times 15 is about
    // 187.27792, and the check allows one arcsecond.
    assertEquals((12 + 29 / 60.0 + 6.6997 / 3600.0) * 15.0, c[0], ARCSEC);
    assertEquals(2 + 3 / 60.0 + 8.598 / 3600.0, c[1], ARCSEC);
  }

  @Test
  public void badInputIsRefused()
  {
    try
    {
      // The seconds field xx cannot be read, so the constructor itself throws.
      new ParseCoords("10:02:xx", "-20:15:00", "J");
      fail();
    }
    catch (AnException e)
    {
      assertEquals("Check values of supplied coords.", e.getMessage());
    }
  }
}

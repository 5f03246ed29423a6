/*
 * Converts a user-supplied RA/Dec pair into FK5 J2000 decimal degrees. Each value is first read as
 * a plain number and, if that fails, parsed as a string by WorldCoords; the result is kept both as
 * numbers and as strings.
 */
package net.torlavio;

import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.Locale;

import jsky.coords.WorldCoords;
import jsky.coords.wcscon;

public class ParseCoords
{

  String ra = null;
  String dec = null;
  String sys = null;
  /**
   * The -99 values show only before the constructor completes, because it throws if the
   * coordinates cannot be read.
   */
  String[] coordsString2000 = {"-99","-99"};
  double[] coordsDouble2000 = {-99,-99};
  WorldCoords wc = new WorldCoords();


  public ParseCoords(String userRA, String userDec, String userSys) throws AnException
  {
    ra = userRA;
    dec = userDec;
    sys = userSys;
    //////////////////////////////// convert to decimal degrees
    try {
      wc = new WorldCoords(Double.parseDouble(ra), Double.parseDouble(dec));
    } catch (Exception e) {
        try {
          wc = new WorldCoords(ra, dec);
        } catch (Exception ane) {
            // Both the numeric and the string parse have failed at this point.
            throw new AnException("Check values of supplied coords.");
        }
    }
    ///////////////////////////////// convert to fk5 if required
    Point2D.Double point = new Point2D.Double(wc.getX(), wc.getY());

    // G marks galactic input and B marks B1950 FK4 input. Any other system value leaves the
    // coordinates unchanged, and a null sys throws here.
    if (sys.equals("G"))
      point = wcscon.gal2fk5(point);
    if (sys.equals("B"))
      point = wcscon.fk425(point);

    coordsDouble2000[0] = point.getX();
    coordsDouble2000[1] = point.getY();

    coordsString2000[0] = String.valueOf(coordsDouble2000[0]);
    coordsString2000[1] = String.valueOf(coordsDouble2000[1]);
  }

  public double[] getCoordsDouble2000()
  {
    return coordsDouble2000;
  }

  public String[] getCoordsString2000()
  {
    return coordsString2000;
  }

    /**
     * Formats with UK digits, no grouping and at most the given number of decimals;
     * formatP(12345.6789, 2) gives 12345.68.
     */
    public static String formatP(double dNumber, int places) {
        NumberFormat nf = NumberFormat.getInstance(Locale.UK);
        nf.setMaximumFractionDigits(places);
        nf.setGroupingUsed(false);
        return nf.format(dNumber);
    }
}

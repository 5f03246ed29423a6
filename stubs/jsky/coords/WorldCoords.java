/*
 * Stand-in for jsky.coords.WorldCoords, from JSky, which no registry serves.
 * Written from its callers here: a sky position in degrees, made from degrees
 * or from sexagesimal text.
 */
package jsky.coords;

public class WorldCoords
{
  double ra;
  double dec;

  public WorldCoords()
  {
  }

  /**
   * @param  ra   RA in degrees
   * @param  dec  Dec in degrees
   */
  public WorldCoords(double ra, double dec)
  {
    this.ra = ra;
    this.dec = dec;
  }

  /**
   * @param  ra   RA in hours, "10:02:00.0" or "10 02 00.0"
   * @param  dec  Dec in degrees, "-20:15:00" or "-20 15 00"
   * @throws IllegalArgumentException  when the text can't be read
   */
  public WorldCoords(String ra, String dec)
  {
    this.ra = sexagesimal(ra) * 15.0;
    this.dec = sexagesimal(dec);
  }

  /** RA in degrees. */
  public double getX()
  {
    return ra;
  }

  /** Dec in degrees. */
  public double getY()
  {
    return dec;
  }

  static double sexagesimal(String text)
  {
    String[] parts = text.trim().split("[:\\s]+");
    if (parts.length > 3 || parts[0].length() == 0)
      throw new IllegalArgumentException("Not a sexagesimal value: " + text);
    double value = 0.0;
    for (int i = parts.length - 1; i >= 0; i--)
    {
      double part = Math.abs(Double.parseDouble(parts[i]));
      if (i > 0 && part >= 60.0) throw new IllegalArgumentException("Not a sexagesimal value: " + text);
      value = value / 60.0 + part;
    }
    return parts[0].startsWith("-") ? -value : value;
  }
}

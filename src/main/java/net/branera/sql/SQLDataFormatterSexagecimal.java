package net.branera.sql;

/**
 * Shows degrees as hh:mm:ss.ss (RA, in hours) or +dd:mm:ss.s (Dec) in HTML.
 * CSV keeps the degrees.
 */
public class SQLDataFormatterSexagecimal extends SQLDataFormatter
{
  boolean isRA;
  int decimals;

  /**
   * @param  isRA      true for RA (hours), false for Dec (degrees)
   * @param  decimals  number of decimal places on the seconds
   */
  public SQLDataFormatterSexagecimal(boolean isRA, int decimals)
  {
    this.isRA = isRA;
    this.decimals = decimals;
  }

  public String formatDataForHTML(String data)
  {
    Double value = parseNumber(data);
    if (value == null) return data;
    double degrees = value.doubleValue();
    // RA degrees become hours: 150.5 / 15 = 10.0333 h. The sign is handled separately.
    double units = Math.abs(isRA ? degrees / 15.0 : degrees);

    // count in the last decimal place of the seconds, so rounding carries over
    long scale = (long) Math.pow(10, decimals);
    // 150.5 degrees with 2 decimals gives 10.0333 × 3600 × 100 = 3612000 ticks, which shows as
    // 10:02:00.00.
    long ticks = Math.round(units * 3600.0 * scale);
    // RA wraps at 24 h, so 360 degrees shows as 00:00:00.
    if (isRA) ticks %= 24 * 3600 * scale;
    long whole = ticks / (3600 * scale);
    long minutes = (ticks / (60 * scale)) % 60;
    long secondTicks = ticks % (60 * scale);

    StringBuffer sb = new StringBuffer();
    // Dec always carries a sign, but it gets "-" only if the rounded value is nonzero, so tiny
    // negatives show as +00:00:00.
    if (!isRA) sb.append(degrees < 0 && ticks > 0 ? "-" : "+");
    else if (degrees < 0) sb.append("-");
    sb.append(twoDigits(whole)).append(":").append(twoDigits(minutes)).append(":")
      .append(twoDigits(secondTicks / scale));
    if (decimals > 0)
    {
      // Adding scale pads with leading zeros, and the leading 1 is then dropped. With scale 100
      // and remainder 5, "105" gives "05".
      String fraction = String.valueOf(scale + secondTicks % scale);
      sb.append(".").append(fraction.substring(1));
    }
    return sb.toString();
  }

  private static String twoDigits(long n)
  {
    // Pads only below 10. Larger values are written in full.
    return (n < 10 ? "0" : "") + n;
  }
}

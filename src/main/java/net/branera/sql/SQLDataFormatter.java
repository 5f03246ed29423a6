package net.branera.sql;

/**
 * Formats the text of one result column for HTML or CSV output.
 * This base class leaves the value as given.
 */
public class SQLDataFormatter
{
  /**
   * The base class returns the value unchanged. Subclasses override the HTML or CSV form.
   */
  public String formatDataForHTML(String data)
  {
    return data;
  }

  public String formatDataForCSV(String data)
  {
    return data;
  }

  /**
   * Reads a number as FormatRS writes it (padded, signed, maybe E-notation).
   *
   * @return  the number, or null when the text is not a number
   */
  protected static Double parseNumber(String data)
  {
    // Null and non-numbers give null, and callers then show the original text.
    if (data == null) return null;
    String text = data.trim();
    if (text.startsWith("+")) text = text.substring(1);
    // Double.valueOf also trims, and it accepts text such as "NaN" or "Infinity".
    try { return Double.valueOf(text); }
    catch (NumberFormatException e) { return null; }
  }
}

package net.branera.sql;

/**
 * Shows a date or date-time value as its date, yyyy-mm-dd.
 */
public class SQLDataFormatterDate extends SQLDataFormatter
{
  public SQLDataFormatterDate()
  {
  }

  public String formatDataForHTML(String data)
  {
    if (data == null) return data;
    String text = data.trim();
    // "2004-03-18 12:30:00" gives "2004-03-18". Text not starting with a yyyy-mm-dd date is
    // returned unchanged.
    if (text.matches("\\d{4}-\\d{2}-\\d{2}.*")) return text.substring(0, 10);
    return data;
  }
}

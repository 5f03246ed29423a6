/*
 * Renders a numeric column in HTML through a DecimalFormat pattern; text that parseNumber rejects
 * comes back unchanged, and CSV keeps the inherited pass-through.
 */
package net.branera.sql;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a number through a DecimalFormat pattern, e.g. "0.000000".
 */
public class SQLDataFormatterDecimal extends SQLDataFormatter
{
  DecimalFormat format;

  public SQLDataFormatterDecimal(String pattern)
  {
    // UK symbols keep the decimal separator a dot whatever the default locale is.
    format = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.UK));
  }

  public String formatDataForHTML(String data)
  {
    Double value = parseNumber(data);
    if (value == null) return data;
    return format.format(value.doubleValue());
  }
}

package net.branera.html;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * HTML fragments and number formats shared by the query threads.
 */
public class HTMLStrings
{
  /** Formats sizes with one decimal place, e.g. "1.5" MB. */
  public static final DecimalFormat numbersTo1DP =
      new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.UK));

  /**
   * @param  message  the error message, which may already hold markup
   * @return          an HTML fragment showing the message
   */
  public static String getHTMLErrorFragment(String message)
  {
    // The message is appended without escaping, so any markup in it reaches the page as markup.
    return new StringBuffer("    <p class=\"Error\"> \n      <font color=\"red\">")
        .append(message).append("</font> \n    </p> \n").toString();
  }

  /**
   * @param  title      the page title
   * @param  scriptUrl  URL of a script loaded by the page
   * @return            the start of an HTML page, up to and including the body tag
   */
  public static String getHTMLHeadWithScript(String title, String scriptUrl)
  {
    // The title and script URL are appended as given. The result leaves body and html open for the
    // caller to close.
    return new StringBuffer("<html> \n<head> \n  <title>").append(title).append("</title> \n")
        .append("  <script type=\"text/javascript\" src=\"").append(scriptUrl).append("\"></script> \n")
        .append("</head> \n<body> \n").toString();
  }
}

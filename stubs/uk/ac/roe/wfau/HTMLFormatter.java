/*
 * Stand-in for uk.ac.roe.wfau.HTMLFormatter, from the archive maker's shared
 * library, which no registry serves. Written from its callers here.
 */
package uk.ac.roe.wfau;

/**
 * Escapes text for use in XML or HTML.
 */
public class HTMLFormatter
{
  public static String forHTMLTag(String text)
  {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        default:  sb.append(c);
      }
    }
    return sb.toString();
  }
}

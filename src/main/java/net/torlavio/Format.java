package net.torlavio;

/**
 * A printf-style format such as "%21s" or "%#16.7g".
 * form(String) right-justifies a string to the width of the format.
 */
public class Format
{
  int width = 0;

  public Format(String s)
  {
    // With no '%', i starts at 0. Flags are skipped, then digits give the width. "%#16.7g" gives
    // width 16, and the precision is ignored.
    int i = s.indexOf('%') + 1;
    while (i < s.length() && "-+ 0#".indexOf(s.charAt(i)) >= 0) i++;
    while (i < s.length() && Character.isDigit(s.charAt(i)))
    {
      width = width * 10 + (s.charAt(i) - '0');
      i++;
    }
  }

  /**
   * @return  the string right-justified to the width; never cut
   */
  public String form(String s)
  {
    StringBuffer sb = new StringBuffer();
    // Strings already at or over the width get no padding and are not cut.
    for (int i = s.length(); i < width; i++) sb.append(' ');
    return sb.append(s).toString();
  }
}

/*
 * Stand-in for uk.ac.roe.wfau.FormatLines, from the archive maker's shared
 * library, which no registry serves. Written from its callers here.
 */
package uk.ac.roe.wfau;

/**
 * Breaks text into lines of at most a given width, at spaces.
 */
public class FormatLines
{
  /** Start of the next line in the text; negative when none is left. */
  public int startP = 0;

  String text;
  int width;

  public FormatLines(String text, int width)
  {
    this.text = text;
    this.width = Math.max(1, width);
    skipSpaces();
  }

  /**
   * @return  the next line, and moves on past it
   */
  public String getLine()
  {
    if (startP < 0) return null;
    int end = startP + width;
    if (end >= text.length())
    {
      end = text.length();
    }
    else
    {
      int space = text.lastIndexOf(' ', end);
      if (space > startP) end = space;
    }
    String line = text.substring(startP, end).trim();
    startP = end;
    skipSpaces();
    return line;
  }

  private void skipSpaces()
  {
    while (startP < text.length() && text.charAt(startP) == ' ') startP++;
    if (startP >= text.length()) startP = -1;
  }
}

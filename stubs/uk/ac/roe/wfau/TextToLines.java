/*
 * Stand-in for uk.ac.roe.wfau.TextToLines, from the archive maker's shared
 * library, which no registry serves. Written from its callers here.
 */
package uk.ac.roe.wfau;

import java.util.ArrayList;

/**
 * Breaks text into lines of at most a given width, as an array.
 */
public class TextToLines
{
  public static String[] getLineArray(String text, int width)
  {
    ArrayList lines = new ArrayList();
    FormatLines fl = new FormatLines(text, width);
    while (fl.startP >= 0) lines.add(fl.getLine());
    return (String[]) lines.toArray(new String[lines.size()]);
  }
}

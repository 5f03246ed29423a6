/*
 * Stand-in for uk.ac.starlink.ast.FitsChan, from Starlink's JNIAST, a native
 * library that no registry serves. Written from its callers here: it holds
 * FITS header cards and reads a TAN or ZPN celestial FrameSet from them.
 */
package uk.ac.starlink.ast;

import java.util.ArrayList;
import java.util.List;

public class FitsChan extends AstObject
{
  List<String> cards = new ArrayList<String>();
  int current = 0;

  public FitsChan()
  {
  }

  /**
   * Stores a card at the current card, replacing it when overwrite is true,
   * and moves on past it.
   */
  public void putFits(String card, boolean overwrite)
  {
    String image = image(card);
    if (overwrite && current < cards.size()) cards.set(current, image);
    else cards.add(Math.min(current, cards.size()), image);
    current++;
  }

  /** Makes card number index (1-based) the current card. */
  public void setCard(int index)
  {
    current = Math.max(0, index - 1);
  }

  /** clear("Card") rewinds to the first card. */
  public void clear(String attribute)
  {
    if (attribute.equalsIgnoreCase("Card")) current = 0;
  }

  /**
   * @return  the next card with that keyword, from the current card on, as an
   *          80-column card image, or null
   */
  public String findFits(String keyword, boolean inc)
  {
    for (int i = current; i < cards.size(); i++)
    {
      if (keyword(cards.get(i)).equalsIgnoreCase(keyword))
      {
        current = inc ? i + 1 : i;
        return cards.get(i);
      }
    }
    current = cards.size();
    return null;
  }

  /**
   * @return  the FrameSet of the cards' celestial WCS, or null when it is
   *          missing or not TAN or ZPN
   */
  public AstObject read()
  {
    try
    {
      String type1 = value("CTYPE1"), type2 = value("CTYPE2");
      String projection = type1.substring(Math.max(0, type1.length() - 3));
      // Only RA/Dec in TAN or ZPN is read here, where AST reads many other projections.
      if (!type1.startsWith("RA--") || !type2.startsWith("DEC-") || !type2.endsWith(projection))
        return null;
      double[] zpn = null;
      if (projection.equals("ZPN"))
      {
        zpn = new double[4];
        for (int m = 0; m < zpn.length; m++)
        {
          String p = value("PROJP" + m) != null ? value("PROJP" + m) : value("PV2_" + m);
          zpn[m] = p == null ? 0.0 : Double.parseDouble(p);
        }
      }
      else if (!projection.equals("TAN"))
      {
        return null;
      }
      // CD cards are required: a missing one makes the parse throw, so the result is null. AST
      // also reads CDELT and PC instead.
      return new FrameSet(new double[] {number("CRPIX1"), number("CRPIX2")},
                          new double[] {number("CRVAL1"), number("CRVAL2")},
                          new double[][] {{number("CD1_1"), number("CD1_2")}, {number("CD2_1"), number("CD2_2")}},
                          zpn);
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  double number(String keyword)
  {
    return Double.parseDouble(value(keyword));
  }

  /** The value of a keyword, without quotes, or null. */
  String value(String keyword)
  {
    for (String card : cards)
    {
      if (!keyword(card).equalsIgnoreCase(keyword)) continue;
      String text = card.substring(10);
      if (text.trim().startsWith("'"))
      {
        int start = text.indexOf('\'');
        return text.substring(start + 1, text.indexOf('\'', start + 1)).trim();
      }
      int slash = text.indexOf('/');
      return (slash >= 0 ? text.substring(0, slash) : text).trim();
    }
    return null;
  }

  static String keyword(String image)
  {
    return image.substring(0, 8).trim();
  }

  /** "KEYWORD = value / comment" as an 80-column card image. */
  static String image(String card)
  {
    int equals = card.indexOf('=');
    StringBuffer sb = new StringBuffer();
    if (equals > 0 && equals <= 8)
    {
      sb.append(card.substring(0, equals).trim());
      while (sb.length() < 8) sb.append(' ');
      sb.append("= ").append(card.substring(equals + 1).trim());
    }
    else
    {
      sb.append(card);
    }
    while (sb.length() < 80) sb.append(' ');
    return sb.substring(0, 80);
  }
}

/*
 * Stand-in for jsky.coords.wcscon, from JSky, which no registry serves.
 * Written from its callers here; the astronomy is JSOFA's.
 */
package jsky.coords;

import java.awt.geom.Point2D;

import org.jastronomy.jsofa.JSOFA;

/**
 * Conversions between sky coordinate systems, in degrees.
 */
public class wcscon
{
  /** Galactic l, b to FK5 J2000 RA, Dec. */
  public static Point2D.Double gal2fk5(Point2D.Double galactic)
  {
    // jauG2icrs gives ICRS, where JSky's gal2fk5 gives FK5 J2000; the two differ slightly.
    JSOFA.SphericalCoordinate c = JSOFA.jauG2icrs(Math.toRadians(galactic.getX()), Math.toRadians(galactic.getY()));
    return degrees(c);
  }

  /** FK4 B1950 RA, Dec to FK5 J2000, assuming no proper motion in FK4. */
  public static Point2D.Double fk425(Point2D.Double b1950)
  {
    JSOFA.CatalogCoords c = JSOFA.jauFk425(Math.toRadians(b1950.getX()), Math.toRadians(b1950.getY()), 0, 0, 0, 0);
    return degrees(c.pos);
  }

  static Point2D.Double degrees(JSOFA.SphericalCoordinate c)
  {
    return new Point2D.Double(Math.toDegrees(JSOFA.jauAnp(c.alpha)), Math.toDegrees(c.delta));
  }
}

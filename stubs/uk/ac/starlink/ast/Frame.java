/*
 * Stand-in for uk.ac.starlink.ast.Frame, from Starlink's JNIAST, a native
 * library that no registry serves. Written from its callers here; the
 * spherical part is JSOFA's.
 */
package uk.ac.starlink.ast;

import org.jastronomy.jsofa.JSOFA;

/**
 * A celestial coordinate frame, with positions as {longitude, latitude} in radians.
 */
public class Frame extends AstObject
{
  /**
   * @return  the great-circle distance between two positions, in radians
   */
  public double distance(double[] point1, double[] point2)
  {
    // Always great-circle here, where a plain AST Frame gives Cartesian distance.
    return JSOFA.jauSeps(point1[0], point1[1], point2[0], point2[1]);
  }
}

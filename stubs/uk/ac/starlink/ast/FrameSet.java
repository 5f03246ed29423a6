/*
 * Stand-in for uk.ac.starlink.ast.FrameSet, from Starlink's JNIAST, a native
 * library that no registry serves. Written from its callers here: the FITS-WCS
 * mapping of an image in the TAN or ZPN projection, from pixels (1-based) to
 * RA and Dec in radians. The stand-in applies the CD matrix and the ZPN radial
 * polynomial; the spherical part is JSOFA's.
 */
package uk.ac.starlink.ast;

import org.jastronomy.jsofa.JSOFA;

public class FrameSet extends AstObject
{
  public static final int AST__CURRENT = -2;
  static final double AST__BAD = -Double.MAX_VALUE;

  double[] crpix;
  double ra0, dec0;          // reference point, radians
  double[][] cd;             // degrees per pixel
  double[] zpn;              // ZPN coefficients P0.., or null for TAN

  FrameSet(double[] crpix, double[] crval, double[][] cd, double[] zpn)
  {
    this.crpix = crpix;
    this.ra0 = Math.toRadians(crval[0]);
    this.dec0 = Math.toRadians(crval[1]);
    this.cd = cd;
    this.zpn = zpn;
  }

  /**
   * @param  forward  true: pixel to sky (radians); false: sky (radians) to pixel
   * @return          {x or RA values, y or Dec values}
   */
  public double[][] tran2(int n, double[] x, double[] y, boolean forward)
  {
    double[][] out = new double[2][n];
    double det = cd[0][0] * cd[1][1] - cd[0][1] * cd[1][0];
    for (int i = 0; i < n; i++)
    {
      if (forward)
      {
        double dx = x[i] - crpix[0], dy = y[i] - crpix[1];
        double xi = Math.toRadians(cd[0][0] * dx + cd[0][1] * dy);
        double eta = Math.toRadians(cd[1][0] * dx + cd[1][1] * dy);
        double r = Math.hypot(xi, eta);
        if (zpn != null && r > 0)
        {
          double scale = Math.tan(zenithDistance(r)) / r;
          xi *= scale;
          eta *= scale;
        }
        JSOFA.SphericalCoordinate sky = JSOFA.jauTpsts(xi, eta, ra0, dec0);
        out[0][i] = JSOFA.jauAnp(sky.alpha);
        out[1][i] = sky.delta;
      }
      else
      {
        JSOFA.TangentPlaneCoordinate tp = JSOFA.jauTpxes(x[i], y[i], ra0, dec0);
        if (tp.status != 0)
        {
          // no place on the projection: AST's bad value
          out[0][i] = out[1][i] = AST__BAD;
          continue;
        }
        double xi = tp.xi, eta = tp.eta;
        double t = Math.hypot(xi, eta);
        if (zpn != null && t > 0)
        {
          double scale = radius(Math.atan(t)) / t;
          xi *= scale;
          eta *= scale;
        }
        double u = Math.toDegrees(xi), v = Math.toDegrees(eta);
        out[0][i] = crpix[0] + (cd[1][1] * u - cd[0][1] * v) / det;
        out[1][i] = crpix[1] + (cd[0][0] * v - cd[1][0] * u) / det;
      }
    }
    return out;
  }

  public Frame getFrame(int iframe)
  {
    // iframe is ignored and a new Frame is always returned, where AST returns the Frame at that
    // index.
    return new Frame();
  }

  /** ZPN: the radius on the plane, radians, of zenith distance z. */
  double radius(double z)
  {
    double r = 0.0;
    for (int m = zpn.length - 1; m >= 0; m--) r = r * z + zpn[m];
    return r;
  }

  /** ZPN: the zenith distance of radius r, by Newton's method. */
  double zenithDistance(double r)
  {
    double z = r;
    for (int k = 0; k < 50; k++)
    {
      double slope = 0.0;
      for (int m = zpn.length - 1; m >= 1; m--) slope = slope * z + m * zpn[m];
      double step = (radius(z) - r) / slope;
      z -= step;
      if (Math.abs(step) < 1e-15) break;
    }
    return z;
  }
}

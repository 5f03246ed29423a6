/*
 * Writes a 200 by 100 pixel TAN image whose CD matrix gives 0.4 arcsecond pixels, then checks
 * FitsWcs read from that file against the gnomonic projection worked by hand: the image size, the
 * sky position of the reference pixel and of the pixel one step east, the reverse mapping, and the
 * pixel size in radians.
 */
package net.torlavio;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.util.BufferedFile;

import org.junit.Test;

public class FitsWcsTest
{
  static final double S = 0.4 / 3600.0;   // pixel size, degrees

  @Test
  public void tanImageMapsPixelsAndSky() throws Exception
  {
    File file = FITSWriterTest.newFile("tan-image.fits");
    // The array is 100 rows of 200 values, and FITS takes the last index as the first axis, so
    // NAXIS1 is 200 and NAXIS2 is 100, matching getNX and getNY.
    BasicHDU hdu = Fits.makeHDU(new float[100][200]);
    hdu.addValue("CTYPE1", "RA---TAN", "");
    hdu.addValue("CTYPE2", "DEC--TAN", "");
    hdu.addValue("CRPIX1", 100.5, "");
    hdu.addValue("CRPIX2", 50.5, "");
    hdu.addValue("CRVAL1", 150.5, "");
    hdu.addValue("CRVAL2", -20.25, "");
    // CD1_1 is negative, so RA grows as x falls; that is why one pixel east is x = 99.5, one less
    // than CRPIX1.
    hdu.addValue("CD1_1", -S, "");
    hdu.addValue("CD1_2", 0.0, "");
    hdu.addValue("CD2_1", 0.0, "");
    hdu.addValue("CD2_2", S, "");
    Fits fits = new Fits();
    fits.addHDU(hdu);
    BufferedFile bf = new BufferedFile(file.getPath(), "rw");
    fits.write(bf);
    bf.close();

    FitsWcs wcs = new FitsWcs();
    wcs.setFits(file.getPath(), 0);
    assertEquals(200.0, wcs.getNX(), 0.0);
    assertEquals(100.0, wcs.getNY(), 0.0);

    double[] sky = wcs.getRADec(100.5, 50.5);
    assertEquals(Math.toRadians(150.5), sky[0], 1e-12);
    assertEquals(Math.toRadians(-20.25), sky[1], 1e-12);

    // one pixel east: the gnomonic projection worked by hand
    double dec0 = Math.toRadians(-20.25);
    // With the offset only along the first plane axis, the RA change is atan(S / cos dec0); at
    // dec0 = -20.25 degrees cos dec0 is about 0.938, so the RA step is about 1.066 times the pixel
    // size.
    double dRA = Math.atan(Math.toRadians(S) / Math.cos(dec0));
    double dec = Math.atan(Math.tan(dec0) * Math.cos(dRA));
    sky = wcs.getRADec(99.5, 50.5);
    assertEquals(Math.toRadians(150.5) + dRA, sky[0], 1e-12);
    assertEquals(dec, sky[1], 1e-12);

    double[] pixel = wcs.getXPixYPix(150.5 + Math.toDegrees(dRA), Math.toDegrees(dec));
    assertEquals(99.5, pixel[0], 1e-6);
    assertEquals(50.5, pixel[1], 1e-6);

    double[] size = wcs.runGetXYSize();
    // The expected size is the CD scale in radians, about 1.94e-6, held to a relative tolerance of
    // one part in a million.
    assertEquals(Math.toRadians(S), size[0], 1e-6 * Math.toRadians(S));
    assertEquals(Math.toRadians(S), size[1], 1e-6 * Math.toRadians(S));
  }
}

/*
 * Checks ImageSelect, which takes rows of image metadata with their world-coordinate keywords,
 * keeps the images that contain a sky position, writes an HTML table with a cut-out link for each
 * kept image and returns the chosen cut-out per position. The H2 table is built from literal rows:
 * a ZPN image whose reference point lies 0.2 degrees south of the position, a TAN image with the
 * position at pixel (200, 200) and a positive CD1_1, and a TAN image far from it. The tests call
 * setPrintWriter, setCgiURL and setRSMD before setRS.
 */
package net.torlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class ImageSelectTest
{
  static final double S = 0.4 / 3600.0;   // pixel size, degrees
  static final String COLUMNS = "filename, multiframeID, filterID, extNum, axis1length, axis2length, ctypeX, ctypeY,"
      + " crpixX, crvalX, crpixY, crvalY, cd11, cd12, cd21, cd22, projp1, projp3, xpixsize, ypixsize";

  // The position: 0.2 degrees due north of the ZPN image's reference point.
  static final double Z = Math.toRadians(0.2);
  static final double DEC = -20.25 + 0.2;
  // ZPN with P1 = 1, P3 = 220: radius on the plane R = z + 220 z^3, so it falls on pixel
  static final double ZPN_Y = -300.0 + Math.toDegrees(Z + 220 * Z * Z * Z) / S;

  static final String ZPN = "'wfcam:/data/zpn.fit', 101, 3, 2, 2048, 2048, 'RA---ZPN', 'DEC--ZPN',"
      + " 1024, 150.5, -300, -20.25, " + -S + ", 0, 0, " + S + ", 1, 220, 0.4, 0.4";
  /**
   * CD1_1 is +S here, so RA rises with x; the link for this image is expected with flip=1, and the
   * ZPN image, with its negative CD1_1, with flip=0.
   */
  static final String FLIPPED = "'wfcam:/data/flipped.fit', 102, 5, 3, 2048, 2048, 'RA---TAN', 'DEC--TAN',"
      + " 200, 150.5, 200, " + DEC + ", " + S + ", 0, 0, " + S + ", 0, 0, 0.4, 0.4";
  /**
   * Centred at RA 330.5, far from the position, so it must not appear in the page.
   */
  static final String ELSEWHERE = "'wfcam:/data/far.fit', 103, 1, 2, 1000, 1000, 'RA---TAN', 'DEC--TAN',"
      + " 500.5, 330.5, 500.5, 20.05, " + -S + ", 0, 0, " + S + ", 0, 0, 0.4, 0.4";

  static ResultSet images(String extraColumns, String... rows) throws Exception
  {
    Statement st = java.sql.DriverManager.getConnection("jdbc:h2:mem:").createStatement();
    st.execute("create table images (filename varchar(40), multiframeID bigint, filterID int, extNum int,"
        + " axis1length int, axis2length int, ctypeX varchar(8), ctypeY varchar(8), crpixX double, crvalX double,"
        + " crpixY double, crvalY double, cd11 double, cd12 double, cd21 double, cd22 double, projp1 double,"
        + " projp3 double, xpixsize double, ypixsize double" + extraColumns + ")");
    // Each row string is spliced into the insert as SQL literals, so extra columns passed to
    // images must be matched by extra values at the end of each row.
    for (String row : rows) st.execute("insert into images values (" + row + ")");
    return st.executeQuery("select * from images");
  }

  @Test
  public void selectsCoveringImagesAndBestCutOut() throws Exception
  {
    ResultSet rs = images("", FLIPPED, ELSEWHERE, ZPN);
    ImageSelect is = new ImageSelect();
    StringWriter html = new StringWriter();
    is.setPrintWriter(new PrintWriter(html));
    is.setCgiURL("http://wsa.example/getImage?");
    is.setUniqueID("q7");
    is.setDoMap(true);
    is.setRSMD(rs.getMetaData());
    String[][] best = is.setRS(rs, 150.5, DEC, 1.0, 1.0);

    // The far image is dropped, leaving two rows.
    assertEquals(2, is.getNoRows());
    String page = html.toString();
    assertTrue(page.startsWith("<table><tr bgcolor=\"#FFFFCC\"><td><b>Link</b></td><td><b>MULTIFRAMEID</b></td>"));
    // For the TAN image the position is pixel (200, 200): the box spans 124 to 276, 76 pixels
    // either side, and xpos and ypos are 200 - 124 + 1 = 77 within it. The file name loses its
    // prefix up to the colon, extNo is one less than extNum (3 here), and uniq joins the unique ID
    // to the image's number among kept rows.
    assertTrue(page.contains("<a href=\"http://wsa.example/getImage?file=/data/flipped.fit&mfid=102&extNo=2&lx=124&hx=276&ly=124&hy=276&rf=0&flip=1&uniq=q7_1&xpos=77&ypos=77&ra=150.5&dec=-20.05\" target=show>show</a>"));
    assertFalse(page.contains("far.fit"));
    assertTrue(page.contains("<td nowrap>101</td>"));

    // the ZPN image: the position falls on pixel (1024, ZPN_Y)
    String[] zpn = (String[]) is.getResMap().get("2");
    // With ZPN_Y near 1504.8, lowy is ceil(1428.8) = 1429 and the high edge floor(1580.8) = 1580,
    // so ypos is 1504.8 - 1429 + 1, about 76.8; x spans 1024 plus or minus 76.
    int lowy = (int) Math.ceil(ZPN_Y - 76.0);
    assertEquals("file=/data/zpn.fit&mfid=101&extNo=1&lx=948&hx=1100&ly=" + lowy + "&hy=" + (int) Math.floor(ZPN_Y + 76.0)
        + "&rf=0&flip=0&uniq=q7_2&xpos=77&ypos=" + ParseCoords.formatP(ZPN_Y - lowy + 1.0, 1) + "&ra=150.5&dec=-20.05",
        is.getQueryString(zpn));
    // Element 9 is the position's y within the cut-out, so adding lowy - 1 gives back ZPN_Y to a
    // tenth of a pixel.
    assertEquals(Math.round(ZPN_Y * 10), Math.round((Double.parseDouble(zpn[9]) + lowy - 1.0) * 10));

    // best cut-out: the covering image whose centre is nearest the position
    assertEquals(21, best[0].length);
    assertEquals("/data/zpn.fit", best[0][0]);
    assertEquals("3", best[0][2]);
    assertEquals("0", best[0][17]);
    assertEquals("q7_2", best[0][18]);
  }

  @Test
  public void eachObjectsLinkCarriesItsOwnPosition() throws Exception
  {
    // Here each row carries its own object number and position: the ZPN image for object 0 at DEC
    // and the TAN image for object 1 at 0.1 degree further north.
    ResultSet rs = images(", objNum int, userRA double, userDec double",
        ZPN + ", 0, 150.5, " + DEC, FLIPPED + ", 1, 150.5, " + (DEC + 0.1));
    ImageSelect is = new ImageSelect();
    StringWriter html = new StringWriter();
    is.setPrintWriter(new PrintWriter(html));
    is.setCgiURL("cut?");
    is.setRSMD(rs.getMetaData());
    // The position arguments are 0, 0, yet the links carry each row's userRA and userDec, and best
    // holds one entry per object, in object order.
    String[][] best = is.setRS(rs, 0.0, 0.0, 1.0, 1.0, 2);
    String page = html.toString();
    // No unique ID is set, so uniq starts with the underscore.
    assertTrue(page.contains("uniq=_1&xpos=77&ypos=" + ParseCoords.formatP(ZPN_Y - Math.ceil(ZPN_Y - 76.0) + 1.0, 1) + "&ra=150.5&dec=-20.05\""));
    assertTrue(page.contains("&ra=150.5&dec=-19.95\""));
    assertEquals("/data/zpn.fit", best[0][0]);
    assertEquals("/data/flipped.fit", best[1][0]);
    assertTrue(is.getQueryString(best[0]).endsWith("&ra=150.5&dec=-20.05"));
    assertTrue(is.getQueryString(best[1]).endsWith("&ra=150.5&dec=-19.95"));
  }
}

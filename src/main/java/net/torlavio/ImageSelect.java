/*
 * Selects survey image extensions that contain a sky position and works out a pixel cutout around
 * it for each. setRSMD must run first: it records where each needed column sits, builds the HTML
 * header row and prepares the formatter. setRS then walks the result set. For each row it builds
 * FITS WCS header cards from the columns and projects the user's RA/Dec into pixels. If the point
 * falls inside the image, it derives the rotation, flip and cutout box. It can print an HTML table
 * row with a link, store the row's parameters in a map, and keep the best candidate per object.
 */
package net.torlavio;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import uk.ac.roe.wfau.WSASchema;
import uk.ac.starlink.ast.AstObject;
import uk.ac.starlink.ast.FitsChan;

/**
 * The object holds state across calls: column indices and table layout from setRSMD, and counters
 * and the result map from setRS, so a fresh instance is needed per query.
 */
public class ImageSelect {

    /**
     * When left null, setRS writes no HTML and only computes the selection.
     */
    PrintWriter out = null;
    /**
     * Columns matched case-insensitively against these names are left out of the printed table,
     * though their values are still read for the WCS.
     */
    static String[] blankColumns = {"filename", "cd11", "cd12", "cd22", "cd21", "axis1length", "axis2Length",
                                    "cTypeX", "cTypeY", "crValX", "crValY", "crPixX", "crPixY", "projP1",
                                    "projP3", "xpixsize", "ypixsize"};
    
    ResultSetMetaData md;
    ResultSet rs;
    /**
     * row counts only rows whose image contains the position; rc counts every row read.
     */
    int row = 0;
    int rc = 0;
    double userRA;
    double userDec;
    double userX;
    double userY;
    double distance = 0.0;
    double area = 0.0;
    double areaRequested = 0.0;

    /**
     * One-based JDBC indices filled by setRSMD; a column absent from the metadata keeps the
     * default 0, which setRS tests for userRA and userDec.
     */
    int  filenameCol,
        multiframeIDCol,
        filterIDCol,
        extNumCol,
        numaxesCol,
        axis1lengthCol,
        axis2lengthCol,
        ctypeXCol,
        ctypeYCol,
        crpixXCol,
        crvalXCol,
        crpixYCol,
        crvalYCol,
        cd11Col,
        cd12Col,
        cd21Col,
        cd22Col,
        projp1Col,
        projp3Col,
        xpixelsizeCol,
        ypixelsizeCol,
        objNumCol,
        userRACol,
        userDecCol;

    /**
     * setRSMD appends one header cell per shown column; it is never reset, so a second setRSMD
     * call adds a second set of headers.
     */
    StringBuffer tableStart = 
        new StringBuffer("<table><tr bgcolor=\"#FFFFCC\"><td><b>Link</b></td>");
    FormatRS frs;
    String[] RSArray;
    /**
     * Indexed like the metadata columns from zero, so showCol[j] refers to column j+1.
     */
    boolean showCol[];
    boolean doMap = false;
    String cgiURL = null;
    String uniqueID = "";
    
    /**
     * Keys are the matching row counter as a string, e.g. "3"; values are 21-element parameter
     * arrays laid out like strArray in setRS.
     */
    Map map = new HashMap();
    
    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }
    
    public void setCgiURL(String cgiURL) {
        this.cgiURL = cgiURL;
    }
    
    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }
    
    public void setDoMap(boolean doMap) {
        this.doMap = doMap;
    }
    
    /**
     * Returns the same counter as getNoRows.
     */
    public int getMumberRows() {
        return row;
    }
    
    /**
     * Maps positions of a 21-element parameter array to URL parameters. The filter ID (index 2)
     * and the header cards (10 to 15) are not sent. Values are appended as they are, with no URL
     * encoding.
     */
    public String getQueryString(String[] inArray) {
        
        return new StringBuffer("file=").
            append(inArray[0]).
            append("&mfid=").
            append(inArray[1]).
            append("&extNo=").
            append(inArray[3]).
            append("&lx=").
            append(inArray[4]).
            append("&hx=").
            append(inArray[5]).
            append("&ly=").
            append(inArray[6]).
            append("&hy=").
            append(inArray[7]).
            append("&rf=").
            append(inArray[16]).
            append("&flip=").
            append(inArray[17]).
            append("&uniq=").
            append(inArray[18]).
            append("&xpos=").
            append(inArray[8]).
            append("&ypos=").
            append(inArray[9]).
            append("&ra=").
            append(inArray[19]).
            append("&dec=").
            append(inArray[20]).toString();
        
    }
    
    /**
     * Returns true once every column has been scanned and the formatter and row buffer are ready.
     * Any exception gives false, possibly after some indices and header cells were already set.
     */
    public boolean setRSMD(ResultSetMetaData md) {

        boolean isOK = false;
        this.md = md;
        try {
            // Every column starts visible; only a name listed in blankColumns hides it.
            showCol = new boolean[md.getColumnCount()];
            
            for (int i=1; i <= md.getColumnCount(); i++) {
                showCol[i-1] = true;
                
                for (int j=0; j<blankColumns.length; j++) {
                    if (md.getColumnName(i).equalsIgnoreCase(blankColumns[j])) {
                        showCol[i-1] = false;
                    }
                }
                
                if (showCol[i-1]) {
                    tableStart.append(new StringBuffer("<td><b>").
                        append(md.getColumnName(i)).
                        append("</b></td>").toString());
                    
                }
                
                // Each name is tested independently, so if two columns share a name, the later
                // one's index wins.
                if (md.getColumnName(i).equalsIgnoreCase("filename")) {
                    filenameCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("multiframeID")) {
                    multiframeIDCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("filterID")) {
                    filterIDCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("extnum")) {
                    extNumCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("numaxes")) {
                    numaxesCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("axis1length")) {
                    axis1lengthCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("axis2length")) {
                    axis2lengthCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CTYPEX")) {
                    ctypeXCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CTYPEY")) {
                    ctypeYCol = i;
                }
                if       (md.getColumnName(i).equalsIgnoreCase("CRPIXX")) {
                    crpixXCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CRVALX")) {
                    crvalXCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CRPIXY")) {
                    crpixYCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CRVALY")) {
                    crvalYCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CD11")) {
                    cd11Col = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CD12")) {
                    cd12Col = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CD21")) {
                    cd21Col = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("CD22")) {
                    cd22Col = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("PROJP1")) {
                    projp1Col = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("PROJP3")) {
                    projp3Col = i;
                }
                if       (md.getColumnName(i).equalsIgnoreCase("XPIXSIZE")) {
                    xpixelsizeCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("YPIXSIZE")) {
                    ypixelsizeCol = i;
                }
                if (md.getColumnName(i).equalsIgnoreCase("objNum")) {
                    objNumCol = i;
                }       
                if (md.getColumnName(i).equalsIgnoreCase("userRA")) {
                    userRACol = i;
                }       
                if (md.getColumnName(i).equalsIgnoreCase("userDec")) {
                    userDecCol = i;
                }
            }
            
            
            frs = new FormatRS();
            frs.setRSMD(md);
            
            // Sized to the column count; setRS replaces it with whatever frs.setRS returns for
            // each shown row.
            RSArray = new String[md.getColumnCount()];
            
            isOK = true;
            
            return isOK;
            
        } catch (Exception e) {
            
            // The partially built state is not rolled back here.
            isOK = false;
            
        }
        
        return isOK;
        
    }
    
    /**
     * Single-object form: every row is treated as object 0.
     */
    public String[][] setRS(ResultSet rs, double userRA, double userDec, double userX, double userY) {
        return setRS(rs, userRA, userDec, userX, userY, 1);
    }
    
    /**
     * Returns noObj rows of 21 strings, one best cutout per object number. An object with no
     * qualifying image keeps a row of nulls.
     */
    public String[][] setRS(ResultSet rs, 
                            double userRA, 
                            double userDec, 
                            double userX, 
                            double userY,
                            int noObj) {
        
        int objNum = 0;
        
        // Only stored as fields; the loop below may replace the local userRA and userDec from each
        // row's columns.
        this.userRA = userRA;
        this.userDec = userDec;
        this.userX = userX;
        this.userY = userY;
        
        String bestFile = null;
        
        this.rs = rs;
        // Sizes are scaled by 60 before dividing by pixel size, and 3600 = 60², so this is in the
        // same squared units as area below. For example, 1 by 1 gives 3600.
        this.areaRequested = userX * userY * 3600.0;
        
        String filename = null;
        double xPixelSize = 0;
        double yPixelSize = 0;
        double nx = 0.0; 
        double ny = 0.0; 
        int lowx = 0;
        int highx = 0;
        int lowy = 0;
        int highy = 0;
        int extNum = 0;
        String multiframeID = null;
        String filterID = null;
        String filterName = null;
        String CD1_1 = null;
        String CD1_2 = null;
        String CD2_2 = null;
        String CD2_1 = null;
        String PROJP1 = null;
        String PROJP3 = null;
        String options = null;
        // strArray is reused for every matching row; bestArray holds independent copies of values
        // per object.
        String[][] bestArray = new String[noObj][21];
        String[] strArray = new String[21];
        
        double[] areaCovered = new double[noObj];
        double[] minDistance = new double[noObj];
        
        // The start value is larger than any squared pixel distance the check below expects, so
        // the first qualifying row always wins its distance test.
        for (int i=0; i<noObj; i++) {
            minDistance[i] = 2000000000;
        }
        
        int imflip = 0;
        int imrotFlag = 0;
        String RAString = null;
        String DecString = null;

        
        try {


             // A single WCS helper is reused; each row calls setFits on it before querying nx, ny
             // or pixel positions.
             FitsWcs newfw = new FitsWcs();
            
            // The header row is printed even if no row later matches.
            if (out != null) {
                out.println(tableStart);
            }
            
            
            while (rs.next()) {
                
                try {
                    // Per-row coordinates override the arguments when those columns exist. A read
                    // failure sets both to 999.0 for this and later rows.
                    if (userRACol > 0) {
                        userRA = rs.getDouble(userRACol); 
                    }
                    
                    if (userDecCol > 0) {
                        userDec = rs.getDouble(userDecCol); 
                    }
                } catch (SQLException se) {
                    userRA = 999.0;
                    userDec = 999.0;
                }
                
                RAString = ParseCoords.formatP(userRA, 7);
                DecString = ParseCoords.formatP(userDec, 6);
            
                // With several objects, the row's objNum column picks the slot. objNum must lie in
                // 0..noObj-1; otherwise the array access throws and the outer catch ends the loop
                // early.
                if (noObj == 1) {
                    objNum = 0;
                } else {
                    try {
                        objNum = rs.getInt(objNumCol);
                    } catch (SQLException se) {
                        objNum = 0;
                    }
                }
                
                // A new channel per row keeps one image's header cards from mixing with the next.
                FitsChan fc = new FitsChan();
                
                rc++;
                
                AstObject newao = null;
                
                fc.setCard(1);
                
                // filename, multiframeID and filterID have no fallback; a read failure here goes
                // to the outer catch.
                filename = rs.getString(filenameCol);
                multiframeID = rs.getString(multiframeIDCol);       
                filterID = rs.getString(filterIDCol);
                try {
                    // An unparsable or unknown filter ID gives the text "NULL"; filterName is not
                    // put into any output.
                    filterName = 
                        WSASchema.getFilterName(Integer.valueOf(filterID));
                } catch (Exception e) {
                    filterName = "NULL";
                }
                
                // Adjusts the stored extension number by the schema offset before it is reported
                // as extNo.
                extNum = rs.getInt(extNumCol);
                extNum = extNum - WSASchema.FITS_OFFSET;
                
                // Any failure reading or adding the axis count falls back to a two-axis card.
                try {
                    fc.putFits(new StringBuffer("NAXIS   = ").
                                   append(rs.getString(numaxesCol)).toString(), true);
                } catch (Exception e) {
                    fc.putFits("NAXIS   = 2", true);
                }

                fc.putFits(new StringBuffer("NAXIS1  = ").
                               append(rs.getString(axis1lengthCol)).toString(), true);
                fc.putFits(new StringBuffer("NAXIS2  = ").
                               append(rs.getString(axis2lengthCol)).toString(), true);
                fc.putFits(new StringBuffer("CTYPE1  = '").
                               append(rs.getString(ctypeXCol)).append("'").toString(), true);
                fc.putFits(new StringBuffer("CTYPE2  = '").
                               append(rs.getString(ctypeYCol)).append("'").toString(), true);
                fc.putFits(new StringBuffer("CRPIX1  = ").
                               append(rs.getString(crpixXCol)).toString(), true);
                fc.putFits(new StringBuffer("CRVAL1  = ").
                               append(rs.getString(crvalXCol)).toString(), true);
                fc.putFits(new StringBuffer("CRPIX2  = ").
                               append(rs.getString(crpixYCol)).toString(), true);
                fc.putFits(new StringBuffer("CRVAL2  = ").
                               append(rs.getString(crvalYCol)).toString(), true);
                // The raw CD and PROJP strings are kept because the matrix values are parsed again
                // below. The full card texts are returned in slots 10 to 15.
                String CD11P = rs.getString(cd11Col);
                CD1_1 = new StringBuffer("CD1_1   = ").
                    append(CD11P).
                    append(" / from database").toString();
                fc.putFits(CD1_1, true);
                String CD12P = rs.getString(cd12Col);
                CD1_2 = new StringBuffer("CD1_2   = ").
                    append(CD12P).
                    append(" / from database").toString();
                fc.putFits(CD1_2, true);
                String CD21P = rs.getString(cd21Col);
                CD2_1 = new StringBuffer("CD2_1   = ").
                    append(CD21P).
                    append(" / from database").toString();
                fc.putFits(CD2_1, true);
                String CD22P = rs.getString(cd22Col);
                CD2_2 = new StringBuffer("CD2_2   = ").
                    append(CD22P).
                    append(" / from database").toString();
                fc.putFits(CD2_2, true);
                String PROJP1P = rs.getString(projp1Col);
                PROJP1 = new StringBuffer("PROJP1  = ").
                    append(PROJP1P).
                    append(" / from database").toString();
                fc.putFits(PROJP1, true);
                String PROJP3P = rs.getString(projp3Col);
                PROJP3 = new StringBuffer("PROJP3  = ").
                    append(PROJP3P).
                    append(" / from database").toString();
                fc.putFits(PROJP3, true);
                
                // A null or non-numeric pixel size throws here and ends the whole loop through the
                // outer catch.
                xPixelSize = (new Double(rs.getString(xpixelsizeCol))).doubleValue(); 
                yPixelSize = (new Double(rs.getString(ypixelsizeCol))).doubleValue(); 
                
                // Fixed cards added to every header whatever the row holds.
                fc.putFits("PCOUNT  =                    0 / required keyword; must = 0                    ", true);
                fc.putFits("GCOUNT  =                    1 / required keyword; must = 1                    ", true);
                fc.putFits("CRUNIT1 = 'deg     '           / Unit of right ascension co-ordinates          ", true);
                fc.putFits("CRUNIT2 = 'deg     '           / Unit of declination co-ordinates              ", true);
                
                newao = newfw.setFits(fc);

                // Drops this row's channel; the next iteration builds a new one.
                fc = null; 
                
                nx = newfw.getNX();
                ny = newfw.getNY();
                
                // Pixel position of the target in this image; radec at the image centre is
                // computed but not read afterwards.
                double[] xypix = 
                    newfw.getXPixYPix(userRA, userDec);
                
                double[] radec = 
                    newfw.getRADec(nx/2.0, ny/2.0);
                
                // The target must lie strictly inside 0..nx and 0..ny; edge and outside positions
                // skip the row entirely, without counting it.
                if (xypix[0] > 0 & xypix[0] < nx & 
                    xypix[1] > 0 & xypix[1] < ny) {
                    
                    row++;
                    imflip = 0;
                    
                    double CD11D = (new Double(CD11P)).doubleValue();
                    double CD12D = (new Double(CD12P)).doubleValue();
                    double CD21D = (new Double(CD21P)).doubleValue();
                    double CD22D = (new Double(CD22P)).doubleValue();
                    
                    // The length of each CD matrix column gives degrees per pixel along that axis,
                    // used as the step size for the north and east probes.
                    double xinc = Math.sqrt(CD11D*CD11D + CD21D*CD21D);
                    double yinc = Math.sqrt(CD22D*CD22D + CD12D*CD12D);
                    
                    // pixel offsets of one step north and one step east give the image orientation
                    double[] xypixN = 
                        newfw.getXPixYPix(userRA, userDec+yinc);
                    
                    double[] xypixE = 
                        newfw.getXPixYPix(userRA+xinc, userDec);
                    
                    // Angles of the north and east directions in pixel space, in degrees from the
                    // +x axis, ranging over -180 to 180.
                    double paNorth = 
                        Math.atan2(xypixN[1]-xypix[1], (xypixN[0]-xypix[0]))*180.0/Math.PI;
                    double paEast = 
                        Math.atan2(xypixE[1]-xypix[1], (xypixE[0]-xypix[0]))*180.0/Math.PI;
                    
                    // Shifts both angles into -90 to 270. For example, -135 becomes 225, so nearby
                    // directions don't straddle the wrap.
                    if (paNorth < -90.0) paNorth += 360.0;
                    if (paEast < -90.0) paEast += 360.0;
                    
                    double imrot = 0.0;
                    
                    // After the shift above, paNorth is never below -90, so imrot is always
                    // paNorth - 90. For example, north along +y gives 90, so imrot is 0.
                    if (paNorth < -90.0) {
                        imrot = 270.0 + paNorth;
                    } else {
                        imrot = paNorth - 90.0;
                    }
                    
                    // Wraps imrot into 0 to 360.
                    if (imrot < 0) imrot = imrot + 360.0;
                    if (imrot >= 360.0) imrot = imrot - 360.0;
                    
                    // Flip is set when east lies about 90 degrees clockwise from north in pixel
                    // space. For example, north 90 and east 0 give -90, so imflip is 1; north 90
                    // and east 180 give +90, so it stays 0.
                    if (paEast - paNorth < -80 && paEast - paNorth > -100) {
                        imflip = 1;
                    }
                    if (paEast - paNorth < 280 && paEast - paNorth > 260) {
                        imflip = 1;
                    }
                    if (paNorth - paEast > 80 && paNorth - paEast < 100) {
                        imflip = 1;
                    }
                    
                    // Rounds to quarter turns. For example, imrot 100 gives 1.11, which rounds to
                    // 1. 350 rounds to 4, which becomes 0 on the next line.
                    imrotFlag = Math.round ((float)imrot/90.0F);
                    
                    if (imrotFlag >= 4) imrotFlag = imrotFlag - 4;
                    
                    double sizeX = userX;
                    double sizeY = userY;
                    
                    // For odd quarter turns, the requested width and height lie along the other
                    // pixel axes, so they are swapped.
                    if (imrotFlag == 1 || imrotFlag == 3) {
                        sizeX = userY;
                        sizeY = userX;
                    }
                    
                    // Half the size in pixels, plus one pixel of margin each side, clipped to
                    // 1..nx. For example, x=1000.4, size 1 and pixel size 0.4 give a half-width of
                    // 75, so lowx=ceil(924.4)=925 and highx=floor(1076.4)=1076.
                    lowx = (int)Math.ceil(Math.max(1.0,  
                                                   xypix[0]-sizeX*60.0/(2.0*xPixelSize)-1.0 
                                                  ) 
                                         );
                    highx = (int)Math.floor(Math.min(nx, 
                                                   xypix[0]+sizeX*60.0/(2.0*xPixelSize)+1.0 
                                                   )
                                         );
                    lowy = (int)Math.ceil(Math.max(1.0,  
                                                   xypix[1]-sizeY*60.0/(2.0*yPixelSize)-1.0 
                                                   ) 
                                          ); 
                    highy = (int)Math.floor(Math.min(ny, 
                                                   xypix[1]+sizeY*60.0/(2.0*yPixelSize)+1.0 
                                                   )
                                          );
                    
                    // Filled only when something will use it: the HTML link or the map.
                    if (out != null || doMap) {
                        // Keeps the text after the first colon. With no colon, indexOf gives -1,
                        // so the whole name is kept.
                        strArray[0] = 
                            filename.substring(filename.indexOf(":")+1, filename.length()).
                            trim().toString();
                        strArray[1] = multiframeID;
                        strArray[2] = filterID;
                        strArray[3] = String.valueOf(extNum);
                        strArray[4] = String.valueOf(lowx);
                        strArray[5] = String.valueOf(highx);
                        strArray[6] = String.valueOf(lowy);
                        strArray[7] = String.valueOf(highy);
                        // Target position inside the cutout, counting from 1. In the example
                        // above, 1000.4-925+1 gives 76.4.
                        strArray[8] = ParseCoords.formatP((xypix[0]-lowx+1.0), 1);
                        strArray[9] = ParseCoords.formatP((xypix[1]-lowy+1.0), 1);
                        strArray[10] = CD1_1;
                        strArray[11] = CD1_2;
                        strArray[12] = CD2_1;
                        strArray[13] = CD2_2;
                        strArray[14] = PROJP1;
                        strArray[15] = PROJP3;
                        strArray[16] = String.valueOf(imrotFlag);
                        strArray[17] = String.valueOf(imflip);
                        // Row-unique tag, e.g. "abc_3" for uniqueID "abc" on the third matching
                        // row.
                        strArray[18] = new StringBuffer(String.valueOf(uniqueID)).
                            append("_").append(row).toString();
                        strArray[19] = RAString;
                        strArray[20] = DecString;
                    }
                    
                    if (out != null) {
                        
                        // Alternating row colours by the count of matching rows.
                        if (row%2==0) {
                            out.println("<tr bgcolor=#DDDDDD>");
                        } else {
                            out.println("<tr bgcolor=#FFDDDD>");
                        }
                        
                        // cgiURL is printed as is before the query string, so it must already end
                        // where parameters can follow.
                        out.println(new StringBuffer ("<td><a href=\"").
                            append(cgiURL).
                            append(getQueryString(strArray)).
                            append("\" target=show>show</a>").
                            append("</td>").toString());
                        
                        // The formatter reads the current result-set row, which has not moved
                        // since the columns above were read.
                        RSArray = frs.setRS(rs);
                        
                        for (int j=0; j<RSArray.length; j++) {
                            if (showCol[j]) {
                                out.println(new StringBuffer("<td nowrap>").
                                    append(RSArray[j].trim()).
                                    append("</td>").toString());
                            }
                        }
                    }
                    
                    if (doMap) {
                        // A clone is stored because strArray is overwritten by the next matching
                        // row.
                        map.put(String.valueOf(row), strArray.clone());
                    }
                    
                    // Cutout area in pixel-size units. The +1 margins above can make it slightly
                    // exceed areaRequested.
                    area = (highx-lowx)*(highy-lowy)*xPixelSize*yPixelSize;
                    // Squared pixel distance from the target to the image centre; smaller means
                    // the target sits nearer the middle.
                    distance = (xypix[0]-nx/2.0)*(xypix[0]-nx/2.0) + 
                               (xypix[1]-ny/2.0)*(xypix[1]-ny/2.0);
                    
                    // An image qualifies if it covers more than the best so far, or at least the
                    // requested area. areaCovered is updated even when the distance test below
                    // fails. For a 3600 request: A (3600, distance 100) is kept, then B (3600,
                    // distance 50) replaces it. C (2000, distance 10) is then skipped as smaller
                    // than 3600.
                    if (area > areaCovered[objNum] ||   
                        area >= areaRequested) {
                        
                        areaCovered[objNum] = area;
                        
                        if (distance < minDistance[objNum]) {
                        
                            minDistance[objNum] = distance;
                            
                            // Values are copied field by field so later rows cannot alter the
                            // stored best entry.
                            bestArray[objNum][0] = 
                                filename.substring(filename.indexOf(":")+1, filename.length()).
                                trim().toString();
                            bestArray[objNum][1] = multiframeID;
                            bestArray[objNum][2] = filterID;
                            bestArray[objNum][3] = String.valueOf(extNum);
                            bestArray[objNum][4] = String.valueOf(lowx);
                            bestArray[objNum][5] = String.valueOf(highx);
                            bestArray[objNum][6] = String.valueOf(lowy);
                            bestArray[objNum][7] = String.valueOf(highy);
                            bestArray[objNum][8] = ParseCoords.formatP((xypix[0]-lowx+1.0), 1);
                            bestArray[objNum][9] = ParseCoords.formatP((xypix[1]-lowy+1.0), 1);
                            bestArray[objNum][10] = CD1_1;
                            bestArray[objNum][11] = CD1_2;
                            bestArray[objNum][12] = CD2_1;
                            bestArray[objNum][13] = CD2_2;
                            bestArray[objNum][14] = PROJP1;
                            bestArray[objNum][15] = PROJP3;
                            bestArray[objNum][16] = String.valueOf(imrotFlag);
                            bestArray[objNum][17] = String.valueOf(imflip);
                            bestArray[objNum][18] = new StringBuffer(String.valueOf(uniqueID)).
                                append("_").append(row).toString();
                            bestArray[objNum][19] = RAString;
                            bestArray[objNum][20] = DecString;
                            
                        }
                    }
                    
                }
                
            }
            
            // Skipped when an exception ends the loop, so the table is then left open.
            if (out != null) {
                out.println("</table>");
                out.flush();
            }
            
            return bestArray;
            
        } catch (Exception e) {
            
            // Any failure inside the loop is only printed to standard output, and whatever
            // bestArray holds so far is returned.
            System.out.println(new StringBuffer("AAA").append(e).toString());
            
            
        }
        
        return bestArray;
        
    }
    

    /**
     * Number of rows whose image contained the target in the last setRS call(s); it accumulates
     * across calls.
     */
    public int getNoRows() {
        return row;
    }
    
    /**
     * Filled only when doMap was set before setRS; returns the live map, not a copy.
     */
    public Map getResMap() {
        return map;
    }
}

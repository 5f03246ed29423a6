/*
 * Reads a world coordinate system from FITS header cards into a Starlink AST object and uses it to
 * map between pixel and sky positions. One of the setFits methods must run first. Each stores the
 * AST object and the image size from NAXIS1 and NAXIS2 in fields that the other methods read. On
 * any failure they leave a null object and a zero size, and the conversion methods then return
 * zeros.
 */
package net.torlavio;

import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.ImageHDU;
import nom.tam.util.Cursor;

import uk.ac.starlink.ast.AstObject;
import uk.ac.starlink.ast.FitsChan;
import uk.ac.starlink.ast.FrameSet;

public class FitsWcs {
	
	String FitsFile;
	double raDeg; 
    double decDeg;
    AstObject ao;
    int ext;
    double nx=0.,ny=0.;
    HeaderCard hc;
    FitsChan fc;
	
	public AstObject setFits(FitsChan fchan){
        
        ao = null;
			
		try{
			
			fc = fchan;
			
			// clear("Card") rewinds to the first card, so each findFits search and the final read
			// start from the top of the header.
			fc.clear("Card");
			hc = new HeaderCard(fc.findFits("NAXIS1", true));
			// NAXIS1 and NAXIS2 give the image width and height in pixels, which runGetXYSize uses
			// to find the centre.
			nx = Double.valueOf( hc.getValue() );
			fc.clear("Card");
			hc = new HeaderCard(fc.findFits("NAXIS2", true));
			ny = Double.valueOf( hc.getValue() );
			fc.clear("Card");
			
			ao = fc.read();
			
		}catch( Exception e){
			ao = null;
			nx = 0.;
			ny = 0.;
		}
			// The field is dropped; the caller keeps its own channel.
			fc = null;
		return ao;
	}
	
	public AstObject setFits( String filepath, int extnum ){
        
        ao = null;
        System.out.println("taree");
        
		FitsFile = filepath;
		ext = extnum;
		
        String cards = "";
        
		try{
			Fits f = new Fits(FitsFile);
			ImageHDU h;
			try {
				// The stream is closed once the HDU is read; a non-image extension fails the cast
				// and lands in the catch, giving a zero size and a null result.
				h = (ImageHDU) f.getHDU(ext);
			} finally {
				f.getStream().close();
			}
			Header head = h.getHeader();
			System.out.println(head.getIntValue("NAXIS1"));
			int noc = head.getNumberOfCards();
			System.out.println(noc);
			FitsChan fc = new FitsChan();
    		Cursor c = head.iterator();
    		// Copies every header card into a new channel for AST to parse.
    		while (c.hasNext()) {
    		    HeaderCard card = (HeaderCard)c.next();
    		    fc.putFits(card.toString(), true);
    		    cards = cards.concat(card.toString());
    		}
			
			fc.clear("Card");
			HeaderCard hc = new HeaderCard(fc.findFits("NAXIS1", true));
			nx = Double.valueOf( hc.getValue() );
			fc.clear("Card");
			hc = new HeaderCard(fc.findFits("NAXIS2", true));
			ny = Double.valueOf( hc.getValue() );
			fc.clear("Card");
			
			ao = fc.read();
			
		}catch( Exception e){
			ao = null;
			nx = 0.;
			ny = 0.;
		}
		
		return ao;
	}
	
	public double getNX() {
		return nx;
	}
	
	public double getNY() {
		return ny;
	}
	
	/**
	 * Uses the rounded image centre: nx of 101 gives round(50.5) = 51, and nx of 2048 gives 1024.
	 */
	public double[] runGetXYSize(){
		return getXYSize( Math.round(nx/2.), Math.round(ny/2.) );
	}
	
	public double[] runGetXYSize(double xCen, double yCen){
		return getXYSize( xCen, yCen );
	}
	
	/**
	 * Returns zeros unless setFits found a positive size; the values are in the current frame's
	 * distance units.
	 */
	public double[] getXYSize(double centreX, double centreY){
        
        // Calculate the sky size of one pixel at the given position...
		double xSize = 0.;
		double ySize = 0.;
		double size[] = {0., 0.};
        
        double xPixCorners[], yPixCorners[], xSkyCorner[], ySkyCorner[], skyCorner0[],
            skyCorner1[], skyCorner2[], skyCorner3[];
        
        double result[][];
		
        try{
		if( nx > 0. & ny > 0. ){
		// Pixel co-ordinates of the corners of a one-pixel square at the given position
            xPixCorners = new double[4];
            yPixCorners = new double[4];
            xPixCorners[0] = centreX;
            yPixCorners[0] = centreY;
            xPixCorners[1] = centreX;
            yPixCorners[1] = 1.+centreY;
            xPixCorners[2] = 1.+centreX;
            yPixCorners[2] = centreY;
            xPixCorners[3] = 1.+centreX;
            yPixCorners[3] = 1.+centreY;
            
		// Convert to sky co-ordinates
            FrameSet wcsmap = (FrameSet)ao;
            
            // Forward transform (pixel to sky) of the four corners, passed as parallel x and y
            // arrays.
            result = wcsmap.tran2(4, xPixCorners, yPixCorners, true);
            
            xSkyCorner = result[0];
            ySkyCorner = result[1];
            skyCorner0 = new double[] {xSkyCorner[0], ySkyCorner[0]};
            skyCorner1 = new double[] {xSkyCorner[1], ySkyCorner[1]};
            skyCorner2 = new double[] {xSkyCorner[2], ySkyCorner[2]};
            skyCorner3 = new double[] {xSkyCorner[3], ySkyCorner[3]};
                        
		// Calculate x and y ranges. Why does this work on only 3 vertices?
            size[0] = wcsmap.getFrame(FrameSet.AST__CURRENT).distance(skyCorner0, skyCorner2);
            size[1] = wcsmap.getFrame(FrameSet.AST__CURRENT).distance(skyCorner0, skyCorner1);
            
		}} catch( Exception e ){
			size[0]=0.;
			size[1]=0.;
		}
		
		return size;
	}
	
	/**
	 * Input is in degrees and converted to radians (90 becomes PI/2), then mapped through the
	 * inverse transform to pixel x and y.
	 */
	public double[] getXPixYPix( double ra, double dec  ){
		
		double RAin[];
		double Decin[];
		double XYout[][];
		double xypix[] = { 0., 0. };
		try{
			FrameSet wcs = (FrameSet)ao;
                        
            RAin = new double[] {ra*Math.PI/180.};
            Decin = new double[] {dec*Math.PI/180.};
            
			XYout = wcs.tran2(1, RAin, Decin, false);
			
            xypix[0]=XYout[0][0];
            xypix[1]=XYout[1][0];
            
		}catch(Exception e){
			xypix[0]=0.;
			xypix[1]=0.;
		}
		
		return xypix;
	}
	
	/**
	 * Maps one pixel through the forward transform and returns the sky values as tran2 gives them,
	 * without converting to degrees.
	 */
	public double[] getRADec( double xPix, double yPix ){		
		double longLat[] = {0., 0.};
		try{
			FrameSet wcs = (FrameSet)ao;
			
			double Xin[] = new double[] {xPix};
			double Yin[] = new double[] {yPix};
			
			double result[][] = wcs.tran2(1, Xin, Yin, true);
			
			longLat[0] = result[0][0];
			longLat[1] = result[1][0];
			
		}catch(Exception e){
			longLat[0] = 0.;
			longLat[1] = 0.;
		}
		
		return longLat;
		
	}

}

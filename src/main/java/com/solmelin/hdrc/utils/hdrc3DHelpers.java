package com.solmelin.hdrc.utils;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.utils.interpolation.hdrcInterpolation;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.PLANEEQF;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.POINTVISIBLEINFO;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.SIZE;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VERTEX3D;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.util.Vector;

public class hdrc3DHelpers implements hdrcDefines
{
	/**
	 * Converts a point's 3D volume coordinates to its 2D projection plane
	 * coordinates, using the parallel projection.
	 */
	public static VECTOR3D volume2ProjectionPlane(	double xVol, 
													double yVol,
													double zVol,
													float zoomFactor,
													double zSpacing,
													MATRIX44D transform,
													SIZE imgSize )
	{
		// Always parallel; use the flags overload for perspective.
		return volume2ProjectionPlaneParallel(xVol, yVol, zVol, zoomFactor, zSpacing, transform, imgSize);		
	}
	

	/**
	 * This method calls either the parallel or perspective conversion
	 * methods, depending on the given flags.
	 */
	public static VECTOR3D volume2ProjectionPlane(	int flags,
													double xVol, 
													double yVol,
													double zVol,
													float zoomFactor,
													double zSpacing,
													MATRIX44D transform,
													SIZE imgSize,
													double convertedViewAngle)
	{
		// any of these flag bits selects the perspective projection
		if((flags & (RT_PERSPECTIVE | RT_THICK_MIP_PERSPECTIVE | RT_THICK_MINIP_PERSPECTIVE)) == 0)
			return volume2ProjectionPlaneParallel(xVol, yVol, zVol, zoomFactor, zSpacing, transform, imgSize);		
		else
			return volume2ProjectionPlanePerspective(xVol, yVol, zVol, transform, imgSize, convertedViewAngle);
	}	
	
	/**
	 * Converts a points' 3D volume coordinates to it's 2D
	 * projection plane coordinates, using the parallel projection
	 * algorithm.
	 * 
	 * Output is relative to upper left corner, so we must add
	 * half the of the image width and height to all of our output
	 * points
	 */
	public static VECTOR3D volume2ProjectionPlaneParallel(		double xVol, 
																double yVol,
																double zVol,
																float zoomFactor,
																double zSpacing,
																MATRIX44D transform,
																SIZE imgSize )
	{
		VECTOR3D retPoint = new VECTOR3D();
		
		// Get the Rotation matrix and offset vector (origin) of
		// the Projection Plane.  We are just converting volume
		// coordinates to projection plane 2D coordinates so we
		// really don't need any spacing information
		VECTOR3D	vecBiasVolumeX = transform.getXVector();
		VECTOR3D	vecBiasVolumeY = transform.getYVector();
		VECTOR3D	vecBiasVolumeZ = transform.getZVector();
		// Pixels per unit. Example: zoom 2 at spacing 0.5 gives 4.
		float s = (float)(zoomFactor / zSpacing);
		
		// make sure the Vectors describing our rotation are
		// normalized
		vecBiasVolumeX.normalize();
		vecBiasVolumeY.normalize();
		vecBiasVolumeZ.normalize();
		
		// Subtracting the translation column makes coordinates relative to the plane origin.
		double Xs = xVol - transform.m14;
		double Ys = yVol - transform.m24;
		double Zs = zVol - transform.m34;
		
		retPoint.x = s*( (Xs*vecBiasVolumeX.x)+(Ys*vecBiasVolumeX.y)+(Zs*vecBiasVolumeX.z) );
		retPoint.y = s*( (Xs*vecBiasVolumeY.x)+(Ys*vecBiasVolumeY.y)+(Zs*vecBiasVolumeY.z) );
		// Depth keeps the same scale; doPerspective reads it.
		retPoint.z = s*( (Xs*vecBiasVolumeZ.x)+(Ys*vecBiasVolumeZ.y)+(Zs*vecBiasVolumeZ.z) );
		
		// put the coordinates in terms of the upper left corner
		retPoint.x += (imgSize.cx>>1);
		// Integer halving: a width of 511 puts the centre at 255.
		retPoint.y += (imgSize.cy>>1);
		
		return retPoint;
	}
	
	
	
	/**
	 * This method returns the converted view angle that should be used
	 * by volume2ProjectionPlane in perspective projection mode. It is
	 * primarily here to avoid repetition by performing this calculation once.
	 * @param imgSize
	 * @param viewAngle
	 * @return
	 */
	public static double getConvertedViewAngle( SIZE imgSize, double viewAngle )
	{
		 // viewAngle is in degrees; dividing by 360 gives half the angle in radians. The tan and
		 // atan cancel, leaving (cx/2)/tan(viewAngle/2). Example: cx = 512 and viewAngle = 60 give
		 // 256/0.57735, about 443.4.
		 return (0.5/(Math.tan(Math.atan(256.0/((imgSize.cx)/2.0)*Math.tan((viewAngle*Math.PI)/360.0)))))*512.0;
	}
	
	/**
	 * Converts a point's 3D volume coordinates to its 2D projection plane
	 * coordinates, using the perspective projection.
	 * @param xVol
	 * @param yVol
	 * @param zVol
	 * @param transform
	 * @param imgSize
	 * @param convertedViewAngle
	 * @return
	 */
	public static VECTOR3D volume2ProjectionPlanePerspective(	double xVol, 
																double yVol,
																double zVol,
																MATRIX44D transform,
																SIZE imgSize,
																double convertedViewAngle )
	{
		VECTOR3D retPoint = new VECTOR3D();
		
		
		VECTOR3D	vecBiasVolumeOffset = transform.getOffsetVector();
		VECTOR3D	vecBiasVolumeX = transform.getXVector();
		VECTOR3D	vecBiasVolumeY = transform.getYVector();
		VECTOR3D	vecBiasVolumeZ = transform.getZVector();
		
		vecBiasVolumeX.normalize();
		vecBiasVolumeY.normalize();
		vecBiasVolumeZ.normalize();
		
		double Xs = xVol - vecBiasVolumeOffset.x;
		double Ys = yVol - vecBiasVolumeOffset.y;
		double Zs = zVol - vecBiasVolumeOffset.z;
		
		double Xp = (Xs*vecBiasVolumeX.x+Ys*vecBiasVolumeX.y+Zs*vecBiasVolumeX.z)/vecBiasVolumeX.length();
		double Yp = (Xs*vecBiasVolumeY.x+Ys*vecBiasVolumeY.y+Zs*vecBiasVolumeY.z)/vecBiasVolumeY.length();
		double Zp = (Xs*vecBiasVolumeZ.x+Ys*vecBiasVolumeZ.y+Zs*vecBiasVolumeZ.z)/vecBiasVolumeZ.length();
		
		// small offset avoids a division by zero on the projection plane
		double scale = convertedViewAngle/(Zp+6.137591084537e-10);
	
		retPoint.x = scale*Xp;
		retPoint.y = scale*Yp;
		retPoint.z = scale*Zp;
	
		retPoint.x += (imgSize.cx>>1);
		retPoint.y += (imgSize.cy>>1);
		
		return retPoint;
	}
	
	
	/**
	 * Converts a render image coordinate to a point in 3D space
	 * using the transformation matrix, image size, zoom, and 3d spacing.
	 * This 3D point is an orthogonal projection to the render image.
	 * @param xImg		x image coordinate
	 * @param yImg		y image coordinate
	 * @param transform	actual transform matrix (NOT the transform matrix for 3D coordinates for the cube)
	 * @param imgSize	current image size
	 * @param zoomFactor
	 * @param vdp		volume data parameters (x spacing is used)*/
	public static VECTOR3D renderImageLoc2VolumeCoordinates(	int xImg, 
																int yImg,
																MATRIX44D transform,
																SIZE imgSize, 
																float zoomFactor,
																VOLUME_DATA_PARAMS vdp )
	{
		// We get a point in 3D space using the transformation matrix (should be the actual
		// transformation matrix, not the matrix adjusted to signle axis movement as provided for 3D)
		// the x and y coordinate are translated using then image size, and then multiplied by the
		// zoom factor to get the zoom image spacing in 3D, then the result is added to the
		// transformation offset coordinate
		
		VECTOR3D xVect = transform.getXVector();
		VECTOR3D yVect = transform.getYVector();
		xVect.normalize();
		yVect.normalize();
		VECTOR3D orig = transform.getOffsetVector();
		
		double x = xImg;
		double y = yImg;
		
		
		// the image size stores the image size on screen
		x = x - (imgSize.cx / 2.0);
		y = y - (imgSize.cy / 2.0);
		
		// x spacing is used for both image axes.
		double pixelsPerMilimeter = getPixelsPerMillimeter(vdp.Spacing.x, zoomFactor);
		
		x /= pixelsPerMilimeter;
		y /= pixelsPerMilimeter;
		
		// The result stays in the plane through the transform offset.
		return orig.add(xVect.scale(x)).add(yVect.scale(y));
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Constants for redering the 3D letters in the orientation models
	/**
	 * Constant to draw the letter "A"
	 */
	private static double [][][] LETTER_A =
	{
		{	// outside of letter "A"
			{18, 81},
			{38, 14},
			{51, 14},
			{72, 81},
			{57, 81},
			{44, 33},
			{31, 81}
		},
		{	// cutout of letter "A"
			{35, 44},
			{53, 44},
			{57, 61},
			{30, 61}
		}
	};
	
	/**
	 * Constant to draw the letter "P"
	 */
	private static double [][][] LETTER_P =
	{
		{	// outter of letter "P"
			{24, 8},
			{58, 8},
			{66, 17},
			{66, 38},
			{59, 45},
			{24, 45},
			{24, 36},
			{48, 36},
			{54, 32},
			{54, 22},
			{48, 17},
			{24, 17},
		},
		{
			{16,  8},
			{29,  8},
			{29, 89},
			{16, 88},
		}
	};
	
	/**
	 * Constant to draw the letter "L"
	 */
	private static double [][][] LETTER_L =
	{
		{
			{12, 10},
			{30, 10},
			{30, 76},
			{78, 76},
			{78, 91},
			{10, 90},
		}
	};
	
	/**
	 * Constant to draw the letter "R"
	 */
	private static double [][][] LETTER_R =
	{
		{
			{24,  8},
			{58,  8},
			{66, 17},
			{66, 48},
			{59, 55},
			{51, 55},
			{59, 89},
			{47, 89},
			{39, 55},
			{24, 55},
			{24, 46},
			{48, 46},
			{54, 42},
			{54, 22},
			{48, 17},
			{24, 17},			
		},
		{
			{16,  8},
			{29,  8},
			{29, 89},
			{16, 89},
			
		},
	};
	
	/**
	 * Constant to draw the letter "S"
	 */
	private static double [][][] LETTER_S =
	{
		{
			{75,  4},
			{75, 19},
			{31, 19},
			{21, 32},
			{29, 43},
			{62, 43},
			{75, 55},
			{75, 77},
			{63, 90},
			{ 6, 90},
			{ 6, 76},
			{52, 76},
			{61, 67},
			{52, 57},
			{20, 57},
			{ 6, 45},
			{ 6, 21},
			{23,  4},
		},
	};
	
	/**
	 * Constant to draw the letter "I"
	 */
	private static double [][][] LETTER_I =
	{
		{
			{33, 8},
			{48, 8},
			{48, 89},
			{33, 89},
		},
	};
	
	// Constants for mapping polygon points to a cube face
	public static final int X_POS = 0;		// face viewed from positive x-axis (right-hand face)
	/**
	 * These values 0..5 index BIAS_NAMES_MEDICAL and the getVolumeBoxPlanes result, so their order
	 * must stay.
	 */
	public static final int X_NEG = 1;		// face viewed from negatice x-axis ( left-hand face)
	public static final int Y_POS = 2;		// face viewed from positive y-axis (top-face)
	public static final int Y_NEG = 3;		// face viewed from negative y-axis (bottom face)
	public static final int Z_POS = 4;		// face viewed from positive z-axis (front face)
	public static final int Z_NEG = 5;		// face viewed from negative z-axis (back  face, opposite the Z_POS face)
	
	/**
	 * Function to convert a 2d defined shape into 3d space
	 * @param pIn		the given polygon points
	 * @param nPlane1	axis index (0-2) to map the x values to
	 * @param nPlane2	axis index (0-2) to map the y values to
	 * @param fXZoom	amount to zoom the x values
	 * @param fYZoom	amount to zoom the y values
	 * @param fZLoc		location of the other plane
	 * @return			the mapped 3D polygon points*/
	private static double[][][] mapPolygonToCubeFace(	double[][][] pIn, 
														int nPlane1, 
														int nPlane2,
														double fXZoom,
														double fYZoom,
														double fZLoc )
	{

		double [][][] pOut = new double[pIn.length][][]; 
		for( int i = 0; i < pIn.length; ++i )
		{
			pOut[i] = new double[pIn[i].length][];
			for(int n = 0; n < pIn[i].length; ++n )
			{
				pOut[i][n] = new double[3];
				// All three axes are set first, then two are overwritten. The remaining axis keeps
				// fZLoc, which places the glyph on that face. nPlane1 and nPlane2 must differ, or
				// the x value is lost.
				pOut[i][n][0] = fZLoc;
				pOut[i][n][1] = fZLoc;
				pOut[i][n][2] = fZLoc;
				
				// The glyph is recentred on (40, 50) and scaled; a negative zoom mirrors it.
				// Example: with size 35, zoom 0.7, the point (18, 81) maps to -15.4 and 21.7.
				pOut[i][n][nPlane1] = (pIn[i][n][0] - 40.0)*fXZoom;
				pOut[i][n][nPlane2] = (pIn[i][n][1] - 50.0)*fYZoom;
			}
		}

		return pOut;
	}
	

	/**
	 * Function to draw the polygons of a letter
	 * @param g
	 * @param lpPolygon
	 * @param zScale
	 * @param transform
	 * @param vpSize
	 * @param fill
	 * @param xOffset
	 * @param yOffset*/
	private static void drawPolygon(	Graphics g, 
										double[][][] lpPolygon,
										float zScale,
										MATRIX44D transform,
										SIZE vpSize,
										boolean fill,
										int xOffset,
										int yOffset )
	{
		VECTOR3D p;
		for( int i = 0; i < lpPolygon.length; ++i )
		{
			int[] xPoly = new int[lpPolygon[i].length];
			int[] yPoly = new int[lpPolygon[i].length];
			
			for( int n = 0; n < lpPolygon[i].length; ++n )
			{
				p = volume2ProjectionPlane(	lpPolygon[i][n][0], 
											lpPolygon[i][n][1],
											lpPolygon[i][n][2],
											zScale, 
											1.0,		// use 1.0 for z-scale
											transform,
											vpSize );
				
				// build a single polygonal face
				doPerspective(p, vpSize);
				// The offsets are added after doPerspective, so perspective scales about the
				// viewport centre rather than about the drawing position.
				xPoly[n] = (int)(p.x+xOffset);
				yPoly[n] = (int)(p.y+yOffset);
			}
			
			// draw the polygon
			if(fill)
				g.fillPolygon(xPoly, yPoly, lpPolygon[i].length);
			else
				g.drawPolygon(xPoly, yPoly, lpPolygon[i].length);
		}
	}
	
	
	/**
	 * Function to draw a suqare face
	 * @param g
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param p4*/
	private static void drawQuad(	Graphics g,
									VECTOR3D p1, 
									VECTOR3D p2,
									VECTOR3D p3,
									VECTOR3D p4,
									boolean fill,
									double xOffset,
									double yOffset )
	{
		int[] xPoly = new int[4];
		int[] yPoly = new int[4];
		
		// build a single polygonal face
		xPoly[0] = (int)(p1.x+xOffset);
		yPoly[0] = (int)(p1.y+yOffset);
		
		xPoly[1] = (int)(p2.x+xOffset);
		yPoly[1] = (int)(p2.y+yOffset);
		
		// The corners are drawn in the order p1, p2, p4, p3, so the callers' pairs (p1,p2) and
		// (p3,p4) form a closed loop that does not cross itself. The (int) casts truncate toward
		// zero.
		xPoly[2] = (int)(p4.x+xOffset);
		yPoly[2] = (int)(p4.y+yOffset);
		
		xPoly[3] = (int)(p3.x+xOffset);
		yPoly[3] = (int)(p3.y+yOffset);
		
		// draw the quad
		if(fill)
			g.fillPolygon(xPoly, yPoly, xPoly.length);
		else
			g.drawPolygon(xPoly, yPoly, xPoly.length);
	}
	
	
	/**
	 * drawOrientationCube
	 * @param g
	 * @param colorLines
	 * @param colorFaces
	 * @param xPos
	 * @param yPos
	 * @param cx
	 * @param cy
	 * @param rp*/
	public static void drawOrientationCube(	Graphics g, 
											Color colorLines,
											Color colorFaces,
											int xPos, 
											int yPos, 
											int cx, 
											int cy, 
											RENDER_PARAMS rp )
	{
		RENDER_PARAMS modelRP;
		SIZE modelSz;
		double size;
		
		modelSz = new SIZE();
        modelSz.cx = cx;
        modelSz.cy = cy;
        
        // The clone lets the translation be zeroed without changing the caller's rp.
        modelRP = rp.ourClone();

        // Recenter the model at the origin.
        modelRP.Transform.m14 = 0;
        modelRP.Transform.m24 = 0;
        modelRP.Transform.m34 = 0;
        
        // Half edge of the model cube. Example: cx = 100 gives 35, so the cube spans 70 pixels
        // before rotation and perspective.
        size = cx * 0.35;
        
        VECTOR3D vecFLL = hdrc3DHelpers.volume2ProjectionPlane(-size, -size,  size,
        								1.0f, 1.0, modelRP.Transform, modelSz );
        VECTOR3D vecFLR = hdrc3DHelpers.volume2ProjectionPlane( size, -size,  size,
				        				1.0f, 1.0, modelRP.Transform, modelSz );
        VECTOR3D vecFUL = hdrc3DHelpers.volume2ProjectionPlane(-size,  size,  size,
				        				1.0f, 1.0, modelRP.Transform, modelSz );
        VECTOR3D vecFUR = hdrc3DHelpers.volume2ProjectionPlane( size,  size,  size,
				        				1.0f, 1.0, modelRP.Transform, modelSz );
        VECTOR3D vecBackLR = hdrc3DHelpers.volume2ProjectionPlane(-size, -size, -size,
				        				1.0f, 1.0, modelRP.Transform, modelSz );
        VECTOR3D vecBackLL = hdrc3DHelpers.volume2ProjectionPlane( size, -size, -size, 
				        				1.0f, 1.0, modelRP.Transform, modelSz );
        VECTOR3D vecBackUL = hdrc3DHelpers.volume2ProjectionPlane(-size,  size, -size,
				        				1.0f, 1.0, modelRP.Transform, modelSz );
        VECTOR3D vecBackUR = hdrc3DHelpers.volume2ProjectionPlane( size,  size, -size,
				        				1.0f, 1.0, modelRP.Transform, modelSz );
        
        // add perspective to the rendering, so each point of our cube will "shrink"
        // with its depth
        
        doPerspective(vecFLL, modelSz);
        doPerspective(vecFLR, modelSz);
        doPerspective(vecFUL, modelSz);
        doPerspective(vecFUR, modelSz);
        
        doPerspective(vecBackLR, modelSz);
        doPerspective(vecBackLL, modelSz);
        doPerspective(vecBackUL, modelSz);
        doPerspective(vecBackUR, modelSz);
        
		// rp and modelRP differ only in translation, so this third rotation column is the same for
		// both.
		VECTOR3D vecContribution = new VECTOR3D();
		
        vecContribution.x = rp.Transform.m13;
        vecContribution.y = rp.Transform.m23;
        vecContribution.z = rp.Transform.m33;
        
        // A face is drawn only when its component exceeds 0.2 in magnitude, which skips faces seen
        // nearly edge on. At most one face per axis is drawn: the y face first, then x, then z.
        // Later faces paint over earlier ones.
        double THRESHOLD = 0.2;
        
        if( vecContribution.y > THRESHOLD)
        {
            // A
            g.setColor(colorFaces);
            // The fill comes before the outline so the outline stays visible. The letter is drawn
            // last so it lies on top of the face.
            drawQuad(g,vecFLL, vecFLR, vecBackLR, vecBackLL, true, xPos, yPos);

            g.setColor(colorLines);
            drawQuad(g,vecFLL, vecFLR, vecBackLR, vecBackLL, false, xPos, yPos);

            
            // The axis that is not mapped keeps -size, which is the same y = -size face as the
            // quad drawn above.
            drawPolygon(g, 
            			mapPolygonToCubeFace( LETTER_A, 0, 2, (size/50.0), (-size/50.0), -size ),
            			1.0f, modelRP.Transform, modelSz, true, xPos, yPos );
        }
        else if( vecContribution.y < -THRESHOLD)
        {
            // P
            g.setColor(colorFaces);
            drawQuad(g,vecFUL, vecFUR, vecBackUL, vecBackUR, true, xPos, yPos);

            g.setColor(colorLines);
            drawQuad(g,vecFUL, vecFUR, vecBackUL, vecBackUR, false, xPos, yPos);
            
            
            drawPolygon(g,
            		mapPolygonToCubeFace( LETTER_P, 0, 2, -(size/50.0), (-size/50.0), size ), 
            		1.0f, modelRP.Transform, modelSz, true, xPos, yPos );
        }
        
        if( vecContribution.x < -THRESHOLD)
        {
            // L
            g.setColor(colorFaces);
            drawQuad(g,vecBackLL, vecFLR, vecBackUR, vecFUR, true, xPos, yPos);
            g.setColor(colorLines);
            drawQuad(g, vecBackLL, vecFLR, vecBackUR, vecFUR, false, xPos, yPos);

            drawPolygon(g,
            		mapPolygonToCubeFace( LETTER_L, 1, 2, (size/50.0), (-size/50.0), size ), 
            		1.0f, modelRP.Transform, modelSz, true, xPos, yPos );
        }
        else if( vecContribution.x > THRESHOLD)
        {
            // R
            g.setColor(colorFaces);
            drawQuad(g,vecBackLR, vecFLL, vecBackUL, vecFUL, true, xPos, yPos);
            g.setColor(colorLines);
            drawQuad(g, vecBackLR, vecFLL, vecBackUL, vecFUL, false, xPos, yPos);

            drawPolygon(g,
            		mapPolygonToCubeFace( LETTER_R, 1, 2, (-size/50.0), (-size/50.0), -size ), 
            		1.0f, modelRP.Transform, modelSz, true, xPos, yPos );
        }
        
        if( vecContribution.z < -THRESHOLD)
        {
            // S
            g.setColor(colorFaces);
            drawQuad(g,vecFLL, vecFLR, vecFUL, vecFUR, true, xPos, yPos);
            g.setColor(colorLines);
            drawQuad(g, vecFLL, vecFLR, vecFUL, vecFUR, false, xPos, yPos);
            
            drawPolygon(g,
            		mapPolygonToCubeFace( LETTER_S, 0, 1, (-size/50.0), (size/50.0), size ), 
            		1.0f, modelRP.Transform, modelSz, true, xPos, yPos );
        }
        else if( vecContribution.z > THRESHOLD )
        {
            // I
            g.setColor(colorFaces);
            drawQuad(g,vecBackLR, vecBackLL, vecBackUL, vecBackUR, true, xPos, yPos);
            g.setColor(colorLines);
            drawQuad(g,vecBackLR, vecBackLL, vecBackUL, vecBackUR,  false, xPos, yPos);

            drawPolygon(g,
            		mapPolygonToCubeFace( LETTER_I, 0, 1, (size/50.0), (size/50.0), -size ), 
            		1.0f, modelRP.Transform, modelSz, true, xPos, yPos );
        }        
	}
	
	
	/**
	 * Calculates the viewing perspective for the given point, relative to the origin.
	 * @param p
	 * @param vpSize*/
	private static void doPerspective( VECTOR3D p, SIZE vpSize )
	{
		// Positive depth shrinks more. Examples: z = -35 gives 100%, z = 0 gives 82.5%, z = 35
		// gives 65%. The scale reaches zero at z = 165 and goes negative beyond that.
		double dScaleFactor = 100.0 - (p.z + 35) / 2.0;

		p.x -= (vpSize.cx >> 1);
		p.y -= (vpSize.cy >> 1);
		p.x = (p.x * dScaleFactor) / 100.0;
		p.y = (p.y * dScaleFactor) / 100.0;
		p.x += (vpSize.cx >> 1);
		p.y += (vpSize.cy >> 1);
	}

	
	/**
	 * Method to rotate a point about a 3D vector (aka axis)
	 * @param	p		(IN, OUT) the point, after the method is called it will be rotated
	 * @param	axis	(IN) the axis to rotate about
	 * @param   theta	(IN) angle to rotate, in radians
	 **/
	public static void rotatePointAroundVector(	VECTOR3D p, 
												VECTOR3D axis, 
												double theta )
	{
		VECTOR3D cAx = new VECTOR3D(axis.x*p.x, axis.x*p.y, axis.x*p.z);
		VECTOR3D cAy = new VECTOR3D(axis.y*p.x, axis.y*p.y, axis.y*p.z);
		VECTOR3D cAz = new VECTOR3D(axis.z*p.x, axis.z*p.y, axis.z*p.z);
		
		double s = Math.sin(theta);
		double c = Math.cos(theta);
		
		// Each line reads only its own component of p plus the cA* products, which hold the
		// original coordinates. This keeps the in-place update correct. axis must be unit length.
		// Example: axis (0,0,1) with theta = PI/2 maps (1,0,0) to (0,1,0).
		p.x = axis.x*(cAx.x+cAy.y+cAz.z) + (p.x*(axis.y*axis.y+axis.z*axis.z)-axis.x*(cAy.y+cAz.z))*c + (-cAz.y+cAy.z)*s;
		p.y = axis.y*(cAx.x+cAy.y+cAz.z) + (p.y*(axis.x*axis.x+axis.z*axis.z)-axis.y*(cAx.x+cAz.z))*c + (cAz.x-cAx.z)*s;
		p.z = axis.z*(cAx.x+cAy.y+cAz.z) + (p.z*(axis.x*axis.x+axis.y*axis.y)-axis.z*(cAx.x+cAy.y))*c + (-cAy.x+cAx.y)*s;
		
	}
		
	
	/**
	 * Standard 3D algebra to find the equation 0f a plane throughout a 3D space, given
	 * any 3 points in the same plane.
	 * @param p1
	 * @param p2
	 * @param p3
	 * @return
	 */
	public static PLANEEQF getPlaneEquation( VECTOR3D p1, VECTOR3D p2, VECTOR3D p3 )
	{
		double a, b, c, d;
		
		VECTOR3D v1 = p2.sub(p1);
		VECTOR3D v2 = p3.sub(p1);
		
		// cross the directional vector to find a normal vector
		VECTOR3D normal = v1.cross(v2);
		
		// normalize the vector and get the equation of the plane
		normal.normalize();

		// With d = -n·p1, a·x + b·y + c·z + d is the signed distance to the plane. Its sign
		// follows the right-hand order p1→p2→p3, and swapping two points flips it.
		d = -(normal.x*p1.x + normal.y*p1.y +normal.z*p1.z);
		a = normal.x;
		b = normal.y;
		c = normal.z;
	
		PLANEEQF planeEqu = new PLANEEQF();
		planeEqu.d = (float)d;
		planeEqu.a = (float)a;
		planeEqu.b = (float)b;
		planeEqu.c = (float)c;
		
		return planeEqu;
	}
	
	
	/**
	 * A plane is defined by the projection plane of gieven transform matrix
	 * @param pTransform
	 * @return 
	 */
	public static PLANEEQF getPlaneEquation( MATRIX44D pTransform )
	{
		PLANEEQF planeEqn = new PLANEEQF();
		
		// The third column is used as the normal as stored, without normalizing. The plane passes
		// through the translation column.
		planeEqn.a = (float)pTransform.m13;
		planeEqn.b = (float)pTransform.m23;
		planeEqn.c = (float)pTransform.m33;
		planeEqn.d = -(float)((pTransform.m13*pTransform.m14)+(pTransform.m23*pTransform.m24)+(pTransform.m33*pTransform.m34));
		
		return planeEqn;
	}
	
	
	/**
	 * Alters an array of points so that each point is on the perimeter of the given cutting plane
	 * @param 	plane
	 * @param	points		point
	 */
	public static void snapPointsToPlane( PLANEEQF plane, VECTOR3D[] points )
	{
		double dist;
		VECTOR3D newPoint;
		
		for( int i = 0; i < points.length; ++i )
		{
			// find the distance to the given point
			dist = -(plane.a*points[i].x + plane.b*points[i].y + plane.c*points[i].z);
			newPoint = new VECTOR3D( plane.a, plane.b, plane.c ).scale(dist - plane.d);
			
			// alter the point based on our distance
			points[i].x = points[i].x + newPoint.x;
			points[i].y = points[i].y + newPoint.y;
			points[i].z = points[i].z + newPoint.z;
		}
	}
	
	/**
	 * Interpolates between points so only one of four Catmull-Rom curves is traversed between the given points.
	 * @param pts		(IN) points to use to interpolate between
	 * @param spacing	(IN) annotation spacing
	 * @return the interpolated points of the curved line
	 */
	public static Vector<VECTOR3D> getCurvedLine( VECTOR3D[] pts, int spacing )
	{
		Vector<VECTOR3D> curvedPts = new Vector<VECTOR3D>();
		
    	// Interpolate between the points so only one of four Catmull-Rom curves is traversed between the given
    	// points
		int start = 2;
		double t, tpt;
		int i;
		// Loops run from index 2 to length-2, so pts[0] and pts[last] are only control points.
		// Fewer than 4 points give an empty result.
		for( i = start; i < (pts.length-1); ++i )
      	{
       		VECTOR3D p0 = pts[i-2];
       		VECTOR3D p1 = pts[i-1];
       		VECTOR3D p2 = pts[i];
       		VECTOR3D p3 = pts[i+1];
       
       		// Get the number of points to interpolate between the points
       		int nPts = (int) (p2.sub(p1).length() / spacing);
       		
       		// Add the starting point
			curvedPts.add(p1);
       		// The segment's two ends are not counted as interior points. Example: length 50 at
       		// spacing 10 gives nPts 5, then 3 interior points at t = 0.25, 0.5 and 0.75. A segment
       		// shorter than 3*spacing gets none.
       		if( nPts > 2 )
       		{
                nPts -= 2;

                // Get the interpolated value for each additional point
                t = 1.0/(nPts + 1.0);
                tpt = t;
                for( int n = 0; n < nPts; ++n )
                {
                	curvedPts.add( hdrcInterpolation.catrom( p0, p1, p2, p3, tpt ) );
                	tpt += t;
                }
       		}

       		// Add the last point
       		if( i == pts.length-2 )
           		curvedPts.add(p2);
      	}
       
		return curvedPts;
	}
	
	
	/**
	 * Gets the normalized tangent of the curved line at the given position between two points
	 * @param pts
	 * @param nIdxPt1
	 * @param nIdxPt2
	 * @param t
	 * @return
	 */
	public static VECTOR3D getLineTangent( VECTOR3D[] pts, int nIdxPt1, int nIdxPt2, double t )
	{
		// we may be at an endpoint, but we can use the next and next-to-next point to estiamte a tangent
		int nIdxPt0 = nIdxPt1 == 0 ? 0 : nIdxPt1-1;
		int nIdxPt3 = nIdxPt2 == pts.length-1 ? nIdxPt2 : nIdxPt2+1;
		
	
		// The tangent is a central difference over t ± 0.01.
		double tPt = t-0.01;
		
		VECTOR3D p0 = pts[nIdxPt0];
		VECTOR3D p1 = pts[nIdxPt1];
		VECTOR3D p2 = pts[nIdxPt2];
		VECTOR3D p3 = pts[nIdxPt3];
		VECTOR3D ptTangent = hdrcInterpolation.catrom( p0, p1, p2, p3, tPt );
		
		// Move out a fraction of dT in the positive to generate a line parallel to the tangent line.
		tPt = t+0.01;
		
		VECTOR3D ptNext = hdrcInterpolation.catrom( p0, p1, p2, p3, tPt );
		
		// subtract the vectors to find the equation for the tangent for our line (ptNext-ptTangent)
		VECTOR3D v;
		v = ptNext.sub(ptTangent);
		
		v.normalize();
		return v;
	}
	
	
	/**
	 * Gets the normal of the curved line at the given position, as the cross of the tangent and the given vector
	 * @param pts
	 * @param norm
	 * @param nIdxPt1
	 * @param nIdxPt2
	 * @param t
	 * @return
	 */
	public static VECTOR3D getLineNormal( VECTOR3D[] pts, VECTOR3D norm, int nIdxPt1, int nIdxPt2, double t  )
	{
		// compute the tangent vector for the point on the curve
		VECTOR3D tangent = getLineTangent( pts, nIdxPt1, nIdxPt2, t );
		
		// cross the normal vector to get the left or right depending on the line
		VECTOR3D normal = tangent.cross(norm);
		normal.normalize();
		
		return normal;
	}
	
	
	/**
	 * Draw the obscured parts of the lines in a given color and draw the unobscured regions in a different color.
	 * This version of the method will maintain an equal number of pixels between points of the line (AC3DLINEVOL)
	 * @param g
	 * @param context
	 * @param vPtsJg			point annotation structs
	 * @param pixelsPerPoint	scaling factor for the line
	 * @param clrObscured		color for un-drawn region (null value will not draw region)
	 * @param clrClear			color for drawn region (null value will not draw region)
	 * @param zoomFactor
	 * @param spacInVolSpc
	 * @param transform
	 * @param vpSize
	 * @param bNudge			unused
	 */
	public static void drawObscuredLines(	Graphics g,
											hdrcRenderEngineContext context,
											VECTOR3D[][] vPtsJg,
											int[] pixelsPerPoint,
											Color clrObscured,
											Color clrClear,
											float zoomFactor,
											double spacInVolSpc,
											MATRIX44D transform,
											SIZE vpSize,
											boolean bNudge )
	{
		// RT_PARALLEL has none of the perspective bits set, so this overload always uses the parallel
		// projection and the 60 degree angle does not affect the result.
		drawObscuredLines(	g, context, vPtsJg, pixelsPerPoint,
							clrObscured, clrClear, 
							zoomFactor, spacInVolSpc, transform, vpSize, 
							bNudge,
							RT_PARALLEL,																						// projection flags
							60 ); // viewing angle
	}
	
	
	/**
	 * Draw the obscured parts of the lines in a given color and draw the unobscured regions in a different color.
	 * This version of the method will maintain an equal number of pixels between points of the line (AC3DLINEVOL)
	 * @param g
	 * @param context
	 * @param vPtsJg			point annotation structs
	 * @param pixelsPerPoint	scaling factor for the line
	 * @param clrObscured		color for un-drawn region (null value will not draw region)
	 * @param clrClear			color for drawn region (null value will not draw region)
	 * @param zoomFactor
	 * @param spacInVolSpc
	 * @param transform
	 * @param vpSize
	 * @param bNudge			unused
	 * @param dMask				projection flags passed to volume2ProjectionPlane
	 * @param dViewingAngle		viewing angle used for the perspective projection
	 */
	public static void drawObscuredLines(	Graphics g,
											hdrcRenderEngineContext context,
											VECTOR3D[][] vPtsJg,
											int[] pixelsPerPoint,					// pixels between points
											Color clrObscured,
											Color clrClear,
											float zoomFactor,
											double spacInVolSpc,
											MATRIX44D transform,
											SIZE vpSize,
											boolean bNudge,
											int dMask,
											double dViewingAngle )
	{
		VECTOR3D startPointProj;
		VECTOR3D endPointProj;
		
		double convertedViewAngle =  hdrc3DHelpers.getConvertedViewAngle(vpSize, dViewingAngle);
		
		int[] pointsPerLine = new int[vPtsJg.length];
		int totalPointCt = 0;
		for( int i = 0; i < vPtsJg.length; ++i )
		{
			// The check runs per line, so pixelsPerPoint needs at least vPtsJg.length entries.
			if( pixelsPerPoint[i] <= 0 )
				throw new IllegalArgumentException("Pixels per point must be greater than 0");
			
			startPointProj = hdrc3DHelpers.volume2ProjectionPlane(	dMask, vPtsJg[i][0].x, vPtsJg[i][0].y, vPtsJg[i][0].z, 
					 												zoomFactor, spacInVolSpc, transform, vpSize, convertedViewAngle );
			endPointProj = hdrc3DHelpers.volume2ProjectionPlane(	dMask, vPtsJg[i][1].x, vPtsJg[i][1].y, vPtsJg[i][1].z, 
					 												zoomFactor, spacInVolSpc, transform, vpSize, convertedViewAngle );
			
			pointsPerLine[i] = (int)(startPointProj.sub(endPointProj).length()/pixelsPerPoint[i]); // distance/pixelsPerPoint 
			// At least 2 points keeps xStep finite. For example, a 100 pixel projected line at 10
			// pixels per point gives 10 points, 1/9 apart.
			pointsPerLine[i] = Math.max(pointsPerLine[i], 2);
			
			// add more points to the line for accuracy
			VECTOR3D[] pTemp = vPtsJg[i];
			// The caller's array is replaced in place with the resampled points. If a later line
			// throws, earlier lines have already been replaced. Only entries [0] and [1] of the
			// original line are read.
			vPtsJg[i] = new VECTOR3D[pointsPerLine[i]];
			
			double xStep, xDiff;
			xStep = 1.0 / (pointsPerLine[i]-1);
			xDiff = 0.0;
			for(int j = 0; j < vPtsJg[i].length; ++j)
			{
				// linearly interpolate between the two endpoints of the line to find our intermediate points
				vPtsJg[i][j] = hdrcInterpolation.lerp(pTemp[0], pTemp[1], xDiff);
				// xDiff is accumulated, so the last point may differ slightly from pTemp[1] by
				// floating point rounding.
				xDiff += xStep;
			}
			
			// add up the total point count, our final render list will be large
			totalPointCt += vPtsJg[i].length;
		}
		
		VERTEX3D[] pLookupVolVertices = new VERTEX3D[totalPointCt];
		POINTVISIBLEINFO[] pLookupVertices = new POINTVISIBLEINFO[totalPointCt];
		POINT[] pLookupMonoProjPlaneVertices = new POINT[totalPointCt];
		
		double dOpacity;
    	int firstLineInArrayIdx; 
 
    	// Build up list and check which points are visible
       
    	int arrOffset = 0;
		for( int i = 0; i < vPtsJg.length; ++i )
		{
			for( int j = 0; j < vPtsJg[i].length; ++j)
			{
				pLookupVolVertices[arrOffset] = new VERTEX3D(vPtsJg[i][j].x, vPtsJg[i][j].y, vPtsJg[i][j].z);
				
				startPointProj = hdrc3DHelpers.volume2ProjectionPlane( dMask, vPtsJg[i][j].x, vPtsJg[i][j].y, vPtsJg[i][j].z, 
						 												zoomFactor, spacInVolSpc, transform, vpSize, convertedViewAngle );
				pLookupMonoProjPlaneVertices[arrOffset] = new POINT((int)startPointProj.x, (int)startPointProj.y);
				
				pLookupVertices[arrOffset] = new POINTVISIBLEINFO();
				++arrOffset;
			}
		}
		
		try
		{
			// Without the points' visibility nothing is drawn, rather than every point as clear.
			if( context.getPointVisibility(	pLookupVolVertices, 
										pLookupVertices, 
										totalPointCt ) < 0 )
				return;
		}
		catch(IOException ie)
		{
			ie.printStackTrace();
			return;
		}
		
		// Reading must walk the lines and points in the same order as the build loop above,
		// because index is the shared position in all three lookup arrays.
		int index = 0;
		for(int i = 0; i < vPtsJg.length; ++i)
		{
			firstLineInArrayIdx = index;
			// get the opacity for the first point in the line
			dOpacity = pLookupVertices[index].opacity;
			// Points with opacity above 1024 are drawn with clrObscured and the rest with
			// clrClear.
			boolean bCurrentOpaque = (dOpacity > 1024);
			++index;
			
			// as long as the status of the next group of indices is visible we will want to render it as such
			for(int j = 1; j < vPtsJg[i].length; ++j, ++index)
			{
				dOpacity = pLookupVertices[index].opacity;
				// if the next point is different than the current point or this is the last index in the list
				//	then break the line off and draw it.
				if( bCurrentOpaque == (dOpacity > 1024) && j != (vPtsJg[i].length - 1) )
					continue;
				
				// render object differently depending on opacity
				if( bCurrentOpaque)
				{
					if( clrObscured != null )
					{
						g.setColor(clrObscured);
						g.drawLine(pLookupMonoProjPlaneVertices[firstLineInArrayIdx].x, pLookupMonoProjPlaneVertices[firstLineInArrayIdx].y,
								pLookupMonoProjPlaneVertices[index].x, pLookupMonoProjPlaneVertices[index].y);
					}
				}
				else
				{
					if( clrClear != null )
					{
						g.setColor(clrClear);
						g.drawLine(pLookupMonoProjPlaneVertices[firstLineInArrayIdx].x, pLookupMonoProjPlaneVertices[firstLineInArrayIdx].y,
								pLookupMonoProjPlaneVertices[index].x, pLookupMonoProjPlaneVertices[index].y);
					}
				}
				
				// The next run starts at the point where the state changed, so consecutive runs
				// share an endpoint and leave no gap.
				firstLineInArrayIdx = index;
				bCurrentOpaque = (dOpacity > 1024);
			}
		}
	}
	
	
	/**
	 * isPointVisible
	 * @param posFromOrigin
	 * @param rayStopInfo
	 * @param transform
	 * @param forceVisibility
	 * @return*/
	public static boolean isPointVisible( 	VECTOR3D posFromOrigin,
											RAYSTOPINFO rayStopInfo,
											MATRIX44D transform,
											boolean forceVisibility  )
	{
		// Is there something in between here and the point?
		VECTOR3D vW = new VECTOR3D(rayStopInfo.vtx);
		VECTOR3D projPlaneOrigin = transform.getOffsetVector();
		
		// if the ray never hit the volume, the point is always visible
		if( rayStopInfo.VoxelValue == -1 )
			return true;

		
		
		// Get the world vector relative to the projection plane origin
		VECTOR3D vF = posFromOrigin.sub(projPlaneOrigin);
		
		VECTOR3D vCD = vW.sub(projPlaneOrigin);
		
		// if the point is behind the projection plane origin (the angle
		// between the projection plane normal and the vF vector is more
		// than 90 degrees), the caller decides the visibility
		
		if( vF.dot(transform.getZVector()) < 0.0 )
				return forceVisibility;
		
		// Distances are Euclidean from the plane origin, not along the view axis.
		if( vF.length() < vCD.length() )
			return true;
		return false;
	}
	
	
	
	
	/**
	 * pointInPolygon
	 * Simple test if the given point is within the area defined by the polygon
	 * @param	polygon		array of points to form a closed polygon
	 * @param	testPoint	point to test
	 **/	 
	public static boolean pointInPolygon( VECTOR3D[] polygon, VECTOR3D testPoint)
	{
		boolean c = false;
		int i, j;
		
		// This is an even-odd crossing test along +x using only x and y. An empty polygon gives
		// false.
		for (i = 0, j = polygon.length-1; i < polygon.length; j = i++)
		{
			// The half-open y test never counts horizontal edges, and it short-circuits before the
			// division, so equal y values never divide by zero.
			if ( ((polygon[i].y <= testPoint.y && testPoint.y < polygon[j].y) || (polygon[j].y <= testPoint.y && testPoint.y < polygon[i].y)) &&
					(testPoint.x < (polygon[j].x-polygon[i].x) * (testPoint.y-polygon[i].y) / (polygon[j].y-polygon[i].y) + polygon[i].x) )
           	{
           		c = !c;
           	}
		}
		
   		return c;
	}


	
	/**
	 * pointOnLine2D
	 * Determines if an xy point lies on a line segment
	 * @param segment must be an array of 2 (2d) points
	 **/
	public static boolean pointOnLine2D( VECTOR3D[] segment, VECTOR3D testPoint, double thickness )
	{	
		// if our points are at the same x and y location, we can just
		// check radius
		if( (segment[0].x == segment[1].x) && (segment[0].y == segment[1].y) )
		{
			VECTOR3D vec = segment[0].sub(testPoint);
			return (vec.length() < thickness);
		}
		
		double u;
		double px, py;
		
		// get line segment length
		double dLength = segment[1].sub(segment[0]).length();
		
		// get our u scale factor
		u =  (	(((testPoint.x - segment[0].x) * (segment[1].x - segment[0].x)) + 
				(((testPoint.y - segment[0].y) * (segment[1].y - segment[0].y))) ) )/
				(dLength*dLength);
	
		// if the fraction is outside of the bounds of the line segment,
		// then the point does not lie on the line.
		if( u < 0 || u > 1 )
			return false;
		
		// get the point on the line 
		px = segment[0].x + u * (segment[1].x - segment[0].x);
		py = segment[0].y + u * (segment[1].y - segment[0].y);
		
		VECTOR3D projPoint = new VECTOR3D( px, py, 0.0 );
		
		
		// projPoint has z = 0, so a nonzero testPoint.z adds to dR. Callers keep z at zero for a
		// purely 2D test. The test is strict: with segment (0,0)-(10,0), point (5,3) and thickness
		// 3, the result is false.
		double dR = projPoint.sub(testPoint).length();
		
		// if the available distance from the point to the line is less than
		// the threshold return true
		return ( dR < thickness );
		
	}
	
	
	
	/**
	 * getPointOfIntersection
	 * Solve for the point of intersection between 3 given planes
	 * @param plane1
	 * @param plane2
	 * @param plane3
	 * @return
	 */
	public static VECTOR3D getPointOfIntersection( PLANEEQF plane1, PLANEEQF plane2, PLANEEQF plane3 )
	{
		// get the normals for the planes
		VECTOR3D normal1 = plane1.getNormal();
		VECTOR3D normal2 = plane2.getNormal();
		VECTOR3D normal3 = plane3.getNormal();
		
		VECTOR3D cross1 = normal1.cross(normal2);
		VECTOR3D cross2 = normal2.cross(normal3);
		VECTOR3D cross3 = normal3.cross(normal1);
		
		// This is the triple product n1·(n2×n3). It is zero when the three normals are coplanar,
		// and then the scale below is 1/0.
		double dot = normal1.dot(cross2);
		
		VECTOR3D tVec = cross2.scale(-plane1.d);
		tVec = tVec.add(cross3.scale(-plane2.d).add(cross1.scale(-plane3.d)));
		
		tVec = tVec.scale((1.0/dot));
		
		return tVec;
	}
	
	
	/**
	 * The intersection point is P = P1 + u(P2 - P1). Knowing that P must lie on the plane
	 * through planePoint with the plane's normal, we can solve for u and find P.
	 * @param point1 one point on the line
	 * @param point2 the second point on the line
	 * @param plane parameters for a plane in 3D space, in the form a*x + b*y + c*z + d
	 * @param planePoint a point on the plane
	 * @return the point of intersection, null if no intersection
	 */
	public static VECTOR3D intersectLineWithPlane(	VECTOR3D point1,
													VECTOR3D point2,
													PLANEEQF plane,
													VECTOR3D planePoint )
	{
		VECTOR3D pT;
		double u;
	
		VECTOR3D normal = new VECTOR3D(plane.a, plane.b, plane.c);
		double denominator = normal.dot((point2.sub(point1)));

		// the line is (nearly) parallel to the plane
		if( Math.abs(denominator) < 0.001)
			return null;
		
		// The plane is located by planePoint; only a, b and c of the plane are read. u is not
		// limited to [0,1], so the result may lie beyond the segment.
		double numerator = normal.dot(planePoint.sub(point1));

		// we know how far along the line the point must lie on
		u = numerator / denominator;
		
		// Use the equation of the line to solve for the point of intersection.
		pT = point1.add((point2.sub(point1)).scale(u));

		return pT;
	}
	
	
	/**
	 * Find the percentage of each axis as it is represented in the given vector
	 */
	public static VECTOR3D getContributions( VECTOR3D v )
	{	
		// Each component is divided by the sum of absolute values, keeping its sign. Example:
		// (3,-1,0) gives (0.75,-0.25,0). A zero vector gives 0/0.
		double mag = Math.abs(v.x) + Math.abs(v.y) + Math.abs(v.z);
		
		return new VECTOR3D( v.x / mag, v.y / mag, v.z / mag );
	}
	
	
	/**
	 * Finds the index in a convenience array for which axis is most represented in the given vector
	 */
	public static int getPrimaryBias( VECTOR3D v )
	{
		VECTOR3D contributions = new VECTOR3D(Math.abs(v.x), Math.abs(v.y), Math.abs(v.z));
		VECTOR3D actual = v;

		// Get the primary bias
		if( contributions.x > contributions.y )
		{
			if( contributions.x > contributions.z )
			{
				return actual.x > 0 ? X_POS : X_NEG;
			}
			else
			{
				return actual.z > 0 ? Z_POS : Z_NEG;
			}
		}
		else if( contributions.y > contributions.z )
		{
			return actual.y > 0 ? Y_POS : Y_NEG;
		}
		else
		{
			return actual.z > 0 ? Z_POS : Z_NEG;
		}
	}
	
	/**
	 * Determines if the primary bias region dominates the vector or if
	 * there is a secondary bias factor involved
	 */
	public static boolean getHasSecondaryBias( double dRatio, int dwPriBias, VECTOR3D v )
	{
		switch( dwPriBias )
		{
		case X_POS:
		case X_NEG:
			// dRatio is compared against the primary component's own magnitude. With
			// getContributions input, this lies in [0,1].
			return Math.abs(v.x) < dRatio;
		case Y_POS:
		case Y_NEG:
			return Math.abs(v.y) < dRatio;
		case Z_POS:
		case Z_NEG:
			return Math.abs(v.z) < dRatio;
		default:
			throw new IllegalArgumentException("Invalid primary bias");
		}
	}
	
	
	/**
	 * Gets the axis that is second-most dominate in the given vector
	 */
	public static int getSecondaryBias( int dwPriBias, VECTOR3D v )
	{
		VECTOR3D contributions = new VECTOR3D(Math.abs(v.x), Math.abs(v.y), Math.abs(v.z));
		VECTOR3D actual = v;

		switch( dwPriBias )
		{
		case X_POS:
		case X_NEG:
			if( contributions.y > contributions.z )
			{
				return actual.y > 0 ? Y_POS : Y_NEG;
			}
			else
			{
				return actual.z > 0 ? Z_POS : Z_NEG;
			}
		case Y_POS:
		case Y_NEG:
			if( contributions.x > contributions.z )
			{
				return actual.x > 0 ? X_POS : X_NEG;
			}
			else
			{
				return actual.z > 0 ? Z_POS : Z_NEG;
			}
		case Z_POS:
		case Z_NEG:
			if( contributions.x > contributions.y )
			{
				return actual.x > 0 ? X_POS : X_NEG;
			}
			else
			{
				return actual.y > 0 ? Y_POS : Y_NEG;
			}
		default:
			throw new IllegalArgumentException("Invalid primary bias");
		}
	}
	
	
	// Medical names for each bias direction
	public static final String BIAS_NAMES_MEDICAL[] = 
	{
		"Right", "Left", "Anterior", "Posterior", "Inferior", "Superior"
	};
	
	/**
	 * Gets the medical bias name for the given vector
	 */
	public static String getBiasNameMedical( VECTOR3D v )
	{
		// Below a 60% share for the primary axis, a secondary name is added. Example:
		// (0.5,0.4,0.1) gives "Right/Anterior".
		final double GAIN = 0.6;
		
		VECTOR3D contributions = getContributions(v);
		int priBias = getPrimaryBias(contributions);
		String szBiasName = BIAS_NAMES_MEDICAL[priBias];
		
		// Build the secondary bias only if the primary axis does not clearly
		// dominate the vector.
		if( getHasSecondaryBias(GAIN, priBias, contributions ) )
		{
			int secBias = getSecondaryBias(priBias, contributions);
			szBiasName += "/" + BIAS_NAMES_MEDICAL[secBias];
		}
		return szBiasName;
	}
	

	/**
	 * Return Null if there is no line of intersection
	 * cross(m, n) of the plane normals defines the direction of the line.
	 * 
	 * @param plane1
	 * @param plane2
	 * @return
	 */ 
	public static VECTOR3D[] getLineOfIntersection( PLANEEQF plane1, PLANEEQF plane2 )
	{
		VECTOR3D m = new VECTOR3D(plane1.a, plane1.b, plane1.c);
		VECTOR3D n = new VECTOR3D(plane2.a, plane2.b ,plane2.c);
		
		// Parallel planes, whichever way their normals point, have no line in common.
		if( m.cross(n).length() == 0 )
			return null;
		
		double p1Denom = m.dot(m);
		double p2Denom = n.dot(n);
		double mDotN = m.dot(n);
		
		double denom = p1Denom*p2Denom-mDotN*mDotN;
		
		double fN1 = plane1.d*p2Denom-plane2.d*mDotN;
		fN1 /= denom;
		double fN2 = plane2.d*p1Denom-plane1.d*mDotN;
		fN2 /= denom;
		
		VECTOR3D[] vPts = new VECTOR3D[2];
		vPts[0] = m.scale(fN1).add(n.scale(fN2));
		// cross(m, n) defines the direction of the line
		vPts[1] = vPts[0].add(m.cross(n));
		
		return vPts;
	}


	/**
	 * Finds the intersection points (if any) between the given line and rectangle.
	 * NOTE: This method assumes the data is coplanar.
	 * @param ptsJg	(IN) jager line
	 * @param pts	(IN) the two opposite corner points of the rectangle
	 * @return		the two intersection points, or null
	 */
	public static VECTOR3D[] clipLineToRectangle( VECTOR3D[] ptsJg, VECTOR3D[] pts )
	{
		// slope of PCM LINE
		double slope;
		
		// B-value for line to raise or lower the line
		double b;
		
		// Extrapolated x or y value from ptsJg line that will cross the rectangle, but may be outside of our range
		double x, y;
		
		// if the x value of the points is the same, the line is vertical and spans
		// the rectangle's y range
		if( Math.abs(ptsJg[1].x - ptsJg[0].x) < 0.0001 )
		{
			// For a vertical line, the rectangle's y edges are returned at the line's x without
			// testing the x range.
			return new VECTOR3D[] {new VECTOR3D(ptsJg[0].x, pts[0].y,0), new VECTOR3D(ptsJg[0].x, pts[1].y,0) };
		}

		// pts[0] must be the minimum corner and pts[1] the maximum. Ranges are half open, so the
		// max edges only match at their lower end.
		slope = (ptsJg[1].y - ptsJg[0].y) / (ptsJg[1].x - ptsJg[0].x);
		
		// solve for b by plugging in x and y
		b = ptsJg[0].y-slope*(ptsJg[0].x);
		
		VECTOR3D[] ptsReturn = new VECTOR3D[2];
		int nIdx = 0;
		
		// Get the x value when the line crosses the min y edge and check if it sits
		// within the rectangle
		// 0 = mx+b - y
		x = (pts[0].y - b)/slope;
		// A horizontal line gives an infinite or NaN x here, which fails the range test; the left
		// and right edges handle it. A line through a corner can be counted twice as the same
		// point. A single hit returns null.
		if( x >= pts[0].x && x < pts[1].x )
			ptsReturn[nIdx++] = new VECTOR3D(x, pts[0].y,0);
		
		// get the value of the line where it intersects the left side of the rectangle
		y = slope*(pts[0].x) + b;
		if( y >= pts[0].y && y < pts[1].y )
		{
			ptsReturn[nIdx] = new VECTOR3D(pts[0].x, y,0);
			if( ++nIdx >= 2 )
				return ptsReturn;
		}
		
		// Get the x value when the line crosses the max y edge and check if it sits
		// within the rectangle
		// y = mx+b
		x = (pts[1].y - b)/slope;
		if( x >= pts[0].x && x < pts[1].x )
		{
			ptsReturn[nIdx] = new VECTOR3D(x, pts[1].y,0);
			if( ++nIdx >= 2 )
				return ptsReturn;
		}
		
		// get the value of the line where it intersects the right side of the rectangle
		y = slope*(pts[1].x) + b;
		if( y >= pts[0].y && y < pts[1].y )
		{
			ptsReturn[nIdx] = new VECTOR3D(pts[1].x, y,0);
			if( ++nIdx >= 2 )
				return ptsReturn;
		}

		return null;
	}
	
	
	
	/**
	 * Clips the line against the plane.
	 * @param ptsJg	(IN, OUT) the line; both points are set to null if the line is clipped away
	 * @param plane	(IN) the plane to test
	 */
	public static void clipLineToPlane( VECTOR3D[] ptsJg, PLANEEQF plane )
	{
		double fD0 = ptsJg[0].dot(plane.getNormal()) - plane.d;
		double fD1 = ptsJg[1].dot(plane.getNormal()) - plane.d;
		
		// both points are behind the plane, nothing to clip
		if( fD0 < 0 && fD1 < 0 )
			return;
		
		// both points are in front of the plane, the whole line is clipped away
		if( (fD0 > 0) && (fD1 > 0))
		{
			ptsJg[0] = ptsJg[1] = null;
			return;
		}
		
		
		// The fraction is fD0/(fD0-fD1). Example: fD0 = 2 and fD1 = -6 give 0.25 of the way from
		// point 0, and that point replaces point 0.
		VECTOR3D ptIntersection = ptsJg[1].sub(ptsJg[0]).scale(fD0/(fD0-fD1));
		// add this delta onto the first point
		ptIntersection = ptIntersection.add(ptsJg[0]);
		
		
			
		// replace the point in front of the plane
		if( fD0 > 0 )
			ptsJg[0] = ptIntersection;
		else
			ptsJg[1] = ptIntersection;
	}
	

	/**
	 * Clip lines  to an array of given 3D planes.
	 * @param	ptsJg	(IN, OUT) line to clip
	 * @param	planes	(IN) array of planes
	 **/
	public static void clipLineToPlanes( VECTOR3D[] ptsJg, PLANEEQF[] planes )
	{
		for( int i = 0; i < planes.length; ++i )
		{
			clipLineToPlane( ptsJg, planes[i] );
			// Stop once the line is gone, since later planes would read the null points.
			if( ptsJg[0] == null )
				return;
		}
	}
	
	
	/**
	 * Returns the six planes of the box given by the eight points as returned by getVolumeBoxPoints.
	 * @param box		the eight corner points of the box
	 * @return*/
	public static PLANEEQF[] getVolumeBoxPlanes( VECTOR3D[] box )
	{
		PLANEEQF planeEquArr[] = new PLANEEQF[6];
		
		// Each triple must be three corners of one face; its order sets the normal's direction. In
		// getVolumeBoxPoints, index bit 0 means +x, bit 1 means +y and bit 2 means +z.
		planeEquArr[X_POS] = getPlaneEquation( box[0], box[1], box[2] );
		planeEquArr[X_NEG] = getPlaneEquation( box[4], box[0], box[6] );
		planeEquArr[Y_POS] = getPlaneEquation( box[5], box[4], box[7] );
		planeEquArr[Y_NEG] = getPlaneEquation( box[1], box[5], box[3] );
		planeEquArr[Z_POS] = getPlaneEquation( box[4], box[5], box[0] );
		planeEquArr[Z_NEG] = getPlaneEquation( box[2], box[3], box[6] );
		
		return planeEquArr;
	}
	
	
	/**
	 * Returns the offset to the rendering engine position
	 * @param frontLowerLeft
	 * @param backUpperRight
	 * @param volParams
	 * @return
	 */
	public static VECTOR3D getVolumeOffset( 
			VECTOR3D frontLowerLeft,
			VECTOR3D backUpperRight,
			VOLUME_DATA_PARAMS volParams )
	{
		return getVolumeOffset(true, frontLowerLeft, backUpperRight, volParams );				
	}
	
	
	/**
	 * Returns the offset to the rendering engine position. If midPlaneOnly is false, half the volume extent
	 * along x and y is added to the midpoint.
	 * @param midPlaneOnly
	 * @param frontLowerLeft
	 * @param backUpperRight
	 * @param volParams
	 * @return
	 */
	public static VECTOR3D getVolumeOffset( 
			boolean midPlaneOnly,
			VECTOR3D frontLowerLeft,
			VECTOR3D backUpperRight,
			VOLUME_DATA_PARAMS volParams )
		{
			VECTOR3D v = frontLowerLeft.add( backUpperRight );
			v = v.scale(0.5);
			
			VECTOR3D x = volParams.Orientation.getXVector();
			VECTOR3D y = volParams.Orientation.getYVector();
			
			// get the orientational vectors for the volume
			x.normalize();
			y.normalize();
			
			if(!midPlaneOnly)
			{
				x = x.scale(volParams.Spacing.x*volParams.Dimension.x*0.5);
				y = y.scale(volParams.Spacing.y*volParams.Dimension.y*0.5);
				
				v = v.add(x);
				v = v.add(y);
			}
			
			return v;	
		}
	
	
	
	/**
	 * Converts a Solmelin reference point to a DICOM reference point
	 * @param rp
	 * @param zRel
	 * @param vecOffset
	 */
	public static hdrcDICOMImageDesc solmelinRefToDICOM( RENDER_PARAMS rp, double zRel, VECTOR3D vecOffset )
	{
		hdrcDICOMImageDesc imgDesc = new hdrcDICOMImageDesc();
		
		VECTOR3D posOrigin = rp.Transform.getOffsetVector();
		VECTOR3D xVector = rp.Transform.getXVector();
		VECTOR3D yVector = rp.Transform.getYVector();
		xVector.normalize();
		yVector.normalize();

		imgDesc.m_xDir = new VECTOR3D(xVector);
		imgDesc.m_yDir = new VECTOR3D(yVector);
		
		// the upper left pixel is the origin minus 1/2 the image size in x and y
		double zSpacingMM = zRel/rp.Zoom;
		VECTOR3D vecCornerX = xVector.scale((zSpacingMM*0.5)*rp.RenderImageSize.cx);
		VECTOR3D vecCornerY = yVector.scale((zSpacingMM*0.5)*rp.RenderImageSize.cy);
		// The corner is the origin minus half the width along x and half the height along y.
		// solmelinRefToDICOM and DICOMRefToSolmelin invert each other when they are given the same
		// vecOffset.
		imgDesc.m_loc = posOrigin.sub(vecCornerX).sub(vecCornerY);
		imgDesc.m_loc = imgDesc.m_loc.add(vecOffset);	// add in any user given offset
		
		// init spacing
		imgDesc.m_spacingY = zSpacingMM;
		imgDesc.m_spacingX = zSpacingMM;
		
		// compute width and height
		imgDesc.m_width = rp.RenderImageSize.cx;
		imgDesc.m_height = rp.RenderImageSize.cy;
		
		return imgDesc;
	}
	
	
	/**
	 * Converts a DICOM reference point to a Solmelin reference point
	 * @param imgDesc
	 * @param zSpcInMM
	 * @param vecOffset
	 */
	public static RENDER_PARAMS DICOMRefToSolmelin( hdrcDICOMImageDesc imgDesc, double zSpcInMM, VECTOR3D vecOffset )
	{
		RENDER_PARAMS renderParams = new RENDER_PARAMS();
		
		double xSize, ySize;

		// get our render params transform and initial spacing information
		renderParams.FlagsMask = 0;
		renderParams.Mask = RPM_TRANSFORM | RPM_ZOOM;
		
		VECTOR3D posOrigin = imgDesc.m_loc;
		posOrigin = posOrigin.sub(vecOffset);

		VECTOR3D xVector = new VECTOR3D(imgDesc.m_xDir);
		VECTOR3D yVector = new VECTOR3D(imgDesc.m_yDir);
		
		// half the image size in millimeters, from the pixel spacing and the image dimensions
		xSize =  imgDesc.m_spacingX * 0.5 * imgDesc.m_width;
		ySize = imgDesc.m_spacingY * 0.5 * imgDesc.m_height;

		VECTOR3D vecHalfX = xVector.scale(xSize);
		VECTOR3D vecHalfY = yVector.scale(ySize);
		// The half extents are added back to move from the corner to the image centre.
		VECTOR3D backUpperLeft = posOrigin.add(vecHalfX);
		backUpperLeft = backUpperLeft.add(vecHalfY);
		
		// calculate the zoom factor using the pixel spacing we maintained to calculate the image size
		renderParams.Zoom = (float)(zSpcInMM/imgDesc.m_spacingX);
		
		// The third axis is x×y, so the axis order sets the viewing side.
		renderParams.Transform = new MATRIX44D(imgDesc.m_xDir, imgDesc.m_yDir, imgDesc.m_xDir.cross(imgDesc.m_yDir), backUpperLeft);
		
		return renderParams;
	}


	/**
	 * Gets the point in the volume as a percentage between the nearest and farthest of the given points.
	 * @param transform
	 * @param vecs
	 * @return
	 */
	public static double getPercentageIntoVolume( MATRIX44D transform,
												  VECTOR3D[] vecs )
	{
		return getPercentageIntoVolume( transform, false, 0, vecs );
	}
	
	
	/**
	 * Gets the point in the volume as a percentage between the nearest and farthest of the given points.
	 * @param orig
	 * @param forward
	 * @param vecs
	 * @return
	 */
	public static double getPercentageIntoVolume( 	VECTOR3D orig,
													VECTOR3D forward,
													VECTOR3D[] vecs )
	{
		return getPercentageIntoVolume( orig, forward, false, 0, vecs );
	}


	/**
	 * Gets the point in the volume as a percentage between the nearest and farthest of the given points
	 * (optionally measured from the center of the slab).
	 * @param transform
	 * @param measureFromSlabCenter
	 * @param slabThickness
	 * @param vecs
	 * @return
	 */
	public static double getPercentageIntoVolume( 	MATRIX44D transform,
													boolean measureFromSlabCenter,
													double slabThickness,
													VECTOR3D[] vecs )
	{
		return getPercentageIntoVolume( transform.getOffsetVector(), transform.getZVector(), measureFromSlabCenter, slabThickness, vecs );
	}
	
	
	
	/**
	 * Gets the point in the volume as a percentage between the nearest and farthest of the given points
	 * (optionally measured from the center of the slab).
	 * @param orig
	 * @param direction
	 * @param useSlab
	 * @param slabThickness
	 * @param vecs
	 * @return
	 */
	public static double getPercentageIntoVolume( 	VECTOR3D orig,
													VECTOR3D direction,
													boolean useSlab,
													double slabThickness,
													VECTOR3D[] vecs	)
	{
		VECTOR3D posAtSlabCent;
		VECTOR3D vec;
		double dot, dotFront, dotBack, dTemp, per;
		int i;
		
		// project point of orig along dir.  get the point of orig along dir
		posAtSlabCent = orig;
		if(useSlab)
		{
			vec = direction.scale(slabThickness/2.0);
			posAtSlabCent = posAtSlabCent.add(vec);
		}
		dot = direction.dot(posAtSlabCent);

		dotFront = Double.MAX_VALUE;
		dotBack  = -Double.MAX_VALUE;
		for( i = 0; i < vecs.length; ++i )
		{
			// find the points forward and back
			dTemp = direction.dot(vecs[i]);
			if( dTemp < dotFront )
				dotFront = dTemp;
			if( dTemp > dotBack )
				dotBack = dTemp;
		}

		// take the our distance and measure at a percentage between the forward and back depending upon our
		// percentage into the volume;
		per = (dot - dotFront)/(dotBack - dotFront);
		
		per *= 100.0;
		return per;
	}


	/**
	 * Method to set the percentage the render orig is into the volume. This method assumes that the rays are cast
	 * in the Z-direction, and that you would measure from the front or back.
	 * @param percentIntoVolume
	 * @param receiver
	 * @param vecs
	 */
	public static void setPercentageIntoVolume( double percentIntoVolume, 
												hdrcIRenderParamsReceiver receiver,
												VECTOR3D[] vecs ) throws IOException
	{
		setPercentageIntoVolume( percentIntoVolume, false, receiver, vecs );
	}
	
	
	/**
	 * Method to set the percentage the render position is into the volume. This method assumes that the rays are cast
	 * in the Z-direction, and that you would measure from the front or back.
	 * @param percentVolume
	 * @param measureFromCenter		measure from the center of the slab
	 * @param receiver
	 * @param vecs
	 * @throws IOException 
	 */
	public static void setPercentageIntoVolume( double percentVolume, boolean measureFromCenter,
										hdrcIRenderParamsReceiver receiver, 
										VECTOR3D[] vecs ) throws IOException
	{
		RENDER_PARAMS rp = receiver.getRenderParams();
		VECTOR3D forward = getPointAtPercentageIntoVolume(percentVolume, measureFromCenter, vecs, rp);
		
  		rp.Mask = RPM_TRANSFORM_OFFSET;
  		rp.FlagsMask = 0;

  		// Only the translation column is written; the rotation is kept.
  		rp.Transform.m14 = forward.x;
		rp.Transform.m24 = forward.y;
		rp.Transform.m34 = forward.z;
		
		receiver.setRenderParams(rp);
	}
	
	/**
	 * Gets the point representing where the given percentage is into the volume.
	 * @return
	 */
	public static VECTOR3D getPointAtPercentageIntoVolume( double percentVolume,
													VECTOR3D[] vecs,
													RENDER_PARAMS rp )
	{
		return getPointAtPercentageIntoVolume(percentVolume, false, vecs, rp );
	}
	

	/**
	 * Gets the point in the volume at the given percentage
	 * @return
	 */
	public static VECTOR3D getPointAtPercentageIntoVolume( double percentVolume, boolean measureFromCenter,
													VECTOR3D[] vecs,
													RENDER_PARAMS rp )
	{
		VECTOR3D direction, bias;
		double dot, dotFront, dotBack, per, dTemp;
		int i;
		direction = rp.Transform.getZVector();
		bias = rp.Transform.getOffsetVector();
		if( measureFromCenter )
		{
			VECTOR3D offset = direction.scale(rp.SlabThickness/2.0);
			bias = bias.add(offset);
		}
		
		dot = direction.dot(bias);

		dotFront = Double.MAX_VALUE;
		dotBack  = -Double.MAX_VALUE;
		for( i = 0; i < vecs.length; ++i )
		{
			// find the points forward and back
			dTemp = direction.dot(vecs[i]);
			if( dTemp < dotFront )
				dotFront = dTemp;
			if( dTemp > dotBack )
				dotBack = dTemp;
		}

		// take the our distance and measure at a percentage between the forward and back depending upon our
		// percentage into the volume;
		per = (percentVolume/100.0)*(dotBack - dotFront) + dotFront;
		per = per - dot;
		
		direction.normalize();

		VECTOR3D forward = bias.add(direction.scale(per));

		// Removing the half slab again returns the slab front, not its centre.
		if( measureFromCenter )
		{
			VECTOR3D zV = direction.scale(rp.SlabThickness/2.0);
			forward = forward.sub(zV);
		}
		
		return forward;
	}
	
	
	
	/**
	 * Get points of the volume box
	 * @return
	 */
	public static VECTOR3D[] getVolumeBoxPoints( VOLUME_DATA_PARAMS volParams )
	{
		// Dimension-1 gives the extent from the first to the last sample. Example: spacing 0.5 and
		// 512 samples give 255.5, so each corner is 127.75 from the centre. Dimension 1 gives size
		// 0.
		double xSize = volParams.Spacing.x*(volParams.Dimension.x-1);
		double ySize = volParams.Spacing.y*(volParams.Dimension.y-1);
		double zSize = volParams.Spacing.z*(volParams.Dimension.z-1);
		
		VECTOR3D x = volParams.Orientation.getXVector();
		VECTOR3D y = volParams.Orientation.getYVector();
		VECTOR3D z = volParams.Orientation.getZVector();
			
		x.normalize();
		y.normalize();
		z.normalize();
		
		x = x.scale(xSize/2.0);
		y = y.scale(ySize/2.0);
		z = z.scale(zSize/2.0);
		
		VECTOR3D[] box = new VECTOR3D[8];
		
		// calculate the volume alignment box
		box[0] = x.scale(-1).add(y.scale(-1).add(z.scale(-1)));
		box[1] = x.scale(1).add(y.scale(-1).add(z.scale(-1)));
		box[2] = x.scale(-1).add(y.scale(1).add(z.scale(-1)));
		box[3] = x.scale(1).add(y.scale(1).add(z.scale(-1)));
		box[4] = x.scale(-1).add(y.scale(-1).add(z.scale(1)));
		box[5] = x.scale(1).add(y.scale(-1).add(z.scale(1)));
		box[6] = x.scale(-1).add(y.scale(1).add(z.scale(1)));
		box[7] = x.scale(1).add(y.scale(1).add(z.scale(1)));
		
		return box;
	}

	
	
	/**
	 * Method for calculating how many pixels per millimeters (3D space) that a given zoom factor represents in the
	 * projection plane 2D space.
	 * @param spacInVolSpc
	 * @param zoomFactor
	 * @return
	 */
	public static double getPixelsPerMillimeter( double spacInVolSpc, double zoomFactor )
	{
		// pixels per millimeter
		return zoomFactor/spacInVolSpc;
	}

	
	
	/**
	 * Method for calculating the zoom factor from  given pixels per millimeter (3D space) and the current spacing.
	 * @param spacInVolSpc
	 * @param pixelsPerMillimeter
	 * @return
	 */
	public static double getZoomForPixelsPerMillimeter( double spacInVolSpc, double pixelsPerMillimeter )
	{
		// This is the inverse of getPixelsPerMillimeter.
		return pixelsPerMillimeter*spacInVolSpc;
	}
	
	
	
	/**
	 * Casts a ray at the center of the view and returns the point where it stops.
	 * @param receiver
	 * @return
	 * @throws IOException 
	 */
	public static VECTOR3D shootRayToPointInCenterOfView(
			hdrcIRenderParamsReceiver receiver
			) throws IOException
	{
		// Shoot a ray at our center location;
		hdrcRenderEngineContext context = receiver.getRenderEngineContext();
		
		RENDER_PARAMS rp = receiver.getRenderParamsCached();
		
		// The centre pixel uses integer halving, which matches the forward projections.
		POINT poi = new POINT(rp.RenderImageSize.cx>>1, rp.RenderImageSize.cy>>1); 
		RAYSTOPINFO rsi = new RAYSTOPINFO();
		
		context.shootRayFast( new POINT[] {poi}, new RAYSTOPINFO[] {rsi}, 1 );
		
		return new VECTOR3D(rsi.vtx);
	}
	
	
	
	/**
	 * Casts a ray at the given pixel location and returns the point where it stops.
	 * @param receiver
	 * @param x
	 * @param y
	 * @return
	 * @throws IOException 
	 */
	public static VECTOR3D shootRayToPointLocation(
			hdrcIRenderParamsReceiver receiver,
			int x, int y ) throws IOException
	{
		// Shoot a ray at the given location
		hdrcRenderEngineContext context = receiver.getRenderEngineContext();
		POINT poi = new POINT(x, y); 
		RAYSTOPINFO rsi = new RAYSTOPINFO();
		
		context.shootRayFast( new POINT[] {poi}, new RAYSTOPINFO[] {rsi}, 1 );
		
		return new VECTOR3D(rsi.vtx);
	}
	
	
	public static VECTOR3D getPointLocation( hdrcIRenderParamsReceiver receiver, int x, int y )
			throws IOException
	{
		RENDER_PARAMS rp = receiver.getRenderParamsCached();
		VOLUME_DATA_PARAMS vdp = receiver.getRenderEngineContext().getVolumeDataContext().getVolumeDataParams(true);
		
		VECTOR3D xDir = rp.Transform.getXVector();
		VECTOR3D yDir = rp.Transform.getYVector();
		VECTOR3D loc = rp.Transform.getOffsetVector();
		
		
		double mmPerPixel = 1.0 / hdrc3DHelpers.getPixelsPerMillimeter(vdp.Spacing.x, rp.Zoom);
		VECTOR3D xT = xDir.scale(mmPerPixel*(x-(rp.RenderImageSize.cx>>1)));
		VECTOR3D yT = yDir.scale(mmPerPixel*(y-(rp.RenderImageSize.cy>>1)));
		
		return loc.add(xT).add(yT);
	}
	
	
	
	/**
	 * Method for checking if the given cut plane chops off any piece of the given volume.
	 * @param cutPlane
	 * @param vecs
	 * @param dDifference
	 * @return True if any of the given points lies farther than dDifference "behind" the cut
	 * 		plane. Otherwise false.
	 */
	public static boolean cutPlaneAffectsVolume( PLANEEQF cutPlane, VECTOR3D[] vecs, double dDifference )
	{
		for( int i = 0; i < vecs.length; ++i )
		{
			VECTOR3D pt = vecs[i];
			
			// calculate ptProj for the cut plane (by just plugging in the points coordinates to the plane equation).
			double ptProj = (pt.x*cutPlane.a+(pt.y*cutPlane.b)+(pt.z*cutPlane.c)+cutPlane.d);
			
			if( ptProj < -dDifference )
				return true;
		}

		return false;
	}
	
	
	
	/**
	 * distance to center of box measured from plane
	 * @param rp
	 * @param pVDP
	 * @return
	 */
	public static double distanceToSlabCenter( RENDER_PARAMS rp, VOLUME_DATA_PARAMS pVDP )
	{
		// make sure we use the current 3D volume coordinates
		VECTOR3D[] vPts = getVolumeBoxPoints( pVDP );

		// distance from the current position to the far end of the volume data
		double dPercentIntoVolume = getPercentageIntoVolume(rp.Transform, vPts );
		double dDistance100    = getPointAtPercentageIntoVolume( 100.0, vPts, rp ).sub(getPointAtPercentageIntoVolume( dPercentIntoVolume, vPts, rp )).length();
		double dDistanceTotal  = rp.SlabThickness;

		VECTOR3D vecCenterPt = rp.Transform.getOffsetVector();
		// When the slab is thicker than the remaining depth, the centre becomes halfway between
		// the current percentage and 100%. Example: at 80% it is measured at 90%.
		if( dDistance100 < dDistanceTotal )
		{
			// if our slab thickness is too large, measure to the half-way point between the
			// current position and the end of the volume data
			vecCenterPt = getPointAtPercentageIntoVolume((dPercentIntoVolume + 100.0) / 2.0, vPts, rp );
		}
		else
		{
			// we can measure the center of the slab halfway into the slab thickness from the center of the slab
			VECTOR3D zVec = rp.Transform.getZVector();
			VECTOR3D vecHalfSlab = zVec.scale((dDistanceTotal*0.5));
			vecCenterPt = vecCenterPt.add(vecHalfSlab);
		}
		
		dDistance100 = vecCenterPt.sub(rp.Transform.getOffsetVector()).length();		// this is just artistic reuse of the dDistance100 var
		
		return dDistance100;
	}

}

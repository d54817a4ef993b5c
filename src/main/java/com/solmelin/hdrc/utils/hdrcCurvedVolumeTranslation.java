package com.solmelin.hdrc.utils;

import com.solmelin.hdrc.utils.interpolation.hdrcInterpolation;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.PLANEEQF;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

/**
 * Maps between a straightened (curved-reformat) volume and the source volume through a
 * NUM_DIVISIONS^3 lattice of source-space points, indexed [slice fraction][position along
 * curve][step along the curve normal].
 */
public class hdrcCurvedVolumeTranslation implements hdrcDefines {
	
		protected VOLUME_DATA_PARAMS m_curvedVDP;
		protected VECTOR3D [] m_curvedVolumeBoxPoints;
		protected VECTOR3D m_curvedLengths;
		
		protected final static int NUM_DIVISIONS = 64;
		public VECTOR3D[][][] m_latticePoints;	// for given 3D location in display space, holds points in input space
		protected VECTOR3D[][][] m_latticeAverageLoc;	// The average location of each cube in the lattice. Used to find approximate locations.
		protected double [][] m_pointCurveLocations;	// [slice][point] - arc length along straightened curve.
		protected double m_linearAxisLength;			// length of the linear axis
		protected int m_numSlices;
		protected int m_numPoints;
		protected boolean m_bXIsLinear;
		
		
		
		/**
		 * Needs at least two slices and two points per curve, since every segment reads slice
		 * Cslice+1 and point p+1.
		 */
		public void init(int numPointsPerCurve, 
				int numSlices, 
				int altSampleCount, 
				int linearSampleCount,
				int refSlice, 
				float fIP_Spacing, 
				MATRIX44D[][] curveMatrices, 
				int xAxisMode, 
				double fScaleFactor,
				VOLUME_DATA_PARAMS vdpCurvedVolume){
			m_numSlices = numSlices;
			m_numPoints = curveMatrices[refSlice].length;
			m_curvedVDP = vdpCurvedVolume;
			m_curvedVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(m_curvedVDP);
			m_bXIsLinear = (xAxisMode==1)||(xAxisMode==3);
			// Distance between the first and last voxel centres on each axis, e.g. 512 voxels at
			// 0.5 spacing gives 255.5.
			m_curvedLengths = new VECTOR3D(m_curvedVDP.Spacing.x*(m_curvedVDP.Dimension.x-1),
									m_curvedVDP.Spacing.y*(m_curvedVDP.Dimension.y-1),
									m_curvedVDP.Spacing.z*(m_curvedVDP.Dimension.z-1));
			
			// build maps of real-world length along the curve to assist in calculating single-point movement
			m_pointCurveLocations = new double[numSlices][];
			for (int slice=0; slice<numSlices; slice++){
				double arcDistance = 0.0;
				
				m_pointCurveLocations[slice] = new double[numPointsPerCurve]; 
				for (int p=0; p<numPointsPerCurve; p++){
					m_pointCurveLocations[slice][p] = arcDistance;
					
					if (p<numPointsPerCurve-1) {
						// At the curve ends the end point is repeated as the outer Catmull-Rom
						// control point, so every segment has four control points.
						int c2 = (p==0)?0:p-1;
						int c3 = (p==numPointsPerCurve-2)?p+1:p+2;
						
						// Cumulative arc length, so entry 0 is always 0 and the last entry is the
						// whole curve length, sampled at 50 steps per segment.
						arcDistance += hdrcInterpolation.catmullRom3DDistance(
								curveMatrices[slice][c2].getOffsetVector(),
								curveMatrices[slice][p].getOffsetVector(),
								curveMatrices[slice][p+1].getOffsetVector(),
								curveMatrices[slice][c3].getOffsetVector(),
								50);
					}
				}
			}
			
			// Now, m_pointCurveLocations holds the distance along the slice curve of each lattice point.
			// we can use this data to find movement along the curve of a particular point.
			
			// The length of the curve is the total distance we have stored.
			double curveLength = m_pointCurveLocations[refSlice][numPointsPerCurve-1];		//local units.
	
			// That means that each distance along the curve corresponds to 
			//   curveLength / (numPointsPerCurve-1) local units in X.
			//
			// However, in Z we have normalized these to a space of height X_samp, regardless of scaling.
			// So, since we are storing them as fractions of a range, we can simply multiply by the
			// desired length to get the single, constant spacing in both Y and Z.
			if (m_bXIsLinear){
				double linearSpacing = curveLength / (linearSampleCount-1);
				// A negative fIP_Spacing means use the spacing derived from the curve, e.g. length
				// 100 over 101 samples gives 1.0 and an axis length of 101.
				double altUnitSize = (fIP_Spacing<0)?linearSpacing:fScaleFactor / fIP_Spacing;
				
				m_linearAxisLength = altUnitSize * linearSampleCount;
			}else{
				double linearSpacing = curveLength / (altSampleCount-1);
				double altUnitSize = (fIP_Spacing<0)?linearSpacing:fScaleFactor / fIP_Spacing;
				
				m_linearAxisLength = altUnitSize * linearSampleCount;
			}
			
			
			int qlen = NUM_DIVISIONS;
			// Lattice points along the normal run from -L/2 to +L/2 in 63 equal steps, so n=0 and
			// n=63 are the two ends.
			double spacing = m_linearAxisLength / (qlen-1);
			m_latticePoints = new VECTOR3D[qlen][][];
			for (int u=0; u<qlen; u++){		// Which slice we're on
				
				double percent = u/(qlen-1.0);
				percent *= (m_numSlices-1);
				int Cslice = (int)percent;
				// At u=63 percent equals the last slice index; stepping back keeps Cslice+1 in
				// range and gives frac=1, landing exactly on the last slice.
				if (Cslice==m_numSlices-1) Cslice--;
				
				double frac = percent-Cslice;

				m_latticePoints[u] = new VECTOR3D[qlen][];				
				for (int v=0; v<qlen; v++){	// Which point we're on
						int cp = 0;
						// we're on and fraction of the way to the curve location
						double endPercent = v / (qlen-1.0);
						// Clamped so the last v lands exactly on the stored total length and the
						// search below stops at the final segment.
						if (endPercent >= 1.0) endPercent = 1.0;
						double lengthAtPointV = endPercent * m_pointCurveLocations[Cslice][numPointsPerCurve-1];
						// we want to iterate through the points to find the point that is *beyond* this length.
						while (lengthAtPointV > m_pointCurveLocations[Cslice][cp+1])
							cp++;
						
						// Consecutive curve points must not coincide, or this divides by zero. The
						// segment and fraction are measured on Cslice and then reused for
						// Cslice+1.
						double fracDist = (lengthAtPointV-m_pointCurveLocations[Cslice][cp])/(m_pointCurveLocations[Cslice][cp+1]-m_pointCurveLocations[Cslice][cp]);
						
						int c2 = (cp==0)?0:cp-1;
						int c3 = (cp==numPointsPerCurve-2)?cp+1:cp+2;
						
						VECTOR3D location = hdrcInterpolation.lerp(
								hdrcInterpolation.catrom(curveMatrices[Cslice][c2].getOffsetVector(), 
										curveMatrices[Cslice][cp].getOffsetVector(), 
										curveMatrices[Cslice][cp+1].getOffsetVector(), 
										curveMatrices[Cslice][c3].getOffsetVector(), fracDist),
								hdrcInterpolation.catrom(curveMatrices[Cslice+1][c2].getOffsetVector(), 
										curveMatrices[Cslice+1][cp].getOffsetVector(), 
										curveMatrices[Cslice+1][cp+1].getOffsetVector(), 
										curveMatrices[Cslice+1][c3].getOffsetVector(), fracDist),
								frac);
						
						//take the image plane normal for that slice and position the point along it.
						// build that normal.
						VECTOR3D planeNormal = hdrcInterpolation.lerp(
								hdrcInterpolation.catrom(curveMatrices[Cslice][c2].getXVector(),
										curveMatrices[Cslice][cp].getXVector(), 
										curveMatrices[Cslice][cp+1].getXVector(), 
										curveMatrices[Cslice][c3].getXVector(), fracDist),
								hdrcInterpolation.catrom(curveMatrices[Cslice+1][c2].getXVector(), 
										curveMatrices[Cslice+1][cp].getXVector(), 
										curveMatrices[Cslice+1][cp+1].getXVector(), 
										curveMatrices[Cslice+1][c3].getXVector(), fracDist),
								frac);
						// Blending two unit vectors gives a shorter vector, so it is renormalised
						// before being used as a step direction.
						planeNormal.normalize();
					
					// One we have the point, we need to create the line of points we want to sample.
					
					// Step back half of m_linearAxisLength along the normal to get the first point.
					
					location = location.add(planeNormal.scale(-m_linearAxisLength*0.5));
					
					
					VECTOR3D firstPoint = location;
					
					VECTOR3D inc = planeNormal.scale(spacing);
					
					m_latticePoints[u][v] = new VECTOR3D[qlen];
					
					for (int n=0; n<qlen; n++){
						m_latticePoints[u][v][n]=firstPoint;
						firstPoint = firstPoint.add(inc);
					}
				}//next v
			}
			
			// set up our average locations.
			qlen--;
			// One fewer per axis: the averages are for the 63^3 cells between lattice points, not
			// for the points themselves.
			m_latticeAverageLoc = new VECTOR3D[qlen][][];
			for (int u=0; u<qlen; u++){
				m_latticeAverageLoc[u] = new VECTOR3D[qlen][];
				for (int v=0; v<qlen; v++){	// Which point we're on
					m_latticeAverageLoc[u][v] = new VECTOR3D[qlen];
					
					for (int w=0; w<qlen; w++){
						VECTOR3D[] cube = buildLattice(u, v, w, m_latticePoints);
						
						VECTOR3D addedLocs = new VECTOR3D(0, 0, 0);
						for (int x=0; x<cube.length; x++)
							addedLocs = addedLocs.add(cube[x]);
						
						// Now we just divide the length by the number of points
						m_latticeAverageLoc[u][v][w] = addedLocs.scale(1.0/cube.length);
					}
				}
			}
			// The curved lattice lines can now be stepped through (spaced m_linearAxisLength / (NUM_DIVISIONS-1) apart.)
		}
		

		public double getLinearAxisLength(){
			return m_linearAxisLength;
		}
		
		
		// if we imagine that the image is curved like a sausage, 
		//  the vector on the sausage should be a 3-dimensional
		//   vector on the sausage at the appropriate coordinates.
		public VECTOR3D toCurved(VECTOR3D vLocation){
			
			VECTOR3D loc;
			
			double bestDist = Double.MAX_VALUE;
			
			int bestu = -1, bestv = -1, bestw = -1;
			// Exhaustive search over all 63^3 cell centres on every call; the nearest centre picks
			// the cell to interpolate in.
			for (int u=0; u<NUM_DIVISIONS-1; u++){
				for (int v=0; v<NUM_DIVISIONS-1; v++){
					for (int w=0; w<NUM_DIVISIONS-1; w++){
						// Now we have to find which point is closest to us...
						double dist = vLocation.sub(m_latticeAverageLoc[u][v][w]).length();
						
						if (dist<bestDist){
							bestu = u;
							bestv = v;
							bestw = w;
							bestDist = dist;
						}
					}
				}
			}
				
			// Stays -1 only if no distance compared below MAX_VALUE, such as when every distance
			// is NaN.
			if (bestu!=-1){
				VECTOR3D[] cube = buildLattice(bestu, bestv, bestw, m_latticePoints);
					
				// Where is the location we're looking for in the cube about it?
				VECTOR3D amt = getInterpolationAmounts(vLocation, cube);

				
				// Adding the cell index to the in-cell fraction gives a lattice coordinate from 0
				// to 63, which the next step scales to 0..1.
				amt.x = amt.x + bestu;
				amt.y = amt.y + bestv;
				amt.z = amt.z + bestw;
				
				// Finally, convert back from (bestu, bestv, bestw) to 0-1
				amt = amt.scale(1.0/(NUM_DIVISIONS-1));
				
				// now, we need to invert what we did in fromCurved... converting to 0-1.
				// We'll need to do some magic on the returned location...
				loc = new VECTOR3D(
						m_bXIsLinear?amt.z:amt.y,
						m_bXIsLinear?amt.y:amt.z,
						amt.x);
				// Recentres 0..1 on the origin, so 0.5 maps to 0.
				loc.x = (loc.x - 0.5)*m_curvedLengths.x;
				loc.y = (loc.y - 0.5)*m_curvedLengths.y;
				loc.z = (loc.z - 0.5)*m_curvedLengths.z;
			}else
				return null;
			
			return loc;
		}
		
		public VECTOR3D fromCurved(VECTOR3D vRealLoc){
			if ((vRealLoc.x<m_curvedVolumeBoxPoints[0].x)||(vRealLoc.x>m_curvedVolumeBoxPoints[1].x)||
					(vRealLoc.y<m_curvedVolumeBoxPoints[0].y)||(vRealLoc.y>m_curvedVolumeBoxPoints[2].y)||
					(vRealLoc.z<m_curvedVolumeBoxPoints[0].z)||(vRealLoc.z>m_curvedVolumeBoxPoints[4].z))
					return null;
			
			// We want to return a *location* - not a lattice point.
			// we can return a location by taking the lattice point location and then adding a portion along x?
			
			double x, y, z;
			
			// Maps the centred coordinate to lattice units, e.g. 0 gives 31.5, cell 31 at fraction
			// 0.5.
			x = ((vRealLoc.x+m_curvedLengths.x*0.5)/(m_curvedLengths.x))*(NUM_DIVISIONS-1);
			y = ((vRealLoc.y+m_curvedLengths.y*0.5)/(m_curvedLengths.y))*(NUM_DIVISIONS-1);
			z = ((vRealLoc.z+m_curvedLengths.z*0.5)/(m_curvedLengths.z))*(NUM_DIVISIONS-1);

			// Now that we have these, we can break into their integer and fractional parts
			int xi, yi, zi;
			
			// The upper face gives 63, which is read as the end of the last cell (62, fraction 1).
			xi = Math.min((int)x, NUM_DIVISIONS-2); yi = Math.min((int)y, NUM_DIVISIONS-2); zi = Math.min((int)z, NUM_DIVISIONS-2);
			
			x = x-xi; y = y-yi; z = z-zi;
			
			// OK, now we have the appropriate info - but we need to apply it to the spline-based line definitions.
			// This is actually really easy.
			// 1. Y and Z are avoided.
			// 2. X has the line (y, z) drawn through that position in space. Wherever this line intersects the longintudinal curve, that's the location.

			return getInterpolation(z, m_bXIsLinear?x:y, m_bXIsLinear?y:x, zi, m_bXIsLinear?xi:yi, m_bXIsLinear?yi:xi, m_latticePoints);
		}
		
		
		// We need to get the distances from the planes.
		protected VECTOR3D getInterpolationAmounts(VECTOR3D vLocation, VECTOR3D[] vVolumeCorners){
			VECTOR3D amts = new VECTOR3D();
				
			// Each section needs a plane equation - so we'll start with our normal box coords.
			// top back left, bot back left, top front left, bot front left, top back right...
			
			// first, X - the plane containing 0, 1, 2
			PLANEEQF eq = hdrc3DHelpers.getPlaneEquation(vVolumeCorners[0], vVolumeCorners[1], vVolumeCorners[2]);
			
			// Signed distance from the cell face at u divided by the same plane's signed distance
			// of the opposite corner, so it is the 0..1 fraction across the cell whichever way the
			// normal points. Points outside the cell give values outside 0..1.
			amts.x = (vLocation.x*eq.a + vLocation.y*eq.b + vLocation.z*eq.c + eq.d)/(vVolumeCorners[4].x*eq.a + vVolumeCorners[4].y*eq.b + vVolumeCorners[4].z*eq.c + eq.d);
					
			eq = hdrc3DHelpers.getPlaneEquation(vVolumeCorners[0], vVolumeCorners[2], vVolumeCorners[4]);
			
			amts.y = (vLocation.x*eq.a + vLocation.y*eq.b + vLocation.z*eq.c + eq.d)/(vVolumeCorners[1].x*eq.a + vVolumeCorners[1].y*eq.b + vVolumeCorners[1].z*eq.c + eq.d);
	
			// Corners 0, 1 and 5 span the face at w, so the result is the fraction along w.
			eq = hdrc3DHelpers.getPlaneEquation(vVolumeCorners[1], vVolumeCorners[0], vVolumeCorners[5]);
			
			amts.z = (vLocation.x*eq.a + vLocation.y*eq.b + vLocation.z*eq.c + eq.d)/(vVolumeCorners[2].x*eq.a + vVolumeCorners[2].y*eq.b + vVolumeCorners[2].z*eq.c + eq.d);
			
			return amts;
		}
		
		protected VECTOR3D getInterpolation(double z, double x, double y, 
				int ZCubeLoc, int XCubeLoc, int YCubeLoc, 
				VECTOR3D[][][] lattice){
			// Ends repeat the boundary point as a control point; XCubeLoc must be
			// 0..NUM_DIVISIONS-2 so c4 stays in range.
			int c1 = (XCubeLoc==0)?0:XCubeLoc-1;
			int c4 = (XCubeLoc==(NUM_DIVISIONS-2))?XCubeLoc+1:XCubeLoc+2;
			
			VECTOR3D A, B, C, D, AB, CD;
			A = hdrcInterpolation.catrom(
					lattice[ZCubeLoc][YCubeLoc][c1],
					lattice[ZCubeLoc][YCubeLoc][XCubeLoc],
					lattice[ZCubeLoc][YCubeLoc][XCubeLoc+1],
					lattice[ZCubeLoc][YCubeLoc][c4], x);
			

			B = hdrcInterpolation.catrom(
					lattice[ZCubeLoc][YCubeLoc+1][c1],
					lattice[ZCubeLoc][YCubeLoc+1][XCubeLoc],
					lattice[ZCubeLoc][YCubeLoc+1][XCubeLoc+1],
					lattice[ZCubeLoc][YCubeLoc+1][c4], x);

			C = hdrcInterpolation.catrom(
					lattice[ZCubeLoc+1][YCubeLoc][c1],
					lattice[ZCubeLoc+1][YCubeLoc][XCubeLoc],
					lattice[ZCubeLoc+1][YCubeLoc][XCubeLoc+1],
					lattice[ZCubeLoc+1][YCubeLoc][c4], x);
			

			D = hdrcInterpolation.catrom(
					lattice[ZCubeLoc+1][YCubeLoc+1][c1],
					lattice[ZCubeLoc+1][YCubeLoc+1][XCubeLoc],
					lattice[ZCubeLoc+1][YCubeLoc+1][XCubeLoc+1],
					lattice[ZCubeLoc+1][YCubeLoc+1][c4], x);

			// Catmull-Rom runs only along the normal axis; the curve and slice axes are blended
			// linearly.
			AB = hdrcInterpolation.lerp(A, B, y);
			CD = hdrcInterpolation.lerp(C, D, y);

			return hdrcInterpolation.lerp(AB, CD, z);
		}
		
		protected double getSumOfDistances(VECTOR3D p, VECTOR3D[] a){
			double d = 0;
			for (int c=0; c<a.length; c++)
				d+=p.sub(a[c]).length();
			return d;
		}
		
		// Returns the eight corners of the lattice cube at (u, v, w).
		protected VECTOR3D[] buildLattice(int u, int v, int w, VECTOR3D[][][] lattice){
			// Corner index bits: 1 steps v, 2 steps w, 4 steps u. getInterpolationAmounts depends
			// on this order.
			return new VECTOR3D[]{
				lattice[u][v][w],
				lattice[u][v+1][w],
				lattice[u][v][w+1],
				lattice[u][v+1][w+1],
				
				lattice[u+1][v][w],
				lattice[u+1][v+1][w],
				lattice[u+1][v][w+1],
				lattice[u+1][v+1][w+1],
			};
		}
		
		

	
}

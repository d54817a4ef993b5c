/*
 * Blends two snapshots of render parameters at a fraction perc_b, where 0 gives start and 1 gives
 * curr. interpolate is the entry point. It clones start, then blends the transform either by slerp
 * or by squad, and in the squad case moves the offset along an arc-length Catmull-Rom path. It
 * then fills the other fields through the typed lerp overloads. Render ranges are blended point by
 * point, with opacities on a log2 scale and colours packed as ints with red in the low byte, and
 * their points are then re-spaced on the x axis. catromConstantVelocity keeps its arc-length table
 * in public static fields that every caller shares under one lock.
 */
package com.solmelin.hdrc.utils.interpolation;

import com.solmelin.hdrcsrv.CUT_PLANE_PARAMS;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.QUATD;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Color;

/**
 * Implementing hdrcDefines brings its constants, such as MAX_CUTPLANES, into scope unqualified.
 */
public class hdrcInterpolation implements hdrcDefines {

	
	/**
	 * Weighted sum: perc_b 0 returns a and 1 returns b, while values outside 0..1 extrapolate.
	 * Example: a=10, b=20, perc_b=0.25 gives 12.5.
	 */
	public static double lerp(double a, double b, double perc_b) {
		return perc_b*b+(1-perc_b)*a;
	}
	
	/**
	 * Takes the four-point spline arguments but blends only y1 and y2 linearly, ignoring y0 and
	 * y3.
	 */
	public static double lerp(double y0, double y1, double y2, double y3, double t) {
		return lerp(y1, y2, t);
    }
	
	public static VECTOR3D lerp(VECTOR3D a, VECTOR3D b, double perc_b) {
		return new VECTOR3D(lerp(a.x, b.x, perc_b),lerp(a.y, b.y, perc_b),lerp(a.z, b.z, perc_b));
	}
	
	/**
	 * The double result is truncated toward zero, then clamped to the range of a and b. Example:
	 * a=10, b=20, perc_b=0.55 gives 15.5, truncated to 15; perc_b=1.5 gives 25, clamped to 20.
	 */
	public static int lerp(int a, int b, double perc_b) {
		int l = (int)(lerp((double)a, (double)b, perc_b));
		return Math.max(Math.min(a,b),Math.min(Math.max(a,b),l));
	}
	
	/**
	 * Same clamp as the int version, without truncation.
	 */
	public static float lerp(float a, float b, double perc_b) {
		float l = (float)(lerp((double)a, (double)b, perc_b));
		return Math.max(Math.min(a,b),Math.min(Math.max(a,b),l));
	}
	
	/**
	 * Each channel uses the clamped int lerp, and the result is built from red, green and blue
	 * only, so any alpha in A or B is not carried over.
	 */
	public static Color lerp(Color A, Color B, double perc_b) {
		return new Color(
				lerp(A.getRed(),B.getRed(),perc_b),
				lerp(A.getGreen(),B.getGreen(),perc_b),
				lerp(A.getBlue(),B.getBlue(),perc_b)
				);
	}

	/**
	 * Type and Status come from a. If either plane has Status 0, the plane of a is used unchanged;
	 * otherwise the four plane coefficients are blended.
	 */
	public static CUT_PLANE_PARAMS lerp(CUT_PLANE_PARAMS a, CUT_PLANE_PARAMS b, double perc_b) {
		CUT_PLANE_PARAMS c = new CUT_PLANE_PARAMS();
		c.Type = a.Type;
		c.Status = a.Status;
		if (a.Status == 0 || b.Status == 0) {
			c.Plane = a.Plane;
		} else {
			c.Plane.a = lerp(a.Plane.a, b.Plane.a, perc_b);
			c.Plane.b = lerp(a.Plane.b, b.Plane.b, perc_b);
			c.Plane.c = lerp(a.Plane.c, b.Plane.c, perc_b);
			c.Plane.d = lerp(a.Plane.d, b.Plane.d, perc_b);
		}
		return c;
	}

	/**
	 * Equals 4096/12: log2(4096) is 12, so toInternalY(4096) comes out at about 4096.
	 */
	private static final double TWELVE_TO_4096 = 341.3333333;
	private static double log2(double x) {
		return Math.log(x) / Math.log(2.0);
	}
	// maps an opacity value onto a scaled log2 axis
	protected static double toInternalY(double y) {
		double interp = y;
		// Zero stays 0 instead of becoming log2(0), which is negative infinity; 1 also maps to 0,
		// since log2(1) is 0.
		if (interp != 0.0) {
			interp = log2(interp);
		}
		return interp * TWELVE_TO_4096;
	}
	// inverse of toInternalY, clamped near the top of the range
	protected static double toExternalY(double y) {
		double interp = y / TWELVE_TO_4096;
		// An internal 0 maps back to 0, not to 2^0=1, matching the zero case of toInternalY.
		if (interp != 0.0) {
			interp = Math.pow(2.0,interp);
		}
		if (interp > 4000.0) {
			interp = 4095.0;
		}
		return interp;
	}
	
	/**
	 * Blending on the log scale gives a geometric rather than an arithmetic midpoint. Example:
	 * a=16, b=256, perc_b=0.5 gives internal values 1365.3 and 2730.7, with midpoint 2048, which
	 * is 2^6, so 64. A zero end acts like 1 until perc_b reaches it exactly.
	 */
	public static int lerpOpacity(int a, int b, double perc_b) {
		// lerp in log space
		double loba = toInternalY(a);
		double lobb = toInternalY(b);
		double lobl = lerp(loba,lobb,perc_b);
		int l = (int)toExternalY(lobl);
		// but force it to stay between min and max of the ranges
		return Math.max(Math.min(a,b),Math.min(Math.max(a,b),l));
	}

	/**
	 * Type and Status come from a. If either side has Status 1, the point count and point array of
	 * a are taken as they are; otherwise the counts may differ and the result takes the larger.
	 */
	public static RENDER_RANGE_PARAMS lerp(RENDER_RANGE_PARAMS a, RENDER_RANGE_PARAMS b, double perc_b) {
		RENDER_RANGE_PARAMS c = new RENDER_RANGE_PARAMS();
		
		c.Type = a.Type;
		c.Status = a.Status;
		if (a.Status == 1 || b.Status == 1) {
			c.iPnt = a.iPnt;
			c.aPnt = a.aPnt;
		} else {
			c.iPnt = Math.max(a.iPnt, b.iPnt);
			int min_ipnt = Math.min(a.iPnt, b.iPnt);
			for (int ii=0; ii<min_ipnt; ii++) {
				// For indices present in both lists: x uses the clamped int lerp, both opacities
				// go through lerpOpacity, colours are unpacked, blended and repacked, and lighting
				// comes from a.
				c.aPnt[ii].x = lerp(a.aPnt[ii].x, b.aPnt[ii].x, perc_b);
				c.aPnt[ii].y = lerpOpacity(a.aPnt[ii].y, b.aPnt[ii].y, perc_b);
				c.aPnt[ii].y2 = lerpOpacity(a.aPnt[ii].y2, b.aPnt[ii].y2, perc_b);
				c.aPnt[ii].c = fromColor(lerp(toColor(a.aPnt[ii].c), toColor(b.aPnt[ii].c), perc_b));
				c.aPnt[ii].c2 = fromColor(lerp(toColor(a.aPnt[ii].c2), toColor(b.aPnt[ii].c2), perc_b));
				c.aPnt[ii].lighting1 = a.aPnt[ii].lighting1;
				c.aPnt[ii].lighting2 = a.aPnt[ii].lighting2;
			}			
			// Points past the shorter list fade: both opacities go toward or from 0, and x slides
			// toward the other side's last point, as does the colour of the first of them; the other
			// colours and the lighting stay their own. When the other list is empty, x stays put.
			if (a.iPnt > b.iPnt) {
				// Point min_ipnt is set here; the loop sets its x and y again to the same values
				// but skips its colour when min_ipnt > 0, so the blended colour set here is kept.
				if (min_ipnt > 0) {
					c.aPnt[min_ipnt].x = lerp(a.aPnt[min_ipnt].x, b.aPnt[min_ipnt-1].x, perc_b);
					c.aPnt[min_ipnt].y = lerpOpacity(a.aPnt[min_ipnt].y, 0, perc_b);
					c.aPnt[min_ipnt].c = fromColor(lerp(toColor(a.aPnt[min_ipnt].c), toColor(b.aPnt[min_ipnt-1].c), perc_b));
				}
				for (int ii=min_ipnt; ii<a.iPnt; ii++) {
					if (min_ipnt > 0) {
						c.aPnt[ii].x = lerp(a.aPnt[ii].x, b.aPnt[min_ipnt-1].x, perc_b);
					} else {
						// With no points on the other side there is no last point to slide toward.
						c.aPnt[ii].x = a.aPnt[ii].x;
					}
					c.aPnt[ii].y = lerpOpacity(a.aPnt[ii].y, 0, perc_b);
					c.aPnt[ii].y2 = lerpOpacity(a.aPnt[ii].y2, 0, perc_b);
					if (ii > min_ipnt || min_ipnt == 0)
						c.aPnt[ii].c = a.aPnt[ii].c;
					c.aPnt[ii].c2 = a.aPnt[ii].c2;
					c.aPnt[ii].lighting1 = a.aPnt[ii].lighting1;
					c.aPnt[ii].lighting2 = a.aPnt[ii].lighting2;
				}
			} else if (a.iPnt < b.iPnt) {
				// Mirror of the branch above with a and b swapped, so the extra points of b fade
				// in from opacity 0.
				if (min_ipnt > 0) {
					c.aPnt[min_ipnt].x = lerp(a.aPnt[min_ipnt-1].x, b.aPnt[min_ipnt].x, perc_b);
					c.aPnt[min_ipnt].y = lerpOpacity(0, b.aPnt[min_ipnt].y, perc_b);
					c.aPnt[min_ipnt].c = fromColor(lerp(toColor(a.aPnt[min_ipnt-1].c), toColor(b.aPnt[min_ipnt].c), perc_b));
				}
				for (int ii=min_ipnt; ii<b.iPnt; ii++) {
					if (min_ipnt > 0) {
						c.aPnt[ii].x = lerp(a.aPnt[min_ipnt-1].x, b.aPnt[ii].x, perc_b);
					} else {
						c.aPnt[ii].x = b.aPnt[ii].x;
					}
					c.aPnt[ii].y = lerpOpacity(0, b.aPnt[ii].y, perc_b);
					c.aPnt[ii].y2 = lerpOpacity(0, b.aPnt[ii].y2, perc_b);
					if (ii > min_ipnt || min_ipnt == 0)
						c.aPnt[ii].c = b.aPnt[ii].c;
					c.aPnt[ii].c2 = b.aPnt[ii].c2;
					c.aPnt[ii].lighting1 = b.aPnt[ii].lighting1;
					c.aPnt[ii].lighting2 = b.aPnt[ii].lighting2;
				}			
			}
			
			// finally, guarantee all points are separated by at least 16 in x axis
			int lastX = -1;
			for (int ii=0; ii<c.iPnt; ii++) {
				if (c.aPnt[ii].x <= lastX+15) {
					c.aPnt[ii].x = lastX+16;
				}
				lastX = c.aPnt[ii].x;
			}			
		}
		
		return c;
	}

	/**
	 * The result has a's length, so b needs at least as many entries.
	 */
	public static RENDER_RANGE_PARAMS[] lerp(RENDER_RANGE_PARAMS[] a, RENDER_RANGE_PARAMS[] b, double perc_b) {
		RENDER_RANGE_PARAMS c[] = new RENDER_RANGE_PARAMS[a.length];
		for (int i=0; i<a.length; i++) {
			c[i] = lerp(a[i], b[i], perc_b);
		}
		return c;
	}

	/**
	 * Same for each row; c2 needs at least as many rows as c1.
	 */
	public static RENDER_RANGE_PARAMS[][] lerp(RENDER_RANGE_PARAMS[][] c1,RENDER_RANGE_PARAMS[][] c2,double t) {
		RENDER_RANGE_PARAMS[][] y = new RENDER_RANGE_PARAMS[c1.length][];
		for (int i=0; i<c1.length; i++) {
			y[i] = lerp( c1[i], c2[i], t);
		}
		return y;
	}

	/**
	 * Fields not set below keep their values from the clone of start. prev and next are read only
	 * when use_squad is true, as the outer neighbours for squad and the Catmull-Rom path.
	 */
	public static RENDER_PARAMS interpolate(RENDER_PARAMS prev, RENDER_PARAMS start, RENDER_PARAMS curr, RENDER_PARAMS next, double perc_b, boolean use_squad) {
		
		RENDER_PARAMS interp_param_next = start.ourClone();
		
		{
			if (use_squad) {
				QUATD q = prev.Transform.toQuat();			
				interp_param_next.Transform = start.Transform.toQuat().squad(q,curr.Transform.toQuat(),next.Transform.toQuat(), perc_b).toMatrix();
				
				// re-orthogonalize the rotation axes
				MATRIX44D m = interp_param_next.Transform;
				VECTOR3D x = new VECTOR3D(m.m11,m.m21,m.m31);
				VECTOR3D y = new VECTOR3D(m.m12,m.m22,m.m32);
				VECTOR3D z = new VECTOR3D(m.m13,m.m23,m.m33);
				VECTOR3D offset = new VECTOR3D();
				
				// z keeps its direction. y is rebuilt perpendicular to z and x, then x
				// perpendicular to y and z, so the axes are mutually perpendicular before they are
				// normalized.
				y = z.cross(x);
				x = y.cross(z);
				x.normalize();
				y.normalize();
				z.normalize();

				// The translation moves along a Catmull-Rom path through the four offsets at even
				// arc-length speed, rather than by the plain lerp of the other branch.
				offset = catromConstantVelocity(prev.Transform.getOffsetVector(), start.Transform.getOffsetVector(), curr.Transform.getOffsetVector(), next.Transform.getOffsetVector(), perc_b);
				
				interp_param_next.Transform = new MATRIX44D(x,y,z,offset);
			} else {
				// Rotation is slerped between start and curr only, and the fourth column is then
				// blended linearly.
				interp_param_next.Transform = start.Transform.toQuat().slerp(curr.Transform.toQuat(), perc_b).toMatrix();
				interp_param_next.Transform.m14 = lerp(start.Transform.m14, curr.Transform.m14, perc_b);
				interp_param_next.Transform.m24 = lerp(start.Transform.m24, curr.Transform.m24, perc_b);
				interp_param_next.Transform.m34 = lerp(start.Transform.m34, curr.Transform.m34, perc_b);
				interp_param_next.Transform.m44 = lerp(start.Transform.m44, curr.Transform.m44, perc_b);				
			}
		}
		
		// Zoom is blended through its reciprocal. Example: zooms 1 and 4 at perc_b 0.5 give
		// 1/((1+0.25)/2) = 1.6, not 2.5.
		interp_param_next.Zoom = (float) ( 1.0 / lerp(1.0 / start.Zoom, 1.0 / curr.Zoom, perc_b));
		interp_param_next.Quality = lerp(start.Quality, curr.Quality, perc_b);
		interp_param_next.DesiredFPS = lerp(start.DesiredFPS, curr.DesiredFPS, perc_b);
		interp_param_next.RenderRangeMin = lerp(start.RenderRangeMin, curr.RenderRangeMin, perc_b);
		interp_param_next.RenderRangeMax = lerp(start.RenderRangeMax, curr.RenderRangeMax, perc_b);
		
		// A range counts as visible when its Status is 0 and it has points, and start and curr are
		// counted separately. The loop bound comes from the clone of start, so curr needs at least
		// as many ranges.
		int numVisibleStart=0, numVisibleCurr=0;
		for (int k=0; k<interp_param_next.RenderRanges.length; k++) {
			interp_param_next.RenderRanges[k] = lerp(start.RenderRanges[k], curr.RenderRanges[k], perc_b);
			if (start.RenderRanges[k].Status == 0 && start.RenderRanges[k].iPnt > 0) {
				numVisibleStart++;
			}
			if (curr.RenderRanges[k].Status == 0 && curr.RenderRanges[k].iPnt > 0) {
				numVisibleCurr++;
			}
		}

		// if the number of visible ranges differs, push the points of the extra
		// ranges beyond the last point of the last common range
		int min = Math.min(numVisibleStart, numVisibleCurr);
		int max = Math.max(numVisibleStart, numVisibleCurr);
		// The range at index min-1 is treated as the last common one. Example: with min 1 and max
		// 2, if range 0 reaches x 200, last becomes 216. Points of range 1 at 100 and 250 become
		// 216 and stay at 250, because last advances, to 232, only when a point is moved.
		if (max != min && min > 0) {
			int addval = 16;
			int last = getMaxXVal(interp_param_next.RenderRanges[min-1]);
			last += addval;
			
			for (int k=min; k<max; k++) {
				if (interp_param_next.RenderRanges[k].Status == 0) {
					for (int i=0; i<interp_param_next.RenderRanges[k].iPnt; i++) {
						if (interp_param_next.RenderRanges[k].aPnt[i].x <= last) {
							interp_param_next.RenderRanges[k].aPnt[i].x = last;
							last += addval;
						}
					}
				}
			}
		}
		
		interp_param_next.ViewAngle = lerp(start.ViewAngle, curr.ViewAngle, perc_b);
		interp_param_next.SlabThickness = lerp(start.SlabThickness, curr.SlabThickness, perc_b);
		interp_param_next.GradInsenSlab = lerp(start.GradInsenSlab, curr.GradInsenSlab, perc_b);
		interp_param_next.BackColor = fromColor(lerp(toColor(start.BackColor), toColor(curr.BackColor), perc_b));
		interp_param_next.Brightness = lerp(start.Brightness, curr.Brightness, perc_b);
		interp_param_next.Shininess = lerp(start.Shininess, curr.Shininess, perc_b);
		interp_param_next.Reflection = lerp(start.Reflection, curr.Reflection, perc_b);
		interp_param_next.RaycastingPrecision = lerp(start.RaycastingPrecision, curr.RaycastingPrecision, perc_b);
		
		// Both parameter sets need at least MAX_CUTPLANES planes.
		for (int k=0; k<MAX_CUTPLANES; k++) {
			interp_param_next.CutPlanes[k] = lerp(start.CutPlanes[k], curr.CutPlanes[k], perc_b);
		}

		interp_param_next.RenderImageSize.cx = lerp(start.RenderImageSize.cx, curr.RenderImageSize.cx, perc_b);
		interp_param_next.RenderImageSize.cy = lerp(start.RenderImageSize.cy, curr.RenderImageSize.cy, perc_b);

		return interp_param_next;		
	}

	/**
	 * Returns -1 for a non-zero Status or an empty range, so the caller's start value becomes 15.
	 */
	private static int getMaxXVal(RENDER_RANGE_PARAMS param) {
		if (param.Status == 0) {
			int max = -1;
			for (int i=0; i<param.iPnt; i++) {
				max = Math.max(param.aPnt[i].x, max);
			}
			return max;
		}
		return -1;
	}

	/**
	 * Cache for catromConstantVelocity: the four key vectors of the last table built, and in
	 * g_lookup its normalized arc lengths at t = 0, 0.01, ..., 1. Every caller shares them.
	 */
	public static Object g_catromCVMutex = new Object();
	public static VECTOR3D g_prev, g_start, g_finish, g_next;
	public static double[] g_lookup = new double[101];
	
	// Catmull-Rom interpolation reparameterized by arc length, using a cached
	// lookup table of normalized cumulative distances
	public static VECTOR3D catromConstantVelocity(VECTOR3D prev, VECTOR3D a, VECTOR3D b, VECTOR3D next, double perc_b) {
		
		synchronized (g_catromCVMutex) {
			
			// The cache check compares references, not values, so equal vectors passed as
			// different objects rebuild the table.
			if (g_prev != prev || g_start != a || g_finish != b || g_next != next) {
				
				g_prev = prev;
				g_start = a;
				g_finish = b;
				g_next = next;
				
				VECTOR3D last = g_start;
				VECTOR3D start = last;
				VECTOR3D curr = last;
				double dist = 0.0;
				// Samples the curve at 101 values of t and stores the running sum of chord
				// lengths.
				for (int i=0; i<=100; i++) {
					if (i == 0) {
						g_lookup[i] = 0;
					} else {
						
						double perc = i/100.0;
						
						curr = catrom(prev, a, b, next, perc);
						VECTOR3D delta = curr.sub(last);
						dist += delta.length();
						g_lookup[i] = dist;
						last = curr;
					}
				}		
				
				// After dividing by the total, the entries run from 0 to 1. If the curve has zero
				// length every entry becomes NaN, no comparison below succeeds, and b is returned.
				for (int i=0; i<=100; i++) {
					g_lookup[i] /= dist;
				}
				
			}
			
			// Finds the first sample whose fraction exceeds perc_b and interpolates toward the
			// sample before it. Example: 0.48 at i=49 and 0.50 at i=50 with perc_b 0.49 gives pt
			// 0.5, the midpoint of the curve points at t 0.49 and 0.50. A negative perc_b returns
			// a, and 1 or more falls through to b.
			for (int i=0; i<=100; i++) {
				if (g_lookup[i] > perc_b) {
					if (i==0) {
						return new VECTOR3D(a);
					} else {
						double pt = perc_b - g_lookup[i-1];
						pt /= (g_lookup[i] - g_lookup[i-1]);
						return lerp(catrom(prev, a, b, next, (i-1) / 100.0), catrom(prev, a, b, next, i / 100.0), pt);
					}
				}
			}
			return new VECTOR3D(b); // if all else fails, just return b
		}
	}

	public static VECTOR3D catrom(VECTOR3D prev, VECTOR3D start, VECTOR3D end, VECTOR3D next, double t) {

		VECTOR3D interp = new VECTOR3D();

		interp.x = catrom(prev.x, start.x, end.x, next.x, t);
		interp.y = catrom(prev.y, start.y, end.y, next.y, t);
		interp.z = catrom(prev.z, start.z, end.z, next.z, t);

		return interp;
	}

	/**
	 * Sums steps chord lengths between samples at t = 0, 1/steps, ..., 1. Because t grows by
	 * repeated addition, the last sample may differ slightly from 1.
	 */
	public static double catmullRom3DDistance(VECTOR3D prev, VECTOR3D start, VECTOR3D end, VECTOR3D next, int steps) {
		double inc = 1.0/steps;
		double t = 0.0;
		double dist = 0.0;
		VECTOR3D old = new VECTOR3D(	catrom(prev.x, start.x, end.x, next.x, t),
				catrom(prev.y, start.y, end.y, next.y, t),
				catrom(prev.z, start.z, end.z, next.z, t));
		t += inc;
		for (int i=0; i<steps; i++) {
			VECTOR3D curr = new VECTOR3D(catrom(prev.x, start.x, end.x, next.x, t),
					catrom(prev.y, start.y, end.y, next.y, t),
					catrom(prev.z, start.z, end.z, next.z, t));
			dist += curr.sub(old).length();
			old = curr;
			t += inc;
		}		
		return dist;
	}

	/**
	 * Red goes to bits 0-7, green to 8-15 and blue to 16-23. Example: red 0x12, green 0x34, blue
	 * 0x56 gives 0x563412.
	 */
	public static int fromColor(Color c) {
		return c.getRed() | (c.getGreen() << 8) | (c.getBlue() << 16) ;
	}
	
	/**
	 * Inverse of fromColor: bits above 23 are ignored and the colour is opaque.
	 */
	public static Color toColor(int c) {
		return new Color((c&0xFF),(c>>8)&0xFF,(c>>16)&0xFF);
	}	
	
	/**
	 * Catmull-Rom weights, which always sum to 1. At t=0 they are 0, 1, 0, 0 and at t=1 they are
	 * 0, 0, 1, 0, so the curve meets the two inner points.
	 */
	private static double B1(double t) { return (-(t * t * t) + (2.0 * (t * t)) - t) / 2.0; }
	private static double B2(double t) { return ((3.0 * (t * t * t)) - (5.0 * (t * t)) + 2.0) / 2.0; }
	private static double B3(double t) { return (-(3.0 * (t * t * t)) + (4.0 * (t * t)) + t) / 2.0; }
	private static double B4(double t) { return ((t * t * t) - (t * t)) / 2.0; }

	/**
	 * Cubic B-spline weights, which also sum to 1. At t=0 they are 1/6, 4/6, 1/6, 0, so the curve
	 * does not pass through the control points.
	 */
	private static double BSB1(double t) { return   (((-t + 3) * t - 3) * t + 1) / 6.0; }
	private static double BSB2(double t) { return   ((3*t - 6) * t * t + 4) / 6.0; }
	private static double BSB3(double t) { return   (((-3*t + 3) * t + 3) * t + 1) / 6.0; }
	private static double BSB4(double t) { return   t * t * t / 6.0; }	
	
	public static double catrom(double a, double b, double c, double d, double t) {
		return a*B1(t) + b*B2(t) + c*B3(t) + d*B4(t);	
	}

	public static double bspline(double a, double b, double c, double d, double t) {
		return a*BSB1(t) + b*BSB2(t) + c*BSB3(t) + d*BSB4(t);
	}

	/**
	 * Truncates, then clamps to the range of b and c, cutting overshoot past the inner points.
	 * Example: with b=10 and c=20, a result of 22.7 becomes 20.
	 */
	public static int catrom(int a, int b, int c, int d, double t) {		
		int l = (int)(catrom((double)a, (double)b, (double)c, (double)d, t));
		return Math.max(Math.min(b,c),Math.min(Math.max(b,c),l));
	}
	
	public static float catrom(float a, float b, float c, float d, double t) {
		float l = (float)(catrom((double)a, (double)b, (double)c, (double)d, t));
		return Math.max(Math.min(b,c),Math.min(Math.max(b,c),l));
	}
	

	/**
	 * With g above 1 and p in 0..1, easeIn starts slowly and easeOut starts quickly. Example:
	 * p=0.5 and g=2 give 0.25 and about 0.707.
	 */
	public static double easeIn(double p, double g) { return (Math.pow(p, g)); }
	public static double easeOut(double p, double g) { return (Math.pow(p, 1/g)); }
	
}

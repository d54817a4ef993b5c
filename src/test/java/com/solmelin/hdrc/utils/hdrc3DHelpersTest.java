/*
 * Checks hdrc3DHelpers numerically. It covers parallel and perspective projection of volume points
 * into render-image pixels and back, plane equations, snapping and intersection, rotation about an
 * axis, medical direction names, conversion between render params and a DICOM image description,
 * and the percentage position of a plane inside the volume box. Expected values are worked out by
 * hand in the comments.
 */
package com.solmelin.hdrc.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.PLANEEQF;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.SIZE;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VECTOR3L;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;

import org.junit.jupiter.api.Test;

class hdrc3DHelpersTest {
	private static final double EPS = 1e-9;

	static void assertVec(double x, double y, double z, VECTOR3D v) {
		assertEquals(x, v.x, EPS, "x");
		assertEquals(y, v.y, EPS, "y");
		assertEquals(z, v.z, EPS, "z");
	}

	static SIZE size(int cx, int cy) {
		SIZE s = new SIZE();
		s.cx = cx;
		s.cy = cy;
		return s;
	}

	/** View turned 90 degrees about Z (X axis = +y, Y axis = -x), origin (10,20,30). */
	static MATRIX44D view() {
		// A quarter turn about Z maps the frame's X axis to +y and its Y axis to -x.
		MATRIX44D t = MATRIX44D.createRotateZMatrix(Math.PI / 2);
		t.setOffsetVector(10, 20, 30);
		return t;
	}

	@Test
	void parallelProjectionAndItsInverse() {
		MATRIX44D t = view();
		// The X vector gets length 3 with the same direction; the unchanged result shows that only
		// the direction is used.
		t.setXVector(0, 3, 0); // axes are normalised before use
		// zoom 2 at spacing 0.5: 4 pixels per unit; (1,2,0) from the origin lies 2 along X, -1 along Y
		VECTOR3D p = hdrc3DHelpers.volume2ProjectionPlane(11, 22, 30, 2f, 0.5, t, size(101, 60));
		// The image centre is (50,30). Two units along X at 4 pixels each give +8, one unit back
		// along Y gives -4, and z is 0 because the point lies in the view plane.
		assertVec(50 + 8, 30 - 4, 0, p);
		// Two units along the view's Z at 4 pixels per unit give a depth of 8.
		assertEquals(8, hdrc3DHelpers.volume2ProjectionPlane(10, 20, 32, 2f, 0.5, t, size(101, 60)).z, EPS);

		VOLUME_DATA_PARAMS vdp = new VOLUME_DATA_PARAMS();
		vdp.Spacing = new VECTOR3D(0.5, 7, 7); // only x spacing is used
		VECTOR3D back = hdrc3DHelpers.renderImageLoc2VolumeCoordinates(58, 26, t, size(100, 60), 2f, vdp);
		assertVec(11, 22, 30, back);
	}

	@Test
	void perspectiveProjectionSelectedByFlags() {
		MATRIX44D t = new MATRIX44D();
		t.setIdentity();
		SIZE s = size(512, 300);
		double cva = hdrc3DHelpers.getConvertedViewAngle(s, 60);
		assertEquals(256 * Math.sqrt(3), cva, 1e-9); // (cx/2) / tan(30 degrees)
		// Flag 0x100 selects perspective. At depth z=4, x=1 becomes cva/4 and y=2 becomes cva/2,
		// each added to the image centre (256,150).
		VECTOR3D p = hdrc3DHelpers.volume2ProjectionPlane(0x100, 1, 2, 4, 1f, 1, t, s, cva);
		assertEquals(256 + cva / 4, p.x, 1e-6);
		assertEquals(150 + cva / 2, p.y, 1e-6);
		// no perspective bit: parallel
		assertVec(257, 152, 4, hdrc3DHelpers.volume2ProjectionPlane(0x80, 1, 2, 4, 1f, 1, t, s, cva));
	}

	@Test
	void planeEquationSnapAndRotation() {
		// All three points lie in z=5, so the normal is (0,0,1) and d=-5, giving the plane z-5=0.
		PLANEEQF pl = hdrc3DHelpers.getPlaneEquation(new VECTOR3D(0, 0, 5), new VECTOR3D(1, 0, 5), new VECTOR3D(0, 1, 5));
		assertVec(0, 0, 1, pl.getNormal());
		assertEquals(-5f, pl.d);
		VECTOR3D[] pts = { new VECTOR3D(2, 3, 7) };
		// Snapping moves (2,3,7) along the normal onto z=5.
		hdrc3DHelpers.snapPointsToPlane(pl, pts);
		assertVec(2, 3, 5, pts[0]);
		// swapping two points flips the normal
		PLANEEQF flipped = hdrc3DHelpers.getPlaneEquation(new VECTOR3D(1, 0, 5), new VECTOR3D(0, 0, 5), new VECTOR3D(0, 1, 5));
		assertEquals(-1f, flipped.c);
		flipped.d = -7; // z = -7, parallel to z = 5 with the opposite normal: no line of intersection
		assertNull(hdrc3DHelpers.getLineOfIntersection(pl, flipped));

		// 120 degrees about the (1,1,1) diagonal cycles the axes
		double k = 1 / Math.sqrt(3);
		VECTOR3D p = new VECTOR3D(1, 0, 0);
		hdrc3DHelpers.rotatePointAroundVector(p, new VECTOR3D(k, k, k), 2 * Math.PI / 3);
		assertVec(0, 1, 0, p);

		// In these two cases +x reads Right, +y Anterior and +z Inferior. Two comparable
		// components give a combined name, while a dominant z gives a single name.
		assertEquals("Right/Anterior", hdrc3DHelpers.getBiasNameMedical(new VECTOR3D(0.5, 0.4, 0.1)));
		assertEquals("Inferior", hdrc3DHelpers.getBiasNameMedical(new VECTOR3D(0.1, 0, 2)));
	}

	@Test
	void dicomGeometryRoundTrip() {
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Transform = view();
		rp.Zoom = 2;
		rp.RenderImageSize = size(200, 100);
		VECTOR3D off = new VECTOR3D(1, 2, 3);

		hdrcDICOMImageDesc d = hdrc3DHelpers.solmelinRefToDICOM(rp, 0.8, off);
		// A source spacing of 0.8 divided by zoom 2 gives 0.4 per pixel on both axes.
		assertEquals(0.4, d.m_spacingX, EPS);
		assertEquals(0.4, d.m_spacingY, EPS);
		assertEquals(200, d.m_width);
		// upper-left corner: origin - 40 along X(+y) - 20 along Y(-x), plus the offset
		assertVec(31, -18, 33, d.m_loc);
		assertVec(0, 1, 0, d.m_xDir);

		// The reverse conversion with the same spacing and offset must recover zoom 2 and the
		// original frame, with the offset removed from its origin.
		RENDER_PARAMS back = hdrc3DHelpers.DICOMRefToSolmelin(d, 0.8, off);
		assertEquals(2f, back.Zoom, 1e-6);
		assertVec(10, 20, 30, back.Transform.getOffsetVector());
		assertVec(0, 1, 0, back.Transform.getXVector());
		assertVec(-1, 0, 0, back.Transform.getYVector());
		assertVec(0, 0, 1, back.Transform.getZVector());
	}

	@Test
	void percentageIntoVolumeAndBack() {
		VOLUME_DATA_PARAMS vdp = new VOLUME_DATA_PARAMS();
		// (11-1)*1, (21-1)*0.5 and (5-1)*2.5 all give 10, so the centred box spans -5..5 on each
		// axis.
		vdp.Dimension = new VECTOR3L(11, 21, 5);
		vdp.Spacing = new VECTOR3D(1, 0.5, 2.5);
		vdp.Orientation.setIdentity();
		VECTOR3D[] box = hdrc3DHelpers.getVolumeBoxPoints(vdp);
		assertVec(-5, -5, -5, box[0]);
		assertVec(5, 5, 5, box[7]);

		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Transform.setIdentity();
		rp.Transform.setOffsetVector(1, 2, 0);
		// A plane through z=0 in a box from -5 to 5 along Z sits half way in.
		assertEquals(50, hdrc3DHelpers.getPercentageIntoVolume(rp.Transform, box), EPS);
		// 80% along Z is -5 + 0.8*10 = 3, while x and y keep the offset (1,2).
		VECTOR3D at80 = hdrc3DHelpers.getPointAtPercentageIntoVolume(80, box, rp);
		assertVec(1, 2, 3, at80);
		rp.Transform.setOffsetVector(at80);
		assertEquals(80, hdrc3DHelpers.getPercentageIntoVolume(rp.Transform, box), EPS);
	}
}

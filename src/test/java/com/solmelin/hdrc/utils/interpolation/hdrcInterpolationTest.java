package com.solmelin.hdrc.utils.interpolation;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrcsrv.CUT_PLANE_PARAMS;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.QUATD;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;

import org.junit.jupiter.api.Test;

class hdrcInterpolationTest {
	private static final double EPS = 1e-9;

	static void assertVec(double x, double y, double z, VECTOR3D v, double eps) {
		assertEquals(x, v.x, eps, "x");
		assertEquals(y, v.y, eps, "y");
		assertEquals(z, v.z, eps, "z");
	}

	@Test
	void interpolateBlendsTwoKeyParams() {
		RENDER_PARAMS a = new RENDER_PARAMS();
		a.Transform.setIdentity();
		a.Transform.setOffsetVector(0, 0, 0);
		a.Zoom = 1;
		a.Quality = 10;
		a.SlabThickness = 2;
		a.BackColor = 0x00FF0000; // blue 255
		a.RenderImageSize.cx = 100;
		RENDER_PARAMS b = new RENDER_PARAMS();
		b.Transform = MATRIX44D.createRotateZMatrix(Math.PI / 2);
		b.Transform.setOffsetVector(10, -20, 4);
		b.Zoom = 4;
		b.Quality = 21;
		b.SlabThickness = 4;
		b.BackColor = 0x000000FF; // red 255
		b.RenderImageSize.cx = 200;
		CUT_PLANE_PARAMS ca = a.CutPlanes[0], cb = b.CutPlanes[0];
		ca.Status = cb.Status = 1;
		ca.Plane.d = 0;
		cb.Plane.d = 8;
		a.CutPlanes[1].Status = 0; // either side off: plane is not blended
		b.CutPlanes[1].Status = 1;
		b.CutPlanes[1].Plane.d = 8;

		RENDER_PARAMS r = hdrcInterpolation.interpolate(a, a, b, b, 0.5, false);
		// rotation slerped half way (45 degrees about Z), offset lerped
		double c = Math.sqrt(0.5);
		assertEquals(c, r.Transform.m11, EPS);
		assertEquals(c, r.Transform.m21, EPS);
		assertEquals(-c, r.Transform.m12, EPS);
		assertVec(5, -10, 2, r.Transform.getOffsetVector(), EPS);
		assertEquals(1.6f, r.Zoom, 1e-6); // 1 / lerp(1/1, 1/4)
		assertEquals(15, r.Quality);
		assertEquals(3f, r.SlabThickness);
		assertEquals(0x007F007F, r.BackColor);
		assertEquals(150, r.RenderImageSize.cx);
		assertEquals(4f, r.CutPlanes[0].Plane.d);
		assertEquals(0f, r.CutPlanes[1].Plane.d);
		assertNotSame(a.Transform, r.Transform);

		// squad rebuilds the matrix from its axes and offset: a point one along X lands there
		MATRIX44D s = hdrcInterpolation.interpolate(a, a, b, b, 0.5, true).Transform;
		VECTOR3D x = s.getXVector();
		assertVec(5 + x.x, -10 + x.y, 2 + x.z, s.mul(new VECTOR3D(1, 0, 0)), EPS);
	}

	@Test
	void halfTurnsBecomeQuaternionsAndInterpolate() {
		QUATD q = MATRIX44D.createRotateYMatrix(Math.PI).toQuat();
		assertVec(0, 1, 0, new VECTOR3D(q.x, q.y, q.z), EPS);
		assertEquals(0, q.w, EPS);
		q = MATRIX44D.createRotateXMatrix(Math.PI).toQuat();
		assertVec(1, 0, 0, new VECTOR3D(q.x, q.y, q.z), EPS);
		double s = 1 / Math.sqrt(3); // a half turn about (1,1,1)/sqrt(3): its trace + 1 rounds to 5.6e-16
		q = MATRIX44D.createRotateMatrix(Math.PI, s, s, s).toQuat();
		assertVec(s, s, s, new VECTOR3D(q.x, q.y, q.z), EPS);
		assertEquals(0, q.w, EPS);

		RENDER_PARAMS a = new RENDER_PARAMS(), b = new RENDER_PARAMS();
		a.Transform.setIdentity();
		b.Transform = MATRIX44D.createRotateYMatrix(Math.PI);
		MATRIX44D half = hdrcInterpolation.interpolate(a, a, b, b, 0.5, false).Transform; // a quarter turn
		assertEquals(0, half.m11, EPS);
		assertEquals(1, Math.abs(half.m13), EPS);
		assertVec(-1, 0, 0, hdrcInterpolation.interpolate(a, a, b, b, 1, false).Transform.getXVector(), EPS);
	}

	@Test
	void scalarRulesClampAndUseLogOpacity() {
		assertEquals(2.5, hdrcInterpolation.lerp(0.0, 10.0, 0.25), EPS);
		assertEquals(10, hdrcInterpolation.lerp(0, 10, 1.5)); // int lerp stays in a..b
		assertEquals(-4f, hdrcInterpolation.lerp(-4f, 6f, -1.0));
		// opacity is blended on a log2 axis: half way from 10 to 1000 is 100, not 505
		assertEquals(100, hdrcInterpolation.lerpOpacity(10, 1000, 0.5), 1);
		assertEquals(16, hdrcInterpolation.lerpOpacity(0, 256, 0.5), 1); // 0 sits where 1 does

		// Catmull-Rom passes through the inner points; the int form clamps overshoot
		assertEquals(3, hdrcInterpolation.catrom(9.0, 3.0, 7.0, -5.0, 0.0), EPS);
		assertEquals(7, hdrcInterpolation.catrom(9.0, 3.0, 7.0, -5.0, 1.0), EPS);
		assertEquals(10, hdrcInterpolation.catrom(0, 0, 10, -100, 0.9));
		assertEquals(1.5, hdrcInterpolation.bspline(0, 1, 2, 3, 0.5), EPS);
		assertEquals(0.25, hdrcInterpolation.easeIn(0.5, 2), EPS);
	}

	@Test
	void splineDistanceAndConstantVelocity() {
		VECTOR3D a = new VECTOR3D(0, 0, 0), b = new VECTOR3D(0, 30, 40);
		// straight segment with repeated end points: length 50, but the raw spline
		// parameter is not proportional to distance
		assertEquals(50, hdrcInterpolation.catmullRom3DDistance(a, a, b, b, 200), 1e-9);
		VECTOR3D raw = hdrcInterpolation.catrom(a, a, b, b, 0.25);
		assertTrue(Math.abs(raw.length() - 12.5) > 1, "raw spline should not be arc-length");
		VECTOR3D cv = hdrcInterpolation.catromConstantVelocity(a, a, b, b, 0.25);
		assertVec(0, 7.5, 10, cv, 1e-9);
		assertVec(0, 30, 40, hdrcInterpolation.catromConstantVelocity(a, a, b, b, 1.0), 0);
		assertVec(0, 0, 0, hdrcInterpolation.catromConstantVelocity(a, a, b, b, -0.5), 0);
	}

	@Test
	void transferFunctionRangesBlendPointByPoint() {
		RENDER_RANGE_PARAMS a = new RENDER_RANGE_PARAMS(), b = new RENDER_RANGE_PARAMS();
		a.iPnt = 3;
		b.iPnt = 3;
		int[] xs = { 10, 20, 30 };
		for (int i = 0; i < 3; i++) {
			a.aPnt[i].x = b.aPnt[i].x = xs[i];
			a.aPnt[i].y = 100;
			b.aPnt[i].y = 100;
		}
		a.aPnt[0].c = 0x0000FF; // red
		b.aPnt[0].c = 0xFF0000; // blue
		RENDER_RANGE_PARAMS r = hdrcInterpolation.lerp(a, b, 0.5);
		// points kept at least 16 apart along x, starting at 15
		assertEquals(15, r.aPnt[0].x);
		assertEquals(31, r.aPnt[1].x);
		assertEquals(47, r.aPnt[2].x);
		assertEquals(0x7F007F, r.aPnt[0].c);
		assertEquals(100, r.aPnt[1].y);

		// the longer side's extra point fades out toward the other side's last point
		b.iPnt = 2;
		a.aPnt[2].x = 300;
		b.aPnt[1].x = 100;
		a.aPnt[2].y = 256;
		r = hdrcInterpolation.lerp(a, b, 0.5);
		assertEquals(3, r.iPnt);
		assertEquals(200, r.aPnt[2].x);
		assertEquals(16, r.aPnt[2].y, 1);
		// from either side: its colour blends toward the other side's last one, its second opacity
		// fades like the first, its second colour and lighting are its own
		b.aPnt[1].c = 0xFF0000;
		a.aPnt[2].c = 0x0000FF;
		a.aPnt[2].y2 = 256;
		a.aPnt[2].c2 = 0x123456;
		a.aPnt[2].lighting1 = 3;
		a.aPnt[2].lighting2 = 4;
		for (RENDER_RANGE_PARAMS e : new RENDER_RANGE_PARAMS[] { hdrcInterpolation.lerp(a, b, 0.5), hdrcInterpolation.lerp(b, a, 0.5) }) {
			assertEquals(0x7F007F, e.aPnt[2].c);
			assertEquals(16, e.aPnt[2].y2, 1);
			assertEquals(0x123456, e.aPnt[2].c2);
			assertEquals(3, e.aPnt[2].lighting1);
			assertEquals(4, e.aPnt[2].lighting2);
		}

		// Status 1 on either side: a's points unchanged
		b.Status = 1;
		r = hdrcInterpolation.lerp(a, b, 0.5);
		assertSame(a.aPnt, r.aPnt);
		assertEquals(3, r.iPnt);
	}
}

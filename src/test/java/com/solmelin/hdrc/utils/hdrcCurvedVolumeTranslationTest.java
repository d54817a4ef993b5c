package com.solmelin.hdrc.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VECTOR3L;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A straight "curve" of 5 points 10 apart along +y, two slices at z=0 and z=-8, normal +x. The
 * straightened volume is 64^3 voxels of 1, so its centred coordinate c maps to lattice index
 * c+31.5 on each axis (x: along the normal, y: along the curve, z: across slices). Inside the
 * middle curve segments the spline is linear, so the source point is known exactly:
 * x_src = x*41/63 (normal axis 41 long), y_src = (y+31.5)*40/63, z_src = -8*(z+31.5)/63.
 */
class hdrcCurvedVolumeTranslationTest {
	static hdrcCurvedVolumeTranslation tr;

	@BeforeAll
	static void build() {
		tr = straight(new VECTOR3D(1, 0, 0), new VECTOR3D(0, 1, 0));
	}

	/** The straight curve along dir, with the normal n, slices 8 apart along -z. */
	static hdrcCurvedVolumeTranslation straight(VECTOR3D n, VECTOR3D dir) {
		MATRIX44D[][] curves = new MATRIX44D[2][5];
		for (int s = 0; s < 2; s++)
			for (int p = 0; p < 5; p++) {
				MATRIX44D m = new MATRIX44D();
				m.setIdentity();
				m.m11 = n.x;
				m.m21 = n.y;
				m.setOffsetVector(10 * p * dir.x, 10 * p * dir.y, -8 * s);
				curves[s][p] = m;
			}
		VOLUME_DATA_PARAMS vdp = new VOLUME_DATA_PARAMS();
		vdp.Dimension = new VECTOR3L(64, 64, 64);
		vdp.Spacing = new VECTOR3D(1, 1, 1);
		vdp.Orientation.setIdentity();
		hdrcCurvedVolumeTranslation t = new hdrcCurvedVolumeTranslation();
		// xAxisMode 1: x is the linear (normal) axis; negative spacing: derive it from the curve
		t.init(5, 2, 41, 41, 0, -1f, curves, 1, 1.0, vdp);
		return t;
	}

	static void assertVec(double x, double y, double z, VECTOR3D v, double eps) {
		assertNotNull(v);
		assertEquals(x, v.x, eps, "x");
		assertEquals(y, v.y, eps, "y");
		assertEquals(z, v.z, eps, "z");
	}

	@Test
	void fromCurvedMapsStraightenedPointsToSource() {
		assertEquals(41, tr.getLinearAxisLength(), 1e-9); // 40 long curve / 40 steps * 41 samples
		assertVec(0, 20, -4, tr.fromCurved(new VECTOR3D(0, 0, 0)), 1e-9);
		assertVec(10 * 41 / 63.0, 36.5 * 40 / 63, -8 * 28.5 / 63, tr.fromCurved(new VECTOR3D(10, 5, -3)), 1e-9);
		assertVec(-12 * 41 / 63.0, 16.5 * 40 / 63, -8 * 51.5 / 63, tr.fromCurved(new VECTOR3D(-12, -15, 20)), 1e-9);
		// the upper corner of the box ends the last cell of each axis
		assertVec(31.5 * 41 / 63, 40, -8, tr.fromCurved(new VECTOR3D(31.5, 31.5, 31.5)), 1e-9);
		// outside the straightened box
		assertNull(tr.fromCurved(new VECTOR3D(31.6, 0, 0)));
		assertNull(tr.fromCurved(new VECTOR3D(0, 0, -40)));
	}

	@Test
	void toCurvedInvertsFromCurved() {
		// The cell planes are floats.
		assertVec(0, 0, 0, tr.toCurved(new VECTOR3D(0, 20, -4)), 1e-4);
		VECTOR3D p = new VECTOR3D(10, 5, -3);
		assertVec(p.x, p.y, p.z, tr.toCurved(tr.fromCurved(p)), 1e-4);
		// a frame of the other handedness: normal x curve direction along the slices' -z
		hdrcCurvedVolumeTranslation other = straight(new VECTOR3D(-0.8, 0.6, 0), new VECTOR3D(0.6, 0.8, 0));
		assertVec(0, 0, 0, other.toCurved(other.fromCurved(new VECTOR3D(0, 0, 0))), 1e-4);
		assertVec(p.x, p.y, p.z, other.toCurved(other.fromCurved(p)), 1e-4);
	}
}

/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.MATRIX44D;

/**
 * A volume held in memory: voxels x fastest, then y, then z.
 */
public class Volume {
	public final int dx, dy, dz;
	public final double[] spacing = { 1, 1, 1 };
	public MATRIX44D orientation = new MATRIX44D();
	/** Bits per voxel as loaded (8 or 16) and whether values are signed. */
	public int bits;
	public boolean signed;
	public final short[] data;

	public Volume(int dx, int dy, int dz, int bits, boolean signed) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.bits = bits;
		this.signed = signed;
		data = new short[dx * dy * dz];
	}

	public int index(int x, int y, int z) {
		return (z * dy + y) * dx + x;
	}

	public boolean inside(int x, int y, int z) {
		return x >= 0 && y >= 0 && z >= 0 && x < dx && y < dy && z < dz;
	}

	public int get(int i) {
		return signed || bits <= 8 ? data[i] : data[i] & 0xFFFF;
	}

	public int get(int x, int y, int z) {
		return get(index(x, y, z));
	}

	public void set(int x, int y, int z, int v) {
		data[index(x, y, z)] = (short) v;
	}

	/** Unit column k of the orientation: the direction of voxel axis k in world coordinates. */
	public double[] axis(int k) {
		MATRIX44D o = orientation;
		double[] a = k == 0 ? new double[] { o.m11, o.m21, o.m31 } : k == 1 ? new double[] { o.m12, o.m22, o.m32 }
				: new double[] { o.m13, o.m23, o.m33 };
		double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
		if (l == 0) {
			a = new double[3];
			a[k] = l = 1;
		}
		for (int c = 0; c < 3; c++)
			a[c] /= l;
		return a;
	}

	/** The voxel nearest a world point (millimetres, centre of the volume at 0); may lie outside. */
	public int[] voxel(double[] w) {
		int[] dim = { dx, dy, dz }, v = new int[3];
		for (int k = 0; k < 3; k++) {
			double[] a = axis(k);
			v[k] = (int) Math.floor((w[0] * a[0] + w[1] * a[1] + w[2] * a[2]) / spacing[k] + (dim[k] - 1) / 2.0 + 0.5);
		}
		return v;
	}

	/** The world point of voxel (x,y,z); fractional voxel coordinates are allowed. */
	public double[] world(double x, double y, double z) {
		double[] v = { x - (dx - 1) / 2.0, y - (dy - 1) / 2.0, z - (dz - 1) / 2.0 }, w = new double[3];
		for (int k = 0; k < 3; k++) {
			double[] a = axis(k);
			for (int c = 0; c < 3; c++)
				w[c] += v[k] * spacing[k] * a[c];
		}
		return w;
	}

	/** The value at a world point, or def outside the volume. */
	public int sample(double[] w, int def) {
		int[] v = voxel(w);
		return inside(v[0], v[1], v[2]) ? get(v[0], v[1], v[2]) : def;
	}
}

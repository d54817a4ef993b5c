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
}

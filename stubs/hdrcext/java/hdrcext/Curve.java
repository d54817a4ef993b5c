/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.MATRIX44D;

/**
 * A curved MPR path: frames whose offsets are points on the curve (joined by straight pieces) and
 * whose X vectors point across it, as hdrcCPRotateAdapter and hdrcCurvedVolumeTranslation use
 * them. The curved surface is swept by the X vector along the curve.
 */
public class Curve {
	private final double[][] m_p, m_x;
	private final double[] m_s;
	public final double length;

	/** The first n frames of the path (all when n is out of 2..path.length). */
	public Curve(MATRIX44D[] path, int n) {
		if (n < 2 || n > path.length)
			n = path.length;
		m_p = new double[n][];
		m_x = new double[n][];
		m_s = new double[n];
		for (int i = 0; i < n; i++) {
			MATRIX44D m = path[i];
			m_p[i] = new double[] { m.m14, m.m24, m.m34 };
			double l = Math.sqrt(m.m11 * m.m11 + m.m21 * m.m21 + m.m31 * m.m31);
			m_x[i] = l == 0 ? new double[] { 1, 0, 0 } : new double[] { m.m11 / l, m.m21 / l, m.m31 / l };
			if (i > 0)
				m_s[i] = m_s[i - 1] + Math.sqrt(d2(m_p[i], m_p[i - 1]));
		}
		length = n == 0 ? 0 : m_s[n - 1];
	}

	/** The world point d mm along the X vector from the curve point s mm along it; null off the curve. */
	public double[] point(double s, double d) {
		if (m_s.length < 2 || s < 0 || s > length)
			return null;
		int i = 0;
		while (i < m_s.length - 2 && m_s[i + 1] < s)
			i++;
		double f = m_s[i + 1] > m_s[i] ? (s - m_s[i]) / (m_s[i + 1] - m_s[i]) : 0;
		double[] w = new double[3];
		for (int k = 0; k < 3; k++)
			w[k] = m_p[i][k] + f * (m_p[i + 1][k] - m_p[i][k]) + d * (m_x[i][k] + f * (m_x[i + 1][k] - m_x[i][k]));
		return w;
	}

	private static double d2(double[] a, double[] b) {
		return (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]);
	}

	/**
	 * A volume resampled along curves: x runs along each curve (nx samples, end to end), y across
	 * it from -radius to +radius mm (ny samples), z over the rows of paths (nz samples, nearest row).
	 * Samples off the source are 0.
	 */
	public static Volume reformat(Volume src, MATRIX44D[][] paths, int n, int nx, int ny, int nz, double radius) {
		if (src == null || paths == null || paths.length == 0 || nx < 1 || ny < 1 || nz < 1)
			return null;
		Volume v = new Volume(nx, ny, nz, src.bits, src.signed);
		double len = 0;
		for (int z = 0; z < nz; z++) {
			MATRIX44D[] row = paths[nz == 1 ? 0 : (int) Math.round(z * (paths.length - 1.0) / (nz - 1))];
			if (row == null || row.length < 2)
				return null;
			Curve c = new Curve(row, n);
			len = Math.max(len, c.length);
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++) {
					double[] w = c.point(nx == 1 ? c.length / 2 : x * c.length / (nx - 1), ny == 1 ? 0 : -radius + 2 * radius * y / (ny - 1));
					v.set(x, y, z, w == null ? 0 : src.sample(w, 0));
				}
		}
		v.spacing[0] = nx > 1 && len > 0 ? len / (nx - 1) : 1;
		v.spacing[1] = ny > 1 && radius > 0 ? 2 * radius / (ny - 1) : 1;
		return v;
	}
}

/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.COLORED_POINT;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINTVISIBLEINFO;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VERTEX3D;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Draws a volume as one RENDER_PARAMS describes it, and answers ray picks, point projections and
 * visibility with the same mapping. The conventions are those of the SDK's helpers
 * (hdrc3DHelpers, hdrcRenderControl, hdrcTrackballAdapter):
 * - World coordinates are millimetres, the volume's centre at 0: voxel (i,j,k) lies at
 *   (i-(dx-1)/2)*sx, (j-(dy-1)/2)*sy, (k-(dz-1)/2)*sz along the Orientation's X, Y, Z columns.
 * - Transform's columns 1-3 are the image's x axis (right), y axis (down) and the view direction;
 *   column 4 is the point drawn at pixel (cx>>1, cy>>1) of RenderImageSize.
 * - Zoom / Spacing.x pixels per millimetre. Pixel (px,py) looks along the view direction from
 *   offset + X*(px-(cx>>1))/s + Y*(py-(cy>>1))/s: a parallel projection, at depth t millimetres.
 * - MPR types (RT_MPR_*, RT_MPR_CURVED) show the plane through the offset (t = 0), widened to
 *   0..SlabThickness: the maximum over the slab, in grey.
 * - RT_PARALLEL and RT_PERSPECTIVE composite front to back through transfer function 0
 *   (RenderRanges: COLORED_POINT x = value*16, y = opacity 0..4095 per voxel step, c = 0x00BBGGRR).
 * - Other types show the maximum (for the MINIP types the minimum) along the ray, in grey from
 *   RenderRangeMin..RenderRangeMax (value*16), or through the TF when flag 0x200 is on.
 * - Flag 0x100 (front clipping plane; view mode VM_VEWMPR sets it) starts rays at the plane,
 *   otherwise they cross the whole volume. Segmented-away voxels are skipped; BackColor
 *   (0x00BBGGRR) elsewhere. The image is BGR, 3 bytes a pixel, tightly packed.
 * - With a curve (RT_MPR_CURVED), pixel (px,py) shows the voxel at the curved surface's point
 *   (px-(cx>>1))/s mm from the middle of the curve, (py-(cy>>1))/s mm along its X vector.
 * - Voxels the octree colorizes take their colorization colour.
 * - Meshes are drawn on top: the edges of their triangles (or their line segments), projected
 *   like volume points, in the colour of each edge's first vertex.
 */
public class Renderer {
	private static final int MPR_TYPES = 0x7F | 0x2000, COMPOSITE_TYPES = 0x80 | 0x100;
	private static final int MINIP_TYPES = 0x8000 | 0x80000 | 0x100000 | 0x400000;

	/** What one ray met: the chosen voxel (first visible for compositing, else max/min), colour. */
	public static class Ray {
		public boolean hit;
		public int value, x, y, z;
		public double t, r, g, b, a;
	}

	public final int width, height;
	private final Volume m_vol;
	/** Null for a pick on a segmentation that keeps nothing. */
	private Octree m_oct;
	private final double m_scale, m_step, m_slab;
	private final double[] m_o, m_x, m_y, m_z;
	/** Per volume axis: voxel coordinate at the image centre, and its change per pixel x, y and t. */
	private final double[] m_base = new double[3], m_ux = new double[3], m_uy = new double[3], m_ut = new double[3];
	private final boolean m_composite, m_min, m_clip, m_tf;
	private final int m_back, m_vmin;
	private final double m_rmin, m_rmax;
	private final float[] m_lut;
	/** Drawn over the volume; set by the engine before image(). */
	public List<CallList> meshes = new ArrayList<CallList>();
	public Curve curve;

	public Renderer(Volume vol, Octree oct, RENDER_PARAMS rp, int vmin, int vmax) {
		m_vol = vol;
		m_oct = oct;
		width = Math.max(1, rp.RenderImageSize.cx);
		height = Math.max(1, rp.RenderImageSize.cy);
		m_scale = Math.max(rp.Zoom, 0.125f) / vol.spacing[0];
		m_step = Math.min(vol.spacing[0], Math.min(vol.spacing[1], vol.spacing[2]));
		MATRIX44D t = rp.Transform, o = vol.orientation;
		m_o = new double[] { t.m14, t.m24, t.m34 };
		m_x = unit(t.m11, t.m21, t.m31, 0);
		m_y = unit(t.m12, t.m22, t.m32, 1);
		m_z = unit(t.m13, t.m23, t.m33, 2);
		double[][] axes = { unit(o.m11, o.m21, o.m31, 0), unit(o.m12, o.m22, o.m32, 1), unit(o.m13, o.m23, o.m33, 2) };
		int[] dim = { vol.dx, vol.dy, vol.dz };
		for (int k = 0; k < 3; k++) {
			double sp = vol.spacing[k];
			m_base[k] = dot(m_o, axes[k]) / sp + (dim[k] - 1) / 2.0;
			m_ux[k] = dot(m_x, axes[k]) / sp / m_scale;
			m_uy[k] = dot(m_y, axes[k]) / sp / m_scale;
			m_ut[k] = dot(m_z, axes[k]) / sp;
		}
		int type = rp.RenderType, flags = rp.Flags & rp.FlagsMask;
		boolean mpr = (type & MPR_TYPES) != 0;
		m_composite = !mpr && (type & COMPOSITE_TYPES) != 0;
		m_min = !mpr && (type & MINIP_TYPES) != 0;
		m_clip = mpr || (flags & 0x100) != 0;
		m_tf = m_composite || (!mpr && (flags & 0x200) != 0);
		m_slab = mpr ? Math.max(rp.SlabThickness, 0) : Double.POSITIVE_INFINITY;
		m_back = rp.BackColor;
		m_rmin = rp.RenderRangeMin / 16.0;
		m_rmax = rp.RenderRangeMax / 16.0;
		m_vmin = vmin;
		m_lut = m_tf ? lut(rp.RenderRanges, vmin, vmax) : null;
	}

	/** The BGR image, width*height*3 bytes. */
	public byte[] image() {
		byte[] out = new byte[width * height * 3];
		IntStream.range(0, height).parallel().forEach(py -> {
			for (int px = 0; px < width; px++)
				pixel(trace(px, py, Double.POSITIVE_INFINITY), out, 3 * (py * width + px));
		});
		for (CallList m : meshes)
			synchronized (m) {
				int[] c = m.corners();
				int per = m.type == 1 ? 2 : 3;
				for (int t = 0; t + per <= c.length; t += per)
					for (int k = 0; k < (per == 2 ? 1 : 3); k++)
						line(m, c[t + k], c[t + (k + 1) % per], out);
			}
		return out;
	}

	private void line(CallList m, int i, int j, byte[] out) {
		if (i < 0 || j < 0 || i >= m.count() || j >= m.count())
			return;
		double[] wa = m.world(i), wb = m.world(j);
		double[] a = project(wa[0], wa[1], wa[2]), b = project(wb[0], wb[1], wb[2]);
		int n = (int) Math.max(1, Math.min(8 * (width + height), Math.ceil(Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])))));
		double alpha = (m.colors[4 * i + 3] & 0xFF) / 255.0;
		for (int k = 0; k <= n; k++) {
			int x = (int) Math.floor(a[0] + (b[0] - a[0]) * k / n), y = (int) Math.floor(a[1] + (b[1] - a[1]) * k / n);
			if (x < 0 || y < 0 || x >= width || y >= height)
				continue;
			for (int c = 0; c < 3; c++) {
				int o = 3 * (y * width + x) + 2 - c;
				out[o] = (byte) Math.round(alpha * (m.colors[4 * i + c] & 0xFF) + (1 - alpha) * (out[o] & 0xFF));
			}
		}
	}

	/** Walks the ray of image point (px,py) up to depth tEnd. */
	public Ray trace(double px, double py, double tEnd) {
		Ray r = new Ray();
		if (curve != null) {
			double[] w = curvePoint(px, py);
			int[] v = w == null ? new int[] { -1, -1, -1 } : m_vol.voxel(w);
			if (m_vol.inside(v[0], v[1], v[2]) && (m_oct == null || m_oct.visible(m_vol.index(v[0], v[1], v[2]))))
				set(r, m_vol.get(v[0], v[1], v[2]), v[0], v[1], v[2], 0);
			return r;
		}
		double dx = px - (width >> 1), dy = py - (height >> 1);
		double[] u = new double[3];
		int[] dim = { m_vol.dx, m_vol.dy, m_vol.dz };
		double t0 = m_clip ? 0 : Double.NEGATIVE_INFINITY, t1 = Math.min(tEnd, m_slab);
		for (int k = 0; k < 3; k++) {
			u[k] = m_base[k] + dx * m_ux[k] + dy * m_uy[k];
			if (Math.abs(m_ut[k]) < 1e-12) {
				if (u[k] < -0.5 || u[k] > dim[k] - 0.5)
					return r;
			} else {
				double ta = (-0.5 - u[k]) / m_ut[k], tb = (dim[k] - 0.5 - u[k]) / m_ut[k];
				t0 = Math.max(t0, Math.min(ta, tb));
				t1 = Math.min(t1, Math.max(ta, tb));
			}
		}
		// samples at the middle of each step (voxel centres when looking along a volume axis), but
		// from the layer at a clip or slab plane when the ray starts there
		for (double t = m_clip && t0 == 0 ? 0 : t1 - t0 < m_step ? (t0 + t1) / 2 : t0 + m_step / 2; t <= t1; t += m_step) {
			int x = (int) Math.floor(u[0] + t * m_ut[0] + 0.5);
			int y = (int) Math.floor(u[1] + t * m_ut[1] + 0.5);
			int z = (int) Math.floor(u[2] + t * m_ut[2] + 0.5);
			if (!m_vol.inside(x, y, z))
				continue;
			int i = m_vol.index(x, y, z);
			if (m_oct != null && !m_oct.visible(i))
				continue;
			int v = m_vol.get(i);
			if (m_composite) {
				int l = lutIndex(v);
				double a = m_lut[l + 3];
				if (a <= 0)
					continue;
				if (!r.hit)
					set(r, v, x, y, z, t);
				double w = (1 - r.a) * a;
				int col = m_oct == null ? -1 : m_oct.color(i);
				r.r += w * (col < 0 ? m_lut[l] : (col & 0xFF) / 255.0);
				r.g += w * (col < 0 ? m_lut[l + 1] : (col >> 8 & 0xFF) / 255.0);
				r.b += w * (col < 0 ? m_lut[l + 2] : (col >> 16 & 0xFF) / 255.0);
				r.a += w;
				if (r.a > 0.99)
					break;
			} else if (!r.hit || (m_min ? v < r.value : v > r.value))
				set(r, v, x, y, z, t);
		}
		return r;
	}

	private static void set(Ray r, int v, int x, int y, int z, double t) {
		r.hit = true;
		r.value = v;
		r.x = x;
		r.y = y;
		r.z = z;
		r.t = t;
	}

	/** Image x, y and depth t of a world point. */
	public double[] project(double x, double y, double z) {
		double[] d = { x - m_o[0], y - m_o[1], z - m_o[2] };
		return new double[] { dot(d, m_x) * m_scale + (width >> 1), dot(d, m_y) * m_scale + (height >> 1), dot(d, m_z) };
	}

	/** The world point at depth t on the ray of (px,py). */
	public double[] world(double px, double py, double t) {
		double[] c = curvePoint(px, py);
		if (c != null)
			return c;
		double a = (px - (width >> 1)) / m_scale, b = (py - (height >> 1)) / m_scale;
		double[] w = new double[3];
		for (int k = 0; k < 3; k++)
			w[k] = m_o[k] + a * m_x[k] + b * m_y[k] + t * m_z[k];
		return w;
	}

	private double[] curvePoint(double px, double py) {
		return curve == null ? null : curve.point((px - (width >> 1)) / m_scale + curve.length / 2, (py - (height >> 1)) / m_scale);
	}

	/**
	 * shootRay: the voxel the ray of (px,py) stops at, VoxelValue -1 when it meets none. On a
	 * segmentation that keeps nothing (a cleared one) the ray meets the volume's own voxels.
	 */
	public void pick(int px, int py, RAYSTOPINFO rsi) {
		if (m_oct != null && m_oct.keepsNone())
			m_oct = null;
		Ray r = trace(px, py, Double.POSITIVE_INFINITY);
		double[] w = world(px, py, r.hit ? r.t : 0);
		rsi.vtx = new VERTEX3D(w[0], w[1], w[2]);
		rsi.VoxelValue = rsi.SubVolumeMin = rsi.SubVolumeMax = -1;
		if (!r.hit)
			return;
		rsi.VoxelValue = (short) r.value;
		int min = r.value, max = r.value;
		for (int z = r.z - 1; z <= r.z + 1; z++)
			for (int y = r.y - 1; y <= r.y + 1; y++)
				for (int x = r.x - 1; x <= r.x + 1; x++)
					if (m_vol.inside(x, y, z) && (m_oct == null || m_oct.visible(m_vol.index(x, y, z)))) {
						min = Math.min(min, m_vol.get(x, y, z));
						max = Math.max(max, m_vol.get(x, y, z));
					}
		rsi.SubVolumeMin = (short) min;
		rsi.SubVolumeMax = (short) max;
	}

	/** getPointVisibility: where a point is drawn, and the opacity (0..4095) and colour before it. */
	public void visibility(double x, double y, double z, POINTVISIBLEINFO pvi) {
		double[] p = project(x, y, z);
		Ray r = trace(p[0], p[1], p[2]);
		pvi.screenX = (int) p[0];
		pvi.screenY = (int) p[1];
		double a = m_composite ? r.a : !r.hit ? 0 : m_tf ? m_lut[lutIndex(r.value) + 3] : grey(r.value);
		pvi.opacity = (int) Math.round(a * 4095);
		byte[] c = new byte[3];
		pixel(r, c, 0);
		pvi.color = (c[2] & 0xFF) | (c[1] & 0xFF) << 8 | (c[0] & 0xFF) << 16;
	}

	private void pixel(Ray r, byte[] out, int k) {
		double[] rgb = { (m_back & 0xFF) / 255.0, (m_back >> 8 & 0xFF) / 255.0, (m_back >> 16 & 0xFF) / 255.0 };
		if (m_composite) {
			double[] acc = { r.r, r.g, r.b };
			for (int c = 0; c < 3; c++)
				rgb[c] = acc[c] + (1 - r.a) * rgb[c];
		} else if (r.hit && m_tf) {
			int l = lutIndex(r.value);
			for (int c = 0; c < 3; c++)
				rgb[c] = m_lut[l + c] * m_lut[l + 3] + (1 - m_lut[l + 3]) * rgb[c];
		} else if (r.hit)
			rgb[0] = rgb[1] = rgb[2] = grey(r.value);
		int col = r.hit && !m_composite && m_oct != null ? m_oct.color(m_vol.index(r.x, r.y, r.z)) : -1;
		for (int c = 0; c < 3 && col >= 0; c++)
			rgb[c] = (col >> 8 * c & 0xFF) / 255.0 * Math.max(0.25, rgb[c]);
		for (int c = 0; c < 3; c++)
			out[k + 2 - c] = (byte) Math.round(Math.min(1, rgb[c]) * 255);
	}

	private double grey(int v) {
		if (m_rmax <= m_rmin)
			return v >= m_rmax ? 1 : 0;
		return Math.max(0, Math.min(1, (v - m_rmin) / (m_rmax - m_rmin)));
	}

	private int lutIndex(int v) {
		return 4 * Math.max(0, Math.min(m_lut.length / 4 - 1, v - m_vmin));
	}

	/** r, g, b (0..1) and opacity per value vmin..vmax: the most opaque enabled range wins. */
	private static float[] lut(RENDER_RANGE_PARAMS[] ranges, int vmin, int vmax) {
		float[] lut = new float[4 * (vmax - vmin + 1)];
		for (RENDER_RANGE_PARAMS range : ranges) {
			if (range == null || range.Status != 0)
				continue;
			int n = Math.min(range.iPnt, range.aPnt.length);
			for (int k = 0; k < n; k++) {
				COLORED_POINT a = range.aPnt[k], b = range.aPnt[Math.min(k + 1, n - 1)];
				int to = Math.min(vmax, (int) Math.floor(b.x / 16.0));
				for (int v = Math.max(vmin, (int) Math.ceil(a.x / 16.0)); v <= to; v++) {
					double f = b.x == a.x ? 0 : (v * 16.0 - a.x) / (b.x - a.x);
					float alpha = (float) Math.max(0, Math.min(1, (a.y + f * (b.y - a.y)) / 4095.0));
					int i = 4 * (v - vmin);
					if (alpha <= lut[i + 3])
						continue;
					for (int c = 0; c < 3; c++)
						lut[i + c] = (float) (((a.c >> 8 * c & 0xFF) * (1 - f) + (b.c >> 8 * c & 0xFF) * f) / 255.0);
					lut[i + 3] = alpha;
				}
			}
		}
		return lut;
	}

	private static double[] unit(double x, double y, double z, int axis) {
		double l = Math.sqrt(x * x + y * y + z * z);
		if (l == 0) {
			double[] e = new double[3];
			e[axis] = 1;
			return e;
		}
		return new double[] { x / l, y / l, z / l };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}

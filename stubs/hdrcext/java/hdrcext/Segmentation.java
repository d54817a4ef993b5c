/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A volume segmentation engine on an octree, and the voxel edits it makes. SEGMENTATION_PARAMS.Type
 * is an UPDATE_MODE_*, as the adaptors send it: 1 keeps the region (POSITIVE), 5 labels it with the
 * octree's active colorization index (SET_TF_1), 6 removes its label (SET_TF_2), anything else
 * segments it away (NEGATIVE). The "multi transfer function" forms of Clear and Invert act on the
 * labels instead of the map.
 */
public class Segmentation {
	public Octree octree;
	public final SEGMENTATION_PARAMS params = new SEGMENTATION_PARAMS();
	/** FHC_* of SetFreeHandCutMode: 1 and 2 cut only the voxels the rays stop at. */
	public int cutMode;

	/** Applies params.Type to the region, in blocks of the octree's granularity; returns how many voxels changed. */
	public int apply(BitSet region) {
		Octree o = octree;
		Volume v = o.volume;
		int g = 1 << Math.max(0, Math.min(o.granularity, 8)), n = 0;
		if (g > 1) {
			BitSet b = new BitSet();
			for (int i = region.nextSetBit(0); i >= 0; i = region.nextSetBit(i + 1)) {
				int x = i % v.dx / g * g, y = i / v.dx % v.dy / g * g, z = i / v.dx / v.dy / g * g;
				for (int k = z; k < z + g && k < v.dz; k++)
					for (int j = y; j < y + g && j < v.dy; j++)
						b.set(v.index(x, j, k), v.index(Math.min(x + g, v.dx), j, k));
			}
			region = b;
		}
		int type = params.Type;
		boolean label = type == 5 || type == 6;
		synchronized (o) {
			byte[] m = label ? o.labels() : o.map();
			byte to = (byte) (type == 5 ? o.activeIndex + 1 : type == 1 ? 1 : 0);
			for (int i = region.nextSetBit(0); i >= 0; i = region.nextSetBit(i + 1))
				if (m[i] != to) {
					m[i] = to;
					n++;
				}
		}
		return n;
	}

	/** Clear: nothing kept (multiTF: no labels). */
	public void clear(boolean multiTF) {
		synchronized (octree) {
			Arrays.fill(multiTF ? octree.labels() : octree.map(), (byte) 0);
		}
	}

	/** Invert: kept and segmented-away voxels swap (multiTF: labelled and unlabelled ones). */
	public void invert(boolean multiTF) {
		synchronized (octree) {
			byte[] m = multiTF ? octree.labels() : octree.map();
			byte on = (byte) (multiTF ? octree.activeIndex + 1 : 1);
			for (int i = 0; i < m.length; i++)
				m[i] = m[i] == 0 ? on : 0;
		}
	}

	/**
	 * Segment: grows from the seed (a world point, as shootRay reports it) over the 6-connected
	 * voxels whose values lie near the seed's: within (Connectivity + 1) / 2 of the distance from
	 * the seed value to the farther end of [lo, hi], and within ConnectivityRadius mm (0: no limit).
	 */
	public int segment(double[] seed, int lo, int hi) {
		Volume v = octree.volume;
		int[] s = v.voxel(seed);
		if (!v.inside(s[0], s[1], s[2]))
			return 0;
		int sv = v.get(s[0], s[1], s[2]);
		double tol = (Math.max(-1, Math.min(1, params.Connectivity)) + 1) / 2 * Math.max(Math.abs(sv - Math.min(lo, hi)), Math.abs(Math.max(lo, hi) - sv));
		double r = params.ConnectivityRadius > 0 ? params.ConnectivityRadius : Double.POSITIVE_INFINITY;
		BitSet region = new BitSet();
		int[] stack = new int[v.data.length];
		int top = 0, start = v.index(s[0], s[1], s[2]);
		stack[top++] = start;
		region.set(start);
		int[][] steps = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		while (top > 0) {
			int i = stack[--top], x = i % v.dx, y = i / v.dx % v.dy, z = i / v.dx / v.dy;
			for (int[] d : steps) {
				int a = x + d[0], b = y + d[1], c = z + d[2];
				if (!v.inside(a, b, c) || region.get(v.index(a, b, c)) || Math.abs(v.get(a, b, c) - sv) > tol)
					continue;
				double ex = (a - s[0]) * v.spacing[0], ey = (b - s[1]) * v.spacing[1], ez = (c - s[2]) * v.spacing[2];
				if (ex * ex + ey * ey + ez * ez > r * r)
					continue;
				region.set(v.index(a, b, c));
				stack[top++] = v.index(a, b, c);
			}
		}
		return apply(region);
	}

	/**
	 * FreeHandCut: the voxels drawn inside the polygon (image points relative to the centre of a
	 * width x height image, as hdrcFHCutAdapter sends them) in the engine's current view.
	 */
	public int cut(Engine e, POINT[] points, int width, int height) {
		Renderer r = e.renderer(null);
		if (r == null || points == null || points.length < 3)
			return Engine.E_INVALIDARG;
		double fx = width > 0 ? (double) r.width / width : 1, fy = height > 0 ? (double) r.height / height : 1;
		Path2D.Double poly = new Path2D.Double();
		for (int k = 0; k < points.length; k++)
			if (k == 0)
				poly.moveTo(points[k].x * fx, points[k].y * fy);
			else
				poly.lineTo(points[k].x * fx, points[k].y * fy);
		poly.closePath();
		Volume v = octree.volume;
		int cx = r.width >> 1, cy = r.height >> 1;
		BitSet region = new BitSet();
		if (cutMode == 1 || cutMode == 2) {
			for (int py = 0; py < r.height; py++)
				for (int px = 0; px < r.width; px++) {
					Renderer.Ray ray = poly.contains(px - cx, py - cy) ? r.trace(px, py, Double.POSITIVE_INFINITY) : null;
					if (ray != null && ray.hit)
						region.set(v.index(ray.x, ray.y, ray.z));
				}
		} else
			for (int i = 0; i < v.data.length; i++) {
				double[] w = v.world(i % v.dx, i / v.dx % v.dy, i / v.dx / v.dy);
				double[] p = r.project(w[0], w[1], w[2]);
				if (poly.contains(p[0] - cx, p[1] - cy))
					region.set(i);
			}
		apply(region);
		return 0;
	}

	/**
	 * The cheapest 26-connected path of kept voxels from a to b (voxel coordinates): each step
	 * costs its length in mm times 1 + |value - value at a| / value span, so it follows voxels like
	 * the start one. With tolerance >= 0, only voxels within that share of the value span from the
	 * start value are used.
	 * Null when a or b is not usable or they are not connected.
	 */
	public static List<int[]> path(Volume v, Octree o, int[] a, int[] b, double tolerance) {
		if (!v.inside(a[0], a[1], a[2]) || !v.inside(b[0], b[1], b[2]))
			return null;
		int n = v.data.length, start = v.index(a[0], a[1], a[2]), end = v.index(b[0], b[1], b[2]), s = v.get(start);
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			min = Math.min(min, v.get(i));
			max = Math.max(max, v.get(i));
		}
		double span = Math.max(1, max - min);
		double[] dist = new double[n];
		int[] from = new int[n];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		dist[start] = 0;
		PriorityQueue<double[]> queue = new PriorityQueue<double[]>((p, q) -> Double.compare(p[0], q[0]));
		queue.add(new double[] { 0, start });
		while (!queue.isEmpty()) {
			double[] top = queue.poll();
			int i = (int) top[1];
			if (top[0] > dist[i])
				continue;
			if (i == end)
				break;
			int x = i % v.dx, y = i / v.dx % v.dy, z = i / v.dx / v.dy;
			for (int d = 0; d < 27; d++) {
				int p = x + d % 3 - 1, q = y + d / 3 % 3 - 1, r = z + d / 9 - 1;
				if (d == 13 || !v.inside(p, q, r))
					continue;
				int j = v.index(p, q, r), val = v.get(j);
				if ((o != null && !o.visible(j)) || (tolerance >= 0 && Math.abs(val - s) > tolerance * span))
					continue;
				double ex = (p - x) * v.spacing[0], ey = (q - y) * v.spacing[1], ez = (r - z) * v.spacing[2];
				double c = dist[i] + Math.sqrt(ex * ex + ey * ey + ez * ez) * (1 + Math.abs(val - s) / span);
				if (c < dist[j]) {
					dist[j] = c;
					from[j] = i;
					queue.add(new double[] { c, j });
				}
			}
		}
		if (dist[end] == Double.POSITIVE_INFINITY)
			return null;
		List<int[]> path = new ArrayList<int[]>();
		for (int i = end;; i = from[i]) {
			path.add(0, new int[] { i % v.dx, i / v.dx % v.dy, i / v.dx / v.dy });
			if (i == start)
				return path;
		}
	}
}

/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcPolygonUtilContext, on the caller's CallLists. STL is written binary
 * and read binary or ASCII; OBJ reads and writes v, f and l lines (polygons as triangle fans;
 * normals are computed). A file that cannot be read or written answers E_FAIL.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcPolygonUtilContext;
import com.solmelin.hdrcsrv.POLYGON_EXTRACT_PARAMS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class hdrcPolygonUtilContextStub {
	private static final int E_INVALIDARG = Engine.E_INVALIDARG, E_FAIL = Engine.E_FAIL;

	/** The utility object behind a handle; it keeps nothing. */
	public static class Util {
	}

	private static CallList l(long nid, long vcl) {
		return Handles.get(nid, Util.class) == null ? null : Handles.get(vcl, CallList.class);
	}

	public static long getId(hdrcPolygonUtilContext self, long nid) {
		return Handles.get(nid, Util.class) != null ? nid : 0;
	}

	public static int saveSTL(hdrcPolygonUtilContext self, long nid, String file, long vcl) throws IOException {
		CallList l = l(nid, vcl);
		if (l == null || file == null || l.type != 0)
			return E_INVALIDARG;
		synchronized (l) {
			int[] c = l.corners();
			ByteBuffer b = ByteBuffer.allocate(84 + 50 * (c.length / 3)).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(80, c.length / 3).position(84);
			for (int t = 0; t + 2 < c.length; t += 3) {
				for (float f : normal(l.vertices, c[t], c[t + 1], c[t + 2]))
					b.putFloat(f);
				for (int k = 0; k < 9; k++)
					b.putFloat(l.vertices[3 * c[t + k / 3] + k % 3]);
				b.putShort((short) 0);
			}
			return write(file, b.array());
		}
	}

	/** destroyLightmap: the stand-in keeps no light maps. */
	public static int loadSTL(hdrcPolygonUtilContext self, long nid, String file, long vcl, int destroyLightmap) {
		CallList l = l(nid, vcl);
		if (l == null || file == null)
			return E_INVALIDARG;
		List<Float> v = new ArrayList<Float>();
		try {
			byte[] d = Files.readAllBytes(Paths.get(file));
			ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
			if (d.length >= 84 && d.length == 84 + 50L * b.getInt(80))
				for (int t = 0; t < b.getInt(80); t++)
					for (int k = 3; k < 12; k++)
						v.add(b.getFloat(84 + 50 * t + 4 * k));
			else
				for (String line : new String(d, StandardCharsets.US_ASCII).split("\n")) {
					String[] w = line.trim().split("\\s+");
					for (int k = 1; k <= 3 && w[0].equals("vertex"); k++)
						v.add(Float.parseFloat(w[k]));
				}
		} catch (IOException | RuntimeException e) {
			return E_FAIL;
		}
		float[] a = new float[v.size() / 9 * 9];
		for (int i = 0; i < a.length; i++)
			a[i] = v.get(i);
		l.set(a, null, 0);
		normals(l, false);
		return 0;
	}

	public static int saveOBJ(hdrcPolygonUtilContext self, long nid, String file, long vcl) {
		CallList l = l(nid, vcl);
		if (l == null || file == null)
			return E_INVALIDARG;
		StringBuilder s = new StringBuilder();
		synchronized (l) {
			for (int i = 0; i < l.vertices.length; i += 3)
				s.append("v " + l.vertices[i] + " " + l.vertices[i + 1] + " " + l.vertices[i + 2] + "\n");
			int[] c = l.corners();
			int per = 3 - l.type;
			for (int t = 0; t + per <= c.length; t += per)
				s.append((per == 3 ? "f " : "l ") + (c[t] + 1) + " " + (c[t + 1] + 1) + (per == 3 ? " " + (c[t + 2] + 1) : "") + "\n");
		}
		return write(file, s.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** The texture map is not used, and may be null. */
	public static int loadOBJWithTextureMap(hdrcPolygonUtilContext self, long nid, String file, String texture, long vcl,
			int destroyLightmap) {
		CallList l = l(nid, vcl);
		if (l == null || file == null)
			return E_INVALIDARG;
		List<Float> v = new ArrayList<Float>();
		List<Integer> idx = new ArrayList<Integer>();
		boolean lines = false;
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
				String[] w = line.trim().split("\\s+");
				for (int k = 1; k <= 3 && w[0].equals("v"); k++)
					v.add(Float.parseFloat(w[k]));
				if (!w[0].equals("f") && !w[0].equals("l"))
					continue;
				lines = w[0].equals("l");
				for (int k = lines ? 2 : 3; k < w.length; k++) // fans from the first corner, or segments
					for (int c : lines ? new int[] { k - 1, k } : new int[] { 1, k - 1, k }) {
						int i = Integer.parseInt(w[c].split("/")[0]);
						idx.add(i < 0 ? v.size() / 3 + i : i - 1);
					}
			}
		} catch (IOException | RuntimeException e) {
			return E_FAIL;
		}
		float[] a = new float[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = v.get(i);
		l.set(a, idx.stream().mapToInt(Integer::intValue).toArray(), lines ? 1 : 0);
		normals(l, true);
		return 0;
	}

	/**
	 * SMOOTH_MODE_FLAT: face normals (shared vertices are split); SINGLE: each vertex moves to the
	 * mean of its neighbours once; AUTO: limits[0] times (once without limits); then smooth normals.
	 */
	public static int smooth(hdrcPolygonUtilContext self, long nid, long vcl, int mode, int[] limits) {
		CallList l = l(nid, vcl);
		if (l == null || mode < 0 || mode > 3 || l.type != 0)
			return E_INVALIDARG;
		synchronized (l) {
			if (mode == 1) {
				int[] c = l.corners();
				float[] a = new float[3 * c.length];
				for (int i = 0; i < c.length; i++)
					System.arraycopy(l.vertices, 3 * c[i], a, 3 * i, 3);
				l.set(a, null, 0);
				normals(l, false);
			}
			for (int p = mode < 2 ? 0 : mode == 3 && limits != null && limits.length > 0 ? limits[0] : 1; p > 0; p--) {
				int[] g = groups(l), c = l.corners();
				List<Set<Integer>> next = new ArrayList<Set<Integer>>();
				for (int i = 0; i < g.length; i++)
					next.add(new HashSet<Integer>());
				for (int t = 0; t + 2 < c.length; t += 3)
					for (int k = 0; k < 6; k++) // both ways along the triangle's three edges
						next.get(g[c[t + k % 3]]).add(g[c[t + (k + 1 + k / 3) % 3]]);
				float[] moved = l.vertices.clone();
				for (int i = 0; i < g.length; i++)
					for (int k = 0; k < 3 && !next.get(g[i]).isEmpty(); k++) {
						double sum = 0;
						for (int j : next.get(g[i]))
							sum += l.vertices[3 * j + k];
						moved[3 * i + k] = (float) (sum / next.get(g[i]).size());
					}
				l.vertices = moved;
			}
			if (mode > 1)
				normals(l, true);
			l.edited = true;
		}
		return 0;
	}

	/** Per vertex, the first vertex at the same place. */
	private static int[] groups(CallList l) {
		Map<String, Integer> first = new HashMap<String, Integer>();
		int[] g = new int[l.count()];
		for (int i = 0; i < g.length; i++)
			g[i] = first.computeIfAbsent(l.vertices[3 * i] + "," + l.vertices[3 * i + 1] + "," + l.vertices[3 * i + 2], k -> first.size());
		int[] firstOf = new int[first.size()];
		for (int i = g.length - 1; i >= 0; i--)
			firstOf[g[i]] = i;
		for (int i = 0; i < g.length; i++)
			g[i] = firstOf[g[i]];
		return g;
	}

	/** Face normals on each triangle's vertices, or (smooth) per place the mean of the faces around it. */
	private static void normals(CallList l, boolean smooth) {
		int[] c = l.corners(), g = smooth ? groups(l) : null;
		float[] n = new float[l.normals.length];
		for (int t = 0; t + 2 < c.length && l.type == 0; t += 3) {
			float[] f = normal(l.vertices, c[t], c[t + 1], c[t + 2]);
			for (int k = 0; k < 9; k++)
				n[3 * (smooth ? g[c[t + k / 3]] : c[t + k / 3]) + k % 3] += f[k % 3];
		}
		for (int i = 0; i < l.count(); i++) {
			int j = smooth ? g[i] : i;
			double len = Math.max(1e-12, Math.sqrt(n[3 * j] * n[3 * j] + n[3 * j + 1] * n[3 * j + 1] + n[3 * j + 2] * n[3 * j + 2]));
			for (int k = 0; k < 3; k++)
				l.normals[3 * i + k] = (float) (n[3 * j + k] / len);
		}
	}

	private static float[] normal(float[] v, int a, int b, int c) {
		double[] e = new double[3], f = new double[3];
		for (int k = 0; k < 3; k++) {
			e[k] = v[3 * b + k] - v[3 * a + k];
			f[k] = v[3 * c + k] - v[3 * a + k];
		}
		double x = e[1] * f[2] - e[2] * f[1], y = e[2] * f[0] - e[0] * f[2], z = e[0] * f[1] - e[1] * f[0];
		double len = Math.max(1e-12, Math.sqrt(x * x + y * y + z * z));
		return new float[] { (float) (x / len), (float) (y / len), (float) (z / len) };
	}

	private static int write(String file, byte[] data) {
		try {
			Files.write(Paths.get(file), data);
			return 0;
		} catch (IOException e) {
			return E_FAIL;
		}
	}

	/**
	 * The voxel faces (world mm, two triangles each, outward normals) between the voxels the
	 * octree keeps and those it segments away or the volume's outside. The volume must be the
	 * octree's; the extract params carry nothing the stand-in reads.
	 */
	public static int extractPolygons(hdrcPolygonUtilContext self, long nid, long vcl, POLYGON_EXTRACT_PARAMS pep,
			long volume, long octree) {
		CallList l = l(nid, vcl);
		Octree o = Handles.get(octree, Octree.class);
		if (l == null || o == null || Handles.get(volume, Volume.class) != o.volume)
			return E_INVALIDARG;
		Volume v = o.volume;
		List<double[]> pts = new ArrayList<double[]>();
		for (int i = 0; i < v.data.length; i++)
			for (int f = 0; f < 6 && o.visible(i); f++) {
				int k = f / 2, s = 1 - f % 2 * 2;
				double[] p = { i % v.dx, i / v.dx % v.dy, i / v.dx / v.dy };
				p[k] += s;
				if (v.inside((int) p[0], (int) p[1], (int) p[2]) && o.visible(v.index((int) p[0], (int) p[1], (int) p[2])))
					continue;
				p[k] -= s * 0.5;
				for (int c = 0; c < 4; c++) { // counter-clockwise seen from outside
					int q = s > 0 ? c : 3 - c;
					double[] x = p.clone();
					x[(k + 1) % 3] += q == 1 || q == 2 ? 0.5 : -0.5;
					x[(k + 2) % 3] += q >= 2 ? 0.5 : -0.5;
					pts.add(v.world(x[0], x[1], x[2]));
				}
			}
		float[] a = new float[3 * pts.size()];
		int[] idx = new int[pts.size() / 4 * 6];
		for (int i = 0; i < a.length; i++)
			a[i] = (float) pts.get(i / 3)[i % 3];
		for (int i = 0; i < idx.length; i++)
			idx[i] = i / 6 * 4 + new int[] { 0, 1, 2, 0, 2, 3 }[i % 6];
		l.set(a, idx, 0);
		normals(l, false);
		return 0;
	}
}

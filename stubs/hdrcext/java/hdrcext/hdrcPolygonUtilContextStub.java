/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcPolygonUtilContext, on the caller's CallLists. STL is written binary
 * and read binary or ASCII; OBJ reads v, vn, f and l lines (polygons as triangle fans) and is
 * written the same way. A file that cannot be read or written answers E_FAIL.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcPolygonUtilContext;
import com.solmelin.hdrcsrv.POLYGON_EXTRACT_PARAMS;

import java.io.IOException;
import java.io.PrintWriter;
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

	public static int saveSTL(hdrcPolygonUtilContext self, long nid, String file, long vcl) {
		CallList l = l(nid, vcl);
		if (l == null || file == null || l.type != 0)
			return E_INVALIDARG;
		synchronized (l) {
			int[] c = l.corners();
			ByteBuffer b = ByteBuffer.allocate(84 + 50 * (c.length / 3)).order(ByteOrder.LITTLE_ENDIAN);
			b.put("hdrcext".getBytes(StandardCharsets.US_ASCII)).position(80);
			b.putInt(c.length / 3);
			for (int t = 0; t + 2 < c.length; t += 3) {
				float[] n = normal(l.vertices, c[t], c[t + 1], c[t + 2]);
				b.putFloat(n[0]).putFloat(n[1]).putFloat(n[2]);
				for (int k = 0; k < 3; k++)
					b.putFloat(l.vertices[3 * c[t + k]]).putFloat(l.vertices[3 * c[t + k] + 1]).putFloat(l.vertices[3 * c[t + k] + 2]);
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
					if (w[0].equals("vertex"))
						for (int k = 1; k <= 3; k++)
							v.add(Float.parseFloat(w[k]));
				}
		} catch (IOException | RuntimeException e) {
			return E_FAIL;
		}
		float[] a = new float[v.size() / 9 * 9];
		for (int i = 0; i < a.length; i++)
			a[i] = v.get(i);
		l.set(a, null, null);
		flat(l);
		return 0;
	}

	public static int saveOBJ(hdrcPolygonUtilContext self, long nid, String file, long vcl) {
		CallList l = l(nid, vcl);
		if (l == null || file == null)
			return E_INVALIDARG;
		try (PrintWriter w = new PrintWriter(file, "US-ASCII")) {
			synchronized (l) {
				for (int i = 0; i < l.count(); i++)
					w.println("v " + l.vertices[3 * i] + " " + l.vertices[3 * i + 1] + " " + l.vertices[3 * i + 2]);
				for (int i = 0; i < l.count(); i++)
					w.println("vn " + l.normals[3 * i] + " " + l.normals[3 * i + 1] + " " + l.normals[3 * i + 2]);
				int[] c = l.corners();
				int per = l.type == 0 ? 3 : 2;
				for (int t = 0; t + per <= c.length; t += per)
					w.println((per == 3 ? "f " : "l ") + (c[t] + 1) + "//" + (c[t] + 1) + " " + (c[t + 1] + 1) + "//"
							+ (c[t + 1] + 1) + (per == 3 ? " " + (c[t + 2] + 1) + "//" + (c[t + 2] + 1) : ""));
			}
			return w.checkError() ? E_FAIL : 0;
		} catch (IOException e) {
			return E_FAIL;
		}
	}

	/** The texture map is not used, and may be null. */
	public static int loadOBJWithTextureMap(hdrcPolygonUtilContext self, long nid, String file, String texture, long vcl,
			int destroyLightmap) {
		CallList l = l(nid, vcl);
		if (l == null || file == null)
			return E_INVALIDARG;
		List<float[]> v = new ArrayList<float[]>(), vn = new ArrayList<float[]>();
		List<Integer> idx = new ArrayList<Integer>();
		Map<Integer, float[]> normalOf = new HashMap<Integer, float[]>();
		boolean lines = false;
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
				String[] w = line.trim().split("\\s+");
				if (w[0].equals("v") || w[0].equals("vn"))
					(w[0].equals("v") ? v : vn).add(new float[] { Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]) });
				else if (w[0].equals("f") || w[0].equals("l")) {
					int[] c = new int[w.length - 1];
					for (int k = 1; k < w.length; k++) {
						String[] p = w[k].split("/");
						c[k - 1] = ref(p[0], v.size());
						if (p.length > 2 && !p[2].isEmpty())
							normalOf.put(c[k - 1], vn.get(ref(p[2], vn.size())));
					}
					lines = w[0].equals("l");
					for (int k = lines ? 1 : 2; k < c.length; k++) {
						if (!lines)
							idx.add(c[0]);
						idx.add(c[k - 1]);
						idx.add(c[k]);
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			return E_FAIL;
		}
		float[] a = new float[3 * v.size()], n = new float[a.length];
		for (int i = 0; i < v.size(); i++) {
			System.arraycopy(v.get(i), 0, a, 3 * i, 3);
			if (normalOf.containsKey(i))
				System.arraycopy(normalOf.get(i), 0, n, 3 * i, 3);
		}
		l.set(a, n, idx.stream().mapToInt(Integer::intValue).toArray());
		l.type = lines ? 1 : 0;
		if (!lines && normalOf.size() < v.size())
			smoothNormals(l);
		return 0;
	}

	private static int ref(String s, int count) {
		int i = Integer.parseInt(s);
		return i < 0 ? count + i : i - 1;
	}

	/**
	 * SMOOTH_MODE_FLAT: face normals (shared vertices are split); SINGLE: each vertex moves to the
	 * mean of its neighbours once; AUTO: limits[0] times (1 without limits); then smooth normals.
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
				l.set(a, null, null);
				flat(l);
			} else if (mode > 1) {
				int passes = mode == 3 && limits != null && limits.length > 0 ? Math.max(0, limits[0]) : 1;
				for (int p = 0; p < passes; p++)
					average(l);
				smoothNormals(l);
			}
		}
		return 0;
	}

	/** Moves every vertex to the mean of its neighbours (vertices at one place count as one). */
	private static void average(CallList l) {
		Map<String, Integer> ids = new HashMap<String, Integer>();
		int[] group = new int[l.count()];
		for (int i = 0; i < group.length; i++)
			group[i] = ids.computeIfAbsent(l.vertices[3 * i] + "," + l.vertices[3 * i + 1] + "," + l.vertices[3 * i + 2], k -> ids.size());
		List<Set<Integer>> next = new ArrayList<Set<Integer>>();
		for (int g = 0; g < ids.size(); g++)
			next.add(new HashSet<Integer>());
		int[] c = l.corners();
		for (int t = 0; t + 2 < c.length; t += 3)
			for (int k = 0; k < 3; k++) {
				next.get(group[c[t + k]]).add(c[t + (k + 1) % 3]);
				next.get(group[c[t + (k + 1) % 3]]).add(c[t + k]);
			}
		float[] moved = l.vertices.clone();
		for (int i = 0; i < group.length; i++) {
			Set<Integer> near = new HashSet<Integer>();
			double[] sum = new double[3];
			for (int j : next.get(group[i]))
				if (near.add(group[j]))
					for (int k = 0; k < 3; k++)
						sum[k] += l.vertices[3 * j + k];
			for (int k = 0; k < 3 && !near.isEmpty(); k++)
				moved[3 * i + k] = (float) (sum[k] / near.size());
		}
		l.vertices = moved;
		l.edited = true;
	}

	/** Each triangle's vertices get its face normal. */
	private static void flat(CallList l) {
		int[] c = l.corners();
		for (int t = 0; t + 2 < c.length; t += 3) {
			float[] n = normal(l.vertices, c[t], c[t + 1], c[t + 2]);
			for (int k = 0; k < 3; k++)
				System.arraycopy(n, 0, l.normals, 3 * c[t + k], 3);
		}
	}

	/** Each vertex gets the mean of the normals of the faces around its place. */
	private static void smoothNormals(CallList l) {
		Map<String, double[]> sum = new HashMap<String, double[]>();
		int[] c = l.corners();
		for (int t = 0; t + 2 < c.length; t += 3) {
			float[] n = normal(l.vertices, c[t], c[t + 1], c[t + 2]);
			for (int k = 0; k < 3; k++) {
				double[] s = sum.computeIfAbsent(key(l, c[t + k]), x -> new double[3]);
				for (int j = 0; j < 3; j++)
					s[j] += n[j];
			}
		}
		for (int i = 0; i < l.count(); i++) {
			double[] s = sum.getOrDefault(key(l, i), new double[3]);
			double len = Math.max(1e-12, Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]));
			for (int j = 0; j < 3; j++)
				l.normals[3 * i + j] = (float) (s[j] / len);
		}
	}

	private static String key(CallList l, int i) {
		return l.vertices[3 * i] + "," + l.vertices[3 * i + 1] + "," + l.vertices[3 * i + 2];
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
		List<Float> pts = new ArrayList<Float>(), nrm = new ArrayList<Float>();
		for (int i = 0; i < v.data.length; i++) {
			int[] p = { i % v.dx, i / v.dx % v.dy, i / v.dx / v.dy };
			if (!o.visible(i))
				continue;
			for (int f = 0; f < 6; f++) {
				int k = f / 2, s = f % 2 == 0 ? 1 : -1, u = (k + 1) % 3, w = (k + 2) % 3;
				int[] q = p.clone();
				q[k] += s;
				if (v.inside(q[0], q[1], q[2]) && o.visible(v.index(q[0], q[1], q[2])))
					continue;
				double[] axis = v.axis(k);
				double[][] corner = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
				for (int c = 0; c < 4; c++) {
					double[] x = { p[0], p[1], p[2] };
					x[k] += s * 0.5;
					x[u] += corner[s > 0 ? c : 3 - c][0] * 0.5;
					x[w] += corner[s > 0 ? c : 3 - c][1] * 0.5;
					double[] wp = v.world(x[0], x[1], x[2]);
					for (int j = 0; j < 3; j++) {
						pts.add((float) wp[j]);
						nrm.add((float) (s * axis[j]));
					}
				}
			}
		}
		float[] a = new float[pts.size()], n = new float[a.length];
		int[] idx = new int[a.length / 12 * 6];
		for (int i = 0; i < a.length; i++) {
			a[i] = pts.get(i);
			n[i] = nrm.get(i);
		}
		for (int q = 0; q < idx.length / 6; q++)
			for (int k = 0; k < 6; k++)
				idx[6 * q + k] = 4 * q + new int[] { 0, 1, 2, 0, 2, 3 }[k];
		l.set(a, n, idx);
		return 0;
	}
}

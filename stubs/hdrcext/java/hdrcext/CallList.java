/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.MATRIX44D;

import java.util.Arrays;

/**
 * A vertex call list: per vertex x,y,z, a normal, r,g,b,alpha and a shading flag; indices into
 * them (none: the vertices in order); triangles (VCL_TYPE_TRIANGLES) or line segments
 * (VCL_TYPE_LINES); and a transform from its coordinates to world millimetres. New vertices are
 * opaque white.
 */
public class CallList {
	public float[] vertices = new float[0], normals = new float[0];
	public byte[] colors = new byte[0], shading = new byte[0];
	public int[] indices = new int[0];
	public int type;
	public float lineWidth = 1;
	public final MATRIX44D transform = new MATRIX44D();
	/** Changed since hdrcServerContext.updateVertexCallLists last sent it. */
	public boolean edited;

	public CallList() {
		transform.setIdentity();
	}

	public synchronized int count() {
		return shading.length;
	}

	public synchronized void setCount(int n) {
		int old = count();
		vertices = Arrays.copyOf(vertices, 3 * n);
		normals = Arrays.copyOf(normals, 3 * n);
		colors = Arrays.copyOf(colors, 4 * n);
		shading = Arrays.copyOf(shading, n);
		for (int i = old; i < n; i++) {
			Arrays.fill(colors, 4 * i, 4 * i + 4, (byte) 255);
			shading[i] = 1;
		}
		edited = true;
	}

	public synchronized void setIndexCount(int n) {
		indices = Arrays.copyOf(indices, n);
		edited = true;
	}

	/** The whole mesh at once: vertices, indices (none: null or empty) and type; normals 0. */
	public synchronized void set(float[] v, int[] idx, int type) {
		setCount(0);
		setCount(v.length / 3);
		System.arraycopy(v, 0, vertices, 0, v.length);
		indices = idx == null ? new int[0] : idx.clone();
		this.type = type;
	}

	/** The vertex numbers of each triangle (or line segment), from the indices or in order. */
	public synchronized int[] corners() {
		if (indices.length > 0)
			return indices.clone();
		int[] c = new int[count()];
		for (int i = 0; i < c.length; i++)
			c[i] = i;
		return c;
	}

	/** Vertex i in world coordinates (through the transform). */
	public synchronized double[] world(int i) {
		MATRIX44D m = transform;
		double x = vertices[3 * i], y = vertices[3 * i + 1], z = vertices[3 * i + 2];
		return new double[] { m.m11 * x + m.m12 * y + m.m13 * z + m.m14, m.m21 * x + m.m22 * y + m.m23 * z + m.m24,
				m.m31 * x + m.m32 * y + m.m33 * z + m.m34 };
	}
}

/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcVertexCallListContext, on a CallList. lock* hands out a copy of the
 * asked range (3, 3, 4, 1 and 1 elements per vertex or index); unlock* copies the caller's array
 * back into it.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcVertexCallListContext;
import com.solmelin.hdrcsrv.MATRIX44D;

import java.lang.reflect.Array;

public class hdrcVertexCallListContextStub {
	private static final int E_INVALIDARG = Engine.E_INVALIDARG;

	private static CallList l(long nid) {
		return Handles.get(nid, CallList.class);
	}

	public static long getId(hdrcVertexCallListContext self, long nid) {
		return l(nid) != null ? nid : 0;
	}

	public static long releaseSessionResources(hdrcVertexCallListContext self, long nid) {
		if (l(nid) == null)
			return E_INVALIDARG;
		Handles.remove(nid);
		return 0;
	}

	public static int getTransform(hdrcVertexCallListContext self, long nid, MATRIX44D m) {
		CallList l = l(nid);
		return l == null || m == null ? E_INVALIDARG : copy(l, l.transform, m);
	}

	public static int setTransform(hdrcVertexCallListContext self, long nid, MATRIX44D m) {
		CallList l = l(nid);
		return l == null || m == null ? E_INVALIDARG : copy(l, m, l.transform);
	}

	private static int copy(CallList l, MATRIX44D a, MATRIX44D b) {
		synchronized (l) {
			b.assign(a.m11, a.m21, a.m31, a.m41, a.m12, a.m22, a.m32, a.m42, a.m13, a.m23, a.m33, a.m43, a.m14, a.m24,
					a.m34, a.m44);
			l.edited |= b == l.transform;
		}
		return 0;
	}

	public static boolean isEdited(hdrcVertexCallListContext self, long nid) {
		CallList l = l(nid);
		return l != null && l.edited;
	}

	public static int getNumVertices(hdrcVertexCallListContext self, long nid) {
		CallList l = l(nid);
		return l == null ? 0 : l.count();
	}

	public static int setNumVertices(hdrcVertexCallListContext self, long nid, int n) {
		CallList l = l(nid);
		if (l == null || n < 0)
			return E_INVALIDARG;
		l.setCount(n);
		return 0;
	}

	public static int getNumIndices(hdrcVertexCallListContext self, long nid) {
		CallList l = l(nid);
		return l == null ? 0 : l.indices.length;
	}

	public static int setNumIndices(hdrcVertexCallListContext self, long nid, int n) {
		CallList l = l(nid);
		if (l == null || n < 0)
			return E_INVALIDARG;
		l.setIndexCount(n);
		return 0;
	}

	public static int setType(hdrcVertexCallListContext self, long nid, int type) {
		CallList l = l(nid);
		if (l == null || type < 0 || type > 1)
			return E_INVALIDARG;
		l.type = type;
		l.edited = true;
		return 0;
	}

	public static int getType(hdrcVertexCallListContext self, long nid) {
		CallList l = l(nid);
		return l == null ? E_INVALIDARG : l.type;
	}

	public static int setLineWidth(hdrcVertexCallListContext self, long nid, float w) {
		CallList l = l(nid);
		if (l == null || !(w > 0))
			return E_INVALIDARG;
		l.lineWidth = w;
		l.edited = true;
		return 0;
	}

	public static float getLineWidth(hdrcVertexCallListContext self, long nid) {
		CallList l = l(nid);
		return l == null ? 0 : l.lineWidth;
	}

	/** A copy of elements [per*offset, per*(offset+len)) of the list's array; past its end, zeros. */
	private static Object lock(long nid, String which, int per, int offset, int len) {
		CallList l = l(nid);
		if (l == null || offset < 0 || len < 0)
			return null;
		synchronized (l) {
			Object src = array(l, which);
			Object out = Array.newInstance(src.getClass().getComponentType(), per * len);
			int n = Math.max(0, Math.min(per * len, Array.getLength(src) - per * offset));
			System.arraycopy(src, per * offset, out, 0, n);
			return out;
		}
	}

	/** Copies the caller's array back into elements from per*offset on, as far as both reach. */
	private static int unlock(long nid, String which, Object arr, int per, int offset, int len) {
		CallList l = l(nid);
		if (l == null || arr == null || offset < 0)
			return E_INVALIDARG;
		synchronized (l) {
			Object dst = array(l, which);
			int n = Math.max(0, Math.min(Math.min(per * len, Array.getLength(arr)), Array.getLength(dst) - per * offset));
			System.arraycopy(arr, 0, dst, per * offset, n);
			l.edited = true;
		}
		return 0;
	}

	private static Object array(CallList l, String which) {
		switch (which) {
		case "v": return l.vertices;
		case "n": return l.normals;
		case "c": return l.colors;
		case "s": return l.shading;
		default: return l.indices;
		}
	}

	public static float[] lockVertices(hdrcVertexCallListContext self, long nid, int offset, int len) {
		return (float[]) lock(nid, "v", 3, offset, len);
	}

	public static float[] lockNormals(hdrcVertexCallListContext self, long nid, int offset, int len) {
		return (float[]) lock(nid, "n", 3, offset, len);
	}

	public static byte[] lockColors(hdrcVertexCallListContext self, long nid, int offset, int len) {
		return (byte[]) lock(nid, "c", 4, offset, len);
	}

	public static byte[] lockShadingEnabled(hdrcVertexCallListContext self, long nid, int offset, int len) {
		return (byte[]) lock(nid, "s", 1, offset, len);
	}

	public static int[] lockIndices(hdrcVertexCallListContext self, long nid, int offset, int len) {
		return (int[]) lock(nid, "i", 1, offset, len);
	}

	public static int unlockVertices(hdrcVertexCallListContext self, long nid, float[] a, boolean update, int offset, int len) {
		return unlock(nid, "v", a, 3, offset, len);
	}

	public static int unlockNormals(hdrcVertexCallListContext self, long nid, float[] a, boolean update, int offset, int len) {
		return unlock(nid, "n", a, 3, offset, len);
	}

	public static int unlockColors(hdrcVertexCallListContext self, long nid, byte[] a, boolean update, int offset, int len) {
		return unlock(nid, "c", a, 4, offset, len);
	}

	public static int unlockShadingEnabled(hdrcVertexCallListContext self, long nid, byte[] a, boolean update, int offset,
			int len) {
		return unlock(nid, "s", a, 1, offset, len);
	}

	public static int unlockIndices(hdrcVertexCallListContext self, long nid, int[] a, boolean update, int offset, int len) {
		return unlock(nid, "i", a, 1, offset, len);
	}
}

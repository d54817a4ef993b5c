/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcOctreeContext.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrcsrv.VECTOR3D;

import java.util.List;
import java.util.Vector;

public class hdrcOctreeContextStub {
	private static final int E_INVALIDARG = Engine.E_INVALIDARG;

	private static Octree o(long nid) {
		return Handles.get(nid, Octree.class);
	}

	public static long getId(hdrcOctreeContext self, long nid) {
		return o(nid) != null ? nid : 0;
	}

	public static long releaseSessionResources(hdrcOctreeContext self, long nid) {
		if (o(nid) == null)
			return E_INVALIDARG;
		Handles.remove(nid);
		return 0;
	}

	/** A copy of the map, one byte per voxel (1 for every voxel while nothing is segmented). */
	public static byte[] getSegmentationMap(hdrcOctreeContext self, long nid) {
		Octree o = o(nid);
		if (o == null)
			return null;
		synchronized (o) {
			return o.segmentation == null ? o.map().clone() : o.segmentation.clone();
		}
	}

	public static int setSegmentationMap(hdrcOctreeContext self, long nid, byte[] map) {
		Octree o = o(nid);
		if (o == null || map == null || map.length != o.volume.data.length)
			return E_INVALIDARG;
		synchronized (o) {
			System.arraycopy(map, 0, o.map(), 0, map.length);
		}
		return 0;
	}

	/** generateOctree (callers pass their multi-TF flag, M8): the stand-in has no octree to rebuild. */
	public static int setSegmentationMap(hdrcOctreeContext self, long nid, byte[] map, boolean generateOctree) {
		return setSegmentationMap(self, nid, map);
	}

	/** Whether the map applies when rendering. */
	public static void setSegmented(hdrcOctreeContext self, long nid, boolean segmented) {
		Octree o = o(nid);
		if (o != null)
			o.segmented = segmented;
	}

	public static boolean getSegmented(hdrcOctreeContext self, long nid) {
		Octree o = o(nid);
		return o != null && o.segmented;
	}

	/** Whether the map applies and segments some voxel away. */
	public static boolean isSegmented(hdrcOctreeContext self, long nid) {
		Octree o = o(nid);
		if (o == null || !o.segmented || o.segmentation == null)
			return false;
		for (byte b : o.segmentation)
			if (b == 0)
				return true;
		return false;
	}

	/** The volume must be the octree's own. */
	public static int setColorizationEnabled(hdrcOctreeContext self, long nid, boolean enable, long volume) {
		Octree o = o(nid);
		if (o == null || Handles.get(volume, Volume.class) != o.volume)
			return E_INVALIDARG;
		o.colorize = enable;
		return 0;
	}

	/** The colour index voxels labelled from now on get. */
	public static int setColorizationActiveIndex(hdrcOctreeContext self, long nid, int index) {
		Octree o = o(nid);
		if (o == null || index < 0 || index > 254)
			return E_INVALIDARG;
		o.activeIndex = index;
		return 0;
	}

	/** The volume is drawn through this transfer function of the engine (0..7). */
	public static int setActiveTransferFunctionIndex(hdrcOctreeContext self, long nid, int tf) {
		Octree o = o(nid);
		if (o == null || tf < 0 || tf >= Engine.TF_COUNT)
			return E_INVALIDARG;
		o.activeTF = tf;
		return 0;
	}

	/** 0x00BBGGRR per colorization index. */
	public static int setColorizationColors(hdrcOctreeContext self, long nid, int[] colors) {
		Octree o = o(nid);
		if (o == null || colors == null)
			return E_INVALIDARG;
		o.colors = colors.clone();
		return 0;
	}

	/** The labels, one row of dx*dy bytes per slice. */
	public static byte[][] getColorizationMap(hdrcOctreeContext self, long nid) {
		Octree o = o(nid);
		if (o == null)
			return null;
		Volume v = o.volume;
		byte[][] m = new byte[v.dz][v.dx * v.dy];
		synchronized (o) {
			for (int z = 0; z < v.dz && o.labels != null; z++)
				System.arraycopy(o.labels, z * m[z].length, m[z], 0, m[z].length);
		}
		return m;
	}

	public static int setColorizationMapEx(hdrcOctreeContext self, long nid, byte[][] map, boolean preventCodeFlagUpdate) {
		Octree o = o(nid);
		if (o == null || map == null || map.length != o.volume.dz)
			return E_INVALIDARG;
		int n = o.volume.dx * o.volume.dy;
		for (byte[] row : map)
			if (row == null || row.length != n)
				return E_INVALIDARG;
		synchronized (o) {
			for (int z = 0; z < map.length; z++)
				System.arraycopy(map[z], 0, o.labels(), z * n, n);
		}
		return 0;
	}

	/**
	 * Adds the path from start to stop (voxel positions) to the caller's vector, every stepSize-th
	 * voxel and the last; only voxels within tolerancePercent of the value span from the start
	 * value are used (0: any). axisA, axisB, thick and mode are not used. Returns the points added.
	 */
	public static int findPath(hdrcOctreeContext self, long nid, VECTOR3D start, VECTOR3D stop, int axisA, int axisB,
			float tolerancePercent, float stepSize, int thick, int mode, Vector<VECTOR3D> result) {
		Octree o = o(nid);
		if (o == null || start == null || stop == null || result == null)
			return E_INVALIDARG;
		List<int[]> path = Segmentation.path(o.volume, o, hdrcIVolumeSegmentationStub.round(start),
				hdrcIVolumeSegmentationStub.round(stop), tolerancePercent > 0 ? tolerancePercent / 100.0 : -1);
		if (path == null)
			return Engine.E_FAIL;
		int step = Math.max(1, Math.round(stepSize)), n = 0;
		for (int i = 0; i < path.size(); i++)
			if (i % step == 0 || i == path.size() - 1) {
				result.add(new VECTOR3D(path.get(i)[0], path.get(i)[1], path.get(i)[2]));
				n++;
			}
		return n;
	}
}

/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcIVolumeSegmentation, on a Segmentation. The arguments are read the way
 * the SDK's adaptors pass them: FreeHandCut gets centre-relative points and the render image's
 * width and height, Segment the ray's SubVolumeMin and SubVolumeMax voxel values, and Clear and
 * Invert the "multi transfer function" choice as their first boolean.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcIVolumeSegmentation;
import com.solmelin.hdrcsrv.FIND_PATH_PARAMS;
import com.solmelin.hdrcsrv.FIND_PATH_RESULT;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;

import java.util.ArrayList;
import java.util.List;

public class hdrcIVolumeSegmentationStub {
	private static final int E_INVALIDARG = Engine.E_INVALIDARG, E_FAIL = Engine.E_FAIL;

	private static Segmentation seg(long nid) {
		Segmentation s = Handles.get(nid, Segmentation.class);
		return s != null && s.octree != null ? s : null;
	}

	public static long getId(hdrcIVolumeSegmentation self, long nid) {
		return Handles.get(nid, Segmentation.class) != null ? nid : 0;
	}

	/** volumeId is the octree's handle (SetVolumeData passes octree.getNID()). */
	public static int setVolumeData(hdrcIVolumeSegmentation self, long nid, long octree) {
		Segmentation s = Handles.get(nid, Segmentation.class);
		Octree o = Handles.get(octree, Octree.class);
		if (s == null || o == null)
			return E_INVALIDARG;
		s.octree = o;
		return 0;
	}

	public static int setSegmentationParams(hdrcIVolumeSegmentation self, long nid, SEGMENTATION_PARAMS p) {
		Segmentation s = Handles.get(nid, Segmentation.class);
		if (s == null || p == null)
			return E_INVALIDARG;
		copy(p, s.params);
		return 0;
	}

	public static int getSegmentationParams(hdrcIVolumeSegmentation self, long nid, SEGMENTATION_PARAMS p) {
		Segmentation s = Handles.get(nid, Segmentation.class);
		if (s == null || p == null)
			return E_INVALIDARG;
		copy(s.params, p);
		return 0;
	}

	private static void copy(SEGMENTATION_PARAMS a, SEGMENTATION_PARAMS b) {
		b.cbSize = a.cbSize;
		b.Mask = a.Mask;
		b.Type = a.Type;
		b.BoxSize = a.BoxSize;
		b.Connectivity = a.Connectivity;
		b.KernelSize = a.KernelSize;
		b.StepGranularity = a.StepGranularity;
		b.ConnectivityMode = a.ConnectivityMode;
		b.Range = a.Range;
		b.ConnectivityRadius = a.ConnectivityRadius;
	}

	/**
	 * The seed is a world point (hdrcConnectivityAdaptor passes the RAYSTOPINFO vertex) and
	 * growthLocation / growthType the value range (its SubVolumeMin / SubVolumeMax, M7).
	 * Returns how many voxels changed.
	 */
	public static int segment(hdrcIVolumeSegmentation self, long nid, VECTOR3D p, int lo, int hi) {
		Segmentation s = seg(nid);
		return s == null || p == null ? E_INVALIDARG : s.segment(new double[] { p.x, p.y, p.z }, lo, hi);
	}

	public static int clear(hdrcIVolumeSegmentation self, long nid) {
		return clearEx(self, nid, false, false);
	}

	/** The first flag is the adaptors' "multi transfer function" (M8). */
	public static int clearEx(hdrcIVolumeSegmentation self, long nid, boolean multiTF, boolean allowIllegal) {
		Segmentation s = seg(nid);
		if (s == null)
			return E_INVALIDARG;
		s.clear(multiTF);
		return 0;
	}

	public static int invert(hdrcIVolumeSegmentation self, long nid) {
		return invertEx(self, nid, false);
	}

	public static int invertEx(hdrcIVolumeSegmentation self, long nid, boolean multiTF) {
		Segmentation s = seg(nid);
		if (s == null)
			return E_INVALIDARG;
		s.invert(multiTF);
		return 0;
	}

	/** The 3rd and 4th arguments are the image width and height, the points centre-relative (M6). */
	public static int freeHandCut(hdrcIVolumeSegmentation self, long nid, long engine, POINT[] points, int width,
			int height) {
		Segmentation s = seg(nid);
		Engine e = Handles.get(engine, Engine.class);
		return s == null || e == null ? E_INVALIDARG : s.cut(e, points, width, height);
	}

	public static int setFreeHandCutMode(hdrcIVolumeSegmentation self, long nid, long engine, int mode) {
		Segmentation s = Handles.get(nid, Segmentation.class);
		if (s == null || Handles.get(engine, Engine.class) == null)
			return E_INVALIDARG;
		s.cutMode = mode;
		return 0;
	}

	/** Edits then act on blocks of 1 << granularity voxels a side. */
	public static int setGranularity(hdrcIVolumeSegmentation self, long nid, int granularity) {
		Segmentation s = seg(nid);
		if (s == null || granularity < 0)
			return E_INVALIDARG;
		s.octree.granularity = granularity;
		return 0;
	}

	public static int releaseSessionResources(hdrcIVolumeSegmentation self, long nid) {
		if (Handles.get(nid, Segmentation.class) == null)
			return E_INVALIDARG;
		Handles.remove(nid);
		return 0;
	}

	/** The path through the engine's volume between two voxel positions (Segmentation.path); E_FAIL if none. */
	public static int findPath(hdrcIVolumeSegmentation self, long nid, long engine, VECTOR3D a, VECTOR3D b,
			FIND_PATH_PARAMS p, FIND_PATH_RESULT res) {
		return finish(path(nid, engine, a, b), res);
	}

	/** Runs path() as a server job (ServerJob), so getJobInfo and cancelJob know it. */
	public static long startJobFindPath(hdrcIVolumeSegmentation self, long nid, long engine, VECTOR3D a, VECTOR3D b,
			FIND_PATH_PARAMS p) {
		return ServerJob.start("findPath", () -> path(nid, engine, a, b));
	}

	@SuppressWarnings("unchecked")
	public static int finishJobFindPath(hdrcIVolumeSegmentation self, long nid, long jobId, FIND_PATH_RESULT res) {
		return finish(ServerJob.finish(jobId, List.class), res);
	}

	/** The path, empty when there is none; null for wrong arguments. */
	private static List<int[]> path(long nid, long engine, VECTOR3D a, VECTOR3D b) {
		Engine e = Handles.get(engine, Engine.class);
		if (Handles.get(nid, Segmentation.class) == null || e == null || e.volume == null || a == null || b == null)
			return null;
		List<int[]> path = Segmentation.path(e.volume, e.octree, round(a), round(b), -1);
		return path == null ? new ArrayList<int[]>() : path;
	}

	static int[] round(VECTOR3D p) {
		return new int[] { (int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(p.z) };
	}

	private static int finish(List<int[]> path, FIND_PATH_RESULT res) {
		if (path == null || res == null)
			return E_INVALIDARG;
		if (path.isEmpty())
			return E_FAIL;
		res.NumPoints = path.size();
		res.Points = new VECTOR3D[path.size()];
		for (int i = 0; i < path.size(); i++)
			res.Points[i] = new VECTOR3D(path.get(i)[0], path.get(i)[1], path.get(i)[2]);
		return 0;
	}

	/** The spread (max - min) of the values at the given world points; -1 when none lies in the volume. */
	public static double assessRangeFromPointArray(hdrcIVolumeSegmentation self, long nid, VECTOR3D[] points) {
		Segmentation s = seg(nid);
		if (s == null || points == null)
			return E_INVALIDARG;
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (VECTOR3D p : points) {
			int v = s.octree.volume.sample(new double[] { p.x, p.y, p.z }, Integer.MIN_VALUE);
			min = v == Integer.MIN_VALUE ? min : Math.min(min, v);
			max = Math.max(max, v);
		}
		return max < min ? -1 : max - min;
	}

	/** The SDK gives no hint of what the numbered custom functions compute: not available. */
	public static int customSegmentationFunction(hdrcIVolumeSegmentation self, long nid, int choice, String xml,
			long volume, long octree) {
		return Engine.E_NOTIMPL;
	}
}

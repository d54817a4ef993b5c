/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcIVolumeSegmentation, on a Segmentation. The arguments are read the way
 * the SDK's adaptors pass them (natives.md, M6-M8).
 */
package hdrcext;

import com.solmelin.hdrc.hdrcIVolumeSegmentation;
import com.solmelin.hdrcsrv.FIND_PATH_PARAMS;
import com.solmelin.hdrcsrv.FIND_PATH_RESULT;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;

import java.util.List;
import java.util.concurrent.FutureTask;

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
			FIND_PATH_PARAMS p, FIND_PATH_RESULT res) throws Exception {
		return finish(start(nid, engine, a, b), res);
	}

	/** Runs findPath on a thread; the job is a handle that finishJobFindPath takes. */
	public static long startJobFindPath(hdrcIVolumeSegmentation self, long nid, long engine, VECTOR3D a, VECTOR3D b,
			FIND_PATH_PARAMS p) {
		FutureTask<List<int[]>> job = start(nid, engine, a, b);
		if (job == null)
			return 0;
		Thread t = new Thread(job, "hdrcext find path");
		t.setDaemon(true);
		t.start();
		return Handles.put(job);
	}

	@SuppressWarnings("unchecked")
	public static int finishJobFindPath(hdrcIVolumeSegmentation self, long nid, long jobId, FIND_PATH_RESULT res)
			throws Exception {
		FutureTask<List<int[]>> job = Handles.get(jobId, FutureTask.class);
		Handles.remove(jobId);
		return finish(job, res);
	}

	private static FutureTask<List<int[]>> start(long nid, long engine, VECTOR3D a, VECTOR3D b) {
		Engine e = Handles.get(engine, Engine.class);
		Volume v = e == null ? null : e.volume;
		if (Handles.get(nid, Segmentation.class) == null || v == null || a == null || b == null)
			return null;
		Octree o = e.octree;
		int[] from = { (int) Math.round(a.x), (int) Math.round(a.y), (int) Math.round(a.z) };
		int[] to = { (int) Math.round(b.x), (int) Math.round(b.y), (int) Math.round(b.z) };
		return new FutureTask<List<int[]>>(() -> Segmentation.path(v, o, from, to, -1));
	}

	private static int finish(FutureTask<List<int[]>> job, FIND_PATH_RESULT res) throws Exception {
		if (job == null || res == null)
			return E_INVALIDARG;
		job.run(); // does nothing when the job's thread ran it already
		List<int[]> path = job.get();
		if (path == null)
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
			int[] v = s.octree.volume.voxel(new double[] { p.x, p.y, p.z });
			if (s.octree.volume.inside(v[0], v[1], v[2])) {
				min = Math.min(min, s.octree.volume.get(v[0], v[1], v[2]));
				max = Math.max(max, s.octree.volume.get(v[0], v[1], v[2]));
			}
		}
		return max < min ? -1 : max - min;
	}

	/** The SDK gives no hint of what the numbered custom functions compute: not available. */
	public static int customSegmentationFunction(hdrcIVolumeSegmentation self, long nid, int choice, String xml,
			long volume, long octree) {
		return Engine.E_NOTIMPL;
	}
}

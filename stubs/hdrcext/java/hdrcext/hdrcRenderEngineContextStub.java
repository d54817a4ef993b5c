/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcRenderEngineContext. An engine renders at once, so every render is
 * finished when the call returns.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.POINTVISIBLEINFO;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VOLVISIMAGE;

public class hdrcRenderEngineContextStub {
	private static final int E_INVALIDARG = Engine.E_INVALIDARG;

	private static Engine engine(long nid) {
		return Handles.get(nid, Engine.class);
	}

	public static long getID(hdrcRenderEngineContext self, long nid) {
		return engine(nid) != null ? nid : 0;
	}

	public static int setVolumeData(hdrcRenderEngineContext self, long nid, long vdc, long octree) {
		Engine e = engine(nid);
		return e == null ? E_INVALIDARG : e.setVolume(vdc, octree);
	}

	/** Merges rp in; the polygon mask and call lists, flags and alternate TFs are kept too. */
	public static int setRenderParams(hdrcRenderEngineContext self, long nid, RENDER_PARAMS rp, int polygonMask,
			long[] callLists, long[] flags, RENDER_RANGE_PARAMS[][] ranges) {
		Engine e = engine(nid);
		if (e == null)
			return E_INVALIDARG;
		synchronized (e) {
			e.setRenderParams(rp);
			e.polygonMask = polygonMask;
			e.callLists = callLists;
			e.flags = flags;
			for (int i = 0; ranges != null && i < ranges.length && i < Engine.TF_COUNT; i++)
				if (ranges[i] != null)
					e.setTransferFunction(i, ranges[i]);
		}
		return 0;
	}

	public static int getRenderParams(hdrcRenderEngineContext self, long nid, RENDER_PARAMS rp) {
		Engine e = engine(nid);
		if (e == null)
			return E_INVALIDARG;
		e.getRenderParams(rp);
		return 0;
	}

	/** Renders into render2DImage at the stage vvi asks for. */
	public static int render(hdrcRenderEngineContext self, long nid, VOLVISIMAGE vvi, VOLVISIMAGE out) {
		Engine e = engine(nid);
		return e == null ? E_INVALIDARG : e.render(null, vvi != null && vvi.Stage != 0 ? vvi.Stage : 7, out);
	}

	public static int setRenderParamsRenderRead(hdrcRenderEngineContext self, long nid, RENDER_PARAMS rp,
			VOLVISIMAGE read, VOLVISIMAGE out) {
		Engine e = engine(nid);
		if (e == null)
			return E_INVALIDARG;
		e.setRenderParams(rp);
		return render(self, nid, read, out);
	}

	public static boolean isRenderingFinished(hdrcRenderEngineContext self, long nid) {
		return engine(nid) != null;
	}

	public static int setViewMode(hdrcRenderEngineContext self, long nid, int mode) {
		Engine e = engine(nid);
		if (e == null)
			return E_INVALIDARG;
		e.setViewMode(mode);
		return 0;
	}

	public static long getVolumeDataContext(hdrcRenderEngineContext self, long nid) {
		Engine e = engine(nid);
		return e == null ? 0 : e.volumeHandle();
	}

	public static long getOctreeContext(hdrcRenderEngineContext self, long nid) {
		Engine e = engine(nid);
		return e == null ? 0 : e.octreeHandle();
	}

	public static int setTransferFunction(hdrcRenderEngineContext self, long nid, int i, RENDER_RANGE_PARAMS[] tf) {
		Engine e = engine(nid);
		return e == null ? E_INVALIDARG : e.setTransferFunction(i, tf);
	}

	public static int getTransferFunction(hdrcRenderEngineContext self, long nid, int i, RENDER_RANGE_PARAMS[] tf) {
		Engine e = engine(nid);
		return e == null ? E_INVALIDARG : e.getTransferFunction(i, tf);
	}

	public static int getTransferFunctionCount(hdrcRenderEngineContext self, long nid) {
		return engine(nid) == null ? Engine.E_INVALIDARG : Engine.TF_COUNT;
	}

	/** The engine's renderer, null without engine or volume (the calls then answer E_FAIL). */
	private static Renderer renderer(long nid) {
		Engine e = engine(nid);
		return e == null ? null : e.renderer(null);
	}

	/** Fills rsi[i] for point[i]: the voxel the ray stops at (VoxelValue -1: none) and its 3x3x3 range. */
	public static int shootRay(hdrcRenderEngineContext self, long nid, POINT[] points, RAYSTOPINFO[] rsi, int n) {
		Renderer r = renderer(nid);
		if (r == null)
			return Engine.E_FAIL;
		for (int i = 0; i < n; i++) {
			if (rsi[i] == null)
				rsi[i] = new RAYSTOPINFO();
			r.pick(points[i].x, points[i].y, rsi[i]);
		}
		return 0;
	}

	public static int shootRayFast(hdrcRenderEngineContext self, long nid, POINT[] points, RAYSTOPINFO[] rsi, int n) {
		return shootRay(self, nid, points, rsi, n);
	}

	public static int projectPoint(hdrcRenderEngineContext self, long nid, VECTOR3D[] points, POINT[] out, int n) {
		Renderer r = renderer(nid);
		if (r == null)
			return Engine.E_FAIL;
		for (int i = 0; i < n; i++) {
			double[] p = r.project(points[i].x, points[i].y, points[i].z);
			if (out[i] == null)
				out[i] = new POINT(0, 0);
			out[i].x = (int) p[0];
			out[i].y = (int) p[1];
		}
		return 0;
	}

	public static int getPointVisibility(hdrcRenderEngineContext self, long nid, VECTOR3D[] points,
			POINTVISIBLEINFO[] pvi, int n) {
		Renderer r = renderer(nid);
		if (r == null)
			return Engine.E_FAIL;
		for (int i = 0; i < n; i++) {
			if (pvi[i] == null)
				pvi[i] = new POINTVISIBLEINFO();
			r.visibility(points[i].x, points[i].y, points[i].z, pvi[i]);
		}
		return 0;
	}

	public static int releaseSessionResources(hdrcRenderEngineContext self, long nid) {
		if (engine(nid) == null)
			return Engine.E_INVALIDARG;
		Handles.remove(nid);
		return 0;
	}
}

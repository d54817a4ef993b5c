/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcRenderEngineContext. An engine renders at once, so every render is
 * finished when the call returns.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrcsrv.ADAPTIVEJPEGPARAMS;
import com.solmelin.hdrcsrv.MATRIX44D;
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
			e.setMeshes(polygonMask, callLists);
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

	/* 4D, curved MPR, streamed and previous-frame renders, channel and adaptive JPEG. */

	public static int setVolumeData4D(hdrcRenderEngineContext self, long nid, long[] volumes, long[] octrees, int n) {
		Engine e = engine(nid);
		return e == null ? E_INVALIDARG : e.setVolume4D(volumes, octrees, n);
	}

	/** Swaps the volume and octree under the engine, keeping its params (a 4D engine becomes 3D). */
	public static int fastSwap(hdrcRenderEngineContext self, long nid, long volume, long octree) {
		return setVolumeData(self, nid, volume, octree);
	}

	public static int setPhase(hdrcRenderEngineContext self, long nid, int phase) {
		Engine e = engine(nid);
		return e == null ? E_INVALIDARG : e.setPhase(phase);
	}

	/** A new count starts the current phase over; the same count again (hdrcMovieMaker sends it each frame) changes nothing. */
	public static int setFramesPerPhase(hdrcRenderEngineContext self, long nid, int n) {
		Engine e = engine(nid);
		if (e == null || n < 1)
			return E_INVALIDARG;
		synchronized (e) {
			int phase = e.phase();
			if (n != e.framesPerPhase)
				e.frame = phase * n;
			e.framesPerPhase = n;
		}
		return 0;
	}

	public static int getFramesPerPhase(hdrcRenderEngineContext self, long nid) {
		Engine e = engine(nid);
		return e == null ? E_INVALIDARG : e.framesPerPhase;
	}

	/**
	 * The path RT_MPR_CURVED is drawn along (all its frames). index and nVoxelHeight are kept as
	 * given: callers pass the path length and the curve type there (M9).
	 */
	public static int setCurvedMPRPath(hdrcRenderEngineContext self, long nid, int index, MATRIX44D[] path, int height) {
		Engine e = engine(nid);
		if (e == null || path == null)
			return E_INVALIDARG;
		MATRIX44D[] copy = new MATRIX44D[path.length];
		for (int i = 0; i < path.length; i++)
			if (path[i] == null)
				return E_INVALIDARG;
			else
				copy[i] = new MATRIX44D(path[i]);
		synchronized (e) {
			e.curvedAxis = index;
			e.curvedPath = copy;
			e.curvedLength = height;
		}
		return 0;
	}

	public static MATRIX44D[] getCurvedMPRPath(hdrcRenderEngineContext self, long nid) {
		Engine e = engine(nid);
		if (e == null)
			return null;
		synchronized (e) {
			if (e.curvedPath == null)
				return new MATRIX44D[0];
			MATRIX44D[] copy = new MATRIX44D[e.curvedPath.length];
			for (int i = 0; i < copy.length; i++)
				copy[i] = new MATRIX44D(e.curvedPath[i]);
			return copy;
		}
	}

	/**
	 * ids[0], ids[1]: a new volume of nVoxelsX x nVoxelsY x nVoxelsZ resampled along the first len
	 * frames of each path row (Curve.reformat, fMMRadius either side) and an octree on it. The
	 * DICOM transform, interpolation quality and output image size are not used.
	 */
	public static int getCurvedReformatEx(hdrcRenderEngineContext self, long nid, long[] ids, boolean dicom, int quality,
			int nx, int ny, int nz, int outX, int outY, float radius, MATRIX44D[][] path, int len) {
		Engine e = engine(nid);
		Volume v = e == null || ids == null || ids.length < 2 ? null : Curve.reformat(e.volume, path, len, nx, ny, nz, radius);
		if (v == null)
			return E_INVALIDARG;
		ids[0] = Handles.put(v);
		ids[1] = Handles.put(new Octree(v));
		return 0;
	}

	/** Sets the params and meshes, then renders into render2DImage and vviRenderResults (stereo: one view). */
	public static int renderStreamed(hdrcRenderEngineContext self, long nid, VOLVISIMAGE results, RENDER_PARAMS rp,
			int polygonMask, long[] callLists, long[] flags, RENDER_RANGE_PARAMS[][] ranges, VOLVISIMAGE out, boolean stereo) {
		int r = setRenderParams(self, nid, rp, polygonMask, callLists, flags, ranges);
		if (r != 0 || (out == null && results == null))
			return r != 0 ? r : E_INVALIDARG;
		r = engine(nid).render(null, 7, out != null ? out : results);
		if (r == 0 && out != null && results != null)
			RenderQueue.copy(out, results);
		return r;
	}

	/** Sets the params, renders the new frame at vviRead's stage and hands back the one before it in rvi. */
	public static int setRenderParamsRenderAndSendPrevFrame(hdrcRenderEngineContext self, long nid, long rate,
			VOLVISIMAGE read, RENDER_PARAMS rp, int polygonMask, long[] callLists, long[] flags,
			RENDER_RANGE_PARAMS[][] ranges, VOLVISIMAGE rvi) {
		int r = setRenderParams(self, nid, rp, polygonMask, callLists, flags, ranges);
		if (r != 0 || rvi == null)
			return r != 0 ? r : E_INVALIDARG;
		Engine e = engine(nid);
		VOLVISIMAGE now = new VOLVISIMAGE();
		r = e.render(null, read != null && read.Stage != 0 ? read.Stage : 7, now);
		if (r != 0)
			return r;
		VOLVISIMAGE prev;
		synchronized (e) {
			prev = e.last != null ? e.last : now;
			e.last = now;
		}
		RenderQueue.copy(prev, rvi);
		return 0;
	}

	/** Renders finish within their call: nothing to wait for. */
	public static long waitForPrevRender(hdrcRenderEngineContext self, long nid) {
		return engine(nid) == null ? E_INVALIDARG : 0;
	}

	/** The engine lives in this process, so its channel is there while the engine is. */
	public static int checkChannel(hdrcRenderEngineContext self, long nid) {
		return engine(nid) == null ? E_INVALIDARG : 0;
	}

	/** Kept; frames are handed over uncompressed. */
	public static int setAdaptiveJPEGStatus(hdrcRenderEngineContext self, long nid, boolean on) {
		Engine e = engine(nid);
		if (e == null)
			return E_INVALIDARG;
		e.adaptiveJPEG = on;
		return 0;
	}

	public static boolean getAdaptiveJPEGStatus(hdrcRenderEngineContext self, long nid) {
		Engine e = engine(nid);
		return e != null && e.adaptiveJPEG;
	}

	public static int setAdaptiveJPEGCompressionParam(hdrcRenderEngineContext self, long nid, ADAPTIVEJPEGPARAMS p) {
		Engine e = engine(nid);
		if (e == null)
			return E_INVALIDARG;
		e.adaptiveJPEGParams = p;
		return 0;
	}

	/** The SDK gives no hint of the shadow's light or where it is projected: not available. */
	public static int projectVolumetricShadow(hdrcRenderEngineContext self, long nid) {
		return Engine.E_NOTIMPL;
	}
}

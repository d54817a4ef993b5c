/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcRenderQueue, on a RenderQueue. Settings made before init are kept and
 * applied to the engine init makes.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcRQFrameListener;
import com.solmelin.hdrc.hdrcRenderQueue;
import com.solmelin.hdrcsrv.ADAPTIVEJPEGPARAMS;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;

public class hdrcRenderQueueStub {
	private static RenderQueue q(long nid) {
		return Handles.get(nid, RenderQueue.class);
	}

	public static long createNativeRenderQueue(Class<?> c, boolean rawFrames) {
		return Handles.put(new RenderQueue(rawFrames));
	}

	public static boolean init(hdrcRenderQueue self, long nid, long server, long volume, long octree) {
		RenderQueue q = q(nid);
		return q != null && q.init(server, new long[] { volume }, new long[] { octree });
	}

	/** A 4D engine over the volumes (and octrees; null or 0 for none), one phase each. */
	public static boolean init4D(hdrcRenderQueue self, long nid, long server, long[] volumes, long[] octrees) {
		RenderQueue q = q(nid);
		return q != null && q.init(server, volumes, octrees);
	}

	/**
	 * A new volume resampled along rows sliceStart..sliceEnd of the path (first pathLength frames
	 * each): width samples along the curve, height across it over sliceThickness mm. The names are
	 * those of hdrcRenderControl and the queue, which call this; nAxisDirection is not used.
	 */
	public static long getCurvedReformat(hdrcRenderQueue self, long nid, int axis, int width, int height, int sliceStart,
			int sliceEnd, float sliceThickness, MATRIX44D[][] path, int pathLength) {
		RenderQueue q = q(nid);
		if (q == null || q.engine == null || path == null || sliceStart < 0 || sliceEnd < sliceStart
				|| sliceEnd >= path.length)
			return 0;
		MATRIX44D[][] rows = java.util.Arrays.copyOfRange(path, sliceStart, sliceEnd + 1);
		Volume v = Curve.reformat(q.engine.volume, rows, pathLength, width, height, rows.length, sliceThickness / 2);
		return v == null ? 0 : Handles.put(v);
	}

	public static int setFrameListener(hdrcRenderQueue self, long nid, hdrcRQFrameListener l, VOLVISIMAGE frame) {
		RenderQueue q = q(nid);
		if (q == null)
			return Engine.E_INVALIDARG;
		synchronized (q) {
			q.owner = self;
			q.listener = l;
			q.frame = frame;
		}
		return 0;
	}

	public static int releaseSessionResources(hdrcRenderQueue self, long nid) throws InterruptedException {
		RenderQueue q = q(nid);
		if (q != null)
			q.release();
		return 0;
	}

	public static int destroyNativeObject(hdrcRenderQueue self, long nid) throws InterruptedException {
		releaseSessionResources(self, nid);
		Handles.remove(nid);
		return 0;
	}

	public static int stopThreads(hdrcRenderQueue self, long nid) throws InterruptedException {
		RenderQueue q = q(nid);
		if (q != null)
			q.stop();
		return 0;
	}

	/** An engine handle that every hdrcRenderEngineContext native accepts; 0 before init. */
	public static long getRenderEngineContext(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		return q == null ? 0 : q.engineHandle;
	}

	public static int setRenderEngineContext(hdrcRenderQueue self, long nid, long engine) {
		RenderQueue q = q(nid);
		return q == null ? Engine.E_INVALIDARG : q.useEngine(engine);
	}

	public static int getRenderEngineType(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		return q == null || q.engine == null ? -1 : q.engine.type;
	}

	/** Swaps the volume and octree under the queue's engine, keeping its params, and renders. */
	public static int fastSwap(hdrcRenderQueue self, long nid, long volume, long octree) {
		RenderQueue q = q(nid);
		if (q == null || q.engine == null)
			return Engine.E_FAIL;
		int r = q.engine.setVolume(volume, octree);
		return r != 0 ? r : q.submit(1, null, null);
	}

	public static int setRenderParams(hdrcRenderQueue self, long nid, RENDER_PARAMS rp, int mask, long[] callLists) {
		RenderQueue q = q(nid);
		if (q == null)
			return Engine.E_INVALIDARG;
		synchronized (q) {
			q.update(rp);
			if (q.engine != null)
				q.engine.setMeshes(mask, callLists);
			return q.submit(1, null, null);
		}
	}

	public static int updateRenderParamMembers(hdrcRenderQueue self, long nid, RENDER_PARAMS rp) {
		RenderQueue q = q(nid);
		if (q == null)
			return Engine.E_INVALIDARG;
		q.update(rp);
		return 0;
	}

	public static RENDER_PARAMS getRenderParams(hdrcRenderQueue self, long nid, boolean update) {
		RenderQueue q = q(nid);
		return q == null || q.engine == null ? null : q.params();
	}

	public static RENDER_PARAMS getRenderParamsCached(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		return q == null ? new RENDER_PARAMS() : q.params();
	}

	public static int render(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		return q == null ? Engine.E_INVALIDARG : q.submit(1, null, null);
	}

	/** A final frame (stage 7), none while setNoFinalRenders is on. */
	public static int renderFinal(hdrcRenderQueue self, long nid, boolean force, int timeout) {
		RenderQueue q = q(nid);
		return q == null ? Engine.E_INVALIDARG : q.submit(7, null, null);
	}

	/** Hands the caller's image (uncompressed, as fireConvertedFrameReady takes it) to the listener. */
	public static int updateImage(hdrcRenderQueue self, long nid, VOLVISIMAGE image, RENDER_PARAMS rp) {
		RenderQueue q = q(nid);
		if (q == null || image == null)
			return Engine.E_INVALIDARG;
		return q.submit(image.Stage, image, rp != null ? rp : new RENDER_PARAMS());
	}

	public static int waitForParamsToBeSet(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		if (q != null)
			q.waitForParams();
		return 0;
	}

	public static int clearQueue(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		if (q != null)
			q.clear();
		return 0;
	}

	/** Frames are rendered in one pass, so there is no progressive stream to break. */
	public static int breakStreaming(hdrcRenderQueue self, long nid) {
		return q(nid) == null ? Engine.E_INVALIDARG : 0;
	}

	public static boolean isRendering(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		return q != null && q.isRendering();
	}

	public static boolean isFinalShown(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		return q != null && q.isFinalShown();
	}

	/** The SDK gives no hint how the transform combines with the queued params: not available. */
	public static int applyTransformToQueue(hdrcRenderQueue self, long nid, MATRIX44D transform) {
		return Engine.E_NOTIMPL;
	}

	public static int setViewMode(hdrcRenderQueue self, long nid, int mode) {
		RenderQueue q = q(nid);
		if (q == null)
			return Engine.E_INVALIDARG;
		q.setViewMode(mode);
		return 0;
	}

	/** Kept on the engine for the curved MPR renderer. */
	public static int setCurvedMPRPath(hdrcRenderQueue self, long nid, int id, MATRIX44D[] path, int n) {
		RenderQueue q = q(nid);
		return q == null || q.engine == null ? Engine.E_FAIL
				: hdrcRenderEngineContextStub.setCurvedMPRPath(null, q.engineHandle, id, path, n);
	}

	public static int setTransferFunction(hdrcRenderQueue self, long nid, int channel, RENDER_RANGE_PARAMS[] tf) {
		RenderQueue q = q(nid);
		if (q == null || q.engine == null)
			return Engine.E_FAIL;
		int r = q.engine.setTransferFunction(channel, tf);
		return r != 0 ? r : q.submit(1, null, null);
	}

	public static int getTransferFunction(hdrcRenderQueue self, long nid, RENDER_RANGE_PARAMS[] tf, int channel,
			boolean blocking) {
		return getTransferFunctionCached(self, nid, tf, channel);
	}

	public static int getTransferFunctionCached(hdrcRenderQueue self, long nid, RENDER_RANGE_PARAMS[] tf, int channel) {
		RenderQueue q = q(nid);
		return q == null || q.engine == null ? Engine.E_FAIL : q.engine.getTransferFunction(channel, tf);
	}

	/** modifiedTF[0]: bit i for each transfer function changed since the last call. */
	public static int getAndResetModifiedTFs(hdrcRenderQueue self, long nid, long[] modified) {
		RenderQueue q = q(nid);
		if (q == null || q.engine == null || modified == null || modified.length == 0)
			return Engine.E_FAIL;
		synchronized (q.engine) {
			modified[0] = q.engine.modifiedTFs;
			q.engine.modifiedTFs = 0;
		}
		return 0;
	}

	/** Turned off, the queue does its last final if the frame shown is not one (hdrc4DRenderControl.stop). */
	public static int setNoFinalRenders(hdrcRenderQueue self, long nid, boolean b) {
		RenderQueue q = q(nid);
		if (q != null)
			q.noFinalRenders = b;
		if (q != null && !b && !q.isFinalShown())
			q.submit(7, null, null);
		return 0;
	}

	public static int setDontRenderWhileDisplaying(hdrcRenderQueue self, long nid, boolean b) {
		RenderQueue q = q(nid);
		if (q != null)
			q.dontRenderWhileDisplaying = b;
		return 0;
	}

	public static int setLocalRendering(hdrcRenderQueue self, long nid, boolean b) {
		RenderQueue q = q(nid);
		if (q != null)
			q.localRendering = b;
		return 0;
	}

	public static int setParameterIgnoringEnabled(hdrcRenderQueue self, long nid, boolean b) {
		RenderQueue q = q(nid);
		if (q != null)
			q.parameterIgnoring = b;
		return 0;
	}

	public static int setAutonavigating(hdrcRenderQueue self, long nid, boolean b, double fps) {
		RenderQueue q = q(nid);
		if (q != null) {
			q.autonavigating = b;
			q.autonavFPS = fps;
		}
		return 0;
	}

	public static int setFinalRenderTimeout(hdrcRenderQueue self, long nid, long millis) {
		RenderQueue q = q(nid);
		if (q != null)
			q.finalRenderTimeout = millis;
		return 0;
	}

	/** Kept; frames reach the listener uncompressed, as fireConvertedFrameReady requires. */
	public static int setCompressionType(hdrcRenderQueue self, long nid, int type, int level) {
		RenderQueue q = q(nid);
		if (q != null) {
			q.compressionType = type;
			q.compressionLevel = level;
		}
		return 0;
	}

	public static int setFinalCompressionType(hdrcRenderQueue self, long nid, int type, int level) {
		RenderQueue q = q(nid);
		if (q != null) {
			q.finalCompressionType = type;
			q.finalCompressionLevel = level;
		}
		return 0;
	}

	public static int setUseAdaptiveJPEGCompression(hdrcRenderQueue self, long nid, boolean b) {
		RenderQueue q = q(nid);
		if (q != null)
			q.adaptiveJPEG = b;
		return 0;
	}

	public static int setAdaptiveJPEGCompressionParam(hdrcRenderQueue self, long nid, ADAPTIVEJPEGPARAMS p) {
		RenderQueue q = q(nid);
		if (q != null)
			q.adaptiveJPEGParams = p;
		return 0;
	}

	/** The interactive frame rate cap the worker keeps to. */
	public static int setMaximumFrameRate(hdrcRenderQueue self, long nid, int fps) {
		RenderQueue q = q(nid);
		if (q == null || fps <= 0)
			return Engine.E_INVALIDARG;
		q.maxFPS = fps;
		return 0;
	}

	public static int getMaximumFrameRate(hdrcRenderQueue self, long nid) {
		RenderQueue q = q(nid);
		return q == null ? Engine.E_INVALIDARG : q.maxFPS;
	}
}

/*
 * Contract for anything that takes render params and renders. Params can be read fresh, with an
 * update flag or from a cache, and set alone or with polygon params, optionally forced. The
 * remaining methods request a final render, switch the view mode, set a curved MPR path or toggle
 * autonavigation. Most return an int and may throw IOException.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

/**
 * Anything that takes render params and renders: an engine, a queue or a render control.
 */
public interface hdrcIRenderParamsReceiver {
	public hdrcRenderEngineContext getRenderEngineContext();

	public RENDER_PARAMS getRenderParams() throws IOException;

	public RENDER_PARAMS getRenderParams(boolean update) throws IOException;

	public RENDER_PARAMS getRenderParamsCached();

	public int setRenderParams(RENDER_PARAMS rp) throws IOException;

	public int setRenderParams(RENDER_PARAMS rp, boolean bForced) throws IOException;

	public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp) throws IOException;

	public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp, boolean bForced) throws IOException;

	public int renderFinal() throws IOException;

	public int renderFinal(boolean bForce) throws IOException;

	public int renderFinal(boolean bForce, int timeout) throws IOException;

	public int renderFinal(boolean bAutoSkipMode, boolean bAutoMinMax, int nForegroundQuality) throws IOException;

	public int setViewMode(int mode) throws IOException;

	/**
	 * path holds the points, and nPoints says how many of them are used.
	 */
	public int setCurvedMPRPath(int id, MATRIX44D path[], int nPoints) throws IOException;

	public int setAutonavigating(boolean enabled, double fps);
}

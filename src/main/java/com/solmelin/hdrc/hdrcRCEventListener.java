/*
 * Callbacks from an hdrcRenderControl: changed render or polygon params, each frame rendered or
 * discarded, and a requested final render.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;

/**
 * Events of an hdrcRenderControl.
 */
public interface hdrcRCEventListener {
	public void renderParamsChanged(hdrcRenderControl rc, RENDER_PARAMS rp);

	public void polygonParamsChanged(hdrcRenderControl rc, POLYGON_PARAMS pp);

	public void frameRendered(hdrcRenderControl rc, RENDER_PARAMS rp);

	public void frameDiscarded(hdrcRenderControl rc, RENDER_PARAMS rp);

	public void finalRenderRequested(hdrcRenderControl rc);
}

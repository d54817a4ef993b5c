/*
 * Receives a queue's frames: converted images, raw images (answering with a boolean), and notice
 * of discarded frames.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;

import java.awt.Image;

/**
 * Receives the frames of an hdrcRenderQueue.
 */
public interface hdrcRQFrameListener {
	public void convertedFrameReady(Image image, RENDER_PARAMS rp);

	public boolean rawFrameReady(VOLVISIMAGE vi, RENDER_PARAMS rp, boolean spinMode);

	public void discardedFrame(RENDER_PARAMS rp);
}

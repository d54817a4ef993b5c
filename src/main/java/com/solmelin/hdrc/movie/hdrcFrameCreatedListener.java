package com.solmelin.hdrc.movie;

import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;

/**
 * Receives each frame that hdrcMovieMaker renders.
 */
public interface hdrcFrameCreatedListener {
	public void frameCreated(VOLVISIMAGE image, RENDER_PARAMS params);
}

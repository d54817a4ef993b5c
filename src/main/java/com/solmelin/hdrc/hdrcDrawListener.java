package com.solmelin.hdrc;

/**
 * Called after a render control has drawn its frame.
 */
public interface hdrcDrawListener {
	public void postDraw(hdrcDrawEvent de);
}

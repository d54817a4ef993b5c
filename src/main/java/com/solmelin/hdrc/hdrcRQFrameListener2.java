package com.solmelin.hdrc;

/**
 * A frame listener that is told before a converted frame is handed over.
 */
public interface hdrcRQFrameListener2 extends hdrcRQFrameListener {
	public int convertedFrameIncoming();
}

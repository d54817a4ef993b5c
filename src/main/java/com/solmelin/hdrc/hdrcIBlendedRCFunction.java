package com.solmelin.hdrc;

/**
 * Blends two RGB frames of w x h pixels into destRGB.
 */
public interface hdrcIBlendedRCFunction {
	public void blend(int w, int h, byte[] destRGB, byte[] srcRGB1, byte[] srcRGB2);
}

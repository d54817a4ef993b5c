/*
 * Fills target per three-byte group with driver's first byte, a zero, and controlled's third byte;
 * null or unequal-length arrays leave target unchanged.
 */
package com.solmelin.hdrc;

/**
 * Used by hdrcBlendedRenderControl to combine the bytes of images
 */
public class hdrcBlendFunctionRedBlue implements hdrcIBlendedRCFunction
{
	
	@Override
	public void blend(int width, int height, byte[] target, byte[] controlled, byte[] driver)
	{
		if (target == null || controlled == null || driver == null)
			return;
		if (controlled.length != driver.length || target.length != controlled.length)
			return;
		
		int len = target.length;
		// Rounds down to whole groups, so length 10 gives 9 and byte 9 is left as it was.
		int rgbBytes = len - (len % 3);
		for (int i=0; i<rgbBytes; i+=3)
		{
			target[i] = driver[i];
			target[i + 1] = 0;
			target[i + 2] = controlled[i+2];
		}
	}
}

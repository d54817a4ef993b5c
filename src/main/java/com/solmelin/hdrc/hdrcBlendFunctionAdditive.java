/*
 * Adds two RGB byte buffers element by element, clamping each sum at 255.
 */
package com.solmelin.hdrc;

public class hdrcBlendFunctionAdditive implements hdrcIBlendedRCFunction
{
	@Override
	public void blend(int w, int h, byte[] destRGB, byte[] srcRGB1, byte[] srcRGB2)
	{
		int len = destRGB.length;
		
		for (int i = 0;  i < len;  i++)
		{
			// Bytes are signed, so negatives gain 256 first; for example 200 plus 100 gives 300,
			// clamped to 255.
			int val = (	(srcRGB1[i] < 0 ? (srcRGB1[i]+256) : srcRGB1[i]) + 
								(srcRGB2[i] < 0 ? (srcRGB2[i]+256) : srcRGB2[i]));
			if (val > 255)
				val = 255;
			destRGB[i] = (byte)val;
		}
	}
}

/*
 * Keeps the brighter of two RGB byte buffers element by element.
 */
package com.solmelin.hdrc;

public class hdrcBlendFunctionMax implements hdrcIBlendedRCFunction
{
	@Override
	public void blend(int w, int h, byte[] destRGB, byte[] srcRGB1, byte[] srcRGB2)
	{
		int len = destRGB.length;
		
		for (int i = 0;  i < len;  i++)
		{
			// Compare as unsigned, or 200 (stored as -56) would lose to 100.
			int val1 = (srcRGB1[i] < 0 ? (srcRGB1[i]+256) : srcRGB1[i]);
			int val2 = (srcRGB2[i] < 0 ? (srcRGB2[i]+256) : srcRGB2[i]);
			destRGB[i] = (byte)Math.max(val1, val2);
		}
	}
}

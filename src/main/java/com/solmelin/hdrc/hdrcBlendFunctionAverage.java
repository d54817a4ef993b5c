/*
 * Averages two RGB byte buffers element by element, reading each byte as unsigned 0 to 255.
 */
package com.solmelin.hdrc;

public class hdrcBlendFunctionAverage implements hdrcIBlendedRCFunction
{
	@Override
	public void blend(int w, int h, byte[] destRGB, byte[] srcRGB1, byte[] srcRGB2)
	{
		int len = destRGB.length;
		
		for (int i = 0;  i < len;  i++)
		{
			int val = (	(srcRGB1[i] < 0 ? (srcRGB1[i]+256) : srcRGB1[i]) + 
								(srcRGB2[i] < 0 ? (srcRGB2[i]+256) : srcRGB2[i]));
			// The shift halves the sum and drops the fraction: 255 and 0 give 127.
			val >>=1;
			if (val > 255)
				val = 255;
			destRGB[i] = (byte)val;
		}
	}
}

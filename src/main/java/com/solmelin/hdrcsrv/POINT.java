package com.solmelin.hdrcsrv;

/**
 * A point in window or image pixels.
 */
public class POINT
{
	public POINT(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int x;
	public int y;
}

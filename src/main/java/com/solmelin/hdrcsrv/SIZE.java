package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

/**
 * A size in pixels. Wire order is cx, then cy.
 */
public class SIZE
{
	public void read(hdrcSerializer serializer) throws IOException
	{
		cx = serializer.readInt();
		cy = serializer.readInt();
	}

	public void write(hdrcSerializer serializer) throws IOException
	{
		serializer.writeInt(cx);
		serializer.writeInt(cy);
	}

	public int cx;
	public int cy;
}

package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

/**
 * The plane a*x + b*y + c*z + d = 0. Wire order is a, b, c, d.
 */
public class PLANEEQF
{
	public VECTOR3D getNormal()
	{
		return new VECTOR3D(a, b, c);
	}

	public void read(hdrcSerializer serializer) throws IOException
	{
		a = serializer.readFloat();
		b = serializer.readFloat();
		c = serializer.readFloat();
		d = serializer.readFloat();
	}

	public void write(hdrcSerializer serializer) throws IOException
	{
		serializer.writeFloat(a);
		serializer.writeFloat(b);
		serializer.writeFloat(c);
		serializer.writeFloat(d);
	}

	public float a;
	public float b;
	public float c;
	public float d;
}

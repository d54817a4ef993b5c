package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

/**
 * A vertex in volume coordinates. Wire order is x, y, z.
 */
public class VERTEX3D {
	public double x;
	public double y;
	public double z;

	public VERTEX3D() {}

	public VERTEX3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void read(hdrcSerializer ser) throws IOException {
		x = ser.readDouble();
		y = ser.readDouble();
		z = ser.readDouble();
	}
}

/*
 * Represents a 3D vector of doubles. add, sub, scale, cross and mul return new vectors, while
 * assign, normalize and the setters change this one. read and write serialize x, y and z as three
 * doubles in that order.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class VECTOR3D {
    public double x;
    public double y;
    public double z;
	
	public	VECTOR3D() {}

	public	VECTOR3D(VECTOR3D v3d) {
		assign(v3d);
	}

	public VECTOR3D(VERTEX3D v3d) {
		x = v3d.x;
		y = v3d.y;
		z = v3d.z;
	}

	public VECTOR3D(double x1, double y1, double z1) {
		x = x1;
		y = y1;
		z = z1;
	}
	
	public String toString() {
		return "VECTOR3D [" + x + "," + y + "," + z + "]";
	}
	
	/**
	 * Builds a cross product between this and v3d.
	 */
	public VECTOR3D cross(VECTOR3D v3d) {
	    // Follows the right-hand rule; for example, (1,0,0) crossed with (0,1,0) gives (0,0,1).
	    VECTOR3D vec3DResult = new VECTOR3D();
		vec3DResult.x = y*v3d.z - z*v3d.y;
		vec3DResult.y = z*v3d.x - x*v3d.z;
		vec3DResult.z = x*v3d.y - y*v3d.x;
		return vec3DResult;
	}
	
	public double dot(VECTOR3D v3d) {
		return x * v3d.x + y * v3d.y + z * v3d.z;
	}

	public void assign(VECTOR3D v3d) {
		x = v3d.x;
		y = v3d.y;
		z = v3d.z;
	}
	
	/**
	 * Divides in place by length(); a zero-length vector makes each component 0/0, which is NaN in
	 * double arithmetic.
	 */
	public void normalize() {
	    double len = length();
	    x /= len;
	    y /= len;
	    z /= len;
	}

	public double length() {
	    return Math.sqrt(x * x + y * y + z * z);
	}

	public VECTOR3D scale(double f) {
    	return new VECTOR3D(x * f, y * f, z * f);
	}

	public VECTOR3D add(VECTOR3D q) {
		return new VECTOR3D(x + q.x, y + q.y, z + q.z);
	}
	
	public VECTOR3D sub(VECTOR3D q) {
		return new VECTOR3D(x - q.x, y - q.y, z - q.z);
	}
	/**
	 * Multiplies component by component, unlike dot or cross; for example, (1,2,3)·(4,5,6) gives
	 * (4,10,18).
	 */
	public VECTOR3D mul(VECTOR3D v) {
		return new VECTOR3D(x * v.x, y * v.y, z * v.z);
	}
	/**
	 * Reads x, y and z in the same order that write emits them.
	 */
	public void read(hdrcSerializer ser) throws IOException {
	    x = ser.readDouble();
	    y = ser.readDouble();
        z = ser.readDouble();
	}
	
	public void write(hdrcSerializer ser) throws IOException {
	    ser.writeDouble(x);
	    ser.writeDouble(y);
	    ser.writeDouble(z);
	}
	public void setX(double x) {
		this.x = x;
	}
	public double getX() {
		return x;
	}
	public void setY(double y) {
		this.y = y;
	}
	public double getY() {
		return y;
	}
	public void setZ(double z) {
		this.z = z;
	}
	public double getZ() {
		return z;
	}

}

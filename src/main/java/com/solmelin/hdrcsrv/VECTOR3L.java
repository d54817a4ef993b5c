package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

/**
 * Mutable integer 3-vector. Fields are public, and cross and sub always return a new instance.
 */
public class VECTOR3L
{
	/**
	 * Construct Null vector
	 */
	public VECTOR3L()
	{
	}
	
	/**
	 * Construct vector with specific values
	 */
	public VECTOR3L(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Return the cross product of this vector and other
	 */
	public VECTOR3L cross(VECTOR3L other)
	{
		// Int arithmetic wraps silently on overflow. Example: (1,0,0) cross (0,1,0) = (0,0,1).
		VECTOR3L result = (new VECTOR3L());
		result.x = (this.y * other.z) - (this.z * other.y);
		result.y = (this.z * other.x) - (this.x * other.z);
		result.z = (this.x * other.y) - (this.y * other.x);
		return result;
	}
	
	/**
	 * Return the dot product of this vector and other
	 */
	public int dot(VECTOR3L other)
	{
		// The sum can overflow int without any error.
		return (this.x * other.x) + (this.y * other.y)
		+ (this.z * other.z);
	}
	
	/** 
	 * Determine is this vector is equal to another
	 */
	public boolean equals(Object obj)
	{
		// Null or any other type returns false through instanceof.
		if(obj instanceof VECTOR3L)
		{
			VECTOR3L other = (VECTOR3L) obj;
			if(other.x == this.x && other.y == this.y && other.z == this.z)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Subtract other from this vector
	 */
	public VECTOR3L sub(VECTOR3L other)
	{
		VECTOR3L result = new VECTOR3L();
		result.x = this.x - other.x;
		result.y = this.y - other.y;
		result.z = this.z - other.z;
		return result;
	}
	
	/**
	 * read the data from a serializer
	 */
	public void read(hdrcSerializer serializer) throws IOException
	{
		// Order x, y, z must match write().
		this.x = serializer.readInt();
		this.y = serializer.readInt();
		this.z = serializer.readInt();
	}
	
	/**
	 * Write the data to a serializer
	 */
	public void write(hdrcSerializer serializer) throws IOException
	{
		serializer.writeInt(x);
		serializer.writeInt(y);
		serializer.writeInt(z);
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getX()
	{
		return x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public int getY()
	{
		return y;
	}

	public void setZ(int z)
	{
		this.z = z;
	}

	public int getZ()
	{
		return z;
	}

	public int x;
	public int y;
	public int z;
}

/*
 * Holds volume geometry and layout parameters decoded from a hdrcSerializer stream. read fills the
 * nested vector, matrix and crop-box objects in place, in stream order, so the statement order
 * inside read fixes the wire layout.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class VOLUME_DATA_PARAMS
{


	/**
	 * Reads in a fixed order: Dimension, Spacing, both orientation matrices, Voi, one discarded
	 * int, then Organization. The remaining int and long fields keep whatever values they already
	 * had.
	 */
	public void read(hdrcSerializer serializer)
			throws IOException
	{
		// Nested objects are filled in place, so an object handed in earlier through a setter is
		// overwritten by this call. If a setter stored null, this call throws
		// NullPointerException.
		Dimension.read(serializer);
		Spacing.read(serializer);
		Orientation.read(serializer);
		OrientationUser.read(serializer);

		Voi.read(serializer);
		serializer.readInt(); // Skipped
		Organization = serializer.readInt();
	}
	
	public void setDimention(VECTOR3L dim)
	{
		Dimension = dim;
	}
	
	public VECTOR3L getDimention()
	{
		return Dimension;
	}
	
	public void setSpacing(VECTOR3D spacing)
	{
		Spacing = spacing;
	}
	
	public VECTOR3D getSpacing()
	{
		return Spacing;
	}
	
	public void setOrganization(int org)
	{
		Organization = org;
	}
	
	public int getOrganization()
	{
		return Organization;
	}
	
	public void setVoi(CROP_BOX_PARAMS voi)
	{
		Voi = voi;
	}
	
	public CROP_BOX_PARAMS getVoi()
	{
		return Voi;
	}
	
	public void setOrientation(MATRIX44D ori)
	{
		Orientation = ori;
	}
	
	public MATRIX44D getOrientation()
	{
		return Orientation;
	}
	
	public void setOrientationUser(MATRIX44D ori)
	{
		OrientationUser = ori;
	}
	
	public MATRIX44D getOrientationUser()
	{
		return OrientationUser;
	}

	public int cbSize;
	public VECTOR3L Dimension = new VECTOR3L();
	public VECTOR3D Spacing = new VECTOR3D();
	public MATRIX44D Orientation = new MATRIX44D();
	public MATRIX44D OrientationUser = new MATRIX44D();
	public CROP_BOX_PARAMS Voi = new CROP_BOX_PARAMS();

	public int DataType;
	public int RelevantBits;
	public int BitsPerPixel;
	public int HighBit;

	public int Organization;
	public int Reserved;
	public int Tag;
	public long DataOffset;
}

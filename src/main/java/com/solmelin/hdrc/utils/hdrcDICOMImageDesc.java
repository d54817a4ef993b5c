package com.solmelin.hdrc.utils;

import com.solmelin.hdrcsrv.VECTOR3D;

/**
 * The geometry of a DICOM image: row and column directions, corner location, pixel spacing, size.
 */
public class hdrcDICOMImageDesc {
	public VECTOR3D m_xDir;
	public VECTOR3D m_yDir;
	public VECTOR3D m_loc;
	public double m_spacingX;
	public double m_spacingY;
	public int m_width;
	public int m_height;
}

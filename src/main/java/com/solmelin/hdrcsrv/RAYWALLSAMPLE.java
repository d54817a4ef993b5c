/*
 * Pairs a 3D point with the short voxel value recorded there.
 */
package com.solmelin.hdrcsrv;

public class RAYWALLSAMPLE 
{
	public VECTOR3D vtx = new VECTOR3D();
	public short VoxelValue;
}

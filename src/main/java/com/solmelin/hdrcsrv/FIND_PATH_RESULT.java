package com.solmelin.hdrcsrv;

/**
 * Result of hdrcIVolumeSegmentation.FindPath; its fields are defined by the server.
 */
public class FIND_PATH_RESULT
{
	/** The path from the start to the end position, NumPoints voxel locations. */
	public int NumPoints;
	public VECTOR3D[] Points;
}

/*
 * Plain counters for mesh properties; all four start at zero.
 */
package com.solmelin.hdrcsrv;

public class MESH_PROPS 
{
	public int numHoles = 0, 
			   numBorders = 0, 
			   numFlippedTri = 0,
			   numNonManifold = 0;
}

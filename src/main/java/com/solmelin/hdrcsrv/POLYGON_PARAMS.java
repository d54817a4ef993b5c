package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcVertexCallListContext;

import java.util.Vector;

/**
 * The meshes drawn with the volume: Mask says which are active, CallLists holds NumCallLists lists.
 */
public class POLYGON_PARAMS
{
	public int Mask;
	public int NumCallLists;
	public Vector<hdrcVertexCallListContext> CallLists = new Vector<hdrcVertexCallListContext>();
}

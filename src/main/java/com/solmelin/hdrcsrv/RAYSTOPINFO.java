/*
 * Holds the result of a ray stop (voxel value, sub-volume min and max, and a vertex), filled only
 * by read from a stream. read fills vtx in place, so a vertex installed with setVtx or obtained
 * from getVtx receives the new coordinates.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class RAYSTOPINFO {
    public short VoxelValue;
    public short SubVolumeMin;
    public short SubVolumeMax;
    public VERTEX3D vtx = new VERTEX3D();
    public long Reserved;
    
    public void read(hdrcSerializer ser) throws IOException {
        VoxelValue = ser.readShort();
        SubVolumeMin = ser.readShort();
        SubVolumeMax = ser.readShort();
        vtx.read(ser);
        // reserved value, skipped
        ser.readInt();
    }
    
	public void setVoxelValue(short val) {
		VoxelValue = val;
	}
    
	public short getVoxelValue() {
		return VoxelValue;
	}
	
	public void setVtx(VERTEX3D x) {
		vtx = x;
	}
    
	public VERTEX3D getVtx() {
		return vtx;
	}
}

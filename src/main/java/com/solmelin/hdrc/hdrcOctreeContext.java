/*
 * Holds a native handle for one octree and forwards each public operation, except getNID, to a
 * matching native method that takes the handle as its first argument. The static block runs when
 * the class is initialized, so the native calls are prepared before any instance is used. The Java
 * side only converts arguments: other contexts cross as their NIDs, and colors are repacked into
 * an int array.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

public class hdrcOctreeContext implements hdrcsrvsdConstants
{
    /**
     * Set once in the constructor and never changed; each native call below receives it.
     */
    private long m_nid;

    static
    {
        JNICalls.initNativeCalls();
    }

    /**
     * Only nid is kept; srvCtx and ser are not used.
     */
    protected hdrcOctreeContext(hdrcServerContext srvCtx, hdrcSerializer ser, long nid)
    {
        m_nid = nid;
    }

    public long getNID()
    {
        return m_nid;
    }

    public long getId()
    {
        return getId(m_nid);
    }

    public byte[] getSegmentationMap() throws IOException
    {
        return getSegmentationMap(m_nid);
    }
    public int setSegmentationMap(byte[] segmentationMap) throws IOException
    {
        return setSegmentationMap(m_nid, segmentationMap);
    }

    public void setSegmented(boolean segmented)
    {
        setSegmented(m_nid, segmented);
    }

    public boolean getSegmented()
    {
        return getSegmented(m_nid);
    }

    public boolean isSegmented()
    {
        return isSegmented(m_nid);
    }

    /**
     * Unlike the one-argument form, this calls the native overload that also takes generateOctree.
     */
    public int setSegmentationMap(byte[] segmentationMap, boolean generateOctree) throws IOException
    {
        return setSegmentationMap(m_nid, segmentationMap, generateOctree);
    }

    public int setColorizationEnabled(boolean enabled, hdrcVolumeDataContext volume) throws IOException
    {
        // volume must be non-null; only its NID is passed to the native side.
        return setColorizationEnabled(m_nid, enabled, volume.getNID());
    }

    public int setColorizationActiveIndex(int colorizationIndex) throws IOException
    {
        return setColorizationActiveIndex(m_nid, colorizationIndex);
    }

    public int setActiveTransferFunctionIndex(int tfIndex) throws IOException
    {
        return setActiveTransferFunctionIndex(m_nid, tfIndex);
    }

    public int setColorizationColors(Color[] colorArray) throws IOException
    {
        // One int per color, in the same order; a null array or a null element throws before the
        // native call.
        int[] intArray = new int[colorArray.length];
        for (int i = 0; i < colorArray.length; i++)
        {
            // getRGB gives 0xAARRGGBB, and the mask drops alpha. c is non-negative afterwards, so
            // c >> 16 leaves only red.
            int c = colorArray[i].getRGB() & 0xffffff;
            // Swaps red and blue into 0x00BBGGRR. Example: red 0x12, green 0x34, blue 0x56 gives c
            // = 0x123456, repacked as 0x563412.
            intArray[i] = ((c & 0xff) << 16) | (c & 0x00ff00) | (c >> 16);
        }
        return setColorizationColors(m_nid, intArray);
    }

    public int findPath(VECTOR3D start, VECTOR3D stop, int axisA, int axisB, float tolerancePercent, float stepSize, int thick, int mode, Vector<VECTOR3D> resultVecPath) throws IOException
    {
        return findPath(m_nid, start, stop, axisA, axisB, tolerancePercent, stepSize, thick, mode, resultVecPath);
    }

    public long releaseSessionResources() throws IOException
    {
        return releaseSessionResources(m_nid);
    }

    public byte[][] getColorizationMap()
    {
        return getColorizationMap(m_nid);
    }
    public int setColorizationMap(byte[][] colorizationMap)
    {
        // Always passes true as the final flag of setColorizationMapEx.
        return setColorizationMapEx(m_nid, colorizationMap, true);
    }

    protected native long getId(long nid);
    protected native byte[] getSegmentationMap(long nid);
    protected native int setSegmentationMap(long nid, byte[] segmentationMap);
    protected native void setSegmented(long nid, boolean segmented);
    protected native boolean getSegmented(long nid);
    protected native boolean isSegmented(long nid);
    protected native int setSegmentationMap(long nid, byte[] segmentationMap, boolean generateOctree);
    protected native int setColorizationEnabled(long nid, boolean enable, long volumeDataContextNID);
    protected native int setColorizationActiveIndex(long nid, int colorizationIndex);
    protected native int setActiveTransferFunctionIndex(long nid, int tfIndex);
    protected native int setColorizationColors(long nid, int[] colorArray);
    protected native int findPath(long nid, VECTOR3D v3dStart, VECTOR3D v3dStop, int axisA, int axisB, float tolerancePercent, float stepSize, int thick, int mode, Vector<VECTOR3D> resultVector);
    protected native long releaseSessionResources(long nid);
    protected native byte[][] getColorizationMap(long nid);
    protected native int setColorizationMapEx(long nid, byte[][] colorizationMap, boolean preventCodeFlagUpdate);
}

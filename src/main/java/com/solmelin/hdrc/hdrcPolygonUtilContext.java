/*
 * Wraps a native polygon-utility handle and forwards mesh operations to native methods, passing
 * each Java context as its NID. STL and OBJ files are saved from or loaded into a vertex call
 * list, meshes are smoothed, and polygons are extracted from a volume and octree pair. The static
 * block prepares the native calls when the class is initialized.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.POLYGON_EXTRACT_PARAMS;

import java.io.IOException;

public class hdrcPolygonUtilContext
{
    /**
     * Values for the smoothMode argument of smooth; they are passed to the native side unchanged.
     */
    public static final int SMOOTH_MODE_NOP = 0;
    public static final int SMOOTH_MODE_FLAT = 1;
    public static final int SMOOTH_MODE_SINGLE = 2;
    public static final int SMOOTH_MODE_AUTO = 3;

    /**
     * Native handle passed as the first argument of every native call below; set only in the
     * constructor.
     */
    private long m_nid;

    static
    {
        JNICalls.initNativeCalls();
    }

    protected hdrcPolygonUtilContext(long nid)
    {
        m_nid = nid;
    }

    protected native long getId(long nid);

    public long getId()
    {
        return getId(m_nid);
    }

    protected native int saveSTL(long nid, String fileName, long vlcid) throws IOException;

    /**
     * Each context argument in this class must be non-null, since its NID is read before the
     * native call.
     */
    public int saveSTL(String fileName, hdrcVertexCallListContext vcl) throws IOException
    {
        return saveSTL(m_nid, fileName, vcl.getNID());
    }

    protected native int saveOBJ(long nid, String fileName, long vlcid) throws IOException;

    public int saveOBJ(String fileName, hdrcVertexCallListContext vcl) throws IOException
    {
        return saveOBJ(m_nid, fileName, vcl.getNID());
    }

    protected native int loadSTL(long nid, String fileName, long vlcid, int destroyLightmap) throws IOException;

    public int loadSTL(String fileName, hdrcVertexCallListContext vcl, int destroyLightmap) throws IOException
    {
        return loadSTL(m_nid, fileName, vcl.getNID(), destroyLightmap);
    }

    protected native int loadOBJWithTextureMap(long nid, String objFileName, String textureMapFileName, long vlcid, int destroyLightmap) throws IOException;

    public int loadOBJ(String fileName, hdrcVertexCallListContext vcl, int destroyLightmap) throws IOException
    {
        // Delegates to the texture-map variant, passing null as the texture file name.
        return loadOBJWithTextureMap(fileName, null, vcl, destroyLightmap);
    }

    public int loadOBJWithTextureMap(String fileName, String textureMapFileName, hdrcVertexCallListContext vcl, int destroyLightmap) throws IOException
    {
        return loadOBJWithTextureMap(m_nid, fileName, textureMapFileName, vcl.getNID(), destroyLightmap);
    }

    protected native int smooth(long nid, long vlcid, int smoothMode, int[] limits) throws IOException;

    /**
     * The limits array is handed to the native method as it is.
     */
    public int smooth(hdrcVertexCallListContext vcl, int smoothMode, int[] limits) throws IOException
    {
        return smooth(m_nid, vcl.getNID(), smoothMode, limits);
    }

    protected native int extractPolygons(long nid, long vlcid, POLYGON_EXTRACT_PARAMS pep, long vdcid, long oid) throws IOException;

    public int extractPolygons(hdrcVertexCallListContext vcl, POLYGON_EXTRACT_PARAMS pep, hdrcVolumeDataContext vdc, hdrcOctreeContext oc) throws IOException
    {
        return extractPolygons(m_nid, vcl.getNID(), pep, vdc.getNID(), oc.getNID());
    }
}

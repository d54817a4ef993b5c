/*
 * Wraps a native volume shadow object held as a handle, passing that handle to a native method for
 * each operation. Other context objects are passed by their handles, and null is sent as 0. After
 * releaseSessionResources the handle is zero, so later calls pass 0.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.VOLUME_LIGHT_PARAMS;

import java.io.IOException;

public class hdrcVolumeShadowContext
{
    private long m_nid;

    static {
        // Native calls are initialized once, when the class loads, before any instance method can
        // run.
        JNICalls.initNativeCalls();
    }

    /**
     * Asks native code for an id derived from the handle, unlike getNID, which returns the handle
     * itself.
     */
    public long getId() {
        return this.getID(m_nid);
    }

    public long getNID() {
        return m_nid;
    }

    protected native long getID(long nid);

    protected hdrcVolumeShadowContext(hdrcServerContext serverContext, hdrcSerializer serializer, long nid)
    {
        m_nid = nid;
    }

    public int allocate(hdrcVolumeDataContext volume)
    {
        return allocate(m_nid,(volume!=null)?volume.getNID():0);
    }
    protected native int allocate(long nid, long volumeDataNid);

    public int copyFrom(hdrcVolumeShadowContext from)
    {
        return copyFrom(m_nid,(from!=null)?from.getNID():0);
    }
    protected native int copyFrom(long nid, long fromNid);

    public int clear()
    {
        return clear(m_nid);
    }
    protected native int clear(long nid);

    public int free()
    {
        return free(m_nid);
    }
    protected native int free(long nid);

    public int applyVolumetricLight(VOLUME_LIGHT_PARAMS light, hdrcRenderEngineContext dest)
    {
        return applyVolumetricLight(m_nid,light,(dest!=null)?dest.GetNID():0);
    }
    protected native int applyVolumetricLight(long nid, VOLUME_LIGHT_PARAMS light, long engNid);


    public long releaseSessionResources() throws IOException
    {
        long ret;
        ret = this.releaseSessionResources(m_nid);
        // This line is skipped if the native release throws, so the handle stays set in that case.
        m_nid = 0;
        return ret;
    }
    protected native long releaseSessionResources(long nid) throws IOException;
}

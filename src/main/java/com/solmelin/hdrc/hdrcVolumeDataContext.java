/*
 * Wraps a native volume-data object through the handle m_nid, forwarding parameter and histogram
 * queries to native methods with that handle. releaseSessionResources ends use by zeroing the
 * handle.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.io.IOException;

public class hdrcVolumeDataContext implements hdrcsrvsdConstants {

    static {
    	JNICalls.initNativeCalls();
    }
	 
	public long getId() {
		return getID(m_nid);
	}
    
	public long getNID() {
		return m_nid;
	}
	    
	protected native long getID(long nid);
	    	
    protected hdrcVolumeDataContext(hdrcServerContext sc,hdrcSerializer ser,long vdNID) {
    	m_nid = vdNID;    	 	
    }

	public VOLUME_DATA_PARAMS getVolumeDataParams() throws IOException {
		return getVolumeDataParams(false);
	}
	
	/**
	 * Returns null when the native call reports a negative status, and otherwise the freshly
	 * allocated params it filled.
	 */
	public VOLUME_DATA_PARAMS getVolumeDataParams(boolean bRawData) throws IOException {
		VOLUME_DATA_PARAMS ret = new VOLUME_DATA_PARAMS();
		if (getVolumeDataParams(m_nid, ret, bRawData)<0) return null;
		return ret;
	}
	
	protected native int getVolumeDataParams(long nid,VOLUME_DATA_PARAMS vdp,boolean bRawData) throws IOException;

	/**
	 * Passes the caller's array straight to the native side along with the handle.
	 */
	public int getHistogram(int[]histogram) throws IOException {
		return getHistogram(m_nid,histogram);
	}
	
	protected native int getHistogram(long nid,int[]histogram) throws IOException;
		
    /**
     * Unlike the geometry wrapper, this returns the native result and then sets the handle to 0.
     */
    public long releaseSessionResources() throws IOException {
    	long tmp = releaseSessionResources(m_nid);
		m_nid = 0;
    	    	
    	return tmp;
    }
    
    protected native long releaseSessionResources(long nid) throws IOException;    
       
	private long m_nid;
}

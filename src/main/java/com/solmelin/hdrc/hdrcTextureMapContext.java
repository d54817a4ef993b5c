package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * Wraps a native texture map handle. The constructor is protected and nothing in the SDK calls
 * it; hdrcServerContext has no texture map factory.
 */
public class hdrcTextureMapContext implements hdrcDefines {

	//////////////////////////////////////////////////////////////////////////
	// NATIVE METHOD CALLS.
	//////////////////////////////////////////////////////////////////////////
    //
	protected native long getId(long pthis);
	protected native int loadTextureMap(long pthis, String texFileName) throws IOException;
    //
	//////////////////////////////////////////////////////////////////////////
	
	static
	{
		JNICalls.initNativeCalls();
	}

	private long m_nid;

	/**
	 * Returns the id reported by the native side, not the handle that getNID returns.
	 */
	public long getId() { return getId(m_nid); }
		
	public long getNID() { return m_nid; }
	
	protected hdrcTextureMapContext(long nid){
		m_nid = nid; 
	}
	

	public int loadTextureMap(String iFileName) throws IOException
	{
		return loadTextureMap(m_nid, iFileName);	
	}
}

package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

// Blended Renderer object context

public class hdrcBlendedRendererContext implements hdrcDefines
{
	/////////////////////
	
	static
	{
		// Native calls are set up when the class loads, before any native method here can run.
		JNICalls.initNativeCalls();
	}
	
	/////////////////////
	// Constructor
	
	protected hdrcBlendedRendererContext(long nidBlendedRenderer)
	{ 
		// Holds only a native handle; every method passes it to the native side.
		m_nid = nidBlendedRenderer;
	}

	/////////////////////
	// Functions
	
	public long getId() { return getId(m_nid); }
	protected native long getId(long nidBlendedRenderer);
	
	/**
	 * Returns the stored handle without a native call, unlike getId.
	 */
	public long getNID() { return this.m_nid; }
	
	/** Set render engine 1
	 * @param rec render engine
	 * @return negative value on failure
	 * @throws IOException 
	 */
	public int setRenderEngine1(hdrcRenderEngineContext rec) throws IOException
	{
		// Only the engine's native handle is passed; the engine must already have one.
		return setRenderEngine1(m_nid, rec.GetNID());
	}
	protected native int setRenderEngine1(long nidBlendedRenderer, long nidRenderEngine);

	/** Set render engine 2
	 * @param rec render engine
	 * @return negative value on failure
	 * @throws IOException 
	 */
	public int setRenderEngine2(hdrcRenderEngineContext rec) throws IOException
	{
		// Same as setRenderEngine1, for the second engine.
		return setRenderEngine2(m_nid, rec.GetNID());
	}
	protected native int setRenderEngine2(long nidBlendedRenderer, long nidRenderEngine);

	/** Render blended image
	 * @param fMarkX
	 * @param fMarkY
	 * @param im0
	 * @param im1
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int renderBlended(float fMarkX, float fMarkY, VOLVISIMAGE im0, VOLVISIMAGE im1) throws IOException
	{
		// The marks and both images are passed through unchanged; the result code comes straight
		// from the native call.
		return renderBlended(m_nid, fMarkX, fMarkY, im0, im1);
	}
	protected native int renderBlended(long nidBlendedRenderer, float fMarkX, float fMarkY, VOLVISIMAGE im0, VOLVISIMAGE im1);
	
	/** Render min/max intensity blended image
	 * @param bRightToLeft
	 * @param im0
	 * @param im1
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int renderMinMaxBlended(boolean bRightToLeft, VOLVISIMAGE im0, VOLVISIMAGE im1) throws IOException
	{
		return renderMinMaxBlended(m_nid, bRightToLeft, im0, im1);
	}
	protected native int renderMinMaxBlended(long nidBlendedRenderer, boolean bRightToLeft, VOLVISIMAGE im0, VOLVISIMAGE im1);

	/** Render vertical blended image
	 * @param fMarkX
	 * @param im0
	 * @param im1
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int renderVerticalBlended(float fMarkX, VOLVISIMAGE im0, VOLVISIMAGE im1) throws IOException
	{
		return renderVerticalBlended(m_nid, fMarkX, im0, im1);
	}
	protected native int renderVerticalBlended(long nidBlendedRenderer, float fMarkX, VOLVISIMAGE im0, VOLVISIMAGE im1);
	
	/** Render horizontal blended image
	 * @param fMarkY
	 * @param im0
	 * @param im1
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int renderHorizontalBlended(float fMarkY, VOLVISIMAGE im0, VOLVISIMAGE im1) throws IOException
	{
		return renderHorizontalBlended(m_nid, fMarkY, im0, im1);
	}
	protected native int renderHorizontalBlended(long nidBlendedRenderer, float fMarkY, VOLVISIMAGE im0, VOLVISIMAGE im1);
	
	/** Release session resources
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int releaseSessionResources() throws IOException
	{
		// The handle is zeroed even when the native release fails, so later calls pass 0.
		int nRet = releaseSessionResources(m_nid);
		m_nid = 0L;
		return nRet;
	}
	protected native int releaseSessionResources(long nidBlendedRenderer) throws IOException;

	/////////////////////
	// Members
	
	private long m_nid;
}

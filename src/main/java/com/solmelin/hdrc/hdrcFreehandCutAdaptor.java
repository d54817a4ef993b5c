package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

// freehand cut adaptor object context

public class hdrcFreehandCutAdaptor implements hdrcDefines
{
	/////////////////////
	
	static
	{
		// Native calls are set up when the class loads, before any native method here can run.
		JNICalls.initNativeCalls();
	}
	
	/////////////////////
	// Constructor
	
	protected hdrcFreehandCutAdaptor(long nidFreehandAdaptor)
	{ 
		// Holds only a native handle; every method passes it to the native side.
		m_nid = nidFreehandAdaptor;
	}

	/////////////////////
	// Functions
	
	public long getId() { return getId(m_nid); }
	protected native long getId(long nidFreehandAdaptor);
	
	/**
	 * Returns the stored handle without a native call, unlike getId.
	 */
	public long getNID() { return this.m_nid; }
	
	/** Set the params receiver
	 * @param receiver render params receiver (i.e. render engine)
	 * @return negative value on failure
	 * @throws IOException 
	 */
	public int setRenderParamsReceiver(hdrcIRenderParamsReceiver receiver) throws IOException
	{
		// Passes the native handle of the receiver's render engine, not the receiver itself.
		return setRenderParamsReceiver(m_nid, receiver.getRenderEngineContext().GetNID());
	}
	protected native int setRenderParamsReceiver(long nidFreehandAdaptor, long nidRenderEngine) throws IOException;

	/** Set the segmenter
	 * @param segmenter segmenter object
	 * @param segparams segmentation parameters
	 * @throws IOException 
	 */
	public int setSegmenter(hdrcIVolumeSegmentation segmenter, SEGMENTATION_PARAMS segparams) throws IOException
	{
		// The segmenter's native handle and the parameter object go to the native side together.
		return setSegmenter(m_nid, segmenter.getNID(), segparams);
	}
	protected native int setSegmenter(long nidFreehandAdaptor, long nidSegmenter, SEGMENTATION_PARAMS segparams) throws IOException;

	/** Mouse drag
	 * @param x
	 * @param y
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int mouseDragged(int x, int y) throws IOException
	{
		// Coordinates pass through unchanged; the result code comes straight from the native call.
		return mouseDragged(m_nid, x, y);
	}
	protected native int mouseDragged(long nidFreehandAdaptor, int x, int y) throws IOException;

	/** Mouse pressed
	 * @param x
	 * @param y
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int mousePressed(int x, int y) throws IOException
	{
		return mousePressed(m_nid, x, y);
	}
	protected native int mousePressed(long nidFreehandAdaptor, int x, int y) throws IOException;

	/** Mouse released
	 * @param x
	 * @param y
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int mouseReleased(int x, int y) throws IOException
	{
		return mouseReleased(m_nid, x, y);
	}
	protected native int mouseReleased(long nidFreehandAdaptor, int x, int y) throws IOException;
	
	/** Clear polygon
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int clearPolygon() throws IOException
	{
		return clearPolygon(m_nid);
	}
	protected native int clearPolygon(long nidFreehandAdaptor) throws IOException;
	
	/** Set segmentation label index.
	 * @param nSegLabelIndex segmentation label index
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int setSegLabelIndex(int nSegLabelIndex) throws IOException
	{
		// The index passes through unchanged; the result code comes straight from the native call.
		return setSegLabelIndex(m_nid, nSegLabelIndex);
	}
	protected native int setSegLabelIndex(long nidFreehandAdaptor, int nSegLabelIndex) throws IOException;


	/** Release session resources
	 * @return 0 if successful, negative value on failure
	 * @throws IOException 
	 */
	public int releaseSessionResources() throws IOException
	{
		// m_nid is left as it is after release, so getNID still returns the released handle.
		return releaseSessionResources(m_nid);
	}
	protected native int releaseSessionResources(long nidFreehandAdaptor) throws IOException;

	/////////////////////
	// Members
	
	private long m_nid;
}

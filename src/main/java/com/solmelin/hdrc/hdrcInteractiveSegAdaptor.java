package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * The hdrcInteractiveSegAdaptor data context contains the functionality to manipulate it
 * 
 */
public class hdrcInteractiveSegAdaptor implements hdrcDefines {
	// The nid for the native C++ shared pointer to the context
	private long m_nid;

	static {
		JNICalls.initNativeCalls();
	}

	/**
	 * For the internal use of the library. Constructs a hdrcInteractiveSegAdaptor
	 * object from it's source nid
	 * 
	 * @param nid
	 *            The internal ID of the context
	 */
	protected hdrcInteractiveSegAdaptor(long nid) {
		m_nid = nid;
	}

	/**
	 * Gets the ID of the underlying C++ context
	 * 
	 * @return The ID of the underlying C++ context
	 */
	public long getId() {
		return getId(m_nid);
	}

	/**
	 * Gets the ID of the underlying C++ context
	 * 
	 * @param nid
	 *            The internal ID of the context
	 * @return The ID of the underlying C++ context
	 */
	protected native long getId(long nid);

	/**
	 * Gets the nid of the underlying C++ context
	 * 
	 * @return the nid of the underlying C++ context
	 */
	public long getNID() {
		return m_nid;
	}

	/**
	 * The receiver must supply a render engine context. Only its nid reaches native code.
	 */
	public int setRenderParamsReceiver(hdrcIRenderParamsReceiver renderParamsReceiver) throws IOException {
		return setRenderParamsReceiver(m_nid, renderParamsReceiver.getRenderEngineContext().GetNID());
	}

	protected native int setRenderParamsReceiver(long nid, long rid) throws IOException;

	/**
	 * Only the segmentation's nid is passed; the params go through unchanged.
	 */
	public int setSegmenter(hdrcIVolumeSegmentation segmentation, SEGMENTATION_PARAMS segmentationParams) throws IOException {
		return setSegmenter(m_nid, segmentation.getNID(), segmentationParams);
	}

	protected native int setSegmenter(long nid, long segmentationNid, SEGMENTATION_PARAMS segmentationParams) throws IOException;

	/**
	 * Coordinates are forwarded unchanged. Press, drag and release are separate native calls, so
	 * callers must send them in that order.
	 */
	public int mouseDragged(int x, int y) throws IOException {
		return mouseDragged(m_nid, x, y);
	}

	protected native int mouseDragged(long nid, int x, int y) throws IOException;

	public int mousePressed(int x, int y) throws IOException {
		return mousePressed(m_nid, x, y);
	}

	protected native int mousePressed(long nid, int x, int y) throws IOException;

	public int mouseReleased(int x, int y) throws IOException {
		return mouseReleased(m_nid, x, y);
	}

	protected native int mouseReleased(long nid, int x, int y) throws IOException;

	protected native int releaseSessionResources(long nid) throws IOException;

	public int releaseSessionResources() throws IOException {
		return releaseSessionResources(m_nid);
	}

}

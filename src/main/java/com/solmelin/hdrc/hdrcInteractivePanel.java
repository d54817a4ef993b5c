package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * A very basic interactive zoom and rotate panel that works off of the 
 * underlying server.
 */
public class hdrcInteractivePanel extends hdrcRenderControl {
	
	/**
	 * Basic trackball mouse input listener.
	 */
	protected hdrcTrackballAdapter defaultMouseInputListener = new hdrcTrackballAdapter(this);
	
	public hdrcInteractivePanel() {
		super();
		// The same trackball adapter gets both button and motion events. Both registrations are
		// needed for drag rotation and zoom.
		addMouseListener(defaultMouseInputListener);
		addMouseMotionListener(defaultMouseInputListener);
	}

	private static final long serialVersionUID = -3791162418429836255L;

	
	public boolean primerEnter() throws IOException { return true; }
	
	public boolean primerExit(VOLVISIMAGE refreshedImage) throws IOException { return true; }
	
	public void primerNext(RENDER_PARAMS rp, VOLVISIMAGE img) throws IOException {
		setRenderParams(rp);
	}
    
    public void setImage(VOLVISIMAGE vi) {
    	m_queue.updateImage(vi);
    	repaint();
    }
    
    protected void updateImage(VOLVISIMAGE vi) {
    	m_queue.updateImage(vi);
    	repaint();
    }
    
    /**
     * 
     * @param rt A valid render type (for example, 0).
     */
	public void setRenderType(int rt) throws IOException {
        RENDER_PARAMS rp = new RENDER_PARAMS();
        // render type mask bit
        rp.Mask = hdrcDefines.RPM_RENDER_TYPE;
        // With Mask 1 and FlagsMask 0, only the render type is meant to be applied.
        rp.FlagsMask = 0;
        rp.RenderType = rt;
        setRenderParams(rp);
	}
	
	/**
	 * Sets the render engine context to a valid one and applies a
	 * default set of render parameters.
	 */
	public void setRenderEngineContext(hdrcRenderEngineContext reCtx)
	throws IOException {
		// Defaults are applied only when init succeeds. A failed init returns normally without
		// sending any parameters.
		if (init(reCtx.getServerContext(), reCtx.getVolumeDataContext(), reCtx.getOctreeContext())) {
	        RENDER_PARAMS rp = new RENDER_PARAMS();
	        rp.setZoom(1);
			rp.setMask(126);
	        MATRIX44D m = rp.getTransform();
	        m.setM11(1); m.setM21(0); m.setM31(0); m.setM41(0);
	        m.setM12(0); m.setM22(1); m.setM32(0); m.setM42(0);
	        m.setM13(0); m.setM23(0); m.setM33(1); m.setM43(0);
	        m.setM14(0); m.setM24(0); m.setM34(0); m.setM44(1);
			setRenderParams(rp);
		}
	}
	
}

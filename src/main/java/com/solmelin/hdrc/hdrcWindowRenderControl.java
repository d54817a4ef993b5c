package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.RENDER_PARAMS;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

/**
 * Shows image 0 in full, and image 1 inside a square window that follows the mouse.
 */
public class hdrcWindowRenderControl extends hdrcBlendedRenderControl implements
		MouseMotionListener {
	
	private static final long serialVersionUID = 72841402437594721L;
	
    RENDER_PARAMS m_toApply = new RENDER_PARAMS();
	
	public void releaseSessionResources() throws IOException {
		m_toApply = null;
		super.releaseSessionResources();
	}

    protected void myRenderFinal() throws IOException {
		int i = 0;
		for (i=0; i<m_renderQueues.size(); i++) {
			hdrcRenderQueue rq = m_renderQueues.get(i);
			if (i!=0) { // later queues get the combined render params
			    rq.setRenderParams(m_toApply);
			}
			rq.renderFinal();
		}
		// the masks are cleared once every later queue has the combined params
		m_toApply.FlagsMask = 0;
		m_toApply.Mask = 0;
	}
	
	/**
	 * Sends the params to queue 0 right away and adds them to m_toApply for the other queues. If
	 * queue 0 throws, nothing is added.
	 */
	protected int mySetRenderParams(RENDER_PARAMS rp) throws IOException {
		int ret = mySetRenderParamsSpecific(0, rp);
		m_toApply.combineWith(rp);
    	
    	return ret;
	}
	
	protected int mySetRenderParamsSpecific(int i,RENDER_PARAMS rp) throws IOException {
		hdrcRenderQueue rq = m_renderQueues.get(i);
		return rq.setRenderParams(rp);
	}	

	public boolean init(hdrcServerContext sc,hdrcVolumeDataContext[]vdc,hdrcOctreeContext[]oc) throws IOException {
		// made again after releaseSessionResources; the base init already sends params through it
		if (m_toApply == null)
			m_toApply = new RENDER_PARAMS();
		boolean ret = super.init(sc,vdc,oc);
        if (!ret) 
        	return false;
        
        // Registers itself so mouse moves can move the window.
        this.addMouseMotionListener(this);
        
        return true;
	}  

	@Override
	// Update - paints without clearing the background
	// Default implementation of Canvas.update() clears background		
	public void update(Graphics g) { 
		paint(g);
	}

    // Draw image to canvas
    protected void paintImage(Graphics g) {    	
		g.drawImage(m_arrImages[0],0,0,this);
        
        if (m_bShowWindow) { // draw the second image inside the window around the mouse; failures are ignored
	        try {
	        	// The source and target rectangles are the same, so the part of image 1 under the
	        	// window is copied unscaled.
	        	g.drawImage(m_arrImages[1], m_windowX, m_windowY, m_windowX+m_windowSize, m_windowY+m_windowSize, m_windowX, m_windowY, m_windowX+m_windowSize, m_windowY+m_windowSize, this);
	        } catch (Exception e) {
	        }
        } 		
	}

	/**
	 * Painting needs both images.
	 */
	protected boolean imageInvalid() {
		return m_arrImages == null || m_arrImages[0] == null || m_arrImages[1] == null;
	}

	/**
	 * Dragging hides the window until the next plain mouse move.
	 */
	public void mouseDragged(MouseEvent mouseEvent) {
        m_bShowWindow = false;
	} 
	
	public void mouseMoved(MouseEvent e) {
        m_bShowWindow = true;
        // Centers the window on the pointer. With size 200 and the mouse at (300,250), the
        // top-left corner is (200,150).
        m_windowX = e.getX() - m_windowSize / 2;
        m_windowY = e.getY() - m_windowSize / 2;
        this.repaint();
	} 	
		
	/**
	 * The window is visible at (200,200) before any mouse move.
	 */
	boolean m_bShowWindow = true;
    int m_windowX = 200;
    int m_windowY = 200;   
    int m_windowSize = 200;	
}

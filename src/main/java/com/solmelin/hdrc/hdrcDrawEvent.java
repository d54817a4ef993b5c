package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.RENDER_PARAMS;

import java.awt.Graphics;
import java.util.EventObject;

/**
 * An event sent when drawing a frame in a render control.
 */
public class hdrcDrawEvent extends EventObject {
	private static final long serialVersionUID = -4605600441730544794L;

	private Graphics g;
	
	/**
	 * True when the frame is a final render rather than an interactive one.
	 */
	private boolean m_bIsFinal;
	
	private RENDER_PARAMS m_rp;
	
	/**
	 * Passes in the source of the event.
	 * @param source Also the render control.
	 * @param g The Graphics object used for painting.
	 */
	public hdrcDrawEvent(Object source, Graphics g, boolean bIsFinal, RENDER_PARAMS rp) {
		// The source is the render control that drew the frame. g and rp are kept as references.
		super(source);
		this.g = g;
		m_bIsFinal = bIsFinal;
		m_rp = rp;
	}
	
	public Graphics getGraphics() { return g; }

	public RENDER_PARAMS getRenderParamsForFrame() { return m_rp; }
	
	public boolean isFinalRender() { return m_bIsFinal; }

}

/*
 * Turns vertical mouse drags into slab thickness changes on a render params receiver. A press
 * caches the render params and the pointer, each drag scales the stored thickness and sends only
 * that field, and a release requests one final render. Drags need a prior press, since both caches
 * start null.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

public class hdrcSlabThicknessAdaptor extends hdrcAdaptor implements hdrcDefines
	{
	private hdrcIRenderParamsReceiver m_pRenderControl;

	private boolean m_bDragging = false;
	private POINT m_prevPoint = null;
	private RENDER_PARAMS m_renderParms;
	private double m_sensitivity = 1.0;
	
	public void setSensitivity(double val)
		{
		// Maps a UI setting onto the internal scale: a setting of 0 gives 0.25 and 20 gives 1.0,
		// the default; getSensitivity inverts this.
		m_sensitivity = val/26.666666666 + 0.25;
		}
	public double getSensitivity()
		{
		return (m_sensitivity - 0.25)*26.666666666;
		}
	
	public hdrcSlabThicknessAdaptor(hdrcIRenderParamsReceiver irpr)
		{
		m_pRenderControl = irpr;
		}

	@Override
	public void mousePressed(int x, int y)
		{
		m_renderParms = m_pRenderControl.getRenderParamsCached();
		m_bDragging = true;
		m_prevPoint = new POINT(x, y);
		}

	@Override
	public void mouseReleased(int x, int y)
		{
		if(!m_bDragging)
			return;
		m_bDragging = false;
		try
			{
			m_pRenderControl.renderFinal(true, 16384);
			}
		catch(IOException e)
			{
			e.printStackTrace();
			}
		}

	@Override
	public void mouseDragged(int x, int y)
		{
		double deltaY = (m_prevPoint.y - y)*m_sensitivity;

		// test max and min so we don't send out of range
		float thickness;
		// Moving up grows the slab by a factor: at sensitivity 1.0, 10 pixels up gives 1.05, so 20
		// becomes 21, while a thickness of 0 stays 0.
		thickness = (float)(m_renderParms.SlabThickness*(1 + deltaY*0.005f));
		thickness = Math.max(0.0f, thickness);
		thickness = Math.min(512.0f, thickness);

		m_renderParms.FlagsMask = 0;
		m_renderParms.Mask = RPM_SLAB_THICKNESS;
		m_renderParms.SlabThickness = thickness;

		try
			{
			m_pRenderControl.setRenderParams(m_renderParms);
			}
		catch(IOException e)
			{
			e.printStackTrace();
			}
		// The reference point advances even after a failed send: m_renderParms already holds the
		// new thickness and the next send carries it.
		m_prevPoint = new POINT(x, y);
		}

	@Override
	public void mouseManuallyMoved(int x, int y)
		{
		m_prevPoint.x += x;
		m_prevPoint.y += y;
		}

	}

package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.ButtonInfo;
import com.solmelin.hdrc.hdrcDrawEvent;
import com.solmelin.hdrc.hdrcDrawListener;
import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcRenderControlLinkGroup;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.PLANEEQF;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
* This shows how to use the built in manipulation adaptors.
* Extend this class to hook the drawing callback to customize graphics.
*/
public class hdrcSlabManipTool extends hdrcTool implements hdrcDrawListener, hdrcDefines
	{
	/**
	 * The main view is m_control, so the base class's context check and undo snapshots use the
	 * main view's params, even for events that come from support views.
	 */
	private hdrcRenderControl m_main;
	private hdrcRenderControl [] m_support;

	// Which class is taking user events?
	private hdrcAdaptor m_curAdaptor;	// be sure to null when no mouse buttons are down

	// Array of one kind of mouse operation per render control
	private hdrcRotateAnotherAdaptor [] m_rotate;
	private hdrcSlabThicknessAdaptor [] m_slab;
	private hdrcPanAdapter [] m_pan;

	private hdrcRenderControlLinkGroup m_group;
	private int m_numPressed = 0;	// of mouse buttons

	private VOLUME_DATA_PARAMS m_vdp;

	private Color m_colProjIntersect = Color.BLUE;
	private Color m_colSlabLines = Color.WHITE;

	public hdrcSlabManipTool(hdrcRenderControl main, hdrcRenderControl[] support,
		hdrcUndoSystem undo)
		{
		// Every view, support and main, is added to this group as a master; deactivateTool stops
		// the linking.
		m_group = new hdrcRenderControlLinkGroup();
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.FlagsMask = 0;
		rp.Mask = 2126;
		m_group.setParamsToLink(rp);

		m_rotate = new hdrcRotateAnotherAdaptor[support.length];
		m_slab = new hdrcSlabThicknessAdaptor[support.length];
		m_pan = new hdrcPanAdapter[support.length];

		// Create a set of manipulation adaptors for all the support views.
		for(int i=0; i < support.length; i++)
			{
			support[i].addMouseListener(this);
			support[i].addMouseMotionListener(this);
			support[i].addMouseWheelListener(this);
			// Only support views get the draw listener, so the postDraw overlays appear on them
			// and never on the main view.
			support[i].addDrawListener(this);

			// Rotate drives the main view from a support view, slab thickness is always changed on
			// main, and pan moves the support view itself.
			m_rotate[i] = new hdrcRotateAnotherAdaptor(support[i], main);
			m_slab[i] = new hdrcSlabThicknessAdaptor(main);
			m_pan[i] = new hdrcPanAdapter(support[i]);

			m_group.addControl(support[i], true/*addListener*/, true /*isMaster*/);
			}

		// Attach all the mouse adaptors directly to the main viewer.
		main.addMouseListener(this);
		main.addMouseMotionListener(this);
		main.addMouseWheelListener(this);
		
		m_group.addControl(main, true/*addListener*/, true /*isMaster*/);

		m_main = main;
		m_support = support;
		m_control = main;
		setUndoSystem(undo);
		}
	
	public void setColors(Color projIntersect, Color slabLines)
		{
		m_colProjIntersect = projIntersect;
		m_colSlabLines = slabLines;
		}

	// Refreshes the cached volume data params; call this when a new volume is loaded.
	public void newVolume()
		{
		// On failure m_vdp is cleared, so no earlier volume's params are used; postDraw retries
		// while it is null.
		try
			{
			m_vdp =
				m_main.getRenderEngineContext().getVolumeDataContext().getVolumeDataParams();	
			}
		catch(Exception e)
			{
			m_vdp = null;
			}
		}

	public void deactivateTool()
		{
		m_group.stopLinking();
		}
	
	/**
	 * Returns -1 for the main view or any control not in m_support.
	 */
	private int controlToIndex(hdrcRenderControl ctl)
		{
		for(int i=0; i < m_support.length; i++)
			if(ctl == m_support[i])
				return i;
		return -1;
		}
	
	@Override
	public void handleMousePressed(MouseEvent e)
		{
		// Counted before the early return so that every press is matched by a release decrement.
		m_numPressed++;
		// The first button picks the adaptor; buttons pressed later in the drag don't switch it.
		if(m_curAdaptor != null)
			return;

		ButtonInfo bi = new ButtonInfo(e);
		int idx = controlToIndex( (hdrcRenderControl)e.getSource() );
		if(idx >= 0) {
			// If several buttons are reported down, left wins over middle and middle over right. A
			// press on the main view gives index -1 and selects nothing.
			if(bi.m_bLeftDown)
				m_curAdaptor = m_rotate[idx];
			else if(bi.m_bMiddleDown)
				m_curAdaptor = m_slab[idx];
			else if(bi.m_bRightDown)
				m_curAdaptor = m_pan[idx];
		}

		// Dispatch to whomever is eligible.
		if(m_curAdaptor != null)
			m_curAdaptor.mousePressed(e);
		}

	@Override
	public void handleMouseReleased(MouseEvent e)
		{
		m_numPressed--;
		// The adaptor is released only when the last held button goes up.
		if(m_curAdaptor != null && m_numPressed == 0)
			{
			m_curAdaptor.mouseReleased(e);
			m_curAdaptor = null;
			}
		}

	@Override
	public void handleMouseDragged(MouseEvent e)
		{
		if(m_curAdaptor == null)
			return;
		
		m_curAdaptor.mouseDragged(e);
		
		int idx = controlToIndex( (hdrcRenderControl)e.getSource() );
		// Slab thickness belongs to the main view but is drawn as slab lines on every support
		// view, so all of them repaint, not just the event source.
		if(m_curAdaptor == m_slab[idx]) {
			// We changed the slab thickness, so redraw all our planes that include it!
			for(int i=0; i < m_support.length; i++)
				m_support[i].repaint();
			}
		}

	@Override
	public void handleMouseMoved(MouseEvent e)
		{
		}

	@Override
	public void handleMouseWheelMoved(MouseWheelEvent e)
		{
		}

	@Override
	public void postDraw(hdrcDrawEvent de)
		{
		// Without volume params there is no spacing for the conversion to image space, so nothing
		// is drawn this frame.
		if(m_vdp == null)
			{
			newVolume();
			if(m_vdp == null)	// if still null?
				return;
			}

		final Graphics g = de.getGraphics();
		final RENDER_PARAMS curRP = de.getRenderParamsForFrame();
		final RENDER_PARAMS mainRP = m_main.getRenderParamsCached();

		// All the volume slices are valid within the bounding box specified
		// by the port image size of the DRAWN frame.
		PLANEEQF planeCur = hdrc3DHelpers.getPlaneEquation(curRP.Transform);
		PLANEEQF planeOther = hdrc3DHelpers.getPlaneEquation(mainRP.Transform);

		// Flip the sign of the D term of both plane equations.
		planeCur.d *= -1.0;
		// Both d terms are negated before the slab offset is added below. Moving that addition
		// above this flip would put the slab line on the other side.
		planeOther.d *= -1.0;

		VECTOR3D ptMin = new VECTOR3D(0.0, 0.0, 0.0);
		// The clip rectangle spans the drawn frame's image, e.g. 512x512 gives corners (0,0) and
		// (512,512). A null clip result draws nothing.
		VECTOR3D ptMax = new VECTOR3D(curRP.RenderImageSize.cx, curRP.RenderImageSize.cy, 0.0);
		VECTOR3D [] rcBounds = { ptMin, ptMax };

		VECTOR3D [] lineIsect = hdrc3DHelpers.getLineOfIntersection(planeCur, planeOther);

		// Computed once and reused for all four endpoint conversions.
		final double fOLAngle =
			hdrc3DHelpers.getConvertedViewAngle(curRP.RenderImageSize, curRP.ViewAngle);

		if(lineIsect != null)
			{
			// Translate from volume space to projection plane (image) space.
			lineIsect[0] =
				hdrc3DHelpers.volume2ProjectionPlane(curRP.RenderType, lineIsect[0].x, lineIsect[0].y, lineIsect[0].z,
					curRP.Zoom, m_vdp.Spacing.x, curRP.Transform, curRP.RenderImageSize, fOLAngle);
			lineIsect[1] =
				hdrc3DHelpers.volume2ProjectionPlane(curRP.RenderType, lineIsect[1].x, lineIsect[1].y, lineIsect[1].z,
					curRP.Zoom, m_vdp.Spacing.x, curRP.Transform, curRP.RenderImageSize, fOLAngle);

			VECTOR3D [] rotIsect = hdrc3DHelpers.clipLineToRectangle(lineIsect, rcBounds);
			if(rotIsect != null)
				{
				g.setColor(m_colProjIntersect);
				// Endpoints are truncated to whole pixels.
				g.drawLine((int)rotIsect[0].x, (int)rotIsect[0].y, (int)rotIsect[1].x, (int)rotIsect[1].y);
				}
			}

		// Now draw the slab lines for the MASTER / MAIN view.
		// Offset the plane by the slab thickness.
		planeOther.d += mainRP.SlabThickness;
		// planeOther is changed in place, so it no longer holds the main plane. Only one slab line
		// is drawn, on the side set by the sign convention above.
		lineIsect = hdrc3DHelpers.getLineOfIntersection(planeCur, planeOther);
		if(lineIsect != null)
			{
			// Translate from volume space to projection plane (image) space.
			lineIsect[0] =
				hdrc3DHelpers.volume2ProjectionPlane(curRP.RenderType, lineIsect[0].x, lineIsect[0].y, lineIsect[0].z,
					curRP.Zoom, m_vdp.Spacing.x, curRP.Transform, curRP.RenderImageSize, fOLAngle);
			lineIsect[1] =
				hdrc3DHelpers.volume2ProjectionPlane(curRP.RenderType, lineIsect[1].x, lineIsect[1].y, lineIsect[1].z,
					curRP.Zoom, m_vdp.Spacing.x, curRP.Transform, curRP.RenderImageSize, fOLAngle);

			VECTOR3D [] rotIsect = hdrc3DHelpers.clipLineToRectangle(lineIsect, rcBounds);
			if(rotIsect != null)
				{
				g.setColor(m_colSlabLines);
				g.drawLine((int)rotIsect[0].x, (int)rotIsect[0].y, (int)rotIsect[1].x, (int)rotIsect[1].y);
				}
			}
		}
	}

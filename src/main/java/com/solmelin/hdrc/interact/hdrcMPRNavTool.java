package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.ButtonInfo;
import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * MPR Navigation Interaction Tool<br>
 * 
 * Compound tool: Navigating on MPR - Controls<br>
 * <ol><ul>
 * <li><b>Left Button</b> - set the slab thickness parameter</li>
 * <li><b>Right Button</b>   - translate the volume along the viewing plane</li>
 * <li><b>Wheel Button</b>   - zoom the volume in and out</li>
 * </ul></ol>
 * 
 */
public class hdrcMPRNavTool extends hdrcTool
{
	
	private hdrcSlabAdapter m_slab;
	private hdrcPanAdapter m_pan;
	
	/**
	 * Creates a MPR Navigation interaction tool which enables moving the volume in space, 
	 * zooming and setting the slab thickness parameter. 
	 * Listeners are added to the hdrcRenderControl listeners (e.g. MouseMotionListener).
	 * @param control the render control to operate on
	 * 
	 * @see {@link hdrcPanAdapter}
	 * @see {@link hdrcSlabAdapter}
	 *
	 */
	public hdrcMPRNavTool(hdrcRenderControl control, hdrcUndoSystem undoSystem) 
	{
		super();
		
		// The tool registers itself for press, motion and wheel events on the control.
		control.addMouseListener(this);
		control.addMouseMotionListener(this);
		control.addMouseWheelListener(this);
		
        m_pan = new hdrcPanAdapter(control);
        m_slab = new hdrcSlabAdapter(control);
        
        m_control = control;
        setUndoSystem(undoSystem);
	}

	@Override
	public void handleMousePressed(MouseEvent e) 
	{
        ButtonInfo info = new ButtonInfo(e);
        // When both buttons are down, left (slab) takes priority over right (pan).
        if (info.m_bLeftDown)
        {
        	m_slab.mousePressed(e);
        }
        else if (info.m_bRightDown)
        {
        	m_pan.mousePressed(e);
        }
	}

	@Override
	public void handleMouseReleased(MouseEvent e) 
	{
		// Every release goes to both adapters. The pan adapter ignores it unless it is dragging.
		m_slab.mouseReleased(e);
		m_pan.mouseReleased(e);
	}

	@Override
	public void handleMouseDragged(MouseEvent e) 
	{
        ButtonInfo info = new ButtonInfo(e);
        if (info.m_bLeftDown)
        {
        	m_slab.mouseDragged(e);
        }
        else if (info.m_bRightDown)
        {
        	m_pan.mouseDragged(e);
        }
	}

	@Override
	public void handleMouseWheelMoved(MouseWheelEvent e) 
	{
		// One zoom call is made per wheel notch, and negative rotation zooms in. For example, -3
		// gives three zoomIn calls.
		int rotation = e.getWheelRotation();
		
		while (rotation != 0) 
		{
			if (rotation < 0) 
			{
				m_control.zoomIn(true);
				rotation++;
			} 
			else 
			{
				m_control.zoomOut(true);
				rotation--;
			}
		}
		
	}

}

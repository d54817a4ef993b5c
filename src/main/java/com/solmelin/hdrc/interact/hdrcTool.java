/*
 * Base for mouse tools: each AWT mouse callback returns at once while the control has no render
 * engine context, and otherwise forwards to a handle hook that subclasses override, all empty
 * here. Button presses and releases, and each wheel step, are bracketed by a snapshot of the
 * control's cached render params; at the end, the before and after pair is recorded as one undo
 * item. Subclasses must set m_control before events arrive.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.RENDER_PARAMS;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public abstract class hdrcTool implements MouseListener, MouseMotionListener, MouseWheelListener
	{
	protected hdrcRenderControl m_control;
	protected hdrcUndoSystem m_undo;
	protected RENDER_PARAMS m_dragStart;

	@Override
	public void mouseClicked(MouseEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		handleMouseClicked(e);
		}

	@Override
	public void mousePressed(MouseEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		// The start snapshot is taken after the subclass handles the press, so changes made while
		// handling the press fall outside the undo item.
		handleMousePressed(e);
		beginDragInteraction();
		}

	@Override
	public void mouseReleased(MouseEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		handleMouseReleased(e);
		// Every release records an undo item when an undo system is set, even if nothing changed;
		// each press retakes the start snapshot.
		endDragInteraction();
		}

	@Override
	public void mouseEntered(MouseEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		// Entering the control takes keyboard focus before the subclass hook runs.
		m_control.requestFocusInWindow();
		handleMouseEntered(e);
		}

	@Override
	public void mouseExited(MouseEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		handleMouseExited(e);
		}

	@Override
	public void mouseDragged(MouseEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		handleMouseDragged(e);
		}

	@Override
	public void mouseMoved(MouseEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		handleMouseMoved(e);
		}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
		{
		if(m_control.getRenderEngineContext() == null)
			return;
		// Unlike presses, the wheel snapshot is taken before the handler, so the wheel's whole
		// change lands in the undo item.
		beginWheelInteraction();
		handleMouseWheelMoved(e);
		endWheelInteraction();
		}

	protected void beginWheelInteraction()
		{
		myBeginDragInteraction();
		}

	protected void endWheelInteraction()
		{
		myEndDragInteraction();
		}

	protected void beginDragInteraction()
		{
		myBeginDragInteraction();
		}

	protected void endDragInteraction()
		{
		myEndDragInteraction();
		}

	private void myBeginDragInteraction()
		{
    	// Remember the initial render params so the interaction can be undone.
        m_dragStart = m_control.getRenderParamsCached();
		}

	private void myEndDragInteraction()
		{
		if(m_undo != null)
			{
			RENDER_PARAMS after = m_control.getRenderParamsCached();
			m_undo.addUndoable(new hdrcUndoRPChange(m_control, m_dragStart, after));
			}
		}

	public void handleMouseClicked(MouseEvent e)
		{
		}

	public void handleMousePressed(MouseEvent e)
		{
		}

	public void handleMouseReleased(MouseEvent e)
		{
		}

	public void handleMouseEntered(MouseEvent e)
		{
		}

	public void handleMouseExited(MouseEvent e)
		{
		}

	public void handleMouseDragged(MouseEvent e)
		{
		}

	public void handleMouseMoved(MouseEvent e)
		{
		}

	public void handleMouseWheelMoved(MouseWheelEvent e)
		{
		}

	/** Sets the undo system that records each render params change.
	* Pass null to stop recording individual changes, for example while a
	* composite operation is registered as a single undo item.
	*/
	public void setUndoSystem(hdrcUndoSystem undo)
		{
		m_undo = undo;
		}
	}

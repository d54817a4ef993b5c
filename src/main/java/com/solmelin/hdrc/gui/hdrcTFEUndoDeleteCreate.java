/*
 * Keeps the very point object that was created or deleted, so undo and redo can put that instance
 * back into its group or take it out. The m_bCreated flag sets the direction: for a creation undo
 * removes and redo adds, for a deletion the reverse.
 */
package com.solmelin.hdrc.gui;

import com.solmelin.hdrc.utils.undo.hdrcUndoable;

import java.util.Vector;

/**
 * Undo support for deleting or creating a single control point
 */
class hdrcTFEUndoDeleteCreate implements hdrcUndoable
{
	private hdrcTransferFunctionEditorCanvas m_canvas;
	int m_groupIdx;
	private hdrcTransferFunctionEditorCanvas.tfePoint m_point;
	private boolean m_bCreated;

	public hdrcTFEUndoDeleteCreate(hdrcTransferFunctionEditorCanvas canvas, int groupIdx, hdrcTransferFunctionEditorCanvas.tfePoint point, boolean bCreated)
	{
		m_canvas = canvas;
		m_groupIdx = groupIdx;
		m_point = point;
		m_bCreated = bCreated;
	}

	@Override
  public void undo()
	{
		if (m_bCreated)
		{
			remove();
		}
		else
		{
			add();
		}

		m_canvas.repaint();
		m_canvas.updateControl();
	}

	@Override
  public void redo()
	{
		if (m_bCreated)
		{
			add();
		}
		else
		{
			remove();
		}

		m_canvas.repaint();
		m_canvas.updateControl();
	}

	private void add()
	{
		Vector groups = m_canvas.getGroups();
		if (groups.size() <= m_groupIdx)
		{
			return;
		}
		hdrcTransferFunctionEditorCanvas.tfeGroup group = (hdrcTransferFunctionEditorCanvas.tfeGroup)groups.get(m_groupIdx);
		// Adding appends at the end, so the points are sorted on x afterwards to restore their
		// order.
		group.m_points.add(m_point);
		
		// The point carries its own selection flag, so a point deleted while selected goes back
		// into the selection list too.
		if (m_point.m_bSelected)
		{
			group.m_selected.add(m_point);
		}

		group.sortPointsOnX();
	}

	private void remove()
	{
		Vector groups = m_canvas.getGroups();
		if (groups.size() <= m_groupIdx)
		{
			return;
		}
		hdrcTransferFunctionEditorCanvas.tfeGroup group = (hdrcTransferFunctionEditorCanvas.tfeGroup)groups.get(m_groupIdx);
		// Removal is by reference and keeps the remaining order, so no sort is needed here.
		group.m_points.remove(m_point);
		group.m_selected.remove(m_point);
	}

	@Override
  public int getSize()
	{
		return 6 + 5*2 + 5;
	}

	@Override
  public String getDescriptionString()
	{
		if (m_bCreated)
		{
			return "Create Control Point";
		}
		else
		{
			return "Delete Control Point";
		}
	}
}

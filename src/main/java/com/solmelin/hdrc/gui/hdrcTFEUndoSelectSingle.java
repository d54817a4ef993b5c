/*
 * Replays a selection change on one control point, located by group and point index, through the
 * group's setSelected. Redo applies the stored flag and undo its negation, each followed by a
 * repaint and updateControl; out-of-range indexes skip the change.
 */
package com.solmelin.hdrc.gui;

import com.solmelin.hdrc.utils.undo.hdrcUndoable;

import java.util.Vector;

/**
 * Undo support for single point selection and deselection.
 */
class hdrcTFEUndoSelectSingle implements hdrcUndoable
{
	private hdrcTransferFunctionEditorCanvas m_canvas;
	private int m_groupIdx, m_pointIdx;
	/**
	 * The state redo applies; e.g. true means redo selects the point and undo deselects it.
	 */
	private boolean m_bWasSelected;
	
	public hdrcTFEUndoSelectSingle(hdrcTransferFunctionEditorCanvas canvas, int groupIdx, int pointIdx, boolean bWasSelected)
	{
		m_canvas = canvas;
		m_groupIdx = groupIdx;
		m_pointIdx = pointIdx;
		m_bWasSelected = bWasSelected;
	}

	@Override
  public void undo()
	{
    Vector groups = m_canvas.getGroups();
		if (groups.size() <= m_groupIdx)
		{
			return;
		}
		hdrcTransferFunctionEditorCanvas.tfeGroup group = (hdrcTransferFunctionEditorCanvas.tfeGroup)groups.get(m_groupIdx);
		if (group.m_points.size() <= m_pointIdx)
		{
			return;
		}
		// The point is fetched by position, so it must still sit at the same index for the right
		// point to change.
		group.setSelected(group.m_points.get(m_pointIdx), !m_bWasSelected);
		m_canvas.repaint();
		m_canvas.updateControl();
	}

	@Override
  public void redo()
	{
    Vector groups = m_canvas.getGroups();
		if (groups.size() <= m_groupIdx)
		{
			return;
		}
		hdrcTransferFunctionEditorCanvas.tfeGroup group = (hdrcTransferFunctionEditorCanvas.tfeGroup)groups.get(m_groupIdx);
		if (group.m_points.size() <= m_pointIdx)
		{
			return;
		}
		group.setSelected(group.m_points.get(m_pointIdx), m_bWasSelected);
		m_canvas.repaint();
		m_canvas.updateControl();
	}

	@Override
  public int getSize()
	{
		return 8 + 8 + 1;
	}

	@Override
  public String getDescriptionString()
	{
		return "Select control point";
	}
}

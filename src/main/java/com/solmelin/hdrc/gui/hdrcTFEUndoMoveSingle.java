package com.solmelin.hdrc.gui;

import com.solmelin.hdrc.utils.undo.hdrcUndoable;

import java.util.Vector;

/**
 * Undo support for a single moved control point
 */
class hdrcTFEUndoMoveSingle implements hdrcUndoable
{
	private hdrcTransferFunctionEditorCanvas m_canvas;
	private int m_groupIdx, m_pointIdx;
	private hdrcTransferFunctionEditorCanvas.tfePoint m_point;
	private	double m_movedX, m_movedY, m_movedY2;

	/**
	 * Stores offsets, not positions; e.g. x moved from 0.2 to 0.5 gives movedX 0.3, and undo
	 * subtracts it. The point is kept as well as its index, as a move can change its place in the
	 * sorted list; the index serves once the group has been reloaded.
	 */
	public hdrcTFEUndoMoveSingle(hdrcTransferFunctionEditorCanvas canvas, int groupIdx, int pointIdx, double movedX, double movedY, double movedY2)
	{
		m_canvas = canvas;
		m_groupIdx = groupIdx;
		m_pointIdx = pointIdx;
		m_point = ((hdrcTransferFunctionEditorCanvas.tfeGroup)canvas.getGroups().get(groupIdx)).m_points.get(pointIdx);
		m_movedX = movedX;
		m_movedY = movedY;
		m_movedY2 = movedY2;
	}


	@Override
  public void undo()
	{
    Vector groups = m_canvas.getGroups();
		// No-op when the group or point index is out of range.
		if (groups.size() <= m_groupIdx)
		{
			return;
		}
		hdrcTransferFunctionEditorCanvas.tfeGroup group = (hdrcTransferFunctionEditorCanvas.tfeGroup)groups.get(m_groupIdx);
		if (group.m_points.size() <= m_pointIdx)
		{
			return;
		}
		
		hdrcTransferFunctionEditorCanvas.tfePoint pt = group.m_points.contains(m_point) ? m_point : group.m_points.get(m_pointIdx);
		pt.m_x -= m_movedX;
		pt.m_y -= m_movedY;
		pt.m_y2 -= m_movedY2;
		// The move may change the x order, so the points are sorted again and the index follows.
		group.sortPointsOnX();
		m_point = pt;
		m_pointIdx = group.m_points.indexOf(pt);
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
		
		hdrcTransferFunctionEditorCanvas.tfePoint pt = group.m_points.contains(m_point) ? m_point : group.m_points.get(m_pointIdx);
		pt.m_x += m_movedX;
		pt.m_y += m_movedY;
		pt.m_y2 += m_movedY2;
		group.sortPointsOnX();
		m_point = pt;
		m_pointIdx = group.m_points.indexOf(pt);
		m_canvas.repaint();
		m_canvas.updateControl();
	}

	@Override
  public int getSize()
	{
		return 8 + 4 * 8;
	}

	@Override
  public String getDescriptionString()
	{
		return "Move control point";
	}
}

/*
 * Records a control point's two colors as per-channel RGB offsets and replays them against the
 * point found by group and point index in the canvas. Undo subtracts the offsets and redo adds
 * them, then both repaint the canvas and call updateControl; an index beyond the current lists
 * makes either call do nothing.
 */
package com.solmelin.hdrc.gui;

import com.solmelin.hdrc.utils.undo.hdrcUndoable;

import java.awt.Color;
import java.util.Vector;

/**
 * Undo support for color changes to an individual control point, supporting both
 * color parts.
 */
class hdrcTFEUndoColorChange implements hdrcUndoable
{
	private hdrcTransferFunctionEditorCanvas m_canvas;
	private int m_groupIdx, m_pointIdx;
	/**
	 * Offsets for the first color, new minus old per channel; e.g. red going from 100 to 130
	 * stores 30, so undo gives 100 again.
	 */
	private int m_colorDiffR, m_colorDiffG, m_colorDiffB;
	/**
	 * The same offsets for the second color, applied together with the first in each undo and
	 * redo.
	 */
	private int m_colorDiffR2, m_colorDiffG2, m_colorDiffB2;
	
	public hdrcTFEUndoColorChange(hdrcTransferFunctionEditorCanvas canvas, int groupIdx, int pointIdx, int colorDiffR, int colorDiffG, int colorDiffB, int colorDiffR2, int colorDiffG2, int colorDiffB2)
	{
		m_canvas = canvas;
		m_groupIdx = groupIdx;
		m_pointIdx = pointIdx;
		m_colorDiffR = colorDiffR;
		m_colorDiffG = colorDiffG;
		m_colorDiffB = colorDiffB;
		m_colorDiffR2 = colorDiffR2;
		m_colorDiffG2 = colorDiffG2;
		m_colorDiffB2 = colorDiffB2;
	}

	@Override
  public void undo()
	{
		Vector groups = m_canvas.getGroups();
		// The point is looked up by position, so whatever point holds that index when undo runs
		// receives the offsets.
		if (groups.size() <= m_groupIdx)
		{
			return;
		}
		hdrcTransferFunctionEditorCanvas.tfeGroup group = (hdrcTransferFunctionEditorCanvas.tfeGroup)groups.get(m_groupIdx);
		if (group.m_points.size() <= m_pointIdx)
		{
			return;
		}
		
		hdrcTransferFunctionEditorCanvas.tfePoint pt = group.m_points.get(m_pointIdx);
		// The offsets must match the current colors so every channel stays within 0 to 255, the
		// range java.awt.Color accepts.
		pt.m_color = new Color(pt.m_color.getRed() - m_colorDiffR, pt.m_color.getGreen() - m_colorDiffG, pt.m_color.getBlue() - m_colorDiffB);
		pt.m_color2 = new Color(pt.m_color2.getRed() - m_colorDiffR2, pt.m_color2.getGreen() - m_colorDiffG2, pt.m_color2.getBlue() - m_colorDiffB2);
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
		
		hdrcTransferFunctionEditorCanvas.tfePoint pt = group.m_points.get(m_pointIdx);
		pt.m_color = new Color(pt.m_color.getRed() + m_colorDiffR, pt.m_color.getGreen() + m_colorDiffG, pt.m_color.getBlue() + m_colorDiffB);
		pt.m_color2 = new Color(pt.m_color2.getRed() + m_colorDiffR2, pt.m_color2.getGreen() + m_colorDiffG2, pt.m_color2.getBlue() + m_colorDiffB2);
		m_canvas.repaint();
		m_canvas.updateControl();
	}

	@Override
  public int getSize()
	{
		return 20*2;
	}

	@Override
  public String getDescriptionString()
	{
		return "Change CP Color";
	}
}

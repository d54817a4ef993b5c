/*
 * Records a window level change as offsets to the canvas's min and max and replays them through
 * adjustRanges.
 */
package com.solmelin.hdrc.gui;

import com.solmelin.hdrc.utils.undo.hdrcUndoable;

/**
 * Undo support for window level changes
 */
class hdrcTFEUndoWindowLevels implements hdrcUndoable
{
	private hdrcTransferFunctionEditorCanvas m_canvas;
	private int m_movedMin, m_movedMax;

	public hdrcTFEUndoWindowLevels(hdrcTransferFunctionEditorCanvas canvas, int movedMin, int movedMax)
	{
		m_canvas = canvas;
		m_movedMin = movedMin;
		m_movedMax = movedMax;
	}


	@Override
  public void undo()
	{
		// Negated offsets reverse the change; e.g. min moved by 5 and max by -3 gives
		// adjustRanges(-5, 3).
		m_canvas.adjustRanges(-m_movedMin, -m_movedMax);
		m_canvas.repaint();
		m_canvas.updateControl();
	}

	@Override
  public void redo()
	{
		m_canvas.adjustRanges(m_movedMin, m_movedMax);
		m_canvas.repaint();
		m_canvas.updateControl();
	}

	@Override
  public int getSize()
	{
		return 16;
	}

	@Override
  public String getDescriptionString()
	{
		return "Window Level";
	}
}

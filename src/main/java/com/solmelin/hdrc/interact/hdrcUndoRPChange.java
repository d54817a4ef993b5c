/*
 * Undo item holding two render params snapshots for one control: undo sends the start snapshot and
 * redo the finish snapshot, each followed by a final render.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.utils.undo.hdrcUndoable;
import com.solmelin.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

public class hdrcUndoRPChange implements hdrcUndoable
	{
	private hdrcIRenderParamsReceiver m_control;
	private RENDER_PARAMS m_start;
	private RENDER_PARAMS m_finish;
	
	public hdrcUndoRPChange(hdrcIRenderParamsReceiver control, RENDER_PARAMS startRP, RENDER_PARAMS endRP)
		{
		m_control = control;
		m_start = startRP;
		m_finish = endRP;
		}

	@Override
	public void undo()
		{
		// An IOException from either call ends the step with no report.
		try {
			m_control.setRenderParams(m_start);
			m_control.renderFinal();
		} catch (IOException e) {
		}
		}

	@Override
	public void redo()
		{
		try {
			m_control.setRenderParams(m_finish);
			m_control.renderFinal();
		} catch (IOException e) {
		}
		}

	/**
	 * Every item reports the same fixed size, whatever the snapshots hold.
	 */
	@Override
	public int getSize()
		{
		// Estimated memory footprint of this undo item.
		return 6000;
		}

	@Override
	public String getDescriptionString()
		{
		return "Render Params Change";
		}
	}

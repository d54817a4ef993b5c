/*
 * Turns a mouse drag into window/level changes on the render parameters held by an
 * hdrcIRenderParamsReceiver. mousePressed takes a snapshot of the cached parameters and the start
 * point. Each mouseDragged clones that snapshot and applies the total offset since the press, not
 * a step per event. For parallel and perspective render types the enabled render ranges are scaled
 * and shifted; for other types the min/max range is narrowed or widened and shifted. mouseReleased
 * then asks for a final render, and mousePressed must run before mouseDragged or
 * mouseManuallyMoved, which read the snapshot and the start point.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * This class is responsible to adapt raw mouse events into window/level
 * render parameter changes.
 */

public class hdrcWindowLevelAdaptor extends hdrcAdaptor implements hdrcDefines {

	// //////////////////////////////////////////////////////////////////

	private hdrcIRenderParamsReceiver m_pRenderControl;
	private boolean m_bDragging = false;
	private POINT m_startPoint = null;
	private RENDER_PARAMS m_renderParms;
	private double m_sensitivity = 1.0;

	// //////////////////////////////////////////////////////////////////

	public void setSensitivity(double s) {
		// Maps a user value onto the internal factor: s = 20 gives 20 / 26.666666666 + 0.25 = 1.0,
		// and getSensitivity reverses the mapping.
		m_sensitivity = s / 26.666666666 + 0.25;
	}

	// //////////////////////////////////////////////////////////////////

	public double getSensitivity() {
		return (m_sensitivity - 0.25) * 26.666666666;
	}

	// //////////////////////////////////////////////////////////////////

	public hdrcWindowLevelAdaptor(hdrcIRenderParamsReceiver pRenderControl) {
		m_pRenderControl = pRenderControl;
	}

	// //////////////////////////////////////////////////////////////////

	public void mousePressed(int xPos, int yPos) {
		m_renderParms = m_pRenderControl.getRenderParamsCached();
		m_bDragging = true;
		m_startPoint = new POINT(xPos, yPos);
	}

	// //////////////////////////////////////////////////////////////////

	protected boolean isTransferFunctionBased() {
		// Only RT_PARALLEL and RT_PERSPECTIVE count here; this test picks both the drag branch and
		// the final render mode.
		if (m_renderParms.RenderType == RT_PARALLEL || m_renderParms.RenderType == RT_PERSPECTIVE)
			return true;
		else
			return false;
	}

	// //////////////////////////////////////////////////////////////////

	public void mouseReleased(int xPos, int yPos) {
		if (!m_bDragging)
			return;

		m_bDragging = false;
		try {
			int renderMode;
			// One of two fixed mode values is passed to renderFinal, depending on the render type.
			if (isTransferFunctionBased())
				renderMode = 4096;
			else
				renderMode = 2048;

			m_pRenderControl.renderFinal(true, renderMode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////////////////////////////////////////////

	public void mouseDragged(int xPos, int yPos) {
		// Offsets are measured from the press point, not the last event, and scaled by sensitivity
		// times 50: with sensitivity 1.0, a start x of 100 and an xPos of 80 give dx = 20 * 50 =
		// 1000.
		double dx = (m_startPoint.x - xPos) * (m_sensitivity * 50.0);
		double dy = (m_startPoint.y - yPos) * (m_sensitivity * 50.0);

		// Works on a clone so that m_renderParms stays the baseline each drag event starts from.
		RENDER_PARAMS rp = m_renderParms.ourClone();
		if (isTransferFunctionBased()) {
			// Scale the ranges around a central location.
			rp.FlagsMask = 0;
			rp.Mask = RPM_RENDER_RANGES;

			double minRangefMin = 100000.0;
			double maxRangefMax = 0.0;

			boolean hasRange = false;
			// Look through all the ranges to determine our shrink focus range.
			for (int i = 0; i < rp.RenderRanges.length; i++)
				if (rp.RenderRanges[i].Status == RENDER_RANGE_STATUS_ENABLED) {
					// Ranges with no points are skipped; the focus span runs from the lowest
					// first-point x to the highest last-point x.
					if (rp.RenderRanges[i].iPnt > 0) {
						hasRange = true;
						if (rp.RenderRanges[i].aPnt[0].x < minRangefMin)
							minRangefMin = rp.RenderRanges[i].aPnt[0].x;
						if (rp.RenderRanges[i].aPnt[rp.RenderRanges[i].iPnt - 1].x > maxRangefMax)
							maxRangefMax = rp.RenderRanges[i].aPnt[rp.RenderRanges[i].iPnt - 1].x;
					}
				}
			// With no enabled, non-empty range nothing is sent.
			if (!hasRange)
				return;

			double rL = (minRangefMin + maxRangefMax) * 0.5;
			final double scaleFactor = 0.0001;
			// rK scales each point's distance from the span centre rL, and dy shifts the point: dx
			// = 1000 gives rK = 0.9, so with rL = 200 and dy = 0 a point at 300 moves to 290; rK
			// is clamped to 0.05..50.
			double rK = 1.0 - dx * scaleFactor;
			if (rK < 0.05)
				rK = 0.05;
			if (rK > 50.0)
				rK = 50.0;
			double dB = dy;
			for (int i = 0; i < rp.RenderRanges.length; i++)
				if (rp.RenderRanges[i].Status == RENDER_RANGE_STATUS_ENABLED)
					for (int e = 0; e < rp.RenderRanges[i].iPnt; e++) {
						// Reads from the snapshot, not from rp, so each event rescales the points
						// as they were at the press.
						int f = (int) ((m_renderParms.RenderRanges[i].aPnt[e].x - rL) * rK + rL + dB);
						rp.RenderRanges[i].aPnt[e].x = f;
					}

		} else {
			rp.FlagsMask = 0;
			rp.Mask = RPM_RENDER_RANGE_MIN_MAX;

			final int minRangeDifference = 1;
			// Narrowing (positive dx) is applied only while the range is wider than 1, and
			// widening always is; min 100, max 500 and dx 50 give 150..450.
			if ((rp.RenderRangeMax - rp.RenderRangeMin > minRangeDifference) || dx < 0) {
				rp.RenderRangeMin += dx;
				rp.RenderRangeMax -= dx;
				if (rp.RenderRangeMin >= rp.RenderRangeMax)
					rp.RenderRangeMax = rp.RenderRangeMin + 1; // ensure range is
				// preserved
			}

			// dy shifts both ends by the same amount, which moves the level without changing the
			// width.
			rp.RenderRangeMin = (int) (rp.RenderRangeMin + dy);

			rp.RenderRangeMax = (int) (rp.RenderRangeMax + dy);
		}

		try {
			m_pRenderControl.setRenderParams(rp);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// //////////////////////////////////////////////////////////////////

	public void mouseManuallyMoved(int delta_x, int delta_y) {
		// Moves the reference point, so later drag offsets are measured from the shifted location.
		m_startPoint.x += delta_x;
		m_startPoint.y += delta_y;
	}

	// //////////////////////////////////////////////////////////////////

}

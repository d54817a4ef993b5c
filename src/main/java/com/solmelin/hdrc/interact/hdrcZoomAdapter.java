/*
 * Turns vertical mouse drags into zoom changes on the render parameters of an
 * hdrcIRenderParamsReceiver, and can also move the view offset toward a chosen location.
 * mousePressed takes a snapshot of the cached parameters and the press point. Each mouseDragged
 * edits that snapshot in place, applies only the movement since the previous event, sends the
 * result and advances the previous point. Because the edits build up in m_renderParms, each step
 * multiplies the zoom reached so far. mouseReleased requests a final render with a fixed mode
 * value.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * Zoom in/out of volume.
 */

public class hdrcZoomAdapter extends hdrcAdaptor implements hdrcDefines {



	// //////////////////////////////////////////////////////////////////

	private hdrcIRenderParamsReceiver m_pRenderControl;
	private boolean m_bDragging = false;
	private POINT m_prevPoint = null;
	private RENDER_PARAMS m_renderParms;
	private POINT m_zoomToLoc = null;
	private double m_sensitivity = 1.0;


	// //////////////////////////////////////////////////////////////////

	public void setSensitivity(double s) {
		m_sensitivity = s / 26.666666666 + 0.25;
	}


	// //////////////////////////////////////////////////////////////////

	public double getSensitivity() {
		return (m_sensitivity - 0.25) * 26.666666666;
	}


	// //////////////////////////////////////////////////////////////////

	public void setZoomToLoc(POINT p_pt) {
		// When the location is non-null, drags also shift the offset vector based on this
		// image-pixel location; null leaves the offset untouched.
		m_zoomToLoc = p_pt;
	}


	// //////////////////////////////////////////////////////////////////

	public POINT getZoomToLoc() {
		return m_zoomToLoc;
	}


	// //////////////////////////////////////////////////////////////////

	public hdrcZoomAdapter(hdrcIRenderParamsReceiver pRenderControl) {
		m_pRenderControl = pRenderControl;
	}


	// //////////////////////////////////////////////////////////////////

	public void mousePressed(int xPos, int yPos) {
		m_renderParms = m_pRenderControl.getRenderParamsCached();
		m_bDragging = true;
		m_prevPoint = new POINT(xPos, yPos);
	}


	// //////////////////////////////////////////////////////////////////

	public void mouseReleased(int xPos, int yPos) {
		if (!m_bDragging)
			return;

		m_bDragging = false;
		try {
			m_pRenderControl.renderFinal(true, 126);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	// //////////////////////////////////////////////////////////////////

	public void mouseDragged(int xPos, int yPos) {
		// Drags are ignored when RenderType shares any bit with this fixed mask.
		if ((m_renderParms.RenderType & 0x600100) != 0)
			return;

		// Determine the zoom delta.
		double dZoom = (m_prevPoint.getY() - yPos) * m_sensitivity;

		float fOldZoom = m_renderParms.Zoom;
		// Upward drags zoom in: a previous y of 200, a y of 180 and sensitivity 1.0 give dZoom 20
		// and a factor of 1 + 20 * 0.005 = 1.1, so zoom 2.0 becomes 2.2 before clamping to
		// MIN_RENDER_ZOOM..MAX_RENDER_ZOOM.
		float newZoom = (float) (fOldZoom * (1 + (dZoom * 0.005f)));
		newZoom = Math.min(MAX_RENDER_ZOOM, Math.max(MIN_RENDER_ZOOM, newZoom));

		// Apply the new zoom.
		m_renderParms.FlagsMask = 0;
		// Only RPM_ZOOM is set here; RPM_TRANSFORM is added below only when a zoom-to location
		// exists.
		m_renderParms.Mask = RPM_ZOOM;
		m_renderParms.Zoom = newZoom;

		// If the user wants to zoom into a specific location, adjust the offset
		// vector.
		if (m_zoomToLoc != null) {
			// We'll have to change our offset location as well.
			m_renderParms.Mask |= RPM_TRANSFORM;

			// Zooming from 2.0 to 2.2 gives dRatio = -0.1, and zooming out gives a positive ratio.
			double dRatio = 1.0 - (newZoom / fOldZoom);

			VECTOR3D xVec = m_renderParms.Transform.getXVector();
			VECTOR3D yVec = m_renderParms.Transform.getYVector();
			VECTOR3D oVec = m_renderParms.Transform.getOffsetVector();

			double dPixelsPerMM = 1.0;

			try {
				// Uses the inverse of the pixels-per-millimetre value, computed with the new zoom
				// because Zoom was already replaced, to convert the location's pixel distance from
				// the image centre along each axis.
				dPixelsPerMM = 1.0 / hdrc3DHelpers.getPixelsPerMillimeter(m_pRenderControl.getRenderEngineContext()
						.getVolumeDataContext().getVolumeDataParams(true).Spacing.x, m_renderParms.Zoom);
				xVec = xVec.scale(dPixelsPerMM * dRatio * ((double) m_zoomToLoc.x - (m_renderParms.RenderImageSize.cx >> 1)));
				yVec = yVec.scale(dPixelsPerMM * dRatio * ((double) m_zoomToLoc.y - (m_renderParms.RenderImageSize.cy >> 1)));

				// The offset is moved by both scaled axis vectors, so its change grows with the
				// distance from the image centre and with the zoom ratio.
				oVec = oVec.sub(xVec).sub(yVec);
				m_renderParms.Transform.setOffsetVector(oVec);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		try {
			m_pRenderControl.setRenderParams(m_renderParms);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The previous point advances even when the send fails: m_renderParms already holds this
		// step and the next send carries it, so the next delta must not apply it again.
		m_prevPoint = new POINT(xPos, yPos);
	}


	// //////////////////////////////////////////////////////////////////

	public void mouseManuallyMoved(int delta_x, int delta_y) {
		// Shifts the previous point so the next drag delta is measured from the moved position; a
		// prior mousePressed is required.
		m_prevPoint.x += delta_x;
		m_prevPoint.y += delta_y;
	}


	// //////////////////////////////////////////////////////////////////
}

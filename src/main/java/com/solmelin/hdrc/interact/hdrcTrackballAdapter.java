package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.QUATD;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

public class hdrcTrackballAdapter extends hdrcAdaptor implements hdrcDefines
	{
	private hdrcIRenderParamsReceiver m_pRenderControl;

	private POINT m_startEvent = null;
	private RENDER_PARAMS m_renderParms = null;
	private boolean m_bDragging = false;

	private boolean m_bInvertInPerspective = false;	// hack to look from other side of screen
	private double  m_cpOffset = 0;	// how much to keep the camera away during rotation

	private double m_sensitivity = 1.0;			// internal scale; 0.25 corresponds to a setting of 0

	public void adjustCPOffset(double moreOffset)
		{
		m_cpOffset += moreOffset;
		}
	
	public void setCPOffset(double offset)
		{
		m_cpOffset = offset;
		}
	
	public void setInvertInPerspective(boolean newVal)
		{
		m_bInvertInPerspective = newVal;
		}

	public boolean getInvertInPerspective()
		{
		return m_bInvertInPerspective;
		}

	// Maps a UI setting onto the internal sensitivity scale.
	public void setSensitivity(double val)
		{
		// A setting of 20 gives 1.0, the default.
		m_sensitivity = val/26.666666666 + 0.25;
		}
	public double getSensitivity()
		{
		return (m_sensitivity - 0.25)*26.666666666;
		}
	
	public hdrcTrackballAdapter(hdrcIRenderParamsReceiver irpr)
		{
		m_pRenderControl = irpr;
		}

	@Override
	public void mousePressed(int x, int y)
		{
		// The press point and the params cached here stay the reference for the whole drag. Each
		// drag event rotates from them, not from the previous event.
		m_startEvent = new POINT(x, y);
		m_renderParms = m_pRenderControl.getRenderParamsCached();
		
		// Compute the distance from the camera to the rotation center at start.
		m_startLen = m_renderParms.Transform.getOffsetVector().sub(m_rotCenter).length();
		
		m_bDragging = true;
		}

	@Override
	public void mouseReleased(int x, int y)
		{
		if(!m_bDragging)
			return;
		m_bDragging = false;
		try
			{
			m_pRenderControl.renderFinal(true, 62);
			}
		catch(IOException e)
			{
			e.printStackTrace();
			}
		}

	double m_startLen;
	VECTOR3D m_rotCenter = new VECTOR3D( 150, 150, 150 );
	
	@Override
	public void mouseDragged(int x, int y)
		{
		if(m_renderParms == null)	// somehow triggered without press or release?
			return;

		// C is the image centre, so the trackball radius is half the diagonal: an 800x600 image
		// gives C=(400,300) and a radius of 500.
		POINT C = new POINT(
			m_renderParms.RenderImageSize.cx/2,
			m_renderParms.RenderImageSize.cy/2);

		POINT X = new POINT(x, y);
		POINT X0 = new POINT(m_startEvent.x, m_startEvent.y);

		// Optionally mirror the drag direction for these render types.
		if(m_bInvertInPerspective && ((m_renderParms.RenderType & 0x600100) != 0))
			{
			// Reflects the press point through the current point, reversing the drag: X=(100,100)
			// and X0=(80,100) give X0=(120,100).
			X0.x = X.x + (X.x - X0.x);
			X0.y = X.y + (X.y - X0.y);
			}

		// Use a trackball-based computation of rotation. The trackball radius
		// is half the diagonal of the viewer.
		QUATD mqR = QUATD.quatFromTrackBallPoints(X, X0,
			C, Math.sqrt(C.getX()*C.getX() + C.getY()*C.getY()),
			m_sensitivity);

		if(mqR == null)
			return;	// bail on points outside the ball

		MATRIX44D mm444R = mqR.toMatrix();

		// Just rotate the orientation..., keeping the view vector and distance same.
		MATRIX44D newM = m_renderParms.Transform;	// still the ORIGINAL, unrotated (for now)

		MATRIX44D mmCurRot = m_renderParms.Transform;
		
		// Capture original view center and view direction so they're maintained after rotation.
		// (computing view vector requires original OFFSET VECTOR)
		VECTOR3D startView =
			new VECTOR3D(mmCurRot.m13, mmCurRot.m23, mmCurRot.m33);
		
		// Compute ORIGINAL camera position.
		VECTOR3D startEye =
			new VECTOR3D(mmCurRot.m14, mmCurRot.m24, mmCurRot.m34);
		
		// The eye is moved m_cpOffset along the start view, rotated, then pulled back the same
		// distance along the new view, so the camera orbits that point. With an offset of 0 only
		// the orientation changes.
		startEye = startEye.add(startView.scale(m_cpOffset));
		
		// Now rotate the view matrix to get the ROTATED viewing direction vector.
		newM = newM.mul(mm444R);
		
		VECTOR3D endView = new VECTOR3D(newM.m13, newM.m23, newM.m33);
		endView.normalize();

		// PULL CP TO ITS ZOOM LEVEL OFFSET
		VECTOR3D endEye = startEye.sub(endView.scale(m_cpOffset));
		newM.m14 = endEye.x;
		newM.m24 = endEye.y;
		newM.m34 = endEye.z;
		
		RENDER_PARAMS newRP = new RENDER_PARAMS();
		// Render types with any 0x600100 bit send only RPM_TRANSFORM_RSS; others send RPM_TRANSFORM,
		// the same value renderFinal gets on release.
		if((m_renderParms.RenderType & 0x600100) != 0)
			newRP.Mask = RPM_TRANSFORM_RSS;
		else
			{
			newRP.Mask = RPM_TRANSFORM;
			}
		
		newRP.FlagsMask = 0;
		newRP.Transform = newM;

		try
			{
			// After a failed send the next drag event recomputes from the press state.
			m_pRenderControl.setRenderParams(newRP);
			}
		catch(IOException e)
			{
			e.printStackTrace();
			}
		}

	@Override
	public void mouseManuallyMoved(int x, int y)
		{
		// Shifts the press reference by the same amount, so the next drag event measures from the
		// moved point.
		m_startEvent.x += x;
		m_startEvent.y += y;
		}
	}

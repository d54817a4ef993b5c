package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * A light adjustment motion adapter.
 * <br>Drag the mouse to move the light around
 */
public class hdrcLightAdjustAdapter extends hdrcAdaptor implements hdrcDefines 
{

	
	// members
    private hdrcIRenderParamsReceiver m_pRenderControl;
	private boolean m_bDragging = false;
	private POINT m_prevPoint = null;
	private RENDER_PARAMS m_renderParms;
    private double m_sensitivity = 50;
    
    public hdrcLightAdjustAdapter(hdrcIRenderParamsReceiver rc)
    {
    	m_pRenderControl = rc;
    }

	/**
	 * Set the mouse drag sensitivity. 
	 * The larger the value, the quicker the new position may be reached.
	 * default value is 50
	 */
	public void setSensitivity(double value)  { m_sensitivity = value; }


	/**
	 * Return current drag sensitivity
	 * @return current drag sensitivity value
	 */
	public double getSensitivity() {	    
	    return m_sensitivity;
	}    
	
	
    public void mousePressed(int x, int y) 
    {
    	// Parameters are fetched once per press and then changed in place by every drag, so
    	// successive drags build on this same object.
    	m_renderParms = m_pRenderControl.getRenderParamsCached();
		m_bDragging = true;
		m_prevPoint = new POINT(x,y);
    }
    
    public void mouseReleased(int x, int y) 
    {
    	if (!m_bDragging) return;
		m_bDragging = false;
		
    	try 
    	{
			m_pRenderControl.renderFinal(true, 62);
		} 
    	catch (IOException e) { e.printStackTrace(); }

    }
    
    public void mouseDragged(int x, int y) 
    {
    	// Delta is previous minus current, so dragging right gives a negative deltaX.
    	double deltaX = m_prevPoint.getX() - x;
    	double deltaY = m_prevPoint.getY() - y;
    	
		// The user can adjust this factor by calling setSensitivity.
 
		final double normalizedDeltaX = deltaX * (m_sensitivity/5000.0);
		// At the default sensitivity of 50 the factor is 0.01, so a 10-pixel drag changes the
		// light by 0.1.
		final double normalizedDeltaY = deltaY * (m_sensitivity/5000.0);

		// The cached object is reused, so both masks are reset before every update.
		m_renderParms.FlagsMask = 0;
		m_renderParms.Mask = RPM_LIGHT_PARAMS;
		
		// Attachment 0 is camera mode, per setAttachToCamera. Here dir.x and dir.y are accumulated
		// as angles, not as a direction vector.
		if (m_renderParms.LightParams.attachment == LMM_ATTACHED_TO_CAMERA)
		{
			// Light attached to the camera: change the direction
			// of the light relative to the screen
			m_renderParms.LightParams.dir.x += -normalizedDeltaY;
			m_renderParms.LightParams.dir.y += normalizedDeltaX;
			
			// clamp to 90 degrees
			double degreesLim = Math.PI/2;
			// Each angle is kept within [-PI/2, PI/2].
			m_renderParms.LightParams.dir.x = Math.min(m_renderParms.LightParams.dir.x, degreesLim);
			m_renderParms.LightParams.dir.x = Math.max(m_renderParms.LightParams.dir.x, -degreesLim);
			m_renderParms.LightParams.dir.y = Math.min(m_renderParms.LightParams.dir.y, degreesLim);
			m_renderParms.LightParams.dir.y = Math.max(m_renderParms.LightParams.dir.y, -degreesLim);
		}
		else
		{
			// get the Y axis of the view transform
			VECTOR3D screenNormal = m_renderParms.Transform.getYVector();
			
			// get a vector perpendicular to both (cross) 
			VECTOR3D uVal = m_renderParms.LightParams.dir.cross(screenNormal);
			
			// uVal is used as a rotation axis below, so it is scaled to unit length first.
			uVal.normalize();
			
		    // A vertical drag tilts the light about uVal, and a horizontal drag turns it about the
		    // view's Y axis.
		    hdrc3DHelpers.rotatePointAroundVector(m_renderParms.LightParams.dir, uVal, -normalizedDeltaY);
		    hdrc3DHelpers.rotatePointAroundVector(m_renderParms.LightParams.dir, screenNormal, normalizedDeltaX);
		    
		    // Renormalizing removes length drift left by the two rotations.
		    m_renderParms.LightParams.dir.normalize();
		}
		
		try 
		{
			m_pRenderControl.setRenderParams(m_renderParms);
		} 
		catch (IOException e) { e.printStackTrace(); }
		// The reference point advances even after a failed update: the cached light already holds
		// this step and the next update carries it.
		m_prevPoint = new POINT(x,y);

	
    }
    
    /**
     * Setter method for whether the light direction is attached to the camera or the volume
     * 
     * @param input true - direction attached to camera, false - direction attached to volume
     */
    public void setAttachToCamera(boolean input)
    {
    	try
    	{
    		m_renderParms = m_pRenderControl.getRenderParams();
			// Nothing happens when the light is already in the requested mode, so dir is not reset
			// and no render is triggered.
			if ((m_renderParms.LightParams.attachment == LMM_ATTACHED_TO_CAMERA && input)
			||  (m_renderParms.LightParams.attachment == LMM_ATTACHED_TO_DATASET && !input)) 
			{
				return;
			}
			if (input)
			{
				m_renderParms.Mask = RPM_LIGHT_PARAMS;
				m_renderParms.LightParams.attachment = LMM_ATTACHED_TO_CAMERA;
				
				// rotations should be zero
				m_renderParms.LightParams.dir = new VECTOR3D(0,0,0);
			}
			else
			{
				m_renderParms.Mask = RPM_LIGHT_PARAMS;
				m_renderParms.LightParams.attachment = LMM_ATTACHED_TO_DATASET;
				// Volume mode starts from (-1,1,-1), which is about (-0.577, 0.577, -0.577) once
				// normalized.
				m_renderParms.LightParams.dir = new VECTOR3D(-1,1,-1);
				m_renderParms.LightParams.dir.normalize();
			}
			m_renderParms.FlagsMask = 0;
			m_pRenderControl.setRenderParams(m_renderParms);
			m_pRenderControl.renderFinal();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Getter method for whether the light direction is attached to the camera or the volume
     * 
     * @return true - direction attached to camera, false - direction attached to volume
     */
    public boolean getAttachToCamera()
    {
    	try
    	{
    		m_renderParms = m_pRenderControl.getRenderParams();
    		if (m_renderParms==null)
    		{
    			// Null parameters report camera attachment, the same answer as attachment 0.
    			return true;
    		}
    		if (m_renderParms.LightParams.attachment == LMM_ATTACHED_TO_CAMERA)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    }
    
	public void mouseManuallyMoved(int x, int y) 
	{
        // Requires a prior mousePressed, because m_prevPoint is null until then. The offset (x, y)
        // is left out of the next drag delta.
        m_prevPoint.x += x;
        m_prevPoint.y += y;	
	}


}

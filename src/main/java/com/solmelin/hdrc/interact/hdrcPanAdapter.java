/*
 * Pans the rendered volume by moving the translation part of the view transform as the mouse is
 * dragged. mousePressed caches the render parameters and chooses how far one pixel moves the view,
 * mouseDragged shifts the cached transform along its right and up axes and sends it, and
 * mouseReleased asks for a final render. In perspective click-and-drag mode the per-pixel distance
 * is measured with two rays, so the picked surface follows the cursor. hdrcOrbitAdaptor runs this
 * same press, drag and release sequence to bring a picked point to the display centre.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * Motion adapter for modification of the view transform.
 * Drag the mouse to achieve pan motion of
 * the rendered volume.
 */
public class hdrcPanAdapter extends hdrcAdaptor implements hdrcDefines 
{

	private hdrcIRenderParamsReceiver m_pRenderControl;
	private boolean m_bDragging = false;
	private POINT m_prevPoint = null;
	private RENDER_PARAMS m_renderParms;
	private double m_distPerPixel;
	private double m_pixelsPerMillimeter = 1.0;
	private boolean m_bClickAndDrag = true;
    
    public hdrcPanAdapter(hdrcIRenderParamsReceiver rc)
    {
    	m_pRenderControl = rc;
    	
    	if (m_pRenderControl.getRenderEngineContext() != null)
    	{
    		getVolumeDataMetrics(m_pRenderControl.getRenderEngineContext().getVolumeDataContext());
    	}
    }
    
	/** 
	 * Get the volume-data metrics that this adapter will work on.
	 * This is especially important for the "click and drag" mode.
	 * 
	 * @param vdto The volume data to be known by this adapter. 
	 */
	public void getVolumeDataMetrics(hdrcVolumeDataContext vdto)
	{
		try
		{
			// Pixels per millimetre is the inverse of the X voxel spacing, so a spacing of 0.5
			// gives 2. On IOException the previous value stays, which is 1.0 by default.
			m_pixelsPerMillimeter = 1.0 / vdto.getVolumeDataParams().Spacing.x;
		}
		catch (IOException e)
		{
		}

		
	}
	
	
	public void setClickAndDrag(boolean value) {	m_bClickAndDrag = value;	}
	public boolean getClickAndDrag() { return m_bClickAndDrag;	}
	
    /**
     * Mouse button was pressed
     */
    public void mousePressed(int x, int y) 
    {
		try 
		{
			m_renderParms = m_pRenderControl.getRenderParamsCached();
			// Default step, kept for non-perspective views and whenever the ray measurement below
			// stops early: at Zoom 2 each pixel moves 0.5 units.
			m_distPerPixel = 1.0 / m_renderParms.Zoom;
			m_bDragging = true;
			m_prevPoint = new POINT(x,y);

			// "click-and-drag" is only used for perspective render types
			
			if (!m_bClickAndDrag) return;
			if (!RENDER_PARAMS.isRenderTypePerspective(m_renderParms.RenderType)) return;

        	hdrcRenderEngineContext context = m_pRenderControl.getRenderEngineContext();
        	if (context == null) return;

        	// Two rays one pixel apart horizontally; the gap between their hits, taken at the same
        	// depth, is the world distance one pixel covers.
        	POINT pts[] = new POINT[2];
            pts[0] = new POINT(x,y);
            pts[1] = new POINT(x+1,y);
            RAYSTOPINFO info[] = new RAYSTOPINFO[2];
            info[0] = new RAYSTOPINFO(); info[1]= new RAYSTOPINFO();

            // see where the rays intersect with the volume

            int rt = context.shootRay(pts, info, 2);
            if (rt < 0) return;
            
            // If either ray has a VoxelValue of -1, the method returns and the 1/Zoom step is
            // kept.
            if ((info[0].VoxelValue == -1) ||
            (info[1].VoxelValue == -1)) return;
            
            
            double viewAngleFactor = hdrc3DHelpers.getConvertedViewAngle(m_renderParms.RenderImageSize,
            		m_renderParms.ViewAngle);
            // seed point is not valid
            VECTOR3D vtx = hdrc3DHelpers.volume2ProjectionPlane(m_renderParms.RenderType,info[0].vtx.x, info[0].vtx.y, 
            		info[0].vtx.z, m_renderParms.Zoom, 1.0/m_pixelsPerMillimeter, m_renderParms.Transform, 
            		m_renderParms.RenderImageSize, viewAngleFactor);
            // When the first hit projects with z below 1, a fixed step of 0.25 is used instead of
            // a measured one.
            if (vtx.z < 1)
            {
            	m_distPerPixel = 0.25;
            	return;
            }
            
        	VECTOR3D a = new VECTOR3D(m_renderParms.Transform.m14,m_renderParms.Transform.m24,m_renderParms.Transform.m34);
            VECTOR3D b = new VECTOR3D(info[0].vtx.x, info[0].vtx.y, info[0].vtx.z);
            vtx 	   = new VECTOR3D(info[1].vtx.x, info[1].vtx.y, info[1].vtx.z);

            b = b.sub(a);
            vtx = vtx.sub(a);

            // Scales the second hit's vector to the first hit's length so both points lie at the
            // same distance from the transform translation, and their difference is the per-pixel
            // step. Lengths of 100 and 101 give D of about 0.99.
            double D = b.length() / vtx.length();
            vtx = vtx.scale(D);
            b = vtx.sub(b);

            double distPerPixel = b.length();
            // A measured step of 10 or more is ignored and 1/Zoom stays; a smaller one is floored
            // at 0.025.
            if (distPerPixel < 10)
            {
               m_distPerPixel = distPerPixel;
               m_distPerPixel = Math.max(0.025, m_distPerPixel);	            	
            }         			

		} 
		catch (IOException e)
		{
		}

    }
    
    public void mouseReleased(int x, int y) 
    {
    	if (!m_bDragging) return;
		m_bDragging = false;
		try 
		{
			// Reached only after a press, so a release without a press requests no render.
			m_pRenderControl.renderFinal(true, 62);
		} catch (IOException e) { e.printStackTrace(); }		
    }
    

	public void mouseDragged(int x, int y) 
	{
    	// Needs mousePressed to have set m_prevPoint and m_renderParms. The delta is previous
    	// minus current, so moving right from 100 to 110 gives -10. With 2 pixels per millimetre
    	// that becomes -5, and with a step of 0.5 the offset moves 2.5 units against the right
    	// vector.
    	double deltaX = m_prevPoint.x - x;
    	double deltaY = m_prevPoint.y - y;
		
    	deltaX = deltaX / m_pixelsPerMillimeter;
    	deltaY = deltaY / m_pixelsPerMillimeter;
	    
		// mat is the cached transform itself, so each drag adds to m_renderParms and the next drag
		// builds on it.
		MATRIX44D mat = m_renderParms.Transform;
		
		// translate
		VECTOR3D diff;
		VECTOR3D rightVec = new VECTOR3D(mat.m11, mat.m21, mat.m31);
		VECTOR3D upVec =    new VECTOR3D(mat.m12, mat.m22, mat.m32);
		diff = rightVec.scale(deltaX*m_distPerPixel);
		VECTOR3D pt = upVec.scale(deltaY*m_distPerPixel);
		VECTOR3D newPos = new VECTOR3D(mat.m14, mat.m24, mat.m34);
		newPos = newPos.add(diff).add(pt);
		mat.m14 = newPos.x;
		mat.m24 = newPos.y;
		mat.m34 = newPos.z;

		// Marks only the transform offset as changed.
		m_renderParms.Mask = RPM_TRANSFORM_OFFSET;
		m_renderParms.FlagsMask = 0;
		m_renderParms.Transform = mat;

		try {
			m_pRenderControl.setRenderParams(m_renderParms);
		} catch (IOException e) { e.printStackTrace(); }
		// The reference point advances even after a failed update: the transform already holds
		// this step and the next update carries it.
		m_prevPoint = new POINT(x, y);

	}

	/**
	 * Shifts the reference point by x and y, so this move is left out of the next drag delta.
	 */
	public void mouseManuallyMoved(int x, int y) 
	{
        m_prevPoint.x += x;
        m_prevPoint.y += y;	
	}



}

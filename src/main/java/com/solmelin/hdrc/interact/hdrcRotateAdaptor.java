/*
 * Turns mouse drags into rotations of the view transform: mousePressed caches the render params
 * and the start point, each drag rotates the transform and sends it, and release asks for a final
 * render. mousePressed must run before any drag, since the cached params and the previous point
 * are set only there.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

public class hdrcRotateAdaptor extends hdrcAdaptor implements hdrcDefines
{
    private hdrcIRenderParamsReceiver m_pRenderControl = null;
    private boolean m_bDragging = false;
    private POINT m_prevPoint = null;
    private RENDER_PARAMS m_renderParms;
    
    public hdrcRotateAdaptor(hdrcIRenderParamsReceiver renderControl)
    {
        m_pRenderControl = renderControl;
    }

    public void mousePressed(int x,int y)
    {
        m_renderParms = m_pRenderControl.getRenderParamsCached();
        m_bDragging = true;
        m_prevPoint = new POINT (x,y);
    }

    public void mouseReleased(int x,int y)
    {
        if (!m_bDragging)
            return;
        m_bDragging = false;
        try
        {
            m_pRenderControl.renderFinal(true,62);
        }
        catch (IOException e)
        {
        }
    }

    public void mouseDragged(int x, int y)
    {
        // Deltas are previous minus current, so dragging right or down gives negative values.
        double dx =  (double) m_prevPoint.x - (double) x ;
        double dy =  (double) m_prevPoint.y - (double) y ;
        double angle = 0;

        // reverse dx and dy based on the quandrant

        int nER = x - (m_renderParms.RenderImageSize.cx >> 1);
        int nUR = y - (m_renderParms.RenderImageSize.cy >> 1);

        // Picks the delta by the pointer's region around the image centre: the left region uses
        // -dy, bottom -dx, top dx and right dy. In a 200x200 image, (190,100) gives nER=90 and
        // nUR=0, so the right region and angle = dy.
        if (nUR > nER)
        {
            if (-nUR > nER)
                angle = -dy;
            else
                angle = -dx;
        }
        else
        {
            if (-nUR > nER)
                angle = dx;
            else
                angle = dy;
        }

        MATRIX44D matTrans = m_renderParms.Transform;
        VECTOR3D vOldEye = new VECTOR3D (matTrans.m11,matTrans.m21,matTrans.m31);
        VECTOR3D vOldUp = new VECTOR3D (matTrans.m12,matTrans.m22,matTrans.m32);
        VECTOR3D vOldRight = new VECTOR3D (matTrans.m13,matTrans.m23,matTrans.m33);
        VECTOR3D vOldOrigin = new VECTOR3D (matTrans.m14,matTrans.m24,matTrans.m34);

        double dRadians = (angle / 180) ;
        hdrc3DHelpers.rotatePointAroundVector (vOldEye,vOldRight,dRadians) ;

        // now allow the normalize routine to recompute the up vector
        // base on the new eye and right vectors...

        VECTOR3D vNewUp = vOldRight.cross(vOldEye);
        VECTOR3D vNewRight = vNewUp.cross(vOldRight);

        MATRIX44D matNewTrans = new MATRIX44D(vNewRight,vNewUp,vOldRight,vOldOrigin);
        m_renderParms.FlagsMask = 0;
        m_renderParms.Mask = RPM_TRANSFORM;
        // Written into the same cached params object, so the next drag starts from this transform.
        m_renderParms.Transform = matNewTrans;

        try
        {
            m_pRenderControl.setRenderParams(m_renderParms);
            // Advanced only after a successful send; a failed send leaves the old point, so its
            // movement is added to the next drag.
            m_prevPoint = new POINT (x,y);
        }
        catch (IOException e)
        {
        }
    }
}

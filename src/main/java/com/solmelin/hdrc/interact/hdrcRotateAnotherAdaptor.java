/*
 * Lets drags in one view rotate another: mousePressed caches both views' render params, and each
 * drag picks an angle from the pointer's position in the basis view and rotates the other view's
 * axes around the basis view's third transform column. Release requests a final render of the
 * modified view. A drag before any press fails on the unset previous point.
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

public class hdrcRotateAnotherAdaptor extends hdrcAdaptor implements hdrcDefines
{
    private hdrcIRenderParamsReceiver m_pBasis = null;
    private hdrcIRenderParamsReceiver m_pToModify = null;
    private boolean m_bDragging = false;
    private POINT m_prevPoint = null;
    private RENDER_PARAMS m_rpToModify, m_rpBasis;
    
    public hdrcRotateAnotherAdaptor(hdrcIRenderParamsReceiver basis, hdrcIRenderParamsReceiver toModify)
    {
        m_pBasis = basis;
        m_pToModify = toModify;
    }

    public void mousePressed (int nX,int nY)
    {
        m_rpToModify = m_pToModify.getRenderParamsCached();
        m_rpBasis = m_pBasis.getRenderParamsCached();
        m_bDragging = true;
        m_prevPoint = new POINT (nX,nY);
    }

    public void mouseReleased (int nX,int nY)
    {
        if (!m_bDragging)
            return;
        m_bDragging = false;
        try
        {
            m_pToModify.renderFinal();
        }
        catch (IOException e)
        {
        }
    }

    public void mouseDragged (int nX, int nY)
    {
        // Current minus previous, the opposite sign to hdrcRotateAdaptor; moving from (100,100) to
        // (110,100) gives dX=10 and dY=0.
        double dX =  -(double) (m_prevPoint.x - nX) ;
        double dY =  -(double) (m_prevPoint.y - nY) ;
        double dAngle = 0;

        // reverse dx and dy based on the quandrant

        int nER = nX - (m_rpBasis.RenderImageSize.cx >> 1);
        int nUR = nY - (m_rpBasis.RenderImageSize.cy >> 1);

        if (nUR > nER)
        {
            if (-nUR > nER)
                dAngle = -dY;
            else
                dAngle = -dX;
        }
        else
        {
            if (-nUR > nER)
                dAngle = dX;
            else
                dAngle = dY;
        }

        MATRIX44D matTrans = m_rpToModify.Transform;
        VECTOR3D vOldEye = new VECTOR3D (matTrans.m11,matTrans.m21,matTrans.m31);
        VECTOR3D vOldUp = new VECTOR3D (matTrans.m12,matTrans.m22,matTrans.m32);
        VECTOR3D vOldRight = new VECTOR3D (matTrans.m13,matTrans.m23,matTrans.m33);
        VECTOR3D vOldOrigin = new VECTOR3D (matTrans.m14,matTrans.m24,matTrans.m34);

        // rotate around the basis view's axis
        matTrans = m_rpBasis.Transform;
        VECTOR3D vBasisAxis = new VECTOR3D (matTrans.m13,matTrans.m23,matTrans.m33);

        double dRadians = (dAngle / 180) ;
        // Eye, up and right are all passed with the same axis and angle, unlike hdrcRotateAdaptor,
        // which passes only the eye.
        hdrc3DHelpers.rotatePointAroundVector (vOldEye,vBasisAxis,dRadians) ;
        hdrc3DHelpers.rotatePointAroundVector (vOldUp,vBasisAxis,dRadians) ;
        hdrc3DHelpers.rotatePointAroundVector (vOldRight,vBasisAxis,dRadians) ;

        VECTOR3D vNewUp = vOldRight.cross(vOldEye);
        VECTOR3D vNewRight = vNewUp.cross(vOldRight);

        MATRIX44D matNewTrans = new MATRIX44D(vNewRight,vNewUp,vOldRight,vOldOrigin);
        m_rpToModify.FlagsMask = 0;
        m_rpToModify.Mask = RPM_TRANSFORM;
        // The modified view's cached params are reused across drags, so each drag builds on the
        // last transform.
        m_rpToModify.Transform = matNewTrans;

        try
        {
            m_pToModify.setRenderParams(m_rpToModify);
            // Advanced only when setRenderParams succeeds; after a failure the next drag's delta
            // includes the missed movement.
            m_prevPoint = new POINT (nX,nY);
        }
        catch (IOException e)
        {
        }
    }
}

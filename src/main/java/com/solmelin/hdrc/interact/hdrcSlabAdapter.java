/*
 * Vertical drags move the view origin along the transform's third column. A press caches the
 * render params and the start point, each drag shifts the origin and sends it, and release
 * requests a final render.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

public class hdrcSlabAdapter extends hdrcAdaptor implements hdrcDefines
{
   private hdrcIRenderParamsReceiver m_pRenderControl = null;
   private boolean m_bDragging = false;
   private POINT m_prevPoint = null;
   private RENDER_PARAMS m_renderParms;
   private boolean m_bUpIsForward = true;
   /**
    * Stored as the setter's value divided by 25; setSensitivity(50) gives 2 units per pixel, and
    * the default 1 reads back as 25.
    */
   private double m_sensitivity = 1;
   
   public void setSensitivity (double sensitivity) { m_sensitivity = sensitivity / 25; }
   public double getSensitivity () { return m_sensitivity * 25; }
   public void setUpIsForward (boolean up) { m_bUpIsForward = up; }
   public boolean getUpIsForward () { return m_bUpIsForward; }
   
   public hdrcSlabAdapter(hdrcIRenderParamsReceiver renderControl)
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
      try{
           m_pRenderControl.renderFinal (true,62);
      }catch (IOException e){}
   }

   public void mouseDragged(int x, int y)
   {
      // vertical drag moves the origin along the view direction
      double dPixels =  (m_prevPoint.y- y) * m_sensitivity;
      if (!m_bUpIsForward)
          dPixels = -dPixels;
      MATRIX44D matTrans = m_renderParms.Transform;
      VECTOR3D vForward = new VECTOR3D(matTrans.m13, matTrans.m23, matTrans.m33);
      vForward = vForward.scale(dPixels);
      VECTOR3D vOrigin = new VECTOR3D(matTrans.m14, matTrans.m24, matTrans.m34);
      vOrigin = vOrigin.add(vForward);
      // matTrans is the cached Transform itself, so these writes change it in place and later
      // drags build on them.
      matTrans.m14 = vOrigin.x;
      matTrans.m24 = vOrigin.y;
      matTrans.m34 = vOrigin.z;
      m_renderParms.FlagsMask = 0;
      m_renderParms.Mask = RPM_TRANSFORM_OFFSET;
      m_renderParms.Transform = matTrans;
      try{
           m_pRenderControl.setRenderParams (m_renderParms);
           m_prevPoint = new POINT (x,y);
      }catch (IOException e){}
   }
   
   public void mouseManuallyMoved (int dx, int dy)
   {
       // The next drag is measured from the shifted point: previous y 100 with dy 20 makes a drag
       // to y 115 a 5-pixel move.
       m_prevPoint.x += dx;
       m_prevPoint.y += dy;
   }
}

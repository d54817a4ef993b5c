package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * A motion adapter for native JAVA that orbits the view around a center point.
 * <br>The center is picked by shooting a ray at the point where the mouse was pressed.
 * <br>Drag the mouse to orbit around that center.
 */
public class hdrcOrbitAdaptor extends hdrcAdaptor implements hdrcDefines 
{

	// members
	private hdrcIRenderParamsReceiver m_pRenderControl;
    private POINT m_startEvent = null;
    private RENDER_PARAMS m_renderParms = null;
    private boolean m_bDragging = false;
    private hdrcPanAdapter m_pan;
    private double m_IRx;
    private double m_IRy;
    private double m_orbitCosine;
    private double m_distance;
    /**
     * The center persists across presses. It is replaced only when a ray hits a voxel value above
     * 0, and it starts at the origin otherwise.
     */
    public VECTOR3D m_center;

    /**
     * Motion adaptor class for orbit rotations.
     * @param rc render control that should be operated on. 
     */
    public hdrcOrbitAdaptor(hdrcIRenderParamsReceiver rc)
    {
    	m_pRenderControl = rc;
        m_pan = new hdrcPanAdapter(rc);
    }
    
    /** 
     * Set the motion adapter volume-data metrics.
     * @param vdto volume that this adapter will be operated on.
     */
    public void getVolumeDataMetrics(hdrcVolumeDataContext vdto)
    {
    	m_pan.getVolumeDataMetrics(vdto);
    }
    
    /**
     * Internal factor. setSensitivity maps the caller's value linearly onto it.
     */
    private double m_sensitivity = 0.01;
    private boolean m_bCenterView = false;

    /**
     * If set then the next you start dragging the mouse in this rotate mode
     * a spatial point will be detected (if the point belongs to the volume)
     * and the volume will be centered on the display so that selected point will be 
     * the center of the display.
     */
    public void setCenterView(boolean bCenterView) {	m_bCenterView = bCenterView;    }
      
    /**
     * If set then the next you start dragging the mouse in this rotate mode
     * a spatial point will be detected (if the point belongs to the volume)
     * and the volume will be centered on the display so that selected point will be 
     * the center of the display.
     */
    public boolean getCenterView() {	    return m_bCenterView;    }

    /**
     * Get the render parameters captured when the last drag was started. 
     * The returned object may be a reference to properties so it should NOT be modified (read only)
     */
    public RENDER_PARAMS getLastParms() {	return m_renderParms;	}

    /**
     * Mouse button was pressed
     */
    public void mousePressed(int x, int y) 
    {
    	
    	// Drag deltas are measured from this press point. Each drag rebuilds its result from the
    	// transform captured at press time.
    	m_startEvent = new POINT(x,y);
    	
		try 
		{
        	hdrcRenderEngineContext context = m_pRenderControl.getRenderEngineContext();
        	// Without a context m_bDragging stays false, so later drags and the release do
        	// nothing.
        	if (context == null) return;
        	
        	RAYSTOPINFO rayinfo = new RAYSTOPINFO();

	    	// shoot a ray to determine if we have a seed point
	    	
        	int rt = context.shootRay(new POINT[] { new POINT(x, y) }, new RAYSTOPINFO[] {rayinfo}, 1);
       	
        	// A failed ray also leaves m_bDragging false.
        	if (rt < 0) return;
        	
        	VECTOR3D pt = new VECTOR3D(rayinfo.vtx.x, rayinfo.vtx.y, rayinfo.vtx.z);

        	// Only a hit with a positive voxel value moves the orbit center. Otherwise the
        	// previous center is kept.
        	if (rayinfo.VoxelValue > 0) 
        	{
        		m_center = pt;	        		
        	}	      
        	
        	if (m_center == null) m_center = new VECTOR3D(0,0,0);
        		
        	// if set and the ray hit a positive voxel value,
        	// center it so that subsequent rotations will occur around this center!
        	
        	if (m_bCenterView && (rayinfo.VoxelValue > 0))
        	{
        		// simulate dragging the picked point to the center of the display
        		m_renderParms = m_pRenderControl.getRenderParamsCached();
        		// Half the image size is the display center. For example, 800x600 gives (400,300).
        		int w = m_renderParms.RenderImageSize.cx >> 1;
        		int h = m_renderParms.RenderImageSize.cy >> 1;
        		// A pan from the picked point to the center is simulated here. It must run before
        		// the parameters are re-read below, so that rotation starts from the panned
        		// transform.
        		m_pan.mousePressed(x, y);
        		m_pan.mouseDragged(w, h);
        		m_pan.mouseReleased(w, h);
        	}

    		// The transform is captured after the optional pan, and every drag computes its result
    		// from it.
    		m_renderParms = m_pRenderControl.getRenderParamsCached();

			m_bDragging = true;
		} 
		catch (IOException e)
		{
		}
    }

    /**
     * Mouse button was released
     */
    public void mouseReleased(int x, int y) 
    {
    	if (!m_bDragging) return;
		m_bDragging = false;

        try 
        {
			m_pRenderControl.renderFinal(true, 62);
		} 
        catch (IOException e) {}
    }

    /**
     * set mouse move sensitivity
     */
    public void setSensitivity(double value)
    {
        // Linear map: a value of 0 gives 0.005 and 100 gives about 0.06. getSensitivity applies
        // the inverse.
        m_sensitivity = 0.005 + (value/1818.18181818);
    }

    /**
     * get mouse move sensitivity.
     */
    public double getSensitivity()
    {
        return (m_sensitivity - 0.005)*1818.18181818;
    }
    
    /**
     * Mouse was dragged
     */
	public void mouseDragged(int x, int y) 
	{
        if(!m_bDragging)
        {
            return;
        }

        // The offset is the total since the press. For example, a press at (100,100) and a drag to
        // (130,90) gives dx 30 and dy -10.
        int dx = x - m_startEvent.getX();
        int dy = y - m_startEvent.getY();

        // get transform
        RENDER_PARAMS renderParms = new RENDER_PARAMS();
        renderParms.Mask = RPM_TRANSFORM;
        renderParms.FlagsMask = 0;
        // Copying the transform keeps the captured one unchanged, so each drag starts again from
        // the press state.
        renderParms.Transform = new MATRIX44D(m_renderParms.Transform);

        // compute orbiting vectors
        VECTOR3D rx = new VECTOR3D( renderParms.Transform.m11, renderParms.Transform.m21,renderParms.Transform.m31);
        VECTOR3D ry = new VECTOR3D(renderParms.Transform.m12, renderParms.Transform.m22, renderParms.Transform.m32);
        VECTOR3D rz = new VECTOR3D(renderParms.Transform.m13, renderParms.Transform.m23, renderParms.Transform.m33);
        VECTOR3D tt = new VECTOR3D(renderParms.Transform.m14, renderParms.Transform.m24, renderParms.Transform.m34);

        // Must run before getOffsetVectors. It fixes m_IRx, m_IRy, m_distance and m_orbitCosine
        // from the unrotated axes.
        initOrbitRotation(rx, ry, rz, tt, m_center);
        getOffsetVectors(rx, ry, rz, tt, dx, dy);

        // update the transform
        renderParms.Transform = new MATRIX44D(rx, ry, rz, tt);

		try {
			m_pRenderControl.setRenderParams(renderParms);
		} catch (IOException e) {
		}

	}
	
    /**
     * Keeps unchanged values needed for "getOffsetVectors"
     */
    private void initOrbitRotation(VECTOR3D rx, VECTOR3D ry, VECTOR3D rz, VECTOR3D tt, VECTOR3D center)
    {
        // This function uses a matrix [rx|ry|rt] to define the 
        // rotation.  We are interested in computing a change
        // to all of the amtrix elements [i.e., rx, ry, rz and t] 
        // given screen motion [i.e., dx, dy].  Then we compute offsets.
        //
        // To simply the calculation, we compute everything 
        // in a CS as if the center was at zero and look (-Z)
        // in the direction of interest(which might not be "center")
        //
        // The parameters:
        //  1.  Angle (AO) between Lx and z [small desired rotation]
        //  2.  Intersection (IR) of axis with AO and placed at z=0
        //  3.  Intersection of axis with (-Z) ray [fixed for all rotations]
        //  4.  Distance (OD) between (3) and RTC() [fixed for all rotations]
        //
        // To perform the rotation we need to set AO (using Ly) and IR (using Lx)
        // and AO=0 and IR=OD.  We first compute x, and then y, based on x.

        rx.normalize();
        ry.normalize();

        // define 'center' in Octree CS
        VECTOR3D currentCenter = new VECTOR3D(m_center);
        currentCenter = currentCenter.sub(tt);

        // compute the intersection points with the X and Y axes
        m_IRx = currentCenter.dot(rx);
        // These are the projections of the center, taken relative to the translation, onto the x
        // and y axes.
        m_IRy = currentCenter.dot(ry);

        // define the center in OC CS
        VECTOR3D targetToPos = m_center.sub(tt);
        // This distance stays fixed for the whole drag. getOffsetVectors places tt this far from
        // the center.
        m_distance = targetToPos.length();
        // With the center on tt there is no direction; 0 keeps tt on the center.
        m_orbitCosine = m_distance == 0 ? 0 : targetToPos.dot(rz) / (m_distance * rz.length());
    }

   /**
     * Computes a constant angular step using an initial orientation of (rx,ry,rz)
     * and relative change of (dx,dy) on the screen.
     * 
     * Assumes rx,ry,rz are initialized to orientation when call to
     * initOrbitRotation was made.
     */
    private void getOffsetVectors(VECTOR3D rx, VECTOR3D ry, VECTOR3D rz, VECTOR3D tt, double dx, double dy)
    {
        // We define another axis to use a reference point (besides rz)
        // This is needed so that rx and ry can be computed from the
        // x and y motion [else, we will not get this motion.]
        // Since we want to rotate relative to screen axes, we use the 
        // cross product of rx and ry to define the ref. ry.... etc.

        dx = dx * m_sensitivity;
        // Pixel offsets become axis weights. At the default 0.01, 30 pixels gives 0.3.
        dy = dy * m_sensitivity;

        // the reference new z.
        rx.normalize();
        ry.normalize();
        rz.normalize();
        // The new z is the old z tilted toward rx and ry. With dx 0.3 and dy 0 it moves 0.3 along
        // rx before normalizing.
        rz.x = (dx * rx.x) + (dy * ry.x) + rz.x;
        rz.y = (dx * rx.y) + (dy * ry.y) + rz.y;
        rz.z = (dx * rx.z) + (dy * ry.z) + rz.z;

        // The frame is rebuilt orthogonal to the new z. ry uses the new rx, so this order matters.
        rx.assign(ry.cross(rz)) ;
        ry.assign(rz.cross(rx));
        rx.normalize();
        ry.normalize();
        rz.normalize();

        double mult = m_distance * m_orbitCosine;

        // We now combine the "pushed out" camera axes with the intersection points
        double posx, posy, posz;
        posx = (m_IRx * rx.x) + (m_IRy * ry.x) + (mult * rz.x);
        posy = (m_IRx * rx.y) + (m_IRy * ry.y) + (mult * rz.y);
        posz = (m_IRx * rx.z) + (m_IRy * ry.z) + (mult * rz.z);

        VECTOR3D currentPosToCenter = new VECTOR3D(posx, posy, posz);
        // A zero vector is not normalized. In that case tt lands on the center.
        if ((posx != 0) || (posy != 0) || (posz != 0)) currentPosToCenter.normalize();

        // tt sits m_distance from the center along the new direction, so the orbit radius is
        // preserved.
        tt.x = m_center.x - (currentPosToCenter.x * m_distance);
        tt.y = m_center.y - (currentPosToCenter.y * m_distance);
        tt.z = m_center.z - (currentPosToCenter.z * m_distance);
    }
    

    @Override
	public void mouseManuallyMoved(int x, int y) 
    {
        // Requires a prior mousePressed, because m_startEvent is null until then.
        m_startEvent.x += x;
        m_startEvent.y += y;	
    }
   
	
}

package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.hdrcIVolumeSegmentation;
import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.util.Vector;

/**
 * A freehand cut adapter for native JAVA.
 * The developer may extend this class or override some methods
 * to draw the resulting line of motion.
 */
public class hdrcFHCutAdapter extends hdrcSegmentingAdaptor implements hdrcDefines
{
	/** Selection should select even individual TF */
	public static final int SEGMENTATION_TYPE_SELECT = -1;
	/** Selection should select also according to TF */
	public static final int SEGMENTATION_TYPE_SELECT_MULTI_TF = -2;


	protected boolean m_bDragging = false;
	protected Vector<POINT> m_vecPoints;
	
	/**
	 * Default 2 is one of the values the switch in mouseReleased accepts. Any type other than 1,
	 * 2, 5, 6 or the two SELECT constants makes mouseReleased throw.
	 */
	protected int m_type = 2;
	protected int m_cutType = FHC_WHOLE_VOLUME;
	
	/**
	 * Set the freehand cut adapter to behave like cut, draw, etc.
	 */
	public void setType(int type) {m_type = type;}

	/**
	 * get the freehand cut adapter type.
	 */
	public int getType() {return m_type;}


	/**
	 * Set the freehand cut type.
	 * @param type the freehand cut type.
	 */
	public void setCutType(int type) {m_cutType = type;}

	/**
	 * Get the freehand cut type.
	 */
	public int getCutType() {return m_cutType;}

	/**
	 * Get the current drag points. Call this to draw a curve that the user
	 * did when the mouse was clicked.
	 */
	public Vector<POINT> getCurrentDragPoints() { return m_vecPoints; 	}
	

    /**
     * Basic HDRC freehand cut adapter. May be overridden to 
     * illustrate the points. 
     */
    public hdrcFHCutAdapter(hdrcIRenderParamsReceiver rc)
    {
    	m_pRenderControl = rc;
    }

    /**
     * Basic HDRC freehand cut adapter. May be overridden to 
     * illustrate the points. 
     */
    public hdrcFHCutAdapter(hdrcIRenderParamsReceiver rc,hdrcUndoSystem undo)
    {
    	m_pRenderControl = rc;
    	m_undo = undo;
    }

    
    /**
     * Mouse was pressed
     */
    public void mousePressed(int x, int y) 
    {
    	m_bDragging = true;
    	// Each press allocates a new vector, so a caller still holding the previous
    	// getCurrentDragPoints result keeps the old stroke.
    	m_vecPoints = new Vector<POINT>();
    	
    	m_vecPoints.add(new POINT(x,y));

    }
    
    /**
     * Mouse was released
     */
    public void mouseReleased(int x, int y) 
    {
    	if (!m_bDragging) return;
    	
    	m_bDragging = false;

    	// Strokes with fewer than three points are dropped without any cut.
    	if (m_vecPoints.size() < 3) return;

    	hdrcIVolumeSegmentation segm = null;
    	try {

        	hdrcRenderEngineContext context = m_pRenderControl.getRenderEngineContext();
        	if (context == null) return;

        	hdrcOctreeContext octree = context.getOctreeContext();
    		if (octree == null) return;
    		
    		RENDER_PARAMS rparms = m_pRenderControl.getRenderParams();
    		
			segm = context.getServerContext().createVolumeSegmentation();
			segm.SetVolumeData(octree);
			segm.SetFreeHandCutMode(context, m_cutType);
		
		    // Create and set the segmentation parameters
		    SEGMENTATION_PARAMS segParams = new SEGMENTATION_PARAMS();
		    // Types 1 and 2 both map to segmentation type 2, and 5 and 6 both map to 6. The draw
		    // variants 1 and 5 differ only by the Invert calls around the cut.
		    switch (m_type) {
    		case 1:
    		case 2:
    			segParams.Type = 2;
    			break;
    		case 5:
    		case 6:
    			segParams.Type = 6;
    			break;
    		case SEGMENTATION_TYPE_SELECT:
    			segParams.Type = 1;
    			break;
    		case SEGMENTATION_TYPE_SELECT_MULTI_TF:
    			segParams.Type = 5;
    			break;
    		default:
    			throw new RuntimeException("Unexpected segmentation type!");
    		}
		    segm.SetSegmentationParams(segParams);

		    // get points
		    POINT[] points = new POINT[m_vecPoints.size()];
    		// Points become relative to the image center. For a 512x512 image the offset is 256,
    		// so a press at (300,100) becomes (44,-156).
    		int offsX = rparms.RenderImageSize.cx >> 1;
    		int offsY = rparms.RenderImageSize.cy >> 1;
		    for (int i=0; i < points.length; i++)
		    {
		    	POINT pt = m_vecPoints.get(i);
		    	points[i] = new POINT(pt.x - offsX, pt.y - offsY);
		    }

		    // The whole cut is one undoable step when an undo system is set.
		    segmentStart();

		    // draw types invert the segmentation before and after the cut
		    if ((m_type == 1) ||
		    	(m_type == 5)) 
	    		segm.Invert((m_type == 5));

		    // Select types clear the segmentation before the cut. The first flag is true only for
		    // SEGMENTATION_TYPE_SELECT_MULTI_TF.
		    if ((m_type == SEGMENTATION_TYPE_SELECT) ||
		    	(m_type == SEGMENTATION_TYPE_SELECT_MULTI_TF))
		    	segm.Clear(m_type == SEGMENTATION_TYPE_SELECT_MULTI_TF, false);
		    
		    segm.FreeHandCut(context, points, rparms.RenderImageSize.cx, rparms.RenderImageSize.cy);
		    
		    // This second Invert must use the same flag as the one before the cut, so the
		    // inversion is undone.
		    if ((m_type == 1) ||
		    	(m_type == 5))
		    	segm.Invert((m_type == 5));
		    segmentEnd();
		    
			m_pRenderControl.renderFinal();


    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		// the segmentation is released on every return after it was created
    		try {
    			if (segm != null)
    				segm.releaseSessionResources();
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    	}
    	

    }
    

	/**
	 * Mouse was dragged
	 */
	public void mouseDragged(int x, int y) 
	{
		if (m_bDragging)
		{
			m_vecPoints.add(new POINT(x,y));
		}
	}    
}

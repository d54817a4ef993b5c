package com.solmelin.hdrc;

import com.solmelin.hdrc.interact.hdrcTool;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrc.utils.interpolation.hdrcInterpolation;
import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.ADAPTIVEJPEGPARAMS;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.SIZE;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Timer;

public class hdrcRenderControl extends JPanel implements hdrcsrvsdConstants, hdrcRQFrameListener2, hdrcIRenderParamsReceiver, ActionListener
{	
	private RENDER_PARAMS m_compositeRP = null;
	protected Color m_UIColor = null;
	protected Color m_UIColor2 = null;
	protected Color m_UIColor3 = null;
	protected RENDER_PARAMS m_paintRP = null;
	protected hdrcRenderQueue m_queue = null;
	protected Image m_pImage = null;
	protected Font m_font = null;
	
	protected hdrcTool m_tool;
	protected Vector<hdrcDrawListener> m_drawListeners = null;
	protected ComponentListener m_componentListener;
	private hdrcRCEventListener m_curListener = null;
	private Vector<hdrcRCEventListener> m_eventListeners = null;
	private ZoomThread m_zooming = null;
	private static final long serialVersionUID = 5067427405791670474L;
	/// the discrete zoom steps used by zoomIn and zoomOut
	private static final float[] ZOOM_LEVELS = {0.25f, 0.5f, 1.0f, 1.5f, 2.0f, 4.0f, 8.0f, 16.0f};
	private static final int AVERAGE_COUNT = 30;
	/**
	 * Animates Zoom between m_startZoom and m_destZoom in a background thread; m_bDone stays false
	 * until the final render has been requested.
	 */
	private class ZoomThread extends Thread
	{
		public float m_startZoom;
		public float m_destZoom;
		public double m_progress = 1.0;
		public boolean m_bDone = true;
		
		public void run()
		{
			RENDER_PARAMS rp = new RENDER_PARAMS();
			// Sends a params object whose only flagged field is Zoom, using the same 64 bit that
			// zoomIn sets with a zoom change.
			rp.Mask = hdrcDefines.RPM_ZOOM;
			rp.FlagsMask = 0;
			
			// Steps progress by 0.05 every 35 ms, so an uninterrupted zoom takes about 20 steps,
			// roughly 0.7 s. zoomIn/zoomOut reset m_progress to 0 to extend a running zoom, and
			// stopZoomThread sets it to 1.0 to end the loop.
			for(;m_progress<1.0;m_progress+=.05)
			{
				rp.Zoom = hdrcInterpolation.lerp(m_startZoom,m_destZoom,m_progress);
				
				try
				{
					setRenderParams(rp);
				}
				catch(java.io.IOException e){}
					
				try {Thread.sleep(35);}catch(InterruptedException e){}
			}
			
			try
			{
				// The last loop step lands near 0.95, not 1.0, so the exact destination is set
				// before the final render.
				rp.Zoom = m_destZoom;
				setRenderParams(rp);
				renderFinal();
			}
			catch(java.io.IOException e){}

			m_bDone = true;
		}
	}

	/// Constructs hdrcRenderControl with the UI colors yellow, white and black
	/// and the UI font Dialog 10pt, then initializes it without any contexts.
	public hdrcRenderControl()
	{
        super();

		m_UIColor = new Color(0xff,0xff, 0);
		m_UIColor2 = new Color(0xFF, 0xFF, 0xFF);
		m_UIColor3 = new Color(0, 0, 0);
		m_font = new Font("Dialog", Font.PLAIN, 10);
		// Fires actionPerformed about every millisecond on the event thread, so a waiting frame is
		// painted at once instead of waiting for a queued repaint.
		new Timer(1, this).start();
		
		try
		{
			init(null, null, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////
	// release all the outstanding resources in the render queue
	// clear this out
	// just to call repaint again
	public void releaseSessionResources() throws IOException
	{
		try {
			stopThreads();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Threads are stopped before the queue's resources are released. repaint only schedules a
		// paint, which runs after m_pImage is cleared below and so fills black.
		if(m_queue != null)
			m_queue.releaseSessionResources();
		removeComponentListener(m_componentListener);		
		repaint();
		m_compositeRP = null;
		m_pImage = null;
		setTool(null);
		m_componentListener = null;
		m_curListener = null;
		m_eventListeners = null;
		m_zooming = null;
	}

	// see the init explained in the hdrcRenderQueue API
	public boolean init(hdrcServerContext serverContext, hdrcVolumeDataContext vdc, hdrcOctreeContext octree) throws IOException
	{	
		// reset these 
		try {
			// The zoom thread and queue threads must stop before the queue they drive is replaced.
			stopThreads();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_compositeRP = new RENDER_PARAMS();
		m_curListener = null;
		m_paintRP = new RENDER_PARAMS();
		
		// create a new queue
		if(m_queue != null)
			m_queue.releaseSessionResources();
		m_queue = new hdrcRenderQueue(false); 
		// The queue is recreated, so settings made through this control are reapplied from the
		// cached members to survive re-init.
		m_queue.setCompressionType(m_compressionType, m_compressionQuality);
		m_queue.setFinalCompressionType(m_compressionTypeFinal, m_compressionQualityFinal);
		m_queue.setUseAdaptiveJPEGCompression(m_bUseAdaptiveJPEGCompression);
		m_queue.setAdaptiveJPEGCompressionParam(m_adaptiveJPEGParams);
		m_queue.setMaximumFrameRate(m_maxFPS);
		m_queue.setDontRenderWhileDisplaying(m_bDontRenderWhileDisplaying);
		m_queue.setViewMode(m_viewMode);
		// Event listeners are dropped on every init, while draw listeners are kept.
		m_eventListeners = new Vector<hdrcRCEventListener>();
		
		// initialize a zoom thread 
		m_zooming = new ZoomThread();
		
		setFocusable(true);
		
		if(m_drawListeners == null)
			m_drawListeners = new Vector<hdrcDrawListener>();

		// The listener of an earlier init (the constructor's, at least) is replaced, not doubled.
		removeComponentListener(m_componentListener);
	    m_componentListener = new ComponentAdapter() {
	    	public void componentResized(ComponentEvent e) {
	    		// After the first resize, setRenderImageSize trusts m_width/m_height instead of
	    		// reading the component.
	    		m_bImageSizeValid = true;
	    		updateImageSize(true);
	    	}
	    };
		addComponentListener(m_componentListener);
		
		m_queue.setFrameListener(this);
		
		try
		{
			if(m_queue.init(serverContext, vdc, octree))
			{
				// A control shown before init renders at its own size, not the server's default.
				updateImageSize(false);
				return true;
			}
		}
		catch (RuntimeException e)
		{
			// The size is refreshed without rescaling the zoom, then the failure is passed on.
			updateImageSize(false);
			throw e;
		}
		return false;
	}
	
	public hdrcRenderEngineContext getRenderEngineContext()
	{
		if(m_queue != null)
			return m_queue.getRenderEngineContext();
		return null;
	}
	
	public hdrcVolumeDataContext getVolumeDataContext()
	{
		// Unlike getRenderEngineContext, this requires init to have set m_queue; it returns null
		// when no engine context exists.
		hdrcRenderEngineContext rec = m_queue.getRenderEngineContext();
		
		if(rec == null)
			return null;
		
		return rec.getVolumeDataContext();
	}
	
	public hdrcOctreeContext getOctreeContext()
	{
		hdrcRenderEngineContext rec = m_queue.getRenderEngineContext();
		
		if(rec == null)
			return null;
		
		return rec.getOctreeContext();
	}

	public hdrcServerContext getServerContext()
	{
		hdrcRenderEngineContext rec = m_queue.getRenderEngineContext();
		
		if(rec == null)
			return null;
		
		return rec.getServerContext();
	}
	
	public void zoomIn()
	{
		zoomIn(false);
	}
	
	public hdrcRenderQueue getQueue()
	{
		return m_queue;
	}
	
	private void stopZoomThread()
	{
		if(m_zooming == null) return;

		// Pushing progress to 1.0 ends the run loop at its next check; join then waits out the
		// current sleep and the final render.
		m_zooming.m_progress = 1.0;

		try {
			m_zooming.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void zoomIn(boolean bSmooth)
	{
		try
		{
			float fNextZoom = -1;
			
			RENDER_PARAMS rp = m_queue.getRenderParams(false); // don't want a dummy
			
			if(rp == null)
				return;
				
			// Picks the first level strictly above the current zoom. For example, 1.2 goes to 1.5
			// and 1.5 goes to 2.0; at 16 or above none is found and nothing changes.
			for(int iZoomLevel=0;iZoomLevel< ZOOM_LEVELS.length;iZoomLevel++)
			{
				if(rp.Zoom < ZOOM_LEVELS[iZoomLevel])
				{
					fNextZoom = ZOOM_LEVELS[iZoomLevel];
					break;				
				}
			}
	
			if(bSmooth)
			{
				float fNextDest = -1;
				
				for(int iZoomLevel=0;iZoomLevel< ZOOM_LEVELS.length;iZoomLevel++)
				{
					// While a smooth zoom runs, repeated calls move the destination one level
					// beyond the current destination, so fast clicks accelerate. For example,
					// running toward 2.0 at zoom 1.7, another call retargets to 4.0 and restarts
					// the interpolation from 1.7.
					if(m_zooming.m_destZoom < ZOOM_LEVELS[iZoomLevel])
					{
						fNextDest = ZOOM_LEVELS[iZoomLevel];
						break;
					}
				}
				
				// A new thread is started only when the previous one has finished, because a
				// Thread object cannot be started twice.
				if(m_zooming.m_bDone)
				{
					if(fNextZoom > 0)
					{
						stopZoomThread();
						m_zooming = new ZoomThread();
						m_zooming.m_bDone = false;
						m_zooming.m_destZoom = fNextZoom;
						m_zooming.m_progress = 0.0;
						m_zooming.m_startZoom = rp.Zoom;
						m_zooming.start();
					}
				}
				else if(fNextDest > 0)
				{
					// this means it is not done but would like to speed it up
					if(fNextDest > rp.Zoom)
						m_zooming.m_destZoom = fNextDest;
					else
						m_zooming.m_destZoom = fNextZoom;
					m_zooming.m_progress = 0.0;
					m_zooming.m_startZoom = rp.Zoom;
				}
			}
			else if(fNextZoom > 0)
			{
				rp.Zoom = fNextZoom;
				rp.Mask = hdrcDefines.RPM_ZOOM;
				setRenderParams(rp);			
				setRenderParams(rp);			
			}
		}
		catch (java.io.IOException e) {}
	}
	
	public void zoomOut()
	{
		zoomOut(false);
	}
	
	public void zoomOut(boolean bSmooth)
	{
		try 
		{
			float fNextZoom = -1;
			
			RENDER_PARAMS rp = m_queue.getRenderParams(false);	// don't want a dummy
			
			if(rp == null)
				return;

			// Picks the largest level strictly below the current zoom. For example, 1.2 goes to
			// 1.0; at 0.25 or below none is found and nothing changes.
			for(int iZoomLevel=ZOOM_LEVELS.length-1;iZoomLevel>= 0;iZoomLevel--)
			{
				if(rp.Zoom > ZOOM_LEVELS[iZoomLevel])
				{
					fNextZoom = ZOOM_LEVELS[iZoomLevel];
					break;				
				}
			}

			if(bSmooth)
			{
				float fNextDest = -1;
				
				for(int iZoomLevel=ZOOM_LEVELS.length-1;iZoomLevel>= 0;iZoomLevel--)
				{
					// Mirrors zoomIn: a running zoom-out is retargeted one level below its current
					// destination.
					if(m_zooming.m_destZoom > ZOOM_LEVELS[iZoomLevel])
					{
						fNextDest = ZOOM_LEVELS[iZoomLevel];
						break;
					}
				}
				
				if(m_zooming.m_bDone)
				{
					if(fNextZoom > 0)
					{
						stopZoomThread();
						m_zooming = new ZoomThread();
						m_zooming.m_bDone = false;
						m_zooming.m_destZoom = fNextZoom;
						m_zooming.m_progress = 0.0;
						m_zooming.m_startZoom = rp.Zoom;
						m_zooming.start();
					}
				}
				else if(fNextDest > 0)
				{
					// this means it is not done but would like to speed it up
					if(fNextDest < rp.Zoom)
						m_zooming.m_destZoom = fNextDest;
					else
						m_zooming.m_destZoom = fNextZoom;
					m_zooming.m_progress = 0.0;
					m_zooming.m_startZoom = rp.Zoom;
				}
			}
			else if(fNextZoom > 0)
			{
				rp.Zoom = fNextZoom;
				rp.Mask = hdrcDefines.RPM_ZOOM;
				setRenderParams(rp);			
				setRenderParams(rp);			
			}
		}
		catch (java.io.IOException e) {}
	}
	
	protected void setRenderImageSize(RENDER_PARAMS rp)
	{
		if(rp == null)
			return;

		// Size is filled in only when the caller set the image-size bit. Each side is rounded up
		// to a multiple of 16 and kept at least 48; for example, 301x200 becomes 304x208 and 30x30
		// becomes 48x48.
		if((rp.Mask & hdrcDefines.RPM_RENDER_IMAGE_SIZE)>0)
		{
			// The component size is read only until a resize has marked m_width/m_height valid;
			// after that the cached values are used.
			if(!m_bImageSizeValid)
			{
				m_width = getWidth();
				m_height = getHeight();
				m_bImageSizeValid = true;
			}
			
			int cx = m_width;
			if((cx % 16) > 0)
				cx += (16-(cx%16));
			
			if(cx < 48)
				cx = 48;
			
			int cy = m_height;
			if((cy % 16) > 0)
				cy += (16-(cy%16));
			
			if(cy < 48)
				cy = 48;
			
			rp.RenderImageSize.cx = cx;
			rp.RenderImageSize.cy = cy;
		}
	}
	
	/** Sets the render params and notifies the event listeners.
	 *  @param RenderParams The desired render parameters 
	 * @see hdrcRenderQueue*/
	public int setRenderParams(RENDER_PARAMS RenderParams) throws IOException
	{
		return setRenderParams(RenderParams, true);
	}

	public int setRenderParams(RENDER_PARAMS rp, boolean fire) throws IOException
	{
		return setRenderParams(rp, null, fire);
	}

	/** Sets the render params and additionally the polygon parameters and
	 * notifies the event listeners.
	 *  @param rp The desired render parameters 
	 *  @param pp The desired polygon parameters
	 * @see hdrcRenderQueue
	 */
	public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp) throws IOException
	{
		return setRenderParams(rp, pp, true);
	}

	public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp, boolean fire) throws IOException
	{		
		setRenderImageSize(rp);
		int nRet = 1;
		// A hidden control does not send to the queue; it only updates the queue's local members
		// and returns 1. Listeners are still notified either way.
		if(isVisible())
			nRet = m_queue.setRenderParams(rp, pp);
		else if(rp != null)
			updateRenderParamMembers(rp);
			
		if(fire)
			fireRenderParamsChanged(rp);
		return nRet;
	}
	
	public void waitForParamsToBeSet()
	{
		m_queue.waitForParamsToBeSet();
	}
	
	public int setCurvedMPRPath(int nAxisDirection,MATRIX44D []vPath,int nPathLength) throws IOException
	{
		return m_queue.setCurvedMPRPath(nAxisDirection, vPath, nPathLength);
	}

	public  hdrcVolumeDataContext getCurvedReformat(int nAxisDirection, int nWidth,
			int nHeight, int nSliceStart, int nSliceEnd, float fSliceThickness, 
			MATRIX44D [][]vPath, int nPathLength) throws IOException
	{
		return m_queue.getCurvedReformat(nAxisDirection, nWidth, nHeight, nSliceStart, nSliceEnd, fSliceThickness, vPath, nPathLength);
	}

	public int setViewMode(int nViewMode) throws IOException
	{
		m_queue.setViewMode(nViewMode);
		m_viewMode = nViewMode;
		return 0;
	}
	
	public int getViewMode()
	{
		RENDER_PARAMS rp = getRenderParamsCached();
		// Returns 0 only when flag 0x100 is both in FlagsMask and set in Flags; every other case
		// returns 1.
		if((rp.FlagsMask & 0x100) != 0)
		{
			if((rp.Flags & 0x100) != 0)
				return 0;
			else
				return 1;
		}
		
		return 1;
	}
	
	/**
	 * If true, this control is in the process of drawing
	 * */
	public boolean isRendering()
	{
		return m_queue.isRendering();
	}
	
	/**
	 * If true, the final frame has been requested and has not been shown
	 * */
	public boolean isFinalShown()
	{
		return m_queue.isFinalShown();
	}
	
	public void adjustZoomForEntireVolume()
	{
		try
		{
			hdrcRenderEngineContext rec = getRenderEngineContext();
			
			if(rec == null) return;
	
			hdrcVolumeDataContext vdc = rec.getVolumeDataContext();
			
			if(vdc == null) return;
	
			VOLUME_DATA_PARAMS vdp = vdc.getVolumeDataParams();
			
			// The largest extent is max(x, y, z times spacing.z) plus 5 percent margin. For
			// example, 512x512x200 with z spacing 2.0 gives 537.6, and a 600x800 panel gives zoom
			// 600/537.6, about 1.12.
			float largestDim = Math.max(vdp.Dimension.x, 0f);
			largestDim = Math.max(vdp.Dimension.y, largestDim);
			largestDim = (float) (Math.max((float) (vdp.Spacing.z*(float)vdp.Dimension.z), largestDim)*1.05);
			
			m_width = getWidth();
			m_height = getHeight();
			
			float minDim = Math.min(m_width, m_height);
			
			RENDER_PARAMS rp = new RENDER_PARAMS();
			rp.Mask = hdrcDefines.RPM_ZOOM;
			rp.FlagsMask = 0;
			rp.Zoom = minDim / largestDim;
			setRenderParams(rp);
		}
		catch(java.io.IOException e){}
	}

	public void update(Graphics g)
	{
		paint(g);
	}
	protected boolean m_bWaitingOnPaint = false;
	int debugnum = 0;
	public void paintComponent(Graphics g)
	{	
		RENDER_PARAMS rp;

		int imageWidth = 10, imageHeight = 10;
        rp = m_queue.getRenderParamsCached();
        if((rp.Mask & hdrcDefines.RPM_RENDER_IMAGE_SIZE) != 0)
        {
        	imageWidth = rp.RenderImageSize.cx;
        	imageHeight = rp.RenderImageSize.cy;
        }
        
		if(imageInvalid())
		{
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		else 
		{
			// The padded size is used only for the FPS label; the image's own size is used when no
			// size bit is set or a side is 0.
			if(((rp.Mask & hdrcDefines.RPM_RENDER_IMAGE_SIZE) == 0) || imageWidth == 0 || imageHeight == 0)
        	{
        		imageWidth = m_pImage.getWidth(this);
				imageHeight = m_pImage.getHeight(this);
        	}
			paintImage(g);
		}

		if(m_bShowFPSFlag)
		{
			String message;
			DecimalFormat formatter = new DecimalFormat("####.##");
			g.setColor(m_UIColor);

			message = "FPS: " + formatter.format(m_lastFPS);

			if((rp.Mask & hdrcDefines.RPM_RENDER_IMAGE_SIZE) != 0)
				message += "(" + imageWidth + "x" + imageHeight + ")";
			g.setFont(m_font);
			g.drawString(message, 10, getHeight()-5);
		}

		if(m_bShowCube && ((rp.Mask & hdrcDefines.RPM_RENDER_IMAGE_SIZE) != 0))
		{
			// The cube side is 15% of the mean of width and height, clamped to 60 to 100. For
			// example, 800x600 gives 105, so 100; 300x300 gives 45, so 60.
			int w = Math.min(Math.max(((m_width+m_height)>>1)*15/100, 60),100);
			hdrc3DHelpers.drawOrientationCube(g,m_UIColor3,m_UIColor2,m_width-w,m_height-w,w,w,rp);
		}

		if(m_drawListeners != null)
		{
			for(hdrcDrawListener dl : m_drawListeners)
				dl.postDraw(new hdrcDrawEvent(this, g, m_bLastRenderFinal, m_paintRP));
        }

		if(m_bSelected)
		{
			g.setColor(m_UIColor);
			g.drawRect(0,0,getWidth()-1,getHeight()-1);
			g.drawRect(1,1,getWidth()-2,getHeight()-2);
		}
		// Clears the flag that convertedFrameIncoming and the timer wait on.
		m_bWaitingOnPaint = false;
	}

	/// used by the paint method to draw the buffer, override if you wish 
    /// the image to be drawn differently. Draws the image at the top left when
    /// it matches the padded size, otherwise centered on a black background
	protected void paintImage(Graphics g)
	{
		int cx = getWidth();
		int cy = getHeight();
		
        int imageWidth = getImageWidth(cx);
        int imageHeight = getImageHeight(cy);

        int curWidth = m_pImage.getWidth(this);
		int curHeight = m_pImage.getHeight(this);

		if(curWidth == imageWidth && curHeight == imageHeight)
			g.drawImage(m_pImage, 0, 0, this);
		else
		{
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Offsets are measured against the 16-rounded size, not the panel. For example, a
			// 300-wide panel pads to 304, so a 256-wide image is placed at x = 24.
			g.drawImage(m_pImage, (imageWidth-curWidth) >> 1, (imageHeight-curHeight) >> 1, this);
		}
	}
	
    protected boolean imageInvalid()
    {
    	return m_pImage == null;
    }

    protected double m_lastFPS = 0.0;
    public double getLastFPS()
    {
    	return m_lastFPS;
    }

	/// used to determine if the interactive FPS should be shown on the buffer 
    protected boolean m_bShowFPSFlag = true;
	/// used to determine if the orientation cube should be shown on the buffer 
    protected boolean m_bShowCube = false;
    /// used to set if a highlight box should be drawn when one is selected
    protected boolean m_bSelected = false;
    /// used to set if you want to adjust on resize to keep the scale the same
    protected boolean m_bAutoAdjustZoom = false;
    /// used tell if we should show blended mosaic during interactive rendering
    private boolean m_bBlendInInteractive = false;
    /// used tell if we should show blended mosaic during final rendering
    private boolean m_bBlendInFinal = false;
    private boolean m_bBlendedChangeViewMode = false;
    private int m_modeBlended;
    private int m_modeNotBlended;
    
	/// corresponds to the compression type used for interactive frames, see
	/// hdrcConstants
    private int m_compressionType = 0;
	/// the JPEG compression quality 0-100, see hdrcConstants
    private int m_compressionQuality = 60;
	/// corresponds to the compression type used for the final frames, see
	/// hdrcConstants
    private int m_compressionTypeFinal = 0;
 	/// the JPEG compression quality 0-100, see hdrcConstants
    private int m_compressionQualityFinal = 60;
    /// for adapative JPEG params, a class maintain internally
    private boolean m_bUseAdaptiveJPEGCompression = false;
    private ADAPTIVEJPEGPARAMS m_adaptiveJPEGParams;
    /// the maximum frame rate goal 
    private int m_maxFPS = 1000;
    private boolean m_bDontRenderWhileDisplaying = false;

    /// holds if autonavigating is occurring
    protected boolean m_bAutonavigating = false;

    ///sets if the camera is perspective or orthographic
    protected int m_viewMode = 0;
    
    /// whether the mImageSize is valid
    private boolean m_bImageSizeValid = false;
    /// the length of the screen's width
    protected int m_width = 300;
    /// the length of the screen's height
    protected int m_height = 300;

    protected boolean m_bLastRenderFinal = false;

	/// The "convertedFrameIncoming" is a call-back function which waits until
	/// the previous frame has been painted before the next one is taken.
	public int convertedFrameIncoming() 
	{
		// Without a top-level window nothing will ever paint, so the wait is skipped instead of
		// blocking forever.
		if(getTopLevelAncestor() == null)
			m_bWaitingOnPaint = false;
		// Blocks the caller in 1 ms sleeps until paintComponent clears m_bWaitingOnPaint, so at
		// most one undisplayed frame is held.
		while(m_bWaitingOnPaint)
		{
			try
			{
				Thread.sleep(1);
			}
			catch(Exception e){}
		}
        return 0;
	}
	
    /// The "convertedFrameReady" is a call-back function which is invoked when a frame 
    /// is ready to paint. Mosaic frames get the composite render blended in
    /// when blending is enabled for the frame's kind.
    /// @param pimage The image to show in the buffer, must be able to pass into
    ///        PaintImage 
    /// @param rp The parameters used to render the image
	public void convertedFrameReady(Image pimage, RENDER_PARAMS rp)
	{
    	m_bLastRenderFinal = m_queue.isConvertedFrameFinal();
    	
    	// Blending applies only to render types 128 and 256, and only when it is enabled for the
    	// frame's kind (final or interactive).
    	if((m_bLastRenderFinal && m_bBlendInFinal) || (!m_bLastRenderFinal && m_bBlendInInteractive))
	    	if(rp != null && (rp.RenderType == hdrcDefines.RT_PARALLEL || rp.RenderType == hdrcDefines.RT_PERSPECTIVE))
			{
            	doBlendedPaint(pimage, rp);
			}
		updateFPS();
		m_pImage = pimage;
		// m_paintRP accumulates the params of every shown or discarded frame, and draw listeners
		// receive it.
		m_paintRP.combineWith(rp);
		// Set only after m_pImage is stored; the 1 ms timer then paints it right away, and
		// painting clears the flag to release convertedFrameIncoming.
		m_bWaitingOnPaint = true;
		fireFrameRendered(rp);
	}
	
	protected void doBlendedPaint(Image pimage, RENDER_PARAMS rp)
	{
		try
		{
			hdrcRenderEngineContext rec = m_queue.getRenderEngineContext();
			RENDER_PARAMS normalRP = rp;
			// The blend is rendered directly on the engine context with the composite fields
			// layered over a clone of the frame's params. The frame's own params are then restored
			// with the composite mask, so exactly the fields the composite changed are reset.
			RENDER_PARAMS blendRP = normalRP.ourClone();
			blendRP.combineWith(m_compositeRP);
			blendRP.Mask = m_compositeRP.Mask;
			rec.setRenderParams(blendRP);
			if(m_bBlendedChangeViewMode)
				rec.setViewMode(m_modeBlended);
			VOLVISIMAGE vi = new VOLVISIMAGE();
			VOLVISIMAGE viRet = new VOLVISIMAGE();
			vi.Stage = hdrcDefines.RENDER_STAGE_PROGR0;
			// Stage 1 is passed in vi; the result arrives in viRet, whose Data is null when
			// nothing was rendered.
			rec.render(vi, viRet);
			if(m_bBlendedChangeViewMode)
				rec.setViewMode(m_modeNotBlended);
			RENDER_PARAMS rpSet = normalRP.ourClone();
			rpSet.Mask = m_compositeRP.Mask;
			rec.setRenderParams(rpSet);
			if(viRet.Data != null)
			{
				BufferedImage bImage     = null;
				// A size no image can have leaves the frame without the blend.
				do {
					try
					{
						bImage = new BufferedImage(normalRP.RenderImageSize.cx,normalRP.RenderImageSize.cy,BufferedImage.TYPE_3BYTE_BGR);
					}
					catch(Exception e){ return; }
				} while(bImage == null);

				DataBufferByte dbb = (DataBufferByte)bImage.getRaster().getDataBuffer();
				byte [] bytes = dbb.getData();
				byte [] bytesIn = viRet.Data;
				// Copies only when the rendered buffer holds at least width*height*3 BGR bytes.
				// The overlay is drawn at 50% alpha into pimage itself, before it is stored for
				// painting.
				if(bytes.length <= bytesIn.length)
				{
					System.arraycopy(bytesIn, 0, bytes, 0, bytes.length);
					rec.setRenderParams(normalRP);
			 		Graphics2D g2d = (Graphics2D)pimage.getGraphics();
			 		   
			 		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			 		g2d.drawImage(bImage, 0, 0, null);
				}
			}
		}
		catch(java.io.IOException e){}
	}
	
	/// the discardedFrame is a call-back function to indicate a frame was
	/// discarded because a newer frame was rendered.
	public void discardedFrame(RENDER_PARAMS rp)
	{
		// Discarded frames still merge their params, so m_paintRP stays current even when their
		// image is never shown.
		m_paintRP.combineWith(rp);
		repaint();
		fireFrameDiscarded(rp);
	}

	/**
	 * Sets a composite state used to render over top of the main image. This 
	 * is usually used to show one of the mosaic modes of the volume  over top
	 * of the one shown, similar to a window shade.
	 * @param rp The render paramaters requested for the final blended render
	 *        and the interative blended render too 
	 * @param bBlendInFinal If true, and the final render is a mosaic type, 
	 *        blend it in
	 */
	public void setBlendedComposite(RENDER_PARAMS rp, boolean bBlendInFinal, boolean bBlendInInteractive)
	{
		// null becomes empty params, so doBlendedPaint always has a composite to combine.
		if(rp == null)
			rp = new RENDER_PARAMS();
		m_compositeRP = rp;
		m_bBlendInInteractive = bBlendInInteractive;
		m_bBlendInFinal = bBlendInFinal;
	}
	
	public void setBlendedViewMode(boolean bBlendViewMode, int modeBlended, int modeNotBlended)
	{
		m_bBlendedChangeViewMode = bBlendViewMode;
		m_modeBlended = modeBlended;
		m_modeNotBlended = modeNotBlended;
	}

	/// returns the current render parameters held by the hdrcRenderControl
	public RENDER_PARAMS getRenderParams(boolean bNoDummy) throws IOException
	{
		RENDER_PARAMS rp = null;
		if(m_queue != null)
			rp = m_queue.getRenderParams(bNoDummy);
		// Falls back to the cached params when there is no queue or it returns null, so the result
		// can still be null.
		if(rp == null)
			return getRenderParamsCached();
		return rp;
	}
	/// returns the current render parameters held by the hdrcRenderControl
	public RENDER_PARAMS getRenderParams() throws IOException
	{
		return getRenderParams(true);
	}
	
	/// returns the current render parameters held by the hdrcRenderControl
	public RENDER_PARAMS getRenderParamsCached()
	{
		if(m_queue != null)
			return m_queue.getRenderParamsCached();
		return null;
	}
	
	public RENDER_RANGE_PARAMS [] getTransferFunctionCached(int domain)
	{
		if(m_queue != null)
			return m_queue.getTransferFunctionCached(domain);
		return null;
	}

	public RENDER_RANGE_PARAMS [] getTransferFunction(int domain) throws IOException
	{
		if(m_queue != null)
			return m_queue.getTransferFunction(domain);
		return null;
	}
	
	public int setTransferFunction(int domain, RENDER_RANGE_PARAMS [] rangeArr) throws IOException
	{
		if(m_queue != null)
			return m_queue.setTransferFunction(domain, rangeArr);
		return hdrcDefines.E_UNEXPECTED;
	}
	
	/**
	 * Gets the modified transfer function domains from the queue and resets them.
	 * */
	public int getAndResetModifiedTFs()
	{
		return m_queue.getAndResetModifiedTFs();
	}

	public void stopThreads() throws InterruptedException
	{
		stopZoomThread();
		m_zooming = null;

		if(m_queue != null)
			m_queue.stopThreads();
	}

	protected int updateRenderParamMembers(RENDER_PARAMS rp)
	{
		return m_queue.updateRenderParamMembers(rp);
	}

	public void setAxial() throws IOException
	{
		setOrientation(1,0,0,0,1,0,0,0,1);
	}

	public void setAntiAxial() throws IOException
	{
		setOrientation(-1,0,0,0,1,0,0,0,-1);
	}

	public void setCoronal() throws IOException
	{
		setOrientation(1,0,0,0,0,-1,0,1,0);
	}

	public void setAntiCoronal() throws IOException
	{
		setOrientation(-1,0,0,0,0,-1,0,-1,0);
	}

	public void setSagittal() throws IOException
	{
		setOrientation(0,-1,0,0,0,-1,1,0,0);
	}

	public void setAntiSagittal() throws IOException
	{
		setOrientation(0,1,0,0,0,-1,-1,0,0);
	}

	public void setTool(hdrcTool cbt)
	{
		if(m_tool != null)
		{
			// Detaches the previous tool from mouse, motion and wheel events before it is
			// replaced.
			removeMouseListener(m_tool);
			removeMouseMotionListener(m_tool);
			removeMouseWheelListener(m_tool);
		}
		m_tool = cbt;
		if(m_tool != null)
		{
			// Attaches the new tool once: a tool attaches itself when made, and one set again
			// after another replaced it was detached above.
			removeMouseListener(m_tool);
			removeMouseMotionListener(m_tool);
			removeMouseWheelListener(m_tool);
			addMouseListener(m_tool);
			addMouseMotionListener(m_tool);
			addMouseWheelListener(m_tool);
		}
	}
	
	public void setOrientation(double m11, double m21, double m31, double m12, double m22, double m32, double m13, double m23, double m33) throws IOException
	{
		RENDER_PARAMS rp;

		// The cached params are edited in place. Arguments come column by column: m11, m21, m31
		// form the first column of the 3x3 rotation.
		rp = m_queue.getRenderParamsCached();
		if(rp == null) return;
		rp.FlagsMask = 0;
		rp.Mask = hdrcDefines.RPM_TRANSFORM;
		MATRIX44D trans = rp.Transform;

		trans.m11 = m11; trans.m21 = m21;  trans.m31 = m31;
		trans.m12 = m12; trans.m22 = m22;  trans.m32 = m32;
		trans.m13 = m13; trans.m23 = m23;  trans.m33 = m33;

		rp.Transform = trans;
		setRenderParams(rp);
	}
	
	public void setMaximumFrameRate(int maxFPS)
	{
		m_maxFPS = maxFPS;
		m_queue.setMaximumFrameRate(maxFPS);
	}
	
	public int getMaximumFrameRate() { return m_queue.getMaximumFrameRate(); }
	public void addDrawListener(hdrcDrawListener hdli)
	{
		// Duplicate draw listeners are ignored.
		if(!m_drawListeners.contains(hdli))
			m_drawListeners.add(hdli);
	}
	public void removeDrawListener(hdrcDrawListener hdli)
	{
		m_drawListeners.remove(hdli);
	}
	public void clearDrawListeners()
	{
		m_drawListeners.clear();
	}
	public void addEventListener(hdrcRCEventListener hdreli)
	{
		// Listeners added while no list exists, before init or after releaseSessionResources, are
		// dropped.
		if(m_eventListeners != null)
			m_eventListeners.add(hdreli);
	}
	public void removeEventListener(hdrcRCEventListener hdreli)
	{
		// Also forgets the listener if it is the current one.
		if(m_curListener == hdreli)
			m_curListener = null;
		if(m_eventListeners != null)
			m_eventListeners.remove(hdreli);
	}

	protected void fireRenderParamsChanged(RENDER_PARAMS rp)
	{
		if(m_eventListeners != null)
		for(int x=0;x<m_eventListeners.size();x++)
		{
			hdrcRCEventListener hdreli = m_eventListeners.get(x);
			hdreli.renderParamsChanged(this, rp);
		}
	}
	
	protected void firePolygonParamsChanged(POLYGON_PARAMS pp)
	{
		for(int x=0;x<m_eventListeners.size();x++)
		{
			hdrcRCEventListener hdreli = m_eventListeners.get(x);
			hdreli.polygonParamsChanged(this, pp);
		}
	}
	
	private void fireFinalRenderRequested()
	{
		for(int x=0;x<m_eventListeners.size();x++)
		{
			hdrcRCEventListener hdreli = m_eventListeners.get(x);
			hdreli.finalRenderRequested(this);
		}
	}
	
	protected void fireFrameRendered(RENDER_PARAMS rp)
	{
		if(m_eventListeners != null)
		for(int x=0;x<m_eventListeners.size();x++)
		{
			hdrcRCEventListener hdreli = m_eventListeners.get(x);
			hdreli.frameRendered(this,rp);
		}
	}
	
	protected void fireFrameDiscarded(RENDER_PARAMS rp)
	{
		for(int x=0;x<m_eventListeners.size();x++)
		{
			hdrcRCEventListener hdreli = m_eventListeners.get(x);
			hdreli.frameDiscarded(this,rp);
		}
	}

	public boolean rawFrameReady(VOLVISIMAGE vi, RENDER_PARAMS rp,
			boolean weakFrame)
	{
		// Frames without pixel data are rejected.
		if(vi.Data == null)
		return false;
		
		return true;
	}

	public int setAutonavigating(boolean bOn, double fSpeed)
	{
		m_bAutonavigating = bOn;
		return m_queue.setAutonavigating(bOn, fSpeed);
	}

	public int setCompressionType(int type, int quality)
	{
		m_compressionType = type;
		m_compressionQuality = quality;
		return m_queue.setCompressionType(type, quality);
	}

	public int setFinalCompressionType(int type, int quality)
	{
		m_compressionTypeFinal = type;
		m_compressionQualityFinal = quality;
		return m_queue.setFinalCompressionType(type, quality);
	}
	
	public void setUseAdaptiveJPEGCompression(boolean bUse) throws IOException
	{
		m_bUseAdaptiveJPEGCompression = bUse;
		m_queue.setUseAdaptiveJPEGCompression(bUse);
	}
	
	public void setAdaptiveJPEGCompressionParam(ADAPTIVEJPEGPARAMS ajp) throws IOException
	{
		m_adaptiveJPEGParams = ajp;
		m_queue.setAdaptiveJPEGCompressionParam(ajp);
	}
	
	public int render() throws IOException
	{
		return m_queue.render();
	}
	
	public void applyTransformToQueue(MATRIX44D mt)
	{
		m_queue.applyTransformToQueue(mt);
	}
	
	public void setDontRenderWhileDisplaying(boolean dontRender)
	{
		m_bDontRenderWhileDisplaying = dontRender;
		m_queue.setDontRenderWhileDisplaying(dontRender);
	}
	
	public int renderFinal() throws IOException
	{
		return renderFinal(true);
	}
	
	public int renderFinal(boolean bForce, int timeout) throws IOException
	{
		// This overload always asks the queue to set render progress.
		return renderFinal(bForce,true,timeout);
	}
	
	public int renderFinal(boolean bForce) throws IOException
	{
		return renderFinal(bForce, false, 0);
	}

	public int renderFinal(boolean bForce, boolean bSetRenderProgress, int timeout) throws IOException
	{
		int nRet = m_queue.renderFinal(bSetRenderProgress, timeout);
		
		// Listeners hear of the final render only when bForce is set; the queue is asked either
		// way.
		if(bForce && m_eventListeners != null)
			fireFinalRenderRequested();
		
		return nRet;
	}

    /// recomputes the frame rate once every AVERAGE_COUNT frames
    protected void updateFPS()
    {
    	if(m_rendercount == 0)
    	{
    		long tempTime = JNICalls.getTimeLong();
       		// 30000 is 30 frames times 1000, giving frames per second when the elapsed time is in
       		// milliseconds; for example, 30 frames over 1500 gives 20. The first value is measured
       		// from construction.
       		m_lastFPS = 30000.0/(tempTime-m_rendercountstart);
       		m_rendercount = AVERAGE_COUNT;
       		m_rendercountstart = tempTime;
    	}
    	
    	// The countdown starts at 0, so the first frame only starts the measurement window.
    	m_rendercount--;
    }
	public void setShowFPSFlag(boolean bVal)
	{
		m_bShowFPSFlag = bVal;
	}
	public void setShowOrientationCube(boolean bVal)
	{
		m_bShowCube = bVal;
	}
	public void setAutoAdjustZoom(boolean bVal)
	{
		m_bAutoAdjustZoom = bVal;
	}
	
	private long m_rendercount = 0, m_rendercountstart = System.currentTimeMillis();
	
	public boolean getSelected()
	{
		return m_bSelected;
	}
	
	public void setSelected(boolean bSelected)
	{
		m_bSelected = bSelected;
	}
	
	public void setUIColors(Color color1, Color color2, Color color3)
	{
		m_UIColor = color1;
		// Stored as given: color2 goes to m_UIColor3 and color3 to m_UIColor2.
		m_UIColor2 = color3;
		m_UIColor3 = color2;
	}
	
	public void updateImageSize(boolean bResetZoom)
	{
		int oldWidth = m_width;
		int oldHeight = m_height;
		m_width = getWidth();
		m_height = getHeight();
		
		// A previous size of zero would divide by zero in the diagonal ratio below, so no rescale
		// happens then.
		if(oldWidth == 0 || oldHeight == 0)
			bResetZoom = false;
		
		RENDER_PARAMS rp = getRenderParamsCached();
		// A cached Mask of 0 means nothing is cached yet, so the params are fetched. Otherwise the
		// cache is cloned so the edits below do not change it.
		if(rp.Mask == 0)
		{
            try
            {
                rp = getRenderParams();
            } catch(java.io.IOException e) {
            }
		}
		else
			rp = rp.ourClone();
		
		if(rp == null) return;
		
		rp.FlagsMask = 0;
		// Mask is cleared so only the zoom bit and the size bit set below are applied.
		rp.Mask = 0;
		if(bResetZoom && m_bAutoAdjustZoom)
		{
			rp.Mask |= hdrcDefines.RPM_ZOOM;
			// Zoom scales with the diagonal to keep the scale on screen. For example, going from
			// 400x300 (diagonal 500) to 800x600 (diagonal 1000) turns zoom 1.0 into 2.0, clamped
			// to 0.125 to 700.
			float oldZoomRatio = (float)Math.sqrt(oldWidth*oldWidth+oldHeight*oldHeight);
			
			float newZoomRatio = (float)Math.sqrt(m_width*m_width+m_height*m_height);
			rp.Zoom *= newZoomRatio/oldZoomRatio;
			rp.Zoom = Math.max(rp.Zoom, hdrcDefines.MIN_RENDER_ZOOM);
			rp.Zoom = Math.min(rp.Zoom, hdrcDefines.MAX_RENDER_ZOOM);
		}
		
		SIZE renderImageSize = rp.RenderImageSize;
		int cx = getImageWidth(m_width);
		int cy = getImageHeight(m_height);
		// Params are sent and a final render is requested only when the 16-rounded size actually
		// changes.
		if(renderImageSize.cx != cx || renderImageSize.cy != cy)
		{
			SIZE newSize = new SIZE();
			newSize.cx = Math.max(16,cx);
			newSize.cy = Math.max(16,cy);
			rp.Mask |= hdrcDefines.RPM_RENDER_IMAGE_SIZE;
			rp.RenderImageSize = newSize;

			try
			{
				setRenderParams(rp);
				renderFinal();
			}
			catch(Exception e){}
		}
	}
	
    protected int getImageWidth(int cx)
    {
		// Rounds up to a multiple of 16; for example, 301 becomes 304, and 0 and 304 stay
		// unchanged.
		if((cx % 16) > 0)
			cx += (16-(cx%16));
		return cx;
    }

    protected int getImageHeight(int cy)
    {
		if((cy % 16) > 0)
			cy += (16-(cy%16));
		return cy;
    }

	public void actionPerformed(ActionEvent e)
	{
		if(m_bWaitingOnPaint)
			paintImmediately(0,0,getWidth(),getHeight());
	}
}

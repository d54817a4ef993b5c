package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Image;
import java.io.IOException;

/** This is the base class for the various 4D controls. It does the work of creating a set
 *  of internal render queues (each presenting a frame) and managing the changes between these
 *  frames. Sub classes specialize how many engines to use for all the frames. <br> <br>
 *  A user must not use the frame params in this manner:
 *  <pre>
 *     hdrc_renderParams rp = rc.getRenderParams(bFull)
 *     rc.setRenderParams(rp)
 *  </pre> 
 *  If so then there could be a frame index or other internal params that conflict with the
 *  current frame or after setting the frame. The user must instead do this:
 *  <pre>
 *     hdrc_renderParams rp = rc.getRenderParamsCached()
 *     rc.setRenderParams(rp)
 *  </pre>
 *  ("Down stream" methods in sub-classes can then use the "Specific" and <br>
 *  non-specific variants of get and set where appropriate). 
 */
public class hdrc4DRenderControl extends hdrcMultiEngineRenderControl implements hdrcDefines
{
	private static final long serialVersionUID = 720015377590587305L;
	
	/** This is locked on while switching the current frame. This is a cheap mutex, just 
	 * to do struct copies, etc */
	protected Object  m_frameAdvanceMutex;
	/**
	 * Params set while a frame change is pending are merged here. They are applied to the new
	 * frame's queue at the swap.
	 */
	protected RENDER_PARAMS  m_nextFrameAccum;

	/** This contains the frame images, one per render queue. */
	protected Image[]  m_arrImages;
	
	/** This is allocated solely for the purpose of advancing the frame As-Is. This
	 * is to force an update that shows the frame. Otherwise playing will be stopped and the
	 * engine will think it did it's last update.
	 */
	protected RENDER_PARAMS  m_forceAnotherFrame;
	
	/** This is non-null when advancing the frames. */ 
	protected FrameAdvancer  m_advancer;
	
	protected boolean     m_bJustSet = false, m_bRenderedCurrent = false;
	/**
	 * m_frameIdx is the queue shown now and m_nextFrameIdx the target of a pending change.
	 * setFrameIndex sets m_bChangingFrames and doFrameSwap clears it. setFrameIndex then polls
	 * m_bChangedFrames to learn that the swap is done. Both are volatile, as they are written
	 * and read on different threads.
	 */
	protected int   m_frameIdx = 0;
	protected volatile boolean     m_bChangingFrames = false, m_bChangedFrames = false;
	protected int   m_nextFrameIdx = 0;

	/** When playing the frames it will set this to be true. */
	protected boolean  	m_bPlaying = false;
	protected boolean   m_bDontRenderWhileDisplaying = false;
	/**
	 * 100000 is the "no limit" value; setMaximumFrameRate maps it to a frame length of 0.
	 */
	protected int   	m_maxFPS = FPS_NO_CAP;
	protected long  	m_desiredFrameLength = 0;
	protected long  	m_lastFrameTime = 0;
	
	@Override
	public void releaseSessionResources()
			throws IOException
	{
		// The advancer is stopped and waited for before the queues and the mutex it uses go.
		if (m_advancer != null)
		{
			m_advancer.stopAdvancing();
			m_advancer.interrupt();
			try { m_advancer.join(); } catch (InterruptedException x) { x.printStackTrace(); }
		}
		m_advancer = null;
		m_arrImages = null;
		m_forceAnotherFrame = null;
		m_frameAdvanceMutex = null;
		m_nextFrameAccum = null;
		super.releaseSessionResources();
	}

	/** All queues should be initialized and ready to go before calling this.
	 */
	@Override
	public boolean init(	hdrcServerContext sc, 
							hdrcVolumeDataContext[] cxxVolData, 
							hdrcOctreeContext[] cxxOctrees) throws IOException
	{
		// The base init builds m_renderQueues, so the image array can only be sized after it.
		if (!super.init(sc, cxxVolData, cxxOctrees))
			return false;

		m_frameAdvanceMutex = new Object();
		m_nextFrameAccum = new RENDER_PARAMS();
		m_forceAnotherFrame = new RENDER_PARAMS();

		m_arrImages = new Image[m_renderQueues.size()];

		// The stored flag is reapplied so the newly created queues receive it.
		setDontRenderWhileDisplaying(m_bDontRenderWhileDisplaying);
		updateImageSize(false);

		return true;
	}
	
	/** This will apply the frame we are looking at and do the magic where the engines in the 
	 * streaming queue may be swapping frames. "Base" means this was called from the base class
	 * FrameReceiver.
	 * 
	 * @param nQueueIndex	This is the queue this came from. Look for {@link #m_renderQueues}.
	 */
	@Override
	protected void myFrameReceived(int nQueueIndex, Image image, RENDER_PARAMS rpfinal)
	{
		// The array is null before init and after releaseSessionResources, so frames arriving then
		// are dropped.
		if (m_arrImages == null)
			return;
		
		////////////////////////////////////////////////////////////////////////////////////////
		// first, in any case, add this frame to off-screen images so if we change frames, they
		// will be here and we can show them.
		////////////////////////////////////////////////////////////////////////////////////////
		
		m_arrImages[nQueueIndex] = image;

		updateFPS();

		//////////////////////////////////////////////////////////////////////////////
		// apply the current frame's params to our saved off "paint" params. This all
		// happens whether it was current or not
		//////////////////////////////////////////////////////////////////////////////
		
		m_paintRP.combineWith(rpfinal);

		//////////////////////////////////////////////////////////////////////////////
		// now see if we should throttle down the frames.
		//////////////////////////////////////////////////////////////////////////////
		if (m_desiredFrameLength > 0)
		{
			// The throttle sleeps out the rest of the frame slot. At 20 fps the slot is 50 ms; if
			// 30 ms have passed since the last frame, it sleeps 20 ms.
			long ntime = JNICalls.getTimeLong();
			long ndelay = m_desiredFrameLength-(ntime-m_lastFrameTime);
			if (ndelay > 0)
				try { Thread.sleep(ndelay); } catch (InterruptedException x) {}
			// The time is taken after the sleep, so the next slot starts now.
			m_lastFrameTime = JNICalls.getTimeLong();
		}
		
		// Frames from non-current queues are only stored in m_arrImages unless playing.
		if (m_bPlaying  ||  m_frameIdx == nQueueIndex)
		{
			//////////////////////////////////////////////////////////////////////////
			// if this was current (or we are playing), show it. Otherwise don't even bother.
			//////////////////////////////////////////////////////////////////////////
			m_pImage = image;
		}
		
		// wait until the paint has picked up the image
		m_bWaitingOnPaint = true;
		// This blocks the delivering thread until paint clears the flag, so only one image is in
		// flight per paint.
		while (m_bWaitingOnPaint)
		{
			try { Thread.sleep(1); } catch (Exception x) {}
		}
		m_bRenderedCurrent = true;
		fireFrameRendered(rpfinal);

		// The swap is done by whichever thread delivers a frame. This is what ends the wait in
		// setFrameIndex.
		if (m_bChangingFrames)
			doFrameSwap();
	}

	@Override
	public void setMaximumFrameRate(int nfps)
	{
		m_maxFPS = nfps;
		
		// As a worked case, 30 fps gives 33 ms (truncated). A value of 0 gives infinity, which
		// casts to Long.MAX_VALUE. A negative rate gives a negative length, which switches
		// throttling off.
		if (nfps == FPS_NO_CAP)
			m_desiredFrameLength = 0;
		else
			m_desiredFrameLength = (long)(1000/(double)nfps);
	}
	
	@Override
	public int setCompressionType(int type, int quality)
	{
		// The loop stops at the first failure, and queues before it keep the new setting.
		for (int i = 0;  i < m_renderQueues.size();  i++)
		{
			hdrcRenderQueue rq = m_renderQueues.get(i);
			int nret = rq.setCompressionType(type, quality);
			if (nret < 0)
				return nret;
		}
		return 0;
	}
	
	@Override
	public int setFinalCompressionType(int type, int quality)
	{
		for (int i = 0;  i < m_renderQueues.size();  i++)
		{
			hdrcRenderQueue rq = m_renderQueues.get(i);
			int nret = rq.setFinalCompressionType(type, quality);
			if (nret < 0)
				return nret;
		}
		return 0;
	}

	protected void doFrameSwap()
	{
		synchronized(m_frameAdvanceMutex)
		{
			// Only the first delivery after setFrameIndex swaps; others find the change done.
			if (!m_bChangingFrames)
				return;

			///////////////////////////////////////////////////////////////
			// we have already gotten the frame swap and switched
			// to the new frame. (nextFrame is actually what is 
			// displayed). So even if the custom render is still
			// streaming, stop it and change the params to the 
			// new ones for this frame.
			//////////////////////////////////////////////////////////////

			hdrcRenderQueue rqCurrent = m_renderQueues.get(m_frameIdx);
			hdrcRenderQueue rqNext = m_renderQueues.get(m_nextFrameIdx);
			m_frameIdx = m_nextFrameIdx;
			try
			{
				// The old queue's params are taken before it is cleared and its streaming broken.
				// Edits made during the change are merged on top, and the result goes to the new
				// queue.
				RENDER_PARAMS rp = rqCurrent.getRenderParams();
				rqCurrent.clearQueue();
				rqCurrent.breakStreaming();

				rp.combineWith(m_nextFrameAccum);
				rqNext.setRenderParams(rp);
			}
			catch (IOException x)
			{
				// Even after an IOException the index still switches, so setFrameIndex's wait
				// ends.
				x.printStackTrace();
			}
			m_bChangingFrames = false;
			m_bChangedFrames = true;
		}
	}

	@Override
	protected int mySetRenderParamsSpecific(int nQueueIndex, final RENDER_PARAMS rp)
			throws IOException
	{
		synchronized(m_frameAdvanceMutex)
		{
			// While a change is pending, params are only accumulated and 0 is reported; nothing
			// reaches an engine until the swap.
			if (m_bChangingFrames)
			{
				///////////////////////////////////////////////////////////////////
				// if we are in the process of changing the frame, just add the
				// "next" params. When we get the swap, we will change things in the
				// new frame
				///////////////////////////////////////////////////////////////////
				
				m_nextFrameAccum.combineWith(rp);
				return 0;
			}
			
			// nQueueIndex is not used; params always go to the current frame's queue.
			hdrcRenderQueue rq = m_renderQueues.get(m_frameIdx);	
			return rq.setRenderParams(rp);
		}
	}
	
	@Override
	protected int mySetRenderParams(final RENDER_PARAMS rp)
			throws IOException
	{
		return mySetRenderParamsSpecific(m_frameIdx, rp);
	}

	/** This should be used to force a render param on ALL frames. For example, to 
	 * create a sequence of volumes were the window width should be the same on every
	 * frame.  
	 */
	public int setParamsForAll(final RENDER_PARAMS rp)
		throws IOException
	{
		// The queues' return values are ignored, and the result is always 0.
		for (int i = 0;  i < m_renderQueues.size();  i++)
		{
			hdrcRenderQueue rq = m_renderQueues.get(i);	
			rq.setRenderParams(rp);
		}
		return 0;
	}

	public int getCurrentFrame()
	{
		return m_frameIdx;
	}

	public int getNumFrames()
	{
		return m_renderQueues.size();
	}

	/** Changes the current frame. The active streaming for the current frame is broken and 
	 *  streaming is set up on the new frame. This waits until the frame swap has happened.
	 */
	public void setFrameIndex(final int nframeIdx)
	{
		// Re-selecting the current frame returns at once without waiting.
		if (nframeIdx == m_frameIdx)
			return;
		
		////////////////////////////////////////////////////////////////////////////////////////
		// this is the case where we are stopping frame advancing on this engine so it will go
		// ahead and send off its last "new" update so we can let it lose-itself and get on
		// with things
		////////////////////////////////////////////////////////////////////////////////////////
		
		synchronized(m_frameAdvanceMutex)
		{
			m_nextFrameIdx = nframeIdx;
			// The masks are reset so that only params set after this call are carried to the new
			// frame.
			m_nextFrameAccum.Mask = 0;
			m_nextFrameAccum.FlagsMask = 0;

			/////////////////////////////////////////////////////////////////////
			// we aren't really changing frames in here; the swap happens when
			// the next frame is received. The change is marked before the
			// request below, so the frame it forces always finds it.
			/////////////////////////////////////////////////////////////////////

			m_bChangingFrames = true;
			m_bChangedFrames = false;

			// This fixed mask is sent to the current queue to make it produce one more frame. The
			// swap is only triggered when that frame arrives. If it cannot be sent, the frame
			// stays as it is.
			hdrcRenderQueue rq = m_renderQueues.get(m_frameIdx);	
			m_forceAnotherFrame.FlagsMask = 0;	// make sure
			m_forceAnotherFrame.Mask = RPM_CROP_BOX; 
			try
			{ rq.setRenderParams(m_forceAnotherFrame); }
			catch (IOException x) { x.printStackTrace(); m_bChangingFrames = false; return; }
		}
		
		// The caller blocks, polling every 10 ms, until some frame delivery runs doFrameSwap. An
		// interrupt (releaseSessionResources stopping the advancer) ends the wait early.
		while (!m_bChangedFrames)
		{
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }								
		}
	}

	@Override
	public void setDontRenderWhileDisplaying(boolean b4Dtime)
	{
		// Before the queues exist this is only stored; init calls it again with the stored value.
		m_bDontRenderWhileDisplaying = b4Dtime;
		if (m_renderQueues == null)
			return;
		
		m_queue.setDontRenderWhileDisplaying(b4Dtime);
		
		for (int i = 0;  i < m_renderQueues.size();  i++)
		{
			hdrcRenderQueue rq = m_renderQueues.get(i);	
			rq.setDontRenderWhileDisplaying(b4Dtime);
		}
	}
	
	/** The simplest 4D is to call this and start advancing the frames.
	 */
	public void play(final int deltaFrame, final double frameRate)
	{
		// The old advancer is only flagged, not joined, so it may still make one more
		// setFrameIndex call.
		if (m_advancer != null)
			m_advancer.stopAdvancing();
	
		// FrameAdvancer checks the rate and starts its own thread in its constructor, so a refused
		// rate leaves the queues as they are.
		m_advancer = new FrameAdvancer(deltaFrame, frameRate);

		////////////////////////////////
		// Set all the queues to not do their last render if the final is dirty. We do this
		// since 4D animation will be showing the current top level image.
		////////////////////////////////
		
		for (int i = 0;  i < m_renderQueues.size();  i++)
		{
			hdrcRenderQueue rq = m_renderQueues.get(i);	
			rq.setNoFinalRenders(true);
		}
		
		m_bPlaying = true;
	}

	public void stop()
	{
		if (m_advancer != null)
			m_advancer.stopAdvancing();

		////////////////////////////////////////////////////////////////
		// tell the renders to do their last final if necessary
		////////////////////////////////////////////////////////////////
	
		for (int i = 0;  i < m_renderQueues.size();  i++)
		{
			hdrcRenderQueue rq = m_renderQueues.get(i);	
			rq.setNoFinalRenders(false);
		}
		
		m_advancer = null;
		m_bPlaying = false;
	}
	
	protected class FrameAdvancer extends Thread
	{
		protected int m_direction;
		protected int m_frameLen;
		protected boolean m_bStop = false;
		
		public FrameAdvancer(int direction, double frameRate)
		{
			// The frame length is in ms; 25 fps gives 40 ms. Rates above 1000 truncate to 0 and
			// negative rates go negative, and both are rejected. A rate of 0 gives
			// Integer.MAX_VALUE and is accepted.
			m_frameLen = (int)(1000/frameRate);
			if (m_frameLen <= 0)
				throw new IllegalArgumentException("Frame rate cannot be more than 1000 FPS or less than 0");
			
			m_direction = direction;
			
			start();
		}
		
		public void stopAdvancing()
		{
			m_bStop = true;
		}

		@Override
		public void run()
		{
			while (true)
			{
				/////////////////////////////////////////////////////////////////////////////	
				// check to see if we are done before we do anything
				/////////////////////////////////////////////////////////////////////////////
				
				if (m_bStop)
					return;
				// The index wraps in both directions. With 5 frames at index 4 and a direction of
				// 2 it goes to 0, not 1.
				int nframe = m_frameIdx+m_direction;
				if (nframe >= m_renderQueues.size())
					nframe = 0;
				if (nframe < 0)
					nframe = m_renderQueues.size()-1;
				// This blocks until the swap, so each frame period is the swap time plus
				// m_frameLen.
				setFrameIndex(nframe);
				// This is checked again because stop may have been requested during the blocking
				// wait.
				if (m_bStop)
					return;
				
				// An interrupt comes from releaseSessionResources, after stopAdvancing.
				try { sleep(m_frameLen); }
				catch (InterruptedException x) { return; }
			}
		}
	}
	
	/** This should be called to get a modifiable RENDER PARAMS version from that
	 * current frame. 
	 */
	@Override
	protected RENDER_PARAMS myGetRenderParams(boolean bAsIs)
			throws IOException
	{
		if (m_renderQueues == null)
			return null;
		hdrcRenderQueue rq = m_renderQueues.get(m_frameIdx);	
		return rq.getRenderParams(bAsIs);
	}
	
	@Override
	protected void myRenderFinal()
		throws IOException
	{
		hdrcRenderQueue rq = m_renderQueues.get(m_frameIdx);
		rq.renderFinal();	
	}

	@Override
	protected RENDER_PARAMS myGetRenderParamsSpecific(int nQueueIndex, boolean bAsIs)
			throws IOException
	{
		// nQueueIndex is not used; the current frame's params are returned.
		return myGetRenderParams(bAsIs);
	}

	/** This is a way to just get the cached render params of the given queue and not the
	 *  actual live params on the engine.
	 */
	@Override
	protected RENDER_PARAMS myGetRenderParamsCachedSpecific(int nQueueIndex)
	{
		hdrcRenderQueue rq = m_renderQueues.get(nQueueIndex);	
		return rq.getRenderParamsCached();
	}
}

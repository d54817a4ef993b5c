package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.RENDER_PARAMS;

import java.awt.Image;
import java.io.IOException;
import java.util.Vector;

/** This is the 4D control that will try to takeover the entire RC and turn it into a nice
 * 4D one. If there is a failure here, it will throw an exception and the RC will be useless.
 * Thus it's best to have the caller preset the RC, then call this, and make sure to lose the
 * handle if the call fails (or does something exceptional). 
 */
public class hdrc4DSingleEngineRenderControl extends hdrc4DRenderControl
{
	private static final long serialVersionUID = 6362919250591007248L;

	protected hdrcServerContext m_server;
	protected hdrcVolumeDataContext[] m_volumeData;
	protected hdrcOctreeContext[] m_octrees;
	
	/** Determines whether you want the fast swap (showing the other frame immediately after
	 * the "dragging" is done, or when changing frames. */
	protected boolean m_bFastSwap = false;
	
	@Override
	public void releaseSessionResources()
			throws IOException
	{
		m_server = null;
		m_volumeData = null;
		m_octrees = null;
		m_forceAnotherFrame = null;
		m_frameAdvanceMutex = null;
		m_nextFrameAccum = null;
		super.releaseSessionResources();
	}
	/** This is the basic init call. After construction, the VD and octree context may be changed
	 * by the user of the renderControl. If this happens and a new init call must be made. 
	 */
	@Override
	public boolean init(	hdrcServerContext sc, 
							hdrcVolumeDataContext[] cxxVolData, 
							hdrcOctreeContext[] cxxOctrees) throws IOException
	{
		// These are created before anything else because stopThreads() and the base methods lock
		// on and write to them.
		m_frameAdvanceMutex = new Object();
		m_nextFrameAccum = new RENDER_PARAMS();
		m_forceAnotherFrame = new RENDER_PARAMS();

		hdrcRenderQueue queue = null;
		try
		{
			// Only the first volume and octree go to the base init; the full arrays go to the
			// single queue.
			callRCInit(sc, 
				(cxxVolData != null ? cxxVolData[0] : null), 
				(cxxOctrees != null ? cxxOctrees[0] : null));

			m_server = sc;
			m_volumeData = cxxVolData;
			m_octrees = cxxOctrees;
		
			// setup the queues
			m_renderQueues = new Vector<hdrcRenderQueue>();
		
			// create the first render engine.
			queue = new hdrcRenderQueue(false);
			
			///////////////////////////////////////////////////////////////
			// in case this is swapping the data, we want go kill off any
			// frames that might be updating. Then we'll be sure to add
			// the atomic op of loading the VD and Octree.
			///////////////////////////////////////////////////////////////
			
			try
			{ this.stopThreads(); }
			catch (InterruptedException x)
			{
				x.printStackTrace();
			}
			
			// On failure this returns false with m_renderQueues empty and the previous m_queue
			// still set.
			if (!queue.init4D(sc, cxxVolData, cxxOctrees))
				return false;
		
			// There is one queue at index 0, so m_frameIdx stays 0 and every frame is the current
			// one.
			queue.setFrameListener(new FrameReceiver(0));
			if (m_renderQueues != null)
				m_renderQueues.add(queue);
			
			// release the previous top level queue before replacing it
			if (m_queue != null)
				m_queue.releaseSessionResources();
			
			m_queue = queue;
		}
		catch (RuntimeException x)
		{
			// The image size is refreshed on the failure path too, before the exception is
			// rethrown.
			updateImageSize(false);
			throw x;
		}
			
		updateImageSize(false);

		///////////////////////////////////////////////////////////////
		// alloc the image array to be however many queues we now have.
		///////////////////////////////////////////////////////////////
	
		if (m_renderQueues != null)
			m_arrImages = new Image[m_renderQueues.size()];

		setDontRenderWhileDisplaying(m_bDontRenderWhileDisplaying);

		return true;
	}
	
	/** This will cause all threads to be stopped. The render queues other than the top level
	 * one are stopped here; the base class then stops the top level one.
	 */
	@Override
	public void stopThreads()
			throws InterruptedException
	{
		// stop() joins the player first so it does not keep sending params to engines being
		// stopped.
		stop();
		
		if (m_renderQueues != null)
		{
			// The list is drained; the top level queue is skipped because super.stopThreads()
			// stops it.
			while (m_renderQueues.size() > 0)
			{
				///////////////////////////////////////////////////////////////////////////////
				// we must not stop the top level engine as the one in
				// our base class will handle that.
				///////////////////////////////////////////////////////////////////////////////
				
				hdrcRenderQueue rq = m_renderQueues.remove(0);
				if (rq != m_queue)
				{
					try
					{
						rq.stopThreads();
					}
					catch (InterruptedException x)
					{
						x.printStackTrace();
					}
				}
			}
		}
		
		super.stopThreads();
	}
	
	
	@Override
	public int setCompressionType(int type, int quality)
	{
		return m_queue.setCompressionType(type, quality);
	}
	
	@Override
	public int setFinalCompressionType(int type, int quality)
	{
		return m_queue.setFinalCompressionType(type, quality);
	}

	/** This should be used to force a render param on all frames. For example, to 
	 * create a sequence of volumes were the window width should be the same on every
	 * frame.  
	 */
	@Override
	public int setParamsForAll(final RENDER_PARAMS rp)
		throws IOException
	{
		// With a single engine, "all frames" is just the one queue.
		return m_queue.setRenderParams(rp);
	}

	@Override
	public hdrcVolumeDataContext[] getVolumeDataContexts()
	{
		return m_volumeData;
	}
	@Override
	public hdrcOctreeContext[] getOctreeContexts()
	{
		return m_octrees;
	}
	
	@Override
	public boolean isFinalShown()
	{
		return m_queue.isFinalShown();
	}
	
	public void play()
	{
		// The previous player is only flagged, not joined, so it may send one more update.
		if (m_player != null)
			m_player.m_bStop = true;
		m_player = new FourDPlayer();
	}
	
	@Override
	public void stop()
	{
		if (m_player != null)
		{
			m_player.m_bStop = true;
			try { m_player.join(); } catch (InterruptedException x) { x.printStackTrace(); }
		}
		m_player = null;
	}
	
	public boolean isPlaying()
	{
		// This reports false as soon as a stop is requested, even if the thread is still running.
		if (m_player == null  || m_player.m_bStop)
			return false;
		return true;
	}
	
	////////////////////////////////////////////////////////////
	// example player (takes over the main render queue and 
	// advances the frames)
	////////////////////////////////////////////////////////////
	
	private FourDPlayer m_player = null;
	
	private class FourDPlayer extends Thread
	{
		public boolean m_bStop = false;
		
		public FourDPlayer()
		{
			start();
		}
		
		@Override
		public void run()
		{
			RENDER_PARAMS rp = new RENDER_PARAMS();
			// This is the same fixed mask setFrameIndex uses to force another frame, resent about
			// every 33 ms (around 30 per second).
			rp.Mask = RPM_CROP_BOX;
			rp.FlagsMask = 0;
			
			while (!m_bStop)
			{
				try {
					hdrc4DSingleEngineRenderControl.this.setRenderParams(rp);
				}
				catch (IOException x)
				{}
				
				try { Thread.sleep(33); } catch (InterruptedException x) {}
			}
		}
	}
}

/*
 * Renders a movie frame by frame. It splits the movie's total time into equal steps, asks the
 * movie for interpolated render parameters and transfer functions at each step, sends them to a
 * server render engine and passes each image to a listener. The engine context is created on the
 * first frame, reused for the rest of the run, then released and cleared at the end. cancelMovie
 * sets a flag that the render loop checks between steps.
 */
package com.solmelin.hdrc.movie;

import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

public class hdrcMovieMaker implements hdrcDefines 
{
	private hdrcRenderEngineContext m_pRenderContext;
	private int m_renderType;
	private hdrcServerContext m_pServerContext;
	private boolean m_bCancelled;
	private int m_stereoMode;
	private double m_stereoSep;
	private POLYGON_PARAMS m_pp;
	
	public hdrcMovieMaker()
	{
		m_pRenderContext = null;
		m_renderType = -1;
		m_bCancelled = false;
		m_stereoMode = STEREO_MODE_OFF;
		m_stereoSep = 0;
		m_pp = null;
	}
	public void setStereoMode(int mode, double sep)
	{
		m_stereoMode = mode;
		m_stereoSep = sep;
	}
	public int getStereoMode()
	{
		return m_stereoMode;
	}
	public void setUniversalPolygonParams(POLYGON_PARAMS pp)
	{
		m_pp = pp;
	}
	/**
	 * Wraps the single volume and octree in one-element arrays, so setRenderEngineType takes its
	 * single-volume path; framesPerPhase is 0.
	 */
	public boolean createMovie(hdrcMovie renderList, int nFrames, int nFrameWidth,
			int nFrameHeight, boolean useDraftQuality, hdrcVolumeDataContext pVol, hdrcOctreeContext pOct, hdrcServerContext pServerContext, 
			hdrcFrameCreatedListener listener) 
	{
		hdrcVolumeDataContext[] pVolArr = new hdrcVolumeDataContext[1];
		hdrcOctreeContext[] pOctArr = new hdrcOctreeContext[1];
		pVolArr[0] = pVol;
		pOctArr[0] = pOct;
		return createMovie4D(renderList, nFrames, nFrameWidth, nFrameHeight, useDraftQuality, 0, pVolArr, pOctArr,pServerContext,listener);
	}

	public boolean createMovie4D(hdrcMovie renderList, int nFrames, int nFrameWidth,
			int nFrameHeight, boolean useDraftQuality, int framesPerPhase, hdrcVolumeDataContext[] pVolArr, hdrcOctreeContext[] pOctArr,
			hdrcServerContext pServerContext, hdrcFrameCreatedListener listener) 
	{
		m_pServerContext = pServerContext;
		// Resetting the flag here means a cancel issued before a run starts has no effect.
		m_bCancelled = false;
		if ((nFrameWidth % 16 != 0) || (nFrameHeight % 16 != 0)) {
			throw new IllegalArgumentException("Image width/height must be a multiple of 16");
		}
		double totalTime = renderList.getTotalTime();
		// Frame i is taken at i*totalTime/nFrames, so a total of 10 with 4 frames samples 0, 2.5,
		// 5 and 7.5, and the end time itself is never rendered.
		double deltaTime = totalTime / nFrames;
		double currentTime = 0;
		boolean bResult = true;
		for (int i=0; i<nFrames; i++)
		{
			RENDER_PARAMS params = renderList.getFrame(currentTime, nFrameWidth);
			RENDER_RANGE_PARAMS[][] upperTFs = renderList.getFrameUpperTFs(currentTime);
			params.StereoMode = m_stereoMode;
			params.StereoSeparation = m_stereoSep;
			try 
			{
				// The first call creates the engine. Later calls only send the frame's render type
				// to the existing engine and do not pick a new engine.
				if (setRenderEngineType(params.RenderType, pVolArr, pOctArr, framesPerPhase) < 0)
				{
					bResult = false;
					break;
				}
				m_pRenderContext.setFramesPerPhase(framesPerPhase);
				// Cancelling ends the run early but still returns true. Only engine errors return
				// false. Either way the engine is released as at the end.
				if (m_bCancelled) 
					break;
				
				// The mask marks the fields overridden here as set, so the engine applies them.
				params.Mask |= RPM_STEREO_MODE | RPM_RENDER_IMAGE_SIZE | RPM_QUALITY;
				params.RenderImageSize.cx = nFrameWidth;
				params.RenderImageSize.cy = nFrameHeight;
				if (useDraftQuality)
					params.Quality = 1;
				else
					params.Quality = Integer.MAX_VALUE;
				if (m_pRenderContext.setRenderParams(params, m_pp) < 0)
				{
					bResult = false;
					break;
				}
				if (upperTFs != null)
				{
					for (int tf=0; tf<upperTFs.length; tf++)
					{
						m_pRenderContext.setTransferFunction(tf, upperTFs[tf]);
					}
				}
				if (m_bCancelled) 
					break;

				VOLVISIMAGE readImage = new VOLVISIMAGE();
				VOLVISIMAGE pImage = new VOLVISIMAGE();
				readImage.CompressionType = 0;
				readImage.CompressionParam = 0;
				pImage.Data = null;
				// Stage 1 is always read. Full quality then reads Stage 7 into the same pImage,
				// and that later image is what the listener receives.
				readImage.Stage = 1;
				if (m_pRenderContext.setRenderParamsRenderRead(null, readImage, pImage) < 0)
				{
					bResult = false;
					break;
				}
				if (m_bCancelled) 
					break;
				if (!useDraftQuality)
				{
					readImage.Stage = 7;
					if (m_pRenderContext.setRenderParamsRenderRead(null, readImage, pImage) < 0)
					{
						bResult = false;
						break;
					}
				}
				if (m_bCancelled) 
					break;
				listener.frameCreated(pImage,params);
			} 
			catch (IOException e) 
			{
				bResult = false;
				break;
			}
			currentTime += deltaTime;
			if (m_bCancelled) 
				break;
		}
		// Release errors are ignored. Clearing the fields makes the next run create a fresh
		// engine.
		try 
		{
			if (m_pRenderContext != null)
				m_pRenderContext.releaseSessionResources();
		} 
		catch (IOException e) 
		{
		}
		m_pRenderContext = null;
		m_renderType = -1;
		return bResult;
	}

	public void cancelMovie()
	{
		// Only createMovie4D reads this flag, between its rendering steps.
		m_bCancelled = true;
	}

	private int setRenderEngineType(int renderType, hdrcVolumeDataContext[] pVolArr,
			hdrcOctreeContext[] pOctArr, int framesPerPhase) throws IOException 
	{
		// Render types with no mapping yield -1, which is passed on to createRenderEngine
		// unchanged.
		int engineType = rtToEngineType(renderType);
		m_renderType = renderType;
		if (m_pRenderContext == null) 
		{
			hdrcRenderEngineContext pRenderContext = m_pServerContext.createRenderEngine(engineType);
			if (pRenderContext == null)
				return E_FAIL;
			pRenderContext.setViewMode(0);
			// More than one volume selects 4D data with the frames-per-phase setting; otherwise
			// only the first volume and octree are used.
			if (pVolArr.length>1)
			{
				pRenderContext.setVolumeData4D(pVolArr, pOctArr, pVolArr.length);
				pRenderContext.setFramesPerPhase(framesPerPhase);
			}
			else
			{
				pRenderContext.setVolumeData(pVolArr[0], pOctArr[0]);	
			}
			return setRenderEngineContext(pRenderContext);
		} 
		else 
		{
			RENDER_PARAMS params = new RENDER_PARAMS();
			params.RenderType = m_renderType;
			params.Zoom = 1.0f;
			params.Mask = RPM_RENDER_TYPE;
			// Sends only the render type, marked by RPM_RENDER_TYPE, with zoom 1.
			int errno = m_pRenderContext.setRenderParams(params);
			if (errno < 0)
				return errno;
			return 0;
		}
	}

	/**
	 * Groups render types by the engine that draws them; unlisted types give -1.
	 */
	private int rtToEngineType(int renderType) 
	{
		switch (renderType) 
		{
		default:
			return -1;
		case RT_THIN_MIP:
		case RT_THIN_FMIP: 
		case RT_MPR_CURVED:
		case RT_THIN_AVE: 
		case RT_THIN_MINIP: 
			return RENDER_ENGINE_ID_MPR;
		case RT_PARALLEL:
			return RENDER_ENGINE_ID_PAR;
		case RT_PERSPECTIVE:
		case RT_THICK_MIP_PERSPECTIVE:
		case RT_THICK_MINIP_PERSPECTIVE:
			return RENDER_ENGINE_ID_PER;
		case RT_THICK_MIP:
		case RT_THICK_FADED_MIP:
		case RT_THICK_MINIP:
			return RENDER_ENGINE_ID_MIP;
		}
	}

	/**
	 * Releases any previous engine before installing the new one, then sends it the current render
	 * type; the engine's result code is returned.
	 */
	private int setRenderEngineContext(hdrcRenderEngineContext newRenderContext) throws IOException 
	{
		if (m_pRenderContext != null) 
		{
			m_pRenderContext.releaseSessionResources();
		}
		m_pRenderContext = newRenderContext;
		RENDER_PARAMS params = new RENDER_PARAMS();
		params.RenderType = m_renderType;
		params.Zoom = 1.0f;
		params.Mask = RPM_RENDER_TYPE;
		params.FlagsMask = 0;
		return m_pRenderContext.setRenderParams(params);
	}
}

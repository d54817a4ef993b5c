package com.solmelin.hdrc;

import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.Iterator;

/**
 * Renders two volumes and blends them into a single image using a
 * pluggable blend function. Other blending methods are possible though
 * only the most basic blending function is set by default.
 */
public class hdrcBlendedRenderControl extends hdrcMultiEngineRenderControl {

	private static final long serialVersionUID = 5066497406413382346L;

	// fields to store identifying information and rendering resources
	protected BufferedImage m_outputImage;
	protected Image[] m_arrImages;
	/**
	 * Set to the additive function in init only while still null, so a function passed to
	 * setBlendFunction before init is kept.
	 */
	protected hdrcIBlendedRCFunction m_blendFunc = null;
	/**
	 * One entry per volume context, filled in init. setParamsForAll reads the x spacing of entries
	 * 0 and 1.
	 */
	protected VOLUME_DATA_PARAMS[] m_vdps;

	/**
	 * Releases session resources for this render control.
	 * */
	public void releaseSessionResources() throws IOException {
		// release local resources
		m_arrImages = null;
		m_outputImage = null;
		if (m_volumes != null) {
			for (int i = 0; i < m_volumes.length; i++) {
				m_vdps[i] = null;
			}
		}
		m_vdps = null;
		// release resources located further up in the inheritance hierarchy.
		super.releaseSessionResources();
	}

	/**
	 * Sets up render control for blending.
	 * */
	public boolean init(hdrcServerContext serverCtx,
			hdrcVolumeDataContext[] volumeContexts,
			hdrcOctreeContext[] octreeContexts) throws IOException {
		if (!super.init(serverCtx, volumeContexts, octreeContexts))
			return false;
		if (m_blendFunc == null) {
			m_blendFunc = new hdrcBlendFunctionAdditive();
		}
		if (volumeContexts != null) {
			// Stays null when no volume contexts are given.
			m_vdps = new VOLUME_DATA_PARAMS[volumeContexts.length];
			for (int i = 0; i < volumeContexts.length; i++) {
				m_vdps[i] = volumeContexts[i].getVolumeDataParams();
			}
		}
		// One slot per render queue, indexed by the queue index that myFrameReceived gets.
		// paintImage and imageInvalid read slots 0 and 1 only.
		m_arrImages = new Image[m_renderQueues.size()];
		// Keep parameter values consistent across all queues.
		Iterator<hdrcRenderQueue> iter = m_renderQueues.iterator();
		while (iter.hasNext()) {
			hdrcRenderQueue rq = iter.next();
			rq.setParameterIgnoringEnabled(false);
		}
		// The size is sent once the blend state above exists.
		updateImageSize(false);
		return true;
	}

	/**
	 * Sets the blending function.
	 */
	public void setBlendFunction(hdrcIBlendedRCFunction blendFunc) {
		m_blendFunc = blendFunc;
	}

	/**
	 * Be sure to paint the frame immediately.
	 * */
	protected void myFrameReceived(int index, Image img, RENDER_PARAMS rp) {
		// Frames that arrive before init, or after releaseSessionResources has cleared the array,
		// are dropped without painting or firing frameRendered.
		if (m_arrImages == null || m_arrImages.length == 0)
			return;
		// After storing the frame, the output buffer is reallocated whenever this frame differs in
		// width, height or image type, so the blend target matches the latest frame. A null frame
		// leaves the buffer as it is.
		m_arrImages[index] = img;
		// Check if the image size changed
		if (img != null
				&& (m_outputImage == null
						|| img.getWidth(null) != m_outputImage.getWidth(null)
						|| img.getHeight(null) != m_outputImage
								.getHeight(null) || ((BufferedImage) img)
						.getType() != m_outputImage.getType()))
			m_outputImage = new BufferedImage(img.getWidth(null),
					img.getHeight(null), ((BufferedImage) img).getType());
		updateFPS();
		m_paintRP.combineWith(rp);
		// If we need to slow it down...
		if (m_desiredFrameLength > 0) {
			long currTime = JNICalls.getTimeLong();
			// Sleeps only for what is left of the frame budget. With a 40 ms budget and 15 ms
			// since the last frame, it waits 25 ms. A frame that already took longer does not
			// wait.
			long offset = m_desiredFrameLength
					- (currTime - m_lastFrameTime);
			if (offset > 0) {
				try {
					Thread.sleep(offset);
				} catch (InterruptedException e) {
				}
			}
			// Taken after the sleep, so the next budget counts from when this frame was let
			// through.
			m_lastFrameTime = JNICalls.getTimeLong();
		}
		if (m_pImage != null) {
			Graphics g = m_pImage.getGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
		}
		// The loop ends only when another thread clears m_bWaitingOnPaint. Until then this thread
		// polls every millisecond, so frameRendered fires only after the paint.
		m_bWaitingOnPaint = true;
		// Wait in the calling thread until the frame has been painted.
		while (m_bWaitingOnPaint) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}
		fireFrameRendered(rp);
	}

	/**
	 * This is the frame rate that when exceeded, slows down rendering.
	 */
	protected int m_maxFPS = hdrcDefines.FPS_NO_CAP;
	/**
	 * Zero means no throttling.
	 */
	protected long m_desiredFrameLength = 0;
	protected long m_lastFrameTime = 0;

	/**
	 * 100000 clears the budget. Any other rate becomes a whole-millisecond budget: 30 fps gives
	 * (long)(1000.0 / 30) = 33 ms. Rates above 1000 truncate to 0, which also turns throttling
	 * off. A rate of 0 divides to infinity, which casts to Long.MAX_VALUE.
	 */
	public void setMaximumFrameRate(int fps) {
		m_maxFPS = fps;
		if (fps == hdrcDefines.FPS_NO_CAP)
			m_desiredFrameLength = 0;
		else
			m_desiredFrameLength = (long) (1000.0 / fps);
	}

	// control compression
	public int setCompressionType(int compType, int qualPercent) {
		// Queues are set in order, and the first negative result is returned at once. Queues
		// before that one keep the new setting, and later ones are not touched.
		Iterator<hdrcRenderQueue> iter = m_renderQueues.iterator();
		while (iter.hasNext()) {
			hdrcRenderQueue rq = iter.next();
			int res = rq.setCompressionType(compType, qualPercent);
			if (res < 0)
				return res;
		}
		return 0;
	}

	public int setFinalCompressionType(int compType, int qualPercent) {
		// Same early-exit rule as setCompressionType, applied to the final compression setting.
		Iterator<hdrcRenderQueue> iter = m_renderQueues.iterator();
		while (iter.hasNext()) {
			hdrcRenderQueue rq = iter.next();
			int res = rq.setFinalCompressionType(compType, qualPercent);
			if (res < 0)
				return res;
		}
		return 0;
	}

	/**
	 * Grabs render parameters from the first engine. It is up to you to sync up
	 * the readback from all engines.
	 * */
	protected RENDER_PARAMS myGetRenderParams(boolean full) throws IOException {
		// Only queue 0 is read. Queue 1 may hold a different zoom after setParamsForAll.
		return m_renderQueues.get(0).getRenderParams(full);
	}

	/**
	 * Sets rendered final for all engines.
	 * */
	protected void myRenderFinal() throws IOException {
		for (int i = 0; i < m_renderQueues.size(); i++) {
			m_renderQueues.get(i).renderFinal();
		}
	}

	/**
	 * Sets render parameters for all engines, as in {@link setParamsForAll}
	 * */
	protected int mySetRenderParams(RENDER_PARAMS rp) throws IOException {
		return setParamsForAll(rp);
	}

	/**
	 * Sets zoom, taking into account different pixel spacing in different
	 * volumes. Other parameters are taken directly from the given parameter
	 * object. Results from the underlying queues are ignored; always returns
	 * zero.
	 * */
	public int setParamsForAll(RENDER_PARAMS rp) throws IOException {
		for (int i = 0; i < m_renderQueues.size(); i++) {
			hdrcRenderQueue rq = m_renderQueues.get(i);
			// Keeps the physical scale equal across both volumes. The pixels per millimetre that
			// volume 0 gets at rp.Zoom is turned into the zoom volume 1 needs for the same pixels
			// per millimetre. Only x spacing is used.
			if (i == 1) {
				// TODO only the second queue is rescaled; more than two
				// volumes are not supported.
				double ppmm = hdrc3DHelpers.getPixelsPerMillimeter(
						m_vdps[0].Spacing.x, rp.Zoom);
				// Only the zoom of rpNew is changed. Queue 0 and any queue past index 1 get rp as
				// given.
				RENDER_PARAMS rpNew = rp.ourClone();
				rpNew.Zoom = (float) hdrc3DHelpers.getZoomForPixelsPerMillimeter(
						m_vdps[1].Spacing.x, ppmm);
				rq.setRenderParams(rpNew);
			} else
				rq.setRenderParams(rp);
		}
		return 0;
	}

	/**
	 * Override update so as to not fill background.
	 * */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Blend two images here. Just calls blend function and draws, which may be
	 * good enough for most cases, actually. If you have more than two engines
	 * or you have more than one image from different sources, possibly with
	 * different intensities, you will want to override this method.
	 * */
	protected void paintImage(Graphics g) {
		int sizeX = m_arrImages[0].getWidth(this);
		int sizeY = m_arrImages[0].getHeight(this);
		int renderSizeX = getImageWidth(getWidth());
		int renderSizeY = getImageHeight(getHeight());
		int x = 0;
		int y = 0;
		// Entails black spots all around the rendered image.
		if (sizeX != renderSizeX || sizeY != renderSizeY) {
			// Fill the background with black and center the image.
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Centres the frame: a 512-wide frame in a 600-wide area starts at (600 - 512) >> 1 =
			// 44. A frame larger than the area gives a negative offset and is cropped on both
			// sides.
			x = (renderSizeX - sizeX) >> 1;
			y = (renderSizeY - sizeY) >> 1;
		}
		// Both slots must hold BufferedImages here. imageInvalid only checks that they are
		// non-null.
		BufferedImage b1 = (BufferedImage) m_arrImages[0];
		BufferedImage b2 = (BufferedImage) m_arrImages[1];
		int width = m_outputImage.getWidth();
		int height = m_outputImage.getHeight();
		// If either frame differs in size from the output buffer, the last output is redrawn
		// unblended until both frames match it.
		if (b1.getHeight() != height || b2.getHeight() != height
				|| b1.getWidth() != width || b2.getWidth() != width) {
			g.drawImage(m_outputImage, x, y, this);
			return;
		}
		// Blend directly on the byte data buffers rather than through
		// per-pixel getRGB()/setRGB() calls.
		DataBuffer db1 = b1.getRaster().getDataBuffer();
		DataBuffer db2 = b2.getRaster().getDataBuffer();
		DataBuffer dstDB = m_outputImage.getRaster().getDataBuffer();
		// These casts need byte-backed rasters. An image type backed by ints throws
		// ClassCastException here.
		DataBufferByte dBufByte1 = (DataBufferByte) db1;
		DataBufferByte dBufByte2 = (DataBufferByte) db2;
		DataBufferByte dBufByteDst = (DataBufferByte) dstDB;
		byte[] dat1 = dBufByte1.getData();
		byte[] dat2 = dBufByte2.getData();
		byte[] datDst = dBufByteDst.getData();
		// Equal sizes with different image types can still give different byte lengths, so blend
		// only runs on arrays of one length.
		if (dat1.length != dat2.length || dat2.length != datDst.length) {
			// buffer sizes differ; draw without blending
			g.drawImage(m_outputImage, x, y, this);
			return;
		}
		// The result goes into m_outputImage's own buffer, which the fallback paths above redraw
		// on later paints.
		m_blendFunc.blend(width, height, datDst, dat1, dat2);
		g.drawImage(m_outputImage, x, y, this);
	}

	// Returns true if either of the images is unset, so that painting only
	// runs when we have a full set of both images.
	protected boolean imageInvalid() {
		// Needs at least two slots, since paintImage reads exactly slots 0 and 1.
		return (m_arrImages == null || m_arrImages[0] == null || m_arrImages[1] == null);
	}

	/**
	 * Reads the render parameters of the engine at the given queue index.
	 * */
	protected RENDER_PARAMS myGetRenderParamsSpecific(int index, boolean full)
			throws IOException {
		return m_renderQueues.get(index).getRenderParams(full);
	}

	/**
	 * Returns the cached render parameters of the engine at the given queue
	 * index, without requiring servicing messages.
	 * */
	protected RENDER_PARAMS myGetRenderParamsCachedSpecific(int queueIndex) {
		return m_renderQueues.get(queueIndex).getRenderParamsCached();
	}

	/**
	 * Sets render parameters for the engine at the given queue index,
	 * specifically. Generally, you won't call this directly.
	 * */
	protected int mySetRenderParamsSpecific(int queueIndex, RENDER_PARAMS rp)
			throws IOException {
		return m_renderQueues.get(queueIndex).setRenderParams(rp);
	}
}

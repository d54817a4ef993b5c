/*
 * Wraps one native render queue, held as the handle m_nid, and forwards nearly every public call
 * to a native method that takes that handle first. Context objects cross the boundary as their own
 * handles, with null sent as 0. init or init4D must run before getRenderEngineContext or
 * getCurvedReformat, because those methods attach the stored server context to the wrappers they
 * build. fireConvertedFrameReady turns a raw VOLVISIMAGE into a BufferedImage that is reused
 * across frames, hands it to a frame listener and records whether that frame was final. The native
 * object is created in the constructor and destroyed only when the wrapper is finalized.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.ADAPTIVEJPEGPARAMS;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.IOException;

public class hdrcRenderQueue implements hdrcDefines, hdrcIRenderParamsReceiver{

	static {
		// Runs once when the class is loaded, before any constructor can reach the native methods
		// declared below.
		JNICalls.initNativeCalls();
	}

	/**
	 * Nonzero for every constructed object, because initNativeObject throws when creation returns
	 * 0; each forwarder passes it as the first argument.
	 */
	private long m_nid;
	
	public long getNID() { return m_nid; }
	

	//Buffer used to hold the converted frames, so we don't allocate a new image every frame  
	private BufferedImage m_pImgBuffer = null;
	/**
	 * Holds whether the last converted frame reached the final stage; read through
	 * isConvertedFrameFinal.
	 */
	protected boolean m_bConvertedFrameFinal = false;
	/**
	 * One instance per queue; setFrameListener hands this same object to native code every time it
	 * is called.
	 */
	protected VOLVISIMAGE m_convertedFrameImage = new VOLVISIMAGE();
	
	/**
	 * Null until init or init4D runs; it becomes the server context of the wrappers built by
	 * getRenderEngineContext and getCurvedReformat.
	 */
	protected hdrcServerContext m_serverContext;
	
    /**
     * Prints the three-line warning on every construction and keeps raw frames on, so it acts like
     * hdrcRenderQueue(true) plus the console output.
     */
    public hdrcRenderQueue() {
        System.out.println("WARNING: hdrcRenderQueue now supports turning off the rawFrameReady() callback in listeners. This will");
        System.out.println("increase overall performance of the queue, but you will not get to inspect the image before decompression.");
        System.out.println("Please use the constructor overload of this class that takes in a boolean to dictate this behavior.");
        initNativeObject(true);
    }
	
	public hdrcRenderQueue(boolean includeRawFrames) {
		initNativeObject(includeRawFrames);
	}

	/**
	 * A 0 handle from native creation becomes a RuntimeException, so no wrapper is left holding an
	 * invalid handle.
	 */
	protected void initNativeObject(boolean includeRawFrames) {
		m_nid = createNativeRenderQueue(includeRawFrames);
		if(m_nid == 0) throw new RuntimeException("Failed to create native render queue object!");
	}
	
	protected static native long createNativeRenderQueue(boolean includeRawFrames);
	
	public int releaseSessionResources() throws IOException {
		return releaseSessionResources(m_nid);
	}
	protected native int releaseSessionResources(long nid) throws IOException;
	
	/**
	 * destroyNativeObject is called only here, so the native queue lives until the collector
	 * finalizes this wrapper; super.finalize runs in the finally block even if destruction throws.
	 */
	@Override
	protected void finalize() throws Throwable {
	    try {
	        destroyNativeObject(m_nid);
	    } finally {
	        super.finalize();
	    }
	}
	
	protected native int destroyNativeObject(long nid);

	/**
	 * serverContext is stored before the native call, so it is kept even when init returns false
	 * or throws; any null argument reaches native code as handle 0.
	 */
	public boolean init(hdrcServerContext serverContext, hdrcVolumeDataContext volumeContext, hdrcOctreeContext octreeContext) throws IOException {
		m_serverContext = serverContext;
		return init(m_nid, serverContext != null ? serverContext.getNID() : 0, volumeContext != null ? volumeContext.getNID() : 0, octreeContext != null ? octreeContext.getNID() : 0);
	}
	protected native boolean init(long nid, long serverContext, long volumeContext, long octreeContext) throws IOException;
	
	/**
	 * Builds handle arrays parallel to the inputs: a null element becomes 0 and a null array stays
	 * null, so volumeContext {a, null} is sent as {a.getNID(), 0}.
	 */
	public boolean init4D(hdrcServerContext serverContext, hdrcVolumeDataContext[] volumeContext, hdrcOctreeContext[] octreeContext) throws IOException {
		m_serverContext = serverContext;
		
		long[] volContexts = null;
		if(volumeContext != null){
			volContexts = new long[volumeContext.length];
			for(int i=0; i<volumeContext.length; i++){
				volContexts[i] = (volumeContext[i] != null ? volumeContext[i].getNID() : 0);
			}
		}
		
		long[] octContexts = null;
		if(octreeContext != null){
			octContexts = new long[octreeContext.length];
			for(int i=0; i<octreeContext.length; i++){
				octContexts[i] = (octreeContext[i] != null ? octreeContext[i].getNID() : 0);
			}
		}
		
		return init4D(m_nid, serverContext != null ? serverContext.getNID() : 0, volContexts, octContexts);
	}
	protected native boolean init4D(long nid, long serverContext, long[] volumeContext, long[] octreeContext) throws IOException;

  
    /**
     * A null context is sent as handle 0.
     */
    public int setRenderEngineContext(hdrcRenderEngineContext renderEngineContext) throws IOException  {
        return setRenderEngineContext(m_nid, renderEngineContext != null ? renderEngineContext.GetNID() : 0);
    }
	protected native int setRenderEngineContext(long nid, long renderEngineContext) throws IOException ;
	
	public int getRenderEngineType() {
		return getRenderEngineType(m_nid);
	}
	protected native int getRenderEngineType(long nid) ;
	
	public int setNoFinalRenders(boolean noFinalRenders) {
		return setNoFinalRenders(m_nid, noFinalRenders);
	}
	protected native int setNoFinalRenders(long nid, boolean noFinalRenders) ;
	
	public int setDontRenderWhileDisplaying(boolean dontRender) {
		return setDontRenderWhileDisplaying(m_nid, dontRender);
	}
	protected native int setDontRenderWhileDisplaying(long nid, boolean dontRender) ;
	
	public int setLocalRendering(boolean localRendering) {
		return setLocalRendering(m_nid, localRendering);
	}
	protected native int setLocalRendering(long nid, boolean localRendering) ;
	
	public int setParameterIgnoringEnabled(boolean enabled) {
		return setParameterIgnoringEnabled(m_nid, enabled);
	}
	protected native int setParameterIgnoringEnabled(long nid, boolean enabled) ;
	
	
	
	/**
	 * Builds a new wrapper on each call around the returned native handle, with a null second
	 * argument and the server context from init; a 0 handle yields null.
	 */
	@Override
	public hdrcRenderEngineContext getRenderEngineContext() {
		
        long nid = getRenderEngineContext(m_nid);
        if(nid == 0) return null;
        
        return (new hdrcRenderEngineContext(m_serverContext, null, nid));
	}
	protected native long getRenderEngineContext(long nid) ;
	

	public int render() throws IOException {
		return render(m_nid);
	}
	protected native int render(long nid) throws IOException;
	
	public int applyTransformToQueue(MATRIX44D transform) {
		return applyTransformToQueue(m_nid, transform);
	}
	protected native int applyTransformToQueue(long nid, MATRIX44D transform);
	
	@Override
	public int setAutonavigating(boolean enabled, double fps) {
		return setAutonavigating(m_nid, enabled, fps);
	}
	protected native int setAutonavigating(long nid, boolean enabled, double fps);
	
	public int setFinalRenderTimeout(long millis) {
		return setFinalRenderTimeout(m_nid, millis);
	}
	protected native int setFinalRenderTimeout(long nid, long millis) ;
	
	
	/**
	 * The listener and the shared m_convertedFrameImage are registered together, so every listener
	 * set on this queue is paired with the same image object.
	 */
	public int setFrameListener(hdrcRQFrameListener listener) {
		return setFrameListener(m_nid, listener, m_convertedFrameImage);
	}
	protected native int setFrameListener(long nid, hdrcRQFrameListener listener, VOLVISIMAGE frameImg) ;
	
	
	/**
	 * Either context may be null and is then sent as handle 0.
	 */
	public int fastSwap(hdrcVolumeDataContext volumeContext, hdrcOctreeContext octreeContext) throws IOException {
		return fastSwap(m_nid, volumeContext != null ? volumeContext.getNID() : 0, octreeContext != null ? octreeContext.getNID() : 0);
	}
	protected native int fastSwap(long nid, long volumeContext, long octreeContext) throws IOException;
	
	@Override
	public RENDER_PARAMS getRenderParams(boolean update) throws IOException {
		return getRenderParams(m_nid, update);
	}
	protected native RENDER_PARAMS getRenderParams(long nid, boolean update) throws IOException;
	
	@Override
	public RENDER_PARAMS getRenderParams() throws IOException {
		// Always asks the native side for an update.
		return getRenderParams(true);
	}

	
	/**
	 * Is false until the first frame reaches fireConvertedFrameReady.
	 */
	public boolean isConvertedFrameFinal() {
		return m_bConvertedFrameFinal;
	}
	
	/**
	 * Turns a rendered VOLVISIMAGE into a BufferedImage and passes it to the listener, which must
	 * not be null. Returns 0 on success. For an unsupported Type, or a size no image can have, it
	 * returns E_INVALIDARG without calling convertedFrameReady.
	 */
	protected int fireConvertedFrameReady(hdrcRQFrameListener listener, VOLVISIMAGE ret, RENDER_PARAMS params) {

		// The early notice goes out before any check, so a hdrcRQFrameListener2 sees
		// convertedFrameIncoming even for a frame that is then refused.
		if(listener instanceof hdrcRQFrameListener2){
			((hdrcRQFrameListener2)listener).convertedFrameIncoming();
		}
		
        // Placeholder only: every path past the next switch either sets it or returns.
        int bufferType = 0;

        // stage 7 marks the final frame
        boolean isFinal = ret.Stage == RENDER_STAGE_FINAL;
        // Set before validation, so a frame with an unsupported Type still changes what
        // isConvertedFrameFinal reports.
        m_bConvertedFrameFinal = isFinal;
        
        // Used as given; a zero or negative dimension makes the BufferedImage constructor throw,
        // and the allocation step turns that into E_INVALIDARG.
        int width = ret.Width, height = ret.Height;

        // Each supported Type maps to one raster layout: LUMINANCE8 to one byte per pixel,
        // LUMINANCE12 to one 16-bit sample per pixel, RGB to three bytes per pixel.
        switch(ret.Type) {
        case IMAGE_TYPE_LUMINANCE8:
            bufferType = BufferedImage.TYPE_BYTE_GRAY;
            break;
        case IMAGE_TYPE_LUMINANCE12:
            bufferType = BufferedImage.TYPE_USHORT_GRAY;
            break;
        case IMAGE_TYPE_RGB:
            bufferType = BufferedImage.TYPE_3BYTE_BGR;
            break;
        default:
            return E_INVALIDARG;
        }

        // The buffer is reused when width, height and type all match; two 640x480 RGB frames share
        // one image, while a following 640x480 LUMINANCE8 frame forces a new one.
        if(null == m_pImgBuffer
                || m_pImgBuffer.getWidth() != width
                || m_pImgBuffer.getHeight() != height
                || bufferType != m_pImgBuffer.getType()) {
            
            // A size that cannot be allocated refuses the frame; the previous buffer is kept
            do {
                try {
                    // The constructor either returns an image or throws, so the loop ends after
                    // its first pass.
                    m_pImgBuffer = new BufferedImage(width, height, bufferType);
                } catch (Exception e) {
                    return E_INVALIDARG;
                }
            } while(m_pImgBuffer == null);
            
        }

        // The data buffer is the image's own backing array, so writes into it change m_pImgBuffer
        // in place without a copy.
        DataBuffer rawData = m_pImgBuffer.getRaster().getDataBuffer();

        // raw array needs to be typed according to the size
        // of the elements in the raster at this point
        switch(bufferType) {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_BYTE_GRAY:
            byte rawDataArray[] = ((DataBufferByte)rawData).getData();
            // Copies exactly the raster length, width*height bytes for gray or width*height*3 for
            // BGR, e.g. 24 bytes for a 4x2 RGB frame; a shorter ret.Data makes arraycopy throw.
            // Bytes go in unchanged, so each pixel's three bytes are read as blue, green, red.
            System.arraycopy(ret.Data, 0, rawDataArray, 0, rawDataArray.length);
            break;
        case BufferedImage.TYPE_USHORT_GRAY:
            // The raster holds width*height shorts, so ret.Data must supply twice that many bytes.
            short rawDataArray2[] = ((DataBufferUShort)rawData).getData();
            byte buffer[] = ret.Data;
            // big-endian 16-bit samples
            for(int i=0; i<rawDataArray2.length; i++) {
                // Masking with 0xFF stops a negative byte from sign-extending into the high bits;
                // for bytes 0x01 then 0x02 the sample is 0x0102, i.e. 258.
                short low = (short) (buffer[i * 2 + 1] & 0xFF);
                short high = (short) (buffer[i * 2 + 0] & 0xFF);
                short value = (short) (high << 8 | low);
                rawDataArray2[i] = value;
            }
            break;
        default:
            break;
        }

        // The listener receives the shared buffer, which the next frame overwrites in place, so a
        // listener that keeps the reference sees later pixels.
        listener.convertedFrameReady(m_pImgBuffer, params);
        return 0;
	}

	public int updateImage(VOLVISIMAGE toProcess) {
		return updateImage(toProcess, new RENDER_PARAMS());
	}
	public int updateImage(VOLVISIMAGE toProcess, RENDER_PARAMS rp) {
		return updateImage(m_nid, toProcess, rp);
	}
	protected native int updateImage(long nid, VOLVISIMAGE toProcess, RENDER_PARAMS rp);

	@Override
	public int renderFinal()
			throws IOException {
		return renderFinal(false, 0);
	}
	
	@Override
	public int renderFinal(boolean force, int timeout)
			throws IOException {
		return renderFinal(m_nid, force, timeout);
	}
	protected native int renderFinal(long nid, boolean force, int timeout) throws IOException;

	
	public int setCompressionType(int compressionType, int compressionLevel) {
		return setCompressionType(m_nid, compressionType, compressionLevel);
	}
	protected native int setCompressionType(long nid, int compressionType, int compressionLevel);

	
	protected int updateRenderParamMembers(RENDER_PARAMS rp) {
		return updateRenderParamMembers(m_nid, rp);
	}
	protected native int updateRenderParamMembers(long nid, RENDER_PARAMS rp);
	
	public int setFinalCompressionType(int compressionType, int compressionLevel) {
		return setFinalCompressionType(m_nid, compressionType, compressionLevel);
	}
	protected native int setFinalCompressionType(long nid, int compressionType, int compressionLevel) ;
	
	public int setMaximumFrameRate(int fps) {
		return setMaximumFrameRate(m_nid, fps);
	}
	protected native int setMaximumFrameRate(long nid, int fps);
	
	public int getMaximumFrameRate() {
		return getMaximumFrameRate(m_nid);
	}
	protected native int getMaximumFrameRate(long nid);
	
	
	@Override
	public int setRenderParams(RENDER_PARAMS rp) throws IOException {
		// Passing null polygon parameters means a mask of 0 reaches native code.
		return setRenderParams(rp, null);
	}

	public int waitForParamsToBeSet() {
		return waitForParamsToBeSet(m_nid);
	}
	protected native int waitForParamsToBeSet(long nid);

	@Override
	public int setCurvedMPRPath(final int id, final MATRIX44D path[], int nPoints) throws IOException {
		return setCurvedMPRPath(m_nid, id, path, nPoints);
	}
	protected native int setCurvedMPRPath(long nid, final int id, final MATRIX44D path[], int nPoints) throws IOException;

	/**
	 * Returns a new volume wrapper bound to the stored server context, or null when native code
	 * returns handle 0.
	 */
	public hdrcVolumeDataContext getCurvedReformat(int nAxisDirection, int nWidth, int nHeight, int nSliceStart, int nSliceEnd, float fSliceThickness, MATRIX44D vPath[][], int nPathLength) throws IOException {
		long nid = getCurvedReformat(m_nid, nAxisDirection, nWidth, nHeight, nSliceStart, nSliceEnd, fSliceThickness, vPath, nPathLength);
	    if(nid == 0) return null;
	    
	    return (new hdrcVolumeDataContext(m_serverContext, null, nid));
	}
	protected native long getCurvedReformat(long nid, int nAxisDirection, int nWidth, int nHeight, int nSliceStart, int nSliceEnd, float fSliceThickness, MATRIX44D vPath[][], int nPathLength) throws IOException;
	
	public int breakStreaming() {
		return breakStreaming(m_nid);
	}
	protected native int breakStreaming(long nid);
	
	public int clearQueue() {
		return clearQueue(m_nid);
	}
	protected native int clearQueue(long nid);
	
	public boolean isRendering() {
		return isRendering(m_nid);
	}
	protected native boolean isRendering(long nid);
	
	public boolean isFinalShown() {
		return isFinalShown(m_nid);
	}
	protected native boolean isFinalShown(long nid);
	
	public int setUseAdaptiveJPEGCompression(boolean enabled) throws IOException {
		return setUseAdaptiveJPEGCompression(m_nid, enabled);
	}
	protected native int setUseAdaptiveJPEGCompression(long nid, boolean enabled);
	
	public int setAdaptiveJPEGCompressionParam(ADAPTIVEJPEGPARAMS adaptiveJpegParams) throws IOException {
		return setAdaptiveJPEGCompressionParam(m_nid, adaptiveJpegParams);
	}
	protected native int setAdaptiveJPEGCompressionParam(long nid, ADAPTIVEJPEGPARAMS adaptiveJpegParams);
	
	public int stopThreads() throws InterruptedException {
		return stopThreads(m_nid);
	}
	protected native int stopThreads(long nid) throws InterruptedException;
	
	@Override
	public RENDER_PARAMS getRenderParamsCached()  {
		return getRenderParamsCached(m_nid);
	}
	protected native RENDER_PARAMS getRenderParamsCached(long nid);

	public RENDER_RANGE_PARAMS[] getTransferFunctionCached(int channel) {
		
		// Native code fills these preallocated entries in place, so all MAX_RENDER_RANGES_PARAMS
		// slots must exist before the call.
		RENDER_RANGE_PARAMS arr[] = new RENDER_RANGE_PARAMS[MAX_RENDER_RANGES_PARAMS];
		for(int i=0; i<MAX_RENDER_RANGES_PARAMS; i++) arr[i] = new RENDER_RANGE_PARAMS();
		
		int nRanges = getTransferFunctionCached(m_nid, arr, channel);
		// Only a negative count is checked; a nonnegative count is dropped and the full-length
		// array is returned.
		if(nRanges < 0) return null;
		return arr; //we may not use all the elements in this array...up to the calling sw to distinguish between set and un-set values.
	}
	protected native int getTransferFunctionCached(long nid, RENDER_RANGE_PARAMS setOutRngArray[], int channel);

	public RENDER_RANGE_PARAMS[] getTransferFunction(int channel) throws IOException {
		return getTransferFunction(channel, true);
	}
	public RENDER_RANGE_PARAMS[] getTransferFunction(int channel, boolean blocking) throws IOException {
		
		RENDER_RANGE_PARAMS arr[] = new RENDER_RANGE_PARAMS[MAX_RENDER_RANGES_PARAMS];
		for(int i=0; i<MAX_RENDER_RANGES_PARAMS; i++) arr[i] = new RENDER_RANGE_PARAMS();
		
		// As in the cached variant, the count only decides between null and the filled array.
		int nRanges = getTransferFunction(m_nid, arr, channel, blocking);
		if(nRanges < 0) return null;
		return arr; //we may not use all the elements in this array...up to the calling sw to distinguish between set and un-set values.
	}
	protected native int getTransferFunction(long nid, RENDER_RANGE_PARAMS setOutRngArray[], int channel, boolean blocking) throws IOException;
	
	public int getAndResetModifiedTFs() {
		// Supplies a four-slot array, ignores the native return value and returns only slot 0 cast
		// to int; a value of 5 there returns 5, while bits above 32 are dropped by the cast.
		long ret[] = new long[4];
		getAndResetModifiedTFs(m_nid, ret);
		return (int)ret[0];
	}
	/**
	 * Here the caller owns the array and gets the native return value instead of slot 0.
	 */
	public int getAndResetModifiedTFs(long modifiedTF[]) {
		return getAndResetModifiedTFs(m_nid, modifiedTF);
	}
	protected native int getAndResetModifiedTFs(long nid, long modifiedTF[]);
	
	public int setTransferFunction(int channel, RENDER_RANGE_PARAMS arr[]) throws IOException {
		return setTransferFunction(m_nid, channel, arr);
	}
	protected native int setTransferFunction(long nid, int channel, RENDER_RANGE_PARAMS arr[]) throws IOException;

    /**
     * bForced is not passed on; this behaves as setRenderParams(rp) with no polygon parameters.
     */
    @Override
    public int setRenderParams(RENDER_PARAMS rp, boolean bForced)
            throws IOException {
        return setRenderParams(rp, null);
    }

    @Override
    public int setViewMode(int mode) throws IOException {
        return setViewMode(m_nid, mode);
    }
    protected native int setViewMode(long nid, int mode) throws IOException;

    /**
     * bForce is not passed on; the call behaves as renderFinal() with force false and timeout 0.
     */
    @Override
    public int renderFinal(boolean bForce) throws IOException {
        return renderFinal();
    }
    /**
     * bAutoSkipMode is not passed on; only force and timeout reach native code.
     */
    @Override
    public int renderFinal(boolean bAutoSkipMode, boolean force, int timeout)
            throws IOException {
        return renderFinal(force, timeout);
    }
    @Override
    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp)
            throws IOException {
        return setRenderParams(m_nid, rp, pp);
    }
    
    /**
     * Converts polygon parameters into native handles and a mask; polygonParams is given to the
     * helper even when null, while the mask falls back to 0.
     */
    protected int setRenderParams(long nid, RENDER_PARAMS rp, POLYGON_PARAMS polygonParams)
            throws IOException {
        long[] polyNIDs = hdrcRenderEngineContext.getPolygonParamsNIDs(polygonParams);
        int mask = polygonParams != null ? polygonParams.Mask : 0;
        return setRenderParams(nid, rp, mask, polyNIDs);
    }
    protected native int setRenderParams(long nid, RENDER_PARAMS rp, int mask, long[] polyNIDs) throws IOException;
    
    /**
     * bForced is dropped and rp and pp are forwarded unchanged.
     */
    @Override
    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp,
            boolean bForced) throws IOException {
        return setRenderParams(rp, pp);
    }

}

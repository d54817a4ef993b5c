/*
 * Wraps one server-side render engine session, identified by the native handle m_nid, for Java
 * callers. Nearly every public method is a thin wrapper that passes m_nid to a protected native
 * method of the same name. Some wrappers first reshape their arguments: points become VECTOR3D
 * arrays, polygon params become a mask plus an array of call-list handles, and halfMRSlice is
 * packed into a four-element flags array. Ids that native calls return are wrapped in new volume
 * data and octree context objects that share this session's server context and serializer. The
 * class also implements the render params receiver interface by forwarding to the native get and
 * set calls, and a few methods of that interface throw instead.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.ADAPTIVEJPEGPARAMS;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.POINTVISIBLEINFO;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VERTEX3D;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.clientConfig;
import com.solmelin.hdrcsrv.hdrcDefines;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.io.IOException;

public class hdrcRenderEngineContext implements hdrcsrvsdConstants, clientConfig, hdrcIRenderParamsReceiver {
    static {
	// Runs once, when the class is initialized, so it always runs before any instance exists and
	// before any native method below can be called on one.
	JNICalls.initNativeCalls();
    }

    /**
     * Handle to the server-side session, passed first to every native call; set by the constructor
     * and reset to 0 by releaseSessionResources.
     */
    private long m_nid;

    /**
     * Returns the raw handle, which is 0 once releaseSessionResources has run.
     */
    public long GetNID() { return m_nid; };

    private hdrcServerContext m_serverContext;
    private hdrcSerializer m_ser;
    private hdrcVolumeDataContext m_vdcCached = null;

    /**
     * The server context and serializer are kept only to build the volume data and octree context
     * objects that wrap ids returned by native calls.
     */
    protected hdrcRenderEngineContext(hdrcServerContext sc, hdrcSerializer ser, long nid) {
	m_nid = nid;
	m_serverContext = sc;
	m_ser = ser;
    }

    /**
     * A null volume data or octree context is sent as handle 0, so either one can be cleared on
     * its own.
     */
    public int setVolumeData(hdrcVolumeDataContext vdc, hdrcOctreeContext octree) throws IOException {
	return setVolumeData(m_nid,
		vdc == null ? 0 : vdc.getNID(), octree == null ? 0 : octree.getNID());
    }

    protected native int setVolumeData(long nid, long lNIDVDC, long lNIDOctree) throws IOException;

    /**
     * Unlike setVolumeData, null entries are not mapped to 0 here; both arrays need at least
     * nFrames non-null entries, or a null or index exception is thrown before anything reaches the
     * server.
     */
    public int setVolumeData4D(hdrcVolumeDataContext[] vdc4D, hdrcOctreeContext[] octrees, int nFrames) throws IOException {
	long vdcs[] = new long[nFrames];
	long octs[] = new long[nFrames];
	for (int i = 0; i < nFrames; i++) {
	    vdcs[i] = vdc4D[i].getNID();
	    octs[i] = octrees[i].getNID();
	}
	return setVolumeData4D(m_nid, vdcs, octs, nFrames);
    }

    protected native int setVolumeData4D(long nid, long[] lNIDVDC4D, long[] lNIDOctree4D, int nFrames) throws IOException;

    /**
     * Sends no polygon params, a halfMRSlice of 0 and no range params.
     */
    public int setRenderParams(RENDER_PARAMS rp) throws IOException {
	return setRenderParams(rp, null, 0, null);
    }

    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp) throws IOException {
	return setRenderParams(rp, pp, 0, null);
    }

    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp, int halfMRSlice,
		RENDER_RANGE_PARAMS rangeParams[][]) throws IOException {
	// halfMRSlice is shifted left by one into flags[0] and the other three flags are zero; for
	// example, a halfMRSlice of 3 gives flags {6, 0, 0, 0}.
	return setRenderParams(m_nid, rp, pp, new long[] { halfMRSlice << 1, 0, 0, 0 }, rangeParams);
    }

    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp, long flags[],
		RENDER_RANGE_PARAMS rangeParams[][]) throws IOException {
	return setRenderParams(m_nid, rp, pp, flags, rangeParams);
    }

    protected int setRenderParams(long nid, RENDER_PARAMS rp, POLYGON_PARAMS pp, long flags[],
	    RENDER_RANGE_PARAMS rangeParams[][]) throws IOException {
	// A null pp gives a null handle array and a polygon mask of 0; otherwise pp.Mask is sent along
	// with one handle per call list.
	long[] polyParams = getPolygonParamsNIDs(pp);
	return setRenderParams(nid, rp, pp != null ? pp.Mask : 0, polyParams, flags, rangeParams);
    }

    protected native int setRenderParams(long nid, RENDER_PARAMS rp, int polygonMask, long[] polyParamsNIDs,
		long[] flags, RENDER_RANGE_PARAMS rangeParams[][])
	throws IOException;

    /**
     * A fresh RENDER_PARAMS is filled in by the native call; a negative status from that call
     * gives null instead of a partly filled object.
     */
    public RENDER_PARAMS getRenderParams() throws IOException {
	RENDER_PARAMS rp = new RENDER_PARAMS();
	if (getRenderParams(m_nid, rp) < 0)
	    return null;
	return rp;
    }

    protected native int getRenderParams(long nid, RENDER_PARAMS rp) throws IOException;


    public int render(VOLVISIMAGE vvi, VOLVISIMAGE render2DImage) throws IOException {
	return render(m_nid, vvi, render2DImage);
    }

    protected native int render(long nid, VOLVISIMAGE vvi, VOLVISIMAGE render2DImage) throws IOException;

    public int setRenderParamsRenderRead(RENDER_PARAMS rp, VOLVISIMAGE vviRead, VOLVISIMAGE render2DImage) throws IOException {
	return setRenderParamsRenderRead(m_nid, rp, vviRead, render2DImage);
    }

    protected native int setRenderParamsRenderRead(long nid, RENDER_PARAMS rp, VOLVISIMAGE vviRead, VOLVISIMAGE render2DImage)
	    throws IOException;

    public long getID() {
	return getID(m_nid);
    }

    protected native long getID(long nid);

    public boolean isRenderingFinished() throws IOException {
	return isRenderingFinished(m_nid);
    }

    protected native boolean isRenderingFinished(long nid) throws IOException;

    public int renderStreamed(VOLVISIMAGE vviRenderResults, RENDER_PARAMS rp, VOLVISIMAGE render2DImage)
		throws IOException {
        // This overload always requests stereo and sends no polygon params; through the overloads
        // below it also sends halfMRSlice 0 and no range params.
        return renderStreamed(vviRenderResults, rp, null, render2DImage, true);
    }

    public int renderStreamed(VOLVISIMAGE vviRenderResults, RENDER_PARAMS rp, VOLVISIMAGE render2DImage, boolean bStereo)
		throws IOException {
        return renderStreamed(vviRenderResults, rp, null, 0, null, render2DImage, bStereo);
    }

    public int renderStreamed(VOLVISIMAGE vviRenderResults, RENDER_PARAMS rp,
		POLYGON_PARAMS pp, VOLVISIMAGE render2DImage, boolean bStereo) throws IOException {
        return renderStreamed(vviRenderResults, rp, pp, 0, null, render2DImage, bStereo);
    }

    public int renderStreamed(VOLVISIMAGE vviRenderResults, RENDER_PARAMS rp, POLYGON_PARAMS pp, int halfMRSlice,
		RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE render2DImage, boolean bStereo) throws IOException {
	// Packs halfMRSlice into flags in the same way as setRenderParams.
	long[] flags = new long[] { halfMRSlice << 1, 0, 0, 0 };
	return renderStreamed(m_nid, vviRenderResults, rp, pp, flags, rangeParams, render2DImage, bStereo);
    }

    public int renderStreamed(VOLVISIMAGE vviRenderResults, RENDER_PARAMS rp, POLYGON_PARAMS pp, long[] flags,
		RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE render2DImage, boolean bStereo) throws IOException {
	return renderStreamed(m_nid, vviRenderResults, rp, pp, flags, rangeParams, render2DImage, bStereo);
    }

    protected int renderStreamed(long nid, VOLVISIMAGE vviRenderResults, RENDER_PARAMS rp, POLYGON_PARAMS pp,
	    long[] flags, RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE render2DImage, boolean bStereo)
        throws IOException {
	// Reduces the polygon params to a mask and call-list handles, as setRenderParams does, before
	// calling the native method.
	long[] polyParams = getPolygonParamsNIDs(pp);
	return renderStreamed(nid, vviRenderResults, rp, pp != null ? pp.Mask : 0, polyParams, flags, rangeParams,
		render2DImage, bStereo);
    }

    protected native int renderStreamed(long nid, VOLVISIMAGE vviRenderResults, RENDER_PARAMS rp, int polygonMask,
		long[] polyParamsNIDs, long[] flags, RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE render2DImage,
		boolean bStereo)
        throws IOException;

    /**
     * Returns E_NOTIMPL without contacting the server; the other renderFinal overloads below do
     * the same.
     */
    public int renderFinal() throws IOException {
	return hdrcDefines.E_NOTIMPL;
    }

    /**
     * PrimerEnter and PrimerExit do nothing here.
     */
    public void PrimerEnter() throws IOException {
    };

    public void PrimerExit(VOLVISIMAGE vvi) throws IOException {
    };

    public int renderFinal(boolean bAuto, int nForegroundQuality) throws IOException {
	return hdrcDefines.E_NOTIMPL;
    }

    public int renderFinal(boolean bAuto) throws IOException {
	return hdrcDefines.E_NOTIMPL;
    }

    public int shootRay(POINT pointRay[], RAYSTOPINFO rsiRay[], int nRays) throws IOException {
	return shootRay(m_nid, pointRay, rsiRay, nRays);
    }

    protected native int shootRay(long nid, POINT pointRay[], RAYSTOPINFO rsiRay[], int nRays) throws IOException;

    public int getPointVisibility(VERTEX3D[] points, POINTVISIBLEINFO[] pvi, int nPoints) throws IOException {
	// A null points array gives E_INVALIDARG and the server is not called.
	if (points == null)
	    return hdrcDefines.E_INVALIDARG;
	// The copy has points.length entries, and nPoints is passed on unchanged, so the two counts
	// are not checked against each other here.
	VECTOR3D[]	apt = new VECTOR3D[points.length];
	for (int i = 0; i < points.length; i++)
	    apt[i] = new VECTOR3D(points[i]);
	return getPointVisibility(apt, pvi, nPoints);
    }

    public int getPointVisibility(VECTOR3D[] points, POINTVISIBLEINFO[] pvi, int nPoints) throws IOException {
	return getPointVisibility(m_nid, points, pvi, nPoints);
    }

    protected native int getPointVisibility(long nid, VECTOR3D[] points, POINTVISIBLEINFO[] pvi, int nPoints)
		throws IOException;

    public int setCurvedMPRPath(int index, final MATRIX44D[] path, int nVoxelHeight) throws IOException {
	return setCurvedMPRPath(m_nid, index, path, nVoxelHeight);
    }

    protected native int setCurvedMPRPath(long nid, int index, final MATRIX44D[] path, int nVoxelHeight) throws IOException;

    public MATRIX44D[] getCurvedMPRPath() {
	return getCurvedMPRPath(m_nid);
    }

    protected native MATRIX44D[] getCurvedMPRPath(long nid);

    public hdrcVolumeDataContext
    getCurvedReformat(int nVoxelsX, int nVoxelsY, int nVoxelsZ,
		int nOutSizeX, int nOutSizeY, float fMMRadius,
		MATRIX44D mPath[][], int len) throws IOException {
	// Requests no DICOM transform and interpolation quality 0, and keeps only the volume data; the
	// octree from the result is not returned.
	GET_CURVED_REFORMAT_RESULT rslt =
	    getCurvedReformatEx(false, 0,
		    nVoxelsX, nVoxelsY, nVoxelsZ,
		    nOutSizeX, nOutSizeY, fMMRadius,
		    mPath, len);
	return rslt == null ? null : rslt.Data;
    }

    /**
     * An inner, non-static class, so each result can only be created through an instance of this
     * context.
     */
    public class GET_CURVED_REFORMAT_RESULT {
	public hdrcVolumeDataContext  Data;
	public hdrcOctreeContext Octree;
    }

    public GET_CURVED_REFORMAT_RESULT
    getCurvedReformatEx(boolean bWantDICOMTransform, int nInterpQuality,
		int nVoxelsX, int nVoxelsY, int nVoxelsZ,
		int nOutSizeX, int nOutSizeY, float fMMRadius,
		MATRIX44D mPath[][], int len) throws IOException {
	// The native call requires exactly two slots: ids[0] receives the volume data id and ids[1]
	// the octree id.
	long ids[] = new long[2];
	if (getCurvedReformatEx(m_nid, ids, bWantDICOMTransform, nInterpQuality,
		nVoxelsX, nVoxelsY, nVoxelsZ,
		nOutSizeX, nOutSizeY, fMMRadius,
		mPath, len) < 0)
	    return null;
	GET_CURVED_REFORMAT_RESULT rslt = new GET_CURVED_REFORMAT_RESULT();
	// Both ids are wrapped without a check for 0, unlike getVolumeDataContext, which returns null
	// for 0.
	rslt.Data = new hdrcVolumeDataContext(m_serverContext, m_ser, ids[0]);
	rslt.Octree = new hdrcOctreeContext(m_serverContext, m_ser, ids[1]);
	return rslt;
    }

    /**
     * Retrieves the volume data and octree ids for a curved MPR reformat.
     * 
     * @param arrayIdsOut
     *            An output parameter; must be an array of length 2 (ex.: long[]
     *            ids = new long[2];). ids[0] receives the volume data id;
     *            ids[1] receives the octree id.
     * @return a negative value on failure
     * @throws IOException in case of a communication error
     */
    public native int getCurvedReformatEx(long nid, long arrayIdsOut[], boolean bWantDICOMTransform, int nInterpQuality,
		int nVoxelsX, int nVoxelsY, int nVoxelsZ, int nOutSizeX, int nOutSizeY,
		float fMMRadius, MATRIX44D mPath[][], int len) throws IOException;

    public int shootRayFast(POINT pointRay[], RAYSTOPINFO rsiRay[], int nRays) throws IOException {
	return shootRayFast(m_nid, pointRay, rsiRay, nRays);
    }

    protected native int shootRayFast(long nid, POINT pointRay[], RAYSTOPINFO rsiRay[], int nRays) throws IOException;

    public int projectPoint(VERTEX3D sptPoint[], POINT pointResult[], int nPoints) throws IOException {
	if (sptPoint == null)
	    return hdrcDefines.E_INVALIDARG;
	// Only the first nPoints entries are copied, so sptPoint needs at least that many; a shorter
	// array throws an index exception.
	VECTOR3D[] aSptPoint = new VECTOR3D[nPoints];
	for (int i = 0; i < nPoints; i++)
	    aSptPoint[i] = new VECTOR3D(sptPoint[i]);
	return projectPoint(aSptPoint, pointResult, nPoints);
    }
    public int projectPoint(VECTOR3D sptPoint[], POINT pointResult[], int nPoints) throws IOException {
	return projectPoint(m_nid, sptPoint, pointResult, nPoints);
    }

    protected native int projectPoint(long nid, VECTOR3D sptPoint[], POINT pointResult[], int nPoints) throws IOException;

    public int releaseSessionResources() throws IOException {
	// The handle is cleared whatever status the server returns, so after this call every method on
	// this object sends handle 0.
	int rv = releaseSessionResources(m_nid);
	m_nid = 0;
	return rv;
    }

    protected native int releaseSessionResources(long nid) throws IOException;

    public int checkChannel() throws IOException {
	return checkChannel(m_nid);
    }

    protected native int checkChannel(long nid) throws IOException;

    public int setViewMode(int nViewMode) throws IOException {
	return setViewMode(m_nid,  nViewMode);
    }

    protected native int setViewMode(long nid, int nViewMode) throws IOException;

    public long waitForPrevRender() throws IOException {
	return waitForPrevRender(m_nid);
    }

    protected native long waitForPrevRender(long nid) throws IOException;

    public int setAdaptiveJPEGStatus(boolean bActivate) throws IOException {
	return setAdaptiveJPEGStatus(m_nid, bActivate);
    }

    protected native int setAdaptiveJPEGStatus(long nid, boolean bActivate) throws IOException;

    public int setAdaptiveJPEGCompressionParam(ADAPTIVEJPEGPARAMS ap) throws IOException {
	return setAdaptiveJPEGCompressionParam(m_nid, ap);
    }

    protected native int setAdaptiveJPEGCompressionParam(long nid, ADAPTIVEJPEGPARAMS ap) throws IOException;

    public boolean getAdaptiveJPEGStatus() throws IOException {
	return getAdaptiveJPEGStatus(m_nid);
    }

    protected native boolean getAdaptiveJPEGStatus(long nid) throws IOException;

    public int setTransferFunction(int nIdx, RENDER_RANGE_PARAMS rangeParams[]) throws IOException {
	return setTransferFunction(m_nid, nIdx, rangeParams);
    }

    protected native int setTransferFunction(long nid, int nIdx, RENDER_RANGE_PARAMS rangeParams[]) throws IOException;

    public RENDER_RANGE_PARAMS[] getTransferFunction(int nIdx) throws IOException {
	// Eight entries are allocated and each is filled with a new object before the call, because
	// the native method writes into the objects it is given; a negative status gives null.
	RENDER_RANGE_PARAMS rangeParams[] = new RENDER_RANGE_PARAMS[8];
	for (int i = 0; i < rangeParams.length; i++)
	    rangeParams[i] = new RENDER_RANGE_PARAMS();
	if (getTransferFunction(m_nid, nIdx, rangeParams) < 0)
	    return null;
	return rangeParams;
    }

    protected native int getTransferFunction(long nid, int nIdx, RENDER_RANGE_PARAMS rangeParams[]) throws IOException;

    public int setRenderParamsRenderAndSendPrevFrame(long nRenderRate, VOLVISIMAGE vviRead, RENDER_PARAMS rp,
	    VOLVISIMAGE rvi) throws IOException {
	// Same defaults as the shorter setRenderParams: no polygon params, halfMRSlice 0 and no range
	// params.
	return setRenderParamsRenderAndSendPrevFrame(nRenderRate, vviRead, rp, null, 0, null, rvi);
    }

    public int setRenderParamsRenderAndSendPrevFrame(long nRenderRate, VOLVISIMAGE vviRead, RENDER_PARAMS rp,
	    POLYGON_PARAMS pp, VOLVISIMAGE rvi) throws IOException {
	return setRenderParamsRenderAndSendPrevFrame(nRenderRate, vviRead, rp, pp, 0, null, rvi);
    }

    public int setRenderParamsRenderAndSendPrevFrame(long nRenderRate, VOLVISIMAGE vviRead, RENDER_PARAMS rp,
		POLYGON_PARAMS pp, int halfMRSlice, RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE rvi) throws IOException {
	// Packs halfMRSlice into flags[0] as setRenderParams does; for example, 2 becomes 4.
	long[] flags = new long[] { halfMRSlice << 1, 0, 0, 0 };
	return setRenderParamsRenderAndSendPrevFrame(m_nid, nRenderRate, vviRead, rp, pp, flags, rangeParams, rvi);
    }

    public int setRenderParamsRenderAndSendPrevFrame(long nRenderRate, VOLVISIMAGE vviRead, RENDER_PARAMS rp,
	    POLYGON_PARAMS pp, long[] flags, RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE rvi) throws IOException {
	return setRenderParamsRenderAndSendPrevFrame(m_nid, nRenderRate, vviRead, rp, pp, flags, rangeParams, rvi);
    }

    protected int setRenderParamsRenderAndSendPrevFrame(long nid, long nRenderRate, VOLVISIMAGE vviRead,
		RENDER_PARAMS rp, POLYGON_PARAMS pp, long[] flags, RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE rvi)
		throws IOException {
	long[] polyParams = getPolygonParamsNIDs(pp);
	return setRenderParamsRenderAndSendPrevFrame(nid, nRenderRate, vviRead, rp,
		pp != null ? pp.Mask : 0, polyParams, flags, rangeParams, rvi);
    }

    protected native int setRenderParamsRenderAndSendPrevFrame(long nid, long nRenderRate, VOLVISIMAGE vviRead,
		RENDER_PARAMS rp, int polygonMask, long[] polyParamsNIDs, long[] flags,
		RENDER_RANGE_PARAMS rangeParams[][], VOLVISIMAGE rvi) throws IOException;

    public int fastSwap(hdrcVolumeDataContext vdc, hdrcOctreeContext octree) throws IOException {
	// Unlike setVolumeData, neither argument may be null, since getNID is called on both.
	return fastSwap(m_nid, vdc.getNID(), octree.getNID());
    }

    protected native int fastSwap(long nid, long lNIDVDC, long lNIDOctree) throws IOException;

    public int projectVolumetricShadow() throws IOException {
        return projectVolumetricShadow(m_nid);
    }

    protected native int projectVolumetricShadow(long nid) throws IOException;

    public int setPhase(int nPhase) throws IOException {
	return setPhase(m_nid, nPhase);
    }

    protected native int setPhase(final long nid, int nPhase) throws IOException;

    public int setFramesPerPhase(int nFramesPerPhase) throws IOException {
	return setFramesPerPhase(m_nid, nFramesPerPhase);
    }

    protected native int setFramesPerPhase(long nid, int nFramesPerPhase) throws IOException;

    public int getFramesPerPhase() {
	return getFramesPerPhase(m_nid);
    }

    protected native int getFramesPerPhase(long nid);

    public hdrcServerContext getServerContext() {
	return m_serverContext;
    }

    public hdrcVolumeDataContext getVolumeDataContext() {
	// A new wrapper is built on each call from the handle the server reports, so separate calls
	// return distinct objects; a handle of 0 means no volume data is set and gives null.
	long nidvdc = getVolumeDataContext(m_nid);
	if (nidvdc == 0)
	    return null;
	return new hdrcVolumeDataContext(m_serverContext, m_ser, nidvdc);
    }

    protected native long getVolumeDataContext(long nid);

    public hdrcOctreeContext getOctreeContext() {
	// Builds a new wrapper on each call in the same way; a handle of 0 gives null.
	long nidoc = getOctreeContext(m_nid);
	if (nidoc == 0)
	    return null;
	return new hdrcOctreeContext(m_serverContext, m_ser, nidoc);
    }

    protected native long getOctreeContext(long nid);

    public int getTransferFunctionCount() {
	return getTransferFunctionCount(m_nid);
    }

    protected native int getTransferFunctionCount(long nid);




    //---
    //---	IRenderParamsReceiver impl
    //---
    //
    // This class is not a control. It gets its server-side render params
    // through its native methods and modifies them through other
    // native methods.
    // So, some of the following methods are not supported.
    //

    public RENDER_PARAMS getRenderParams(boolean bForceCopyFromServer) throws IOException {
	// bForceCopyFromServer is ignored; the params are always read from the server
	return getRenderParams();
    }

    /**
     * No copy of the params is kept on the Java side; they live on the server and are read each
     * time through getRenderParams.
     */
    public RENDER_PARAMS getRenderParamsCached() {
	throw new UnsupportedOperationException();
    }

    /**
     * Autonavigation is not supported on this object and always throws.
     */
    public int setAutonavigating(boolean bAutonavigating, double tSpan) {
	throw new UnsupportedOperationException();
    }

    public int setRenderParams(RENDER_PARAMS rp, boolean bForced) throws IOException {
	// bForced is ignored and assumed true
	return setRenderParams(rp);
    }

    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp, boolean bForced) throws IOException {
	// bForced is ignored here as well, and the params and polygon params are sent at once.
	return setRenderParams(rp, pp);
    }

    public hdrcRenderEngineContext getRenderEngineContext() {
	// Returns itself, so code written against the receiver interface can get an engine context
	// from this object in the same way as from a control.
	return this;
    }

    protected static long[] getPolygonParamsNIDs(POLYGON_PARAMS pp) {
	// A null pp gives null; a NumCallLists of 0 gives an empty array rather than null.
	if (pp == null)
	    return null;
	// pp.CallLists needs at least NumCallLists entries; each entry is reduced to its native handle
	// in list order.
	long[] polygonParamsNIDs = new long[pp.NumCallLists];
	for (int i = 0; i < pp.NumCallLists; i++)
	    polygonParamsNIDs[i] = pp.CallLists.get(i).getNID();
	return polygonParamsNIDs;
    }

    public int renderFinal(boolean bAutoSkipMode, boolean bAutoMinMax, int nForegroundQuality) throws IOException {
	return hdrcDefines.E_NOTIMPL;
    }

}

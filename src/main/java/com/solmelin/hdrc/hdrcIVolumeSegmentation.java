package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.FIND_PATH_PARAMS;
import com.solmelin.hdrcsrv.FIND_PATH_RESULT;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VERTEX3D;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.io.IOException;

/**
 * A volume segmentation engine, which uses an octree representation
 * to perform small edits.  Refine your volume data and octree(s) and
 * edit segmentation, potentially performing connectedness analysis, with
 * this object, which is attached to octree information.
 */
public class hdrcIVolumeSegmentation implements hdrcsrvsdConstants {
	
	static {
		JNICalls.initNativeCalls();
	}

	/**
	 * Native handle of this engine, passed to every native call. releaseSessionResources leaves it
	 * set.
	 */
	private long m_nid;
	
	protected hdrcIVolumeSegmentation(
			long nid, hdrcServerContext serCtx, hdrcSerializer ser) {
		m_nid = nid;
	}

	protected native long getId(long nid);
	
	/**
	 * 
	 * @return The ID of this context on the server.
	 */
	public long getId() {
		return getId(m_nid);
	}

	public long getNID() {
		return m_nid;
	}
	protected native int setVolumeData(long nid, long volumeId) throws IOException;
	/**
	 * Associates a particular octree with this volume
	 * segmentation engine.
	 * <p>
	 * Only one octree context can be associated
	 * with any particular volume segmentation engine, as internal data
	 * depend very much on the particular volume.
	 * @param octree The octree context, which is assumed to be built
	 * directly on top of a valid volume.
	 * @return An error code, zero if no error.
	 * 
	 * @category Initialization
	 */
	public int SetVolumeData(hdrcOctreeContext octree)
	throws IOException {
		// The octree is passed by its native handle, so it must not be null.
		return setVolumeData(m_nid, octree.getNID());
	}
	protected native int setSegmentationParams(long nid, SEGMENTATION_PARAMS segParams)
	throws IOException;
	/**
	 * Sets core segmentation parameters, including how much to smooth the
	 * data, various key thresholds, and how often to notify the client
	 * of progress.
	 * @param segParams The parameters to submit to the segmentation engine.
	 * @return An error code, zero if no error.
	 */
	public int SetSegmentationParams(SEGMENTATION_PARAMS segParams)
	throws IOException {
		return setSegmentationParams(m_nid, segParams);
	}
	
	protected native int getSegmentationParams(long nid, SEGMENTATION_PARAMS segParams)
	throws IOException;
	/**
	 * Gets the core segmentation parameters. These parameters
	 * control how smoothing is done and key threshold values.
	 * @return The parameters currently submitted to the segmentation
	 * engine, or null on error.
	 */
	public SEGMENTATION_PARAMS GetSegmentationParams()
	throws IOException {
		SEGMENTATION_PARAMS s = new SEGMENTATION_PARAMS();
		// Only negative codes count as errors here. A positive code still returns the filled
		// parameters, unlike FindPath and finishJobFindPath, which need exactly zero.
		if (getSegmentationParams(m_nid, s) < 0)  return null;
		return s;
	}	
	protected native int segment(long nid, VECTOR3D ptVoxel, int growthLocation,
	        int growthType) throws IOException;
	/**
	 * Grows a segmented object from one or more seed points, which you
	 * specify as voxel coordinates (using any of a number of flags).
	 * <p>
	 * In general, try to find a seed point known to be part of the particular
	 * object you are trying to segment.  In some cases this will be reasonably
	 * easy to infer, and other times it will not.
	 * </p><p>
	 * Note that in some special cases it may be sensible to grow more than
	 * one point at a time.  However, this typically runs slower as well
	 * as giving less control over the segmentation process.
	 * </p><p>
	 * The parameters that the core volume segmentation engine perform (via
	 * @{link #SetSegmentationParams}) are checked within the region
	 * where your seed point lies. If all parameters fall within specified
	 * ranges, the underlying octree structure cells will be grown,
	 * performing connectedness analysis and identifying voxels by label.
	 * </p><p>
	 *
	 * @param ptVoxelGrowth The voxel coordinate of one or more seed points.
	 * These are directly associated with the octree this volume segmentation
	 * engine is geared towards.
	 * @param growthLocation One of the following:
	 * <ul>
	 * <li>1 = ptVoxelGrowth.{x,y,z} is an integer index within the volume
	 * (0 <= {x,y,z} < Volume Size)
	 * <li>2 = ptVoxelGrowth.{x,y,z} is a fractional index within the volume
	 * (0 <= {x,y,z} < Volume Size - 1), where 0.5 is the center between
	 * two volume elements.
	 * <li>3 = ptVoxelGrowth.{x,y,z} is a direct octree alignment index
	 * (0 <= {x,y,z} < (1 &lt;&lt; octree_level)).  Usually, only those levels
	 * with bits in relatively high frequencies are segmented and so you
	 * should check the value {@link FirstSegmentationLevel} or use other
	 * tools to determine that the point you are growing will be able to be
	 * segmented.  However, more importantly, this location will in principle
	 * be a location one finds the object of interest at a good frequency
	 * level.  Consider identifying an easy point on a well-documented plane
	 * of an anatomical object to identify with certainty that it is or isn't
	 * within radiologic ranges.
	 * </ul>
	 * @param growthType How to grow.
	 * <ul>
	 * <li>0 - grow centrally. In the case of a fractional index, the dominant voxel
	 * that aligns with (int)(0.5 + coordinate)
	 * <li>1 - grow space boundary. In the case of a fractional index, all
	 * voxels around the seed index that are non-air, non-zero (according to
	 * the segmentation parameters) will be grown.
	 * <li>2 - grow complete boundary.  Same as #1, given integer index of a
	 * voxel someone has labeled as <i>not</i> reference data (and by leniently
	 * labeling a few extra ones) and the engine slowly but effectively tries
	 * to erase more and more around the shell of the initial area which could
	 * be the interior of the shell of an object or a big 3D region. 
	 * </ul>
	 * @return The number of voxels added by the given growth. May be zero or
	 * negative.
	 */
	public int Segment(VERTEX3D ptVoxelGrowth, int growthLocation,
	        int growthType) throws IOException {
		// VERTEX3D is wrapped in a VECTOR3D, so both overloads reach the same native segment call.
		return Segment(new VECTOR3D(ptVoxelGrowth), growthLocation, growthType);
	}
	
	/**
	 * Grows a segmented object from one or more seed points, which you
	 * specify as voxel coordinates (using any of a number of flags).
	 * <p>
	 * In general, try to find a seed point known to be part of the particular
	 * object you are trying to segment.  In some cases this will be reasonably
	 * easy to infer, and other times it will not.
	 * </p><p>
	 * Note that in some special cases it may be sensible to grow more than
	 * one point at a time.  However, this typically runs slower as well
	 * as giving less control over the segmentation process.
	 * </p><p>
	 * The parameters that the core volume segmentation engine perform (via
	 * @{link #SetSegmentationParams}) are checked within the region
	 * where your seed point lies. If all parameters fall within specified
	 * ranges, the underlying octree structure cells will be grown,
	 * performing connectedness analysis and identifying voxels by label.
	 * </p><p>
	 *
	 * @param ptVoxelGrowth The voxel coordinate of one or more seed points.
	 * These are directly associated with the octree this volume segmentation
	 * engine is geared towards.
	 * @param growthLocation One of the following:
	 * <ul>
	 * <li>1 = ptVoxelGrowth.{x,y,z} is an integer index within the volume
	 * (0 <= {x,y,z} < Volume Size)
	 * <li>2 = ptVoxelGrowth.{x,y,z} is a fractional index within the volume
	 * (0 <= {x,y,z} < Volume Size - 1), where 0.5 is the center between
	 * two volume elements.
	 * <li>3 = ptVoxelGrowth.{x,y,z} is a direct octree alignment index
	 * (0 <= {x,y,z} < (1 &lt;&lt; octree_level)).  Usually, only those levels
	 * with bits in relatively high frequencies are segmented and so you
	 * should check the value {@link FirstSegmentationLevel} or use other
	 * tools to determine that the point you are growing will be able to be
	 * segmented.  However, more importantly, this location will in principle
	 * be a location one finds the object of interest at a good frequency
	 * level.  Consider identifying an easy point on a well-documented plane
	 * of an anatomical object to identify with certainty that it is or isn't
	 * within radiologic ranges.
	 * </ul>
	 * @param growthType How to grow.
	 * <ul>
	 * <li>0 - grow centrally. In the case of a fractional index, the dominant voxel
	 * that aligns with (int)(0.5 + coordinate)
	 * <li>1 - grow space boundary. In the case of a fractional index, all
	 * voxels around the seed index that are non-air, non-zero (according to
	 * the segmentation parameters) will be grown.
	 * <li>2 - grow complete boundary.  Same as #1, given integer index of a
	 * voxel someone has labeled as <i>not</i> reference data (and by leniently
	 * labeling a few extra ones) and the engine slowly but effectively tries
	 * to erase more and more around the shell of the initial area which could
	 * be the interior of the shell of an object or a big 3D region. 
	 * </ul>
	 * @return The number of voxels added by the given growth. May be zero or
	 * negative.
	 */
	public int Segment(VECTOR3D ptVoxelGrowth, int growthLocation,
	        int growthType) throws IOException {
		// The native count is returned unchanged, negative values included.
		return segment(m_nid, ptVoxelGrowth, growthLocation,
		        growthType);
	}
	
	protected native int clear(long nid) throws IOException;
	/**
	 * Erases the current segmentation state.
	 * @return A result, zero if no error.
	 */
	public int Clear() throws IOException {
		// This form takes no flags. Clear(boolean, boolean) goes through the separate clearEx
		// entry point.
		return clear(m_nid);
	}
	
	protected native int clearEx(long nid, boolean bErase, boolean bAllowIllegalParamsOnClear)
	throws IOException;
	/**
	 * Erases the current segmentation state, with optional limitations.
	 * @return A result, zero if no error.
	 * @param bErase
	 * @param bAllowIllegalParamsOnClear
	 */
	public int Clear(boolean bErase, boolean bAllowIllegalParamsOnClear)
	throws IOException {
		return clearEx(m_nid, bErase, bAllowIllegalParamsOnClear);
	}
	
	protected native int invert(long nid) throws IOException;
	/**
	 * Inverts current segmented state.
	 * @return A result, zero if no error.
	 */
	public int Invert() throws IOException {
		// This form takes no flags. Invert(boolean) goes through invertEx.
		return invert(m_nid); 
	}
	
    protected native int invertEx(long nid, boolean innerSurfaceAreCutAway)
    throws IOException;
    /**
     * Inverts the current segmented state, allowing for an optional
     * limitation to only affect the inner surfaces.
     * @param bOnlyInnerSurfacesAreCutaway
     * @return An error code, zero if no error.
     */
	public int Invert(boolean bOnlyInnerSurfacesAreCutaway)
	throws IOException {
		return invertEx(m_nid, bOnlyInnerSurfacesAreCutaway);
	}
	
    protected native int freeHandCut(long nid, long volid, POINT[] pl,
            int emptyToAddMaterial, int tighterOrLooser) throws IOException;
 	/**
 	 * Free-hand cuts the segmentation structure based on the given
 	 * polyline. 
 	 * <p>
 	 * Note that using this function can add or remove to the current
 	 * segmentation but what happens to unprocessed data depends on the
 	 * underlying implementation.
 	 * @param re
 	 * @param polyline
 	 * @param emptyToAddMaterial
 	 * @param tighterOrLooser
 	 * @return An error code, zero if no error.
 	 */
 	public int FreeHandCut(hdrcRenderEngineContext re, POINT[] polyline,
 			int emptyToAddMaterial, int tighterOrLooser) throws IOException {
 		// The render engine is passed by its native handle, so re must not be null. The polyline
 		// array goes to the native layer as given.
 		return freeHandCut(m_nid, re.GetNID(), polyline,
 				emptyToAddMaterial, tighterOrLooser);
 	}
 	
    protected native int setGranularity(long nid, int granularity)
    throws IOException;
    /**
     * When editing, edit in 1 &lt;&lt;(this level) width chunks.
     * @return An error code, zero if no error.
     * @param cnOctreeLevels The number of octree levels per edit chunk.
     */
    public int SetGranularity(int cnOctreeLevels)
    throws IOException {
    	// Chunk width doubles with each level: 3 levels give chunks 1 << 3 = 8 wide.
    	return setGranularity(m_nid, cnOctreeLevels);
    }
    
    protected native int setFreeHandCutMode(long nid, long volid, int mode)
    throws IOException;
    /**
     * Sets the free-hand cut mode of the underlying volume engine.
     * @return An error code, zero if no error.
     * @param mode 0 for polyline cut, 1 for mask cut (must be a bitmap the
     * size of the client view window that is the cut), 2 for mask fill.
     */
    public int SetFreeHandCutMode(hdrcRenderEngineContext re, int mode)
    throws IOException {
        // The mode is set on the render engine passed in, through its native handle.
        return setFreeHandCutMode(m_nid, re.GetNID(), mode);
    }
    
    protected native int releaseSessionResources(long nid) throws IOException;
    /**
     * Releases the server-side resources of this segmentation engine.
     */
    public int releaseSessionResources() throws IOException {
    	// m_nid is kept after this call.
    	return releaseSessionResources(m_nid);
    }

	protected native int findPath(long nid, long volid, VECTOR3D startPos,
			VECTOR3D endPos, FIND_PATH_PARAMS opParams, FIND_PATH_RESULT opRes)
			throws IOException;
	/**
	 * For the given volume information, starting and ending index locations, 
	 * use potential function from start index to end index based on segmentation. 
	 * @param re The render engine context used for the underlying volume data.  
	 * @param startPos Index location in un-subsampled volume coordinates (whole voxel 3d array is valid).
	 * @param endPos Index location in un-subsampled volume coordinates.
	 * @param opParams Operation parameters for the algorithm.
	 * @return The result of the algorithm, or null if there was an error.
	 */
	public FIND_PATH_RESULT FindPath(hdrcRenderEngineContext re,
			VECTOR3D startPos, VECTOR3D endPos, FIND_PATH_PARAMS opParams)
			throws IOException {
		FIND_PATH_RESULT opRes = new FIND_PATH_RESULT();
		// Any non-zero native code gives null, and opRes is dropped.
		if (findPath(m_nid, re.GetNID(), startPos, endPos, opParams, opRes)
				!= 0)	return null;
		return opRes; 
	}
	
	
	protected native long startJobFindPath(long nid, long volid, VECTOR3D startPos,
			VECTOR3D endPos, FIND_PATH_PARAMS opParams) throws IOException;
	/**
	 * This is the same as {@link FindPath}, but non-blocking.
	 * 
	 * @return An ID representing this job.
	 */
	public long startJobFindPath(hdrcRenderEngineContext re,
			VECTOR3D startPos, VECTOR3D endPos, FIND_PATH_PARAMS opParams)
			throws IOException {
		// The job ID comes straight from the native layer. Pass it to finishJobFindPath to collect
		// the result.
		return startJobFindPath(m_nid, re.GetNID(), startPos, endPos,
				opParams);
	}
	
	protected native int finishJobFindPath(long nid, long jobId, FIND_PATH_RESULT findPathRes)
	throws IOException;
	/**
	 * Finishes job started with {@link startJobFindPath}.
	 * @return The FindPath result data, or null if the job did not complete successfully.
	 */
	public FIND_PATH_RESULT finishJobFindPath(long jobId) throws IOException {
		FIND_PATH_RESULT findPathRes = new FIND_PATH_RESULT();
		// Only an exact zero counts as success. Any other code gives null, and the partial result
		// is dropped.
		if (finishJobFindPath(m_nid, jobId, findPathRes) == 0) {
			return findPathRes;
		}
		return null;
	}

    public double AssessRangeFromPointArray(VECTOR3D[] arrPointsPatientSpace)
    throws IOException {
        // Takes points in patient space, not the voxel indices that Segment and FindPath use.
        return assessRangeFromPointArray(m_nid, arrPointsPatientSpace);
    }

    protected native double assessRangeFromPointArray(long nid, VECTOR3D[] arrPointsPatientSpace)
    throws IOException;
    
    public int CustomSegmentationFunction(int nChoiceNumber, String strXMLData,
    		hdrcVolumeDataContext oiVolume, hdrcOctreeContext oiOctree) throws IOException {
   		// Volume and octree are passed by native handle, so both must be non-null. nChoiceNumber
   		// and strXMLData go to the native side unchanged.
   		return customSegmentationFunction(m_nid, nChoiceNumber, strXMLData, oiVolume.getNID(), oiOctree.getNID());
    }

    protected native int customSegmentationFunction(long nid, int nChoiceNumber, String strXMLData,
    		long nidVolDataContext, long nidOctreeContext)
    throws IOException; 

}

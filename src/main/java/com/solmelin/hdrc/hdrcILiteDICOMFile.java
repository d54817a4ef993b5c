package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.DICOM_TAG_DATA;
import com.solmelin.hdrcsrv.DICOM_TAG_REQUEST;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.SET_TAGS_RESULT;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * Can be used for loading a file associated with an image
 * to be analyzed.
 *  <p><br>
 * Until {@link releaseSessionResources()} is called, the file data is retained
 * on the server, and subsequent calls which wish to still use this file object
 * do not require the re-sending of the entire binary.
 */
public class hdrcILiteDICOMFile implements hdrcDefines {
	
	static {
		// The native methods below need the JNI library loaded before any instance exists.
		JNICalls.initNativeCalls();
	}
	   
	// fields containing identifying info and other data
    private long m_nid;
    private String m_path;
    protected native long getID(long nid);
    
    /**
     * Package-only access creator.
     * @param serCtx
     * @param ser
     * @param nid This refers to the internal, native ID of this context.
     * @param path Local path this object was initialized with. Note that this file is not necessarily on the same machine
     * as the rendering server.
     */
    protected hdrcILiteDICOMFile(hdrcServerContext serCtx, hdrcSerializer ser, long nid, String path) {
        m_nid = nid;
        m_path = path;
    }
    
    /**
     * 
     * @return The ID of this object. Not very useful for this object.
     * */
    public long getId() {
        // Asks the native layer for the ID behind m_nid. This differs from getNID, which returns
        // the handle itself.
        return getID(m_nid);
    }

    /**
     * 
     * @return The internal local object's ID.
     */
    public long getNID() {
        return m_nid;
    }
    
    /**
     * Return the local path this object was initialized with. Note that this file is not necessarily on the same machine
     * as the rendering server.
     * */
    public String getPath() { return m_path; }
    
    protected native long releaseSessionResources(long nid) throws IOException;
    /**
     * This will delete data held by the server associated with this object from memory.
     * <b> It is imperative that you do not use this object again after this call, as it will no longer be associated
     * with a server-side file.
     * </b> */
    public long releaseSessionResources() throws IOException {
        // The handle is zeroed even when hr reports a failure, so later calls on this object pass
        // 0.
        long hr = releaseSessionResources(m_nid);
        m_nid = 0;
        return hr;
    }
    
    protected native long releaseSessionAllResources(long nid, long[] arrRelatedFileNIDs) throws IOException;
    /**
     * This will delete data held by the server associated with this object, and any related objects,
     * from memory.  Note that the array should not include this file in it.
     * <b> It is imperative that you do not use this object again after this call, as it will no longer be associated
     * with a server-side file.
     * </b> 
     */
    public long releaseSessionAllResources(hdrcILiteDICOMFile[] arrRelatedFiles) throws IOException {
    	// Related files are passed by their handles in the given order. An empty array sends only
    	// this file's handle, and a null entry throws NullPointerException.
    	long[] arrRelatedFileNIDs = new long[arrRelatedFiles.length];
    	for (int i = 0; i < arrRelatedFiles.length; i++)
    		arrRelatedFileNIDs[i] = arrRelatedFiles[i].getNID();
        long hr = releaseSessionAllResources(m_nid, arrRelatedFileNIDs);
        m_nid = 0;
        return hr;
    }
    
    
    protected native int getTags(long nid, DICOM_TAG_DATA[][] arrROFileVectorOfDICOMTagData,
    		long[] arrRelatedFileNIDs, DICOM_TAG_REQUEST[] arrDicomTagRequests) throws IOException;
    /**
     * Delivers to you each requested tag for each file.
     * @param arrRelatedFiles The array of related files, except for this file itself.
     * @param arrDicomTagRequests The array of DICOM tag requests.
     * @param arrROFileVectorOfDICOMTagData This will be the result.  One vector of DICOM tag data per file.
     * @return The result code of the native call.
     */
    public int getTags(hdrcILiteDICOMFile[] arrRelatedFiles, DICOM_TAG_REQUEST[] arrDicomTagRequests,
    		DICOM_TAG_DATA[][] arrROFileVectorOfDICOMTagData) throws IOException {
    	// Same handle mapping as releaseSessionAllResources. The caller's result array goes to the
    	// native call, and its code is returned unchanged.
    	long[] arrRelatedFileNIDs = new long[arrRelatedFiles.length];
    	for (int i = 0; i < arrRelatedFiles.length; i++)
    		arrRelatedFileNIDs[i] = arrRelatedFiles[i].getNID();
    	return getTags(m_nid, arrROFileVectorOfDICOMTagData, arrRelatedFileNIDs, arrDicomTagRequests);
    }
    
    protected native int setTags(long nid, long[]arrRelatedFileNIDs,
    		DICOM_TAG_REQUEST[] arrDICOMTagRequest, SET_TAGS_RESULT setTagsRes) throws IOException;
    /**
     * Sets tag values for the set of input files.
     * @param arrRelatedFiles The array of related files, except for this file itself.
     * @param arrDicomTagRequests The set of DICOM tag requests. Will be set
     * simultaneously in all files.
     * @param arrTagValuesToSet The values for all tags for all files; not passed on to the native call.
     * @return A matrix of result codes, one row per file, or null if the native call failed.
     */
    public int[][] setTags(hdrcILiteDICOMFile[] arrRelatedFiles,
    		DICOM_TAG_REQUEST[] arrDicomTagRequests,
    		DICOM_TAG_DATA[][] arrTagValuesToSet) throws IOException {
        	long[] arrRelatedFileNIDs = new long[arrRelatedFiles.length];
        	for (int i = 0; i < arrRelatedFiles.length; i++)
        		arrRelatedFileNIDs[i] = arrRelatedFiles[i].getNID();
        	SET_TAGS_RESULT setTagsRes = new SET_TAGS_RESULT();
        	// Any non-zero code, positive ones included, drops setTagsRes and returns null.
        	int nRes = setTags(m_nid, arrRelatedFileNIDs, arrDicomTagRequests, setTagsRes);
        	if (nRes != 0)
        		return null;
        	return setTagsRes.arrData;
    }
    
    /**
     * Not implemented; always returns null.
     * @param re The render engine to use for rendering.
     * @param arrRelatedFiles The list of other source files to be drawn
     * together with this one.
     * @param arrstrDestinationPathsAtServer The full paths where the images should be output.
     * @param arrRenderParams The render parameters to use.
     * @return Always null.
     */
    public int[] outputDICOMImages(
    		hdrcRenderEngineContext re,
    		hdrcILiteDICOMFile[]    arrRelatedFiles,
    		String[]                arrstrDestinationPathsAtServer,
    		RENDER_PARAMS[]         arrRenderParams) throws IOException {
    	return null;	
    }    
}

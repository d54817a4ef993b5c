package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.SCAN_DICOM_DIR_DATA;
import com.solmelin.hdrcsrv.hdrcDefines;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.io.IOException;
import java.net.UnknownHostException;

/** 
 *  The Client/Server remote procedure call resides in here.
 *  hdrcServerContext manages responsibilities such as communication between server and client,
 *  creation and destruction of hdrcRenderEngineContext connections 
 *  and other entities involved in the HD Render Client/Server execution.
 */
public class hdrcServerContext implements hdrcsrvsdConstants {

	/**
	 * Public lock object; nothing in this class takes it, so any locking on it is up to callers.
	 */
	public Object m_opMutex = new Object();

	class ThreadTime {
		public Thread m_thread;
		public long m_requestTime;
	}

	
	/**
	 * Handle of the native server context; 0 means no native object exists. Every native call
	 * below passes it, and disconnect() uses 0 to tell whether there is anything to release.
	 */
	protected long m_nid = 0;
	
	private hdrcSerializer m_ser;

	public native long getClientVersion();
	
	public long getNID() {
		return m_nid;
	}
	public long getServerVersion() {
		return getServerVersion(m_nid);
	}
	protected native long getServerVersion(long nid);

	////////////////////////////////////////////////////////////
	// Object Creation
	////////////////////////////////////////////////////////////

	protected native long createNativeObject();	
	protected native void destroyNativeObject(long nid);

	////////////////////////////////////////////////////////////
	// Connection and Disconnection
	////////////////////////////////////////////////////////////

	public hdrcServerContext(String hostName, int port) 
			throws UnknownHostException, IOException {
		// Connect options of 0 are passed when the caller gives none.
		connect(hostName, port, 0);
	}

	public hdrcServerContext(String hostName, int port, int connectOptions) 
			throws UnknownHostException, IOException {
		connect(hostName, port, connectOptions);
	}

	protected native long getStreamID(long nid);
	protected native int connect(long nid, String hostName, int port, int connectOptions) 
		throws UnknownHostException, IOException;
	protected native void disconnect(long nid) throws IOException;

    /**
     * Inner (non-static) class, so an instance needs an enclosing hdrcServerContext; connect()
     * throws it when the server reports it is busy.
     */
    public class ServerBusyIOException extends IOException {
        private static final long serialVersionUID = 2933941607806952770L;

		/**
         * Constructs an ServerBusyIOException with the specified detail message.
         * A detail message is a String that describes this particular exception.
         * @param s the String containing a detail message
         */
        public ServerBusyIOException(String s) {
            super(s);
        }
    }

	protected void connect(String hostName, int port, int connectOptions) 
			throws UnknownHostException, IOException {
		// Releases any native context left by an earlier connection first, so reconnecting does
		// not leak the previous native object.
		disconnect();
		
		m_nid = createNativeObject();
		if (m_nid == 0)
			throw new RuntimeException("Unable to create native server context");

		// Only 0, -2 and -3 are treated as failures; every other return value goes on to stream
		// creation.
		int c = connect(m_nid, hostName, port, connectOptions);
		if (c == 0) { // server temporarily busy
			// The native object is released before throwing, so m_nid is 0 after a busy reply, a
			// failed connection or a missing stream.
			disconnect();
			throw new ServerBusyIOException("");
		}
		if (c == -2) { // connection failed
			disconnect();
			throw new IOException("Failed to connect to specified host.");
		}
		if (c == -3) { // invalid server license
			throw new IOException("Invalid Server License File.");
		}
		long lJavaStreamID = getStreamID(m_nid);
		if (lJavaStreamID == 0) {
			disconnect();
			throw new RuntimeException("Unable to create native stream");
		}

		// The serializer is built only once a nonzero stream ID exists; every context created
		// below shares it.
		m_ser = new hdrcSerializer(lJavaStreamID);
	}

	/**
	 * Safe to call repeatedly: after the first call m_nid is 0 and later calls do nothing.
	 */
	public void disconnect() throws IOException {
		if (m_nid != 0) {
			// The connection is closed before the native object that owns it is destroyed.
			disconnect(m_nid);
			destroyNativeObject(m_nid);
			// Reset so later calls neither disconnect nor destroy the same handle twice.
			m_nid = 0;
		}
	}

	protected native void beginServerCall(long nid);
	public void beginServerCall() {
		beginServerCall(m_nid);
	}
	protected native void endServerCall(long nid);
	public void endServerCall() {
		endServerCall(m_nid);
	}

	protected native long createRenderEngine(long lServerID, int iRenderFlags)
            throws IOException;

	/**
	 * Creates a render context on the server.
	 * @param iRenderFlags
	 * @throws IOException
	 */
	public hdrcRenderEngineContext createRenderEngine(int iRenderFlags)
            throws IOException {
		// A server ID of 0 means creation failed; this and the other factory methods return null
		// rather than throwing, so callers must check for null.
		long lID = createRenderEngine(m_nid, iRenderFlags);
		if (lID == 0)
			return null;
		return new hdrcRenderEngineContext(this, m_ser, lID);
	}

	protected native long createVertexCallList(long lServerID)
            throws IOException;

	/**
	 * Creates a list of polygons to be rendered.
	 * 
	 * @throws IOException
	 */
	public hdrcVertexCallListContext createVertexCallList()
            throws IOException {
		long lID = createVertexCallList(m_nid);
		if (lID == 0)
			return null;
		return new hdrcVertexCallListContext(this, m_ser, lID);
	}
	
	/** Update the specified Call Lists based upon the previously rendered view */
	public int updateVertexCallLists(hdrcVertexCallListContext[] callLists) throws IOException {
		// A null array returns the error code without calling the server. A null element still
		// throws NullPointerException from getNID().
		if (callLists == null)
			return hdrcDefines.E_INVALIDARG;
		long[] lCallistIDs = new long[callLists.length];
		for (int i = 0; i < callLists.length; ++i) {
			// IDs keep the order of callLists.
			lCallistIDs[i] = callLists[i].getNID();
		}

		return updateVertexCallLists(m_nid, lCallistIDs);
	}

	protected native int updateVertexCallLists(long lServerID, long[] lCallistIDs);


	/**
	* Create an octree.
	*/
	public hdrcOctreeContext createOctree(long lVolume)
            throws IOException {
        // Defaults: bUseVolume false and octree type 1.
        return createOctree(lVolume, false, 1);
	}

	/**
	* Create an octree.
	*/
    public hdrcOctreeContext createOctree(long lVolume, int iOctreeType)
            throws IOException {
        return createOctree(lVolume, false, iOctreeType);
    }
    
    protected native long createOctreeEx2(long lServerID, long lVolume, boolean bUseVolume,
                                          int iOctreeType)
            throws IOException;

    public hdrcOctreeContext createOctree(long lVolume, boolean bUseVolume, 
                                          int iOctreeType)
            throws IOException {
        long lID = createOctreeEx2(m_nid, lVolume, bUseVolume, iOctreeType);
        if (lID == 0)
            return null;
        return new hdrcOctreeContext(this, m_ser, lID);
    }
	
	protected native long createVolumeSegmentation(long lServerID)
            throws IOException;

	/**
	* Create a Segmentation ID.
	*/
	public hdrcIVolumeSegmentation createVolumeSegmentation()
            throws IOException {
		long lID = createVolumeSegmentation(m_nid);
		if (lID == 0)
			return null;
		// Argument order differs from the other context constructors: the ID comes first.
		return new hdrcIVolumeSegmentation(lID, this, m_ser);
	}
	
	protected native long createPolygonUtil(long lServerID)
            throws IOException;
	
	public hdrcPolygonUtilContext createPolygonUtil() throws IOException {
		long lID = createPolygonUtil(m_nid);
		if (lID == 0)
			return null;
		// Unlike the other contexts, this one gets only the ID, not this context or the
		// serializer.
		return new hdrcPolygonUtilContext(lID);
	}
	
	/**
	 * Synchronous loading of a raw dataset.
	 * See loadCustomDataset and loadRawFiles
	 * 
	 * @param sPath				file path on the server ending with .raw file 
	 * @throws IOException
	 */
	public hdrcVolumeDataContext loadRawData(String sPath)
            throws IOException {
		// Dataset type 0 is what this raw-file loader passes; startJobLoadRawData also uses 0 for
		// .raw paths.
		return loadCustomDataset(hdrcDefines.LDO_RAW_DATASET_PATH, sPath);
	}
	
	/**
	 * Synchronous loading of a raw dataset.
	 * See loadRawData, loadCustomDataset and loadRawFiles
	 * 
	 * @param sPath				file path on the server ending with .raw file
	 * @throws IOException
	 */
	public hdrcVolumeDataContext loadVolumeData(String sPath)
            throws IOException {
		// Same as loadRawData.
		return loadRawData( sPath );
	}
	
	/**
	 * Synchronous loading of a DICOM directory.
	 * See loadCustomDataset and loadRawFiles
	 *  
	 * @param sPath				absolute path to the DICOM directory
	 * @throws IOException
	 */
	public hdrcVolumeDataContext loadDicomDirectory(String sPath)
            throws IOException {
		// Dataset type 1 is the value startJobLoadDicomDirectory also passes for a DICOM
		// directory; keep the two in step.
		return loadCustomDataset(hdrcDefines.LDO_DICOM_DIRECTORY, sPath);
	}
	
	protected native long loadRawFiles(long lServerID, RAW_DATASET_DESCRIPTION rdd)
            throws IOException;

	/**
	* Loads a series of raw files to provide a 3D volume representation for the render engine.
	* @param rdd An instance of class com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION.
	* @return Context for the loaded volume
	*/
	public hdrcVolumeDataContext loadRawFiles(RAW_DATASET_DESCRIPTION rdd)
            throws IOException {
		try {
			long lID = loadRawFiles(m_nid, rdd);
			if (lID == 0)
				return null;
			return new hdrcVolumeDataContext(this, m_ser, lID);
		}
		catch (IOException e) {
			// An I/O or connection failure reaches the caller with its cause.
			throw e;
		}
		catch (Exception e) {
			// Any other exception from the native load becomes a null return here.
			return null;
		}
	}	
	
	protected native long loadCustomDataset(long lServerID,
            int iDatasetType, String sPathToDataset)
            throws IOException;

	/**
	 * Synchronous method for loading a custom dataset.<br/>
	 * Supported types:  
	 * <ul> 
	 * <li>Raw files: Type eCUSTOM_RAW and the full path to the .raw file</li>
	 * <li>Dicom directory: Type eCUSTOM_DICOM_DIR and the full path to the directory</li>
	 * <li>Petrel 3D seismic: Type eCUSTOM_SGY and the full path to the .sgy file</li>
	 * </ul>
	 * See hdrcsrvsd#CUSTOM_DATASET_TYPE for the available dataset types. <br/>
	 * 
	 * @param iDatasetType		One of hdrcsrvsd#CUSTOM_DATASET_TYPE options
	 * @param sPathToDataset	absolute path to the dataset
	 * @return					Dataset context
	 * @throws 					IOException
	 */
	public hdrcVolumeDataContext loadCustomDataset(int iDatasetType, String sPathToDataset)
            throws IOException {
		long lID = loadCustomDataset(m_nid, iDatasetType, sPathToDataset);
		if (lID == 0)
			return null;
		return new hdrcVolumeDataContext(this, m_ser, lID);
	}	
	
	protected native long getJobInfo(long lServerID, long lJob, hdrcJobInfo job)
            throws IOException;

	public hdrcJobInfo getJobInfo(long lJob)
            throws IOException {
		hdrcJobInfo job = new hdrcJobInfo(0, 0);
		// Here the native return is a status, not an ID: 0 means success and job has been filled
		// in. Anything else gives null.
		long n = getJobInfo(m_nid, lJob, job);
		return (n == 0) ? job : null;
	}

	protected native int cancelJob(long lServerID, long lJob)
            throws IOException;

	/**
	 * Request to cancel an asynchronous job
	 * @param lJob
	 * @return status code returned by the server
	 * @throws IOException
	 */
	public int cancelJob(long lJob)
            throws IOException {
		return cancelJob(m_nid, lJob);
	}

	/** 
	 * Finish loading the volume. Finish the job!
	 * See finishJobCustomLoadDataset
	 * @param lJob
	 * @throws IOException
	 */
	public hdrcVolumeDataContext finishJobLoadDicomDirectory(long lJob)
            throws IOException {
		return finishJobCustomLoadDataset(lJob);
	}
	
	protected native long startJobLoadRawFiles(long lServerID, RAW_DATASET_DESCRIPTION rdd)
            throws IOException;

	/**
	* Asynchronous method for loading a series of raw files to provide a 3D volume representation 
	* for the render engine.
	* @param rdd An instance of class com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION.
	* @return Job Id
	*/
	public long startJobLoadRawFiles(RAW_DATASET_DESCRIPTION rdd)
            throws IOException {
		return startJobLoadRawFiles(m_nid, rdd);
	}
	
	protected native long startJobLoadCustomDataset(long lServerID, int iCustomVolumeType,
                                                    String sPathToFile)
            throws IOException;

	/**
	 * Asynchronous method for loading a custom dataset.<br/>
	 * See {@link hdrcsrvsd#CUSTOM_DATASET_TYPE} for a full list of available options.
	 * 
	 * @param iCustomVolumeType		One of supported CUSTOM_DATASET_TYPE data types  
	 * @param sPathToFile			absolute path to the dataset file
	 * @return						Job Id
	 * @throws IOException
	 */
	public long startJobLoadCustomDataset(int iCustomVolumeType, String sPathToFile)
            throws IOException{
		return startJobLoadCustomDataset(m_nid, iCustomVolumeType, sPathToFile);
	}
	
	protected native long startJobScanDICOMDirectory(long lServerID, String sDirPath)
            throws IOException;

	/**
	 * Starts an asynchronous job to scan given directory for
	 * DICOM files. On return from this method, you need to query for the actual job result.
	 * @param sDirPath
	 * @return Job Id
	 * @throws IOException
	 */
	public long startJobScanDICOMDirectory(String sDirPath)
            throws IOException {
		return startJobScanDICOMDirectory(m_nid, sDirPath);
	}

	protected native long startJobCreateOctree(long lServerID, long lVolume, boolean bUseVolume,
                                               int iOctreeType)
            throws IOException;

	/**
	 * Starts an asynchronous job to create an octree.
	 * @throws IOException
	 */
	public long startJobCreateOctree(long lVolume, boolean bUseVolume, int iOctreeType)
            throws IOException {
		return startJobCreateOctree(m_nid, lVolume, bUseVolume, iOctreeType);
	}

	protected native long startJobLoadDICOMFromFileList(long lServerID, String[] filePath)
            throws IOException;
	public long startJobLoadDICOMFromFileList(String[] filePath)
            throws IOException {
		return startJobLoadDICOMFromFileList(m_nid, filePath);
	}
	protected native long startJobLoadSeriesFromDICOMList(long lServerID, long[] fileID, String volumeID)
            throws IOException;
	public long startJobLoadSeriesFromDICOMList(hdrcILiteDICOMFile[] files, String volumeID)
            throws IOException {
		// Each entry must be non-null; IDs keep the order of files.
		long[]  fileID = new long[files.length];
		for (int i = 0; i < files.length; i++)
			fileID[i] = files[i].getNID();
		return startJobLoadSeriesFromDICOMList(m_nid, fileID, volumeID);
	}
	
	/**
	 * Loads a DICOM directory asynchronously.<br>
	 * This method is a synonym for {@link #startJobLoadCustomDataset(int iCustomVolumeType, String sPathToFile)}
	 * @param sDirPath The path to the directory containing the DICOM files. 
	 * @return Job Id
	 * @throws IOException
	 */
	public long startJobLoadDicomDirectory(String sDirPath)
            throws IOException {
		// Same dataset type as loadDicomDirectory.
		return startJobLoadCustomDataset(hdrcDefines.LDO_DICOM_DIRECTORY, sDirPath);
	}
	
	/**
	 * Loads a raw dataset asynchronously.<br>
	 * This method is a synonym for {@link #startJobLoadCustomDataset(int iCustomVolumeType, String sPathToFile)}
	 * @param sPath File path ending with .raw file or .sgy file
	 * @return	Job Id
	 * @throws IOException
	 */
	public long startJobLoadRawData(String sPath)
            throws IOException {
		// Type 6 is chosen only for paths ending in .sgy; every other path, including ones with
		// neither suffix, keeps type 0.
		int iCustomVolumeType = hdrcDefines.LDO_RAW_DATASET_PATH;
		if (sPath.endsWith(".raw"))
			iCustomVolumeType = hdrcDefines.LDO_RAW_DATASET_PATH;
		if (sPath.endsWith(".sgy"))
			iCustomVolumeType = hdrcDefines.LDO_SEGY_DATASET_PATH;
		
		return startJobLoadCustomDataset(iCustomVolumeType, sPath);
	}

	protected native long finishJobLoadRawFiles(long lServerID, long lJobID)
            throws IOException;

	public hdrcVolumeDataContext finishLoadRawFiles(long lJobID)
            throws IOException {
		long lID = finishJobLoadRawFiles(m_nid, lJobID);
		if (lID == 0)
			return null;

		return new hdrcVolumeDataContext(this, m_ser, lID);
	}
	
	protected native long finishJobCustomLoadDataset(long lServerID, long lJobID)
            throws IOException;

	public hdrcVolumeDataContext finishJobCustomLoadDataset(long lJobID)
            throws IOException {
		long lID = finishJobCustomLoadDataset(m_nid, lJobID);
		if (lID == 0)
			return null;

		return new hdrcVolumeDataContext(this, m_ser, lID);
	}
	
	protected native long finishJobLoadDICOMFromFileList(long lServerID, long lJobID, int nFiles, long[] nidFiles)
            throws IOException;
	public hdrcILiteDICOMFile[] finishJobLoadDICOMFromFileList(long lJobID, String[] sFilePaths)
            throws IOException {
		// The native call fills this array, one slot per path, in the same order as sFilePaths.
		long[] nidFiles = new long[sFilePaths.length];
		long n = finishJobLoadDICOMFromFileList(m_nid, lJobID, sFilePaths.length, nidFiles);
		// A nonzero status means the whole job failed, and no file objects are built.
		if (n != 0)
			return null;
		// Build array of files
        hdrcILiteDICOMFile[] file = new hdrcILiteDICOMFile[sFilePaths.length];
		for (int i = 0; i < sFilePaths.length; i++) {
			// A 0 handle marks a file that did not load. Its slot stays null so the result stays
			// aligned with sFilePaths: with 3 paths where the second fails, the result is {file0,
			// null, file2}.
			if (nidFiles[i] == 0)
				file[i] = null;
			else
				file[i] = new hdrcILiteDICOMFile(this, m_ser, nidFiles[i], sFilePaths[i]);
		}
		return file;
	}
	
	protected native long finishJobScanDICOMDirectory(long lServerID, long lJobID, SCAN_DICOM_DIR_DATA seriesData)
            throws IOException;
	public hdrcILiteDICOMFile[] finishJobScanDICOMDirectory(long lJobID)
            throws IOException {
		SCAN_DICOM_DIR_DATA seriesData = new SCAN_DICOM_DIR_DATA();
		// The native call fills seriesData.idFiles and seriesData.paths; 0 means success.
		long n = finishJobScanDICOMDirectory(m_nid, lJobID, seriesData);
		if (n != 0)
			return null;
	
		// Build array of files
        hdrcILiteDICOMFile[] file = new hdrcILiteDICOMFile[seriesData.idFiles.length];
		for (int i = 0; i < file.length; i++) {
			file[i] = new hdrcILiteDICOMFile(this, m_ser, seriesData.idFiles[i], seriesData.paths[i]);
		}
		return file;
	}

	protected native long finishJobLoadSeriesFromDICOMList(long lServerID, long lJobID)
            throws IOException;
	public hdrcVolumeDataContext finishJobLoadSeriesFromDICOMList(long lVolumeID)
            throws IOException
	{
		long lID = finishJobLoadSeriesFromDICOMList(m_nid, lVolumeID);
		if (lID == 0)
			return null;

		return new hdrcVolumeDataContext(this, m_ser, lID);
	}

	protected native long finishJobCreateOctree(long lServerID, long lJobID)
            throws IOException;
	public hdrcOctreeContext finishJobCreateOctree(long lVolumeID)
            throws IOException
	{
		long lID = finishJobCreateOctree(m_nid, lVolumeID);
		if (lID == 0)
			return null;

		return new hdrcOctreeContext(this, m_ser, lID);
	}

	protected native int loadPreset(long lServerID, String sXmlFileName,
			RENDER_PARAMS rp) throws IOException;
	public int loadPreset(String sXmlFileName, RENDER_PARAMS rp) throws IOException {
		return loadPreset(m_nid, sXmlFileName, rp);
	}
	
	protected native int savePreset(long lServerID, String sXmlFileName,
			RENDER_PARAMS rp) throws IOException;
	public int savePreset(String sXmlFileName, RENDER_PARAMS rp) throws IOException {
		return savePreset(m_nid, sXmlFileName, rp);
	}

	protected native long getObjectDataHolder(long lServerID, int iDataHolderType)
            throws IOException;

	public hdrcDataHolderContext getObjectDataHolder(int iDataHolderType)
            throws IOException {
		long lID = getObjectDataHolder(m_nid, iDataHolderType);
		if (lID == 0)
			return null;

		return new hdrcDataHolderContext(this, m_ser, lID);
	}

	protected native long scanDICOMDirectory(long lServerID, String sDirPath,
			SCAN_DICOM_DIR_DATA seriesData) throws IOException;
	public hdrcILiteDICOMFile[] scanDICOMDirectory(String sDirPath) throws IOException {
		SCAN_DICOM_DIR_DATA seriesData = new SCAN_DICOM_DIR_DATA();
		// Same contract as finishJobScanDICOMDirectory: status 0 means seriesData is filled,
		// anything else returns null.
		long n = scanDICOMDirectory(m_nid, sDirPath, seriesData);
		if (n != 0)
			return null;
	
		// Build array of files
        hdrcILiteDICOMFile[] file = new hdrcILiteDICOMFile[seriesData.idFiles.length];
		for (int i = 0; i < file.length; i++) {
			file[i] = new hdrcILiteDICOMFile(this, m_ser, seriesData.idFiles[i], seriesData.paths[i]);
		}
		return file;
	}
	
	protected native long loadDICOMFromFileList(long lServerID, String[] filePath, SCAN_DICOM_DIR_DATA seriesData)
			throws IOException;
	
	public hdrcILiteDICOMFile[] loadDICOMFromFileList(String[] filePath) throws IOException {
		SCAN_DICOM_DIR_DATA seriesData = new SCAN_DICOM_DIR_DATA();
		// Status 0 means seriesData is filled with parallel idFiles and paths; anything else
		// returns null.
		long n = loadDICOMFromFileList(m_nid, filePath, seriesData);
		if (n != 0)
			return null;
	
		// Build array of files
        hdrcILiteDICOMFile[] file = new hdrcILiteDICOMFile[seriesData.idFiles.length];
		for (int i = 0; i < file.length; i++) {
			file[i] = new hdrcILiteDICOMFile(this, m_ser, seriesData.idFiles[i], seriesData.paths[i]);
		}
		return file;
	}
	
	protected native long loadSeriesFromDICOMList(long lServerID, long[] fileID, String volumeID)
			throws IOException;
	public hdrcVolumeDataContext loadSeriesFromDICOMList(hdrcILiteDICOMFile[] files, String volumeID) throws IOException {
		// Each entry must be non-null; IDs keep the order of files.
		long[]  fileID = new long[files.length];
		for (int i = 0; i < files.length; i++)
			fileID[i] = files[i].getNID();
		long lID = loadSeriesFromDICOMList(m_nid, fileID, volumeID);
		if (lID == 0)
			return null;

		return new hdrcVolumeDataContext(this, m_ser, lID);
	}
	

	/**
	 * Static, so logging can be set before any connection exists.
	 */
	public static native int setLoggingEnabled(boolean bDetailed, int iFlags, String sFolderName);

	static {
		// Runs when the class loads, before any native method of this class can be called.
		JNICalls.initNativeCalls();
	}
}

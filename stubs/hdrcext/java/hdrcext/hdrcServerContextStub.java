/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcServerContext.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcJobInfo;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.SCAN_DICOM_DIR_DATA;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class hdrcServerContextStub {
	/** The stand-in's version, 1.0 as 0xMMMMmmmm; the server is this same code. */
	private static final long VERSION = 0x00010000L;

	public static long createNativeObject(hdrcServerContext self) {
		return Handles.put(new Server());
	}

	public static void destroyNativeObject(hdrcServerContext self, long nid) {
		disconnect(self, nid);
		Handles.remove(nid);
	}

	public static int connect(hdrcServerContext self, long nid, String host, int port, int options) {
		Server s = Handles.get(nid, Server.class);
		return s == null ? -2 : s.connect(host, port, options);
	}

	public static long getStreamID(hdrcServerContext self, long nid) {
		Server s = Server.of(nid);
		return s == null ? 0 : s.stream();
	}

	public static void disconnect(hdrcServerContext self, long nid) {
		Server s = Handles.get(nid, Server.class);
		if (s != null)
			s.disconnect();
	}

	public static long getClientVersion(hdrcServerContext self) {
		return VERSION;
	}

	public static long getServerVersion(hdrcServerContext self, long nid) {
		return Server.of(nid) == null ? 0 : VERSION;
	}

	public static int setLoggingEnabled(Class<?> c, boolean detailed, int flags, String folder) {
		return Server.setLogging(detailed, flags, folder);
	}

	public static void beginServerCall(hdrcServerContext self, long nid) {
		Server s = Handles.get(nid, Server.class);
		if (s != null)
			s.callLock.lock();
	}

	public static void endServerCall(hdrcServerContext self, long nid) {
		Server s = Handles.get(nid, Server.class);
		if (s != null && s.callLock.isHeldByCurrentThread())
			s.callLock.unlock();
	}

	/** iRenderFlags: the engine type, RENDER_ENGINE_ID_MPR/PAR/PER/MIP (0..3), or -1. */
	public static long createRenderEngine(hdrcServerContext self, long sid, int flags) {
		if (Server.of(sid) == null)
			return 0;
		Server.log("createRenderEngine " + flags);
		return Handles.put(new Engine(flags));
	}

	/** lVolume is the volume's handle; the octree starts with nothing segmented. */
	public static long createOctreeEx2(hdrcServerContext self, long sid, long volume, boolean useVolume, int type) {
		Volume v = Handles.get(volume, Volume.class);
		return Server.of(sid) == null || v == null ? 0 : Handles.put(new Octree(v));
	}

	public static long loadRawFiles(hdrcServerContext self, long sid, RAW_DATASET_DESCRIPTION rdd) {
		if (Server.of(sid) == null || rdd == null)
			return 0;
		Server.log("loadRawFiles " + rdd);
		try {
			return Handles.put(RawLoader.load(rdd));
		} catch (IOException e) {
			Server.log("loadRawFiles: " + e.getMessage());
			return 0;
		}
	}

	public static long loadCustomDataset(hdrcServerContext self, long sid, int type, String path) {
		if (Server.of(sid) == null)
			return 0;
		Server.log("loadCustomDataset " + type + " " + path);
		try {
			Volume v = loadCustom(type, path);
			return v == null ? 0 : Handles.put(v);
		} catch (IOException e) {
			Server.log("loadCustomDataset: " + e.getMessage());
			return 0;
		}
	}

	// DICOM, server jobs, presets and the data holder.

	/** Status natives: 0, or E_INVALIDARG for an unknown server; the DICOM files got handles. */
	private static int fill(long sid, List<Dicom> files, SCAN_DICOM_DIR_DATA data) {
		if (Server.of(sid) == null || files == null || data == null)
			return Engine.E_INVALIDARG;
		files.removeIf(d -> d == null);
		data.SetSize(files.size());
		for (int i = 0; i < files.size(); i++) {
			data.idFiles[i] = Handles.put(files.get(i));
			data.paths[i] = files.get(i).path;
		}
		return 0;
	}

	/** The held files of the handles, in order; null if one is not a held file. */
	private static List<Dicom> held(long[] ids) {
		List<Dicom> files = new ArrayList<Dicom>();
		for (int i = 0; ids != null && i < ids.length; i++)
			files.add(Handles.get(ids[i], Dicom.class));
		return ids == null || files.contains(null) ? null : files;
	}

	/** A missing directory gives E_NOT_FOUND; files that are not DICOM are left out. */
	public static long scanDICOMDirectory(hdrcServerContext self, long sid, String dir, SCAN_DICOM_DIR_DATA data) {
		try {
			return Server.of(sid) == null ? Engine.E_INVALIDARG : fill(sid, Dicom.scan(dir), data);
		} catch (IOException e) {
			return ServerJob.E_NOT_FOUND;
		}
	}

	/** The paths that are DICOM files, in order; the others are left out. */
	public static long loadDICOMFromFileList(hdrcServerContext self, long sid, String[] paths, SCAN_DICOM_DIR_DATA data) {
		try {
			return Server.of(sid) == null || paths == null ? Engine.E_INVALIDARG : fill(sid, Dicom.list(paths), data);
		} catch (IOException e) {
			return Engine.E_FAIL;
		}
	}

	/** volumeID (the caller's name for the volume) is only logged. */
	public static long loadSeriesFromDICOMList(hdrcServerContext self, long sid, long[] ids, String volumeID) {
		List<Dicom> files = held(ids);
		Server.log("loadSeriesFromDICOMList " + volumeID);
		try {
			return Server.of(sid) == null || files == null ? 0 : Handles.put(Dicom.series(files));
		} catch (IOException e) {
			Server.log("loadSeriesFromDICOMList: " + e.getMessage());
			return 0;
		}
	}

	public static long getJobInfo(hdrcServerContext self, long sid, long job, hdrcJobInfo info) {
		return Server.of(sid) == null ? Engine.E_INVALIDARG : ServerJob.info(job, info);
	}

	public static int cancelJob(hdrcServerContext self, long sid, long job) {
		return Server.of(sid) == null ? Engine.E_INVALIDARG : ServerJob.cancel(job);
	}

	public static long startJobLoadRawFiles(hdrcServerContext self, long sid, RAW_DATASET_DESCRIPTION rdd) {
		return Server.of(sid) == null || rdd == null ? 0 : ServerJob.start("loadRawFiles", () -> RawLoader.load(rdd));
	}

	public static long startJobLoadCustomDataset(hdrcServerContext self, long sid, int type, String path) {
		return Server.of(sid) == null ? 0 : ServerJob.start("load " + type + " " + path, () -> loadCustom(type, path));
	}

	public static long startJobScanDICOMDirectory(hdrcServerContext self, long sid, String dir) {
		return Server.of(sid) == null ? 0 : ServerJob.start("scan " + dir, () -> Dicom.scan(dir));
	}

	public static long startJobLoadDICOMFromFileList(hdrcServerContext self, long sid, String[] paths) {
		return Server.of(sid) == null || paths == null ? 0 : ServerJob.start("load DICOM files", () -> Dicom.list(paths));
	}

	public static long startJobLoadSeriesFromDICOMList(hdrcServerContext self, long sid, long[] ids, String volumeID) {
		List<Dicom> files = held(ids);
		return Server.of(sid) == null || files == null ? 0 : ServerJob.start("series " + volumeID, () -> Dicom.series(files));
	}

	public static long startJobCreateOctree(hdrcServerContext self, long sid, long volume, boolean useVolume, int type) {
		Volume v = Handles.get(volume, Volume.class);
		return Server.of(sid) == null || v == null ? 0 : ServerJob.start("octree", () -> new Octree(v));
	}

	private static long finish(long sid, long job, Class<?> c) {
		Object o = Server.of(sid) == null ? null : ServerJob.finish(job, c);
		return o == null ? 0 : Handles.put(o);
	}

	public static long finishJobLoadRawFiles(hdrcServerContext self, long sid, long job) {
		return finish(sid, job, Volume.class);
	}

	public static long finishJobCustomLoadDataset(hdrcServerContext self, long sid, long job) {
		return finish(sid, job, Volume.class);
	}

	public static long finishJobLoadSeriesFromDICOMList(hdrcServerContext self, long sid, long job) {
		return finish(sid, job, Volume.class);
	}

	public static long finishJobCreateOctree(hdrcServerContext self, long sid, long job) {
		return finish(sid, job, Octree.class);
	}

	/** The files the job found, or its error code. */
	@SuppressWarnings("unchecked")
	private static List<Dicom> files(long sid, long job, int[] status) {
		ServerJob j = Server.of(sid) == null ? null : ServerJob.end(job);
		status[0] = j == null ? Engine.E_INVALIDARG : j.result() instanceof List ? 0 : j.error() != 0 ? j.error() : Engine.E_INVALIDARG;
		return status[0] == 0 ? (List<Dicom>) j.result() : null;
	}

	public static long finishJobScanDICOMDirectory(hdrcServerContext self, long sid, long job, SCAN_DICOM_DIR_DATA data) {
		int[] status = new int[1];
		List<Dicom> files = files(sid, job, status);
		return status[0] != 0 ? status[0] : fill(sid, files, data);
	}

	/** Slot i gets the handle of path i's file, 0 where it is no DICOM file or cannot be read. */
	public static long finishJobLoadDICOMFromFileList(hdrcServerContext self, long sid, long job, int n, long[] nids) {
		int[] status = new int[1];
		List<Dicom> files = files(sid, job, status);
		if (status[0] != 0 || nids == null)
			return status[0] != 0 ? status[0] : Engine.E_INVALIDARG;
		for (int i = 0; i < Math.min(n, nids.length); i++)
			nids[i] = i < files.size() && files.get(i) != null ? Handles.put(files.get(i)) : 0;
		return 0;
	}

	/** RENDER_PARAMS.loadFromXML on the named file; E_NOT_FOUND or E_FAIL when it cannot be read. */
	public static int loadPreset(hdrcServerContext self, long sid, String file, RENDER_PARAMS rp) {
		if (Server.of(sid) == null || file == null || rp == null)
			return Engine.E_INVALIDARG;
		try (InputStream in = new FileInputStream(file)) {
			return rp.loadFromXML(in) ? 0 : Engine.E_FAIL;
		} catch (IOException e) {
			return ServerJob.E_NOT_FOUND;
		}
	}

	/** RENDER_PARAMS.saveToXML to the named file; E_FAIL when it cannot be written. */
	public static int savePreset(hdrcServerContext self, long sid, String file, RENDER_PARAMS rp) {
		if (Server.of(sid) == null || file == null || rp == null)
			return Engine.E_INVALIDARG;
		try (OutputStream out = new FileOutputStream(file)) {
			return rp.saveToXML(out) ? 0 : Engine.E_FAIL;
		} catch (IOException e) {
			return Engine.E_FAIL;
		}
	}

	/** Any type: see DataHolder. */
	public static long getObjectDataHolder(hdrcServerContext self, long sid, int type) {
		return Server.of(sid) == null ? 0 : Handles.put(new DataHolder(type));
	}

	/**
	 * The loaders of loadCustomDataset (and of its job form), by dataset type (LDO_*): 0 a .raw
	 * file, 1 a DICOM directory, 6 a SEG-Y file. Returns null for a type no loader reads; throws
	 * IOException for a file it cannot read.
	 */
	public static Volume loadCustom(int type, String path) throws IOException {
		switch (type) {
		case hdrcDefines.LDO_RAW_DATASET_PATH:
			return RawLoader.load(path);
		case hdrcDefines.LDO_DICOM_DIRECTORY:
			return Dicom.loadDirectory(path);
		case hdrcDefines.LDO_SEGY_DATASET_PATH:
			return SegyLoader.load(path);
		default:
			return null;
		}
	}

	/* Segmentation and meshes. */

	public static long createVolumeSegmentation(hdrcServerContext self, long sid) {
		return Server.of(sid) == null ? 0 : Handles.put(new Segmentation());
	}

	public static long createVertexCallList(hdrcServerContext self, long sid) {
		return Server.of(sid) == null ? 0 : Handles.put(new CallList());
	}

	/** The lists are shared with the renderer in this process; sending them clears their edited flag. */
	public static int updateVertexCallLists(hdrcServerContext self, long sid, long[] ids) {
		if (Server.of(sid) == null || ids == null)
			return Engine.E_INVALIDARG;
		for (long id : ids)
			if (Handles.get(id, CallList.class) == null)
				return Engine.E_INVALIDARG;
		for (long id : ids)
			Handles.get(id, CallList.class).edited = false;
		return 0;
	}

	public static long createPolygonUtil(hdrcServerContext self, long sid) {
		return Server.of(sid) == null ? 0 : Handles.put(new hdrcPolygonUtilContextStub.Util());
	}
}

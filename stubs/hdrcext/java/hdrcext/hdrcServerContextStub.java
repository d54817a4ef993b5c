/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcServerContext.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;

import java.io.IOException;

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

	/**
	 * The loaders of loadCustomDataset (and of its job form), by dataset type (LDO_*): 0 a .raw
	 * file. Returns null for a type no loader reads; throws IOException for a file it cannot read.
	 */
	public static Volume loadCustom(int type, String path) throws IOException {
		switch (type) {
		case 0:
			return RawLoader.load(path);
		default:
			return null;
		}
	}

	/* Part 3: segmentation and meshes. */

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

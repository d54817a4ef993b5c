/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcOctreeContext.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcOctreeContext;

public class hdrcOctreeContextStub {
	public static long getId(hdrcOctreeContext self, long nid) {
		return Handles.get(nid, Octree.class) != null ? nid : 0;
	}

	public static long releaseSessionResources(hdrcOctreeContext self, long nid) {
		if (Handles.get(nid, Octree.class) == null)
			return Engine.E_INVALIDARG;
		Handles.remove(nid);
		return 0;
	}
}

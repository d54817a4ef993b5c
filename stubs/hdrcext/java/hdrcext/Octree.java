/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

/**
 * An octree over a volume. It carries the segmentation: one byte per voxel, null while nothing is
 * segmented; a voxel whose byte is 0 is segmented away and not rendered.
 */
public class Octree {
	public final Volume volume;
	public byte[] segmentation;

	public Octree(Volume volume) {
		this.volume = volume;
	}

	public boolean visible(int i) {
		return segmentation == null || segmentation[i] != 0;
	}
}

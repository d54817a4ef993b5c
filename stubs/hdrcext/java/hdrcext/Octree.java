/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import java.util.Arrays;

/**
 * An octree over a volume. It carries the segmentation: one byte per voxel, null while nothing is
 * segmented; a voxel whose byte is 0 is segmented away and not rendered (unless setSegmented(false)
 * turned the map off). It also carries the colorization: one label per voxel, 0 for none, else
 * 1 + the index of the colour it is drawn in while colorization is enabled.
 */
public class Octree {
	public final Volume volume;
	public byte[] segmentation;
	/** Whether the map applies; every edit turns it on. */
	public boolean segmented = true;
	public byte[] labels;
	public boolean colorize;
	/** Colorization index newly labelled voxels get; transfer function the volume is drawn with. */
	public int activeIndex, activeTF;
	/** 0x00BBGGRR per colorization index. */
	public int[] colors = new int[0];
	/** Edits act on blocks of 1 << granularity voxels a side. */
	public int granularity;

	public Octree(Volume volume) {
		this.volume = volume;
	}

	public boolean visible(int i) {
		return !segmented || segmentation == null || segmentation[i] != 0;
	}

	/** Whether an applied map keeps no voxel at all. */
	public synchronized boolean keepsNone() {
		if (!segmented || segmentation == null)
			return false;
		for (byte b : segmentation)
			if (b != 0)
				return false;
		return true;
	}

	/** The segmentation map, made (all kept) on first use. */
	public synchronized byte[] map() {
		if (segmentation == null) {
			segmentation = new byte[volume.data.length];
			Arrays.fill(segmentation, (byte) 1);
		}
		segmented = true;
		return segmentation;
	}

	public synchronized byte[] labels() {
		if (labels == null)
			labels = new byte[volume.data.length];
		return labels;
	}

	/** The colour of voxel i while colorization is on, or -1. */
	public int color(int i) {
		int l = colorize && labels != null ? labels[i] & 0xFF : 0;
		return l > 0 && l <= colors.length ? colors[l - 1] : -1;
	}
}

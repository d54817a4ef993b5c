/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcVolumeDataContext.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;

import java.util.Arrays;

public class hdrcVolumeDataContextStub {
	public static long getID(hdrcVolumeDataContext self, long nid) {
		return Handles.get(nid, Volume.class) != null ? nid : 0;
	}

	/** Dimension, Spacing, Orientation (also as OrientationUser), Voi (all voxels) and data type. */
	public static int getVolumeDataParams(hdrcVolumeDataContext self, long nid, VOLUME_DATA_PARAMS p, boolean raw) {
		Volume v = Handles.get(nid, Volume.class);
		if (v == null || p == null)
			return Engine.E_INVALIDARG;
		p.Dimension.x = v.dx;
		p.Dimension.y = v.dy;
		p.Dimension.z = v.dz;
		p.Spacing.x = v.spacing[0];
		p.Spacing.y = v.spacing[1];
		p.Spacing.z = v.spacing[2];
		p.Orientation = new MATRIX44D(v.orientation);
		p.OrientationUser = new MATRIX44D(v.orientation);
		p.Voi.xr.Min = p.Voi.yr.Min = p.Voi.zr.Min = 0;
		p.Voi.xr.Max = v.dx - 1;
		p.Voi.yr.Max = v.dy - 1;
		p.Voi.zr.Max = v.dz - 1;
		p.DataType = 0; // integer voxels (RAW_FILE_DATA_DESCRIPTION.FDT_INTEGER)
		p.BitsPerPixel = p.RelevantBits = v.bits;
		p.HighBit = v.bits - 1;
		return 0;
	}

	/** histogram[v] = how many voxels hold value v, for the values the caller's array covers. */
	public static int getHistogram(hdrcVolumeDataContext self, long nid, int[] histogram) {
		Volume v = Handles.get(nid, Volume.class);
		if (v == null || histogram == null)
			return Engine.E_INVALIDARG;
		Arrays.fill(histogram, 0);
		for (int i = 0; i < v.data.length; i++) {
			int x = v.get(i);
			if (x >= 0 && x < histogram.length)
				histogram[x]++;
		}
		return 0;
	}

	public static long releaseSessionResources(hdrcVolumeDataContext self, long nid) {
		if (Handles.get(nid, Volume.class) == null)
			return Engine.E_INVALIDARG;
		Handles.remove(nid);
		return 0;
	}
}

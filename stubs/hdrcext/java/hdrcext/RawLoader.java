/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;
import com.solmelin.hdrcsrv.RAW_FILE_DATA_DESCRIPTION;
import com.solmelin.hdrcsrv.VECTOR3L;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads raw voxel files into a Volume. Any file that cannot be read throws IOException.
 */
public class RawLoader {
	/**
	 * The files of a RAW_DATASET_DESCRIPTION, slice after slice: per file its Offset, NumSlices (0:
	 * the rest), SlicePitch and LinePitch (0: tightly packed), NumBits (1..16), Signed and BigEndian.
	 */
	public static Volume load(RAW_DATASET_DESCRIPTION rdd) throws IOException {
		VECTOR3L d = rdd.Dimension;
		if (d.x <= 0 || d.y <= 0 || d.z <= 0 || rdd.Files == null || rdd.NumFiles > rdd.Files.length)
			throw new IOException("invalid raw dataset description");
		int bits = 8;
		boolean signed = false;
		for (int f = 0; f < rdd.NumFiles; f++) {
			RAW_FILE_DATA_DESCRIPTION fd = rdd.Files[f];
			if (fd.DataType != RAW_FILE_DATA_DESCRIPTION.FDT_INTEGER || fd.NumBits < 1 || fd.NumBits > 16)
				throw new IOException("unsupported voxel type in " + fd.FileName);
			bits = Math.max(bits, fd.NumBits > 8 ? 16 : 8);
			signed |= fd.Signed;
		}
		Volume v = new Volume(d.x, d.y, d.z, bits, signed);
		double[] sp = { rdd.Spacing.x, rdd.Spacing.y, rdd.Spacing.z };
		for (int k = 0; k < 3; k++)
			v.spacing[k] = sp[k] > 0 ? sp[k] : 1;
		v.orientation = new MATRIX44D(rdd.Orientation);
		if (v.orientation.getXVector().length() == 0)
			v.orientation.setIdentity();
		int z = 0;
		for (int f = 0; f < rdd.NumFiles && z < d.z; f++) {
			RAW_FILE_DATA_DESCRIPTION fd = rdd.Files[f];
			int bpv = fd.NumBits > 8 ? 2 : 1;
			long line = fd.LinePitch > 0 ? fd.LinePitch : (long) d.x * bpv;
			long slice = fd.SlicePitch > 0 ? fd.SlicePitch : line * d.y;
			long n = fd.NumSlices > 0 ? Math.min(fd.NumSlices, d.z - z) : d.z - z;
			byte[] buf = new byte[(int) (line * (d.y - 1) + (long) d.x * bpv)];
			try (RandomAccessFile in = new RandomAccessFile(fd.FileName, "r")) {
				for (int s = 0; s < n; s++, z++) {
					ServerJob.step(z, d.z);
					in.seek(fd.Offset + s * slice);
					in.readFully(buf);
					for (int y = 0; y < d.y; y++)
						for (int x = 0; x < d.x; x++)
							v.set(x, y, z, sample(buf, (int) (y * line) + x * bpv, bpv, fd));
				}
			}
		}
		if (z < d.z)
			throw new IOException("the files hold " + z + " of " + d.z + " slices");
		return v;
	}

	private static int sample(byte[] b, int i, int bpv, RAW_FILE_DATA_DESCRIPTION fd) {
		int raw = b[i] & 0xFF;
		if (bpv == 2)
			raw = fd.BigEndian ? (raw << 8) | (b[i + 1] & 0xFF) : raw | (b[i + 1] & 0xFF) << 8;
		raw &= (1 << fd.NumBits) - 1;
		if (fd.Signed && (raw & (1 << (fd.NumBits - 1))) != 0)
			raw -= 1 << fd.NumBits;
		return raw;
	}

	/**
	 * A .raw path alone: a cube whose edge follows from the file size, 8-bit if the size is a
	 * cube, else 16-bit little-endian; spacing 1.
	 */
	public static Volume load(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile() || !file.canRead())
			throw new IOException("cannot read " + path);
		long size = file.length();
		int bits = 8;
		long edge = Math.round(Math.cbrt(size));
		if (edge * edge * edge != size) {
			bits = 16;
			edge = Math.round(Math.cbrt(size / 2));
			if (2 * edge * edge * edge != size)
				throw new IOException(path + ": " + size + " bytes is no cube of 8- or 16-bit voxels");
		}
		RAW_DATASET_DESCRIPTION rdd = new RAW_DATASET_DESCRIPTION(path);
		rdd.Dimension.x = rdd.Dimension.y = rdd.Dimension.z = (int) edge;
		rdd.Files[0].NumBits = (short) bits;
		return load(rdd);
	}
}

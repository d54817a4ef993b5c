package hdrcext;

import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes small .raw volumes for the tests and loads them through the SDK. */
class TestVolumes {
	interface Voxel {
		int value(int x, int y, int z);
	}

	/** An n^3 8-bit .raw cube. */
	static Path cube(Path dir, int n, Voxel f) throws IOException {
		byte[] b = new byte[n * n * n];
		for (int z = 0; z < n; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					b[(z * n + y) * n + x] = (byte) f.value(x, y, z);
		return Files.write(dir.resolve("cube" + n + ".raw"), b);
	}

	/** An n^3 cube of 0 with a block of 200 over [lo, hi) on each axis. */
	static hdrcVolumeDataContext block(hdrcServerContext sc, Path dir, int n, int lo, int hi) throws IOException {
		Path p = cube(dir, n, (x, y, z) -> x >= lo && x < hi && y >= lo && y < hi && z >= lo && z < hi ? 200 : 0);
		return sc.loadCustomDataset(0, p.toString());
	}

	/** How many voxels of a segmentation map are segmented away. */
	static int zeros(byte[] map) {
		int n = 0;
		for (byte b : map)
			n += b == 0 ? 1 : 0;
		return n;
	}
}

/*
 * Exercises the server context against a server at localhost port 4000: connecting and
 * disconnecting, loading raw volumes described field by field or inferred from the file, and
 * logging commands to a folder. Each test opens its own context and disconnects it at the end.
 * Anonymous subclasses override the protected hooks `destroyNativeObject` and `loadRawFiles(long,
 * …)` to watch a failed connect release its native object, or to force a transport error. Failures
 * show in two ways: a missing file makes a load return null, while an `IOException` from the hook
 * propagates to the caller.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;
import com.solmelin.hdrcsrv.RAW_FILE_DATA_DESCRIPTION;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerContextTest {
	@Test
	void connectsAndDisconnects() throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		assertNotEquals(0, sc.getNID());
		assertTrue(sc.getServerVersion() > 0);
		sc.disconnect();
		assertEquals(0, sc.getNID());
		long[] destroyed = { 0 };
		// The subclass records the handle passed to `destroyNativeObject`, so the test can see
		// that the constructor released it before throwing.
		IOException e = assertThrows(IOException.class, () -> new hdrcServerContext("no-such-host.invalid", 4000) {
			@Override
			protected void destroyNativeObject(long nid) {
				destroyed[0] = nid;
				super.destroyNativeObject(nid);
			}
		});
		assertEquals("Failed to connect to specified host.", e.getMessage());
		assertNotEquals(0, destroyed[0]); // the native context made for the attempt is released
	}

	@Test
	void loadsRawFilesAsDescribed(@TempDir Path dir) throws IOException {
		// 4x3x2 voxels of 12 bits, big-endian, after a 10-byte header: value x + 10y + 100z
		ByteBuffer b = ByteBuffer.allocate(10 + 2 * 24);
		// The allocation is zeroed, so skipping ahead leaves the 10-byte header as zeros.
		b.position(10);
		for (int z = 0; z < 2; z++)
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 4; x++)
					b.putShort((short) (0xF000 | (x + 10 * y + 100 * z)));
		Path file = Files.write(dir.resolve("v.dat"), b.array());
		RAW_DATASET_DESCRIPTION rdd = new RAW_DATASET_DESCRIPTION(file.toString());
		rdd.Dimension.x = 4;
		rdd.Dimension.y = 3;
		rdd.Dimension.z = 2;
		rdd.Spacing.x = rdd.Spacing.y = 0.5;
		rdd.Spacing.z = 2;
		RAW_FILE_DATA_DESCRIPTION f = rdd.Files[0];
		f.Offset = 10;
		f.NumSlices = 2;
		f.NumBits = 12;
		f.BigEndian = true;
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext vdc = sc.loadRawFiles(rdd);
		VOLUME_DATA_PARAMS vdp = vdc.getVolumeDataParams();
		assertEquals(4, vdp.Dimension.x);
		assertEquals(3, vdp.Dimension.y);
		assertEquals(2, vdp.Dimension.z);
		assertEquals(2.0, vdp.Spacing.z);
		// The loaded volume is expected to have an identity orientation, since the description
		// sets none.
		assertEquals(1.0, vdp.Orientation.m22);
		// 4096 bins cover every 12-bit value; `getHistogram` returns 0 on success.
		int[] h = new int[4096];
		assertEquals(0, vdc.getHistogram(h));
		assertEquals(1, h[123]);
		assertEquals(1, h[0]);
		assertEquals(0, h[124]);
		assertEquals(24, java.util.Arrays.stream(h).sum());

		// Reusing the same description with a missing file gives null rather than an exception.
		f.FileName = dir.resolve("missing.dat").toString();
		assertNull(sc.loadRawFiles(rdd));
		sc.disconnect();

		// The forced `IOException` from the hook must reach the caller unchanged through the
		// public `loadRawFiles`.
		hdrcServerContext lost = new hdrcServerContext("localhost", 4000) {
			@Override
			protected long loadRawFiles(long nid, RAW_DATASET_DESCRIPTION d) throws IOException {
				throw new IOException("connection lost");
			}
		};
		assertEquals("connection lost", assertThrows(IOException.class, () -> lost.loadRawFiles(rdd)).getMessage());
		lost.disconnect();
	}

	@Test
	void loadsARawCube(@TempDir Path dir) throws IOException {
		// In a 5^3 cube, the plane x == 2 holds 25 voxels of 7 and the other 100 voxels hold 1.
		Path p = TestVolumes.cube(dir, 5, (x, y, z) -> x == 2 ? 7 : 1);
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext vdc = sc.loadCustomDataset(0, p.toString());
		VOLUME_DATA_PARAMS vdp = vdc.getVolumeDataParams();
		assertEquals(5, vdp.Dimension.z);
		assertEquals(8, vdp.BitsPerPixel);
		int[] h = new int[256];
		vdc.getHistogram(h);
		assertEquals(25, h[7]);
		assertEquals(100, h[1]);
		// 2 * 3^3 bytes: a 16-bit little-endian cube of edge 3
		Path p16 = Files.write(dir.resolve("w.raw"), new byte[54]);
		// Loading by file alone, 54 bytes are expected to be taken as a 3x3x3 cube of 16-bit
		// voxels.
		assertEquals(3, sc.loadRawData(p16.toString()).getVolumeDataParams().Dimension.x);
		assertNull(sc.loadCustomDataset(0, dir.resolve("none.raw").toString()));
		assertEquals(0, vdc.releaseSessionResources());
		sc.disconnect();
	}

	@Test
	void loggingGoesToTheFolderGiven(@TempDir Path dir) throws IOException {
		assertEquals(0, hdrcServerContext.setLoggingEnabled(false, hdrcDefines.TO_SHOW_COMMANDS, dir.toString()));
		try {
			new hdrcServerContext("localhost", 4000).disconnect();
		} finally {
			// Logging is reset in finally, so a failed connect still leaves it off for later
			// tests.
			hdrcServerContext.setLoggingEnabled(false, hdrcDefines.TO_NONE, null);
		}
		try (java.util.stream.Stream<Path> logs = Files.list(dir)) {
			// Only the first file in the folder is read; it must record both the connect to
			// localhost:4000 and the disconnect.
			String log = Files.readString(logs.findFirst().orElseThrow());
			assertTrue(log.contains("connect localhost:4000") && log.contains("disconnect"), log);
		}
	}
}

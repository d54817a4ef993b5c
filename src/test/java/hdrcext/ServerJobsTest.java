/*
 * Runs server jobs through their start, poll and finish cycle: loading raw files and raw data,
 * building an octree, and loading a SEG-Y file, with presets and data holders alongside. A job is
 * started with a `startJob…` call, polled by `await` until its progress reaches 100, then
 * collected with the matching `finish…` call. After that the server no longer knows the job, so
 * `getJobInfo` returns null. A cancelled job, or one on a missing file, still runs to 100 but
 * reports an error and finishes with null. The data-holder test also checks that a reply cut short
 * does not block another thread's retrieval.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcDataHolderContext;
import com.solmelin.hdrc.hdrcJobInfo;
import com.solmelin.hdrc.hdrcSerializerJava;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerJobsTest {
	/** Polls the job until it ends; its progress never goes back. */
	static hdrcJobInfo await(hdrcServerContext sc, long job) throws Exception {
		hdrcJobInfo info;
		for (int last = 0; (info = sc.getJobInfo(job)).m_prog < 100; last = info.m_prog) {
			assertTrue(info.m_prog >= last);
			Thread.sleep(1);
		}
		return info;
	}

	@Test
	void loadsRawFilesAsAJob(@TempDir Path dir) throws Exception {
		// A 40^3 cube whose voxels equal their z, described explicitly as 8-bit with 40 on each
		// axis.
		Path p = TestVolumes.cube(dir, 40, (x, y, z) -> z);
		RAW_DATASET_DESCRIPTION rdd = new RAW_DATASET_DESCRIPTION(p.toString());
		rdd.Dimension.x = rdd.Dimension.y = rdd.Dimension.z = 40;
		rdd.Files[0].NumBits = 8;
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		long job = sc.startJobLoadRawFiles(rdd);
		assertEquals(0, await(sc, job).m_err);
		hdrcVolumeDataContext vdc = sc.finishLoadRawFiles(job);
		assertEquals(40, vdc.getVolumeDataParams().Dimension.z);
		// Finishing a job removes it, so its info is gone.
		assertNull(sc.getJobInfo(job));

		long octree = sc.startJobCreateOctree(vdc.getNID(), false, 1);
		assertNotNull(sc.finishJobCreateOctree(octree));
		sc.disconnect();
	}

	@Test
	void aCancelledJobFinishesWithNull(@TempDir Path dir) throws Exception {
		Path p = TestVolumes.cube(dir, 40, (x, y, z) -> x);
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		long job = sc.startJobLoadRawData(p.toString());
		// Cancelling returns 0 at once, but the job still has to be polled to its end, where it
		// reports `E_ABORT`.
		assertEquals(0, sc.cancelJob(job));
		assertEquals(ServerJob.E_ABORT, await(sc, job).m_err);
		assertNull(sc.finishJobCustomLoadDataset(job));

		// A missing file does not fail the start; the error shows only in the finished job's info.
		job = sc.startJobLoadRawData(dir.resolve("none.raw").toString());
		assertNotEquals(0, await(sc, job).m_err);
		assertNull(sc.finishJobCustomLoadDataset(job));
		sc.disconnect();
	}

	@Test
	void loadsASegyFile(@TempDir Path dir) throws Exception {
		// 2 inlines of 3 traces, 5 IEEE float samples each
		ByteBuffer b = ByteBuffer.allocate(3600 + 6 * (240 + 5 * 4));
		// Offset 3220 holds the samples per trace (5), and 3224 the sample format code (5, IEEE
		// float).
		b.putShort(3220, (short) 5).putShort(3224, (short) 5).position(3600);
		for (int t = 0; t < 6; t++) {
			// Trace-header offset 188 holds the inline number: 100 for traces 0 to 2 and 101 for
			// traces 3 to 5. The buffer then moves past the header, so the samples follow it. The
			// result is 3 traces across, 5 samples deep and 2 inlines.
			b.putInt(b.position() + 188, 100 + t / 3).position(b.position() + 240);
			for (int s = 0; s < 5; s++)
				b.putFloat(t + s * 0.5f);
		}
		Path p = Files.write(dir.resolve("cube.sgy"), b.array());
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		long job = sc.startJobLoadRawData(p.toString());
		VOLUME_DATA_PARAMS vdp = sc.finishJobCustomLoadDataset(job).getVolumeDataParams();
		assertEquals(3, vdp.Dimension.x);
		assertEquals(5, vdp.Dimension.y);
		assertEquals(2, vdp.Dimension.z);
		// A missing file with type 6 gives null.
		assertNull(sc.loadCustomDataset(6, dir.resolve("none.sgy").toString()));
		sc.disconnect();
	}

	@Test
	void savesAndLoadsAPreset(@TempDir Path dir) throws IOException {
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.RenderType = RENDER_PARAMS.RT_MIP;
		rp.Zoom = 2.5f;
		rp.BackColor = 0x123456;
		rp.Transform.m14 = -7;
		String file = dir.resolve("preset.xml").toString();
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		// Both calls return 0 on success; every field set above must survive the round trip
		// through the XML file.
		assertEquals(0, sc.savePreset(file, rp));
		RENDER_PARAMS back = new RENDER_PARAMS();
		assertEquals(0, sc.loadPreset(file, back));
		assertEquals(2.5f, back.Zoom);
		assertEquals(0x123456, back.BackColor);
		assertEquals(-7, back.Transform.m14);
		assertEquals(RENDER_PARAMS.RT_MIP, back.RenderType);
		assertNotEquals(0, sc.loadPreset(dir.resolve("none.xml").toString(), back));
		sc.disconnect();
	}

	@Test
	void retrievesADataHolder(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		// A 6^3 volume with a block of 200 over [1,3). The holder's report must list it as "volume
		// <id> 6 6 6 " and drop it once the volume's resources are released.
		hdrcVolumeDataContext vdc = TestVolumes.block(sc, dir, 6, 1, 3);
		hdrcDataHolderContext holder = sc.getObjectDataHolder(0);
		String volume = "volume " + vdc.getId() + " 6 6 6 ";
		assertTrue(new String(holder.retrieveData(0), StandardCharsets.UTF_8).contains(volume));
		vdc.releaseSessionResources();
		assertFalse(new String(holder.retrieveData(0), StandardCharsets.UTF_8).contains(volume));

		// a reply cut short still ends the server call, so another thread's retrieval goes through
		hdrcDataHolderContext cut = new hdrcDataHolderContext(sc, new hdrcSerializerJava(
				new DataInputStream(new ByteArrayInputStream(new byte[4])), new DataOutputStream(new ByteArrayOutputStream())), 1);
		// The reply has only 4 bytes, so reading it runs out of data.
		assertThrows(EOFException.class, () -> cut.retrieveData(0));
		// The daemon thread and the 5-second join keep a hung retrieval from stalling the run; the
		// thread must have ended by then.
		Thread other = new Thread(() -> assertDoesNotThrow(() -> holder.retrieveData(0)));
		other.setDaemon(true);
		other.start();
		other.join(5000);
		assertFalse(other.isAlive());
		sc.disconnect();
	}
}

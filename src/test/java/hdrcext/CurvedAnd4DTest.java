/*
 * Uses render engines directly, without any control. An MPR engine's curved path is set, read back
 * and resampled into a flat volume whose size and histogram are checked. A MIP engine is bound to
 * two volume phases with their octrees and renders a final thick MIP for each phase. Each test
 * talks to one server context and disconnects at the end.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CurvedAnd4DTest implements hdrcDefines {
	@Test
	void aCurvedPathReadsBackAndItsReformatHasTheAskedSize(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext vdc = TestVolumes.block(sc, dir, 32, 12, 20);
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_MPR);
		rec.setVolumeData(vdc, sc.createOctree(vdc.getNID()));
		// Each matrix takes three axis vectors and an offset; 10 * i - 10 places the points at x =
		// -10, 0 and 10.
		MATRIX44D[] path = new MATRIX44D[3]; // along x through the block's middle, X vector along y
		for (int i = 0; i < 3; i++)
			path[i] = new MATRIX44D(new VECTOR3D(0, 1, 0), new VECTOR3D(0, 0, 1), new VECTOR3D(1, 0, 0), new VECTOR3D(10 * i - 10, 0, 0));
		// 0 is the success code the engine returns.
		assertEquals(0, rec.setCurvedMPRPath(3, path, 0));
		MATRIX44D[] back = rec.getCurvedMPRPath();
		assertEquals(3, back.length);
		// Offsets are compared through toString, which compares all three components at once.
		assertEquals(path[2].getOffsetVector().toString(), back[2].getOffsetVector().toString());

		// The expected dimensions 20, 10 and 1 match the three numbers after the leading false and
		// 0; the reformatted volume is read from the result's Data field.
		hdrcVolumeDataContext flat = rec.getCurvedReformatEx(false, 0, 20, 10, 1, 64, 64, 5f, new MATRIX44D[][] { back }, 3).Data;
		VOLUME_DATA_PARAMS p = flat.getVolumeDataParams();
		assertEquals(20, p.Dimension.x);
		assertEquals(10, p.Dimension.y);
		assertEquals(1, p.Dimension.z);
		int[] histogram = new int[256];
		flat.getHistogram(histogram);
		assertEquals(8 * 8, histogram[200]); // x -10..10 mm and y -5..5 mm sampled: the block's 8 mm in each
		assertNull(rec.getCurvedReformat(0, 10, 1, 64, 64, 5f, new MATRIX44D[][] { back }, 3)); // no voxels asked for
		sc.disconnect();
	}

	@Test
	void a4DEngineShowsThePhaseItIsSetTo(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext[] phases = { TestVolumes.block(sc, dir, 32, 12, 20),
				sc.loadRawData(TestVolumes.cube(Files.createDirectory(dir.resolve("1")), 32, (x, y, z) -> 100).toString()) };
		hdrcOctreeContext[] octrees = { sc.createOctree(phases[0].getNID()), sc.createOctree(phases[1].getNID()) };
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_MIP);
		// Two volumes, two octrees, and 2 as their count.
		assertEquals(0, rec.setVolumeData4D(phases, octrees, 2));
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE | RPM_RENDER_IMAGE_SIZE;
		rp.RenderType = RT_THICK_MIP;
		rp.RenderImageSize.cx = rp.RenderImageSize.cy = 64;
		rec.setRenderParams(rp);
		// Phase 1 is set first, so the phase 0 result comes from a real switch back rather than
		// from the engine's starting phase.
		for (int phase : new int[] { 1, 0 }) {
			assertEquals(0, rec.setPhase(phase));
			VOLVISIMAGE vi = new VOLVISIMAGE(), out = new VOLVISIMAGE();
			vi.Stage = RENDER_STAGE_FINAL;
			rec.render(vi, out);
			assertEquals(phase, out.Phase);
			// 32 × 64 + 32 = 2080 is pixel (32,32) of the 64-wide image; at 3 bytes per pixel it
			// starts at byte 6240.
			int k = 3 * (32 * 64 + 32); // the grey window is 0..200 from phase 0
			// The block's 200 fills the window to 255, while phase 1's 100 gives 100 / 200 × 255 =
			// 127.5, read as 128.
			assertEquals(phase == 0 ? 255 : 128, out.Data[k] & 0xFF);
		}
		sc.disconnect();
	}
}

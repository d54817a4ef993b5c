/*
 * Checks a render engine on the server: MIP images at two zooms, ray hits and point projections
 * matched against hdrc3DHelpers, MPR slabs of several thicknesses, a transfer function colouring a
 * parallel render, and obscured-line drawing driven by point visibility. params builds 64 x 64
 * settings with a red BackColor. render checks the image's size and returns it. bgr packs a pixel
 * so it compares directly with BackColor.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.POINTVISIBLEINFO;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VERTEX3D;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderEngineTest implements hdrcDefines {
	private static RENDER_PARAMS params(int renderType, float zoom) {
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE | RPM_ZOOM | RPM_RENDER_IMAGE_SIZE | RPM_BACK_COLOR;
		rp.RenderType = renderType;
		rp.Zoom = zoom;
		rp.RenderImageSize.cx = rp.RenderImageSize.cy = 64;
		// BackColor is 0x00BBGGRR, so 0x0000FF is red.
		rp.BackColor = 0x0000FF; // red
		return rp;
	}

	private static VOLVISIMAGE render(hdrcRenderEngineContext rec) throws IOException {
		VOLVISIMAGE vi = new VOLVISIMAGE(), out = new VOLVISIMAGE();
		vi.Stage = 7;
		assertEquals(0, rec.render(vi, out));
		assertEquals(1027, out.Type);
		// Three bytes per pixel.
		assertEquals(64 * 64 * 3, out.Data.length);
		return out;
	}

	/** Blue, green, red of a pixel. */
	private static int bgr(VOLVISIMAGE vi, int x, int y) {
		int k = 3 * (y * vi.Width + x);
		// The bytes come blue first, and packing them high to low gives BackColor's layout: a red
		// pixel, bytes 0, 0, 255, becomes 0x0000FF.
		return (vi.Data[k] & 0xFF) << 16 | (vi.Data[k + 1] & 0xFF) << 8 | vi.Data[k + 2] & 0xFF;
	}

	private static int brightRun(VOLVISIMAGE vi) {
		int n = 0;
		for (int x = 0; x < vi.Width; x++)
			n += bgr(vi, x, 32) == 0xFFFFFF ? 1 : 0;
		return n;
	}

	@Test
	void rendersTheVolumeAtItsZoom(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_MIP);
		hdrcVolumeDataContext vdc = TestVolumes.block(sc, dir, 32, 12, 20);
		hdrcOctreeContext octree = sc.createOctree(vdc.getNID());
		assertEquals(0, rec.setVolumeData(vdc, octree));
		assertEquals(octree.getId(), rec.getOctreeContext().getId());
		rec.setRenderParams(params(RT_THICK_MIP, 1));
		VOLVISIMAGE vi = render(rec);
		// The block is 8 voxels wide and zoom 1 shows one pixel per voxel, so 8; zoom 2 doubles
		// that to 16.
		assertEquals(8, brightRun(vi));
		assertEquals(0, bgr(vi, 20, 20)); // inside the volume, value 0: black
		assertEquals(0x0000FF, bgr(vi, 2, 2)); // outside: BackColor
		rec.setRenderParams(params(RT_THICK_MIP, 2));
		assertEquals(16, brightRun(render(rec)));
		assertEquals(2f, rec.getRenderParams().Zoom);
		sc.disconnect();
	}

	@Test
	void aRayHitsWhereTheHelpersProjectAVoxel(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_MIP);
		// 33^3: slice z holds 10 + z, one voxel (20,10,25) 255; voxel (i,j,k) lies at (i-16, j-16, k-16)
		rec.setVolumeData(sc.loadRawData(TestVolumes.cube(dir, 33,
				(x, y, z) -> x == 20 && y == 10 && z == 25 ? 255 : 10 + z).toString()), null);
		rec.setRenderParams(params(RT_MPR_XY, 1));
		RAYSTOPINFO[] rsi = { new RAYSTOPINFO() };
		// The centre ray in MPR XY stops on the plane z = 0, voxel slice 16, whose value is 10 +
		// 16 = 26.
		rec.shootRay(new POINT[] { new POINT(32, 32) }, rsi, 1);
		assertEquals(26, rsi[0].VoxelValue);
		assertEquals(0.0, rsi[0].vtx.z, 1e-9);

		RENDER_PARAMS rp = params(RT_THICK_MIP, 2);
		rp.Mask |= RPM_TRANSFORM;
		rp.Transform = new MATRIX44D(0, -1, 0, 0, 0, 0, -1, 0, 1, 0, 0, 0, 0, 0, 0, 1); // sagittal
		rec.setRenderParams(rp);
		// The params are read back from the engine, so the zoom and transform used below are the
		// ones it renders with.
		rp = rec.getRenderParams();
		// Voxel (20,10,25) lies at (4,-6,9); at zoom 2 it lands at 32 + 2*6 = 44 across and 32 -
		// 2*9 = 14 down.
		VECTOR3D s = hdrc3DHelpers.volume2ProjectionPlane(4, -6, 9, rp.Zoom, 1.0, rp.Transform, rp.RenderImageSize);
		POINT at = new POINT((int) s.x, (int) s.y);
		assertEquals(44, at.x);
		assertEquals(14, at.y);
		// The 255 voxel is the brightest value on its ray, so MIP draws it white at that pixel.
		assertEquals(0xFFFFFF, bgr(render(rec), at.x, at.y));
		rec.shootRay(new POINT[] { at }, rsi, 1);
		assertEquals(255, rsi[0].VoxelValue);
		assertEquals(4.0, rsi[0].vtx.x, 1e-9);
		POINT[] back = { new POINT(0, 0) };
		// Projecting the ray's hit point brings back the pixel the ray was shot from.
		rec.projectPoint(new VECTOR3D[] { new VECTOR3D(rsi[0].vtx) }, back, 1);
		assertEquals(at.x, back[0].x);
		assertEquals(at.y, back[0].y);
		sc.disconnect();
	}

	@Test
	void aSlabStartsWithTheLayerAtItsPlane(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_MIP);
		rec.setVolumeData(TestVolumes.block(sc, dir, 32, 12, 20), null);
		for (float slab : new float[] { 0, 1, 3 }) {
			RENDER_PARAMS rp = params(RT_MPR_XY, 1);
			rp.Mask |= RPM_TRANSFORM | RPM_SLAB_THICKNESS;
			rp.Transform = new MATRIX44D(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 3.5, 1); // the plane on the block's last slice
			rp.SlabThickness = slab;
			rec.setRenderParams(rp);
			// For each thickness the row shows the block's 8 voxels at full white, so the slab
			// includes the slice at the plane.
			assertEquals(8, brightRun(render(rec)), "slab " + slab);
		}
		sc.disconnect();
	}

	@Test
	void transferFunctionsColourTheVolume(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_PAR);
		rec.setVolumeData(TestVolumes.block(sc, dir, 32, 12, 20), null);
		RENDER_PARAMS rp = params(RT_PARALLEL, 1);
		rp.Mask |= RPM_RENDER_RANGES;
		RENDER_RANGE_PARAMS r = rp.RenderRanges[0];
		r.Type = 1;
		r.iPnt = 2;
		// Point x values are value * 16: 150 gives 2400 and 255 gives 4080.
		r.aPnt[0].x = 150 * 16;
		r.aPnt[0].c = r.aPnt[1].c = 0x00FF00; // green, opaque from value 150 on
		r.aPnt[0].y = r.aPnt[1].y = 4095;
		r.aPnt[1].x = 255 * 16;
		rec.setRenderParams(rp);
		VOLVISIMAGE vi = render(rec);
		// The block's value 200 lies inside the opaque range, so the centre is green; value 0 lies
		// below it.
		assertEquals(0x00FF00, bgr(vi, 32, 32));
		assertEquals(0x0000FF, bgr(vi, 20, 20)); // value 0 is clear: BackColor shows

		// The ranges are stored in slot 3 and read back point by point.
		rec.setTransferFunction(3, rp.RenderRanges);
		RENDER_RANGE_PARAMS[] tf = rec.getTransferFunction(3);
		assertEquals(2, tf[0].iPnt);
		assertEquals(255 * 16, tf[0].aPnt[1].x);
		assertEquals(0x00FF00, tf[0].aPnt[1].c);
		assertEquals(8, rec.getTransferFunctionCount());
		sc.disconnect();
	}

	/** A line along x through the middle, drawn red where the volume hides it, green elsewhere. */
	private static BufferedImage obscuredLine(hdrcRenderEngineContext rec, RENDER_PARAMS rp) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		VECTOR3D[][] line = { { new VECTOR3D(-20, 0, 0), new VECTOR3D(20, 0, 0) } };
		// One polyline of two points, drawn with red and green as the two colours.
		hdrc3DHelpers.drawObscuredLines(img.getGraphics(), rec, line, new int[] { 2 }, Color.RED, Color.GREEN,
				rp.Zoom, 1.0, rp.Transform, rp.RenderImageSize, false);
		return img;
	}

	@Test
	void obscuredLinesAreDrawnOnlyWithTheVisibilityOfTheirPoints(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderEngineContext rec = sc.createRenderEngine(RENDER_ENGINE_ID_MIP);
		rec.setVolumeData(TestVolumes.block(sc, dir, 32, 12, 20), null);
		rec.setRenderParams(params(RT_THICK_MIP, 1));
		RENDER_PARAMS rp = rec.getRenderParams();
		BufferedImage img = obscuredLine(rec, rp);
		assertEquals(Color.RED.getRGB(), img.getRGB(32, 32)); // in front of the block (x -4..4)
		assertEquals(Color.GREEN.getRGB(), img.getRGB(20, 32));

		// a visibility query that fails draws nothing rather than every point as clear
		hdrcRenderEngineContext lost = new hdrcRenderEngineContext(sc, null, rec.GetNID()) {
			@Override
			public int getPointVisibility(VERTEX3D[] points, POINTVISIBLEINFO[] pvi, int n) throws IOException {
				throw new IOException("connection lost");
			}
		};
		assertEquals(0, obscuredLine(lost, rp).getRGB(20, 32) & 0xFFFFFF);
		rec.releaseSessionResources();
		// After the engine releases its session resources, the same drawing leaves the pixel
		// black.
		assertEquals(0, obscuredLine(rec, rp).getRGB(20, 32) & 0xFFFFFF);
		sc.disconnect();
	}
}

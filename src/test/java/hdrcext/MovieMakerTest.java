/*
 * Checks that hdrcMovieMaker renders a movie of two linear key frames on the server: each frame
 * must follow the interpolated view, carry the stereo mode and the shared line list, stop when
 * cancelled, pick up a new volume in the next movie, and step through volumes by phase in 4D. The
 * second test wraps every engine the server creates so that a chosen params send returns E_FAIL or
 * a chosen frame read throws. It then checks that such a movie returns false and the next one
 * still renders. Frames are judged by the first bright pixel in row 32.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVertexCallListContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.movie.hdrcMovie;
import com.solmelin.hdrc.movie.hdrcMovieMaker;
import com.solmelin.hdrc.movie.hdrcMovieMakerKeyFrame;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovieMakerTest implements hdrcDefines {
	/** A MIP key frame looking at x = offset, 1 pixel per mm in a 64 pixel image. */
	private static hdrcMovieMakerKeyFrame key(double offset, double length) {
		RENDER_PARAMS p = new RENDER_PARAMS();
		p.Mask = RPM_RENDER_TYPE | RPM_TRANSFORM | RPM_ZOOM;
		p.RenderType = RT_THICK_MIP;
		p.Transform.setIdentity();
		// Only the x offset of the view changes between key frames; the zoom of 1 gives 1 pixel
		// per mm.
		p.Transform.setOffsetVector(offset, 0, 0);
		p.Zoom = 1;
		p.RenderImageSize.cx = p.RenderImageSize.cy = 64;
		return new hdrcMovieMakerKeyFrame(p, length, hdrcMovieMakerKeyFrame.MMKF_INTERP_LINEAR);
	}

	private static boolean bright(VOLVISIMAGE f, int x, int y) {
		// Only the first byte of the pixel is read, masked to 0..255 before the comparison.
		return (f.Data[3 * (y * f.Width + x)] & 0xFF) > 100;
	}

	/** The first bright pixel of the middle row: the volume's left edge. */
	private static int left(VOLVISIMAGE f) {
		// Returns Width when row 32 has no bright pixel.
		int x = 0;
		while (x < f.Width && !bright(f, x, 32))
			x++;
		return x;
	}

	@Test
	void framesFollowTheKeyFramesAndCancelStops(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext block = TestVolumes.block(sc, dir, 32, 12, 20); // x -4..4 mm
		// A block filling all 32 voxels, so x -16..16 mm, written to its own subdirectory apart
		// from the first volume's files.
		hdrcVolumeDataContext full = TestVolumes.block(sc, Files.createDirectory(dir.resolve("f")), 32, 0, 32);
		hdrcMovie movie = new hdrcMovie();
		movie.insertFrame(0, key(-8, 1));
		movie.insertFrame(1, key(8, 0));
		hdrcVertexCallListContext line = sc.createVertexCallList(); // y = 20 mm, x -30..30 mm
		line.setType(VCL_TYPE_LINES);
		line.setNumVertices(2);
		float[] v = line.lockVertices(0, 2);
		v[0] = -30;
		v[3] = 30;
		// Both ends at y 20, so the line shows 20 rows below the centre.
		v[1] = v[4] = 20;
		line.unlockVertices(true, 0, 2);
		POLYGON_PARAMS pp = new POLYGON_PARAMS();
		pp.Mask = pp.NumCallLists = 1;
		pp.CallLists.add(line);

		hdrcMovieMaker mm = new hdrcMovieMaker();
		mm.setStereoMode(STEREO_MODE_LEFT_EYE, 5);
		mm.setUniversalPolygonParams(pp);
		List<VOLVISIMAGE> frames = new ArrayList<VOLVISIMAGE>();
		// The callback gets each rendered frame together with the params sent for it.
		assertTrue(mm.createMovie(movie, 4, 64, 64, true, block, null, sc, (f, p) -> {
			frames.add(f);
			// Four frames from -8 toward 8 step 16 / 4 = 4 mm, so m14 runs -8, -4, 0, 4, and the
			// end key frame itself is not rendered.
			assertEquals(-8 + 4 * (frames.size() - 1), p.Transform.m14, 1e-9);
			assertEquals(STEREO_MODE_LEFT_EYE, p.StereoMode);
			assertEquals(RPM_STEREO_MODE, p.Mask & RPM_STEREO_MODE); // sent to the engine
		}));
		assertEquals(4, frames.size());
		for (int i = 0; i < 4; i++) { // looking at x = -8, -4, 0, 4
			// At view x = -8 the block's left edge x = -4 lies 4 mm right of centre, which is
			// pixel 36. Each frame moves the view 4 mm right and the edge 4 pixels left.
			assertEquals(36 - 4 * i, left(frames.get(i)));
			// Row 52 is 32 + 20, where the line at y = 20 lands; row 48 stays dark.
			assertTrue(bright(frames.get(i), 32, 52) && !bright(frames.get(i), 32, 48)); // the line
		}

		frames.clear();
		// A cancel from inside the callback still lets the call return true, with no frame after
		// the current one.
		assertTrue(mm.createMovie(movie, 4, 64, 64, false, block, null, sc, (f, p) -> {
			frames.add(f);
			if (frames.size() == 2)
				mm.cancelMovie();
		}));
		assertEquals(2, frames.size());
		assertEquals(7, frames.get(1).Stage);
		frames.clear();
		mm.createMovie(movie, 1, 64, 64, true, full, null, sc, (f, p) -> frames.add(f));
		// With the view at -8, the edge at -16 is 8 mm left of centre, pixel 24.
		assertEquals(36 - 12, left(frames.get(0))); // the new volume, x -16..16 mm

		// 4D at full quality, two frames per phase
		hdrcVolumeDataContext[] vols = { block, full };
		hdrcOctreeContext[] octs = { sc.createOctree(block.getNID()), sc.createOctree(full.getNID()) };
		frames.clear();
		// Two frames per phase over the two volumes gives phases 0, 0, 1, 1.
		assertTrue(mm.createMovie4D(movie, 4, 64, 64, false, 2, vols, octs, sc, (f, p) -> frames.add(f)));
		int[] phase = { 0, 0, 1, 1 };
		for (int i = 0; i < 4; i++) {
			assertEquals(phase[i], frames.get(i).Phase);
			// In phase 1 the full volume's edge lies 12 mm further left than the block's.
			assertEquals(36 - 4 * i - 12 * phase[i], left(frames.get(i)));
		}
		sc.disconnect();
	}

	@Test
	void aFailedEngineCallEndsTheMovieWithFalseAndTheNextStartsAfresh(@TempDir Path dir) throws Exception {
		int[] failAt = new int[2]; // per engine: the params send that answers E_FAIL, the frame read that throws
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000) {
			@Override
			public hdrcRenderEngineContext createRenderEngine(int flags) throws IOException {
				// The wrapper shares the real engine's node id, so calls it does not fail reach
				// that engine. Its counters start at 0 for each new engine.
				return new hdrcRenderEngineContext(this, null, super.createRenderEngine(flags).GetNID()) {
					int sent, read;

					@Override
					protected int setRenderParams(long nid, RENDER_PARAMS rp, POLYGON_PARAMS pp, long[] f,
							RENDER_RANGE_PARAMS[][] ranges) throws IOException {
						// Counting starts at 1, so a failAt of 0 never fails a send.
						return ++sent == failAt[0] ? E_FAIL : super.setRenderParams(nid, rp, pp, f, ranges);
					}

					@Override
					public int setRenderParamsRenderRead(RENDER_PARAMS rp, VOLVISIMAGE vvi, VOLVISIMAGE out)
							throws IOException {
						if (++read == failAt[1])
							throw new IOException("connection lost");
						return super.setRenderParamsRenderRead(rp, vvi, out);
					}
				};
			}
		};
		hdrcVolumeDataContext block = TestVolumes.block(sc, dir, 32, 12, 20);
		hdrcVolumeDataContext full = TestVolumes.block(sc, Files.createDirectory(dir.resolve("f")), 32, 0, 32);
		hdrcMovie movie = new hdrcMovie();
		movie.insertFrame(0, key(-8, 1));
		movie.insertFrame(1, key(8, 0));
		hdrcMovieMaker mm = new hdrcMovieMaker();
		List<VOLVISIMAGE> frames = new ArrayList<VOLVISIMAGE>();
		// sends: 1 the new engine's start, 2 frame 1, 3 frame 2's render type, 4 frame 2
		for (int[] fail : new int[][] { { 3, 0 }, { 4, 0 }, { 0, 2 } }) {
			failAt[0] = fail[0];
			failAt[1] = fail[1];
			frames.clear();
			assertFalse(mm.createMovie(movie, 4, 64, 64, true, block, null, sc, (f, p) -> frames.add(f)));
			assertEquals(1, frames.size());
			// The failure points are cleared, so the following movie must succeed on the new
			// volume.
			failAt[0] = failAt[1] = 0;
			frames.clear();
			assertTrue(mm.createMovie(movie, 1, 64, 64, true, full, null, sc, (f, p) -> frames.add(f)));
			assertEquals(36 - 12, left(frames.get(0))); // a fresh engine on the new volume
		}
		sc.disconnect();
		hdrcServerContext gone = new hdrcServerContext("localhost", 4000);
		gone.disconnect(); // no engine to be had
		// A disconnected context cannot create an engine, and createMovie reports that by
		// returning false.
		assertFalse(mm.createMovie(movie, 4, 64, 64, true, block, null, gone, (f, p) -> frames.add(f)));
	}
}

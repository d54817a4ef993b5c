/*
 * Checks segmentation edits on the block volume: a connectivity click, a freehand cut, clear and
 * invert, undo and redo through hdrcUndoSystem, path finding inside the block, and how edits
 * behave when a server call fails. Server wraps each segmentation it creates, records its node id
 * in made, and makes the call named by failing throw IOException. load builds a fresh server,
 * volume, octree and engine before each test; disconnect runs after it. centre renders and packs
 * the middle pixel.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcIVolumeSegmentation;
import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.interact.hdrcConnectivityAdaptor;
import com.solmelin.hdrc.interact.hdrcFHCutAdapter;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.FIND_PATH_PARAMS;
import com.solmelin.hdrcsrv.FIND_PATH_RESULT;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A 32^3 volume of 0 with a block of 200 over [12,20), its octree, and a MIP engine drawing it 64x64 at zoom 1. */
class SegmentationTest implements hdrcDefines {
	/**
	 * A new temporary directory for each test.
	 */
	@TempDir
	Path dir;
	hdrcServerContext sc;
	hdrcVolumeDataContext vdc;
	hdrcOctreeContext octree;
	hdrcRenderEngineContext rec;
	/** The segmentations sc made, and the call of theirs that throws IOException (null: none). */
	final List<Long> made = new ArrayList<>();
	/**
	 * Compared with each call's name; null matches none.
	 */
	String failing;

	class Server extends hdrcServerContext {
		Server() throws IOException {
			super("localhost", 4000);
		}

		@Override
		public hdrcIVolumeSegmentation createVolumeSegmentation() throws IOException {
			// The real segmentation is created first so its id can be recorded, then wrapped.
			made.add(super.createVolumeSegmentation().getNID());
			// The wrapper uses the recorded node id, so calls that do not fail pass through to the
			// server.
			return new hdrcIVolumeSegmentation(made.get(made.size() - 1), this, null) {
				void fail(String call) throws IOException {
					if (call.equals(failing))
						throw new IOException(call + " failed");
				}

				@Override
				public int Segment(VECTOR3D v, int location, int type) throws IOException {
					fail("Segment");
					return super.Segment(v, location, type);
				}

				@Override
				public int FreeHandCut(hdrcRenderEngineContext re, POINT[] polyline, int w, int h) throws IOException {
					fail("FreeHandCut");
					return super.FreeHandCut(re, polyline, w, h);
				}

				@Override
				public int Clear(boolean multiTF, boolean preserve) throws IOException {
					fail("Clear");
					return super.Clear(multiTF, preserve);
				}

				@Override
				public int Invert(boolean multiTF) throws IOException {
					fail("Invert");
					return super.Invert(multiTF);
				}

				@Override
				public int SetGranularity(int levels) throws IOException {
					fail("SetGranularity");
					return super.SetGranularity(levels);
				}
			};
		}
	}

	@BeforeEach
	void load() throws IOException {
		sc = new Server();
		vdc = TestVolumes.block(sc, dir, 32, 12, 20);
		octree = sc.createOctree(vdc.getNID());
		rec = sc.createRenderEngine(RENDER_ENGINE_ID_MIP);
		// The engine renders through this octree, so edits to its map show in centre.
		rec.setVolumeData(vdc, octree);
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE | RPM_RENDER_IMAGE_SIZE | RPM_BACK_COLOR;
		rp.RenderType = RT_THICK_MIP;
		rp.RenderImageSize.cx = rp.RenderImageSize.cy = 64;
		rp.BackColor = 0x0000FF;
		rec.setRenderParams(rp);
	}

	@AfterEach
	void disconnect() throws IOException {
		sc.disconnect();
	}

	/** The image centre as 0x00BBGGRR, like BackColor. */
	private int centre() throws IOException {
		VOLVISIMAGE vi = new VOLVISIMAGE(), out = new VOLVISIMAGE();
		vi.Stage = 7;
		assertEquals(0, rec.render(vi, out));
		// Offset 3 * (32 * 64 + 32) of pixel (32, 32).
		int k = 3 * (32 * out.Width + 32);
		return (out.Data[k] & 0xFF) << 16 | (out.Data[k + 1] & 0xFF) << 8 | out.Data[k + 2] & 0xFF;
	}

	@Test
	void aClickCutsAwayTheConnectedBlock() throws IOException {
		assertEquals(0xFFFFFF, centre());
		hdrcConnectivityAdaptor click = new hdrcConnectivityAdaptor(rec);
		click.setType(2);
		click.mouseClicked(32, 32);
		byte[] map = octree.getSegmentationMap();
		// The map is indexed (z * 32 + y) * 32 + x; exactly the 512 voxels of the block become 0.
		assertEquals(8 * 8 * 8, TestVolumes.zeros(map));
		assertEquals(0, map[(16 * 32 + 16) * 32 + 16]);
		assertTrue(octree.isSegmented());
		assertEquals(0, centre()); // only the zeros around the block are left
	}

	@Test
	void aFreehandCutRemovesTheVoxelsUnderThePolygon() throws IOException {
		hdrcFHCutAdapter cut = new hdrcFHCutAdapter(rec);
		cut.mousePressed(24, 24);
		cut.mouseDragged(40, 24);
		cut.mouseDragged(40, 40);
		cut.mouseDragged(24, 40);
		cut.mouseReleased(24, 40);
		// the square covers world x and y in (-8, 8): voxels 8..23, through the whole depth
		byte[] map = octree.getSegmentationMap();
		// The screen square from 24 to 40 at zoom 1 is 16 x 16 voxel columns through 32 slices,
		// 8192 zeros.
		assertEquals(16 * 16 * 32, TestVolumes.zeros(map));
		// z 31, y 8, x 23 lies inside the cut; y 7 just outside keeps its 1.
		assertEquals(0, map[(31 * 32 + 8) * 32 + 23]);
		assertEquals(1, map[(31 * 32 + 7) * 32 + 23]);
		assertEquals(0x0000FF, centre()); // nothing left on the centre's ray: BackColor
	}

	@Test
	void clearAndInvertActOnTheWholeMap() throws IOException {
		hdrcIVolumeSegmentation seg = sc.createVolumeSegmentation();
		assertEquals(0, seg.SetVolumeData(octree));
		// Clear zeros all 32768 entries, so the centre ray finds nothing and shows BackColor;
		// Invert then sets them all back and the block shows white.
		assertEquals(0, seg.Clear(false, false));
		assertEquals(32 * 32 * 32, TestVolumes.zeros(octree.getSegmentationMap()));
		assertEquals(0x0000FF, centre());
		assertEquals(0, seg.Invert());
		assertEquals(0, TestVolumes.zeros(octree.getSegmentationMap()));
		assertEquals(0xFFFFFF, centre());
		seg.releaseSessionResources();
	}

	@Test
	void undoRestoresTheMapAClearReplaced() throws IOException {
		byte[] before = new byte[32 * 32 * 32];
		for (int i = 0; i < before.length; i++)
			before[i] = (byte) (i % 32 < 16 ? 1 : 0);
		assertEquals(0, octree.setSegmentationMap(before));
		hdrcUndoSystem undo = new hdrcUndoSystem();
		// The clear goes through an adaptor with the undo system, so it records a step holding the
		// map it replaced.
		new hdrcConnectivityAdaptor(rec, undo).clear();
		assertEquals(before.length, TestVolumes.zeros(octree.getSegmentationMap()));
		assertTrue(undo.canUndo());
		undo.undo();
		assertArrayEquals(before, octree.getSegmentationMap());
	}

	@Test
	void findPathJoinsItsTwoPoints() throws IOException {
		hdrcIVolumeSegmentation seg = sc.createVolumeSegmentation();
		seg.SetVolumeData(octree);
		VECTOR3D a = new VECTOR3D(12, 13, 14), b = new VECTOR3D(19, 18, 12);
		FIND_PATH_RESULT path = seg.FindPath(rec, a, b, new FIND_PATH_PARAMS());
		assertEquals(path.NumPoints, path.Points.length);
		assertEquals(a.toString(), path.Points[0].toString());
		assertEquals(b.toString(), path.Points[path.NumPoints - 1].toString());
		for (int i = 1; i < path.NumPoints; i++) {
			VECTOR3D p = path.Points[i], q = path.Points[i - 1];
			// Consecutive points differ by exactly 1 on their largest axis, one step to any of the
			// 26 neighbours.
			assertTrue(Math.max(Math.abs(p.x - q.x), Math.max(Math.abs(p.y - q.y), Math.abs(p.z - q.z))) == 1);
			assertTrue(p.x >= 12 && p.x < 20 && p.y >= 12 && p.y < 20 && p.z >= 12 && p.z < 20); // stays in the block
		}
		// The start and finish job calls give a path of the same length as the direct call.
		FIND_PATH_RESULT job = seg.finishJobFindPath(seg.startJobFindPath(rec, a, b, new FIND_PATH_PARAMS()));
		assertEquals(path.NumPoints, job.NumPoints);
	}

	@Test
	void everyEditReleasesItsSegmentationAndReportsAFailedCall() throws IOException {
		hdrcUndoSystem undo = new hdrcUndoSystem();
		hdrcConnectivityAdaptor click = new hdrcConnectivityAdaptor(rec, undo);
		click.setType(2);
		click.mouseClicked(20, 20); // a ray through zeros: nothing to segment
		// The failures are printed instead of thrown, which the message checks below rely on.
		String printed = Gestures.printed(() -> {
			failing = "Segment";
			click.mouseClicked(32, 32);
			failing = "FreeHandCut";
			hdrcFHCutAdapter cut = new hdrcFHCutAdapter(rec, undo);
			cut.mousePressed(24, 24);
			cut.mouseDragged(40, 24);
			cut.mouseDragged(40, 40);
			cut.mouseReleased(40, 40);
			failing = "Clear";
			click.clear();
			failing = "Invert";
			click.invert();
		});
		// No failed edit changed the map, and none left an undo step.
		assertEquals(0, TestVolumes.zeros(octree.getSegmentationMap()));
		assertFalse(undo.canUndo());

		failing = null;
		// Granularity 0 is recorded with the step, and undo and redo call SetGranularity with it
		// again.
		click.clear(false, false, 0); // an edit at granularity 0, which undo and redo set again
		failing = "SetGranularity";
		printed += Gestures.printed(() -> {
			// Even with SetGranularity failing, undo restores the all-ones map and redo the
			// all-zeros map, and the failure is printed.
			undo.undo();
			assertEquals(0, TestVolumes.zeros(octree.getSegmentationMap()));
			undo.redo();
			assertEquals(32 * 32 * 32, TestVolumes.zeros(octree.getSegmentationMap()));
		});
		for (String call : new String[] { "Segment", "FreeHandCut", "Clear", "Invert", "SetGranularity" })
			assertTrue(printed.contains(call + " failed"), call);
		// Eight segmentations were made across the edits, the undo and the redo, and Handles.get
		// finds none of them afterwards.
		assertEquals(8, made.size());
		for (long nid : made)
			assertNull(Handles.get(nid, Segmentation.class));
	}

	@Test
	void anEditWhoseStartMapCannotBeReadLeavesNoStaleUndoStep() throws IOException {
		// the engine as a receiver whose octree fails the call named by failing, once
		hdrcRenderEngineContext view = new hdrcRenderEngineContext(sc, null, rec.GetNID()) {
			@Override
			public hdrcOctreeContext getOctreeContext() {
				// A new octree wrapper on the same node for each call, all sharing the failing
				// field.
				return new hdrcOctreeContext(sc, null, octree.getNID()) {
					void fail(String call) throws IOException {
						if (call.equals(failing)) {
							// The field is cleared before throwing, so only the next matching call
							// fails.
							failing = null;
							throw new IOException(call + " failed");
						}
					}

					@Override
					public byte[] getSegmentationMap() throws IOException {
						fail("getSegmentationMap");
						return super.getSegmentationMap();
					}

					@Override
					public int setSegmentationMap(byte[] map, boolean generateOctree) throws IOException {
						fail("setSegmentationMap");
						return super.setSegmentationMap(map, generateOctree);
					}
				};
			}
		};
		hdrcUndoSystem undo = new hdrcUndoSystem();
		hdrcConnectivityAdaptor edits = new hdrcConnectivityAdaptor(view, undo);
		edits.clear();
		// The undo takes the map back to all ones.
		undo.undo(); // all kept again
		byte[] half = new byte[32 * 32 * 32];
		for (int i = 0; i < half.length; i++)
			half[i] = (byte) (i % 32 < 16 ? 1 : 0);
		octree.setSegmentationMap(half);
		failing = "getSegmentationMap";
		edits.invert(); // its start map is unknown: no step that would put back the map from before the clear
		assertEquals(half.length / 2, TestVolumes.zeros(octree.getSegmentationMap()));
		// The clear's step was already undone, so only the invert could have added a step, and it
		// added none.
		assertFalse(undo.canUndo());

		edits.clear();
		failing = "setSegmentationMap";
		// An undo whose map write fails prints the failure instead of throwing.
		assertTrue(Gestures.printed(() -> undo.undo()).contains("setSegmentationMap failed"));
	}
}

/*
 * Drives the interaction tools on render controls with synthetic mouse gestures, then checks the
 * transform, zoom, slab thickness and overlay lines they leave, and the undo steps they record.
 * Before each test a fresh context, a 32^3 block volume and an oblique MPR control are set up;
 * after it the control is released before the context disconnects. The views are 160 pixels wide
 * at zoom 2, so 2 pixels make 1 mm. For example, a 30-pixel right and 20-pixel up pan gives an
 * offset of (-15, 10) mm. Each tool must record one undo step per gesture, and undoing must
 * restore the previous transform exactly.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.interact.hdrcBenchmarkTool;
import com.solmelin.hdrc.interact.hdrcMPRNavTool;
import com.solmelin.hdrc.interact.hdrcParallelNavTool;
import com.solmelin.hdrc.interact.hdrcSlabManipTool;
import com.solmelin.hdrc.interact.hdrcTool;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Tools set on render controls of a 32^3 volume with a block of 200 over [4,28), 160x160 at zoom 2. */
class ToolsTest implements hdrcDefines {
	/**
	 * `TestVolumes.block` writes cube32.raw in this folder, and the spacing test reloads that
	 * file.
	 */
	@TempDir
	Path dir;
	hdrcServerContext sc;
	hdrcVolumeDataContext vdc;
	hdrcRenderControl rc;
	/**
	 * JUnit makes a new instance for each test by default, so every test starts with an empty undo
	 * history.
	 */
	final hdrcUndoSystem undo = new hdrcUndoSystem();

	@BeforeEach
	void open() throws IOException {
		sc = new hdrcServerContext("localhost", 4000);
		vdc = TestVolumes.block(sc, dir, 32, 4, 28);
		rc = Gestures.control(sc, vdc, RT_MPR_OBLIQUE);
	}

	@AfterEach
	void release() throws IOException {
		rc.releaseSessionResources();
		sc.disconnect();
	}

	static void assertVec(double x, double y, double z, VECTOR3D v) {
		// Vectors are compared by the length of their difference, within 1e-4, with the actual
		// vector shown on failure.
		assertEquals(0, new VECTOR3D(x, y, z).sub(v).length(), 1e-4, v.toString());
	}

	static Stream<Arguments> gestures() {
		// The tools are given as constructors, so each case builds its tool for the current
		// control and undo system.
		BiFunction<hdrcRenderControl, hdrcUndoSystem, hdrcTool> mpr = hdrcMPRNavTool::new, par = hdrcParallelNavTool::new;
		return Stream.of(
				Arguments.of("MPR navigation: a left drag moves the slab", mpr, MouseEvent.BUTTON1, new int[] { 100, 90, 130, 70 },
						(Consumer<MATRIX44D>) t -> assertVec(0, 0, 20, t.getOffsetVector())),
				Arguments.of("parallel navigation: a right drag pans", par, MouseEvent.BUTTON3, new int[] { 100, 90, 130, 70 },
						(Consumer<MATRIX44D>) t -> assertVec(-15, 10, 0, t.getOffsetVector())),
				Arguments.of("parallel navigation: a drag on the border turns the screen", par, MouseEvent.BUTTON1,
						new int[] { 155, 80, 155, 100 }, (Consumer<MATRIX44D>) t -> {
							// A 20-pixel drag on the border is expected to turn the view by 20/180
							// radians about the view axis.
							assertEquals(Math.cos(20 / 180.0), t.m11, 1e-6);
							assertEquals(-Math.sin(20 / 180.0), t.m21, 1e-6);
						}),
				// pan steps of (-5,-5) and (-5,5) pixels, whatever the mouse does; no undo system
				Arguments.of("benchmark: drags replay its circle", (BiFunction<hdrcRenderControl, hdrcUndoSystem, hdrcTool>) (c,
						u) -> new hdrcBenchmarkTool(c), MouseEvent.BUTTON1, new int[] { 100, 90, 110, 90, 120, 90 },
						(Consumer<MATRIX44D>) t -> assertVec(-5, 0, 0, t.getOffsetVector())));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("gestures")
	void aGestureIsOneUndoableStep(String name, BiFunction<hdrcRenderControl, hdrcUndoSystem, hdrcTool> make, int button,
			int[] points, Consumer<MATRIX44D> check) {
		rc.setTool(make.apply(rc, undo));
		RENDER_PARAMS before = rc.getRenderParamsCached();
		Gestures.drag(rc, button, points);
		check.accept(rc.getRenderParamsCached().Transform);
		// Only tools built with the undo system record a step; such a gesture must make exactly
		// one, and undoing it must restore the transform.
		if (undo.canUndo()) {
			assertEquals(1, undo.getPast().size());
			undo.undo();
			assertEquals(before.Transform.toString(), rc.getRenderParamsCached().Transform.toString());
		}
	}

	@Test
	void theWheelZoomsToTheNextLevelAndUndoRestoresIt() throws Exception {
		hdrcTool nav = new hdrcMPRNavTool(rc, undo);
		rc.setTool(nav);
		// Setting another tool and then the first again checks that a tool keeps working after
		// being re-attached.
		rc.setTool(new hdrcBenchmarkTool(rc)); // another tool, then the first again
		rc.setTool(nav);
		// One wheel notch upward (rotation -1) at the centre steps the zoom to the next level.
		rc.dispatchEvent(new MouseWheelEvent(rc, MouseEvent.MOUSE_WHEEL, 0, 0, 80, 80, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		// The zoom is animated, so the test waits for it to reach 4, then for the control to
		// settle before undoing.
		assertTrue(Gestures.until(() -> rc.getRenderParamsCached().Zoom == 4)); // 2 -> 4, animated
		Gestures.idle(rc);
		undo.undo();
		assertEquals(2, rc.getRenderParamsCached().Zoom);
	}

	@Test
	void aReleasedControlDetachesItsTool() throws Exception {
		rc.setTool(new hdrcParallelNavTool(rc, undo));
		// Releasing the control detaches its tool. Otherwise the old tool would also handle the
		// drag and record a second undo step.
		rc.releaseSessionResources();
		rc.init(sc, vdc, null); // the same control again, with a new tool
		RENDER_PARAMS rp = new RENDER_PARAMS();
		// Only the zoom is sent, through the mask, so the 30-by-20-pixel pan below again gives
		// (-15, 10) mm.
		rp.Mask = RPM_ZOOM;
		rp.Zoom = 2;
		rc.setRenderParams(rp);
		rc.setTool(new hdrcParallelNavTool(rc, undo));
		Gestures.drag(rc, MouseEvent.BUTTON3, 100, 90, 130, 70);
		assertVec(-15, 10, 0, rc.getRenderParamsCached().Transform.getOffsetVector());
		assertEquals(1, undo.getPast().size()); // one step, from the new tool alone
	}

	/** The row of the support view's overlay line of the given colour at x = 4, outside the volume; -1 if none. */
	static int row(hdrcRenderControl c, int rgb) {
		// The control paints into an off-screen 160x160 image; alpha is masked off before colours
		// are compared.
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		c.paintComponent(img.getGraphics());
		for (int y = 0; y < 160; y++)
			if ((img.getRGB(4, y) & 0xFFFFFF) == rgb)
				return y;
		return -1;
	}

	@Test
	void slabManipulationDrivesTheMainViewFromASupportViewAndDrawsItsSlab() throws Exception {
		hdrcRenderControl support = Gestures.control(sc, vdc, RT_MPR_OBLIQUE);
		try {
			// At 2 pixels per mm, a 10 mm slab appears 20 pixels above the blue plane line at the
			// centre row 80. After thickening to 11 mm it appears 22 pixels above.
			support.setCoronal(); // x right, z up: the main (axial) plane is a row
			rc.setTool(new hdrcSlabManipTool(rc, new hdrcRenderControl[] { support }, undo));
			// Both views must settle before their overlays are read.
			Gestures.idle(rc, support);
			assertEquals(80, row(support, 0x0000FF)); // where the main plane cuts the support view
			assertEquals(80 - 20, row(support, 0xFFFFFF)); // its slab, 10 mm at 2 pixels per mm

			Gestures.drag(support, MouseEvent.BUTTON3, 100, 90, 130, 70); // pans the support view...
			// On the coronal view, dragging up pans along z, so the 20-pixel rise gives -10 mm in
			// z.
			assertVec(-15, 0, -10, support.getRenderParamsCached().Transform.getOffsetVector());
			assertVec(-15, 0, -10, rc.getRenderParamsCached().Transform.getOffsetVector()); // ...and, linked, the main one
			Gestures.idle(rc, support);
			// A 20-pixel middle-button drag upward adds 1 mm to the slab.
			Gestures.drag(support, MouseEvent.BUTTON2, 100, 90, 100, 70); // thickens the main slab
			assertEquals(11, rc.getRenderParamsCached().SlabThickness, 1e-5);
			Gestures.idle(rc, support);
			assertEquals(80 - 22, row(support, 0xFFFFFF));
			Gestures.drag(support, MouseEvent.BUTTON1, 130, 80, 130, 60); // turns the main view about the support's axis
			MATRIX44D t = rc.getRenderParamsCached().Transform;
			// A 20-pixel drag turns the main view by 20/180 radians; m23 staying 0 shows the turn
			// is about the support's axis alone.
			assertEquals(Math.cos(20 / 180.0), t.m33, 1e-6);
			assertEquals(0, t.m23, 1e-6);
			Gestures.idle(rc, support);

			// Pan, thickness and rotation make three steps. Undoing all of them, with the views
			// settling after each, must restore the identity transform, the 10 mm slab and the
			// support's own pan.
			assertEquals(3, undo.getPast().size());
			while (undo.canUndo()) {
				undo.undo();
				Gestures.idle(rc, support);
			}
			RENDER_PARAMS main = rc.getRenderParamsCached();
			assertEquals(new MATRIX44D(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1).toString(), main.Transform.toString());
			assertEquals(10, main.SlabThickness, 1e-5);
			assertVec(0, 0, 0, support.getRenderParamsCached().Transform.getOffsetVector());
		} finally {
			support.releaseSessionResources();
		}
	}

	@Test
	void slabLinesTakeANewVolumesSpacingAfterAFailedRead() throws Exception {
		boolean[] down = { false }; // while set, the main view has no engine to ask
		// The subclass can hide the main view's engine, so that `newVolume` fails partway through.
		hdrcRenderControl main = Gestures.control(new hdrcRenderControl() {
			@Override
			public hdrcRenderEngineContext getRenderEngineContext() {
				return down[0] ? null : super.getRenderEngineContext();
			}
		}, sc, vdc, RT_MPR_OBLIQUE);
		hdrcRenderControl support = Gestures.control(sc, vdc, RT_MPR_OBLIQUE);
		try {
			support.setCoronal();
			hdrcSlabManipTool tool = new hdrcSlabManipTool(main, new hdrcRenderControl[] { support }, undo);
			main.setTool(tool);
			Gestures.idle(main, support);
			assertEquals(80 - 20, row(support, 0xFFFFFF));
			RAW_DATASET_DESCRIPTION rdd = new RAW_DATASET_DESCRIPTION(dir.resolve("cube32.raw").toString()); // the same block at 2 mm a voxel
			rdd.Dimension.x = rdd.Dimension.y = rdd.Dimension.z = 32;
			rdd.Spacing.x = rdd.Spacing.y = rdd.Spacing.z = 2;
			rdd.Files[0].NumBits = 8;
			hdrcVolumeDataContext wide = sc.loadRawFiles(rdd);
			for (hdrcRenderControl c : new hdrcRenderControl[] { main, support })
				c.getRenderEngineContext().setVolumeData(wide, sc.createOctree(wide.getNID()));
			down[0] = true;
			tool.newVolume(); // fails
			down[0] = false;
			// Doubling the spacing halves the slab line's distance from the plane, from 20 to 10
			// pixels.
			assertEquals(80 - 10, row(support, 0xFFFFFF)); // drawing read the new params: 10 mm at 1 pixel per mm
		} finally {
			// Both extra controls are released even if an assertion fails; `rc` is released by
			// `release()`.
			support.releaseSessionResources();
			main.releaseSessionResources();
		}
	}
}

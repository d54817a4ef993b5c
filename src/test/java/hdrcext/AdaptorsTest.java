/*
 * Sends synthetic mouse events to interaction adaptors attached to a live render control on
 * localhost:4000 and checks the RENDER_PARAMS they leave. control() creates the server context and
 * a control over a 32^3 block volume and keeps both in fields, which release() frees after each
 * test. The parameterized rows pair an adaptor factory with a Check that compares the params
 * before and after a drag. refusing() puts a dynamic proxy in front of rc: it records each
 * setRenderParams mask and thread, and throws for a set number of sends or final renders, so
 * recovery can be tested. The remaining tests cover curved MPR rotation, autonavigation threads,
 * undoable segmentation edits and selection of one ball.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.interact.*;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Adaptors attached to a render control as its mouse listeners; a 32^3 volume with a block of 200 over [4,28). */
class AdaptorsTest implements hdrcDefines {
	@TempDir
	Path dir;
	hdrcServerContext sc;
	hdrcRenderControl rc;

	/**
	 * Each call replaces sc and rc; release() uses both after every test, so each test must set
	 * them, as selectKeepsTheClickedBallOnly does itself.
	 */
	hdrcRenderControl control(int type) throws IOException {
		sc = new hdrcServerContext("localhost", 4000);
		return rc = Gestures.control(sc, TestVolumes.block(sc, dir, 32, 4, 28), type);
	}

	@AfterEach
	void release() throws IOException {
		// The control's session is released before its server context disconnects.
		rc.releaseSessionResources();
		sc.disconnect();
	}

	interface Check {
		void check(RENDER_PARAMS before, RENDER_PARAMS after, hdrcAdaptor a) throws IOException;
	}

	static void assertVec(VECTOR3D expected, VECTOR3D v) {
		// The vectors match when their difference is shorter than 1e-4; the message prints both.
		assertEquals(0, expected.sub(v).length(), 1e-4, expected + " != " + v);
	}

	static VECTOR3D vec(double x, double y, double z) {
		return new VECTOR3D(x, y, z);
	}

	static Arguments row(String name, Function<hdrcRenderControl, hdrcAdaptor> make, Check check) {
		return Arguments.of(name, make, check);
	}

	/** The trackball's m33 after that drag: centred on the image, radius half the diagonal. */
	static double trackballM33() {
		// The 160x160 image gives a radius of hypot(80, 80) ≈ 113.1. Relative to its centre
		// (80,80), the press is at (20,10) and the end at (50,-10).
		double ball = Math.hypot(80, 80);
		VECTOR3D from = vec(20 / ball, 10 / ball, 0), to = vec(50 / ball, -10 / ball, 0);
		// Lifting z puts each point on the unit sphere.
		from.z = Math.sqrt(1 - from.dot(from));
		to.z = Math.sqrt(1 - to.dot(to));
		VECTOR3D axis = from.cross(to); // the turn is twice the angle between the two ball points
		// (from·to, from×to) is a unit quaternion that turns by twice the angle between the
		// points; its rotation's m33 is 1 − 2(x² + y²).
		return 1 - 2 * (axis.x * axis.x + axis.y * axis.y);
	}

	/** After a left drag from (100,90) to (130,70) at zoom 2 (spacing 1) over a 160x160 image. */
	static Stream<Arguments> drags() {
		// Worked: 30 px across gives 0.1 rad, and 20 px vertically gives 0.2/3 rad.
		double dx = 0.1, dy = 0.2 / 3; // CPRotate: pixels / 100 / 3 radians
		return Stream.of(
				row("pan moves the offset by the drag in mm", hdrcPanAdapter::new,
						(b, a, x) -> assertVec(vec(-15, 10, 0), a.Transform.getOffsetVector())),
				row("rotate about a centre", rc -> {
					hdrcCPRotateAdapter r = new hdrcCPRotateAdapter(rc);
					r.setCenterPoint(vec(0, 0, -20));
					return r;
				}, (b, a, x) -> {
					// The two turns compose, so m33 is the product of their cosines.
					assertEquals(Math.cos(dx) * Math.cos(dy), a.Transform.m33, 1e-6);
					// The offset stays 20 from the centre, along the new Z axis.
					assertVec(vec(0, 0, -20).add(a.Transform.getZVector().scale(20)), a.Transform.getOffsetVector());
				}),
				row("orbit keeps the picked point under the pointer", hdrcOrbitAdaptor::new, (b, a, x) -> {
					VECTOR3D c = ((hdrcOrbitAdaptor) x).m_center;
					assertVec(vec(10, 5, -11.5), c);
					assertTrue(a.Transform.m33 < 0.99);
					// Projecting the picked point with the new params must land back on the press
					// pixel (100,90); its depth is left free.
					VECTOR3D p = hdrc3DHelpers.volume2ProjectionPlane(c.x, c.y, c.z, a.Zoom, 1, a.Transform, a.RenderImageSize);
					assertVec(vec(100, 90, p.z), p);
				}),
				row("trackball", com.solmelin.hdrc.hdrcTrackballAdapter::new, (b, a, x) -> {
					assertEquals(trackballM33(), a.Transform.m33, 1e-6);
					assertVec(b.Transform.getOffsetVector(), a.Transform.getOffsetVector());
				}),
				row("screen rotation turns about the view axis", hdrcRotateAdaptor::new, (b, a, x) -> {
					assertEquals(Math.cos(20 / 180.0), a.Transform.m11, 1e-6);
					assertVec(vec(0, 0, 1), a.Transform.getZVector());
				}),
				row("slab move", hdrcSlabAdapter::new, (b, a, x) -> assertVec(vec(0, 0, 20), a.Transform.getOffsetVector())),
				row("slab thickness", hdrcSlabThicknessAdaptor::new, (b, a, x) -> assertEquals(11, a.SlabThickness, 1e-5)),
				row("zoom drag", hdrcZoomAdapter::new, (b, a, x) -> assertEquals(2.2, a.Zoom, 1e-5)),
				row("window/level", hdrcWindowLevelAdaptor::new, (b, a, x) -> {
					// The range widens by 3000 in all and shifts up by 1000: the minimum moves by
					// -500 and the maximum by +2500.
					assertEquals(b.RenderRangeMin - 1500 + 1000, a.RenderRangeMin);
					assertEquals(b.RenderRangeMax + 1500 + 1000, a.RenderRangeMax);
				}),
				row("light adjust", hdrcLightAdjustAdapter::new, (b, a, x) -> assertVec(vec(-0.2, -0.3, 0), a.LightParams.dir)));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("drags")
	void aDragChangesTheParams(String name, Function<hdrcRenderControl, hdrcAdaptor> make, Check check) throws IOException {
		control(RT_THICK_MIP);
		hdrcAdaptor a = make.apply(rc);
		rc.addMouseListener(a);
		rc.addMouseMotionListener(a);
		RENDER_PARAMS before = rc.getRenderParamsCached();
		Gestures.drag(rc, MouseEvent.BUTTON1, 100, 90, 130, 70);
		check.check(before, rc.getRenderParamsCached(), a);
	}

	/** The sends' masks and threads through {@link #refusing}. */
	final List<Object[]> sent = new CopyOnWriteArrayList<>();

	/** rc as an adaptor sees it, whose next fails[0] sends and fails[1] final renders throw, as with a lost server. */
	hdrcIRenderParamsReceiver refusing(int[] fails) {
		return (hdrcIRenderParamsReceiver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { hdrcIRenderParamsReceiver.class }, (p, m, args) -> {
					// i picks the counter: 0 for sends, 1 for final renders, -1 for calls that
					// always pass through.
					int i = m.getName().equals("setRenderParams") ? 0 : m.getName().equals("renderFinal") ? 1 : -1;
					if (i == 0)
						sent.add(new Object[] { ((RENDER_PARAMS) args[0]).Mask, Thread.currentThread() });
					// The decrement runs only while the count is positive, so each count throws
					// that many times and never drops below zero.
					if (i >= 0 && fails[i] > 0 && fails[i]-- > 0)
						throw new IOException(m.getName() + " refused");
					try {
						return m.invoke(rc, args);
					} catch (InvocationTargetException e) {
						// Unwrapping gives the adaptor the original IOException rather than the
						// reflection wrapper.
						throw e.getCause();
					}
				});
	}

	static Arguments failing(String name, Function<hdrcIRenderParamsReceiver, hdrcAdaptor> make, Check check) {
		return Arguments.of(name, make, check);
	}

	/** The drag of drags() in two steps, the first one's send failing, and a failing final render. */
	static Stream<Arguments> failedSends() {
		// Multiplying adaptors compound per step, so the expected thickness is 10 * 1.05² ≈ 11.025
		// rather than the single drag's 11.
		return Stream.of( // the failed step goes out with the next one, once
				failing("pan", hdrcPanAdapter::new, (b, a, x) -> assertVec(vec(-15, 10, 0), a.Transform.getOffsetVector())),
				failing("slab thickness", hdrcSlabThicknessAdaptor::new, (b, a, x) -> assertEquals(10 * 1.05 * 1.05, a.SlabThickness, 1e-5)),
				failing("zoom drag", hdrcZoomAdapter::new, (b, a, x) -> assertEquals(2 * 1.05 * 1.05, a.Zoom, 1e-5)),
				failing("light adjust", hdrcLightAdjustAdapter::new, (b, a, x) -> assertVec(vec(-0.2, -0.3, 0), a.LightParams.dir)),
				// these two start each step from the press
				failing("trackball", hdrcTrackballAdapter::new, (b, a, x) -> assertEquals(trackballM33(), a.Transform.m33, 1e-6)),
				failing("window/level", hdrcWindowLevelAdaptor::new, (b, a, x) -> assertEquals(b.RenderRangeMin - 1500 + 1000, a.RenderRangeMin)));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("failedSends")
	void aFailedSendIsReportedAndNotAppliedTwice(String name, Function<hdrcIRenderParamsReceiver, hdrcAdaptor> make, Check check) throws IOException {
		control(RT_THICK_MIP);
		// {1, 1}: the first send and the first final render fail.
		hdrcAdaptor a = make.apply(refusing(new int[] { 1, 1 }));
		rc.addMouseListener(a);
		rc.addMouseMotionListener(a);
		RENDER_PARAMS before = rc.getRenderParamsCached();
		String err = Gestures.printed(() -> Gestures.drag(rc, MouseEvent.BUTTON1, 100, 90, 115, 80, 130, 70));
		// Both failures must be reported, and the params checked afterwards must still be right.
		assertTrue(err.contains("setRenderParams refused") && err.contains("renderFinal refused"), err);
		check.check(before, rc.getRenderParamsCached(), a);
	}

	@Test
	void curvedRotationUnwrapsOrFlattensThePath() throws IOException {
		control(RT_MPR_CURVED);
		MATRIX44D[] path = new MATRIX44D[3]; // along x, X vectors along y
		for (int i = 0; i < 3; i++)
			path[i] = new MATRIX44D(vec(0, 1, 0), vec(0, 0, 1), vec(1, 0, 0), vec(10 * i - 10, 0, 0));
		rc.setCurvedMPRPath(3, path, 0);
		hdrcCPRotateAdapter r = new hdrcCPRotateAdapter(rc);
		rc.addMouseListener(r);
		rc.addMouseMotionListener(r);
		Gestures.drag(rc, MouseEvent.BUTTON1, 80, 80, 80, 55, 80, 30); // 50 px up: 3 * 50 / 100 / 3 = 0.5 radians
		for (MATRIX44D m : rc.getRenderEngineContext().getCurvedMPRPath())
			assertVec(vec(-Math.sin(0.5), Math.cos(0.5), 0), m.getXVector()); // X turned about the frames' Y (z)

		r.setFlattenToScreenInCurved(true, new VECTOR3D[] { vec(-10, 0, 0), vec(0, 5, 0), vec(10, 0, 0) }, vec(1, 0, 0),
				vec(0, 0, 0), vec(0, 0, 1));
		Gestures.drag(rc, MouseEvent.BUTTON1, 80, 80, 80, 55, 80, 30);
		VECTOR3D normal = vec(0, -Math.cos(0.5), -Math.sin(0.5)); // of the plane of the axis and the look direction turned 0.5
		for (MATRIX44D m : rc.getRenderEngineContext().getCurvedMPRPath()) {
			assertVec(normal, m.getXVector());
			assertEquals(0, m.getOffsetVector().dot(normal), 1e-4); // the points snapped onto the plane
		}
	}

	@Test
	void autonavigationNudgesTheViewWhileHeld() throws Exception {
		control(RT_PERSPECTIVE);
		hdrcAutonavigateAdapter a = new hdrcAutonavigateAdapter(rc);
		// Nudging is turned on so that dragging while held moves the view.
		a.setNudgeable(true);
		rc.addMouseListener(a);
		rc.addMouseMotionListener(a);
		Gestures.mouse(rc, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 100, 60);
		// The pointer ends 40 px right of and 40 px above the centre (80,80), which gives xr.Min
		// 40 and xr.Max -40.
		Gestures.mouse(rc, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 120, 40);
		// the offset from the image centre travels in CropBox.xr
		assertTrue(Gestures.until(() -> rc.getRenderParamsCached().CropBox.xr.Min == 40 && rc.getRenderParamsCached().CropBox.xr.Max == -40));
		Gestures.mouse(rc, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 120, 40);
	}

	@Test
	@Timeout(30)
	void autonavigationEndsBeforeTheFinalParamsAndReportsTheirFailure() throws Exception {
		control(RT_PERSPECTIVE);
		int[] fails = { 0, 0 };
		hdrcAutonavigateAdapter a = new hdrcAutonavigateAdapter(refusing(fails));
		rc.addMouseListener(a);
		for (int press = 0; press < 2; press++) { // the second press comes at once after the first release
			// from marks where this press's sends begin in the shared list.
			int from = sent.size();
			Gestures.mouse(rc, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 100, 60);
			assertTrue(Gestures.until(() -> sent.size() > from));
			// The first send of the press came from the navigator thread, which is recorded by the
			// proxy.
			Thread navigator = (Thread) sent.get(from)[1];
			fails[1] = press; // the second release's final render fails
			String err = Gestures.printed(() -> Gestures.mouse(rc, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 100, 60));
			assertFalse(navigator.isAlive()); // so it sends nothing after the final params, nor on with the next press
			// The last recorded send has mask 62.
			assertEquals(62, sent.get(sent.size() - 1)[0]);
			assertEquals(press == 1, err.contains("renderFinal refused"), err);
		}
	}

	@Test
	void clickStrokeAndInvertOnTheControlAreEachOneUndoableStep() throws IOException {
		control(RT_THICK_MIP);
		hdrcOctreeContext octree = rc.getOctreeContext();
		hdrcUndoSystem undo = new hdrcUndoSystem();
		hdrcConnectivityAdaptor click = new hdrcConnectivityAdaptor(rc, undo);
		click.setType(2);
		rc.addMouseListener(click);
		Gestures.mouse(rc, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 80, 80);
		// The block over [4,28) holds 24³ = 13824 voxels.
		assertEquals(24 * 24 * 24, TestVolumes.zeros(octree.getSegmentationMap())); // the block went
		rc.removeMouseListener(click);

		hdrcFHCutAdapter cut = new hdrcFHCutAdapter(rc, undo);
		rc.addMouseListener(cut);
		rc.addMouseMotionListener(cut);
		Gestures.drag(rc, MouseEvent.BUTTON1, 48, 48, 48, 64, 64, 64, 64, 48); // world x and y in (-16, -8): 8 x 8 columns
		byte[] cutMap = octree.getSegmentationMap();
		// The columns are 8·8·32 = 2048 voxels; 4·4·24 = 384 of them lie in the block and were
		// already zero.
		assertEquals(24 * 24 * 24 + 8 * 8 * 32 - 4 * 4 * 24, TestVolumes.zeros(cutMap)); // the columns, less their part in the block

		cut.invert();
		// Inverting turns every voxel's state around, so the zero count becomes the complement of
		// the cut's.
		assertEquals(32 * 32 * 32 - TestVolumes.zeros(cutMap), TestVolumes.zeros(octree.getSegmentationMap()));
		// The click, the stroke and the invert each count as one step.
		assertEquals(3, undo.getPast().size());
		undo.undo();
		assertArrayEquals(cutMap, octree.getSegmentationMap());
		undo.undo();
		assertEquals(24 * 24 * 24, TestVolumes.zeros(octree.getSegmentationMap()));
		undo.undo();
		// With all three undone, no voxel is zero.
		assertEquals(0, TestVolumes.zeros(octree.getSegmentationMap()));
		undo.redo();
		undo.redo();
		undo.redo();
		// Redoing all three steps brings the inverted map back.
		assertEquals(32 * 32 * 32 - TestVolumes.zeros(cutMap), TestVolumes.zeros(octree.getSegmentationMap()));
	}

	@Test
	void selectKeepsTheClickedBallOnly() throws IOException {
		// This test builds its own volume, so it sets sc and rc directly instead of calling
		// control().
		sc = new hdrcServerContext("localhost", 4000);
		// a bright ball in front (z 3..13) and a dim one behind it (z 19..29); the volume's centre lies between
		TestVolumes.Voxel balls = (x, y, z) -> (x - 10) * (x - 10) + (y - 16) * (y - 16) + (z - 8) * (z - 8) < 25 ? 200
				: (x - 22) * (x - 22) + (y - 16) * (y - 16) + (z - 24) * (z - 24) < 25 ? 100 : 0;
		rc = Gestures.control(sc, sc.loadRawData(TestVolumes.cube(dir, 32, balls).toString()), RT_THICK_MIP);
		hdrcConnectivityAdaptor click = new hdrcConnectivityAdaptor(rc);
		click.setType(hdrcConnectivityAdaptor.SEGMENTATION_TYPE_SELECT);
		rc.addMouseListener(click);
		Gestures.mouse(rc, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 69, 81); // voxel column (10, 16)
		byte[] map = rc.getOctreeContext().getSegmentationMap();
		for (int i = 0; i < map.length; i++)
			assertEquals(balls.value(i % 32, i / 32 % 32, i / 1024) == 200 ? 1 : 0, map[i], "voxel " + i);
	}
}

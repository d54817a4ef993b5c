package hdrcext;

import static hdrcext.ControlsTest.paint;
import static hdrcext.ControlsTest.paintUntil;
import static hdrcext.ControlsTest.rgb;
import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrc4DRenderControl;
import com.solmelin.hdrc.hdrc4DSingleEngineRenderControl;
import com.solmelin.hdrc.hdrcBlendFunctionAdditive;
import com.solmelin.hdrc.hdrcBlendFunctionAverage;
import com.solmelin.hdrc.hdrcBlendFunctionMax;
import com.solmelin.hdrc.hdrcBlendFunctionRedBlue;
import com.solmelin.hdrc.hdrcBlendFunctionSwipe;
import com.solmelin.hdrc.hdrcBlendedRenderControl;
import com.solmelin.hdrc.hdrcIBlendedRCFunction;
import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderQueue;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrc.hdrcWindowRenderControl;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.swing.DebugGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Multi-engine controls: fusing two volumes, the magic lens, 4D playback. */
class BlendedControlsTest implements hdrcDefines {
	static hdrcVolumeDataContext cube(hdrcServerContext sc, Path dir, String name, int n, TestVolumes.Voxel f)
			throws Exception {
		return sc.loadRawData(TestVolumes.cube(Files.createDirectory(dir.resolve(name)), n, f).toString());
	}

	@Test
	void fusesTwoVolumesWithEachBlendFunction(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		// a: the block, white; b: its left half 100 (grey, as one voxel is 200)
		hdrcVolumeDataContext a = TestVolumes.block(sc, dir, 32, 8, 24);
		hdrcVolumeDataContext b = cube(sc, dir, "b", 32, (x, y, z) -> x == 31 && y == 0 ? 200 : x < 16 ? 100 : 0);
		var rc = new hdrcBlendedRenderControl() {
			void drawFramesInto(BufferedImage img) {
				m_pImage = img;
			}
		};
		rc.setSize(160, 160);
		assertEquals(0, rgb(paint(rc), 80, 80)); // black before init
		assertTrue(rc.init(sc, new hdrcVolumeDataContext[] { a, b }, new hdrcOctreeContext[2]));
		paintUntil(rc, rc::isFinalShown);
		// both queues' threads draw at once; the Graphics are held, so no finalizer disposes one
		List<Graphics> made = new Vector<Graphics>();
		AtomicInteger disposed = new AtomicInteger();
		rc.drawFramesInto(new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB) {
			@Override
			public Graphics getGraphics() {
				Graphics g = new DebugGraphics(super.getGraphics()) {
					@Override
					public void dispose() {
						disposed.incrementAndGet();
						super.dispose();
					}
				};
				made.add(g);
				return g;
			}
		});
		rc.renderFinal();
		paintUntil(rc, rc::isFinalShown); // each queue idle: no frame is under way
		assertTrue(made.size() > 0);
		assertEquals(made.size(), disposed.get()); // each frame's Graphics is let go
		assertEquals(160, rc.getRenderParamsCachedSpecific(1).RenderImageSize.cx); // init sent the size
		hdrcIBlendedRCFunction[] fs = { new hdrcBlendFunctionAdditive(), new hdrcBlendFunctionAverage(),
				new hdrcBlendFunctionMax(), new hdrcBlendFunctionRedBlue(), new hdrcBlendFunctionSwipe() };
		// at (76,76) a is 255 and b 128; at (70,90) a is 0 and b 128; the swipe shows a above row 80
		int[][] expected = { { 0xFFFFFF, 0x808080 }, { 0xBFBFBF, 0x404040 }, { 0xFFFFFF, 0x808080 },
				{ 0xFF0080, 0x000080 }, { 0xFFFFFF, 0x808080 } };
		for (int i = 0; i < fs.length; i++) {
			rc.setBlendFunction(fs[i]);
			BufferedImage img = paint(rc);
			assertEquals(expected[i][0], rgb(img, 76, 76), fs[i].getClass().getSimpleName());
			assertEquals(expected[i][1], rgb(img, 70, 90), fs[i].getClass().getSimpleName());
		}
		assertEquals(0, rgb(paint(rc), 84, 86)); // swipe, lower half: b only

		rc.setViewModeSpecific(1, VM_VEWMPR); // the front clipping plane on b's engine only
		assertEquals(0x100, rc.getRenderParamsCachedSpecific(1).Flags & 0x100);
		assertEquals(0, rc.getRenderParamsCachedSpecific(0).Flags & 0x100);

		// a new init, and stopping the threads before the release, still release every queue
		hdrcRenderQueue old = rc.getSpecificRenderQueue(1);
		assertTrue(rc.init(sc, new hdrcVolumeDataContext[] { a, b }, new hdrcOctreeContext[2]));
		assertNull(Handles.get(old.getNID(), RenderQueue.class).engine);
		paintUntil(rc, rc::isFinalShown);
		hdrcRenderQueue q1 = rc.getSpecificRenderQueue(1);
		rc.stopThreads();
		rc.releaseSessionResources();
		assertNull(Handles.get(q1.getNID(), RenderQueue.class).engine);
		sc.disconnect();
	}

	@Test
	void theLensShowsTheSecondVolumeAroundTheMouse(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext a = TestVolumes.block(sc, dir, 32, 8, 24);
		hdrcVolumeDataContext b = cube(sc, dir, "b", 32, (x, y, z) -> 100);
		hdrcWindowRenderControl rc = new hdrcWindowRenderControl();
		rc.setSize(320, 320);
		assertTrue(rc.init(sc, new hdrcVolumeDataContext[] { a, b, b }, new hdrcOctreeContext[3]));
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_ZOOM | RPM_RENDER_IMAGE_SIZE;
		rp.Zoom = 4; // a's block: pixels 128..191; b: 96..223
		rc.setRenderParams(rp);
		rc.renderFinal();
		paintUntil(rc, rc::isFinalShown);
		assertEquals(4f, rc.getRenderParamsCachedSpecific(1).Zoom);
		assertEquals(4f, rc.getRenderParamsCachedSpecific(2).Zoom); // every later queue gets the params
		rc.dispatchEvent(new MouseEvent(rc, MouseEvent.MOUSE_MOVED, 0, 0, 300, 300, 0, false)); // lens 200..399
		BufferedImage img = paint(rc);
		assertEquals(0xFFFFFF, rgb(img, 150, 150)); // a
		assertEquals(0, rgb(img, 100, 100)); // a, outside the lens
		assertEquals(0xFFFFFF, rgb(img, 210, 210)); // b inside the lens
		rc.dispatchEvent(new MouseEvent(rc, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 310, 300, 0, false));
		assertEquals(0, rgb(paint(rc), 210, 210)); // dragging hides the lens
		rc.releaseSessionResources();
		assertEquals(0, rgb(paint(rc), 150, 150));
		assertTrue(rc.init(sc, new hdrcVolumeDataContext[] { a, b, b }, new hdrcOctreeContext[3])); // used again
		rc.setRenderParams(rp);
		rc.renderFinal();
		paintUntil(rc, rc::isFinalShown);
		assertEquals(4f, rc.getRenderParamsCachedSpecific(2).Zoom);
		rc.releaseSessionResources();
		sc.disconnect();
	}

	@Test
	void playsFourDimensions(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		// frame k: the plane x = 5k of a 16^3 cube, drawn at pixel column 72 + 5k
		hdrcVolumeDataContext[] frames = new hdrcVolumeDataContext[3];
		for (int k = 0; k < 3; k++) {
			int plane = 5 * k;
			frames[k] = cube(sc, dir, "f" + k, 16, (x, y, z) -> x == plane ? 200 : 0);
		}
		hdrc4DRenderControl rc = new hdrc4DRenderControl();
		rc.setSize(160, 160);
		rc.setDontRenderWhileDisplaying(true); // kept for the queues init makes
		assertTrue(rc.init(sc, frames, new hdrcOctreeContext[3]));
		for (int k = 0; k < 3; k++)
			assertTrue(Handles.get(rc.getSpecificRenderQueue(k).getNID(), RenderQueue.class).dontRenderWhileDisplaying);
		assertThrows(IllegalArgumentException.class, () -> rc.play(1, 2000)); // refused before the queues change
		rc.setRenderParams(new RENDER_PARAMS()); // an interactive frame, then a final one
		rc.renderFinal();
		assertEquals(0xFFFFFF, rgb(paintUntil(rc, rc::isFinalShown), 72, 80));
		assertEquals(160, rc.getRenderParamsCachedSpecific(0).RenderImageSize.cx);
		Thread set = new Thread(() -> rc.setFrameIndex(2)); // waits for the next frame of the shown one
		set.start();
		paintUntil(rc, () -> !set.isAlive());
		assertEquals(2, rc.getCurrentFrame());
		assertEquals(0xFFFFFF, rgb(paintUntil(rc, () -> !rc.getSpecificRenderQueue(2).isRendering()), 82, 80));
		rc.play(1, 4); // a frame every 250 ms, wrapping to 0
		paintUntil(rc, () -> rc.getCurrentFrame() == 0);
		rc.stop(); // the queues render their last finals
		paintUntil(rc, () -> rc.isFinalShown() && !rc.getSpecificRenderQueue(0).isRendering()
				&& !rc.getSpecificRenderQueue(1).isRendering() && !rc.getSpecificRenderQueue(2).isRendering());
		assertEquals(0, rc.getCurrentFrame());
		rc.renderFinal();
		BufferedImage img = paintUntil(rc, rc::isFinalShown);
		assertEquals(0xFFFFFF, rgb(img, 72, 80));
		assertEquals(0, rgb(img, 82, 80));
		rc.releaseSessionResources();

		hdrc4DSingleEngineRenderControl se = new hdrc4DSingleEngineRenderControl();
		se.setSize(160, 160);
		assertTrue(se.init(sc, frames, new hdrcOctreeContext[3]));
		assertEquals(0xFFFFFF, rgb(paintUntil(se, se::isFinalShown), 72, 80));
		se.play(); // one engine steps through the phases
		assertTrue(se.isPlaying());
		paintUntil(se, () -> rgb(paint(se), 77, 80) == 0xFFFFFF);
		se.stop();
		assertFalse(se.isPlaying());
		se.releaseSessionResources();
		sc.disconnect();
	}

	/** A 4D control whose queue 1 the test replaces with its own, and that counts frame swaps. */
	static class Held4D extends hdrc4DRenderControl {
		final AtomicInteger swaps = new AtomicInteger(), swapsDone = new AtomicInteger();

		@Override
		protected void doFrameSwap() {
			swaps.incrementAndGet();
			super.doFrameSwap();
			swapsDone.incrementAndGet();
		}

		void replaceQueue1(hdrcRenderQueue q, hdrcServerContext sc, hdrcVolumeDataContext vdc) throws IOException {
			assertTrue(q.init(sc, vdc, null));
			q.setFrameListener(new FrameReceiver(1));
			m_renderQueues.set(1, q).releaseSessionResources();
		}

		Object mutex() {
			return m_frameAdvanceMutex;
		}

		boolean changing() {
			return m_bChangingFrames;
		}

		Thread advancer() {
			return m_advancer;
		}
	}

	@Test
	void changesFramesWhateverOrderTheFramesArriveIn(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext[] frames = new hdrcVolumeDataContext[3];
		for (int k = 0; k < 3; k++)
			frames[k] = cube(sc, dir, "f" + k, 16, (x, y, z) -> 100);
		Held4D rc = new Held4D();
		rc.setSize(160, 160);
		assertTrue(rc.init(sc, frames, new hdrcOctreeContext[3]));
		paintUntil(rc, rc::isFinalShown);
		AtomicInteger mode = new AtomicInteger(), clears = new AtomicInteger();
		hdrcRenderQueue q1 = new hdrcRenderQueue(false) {
			@Override
			public int setRenderParams(RENDER_PARAMS rp) throws IOException {
				if (mode.get() == 1)
					throw new IOException("refused");
				int swaps = rc.swaps.get(), ret = super.setRenderParams(rp);
				// mode 2: held until the frame it asks for is handled, or waits to swap
				for (long end = System.currentTimeMillis() + 5000; mode.get() == 2 && isRendering()
						&& rc.swaps.get() == swaps && System.currentTimeMillis() < end;)
					LockSupport.parkNanos(1000000);
				return ret;
			}

			@Override
			public int clearQueue() {
				clears.incrementAndGet();
				return super.clearQueue();
			}
		};
		rc.replaceQueue1(q1, sc, frames[1]);
		Callable<Boolean> idle = () -> !rc.getSpecificRenderQueue(0).isRendering() && !q1.isRendering()
				&& !rc.getSpecificRenderQueue(2).isRendering();
		paintUntil(rc, idle);
		Thread set = new Thread(() -> rc.setFrameIndex(1));
		set.start();
		paintUntil(rc, () -> !set.isAlive() && idle.call());
		assertEquals(1, rc.getCurrentFrame());

		mode.set(1); // the shown queue refuses the request for its last frame: the frame stays
		Thread refused = new Thread(() -> rc.setFrameIndex(2));
		refused.start();
		refused.join(5000);
		assertFalse(refused.isAlive());
		assertEquals(1, rc.getCurrentFrame());

		mode.set(2); // the frame asked for arrives before the request returns
		Thread early = new Thread(() -> rc.setFrameIndex(2));
		early.start();
		paintUntil(rc, () -> !early.isAlive());
		mode.set(0);
		paintUntil(rc, idle);
		assertEquals(2, rc.getCurrentFrame());

		// queue 0 delivers a frame as the shown queue 2 delivers its last: both find the change
		Thread both = new Thread(() -> rc.setFrameIndex(1));
		int swaps = rc.swaps.get();
		clears.set(0);
		both.start(); // its frame waits for a paint
		assertTrue(Gestures.until(rc::changing)); // without painting
		synchronized (rc.mutex()) {
			rc.getSpecificRenderQueue(0).renderFinal();
			paintUntil(rc, () -> rc.swaps.get() == swaps + 2); // each waits for the mutex
		}
		paintUntil(rc, () -> !both.isAlive() && rc.swapsDone.get() == swaps + 2 && idle.call());
		assertEquals(1, rc.getCurrentFrame());
		assertEquals(0, clears.get()); // the new frame's queue keeps streaming

		rc.play(1, 4); // released while playing: the advancer ends with it
		Thread advancer = rc.advancer();
		List<Throwable> thrown = new ArrayList<Throwable>();
		advancer.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
		paintUntil(rc, () -> rc.getCurrentFrame() == 2);
		rc.releaseSessionResources();
		assertFalse(advancer.isAlive());
		assertEquals(List.of(), thrown);
		sc.disconnect();
	}
}

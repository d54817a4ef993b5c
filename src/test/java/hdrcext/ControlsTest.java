/*
 * Drives an hdrcRenderControl against a live server context and checks what it paints. Each test
 * builds a block volume with TestVolumes, makes a 160x160 control through control(), and paints it
 * offscreen with paint or paintUntil before checking pixel colours and render params. Frames
 * arrive asynchronously, so paintUntil is the point where the tests wait. It paints repeatedly
 * until a condition holds, so the assertions that follow see the settled state. Each test ends by
 * releasing the control's session resources and disconnecting the context.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcRCEventListener;
import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** hdrcRenderControl: showing a volume, changing the view, composite blending. */
class ControlsTest implements hdrcDefines {
	/**
	 * Colours in 0xRRGGBB form, as rgb returns them: yellow is checked for the FPS text and the
	 * selection edge, white for the block.
	 */
	static final int YELLOW = 0xFFFF00, WHITE = 0xFFFFFF;

	/** Paints c until cond holds (at most 5 s); controls that wait for a paint get it. */
	static BufferedImage paintUntil(JComponent c, Callable<Boolean> cond) throws Exception {
		// Only a scratch target for the polling paints; its contents are dropped and a fresh image
		// is painted once cond holds.
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The condition is checked before every sleep and paint, so nothing is painted here if it
		// already holds. At 500 rounds of 10 ms the wait is bounded at about 5 s plus paint time.
		for (int i = 0; i < 500 && !cond.call(); i++) {
			Thread.sleep(10);
			c.paint(img.getGraphics());
		}
		// Fails the test on timeout instead of handing back a stale image.
		assertTrue(cond.call());
		return paint(c);
	}

	/**
	 * Sized to the component; a control with zero width or height makes the BufferedImage
	 * constructor throw IllegalArgumentException.
	 */
	static BufferedImage paint(JComponent c) {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.paint(img.getGraphics());
		return img;
	}

	static int rgb(BufferedImage img, int x, int y) {
		// TYPE_INT_RGB pixels come back with alpha 0xFF, so masking it off lets black compare
		// equal to 0 and colours to the constants above.
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	static hdrcRenderControl control(hdrcServerContext sc, hdrcVolumeDataContext vdc) throws Exception {
		hdrcRenderControl rc = new hdrcRenderControl();
		rc.setSize(160, 160);
		// invokeAndWait on an empty task returns only after the event queue has run everything
		// posted before it.
		SwingUtilities.invokeAndWait(() -> {
		}); // shown: its resize is handled before init, which sends the size
		// init returns a boolean; asserting it stops the test at setup if the control cannot
		// start.
		assertTrue(rc.init(sc, vdc, null));
		return rc;
	}

	@Test
	void showsTheVolumeWithFpsCubeSelectionAndDrawListeners(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderControl rc = control(sc, TestVolumes.block(sc, dir, 32, 8, 24));
		List<RENDER_PARAMS> drawn = new ArrayList<RENDER_PARAMS>();
		// Only final renders are recorded, so drawn.get(0) below is the first final frame, and its
		// image width must match the control's 160.
		rc.addDrawListener(de -> {
			if (de.isFinalRender())
				drawn.add(de.getRenderParamsForFrame());
		});
		BufferedImage img = paintUntil(rc, rc::isFinalShown);
		assertEquals(WHITE, rgb(img, 80, 80)); // the block
		// Off the block, the background stays black.
		assertEquals(0, rgb(img, 110, 110));
		assertEquals(160, drawn.get(0).RenderImageSize.cx);
		assertTrue(rc.getLastFPS() > 0);
		int fps = 0;
		// Counts yellow pixels in the bottom-left 80x20 strip (x 0..79, y 140..159). More than 20
		// means text was drawn there, not a stray pixel.
		for (int x = 0; x < 80; x++)
			for (int y = 140; y < 160; y++)
				fps += rgb(img, x, y) == YELLOW ? 1 : 0;
		assertTrue(fps > 20, "FPS text");

		rc.setShowOrientationCube(true);
		rc.setSelected(true);
		// A plain paint with no waiting, so the cube and the selection frame must appear in the
		// very next paint.
		img = paint(rc);
		assertEquals(WHITE, rgb(img, 112, 112)); // face I of the cube, 60 pixels in the corner
		// Yellow at the left and right edges at mid height is the selection frame.
		assertEquals(YELLOW, rgb(img, 0, 80));
		assertEquals(YELLOW, rgb(img, 159, 80));

		rc.releaseSessionResources();
		// Once its session resources are released, the control has no frame to show, and the
		// centre paints black.
		assertEquals(0, rgb(paint(rc), 80, 80));
		sc.disconnect();
	}

	@Test
	void changesTheView(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext vdc = TestVolumes.block(sc, dir, 32, 8, 24);
		hdrcRenderControl rc = control(sc, vdc);
		// Synchronized because the listener is also called from the zoom thread.
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		rc.addEventListener(new hdrcRCEventListener() {
			public void renderParamsChanged(hdrcRenderControl c, RENDER_PARAMS rp) {
				// Zooms strictly between 0.5 and 1 are recorded as "between", so the steps of the
				// smooth zoom from 0.5 up to 1.0 can be counted.
				events.add(rp.Zoom > 0.5f && rp.Zoom < 1 ? "between" : "zoom " + rp.Zoom);
			}

			public void polygonParamsChanged(hdrcRenderControl c, POLYGON_PARAMS pp) {
			}

			public void frameRendered(hdrcRenderControl c, RENDER_PARAMS rp) {
			}

			public void frameDiscarded(hdrcRenderControl c, RENDER_PARAMS rp) {
			}

			public void finalRenderRequested(hdrcRenderControl c) {
				events.add("final");
			}
		});
		rc.zoomIn();
		// The asserted levels pin the steps: one zoomIn gives 1.5, two zoomOuts from there give
		// 0.5, and the smooth zoomIn below must end at 1.0.
		assertEquals(1.5f, rc.getRenderParams().Zoom);
		rc.zoomOut();
		rc.zoomOut();
		assertEquals(0.5f, rc.getRenderParams().Zoom);
		rc.zoomIn(true); // smooth: steps up to the next level, then a final frame
		// the final frame can show before the zoom thread, as its last act, tells the listeners
		paintUntil(rc, () -> rc.getRenderParams().Zoom == 1.0f && rc.isFinalShown() && events.contains("final"));
		// More than five intermediate zooms show that the change was animated, not a single jump.
		assertTrue(Collections.frequency(events, "between") > 5, events.toString());
		// No zoom event may follow the request for the final frame.
		assertEquals("final", events.get(events.size() - 1));

		rc.adjustZoomForEntireVolume();
		// Expected zoom 160 / 33.6 ≈ 4.762: the control's 160 pixels over 32 widened by 5%.
		assertEquals(160 / (32 * 1.05f), rc.getRenderParams().Zoom, 1e-4);
		rc.setSagittal();
		MATRIX44D t = rc.getRenderParams().Transform;
		// Joined into one string so that a failure shows all three matrix entries together.
		assertEquals("-1.0 -1.0 1.0", t.m21 + " " + t.m32 + " " + t.m13);

		rc.setAutoAdjustZoom(true);
		rc.setSize(320, 320);
		SwingUtilities.invokeAndWait(() -> {
		}); // the resize event
		assertEquals(320, rc.getRenderParams().RenderImageSize.cx);
		// After the resize, auto-adjust recomputes the zoom for the new width: 320 / 33.6 ≈ 9.524.
		assertEquals(320 / (32 * 1.05f), rc.getRenderParams().Zoom, 1e-4);

		rc.setViewMode(VM_VEWMPR);
		assertEquals(VM_VEWMPR, rc.getViewMode());
		rc.setViewMode(VM_VIEW3D);
		assertEquals(VM_VIEW3D, rc.getViewMode());
		RENDER_PARAMS rp = new RENDER_PARAMS();
		// With only RPM_RENDER_TYPE in the mask, the control takes the render type from rp and
		// ignores its other fields.
		rp.Mask = RPM_RENDER_TYPE;
		rp.RenderType = RT_PARALLEL;
		rc.setRenderParams(rp);
		RENDER_RANGE_PARAMS[] tf = rc.getTransferFunction(0);
		// The point colour is stored blue-low, so 0x0000FF reads back from the painted image as
		// 0xFF0000.
		tf[0].aPnt[1].c = 0x0000FF; // the opaque end red
		rc.setTransferFunction(0, tf);
		// Exactly one transfer function was changed, and the call clears the count.
		assertEquals(1, rc.getAndResetModifiedTFs());
		rc.renderFinal();
		// The control is now 320 wide, so (160,160) is its centre.
		assertEquals(0xFF0000, rgb(paintUntil(rc, rc::isFinalShown), 160, 160));
		// Counts the "final" events so far, so the next line can show that the unforced call added
		// none.
		int finals = Collections.frequency(events, "final");
		rc.renderFinal(false, 62); // not forced: the listeners are not told
		assertEquals(finals, Collections.frequency(events, "final"));

		// the settings outlive a new init of the control
		rc.setMaximumFrameRate(20);
		rc.setCompressionType(2, 80);
		rc.setFinalCompressionType(3, 90);
		rc.setDontRenderWhileDisplaying(true);
		rc.init(sc, vdc, null);
		assertEquals(1, rc.getComponentListeners().length); // one resize handler, not one per init
		// Looks the control's queue up by its NID to read the settings it holds.
		RenderQueue q = Handles.get(rc.getQueue().getNID(), RenderQueue.class);
		assertEquals(20, rc.getMaximumFrameRate());
		// All five queue settings are joined into one string, so one assertion checks them and a
		// failure shows them all.
		assertEquals("2 80 3 90 true", q.compressionType + " " + q.compressionLevel + " " + q.finalCompressionType + " "
				+ q.finalCompressionLevel + " " + q.dontRenderWhileDisplaying);
		rc.releaseSessionResources();
		sc.disconnect();
	}

	@Test
	void blendsTheCompositeOverFinalParallelFrames(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcRenderControl rc = control(sc, TestVolumes.block(sc, dir, 32, 8, 24));
		paintUntil(rc, rc::isFinalShown); // the final frames of init and of the new size
		RENDER_PARAMS composite = new RENDER_PARAMS();
		composite.Mask = RPM_BACK_COLOR;
		composite.BackColor = 0x0000FF; // red
		// The composite's params carry only a red BackColor.
		rc.setBlendedComposite(composite, true, false);
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE;
		rp.RenderType = RT_PARALLEL;
		rc.setRenderParams(rp);
		// Waits for the interactive frames of the parallel render to finish before checking that
		// the corner is still unblended.
		BufferedImage img = paintUntil(rc, () -> !rc.isRendering());
		assertEquals(0, rgb(img, 5, 5)); // interactive frames stay as they are
		rc.renderFinal();
		img = paintUntil(rc, rc::isFinalShown);
		// The red channel is 0xFF × 0.5 = 127.5, which lands at 0x80.
		assertEquals(0x800000, rgb(img, 5, 5)); // half the composite's red background
		assertEquals(WHITE, rgb(img, 80, 80));
		// The composite's background does not leak into the control's own params.
		assertEquals(0, rc.getRenderParams().BackColor);

		VOLVISIMAGE vi = new VOLVISIMAGE(); // a final frame whose params carry no size: shown unblended
		vi.Width = vi.Height = 16;
		vi.Type = IMAGE_TYPE_RGB;
		vi.Stage = RENDER_STAGE_FINAL;
		// Three bytes per pixel: 16 × 16 × 3 = 768 bytes.
		vi.Data = new byte[16 * 16 * 3];
		Arrays.fill(vi.Data, (byte) 0x40);
		// Pushed straight into the queue with rp, which was built with only a render type.
		rc.getQueue().updateImage(vi, rp);
		assertEquals(0x404040, rgb(paintUntil(rc, rc::isFinalShown), 80, 80));
		rc.releaseSessionResources();
		sc.disconnect();
	}
}

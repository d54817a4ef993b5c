/*
 * Tests hdrcInteractivePanel. A button-1 drag turns the view, and rendering then settles on a
 * final frame. setImage shows a caller's luminance image, a zero-width image leaves the shown
 * image in place, and a failing setRenderParams comes out of setRenderType as an IOException. idle
 * polls isRendering between steps, and pixels are read after painting into an offscreen image
 * through paintComponent.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcInteractivePanel;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractivePanelTest {
	private static void mouse(hdrcInteractivePanel p, int id, int x, int y) {
		// Every event carries the button-1 mask and BUTTON1, drags included.
		p.dispatchEvent(new MouseEvent(p, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private static void idle(hdrcInteractivePanel p) throws InterruptedException {
		// Gives up silently after about 5 s; the callers' assertions then decide.
		for (int i = 0; i < 500 && p.isRendering(); i++)
			Thread.sleep(10);
	}

	@Test
	void aDragTurnsTheViewAndSetImageShowsAnImage(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcInteractivePanel p = new hdrcInteractivePanel();
		p.setSize(160, 160);
		p.init(sc, TestVolumes.block(sc, dir, 16, 4, 12), null);
		mouse(p, MouseEvent.MOUSE_PRESSED, 100, 100);
		mouse(p, MouseEvent.MOUSE_DRAGGED, 140, 100);
		mouse(p, MouseEvent.MOUSE_RELEASED, 140, 100);
		MATRIX44D t = p.getRenderParams().Transform;
		// A 40-pixel horizontal drag must move the first axis: m11 drops below 0.99 and m13
		// exceeds 0.1 in size. t.toString() shows the whole matrix if it does not.
		assertTrue(t.m11 < 0.99 && Math.abs(t.m13) > 0.1, t.toString());
		idle(p);
		assertTrue(p.isFinalShown());

		VOLVISIMAGE vi = new VOLVISIMAGE();
		vi.Width = vi.Height = 16;
		vi.Type = hdrcDefines.IMAGE_TYPE_LUMINANCE8;
		// 16 × 16 pixels at one byte each.
		vi.Data = new byte[256];
		Arrays.fill(vi.Data, (byte) 77);
		p.setImage(vi);
		idle(p);
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		p.paintComponent(img.getGraphics());
		// For a grey pixel the low (blue) byte equals the luminance written.
		assertEquals(77, img.getRGB(80, 80) & 0xFF);
		p.releaseSessionResources();
		sc.disconnect();
	}

	@Test
	void aRenderTypeThatCannotBeSentIsReported() {
		// The override makes every send fail, so no server or init is needed to check that
		// setRenderType passes the exception on.
		hdrcInteractivePanel p = new hdrcInteractivePanel() {
			@Override
			public int setRenderParams(RENDER_PARAMS rp) throws IOException {
				throw new IOException("connection lost");
			}
		};
		assertThrows(IOException.class, () -> p.setRenderType(hdrcDefines.RT_PARALLEL));
	}

	private static VOLVISIMAGE grey(int width, int value) {
		VOLVISIMAGE vi = new VOLVISIMAGE();
		vi.Width = width;
		vi.Height = 16;
		vi.Type = hdrcDefines.IMAGE_TYPE_LUMINANCE8;
		// Data stays 256 bytes even when the width is 0, so only the size is wrong.
		vi.Data = new byte[256];
		Arrays.fill(vi.Data, (byte) value);
		return vi;
	}

	@Test
	void anImageOfNoSizeIsRefusedAndLaterImagesShow() throws Exception {
		hdrcInteractivePanel p = new hdrcInteractivePanel();
		p.setSize(160, 160);
		p.setImage(grey(0, 99)); // before any image
		idle(p);
		p.setImage(grey(16, 77));
		idle(p);
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		p.paintComponent(img.getGraphics());
		assertEquals(77, img.getRGB(80, 80) & 0xFF);
		p.setImage(grey(0, 99)); // after one: the shown image stays
		idle(p);
		p.paintComponent(img.getGraphics());
		assertEquals(77, img.getRGB(80, 80) & 0xFF);
		p.releaseSessionResources();
	}
}

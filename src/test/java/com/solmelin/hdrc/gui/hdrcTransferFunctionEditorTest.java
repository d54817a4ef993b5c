package com.solmelin.hdrc.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.COLORED_POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor on a render control showing a 32^3 cube (200 inside 8..24, else 0), whose default
 * TF is a ramp from value 0 (clear black) to 200 (opaque white). The canvas is 512x209: at zoom 8
 * pixel x shows value 8x, and row y shows internal opacity (200 - y) * 4096 / 200.
 */
class hdrcTransferFunctionEditorTest implements hdrcDefines {
	private static final int L = InputEvent.BUTTON1_DOWN_MASK, R = InputEvent.BUTTON3_DOWN_MASK;
	private hdrcServerContext m_sc;
	private hdrcRenderControl m_rc;
	private boolean m_refuse; // the control's setRenderParams fails

	@BeforeEach
	void showCube(@TempDir Path dir) throws Exception {
		byte[] b = new byte[32 * 32 * 32];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i % 32 >= 8 && i % 32 < 24 && i / 32 % 32 >= 8 && i / 32 % 32 < 24 && i / 1024 >= 8 && i / 1024 < 24 ? 200 : 0);
		m_sc = new hdrcServerContext("localhost", 4000);
		m_rc = new hdrcRenderControl() {
			@Override
			public int setRenderParams(RENDER_PARAMS rp) throws IOException {
				if (m_refuse)
					throw new IOException("refused");
				return super.setRenderParams(rp);
			}
		};
		assertTrue(m_rc.init(m_sc, m_sc.loadCustomDataset(0, Files.write(dir.resolve("c.raw"), b).toString()), null));
		m_rc.setSize(64, 64);
		renderType(RT_PARALLEL);
	}

	@AfterEach
	void release() throws Exception {
		m_rc.releaseSessionResources();
		m_sc.disconnect();
	}

	private void renderType(int type) throws Exception {
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE;
		rp.RenderType = type;
		m_rc.setRenderParams(rp);
	}

	private hdrcTransferFunctionEditor editor(int numTFs) throws Exception {
		hdrcTransferFunctionEditor ed = new hdrcTransferFunctionEditor(numTFs);
		ed.setSize(512, 240);
		ed.doLayout();
		ed.setRenderControl(m_rc, true, numTFs);
		return ed;
	}

	private static void mouse(Component c, int id, int x, int y, int down, int button) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), down, x, y, 1, false, button));
	}

	private static void drag(Component c, int down, int button, int... xy) {
		mouse(c, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], down, button);
		for (int i = 2; i < xy.length; i += 2)
			mouse(c, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], down, 0);
		mouse(c, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 0, button);
	}

	private static void doubleClick(Component c, int x, int y) {
		drag(c, L, MouseEvent.BUTTON1, x, y);
		drag(c, L, MouseEvent.BUTTON1, x, y);
	}

	/** Keys reach the canvas as its key listener; headless there is no focus owner to route them. */
	private static void key(hdrcTransferFunctionEditorCanvas c, int code, int mods) {
		c.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Range 0 of the control's TF as x:y:c per point. */
	private String tf() {
		return points(m_rc.getRenderParamsCached().RenderRanges[0]);
	}

	private static String points(RENDER_RANGE_PARAMS r) {
		StringBuilder s = new StringBuilder(r.Status == 0 ? "" : "off ");
		for (int k = 0; k < r.iPnt; k++) {
			COLORED_POINT p = r.aPnt[k];
			s.append(p.x).append(':').append(p.y).append(':').append(Integer.toHexString(p.c)).append(':')
					.append(p.y2).append(':').append(Integer.toHexString(p.c2)).append(':').append(p.lighting1).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void pointEditsReachTheControlAndUndoRestoresThem() throws Exception {
		hdrcTransferFunctionEditor ed = editor(2);
		hdrcTransferFunctionEditorCanvas cv = ed.getCanvas();
		hdrcUndoSystem undo = new hdrcUndoSystem();
		ed.setUndoSystem(undo);
		String ramp = "0:0:0:0:0:0 3200:4095:ffffff:4095:ffffff:0";
		assertEquals(ramp, tf());

		doubleClick(cv, 12, 100); // value 96, opacity 2^(2048/341.3): colours and TF 2 blended
		assertEquals("0:0:0:0:0:0 1536:64:7a7a7a:54:7a7a7a:0 3200:4095:ffffff:4095:ffffff:0", tf());
		drag(cv, L, MouseEvent.BUTTON1, 12, 100, 16, 80, 20, 60); // to value 160, opacity up
		assertEquals("0:0:0:0:0:0 2560:336:7a7a7a:54:7a7a7a:0 3200:4095:ffffff:4095:ffffff:0", tf());
		drag(cv, R, MouseEvent.BUTTON3, 25, 1, 22, 30, 20, 60); // the top point's colour dropped on it
		ed.m_chkLighting.doClick(); // it is selected: lighting off for it alone
		String edited = "0:0:0:0:0:0 2560:336:ffffff:54:7a7a7a:1 3200:4095:ffffff:4095:ffffff:0";
		assertEquals(edited, tf());
		key(cv, KeyEvent.VK_DELETE, 0);
		assertEquals(ramp, tf());

		while (undo.canUndo())
			undo.undo();
		assertEquals(ramp, tf());
		while (undo.canRedo())
			undo.redo();
		assertEquals(ramp, tf());
		key(cv, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
		assertEquals(edited, tf());

		ed.setActiveTF(1); // TF 2: the y2 / c2 values
		cv.m_itmSetOpacity.doClick();
		cv.m_itmCopyTF2.doClick(); // range under menu x 0: TF 2 (lighting too) copied into TF 1 for the selected point
		assertEquals("0:0:0:0:0:0 2560:0:7a7a7a:0:7a7a7a:0 3200:4095:ffffff:4095:ffffff:0", tf());
		cv.m_itmToggleRange.doClick();
		assertTrue(tf().startsWith("off "));
	}

	@Test
	void movesPastANeighbourUndoAndRedoOnTheirOwnPoints() throws Exception {
		hdrcTransferFunctionEditor ed = editor(2);
		hdrcTransferFunctionEditorCanvas cv = ed.getCanvas();
		hdrcUndoSystem undo = new hdrcUndoSystem();
		ed.setUndoSystem(undo);
		key(cv, KeyEvent.VK_RIGHT, 0); // no group active yet: nothing to move
		doubleClick(cv, 12, 100);
		String added = tf();
		drag(cv, L, MouseEvent.BUTTON1, 12, 100, 30, 100); // value 96 to 240, past the top point at 200
		String moved = "0:0:0:0:0:0 3200:4095:ffffff:4095:ffffff:0 3840:64:7a7a7a:54:7a7a7a:0";
		assertEquals(moved, tf());
		undo.undo();
		assertEquals(added, tf());
		undo.redo();
		assertEquals(moved, tf());
		undo.undo();

		drag(cv, L, MouseEvent.BUTTON1, 12, 100); // the new point and, with Ctrl, the top one
		mouse(cv, MouseEvent.MOUSE_PRESSED, 25, 1, L | InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(cv, MouseEvent.MOUSE_RELEASED, 25, 1, InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
		drag(cv, L, MouseEvent.BUTTON1, 12, 100, 26, 100); // both up 224 values, the new one past where the top one was
		undo.undo();
		assertEquals(added, tf());
	}

	@Test
	void greyWindowTfInMipAndTheChosenTf() throws Exception {
		renderType(RT_THICK_MIP); // a MIP without "TF in MIP" edits the grey window
		hdrcTransferFunctionEditor ed = editor(8);
		hdrcUndoSystem undo = new hdrcUndoSystem();
		ed.setUndoSystem(undo);
		hdrcTransferFunctionEditorCanvas cv = ed.getCanvas();
		drag(cv, L, MouseEvent.BUTTON1, 5, 150, 15, 150); // the min handle 10 pixels right: 80 values
		assertEquals(80 * 16, m_rc.getRenderParamsCached().RenderRangeMin);
		drag(cv, L, MouseEvent.BUTTON1, 100, 205, 90, 205, 100, 205); // the scroll bar, there and back: no window step
		undo.undo();
		assertEquals(0, m_rc.getRenderParamsCached().RenderRangeMin);
		assertFalse(undo.canUndo());

		JCheckBox mip = find(ed, JCheckBox.class, "TF in MIP");
		mip.doClick();
		RENDER_PARAMS rp = m_rc.getRenderParamsCached();
		assertEquals(0x200, rp.Flags & rp.FlagsMask & 0x200);
		m_refuse = true;
		mip.doClick(); // not sent: the box stays on, as the flag does
		assertTrue(mip.isSelected());
		m_refuse = false;
		ed.setActiveTF(3); // with 8 TFs, each is a transfer function of its own
		doubleClick(cv, 12, 100);
		assertEquals(3, m_rc.getTransferFunctionCached(3)[0].iPnt);
		assertEquals(2, m_rc.getTransferFunctionCached(0)[0].iPnt);

		hdrcTransferFunctionEditor ed4 = editor(4); // below 8, the selector shown is the one read
		find(ed4, JComboBox.class, null).setSelectedIndex(1);
		assertEquals(1, ed4.getActiveTF());
		hdrcTransferFunctionEditor ed8 = new hdrcTransferFunctionEditor(8); // attached without a count: the one it was built for
		ed8.setRenderControl(m_rc, true);
		find(ed8, JComboBox.class, null).setSelectedIndex(5);
		assertEquals(5, ed8.getActiveTF());
	}

	@Test
	void histogramOutlineSitsOnItsBar() throws Exception {
		hdrcTransferFunctionEditor ed = editor(2);
		int[] h = new int[4096];
		h[2000] = 1000; // the only bar, full height, at pixel 250
		ed.setHistogram(h);
		BufferedImage img = new BufferedImage(512, 209, BufferedImage.TYPE_INT_RGB);
		ed.getCanvas().paint(img.getGraphics());
		assertEquals(0x505C76, img.getRGB(250, 150) & 0xFFFFFF); // fill
		assertEquals(0xB8C9EA, img.getRGB(250, 1) & 0xFFFFFF); // the outline's peak
	}

	/** The colour dialog's chooser and adaptors as createChooseColorPanel wires them (its JDialog needs a display). */
	@Test
	void colourDialogEventsReachTheEditor() throws Exception {
		hdrcTransferFunctionEditor ed = editor(2);
		hdrcUndoSystem undo = new hdrcUndoSystem();
		ed.setUndoSystem(undo);
		hdrcTransferFunctionEditorCanvas cv = ed.getCanvas();
		drag(cv, L, MouseEvent.BUTTON1, 12, 150); // a click in range 0 makes it the active one
		JColorChooser chooser = new JColorChooser(Color.WHITE);
		chooser.getSelectionModel().addChangeListener(new OurColorChooserChangeAdaptor(chooser, cv));
		chooser.setColor(Color.GREEN); // no point selected: all of them
		assertEquals("0:0:ff00:0:0:0 3200:4095:ff00:4095:ffffff:0", tf());
		new OurColorChooserCancelledAdaptor(chooser, cv).actionPerformed(null);
		assertEquals("0:0:0:0:0:0 3200:4095:ffffff:4095:ffffff:0", tf());
		assertFalse(undo.canUndo()); // a cancelled choice leaves no step to undo

		chooser.setColor(Color.BLUE);
		new OurColorChooserAcceptedAdaptor(chooser, cv).actionPerformed(null);
		assertEquals("0:0:ff0000:0:0:0 3200:4095:ff0000:4095:ffffff:0", tf());
		undo.undo();
		assertEquals("0:0:0:0:0:0 3200:4095:ffffff:4095:ffffff:0", tf());
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((JCheckBox) k).getText())))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}
}

/*
 * Tests how ButtonInfo decodes mouse and key events and how ClickDetector tells single clicks,
 * double clicks and drags apart. Both tests change static settings, ButtonInfo.OS_MAC and
 * ClickDetector.g_clickDelay, and restore them in finally blocks so later tests see the saved
 * values. Because this state is shared, these tests must not run alongside other code that reads
 * it.
 */
package com.solmelin.hdrc;

import static java.awt.event.InputEvent.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class ButtonInfoClickDetectorTest {
	static final Component SRC = new JLabel();

	static MouseEvent mouse(int id, int mods, int x, int y, int button) {
		// Every event has time 0L, a click count of 1 and no popup trigger.
		return new MouseEvent(SRC, id, 0L, mods, x, y, 1, false, button);
	}

	static MouseEvent down(int x, int y) {
		return mouse(MOUSE_PRESSED, BUTTON1_DOWN_MASK, x, y, BUTTON1);
	}

	static MouseEvent up(int x, int y) {
		// A release carries no modifiers, since the button is no longer held.
		return mouse(MOUSE_RELEASED, 0, x, y, BUTTON1);
	}

	@Test
	void buttonInfoReadsButtonsAndModifiers() {
		KeyEvent ctrlKey = new KeyEvent(SRC, KeyEvent.KEY_PRESSED, 0L, CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED);
		boolean mac = ButtonInfo.OS_MAC;
		try {
			ButtonInfo.OS_MAC = false;
			// Off the Mac, a left press with Shift and Ctrl sets the left, shift and ctrl flags.
			ButtonInfo press = new ButtonInfo(mouse(MOUSE_PRESSED, BUTTON1_DOWN_MASK | SHIFT_DOWN_MASK | CTRL_DOWN_MASK, 0, 0, BUTTON1));
			assertTrue(press.m_bLeftDown && press.m_bLeftModified && press.m_bShiftDown && press.m_bCtrlDown);
			assertFalse(press.m_bRightDown || press.m_bRightModified || press.m_bAltDown);

			// a drag has no event button: only the held buttons
			ButtonInfo drag = new ButtonInfo(mouse(MOUSE_DRAGGED, BUTTON3_DOWN_MASK | ALT_DOWN_MASK, 0, 0, NOBUTTON));
			assertTrue(drag.m_bRightDown && drag.m_bAltDown);
			assertFalse(drag.m_bLeftModified || drag.m_bMiddleModified || drag.m_bRightModified);

			// A VK_CONTROL key event with the Ctrl mask counts as both a Ctrl change and Ctrl
			// held; on the Mac the second check shows it is not a change.
			ButtonInfo k = new ButtonInfo(ctrlKey);
			assertTrue(k.m_bCtrlModified && k.m_bCtrlDown);
			assertFalse(k.m_bShiftModified);

			// on the Mac ctrl+left acts as the right button and meta is ctrl
			ButtonInfo.OS_MAC = true;
			ButtonInfo m = new ButtonInfo(mouse(MOUSE_PRESSED, BUTTON1_DOWN_MASK | CTRL_DOWN_MASK, 0, 0, BUTTON1));
			assertTrue(m.m_bRightModified && m.m_bRightDown);
			assertFalse(m.m_bLeftModified || m.m_bLeftDown || m.m_bCtrlDown);
			assertTrue(new ButtonInfo(mouse(MOUSE_PRESSED, BUTTON1_DOWN_MASK | META_DOWN_MASK, 0, 0, BUTTON1)).m_bCtrlDown);
			assertFalse(new ButtonInfo(ctrlKey).m_bCtrlModified);
		} finally {
			ButtonInfo.OS_MAC = mac;
		}
	}

	@Test
	void singleAndDoubleClicks() {
		int delay = ClickDetector.g_clickDelay;
		try {
			// A 60-second delay means every pair of clicks is fast enough, so only distance
			// decides.
			ClickDetector.g_clickDelay = 60_000; // keep timing out of this test
			ClickDetector cd = new ClickDetector();
			assertFalse(cd.isSingleClick());
			cd.mouseDown(down(10, 10));
			cd.mouseUp(up(14, 6)); // 4 px on each axis still a click
			assertTrue(cd.isSingleClick());
			assertFalse(cd.isDoubleClick()); // no earlier click

			MouseEvent second = down(12, 9);
			// (12,9) is 2 and 3 px from the release at (14,6) and passes; (15,10) is 1 and 4 px
			// from it and fails.
			assertTrue(cd.isPotentiallyDoubleClick(second));
			assertFalse(cd.isPotentiallyDoubleClick(down(15, 10)));
			cd.mouseDown(second);
			cd.mouseUp(up(12, 10));
			// The press and release at (12,9)-(12,10) follow the first click, so together they
			// form a double click.
			assertTrue(cd.isDoubleClick());

			// a press 5 px from the previous release is not a double click
			cd.mouseDown(down(17, 13));
			cd.mouseUp(up(17, 13));
			assertFalse(cd.isDoubleClick());
			// The press and release coincide, so this still counts as a single click.
			assertTrue(cd.isSingleClick());

			cd.mouseDown(down(30, 30));
			cd.mouseUp(up(35, 30)); // moved 5 px: a drag
			assertFalse(cd.isSingleClick());
		} finally {
			ClickDetector.g_clickDelay = delay;
		}
	}

	@Test
	void doubleClickMustFitTheDelay() {
		int delay = ClickDetector.g_clickDelay;
		try {
			// With a negative delay even a press at the very same spot is refused.
			ClickDetector.g_clickDelay = -1; // every pair is too slow
			ClickDetector cd = new ClickDetector();
			cd.mouseDown(down(1, 1));
			cd.mouseUp(up(1, 1));
			assertFalse(cd.isPotentiallyDoubleClick(down(1, 1)));
			cd.mouseDown(down(1, 1));
			cd.mouseUp(up(1, 1));
			assertFalse(cd.isDoubleClick());
		} finally {
			ClickDetector.g_clickDelay = delay;
		}
	}
}

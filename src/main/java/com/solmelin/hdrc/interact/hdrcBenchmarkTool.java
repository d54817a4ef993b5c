/*
 * Replays a fixed loop of four points through a pan adapter in place of the real pointer position,
 * so every drag causes the same kind of pan step. The constructor registers the tool for mouse,
 * motion and wheel events. Presses, releases and drags each build a synthetic event at
 * coords[idx], and only drags advance the index.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcRenderControl;

import java.awt.event.MouseEvent;

public class hdrcBenchmarkTool extends hdrcTool {

    // Test pattern: circle
    private hdrcPanAdapter m_pan;
    private int idx = 0;
    /**
     * Four points five pixels from the origin, visited in order as a closed loop.
     */
    private int[][] coords = {{-5, 0}, {0, 5}, {5, 0}, {0, -5},};

    public hdrcBenchmarkTool(hdrcRenderControl ctrl) {
        ctrl.addMouseListener(this);
        ctrl.addMouseMotionListener(this);
        ctrl.addMouseWheelListener(this);
        m_pan = new hdrcPanAdapter(ctrl);
        m_control=ctrl;
    }

    /**
     * Wraps after the last entry (for example 3 becomes 0), so coords is never indexed out of
     * range.
     */
    private void incIdx() {
        idx++;
        if (idx >= coords.length) {
            idx = 0;
        }
    }

    @Override
    public void handleMousePressed(MouseEvent me) {
        // The real event is ignored, and the synthetic one carries only the current pattern point.
        MouseEvent me2 = new MouseEvent(m_control, 0, 0, 0, coords[idx][0], coords[idx][1], 1, false);
        m_pan.mousePressed(me2);
    }

    @Override
    public void handleMouseReleased(MouseEvent me) {
        MouseEvent me2 = new MouseEvent(m_control, 0, 0, 0, coords[idx][0], coords[idx][1], 1, false);
        m_pan.mouseReleased(me2);
    }

    @Override
    public void handleMouseDragged(MouseEvent me) {
        // Advancing before building the event makes each drag land on the next point of the loop.
        incIdx();
        MouseEvent me2 = new MouseEvent(m_control, 0, 0, 0, coords[idx][0], coords[idx][1], 1, false);
        m_pan.mouseDragged(me2);
    }
}

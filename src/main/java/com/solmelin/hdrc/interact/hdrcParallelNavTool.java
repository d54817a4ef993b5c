/*
 * Mouse-driven view navigation for a render control: the constructor registers this tool for the
 * control's mouse, motion and wheel events and builds one adaptor per gesture. A press picks the
 * active adaptor, which then receives that press, each drag and the final release. Cursor changes
 * pass through setCursor, which saves the control's own cursor and later restores it. The wheel
 * zooms directly, without an adaptor.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.ButtonInfo;
import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

public class hdrcParallelNavTool extends hdrcTool
{
    public hdrcCPRotateAdapter m_rotation;
    private hdrcPanAdapter m_pan;
    private hdrcSlabAdapter m_slab;
    private hdrcOrbitAdaptor m_orbit;
    private hdrcZoomAdapter m_zoom;
    private hdrcRotateAdaptor m_screenRot;
    private hdrcAdaptor m_curAdaptor;
    private Cursor m_prevCursor;
    private Cursor m_neCursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
    private Cursor m_seCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
    private Cursor m_nwCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
    private Cursor m_swCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
    /**
     * Buttons currently held; a gesture ends only when this returns to zero, so releasing one of
     * two held buttons keeps it going.
     */
    private int m_numPressed = 0;
    
    public static final int BORDER_PCT=5;
    
    public hdrcParallelNavTool(hdrcRenderControl rc, hdrcUndoSystem uns)
    {
        rc.addMouseListener(this);
        rc.addMouseMotionListener(this);
        rc.addMouseWheelListener(this);
        m_rotation = new hdrcCPRotateAdapter(rc);
        m_pan = new hdrcPanAdapter(rc);
        m_slab = new hdrcSlabAdapter(rc);
        
        m_orbit = new hdrcOrbitAdaptor(rc);
        m_zoom = new hdrcZoomAdapter (rc);
        m_screenRot = new hdrcRotateAdaptor(rc);
        m_control = rc;
        setUndoSystem (uns);
    }

    public void handleMousePressed(MouseEvent evt)
    {
        // Counted before the early return so that extra presses during a gesture balance their
        // releases.
        ++m_numPressed;

        if (m_curAdaptor != null)
            return;

        ButtonInfo buttons = new ButtonInfo (evt);
        
        if (buttons.m_bLeftDown)
        {
            // Left presses in the border band rotate in the screen plane; elsewhere Alt (checked
            // first) picks zoom, Ctrl picks orbit, and no modifier picks rotation.
            if (onBorder (evt.getX(), evt.getY(), m_control.getWidth(), m_control.getHeight()))
                m_curAdaptor = m_screenRot;
            else
            {
                if (buttons.m_bAltDown)
                    m_curAdaptor = m_zoom;
                else if (buttons.m_bCtrlDown)
                    m_curAdaptor = m_orbit;
                else
                    m_curAdaptor = m_rotation;
                // transparent 1x1 image hides the cursor while dragging
                BufferedImage bi = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
                Cursor c = Toolkit.getDefaultToolkit().createCustomCursor(bi, new Point(0,0), "blah");
                setCursor(c);
            }
        }
        else if (buttons.m_bRightDown)
        {
            m_curAdaptor = m_pan;
            setCursor(new Cursor(Cursor.MOVE_CURSOR));
        }
        else if (buttons.m_bMiddleDown)
        {
            m_curAdaptor = m_slab;
            setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
        }

        // Still null when no left, right or middle flag is set, so such a press starts nothing.
        if (m_curAdaptor != null)
            m_curAdaptor.mousePressed(evt);
    }

    private boolean onBorder (int nX, int nY, int nW, int nH)
    {
        // For a 400x300 control the band is 20 pixels at left and right and 15 at top and bottom,
        // so y=290 counts as border.
        int nXB = (nW * BORDER_PCT) / 100;
        int nYB = (nH * BORDER_PCT) / 100;
        if (nX < nXB || nY < nYB || nX > (nW-nXB) || nY > (nH-nYB))
            return true;
        else
            return false;
    }

    public void handleMouseReleased(MouseEvent evt)
    {
        --m_numPressed;

        if (m_curAdaptor != null)
        {
            // setCursor(null) here also brings back the cursor that was hidden for rotation, zoom
            // and orbit.
            if (m_numPressed == 0)
            {
                m_curAdaptor.mouseReleased(evt);
                m_curAdaptor = null;
                setCursor(null);
            }
        }
    }

    public void handleMouseDragged(MouseEvent evt)
    {
        if (m_curAdaptor != null)
        {
            if (m_curAdaptor == m_screenRot)
                setBorderCursor(evt.getX(), evt.getY());
            m_curAdaptor.mouseDragged(evt);
        }
    }

    public void handleMouseMoved(MouseEvent evt)
    {
        int nX = evt.getX(), nY = evt.getY();
        if (onBorder(nX, nY, m_control.getWidth(), m_control.getHeight()))
            setBorderCursor(nX, nY);
        else
            setCursor(null);
    }

    public void setBorderCursor(int nX, int nY)
    {
        // Right of centre and below it (y grows downward) gives m_neCursor, and right but not
        // below gives m_seCursor; otherwise below gives m_nwCursor and the rest m_swCursor. The
        // centre column counts as left.
        int nER = m_control.getWidth() >> 1;
        int nUR = m_control.getHeight() >> 1;
        int nXCen = nX - nER;
        int nYCen = nY - nUR;
        if (nXCen > 0)
        {
            if (nYCen > 0)
                setCursor(m_neCursor);
            else
                setCursor(m_seCursor);
        }
        else
        {
            if (nYCen > 0)
                setCursor(m_nwCursor);
            else
                setCursor(m_swCursor);
        }
    }

    public void setCursor(Cursor cs)
    {
        // Null restores the saved cursor once; a non-null cursor saves the current one only if
        // nothing is saved yet, so chained replacements still restore the original.
        if (cs == null)
        {
            if (m_prevCursor != null)
            {
                m_control.setCursor(m_prevCursor);
                m_prevCursor = null;
            }
        }
        else
        {
            if (m_prevCursor == null)
                m_prevCursor = m_control.getCursor();
            m_control.setCursor(cs);
        }
    }

    public void handleMouseWheelMoved(MouseWheelEvent e)
    {
        int nClicks = e.getWheelRotation();
        // One zoom step per click: -3 calls zoomIn three times, +2 calls zoomOut twice, and 0 does
        // nothing.
        while (nClicks != 0)
        {
            if (nClicks < 0)
            {
                m_control.zoomIn(true);
                ++nClicks;
            }
            else
            {
                m_control.zoomOut(true);
                --nClicks;
            }
        }
    }
}

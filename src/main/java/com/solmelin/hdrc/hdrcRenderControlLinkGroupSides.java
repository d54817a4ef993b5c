/*
 * Extends the link group so that each linked control can view the shared scene from the front, the
 * side or the top. Each control's side code is stored in m_sides, added in step with the base list
 * m_controls and cleared with it in stopLinking. When params change, every receiving control other
 * than the sender gets a clone masked by the group's linked params. If the transform survives the
 * masking, its axes are rearranged for that control's side before the clone is sent without firing
 * a further event.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class hdrcRenderControlLinkGroupSides extends hdrcRenderControlLinkGroup implements hdrcDefines
{
    public static final int VIEW_FRONT    = 0;
    public static final int VIEW_SIDE     = 1; // linked transform's X and Z axes are swapped
    public static final int VIEW_TOP      = 2; // linked transform's Y and Z axes are swapped

    /**
     * Entry i is the side of m_controls entry i; iteration relies on both lists having the same
     * length and order.
     */
    protected Vector<Integer> m_sides;

    public hdrcRenderControlLinkGroupSides()
    {
        super();
        m_sides = new Vector<Integer>();
    }

    /**
     * Overrides the base method, so a plain add defaults to the front view and still keeps m_sides
     * in step.
     */
    public void addControl(hdrcRenderControl rc, boolean bReceiveParams, boolean bSendParams)
    {
        addControl(rc, bReceiveParams, bSendParams, VIEW_FRONT);
    }

    public void addControl(hdrcRenderControl rc, boolean bReceiveParams, boolean bSendParams, int side)
    {
        Integer sideObj = new Integer(side);
        // The side is added before the control, so both lists grow by one per call.
        m_sides.add(sideObj);
        super.addControl(rc, bReceiveParams, bSendParams);
    }

    @Override
    public void stopLinking()
    {
        super.stopLinking();
        m_sides.clear();
    }

    @Override
    public void renderParamsChanged(hdrcRenderControl rc, RENDER_PARAMS rp)
    {
        if (m_rp == null)
            throw new IllegalStateException("You must call setParamsToLink() before linking any controls!");
        
        Iterator<ControlEntry> iterator = m_controls.iterator();
        Iterator<Integer> sideIterator = m_sides.iterator();
        while (iterator.hasNext())
        {
            ControlEntry ce = iterator.next();
            Integer side = sideIterator.next(); // will always be in sync with m_controls iterator
            // Don't send the event right back to the originating RC
            // Also skip re-sending event to any controls which are not configured for receiving rp
            if (!ce.m_bReceiveParams || (rc == ce.m_control))
                continue;

            RENDER_PARAMS rpNew = rp.ourClone();
            rpNew.Mask &= m_rp.Mask;
            // Both masks become the intersection of the group's and the incoming ones; for
            // example, group 0x6 and incoming 0x3 give 0x2.
            rpNew.FlagsMask = m_rp.FlagsMask & rp.FlagsMask;

            if ((rpNew.Mask & RPM_TRANSFORM_RSS) != 0)
            {
                // Unboxes the side; any value other than side or top leaves the transform as it
                // is, as for the front view.
                switch (side)
                {
                    case VIEW_FRONT:
                        break;
                    case VIEW_SIDE:
                    {
                        VECTOR3D frontGantryX = rpNew.Transform.getXVector();
                        VECTOR3D frontGantryY = rpNew.Transform.getYVector();
                        VECTOR3D frontGantryZ = rpNew.Transform.getZVector();
                        VECTOR3D frontGantryOffset = rpNew.Transform.getOffsetVector();

                        // Built from Z, Y, negated X and the unchanged offset. Example: identity
                        // axes give (0,0,1), (0,1,0), (-1,0,0).
                        rpNew.Transform = new MATRIX44D(frontGantryZ, frontGantryY, frontGantryX.scale(-1.0), frontGantryOffset);
                        break;
                    }
                    case VIEW_TOP:
                    {
                        VECTOR3D frontGantryX = rpNew.Transform.getXVector();
                        VECTOR3D frontGantryY = rpNew.Transform.getYVector();
                        VECTOR3D frontGantryZ = rpNew.Transform.getZVector();
                        VECTOR3D frontGantryOffset = rpNew.Transform.getOffsetVector();

                        // Built from X, negated Z, Y and the unchanged offset. Example: identity
                        // axes give (1,0,0), (0,0,-1), (0,1,0).
                        rpNew.Transform = new MATRIX44D(frontGantryX, frontGantryZ.scale(-1.0), frontGantryY, frontGantryOffset);
                        break;
                    }
                }
            }

            // Nothing left to link after masking, so this control is skipped.
            if ((rpNew.Mask == 0) && (rpNew.FlagsMask == 0))
                continue;

            try
            {
                // Set before the call, so finalRenderRequested forwards requests even if the call
                // throws; an IOException is ignored, and the next control is still served.
                m_bSentLinkedParams = true;
                ce.m_control.setRenderParams(rpNew, false);
            }
            catch (IOException e)
            {
            }
        }
    }
}

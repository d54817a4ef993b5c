package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;
import java.util.Vector;

/**
 * Links render controls. Changes from sending controls are copied, masked by m_rp, and applied to
 * every receiving control except the originator.
 */
public class hdrcRenderControlLinkGroup implements hdrcRCEventListener
{
    protected Vector<ControlEntry> m_controls;
    protected RENDER_PARAMS m_rp;
    protected boolean m_bSentLinkedParams = false;

    public hdrcRenderControlLinkGroup()
    {
        m_controls = new Vector<ControlEntry>();
    }

    public void addControl(hdrcRenderControl rc, boolean bReceiveParams, boolean bSendParams)
    {
        m_controls.add(new ControlEntry(rc, bReceiveParams, bSendParams));
        // Only senders get this group as a listener; receive-only controls never notify it.
        if (bSendParams)
            rc.addEventListener(this);
    }

    public void stopLinking()
    {
        // Empties the group and detaches it from every sender.
        while (m_controls.size() > 0)
        {
            ControlEntry ce = m_controls.remove(0);
            if (ce.m_bSendParams)
                ce.m_control.removeEventListener(this);
        }
    }

    /**
     * The masks of rp select which fields propagate. This must be set before any sender fires, or
     * the handlers throw.
     */
    public void setParamsToLink(RENDER_PARAMS rp)
    {
        m_rp = rp;
    }

    @Override
    public void renderParamsChanged(hdrcRenderControl rc, RENDER_PARAMS rp)
    {
        if (m_rp == null)
            throw new IllegalStateException("You must call setParamsToLink() before linking any controls!");
        
        for (ControlEntry ce : m_controls)
        {
            // Don't send the event right back to the originating RC
            // Also skip re-sending event to any controls which are not configured for receiving rp
            if (!ce.m_bReceiveParams || (rc == ce.m_control))
                continue;

            // Each receiver gets its own clone, so the incoming rp is never altered.
            RENDER_PARAMS rpNew = rp.ourClone();
            rpNew.Mask &= m_rp.Mask;
            rpNew.FlagsMask = m_rp.FlagsMask & rp.FlagsMask;
            // Receivers with nothing left after masking are skipped.
            if ((rpNew.Mask == 0) && (rpNew.FlagsMask == 0))
                continue;

            try
            {
                // The flag is never reset here, so once any params are sent, every later final
                // render request is forwarded.
                m_bSentLinkedParams = true;
                // fireEvent is false, so the receiver does not re-broadcast, which would bounce
                // changes between linked senders.
                ce.m_control.setRenderParams(rpNew, false);
            }
            catch (IOException e)
            {
            }
        }
    } 

    @Override
    public void polygonParamsChanged(hdrcRenderControl rc, POLYGON_PARAMS pp)
    {
        if (m_rp == null)
            throw new IllegalStateException("You must call setParamsToLink() before linking any controls!");
        
        for (ControlEntry ce : m_controls)
        {
            // Don't send the event right back to the originating RC
            // Also skip re-sending event to any controls which are not configured for receiving rp
            if (!ce.m_bReceiveParams || (rc == ce.m_control))
                continue;

            try
            {
                m_bSentLinkedParams = true;
                // Polygon params are passed unmasked, with no render params.
                ce.m_control.setRenderParams(null, pp, false);
            }
            catch (IOException e)
            {
            }
        }
    }

    public int getControlIndex(hdrcRenderControl rc)
    {
        int i = 0;
        for (ControlEntry ce : m_controls)
        {
            if (ce.m_control == rc)
                return i;
            i++;
        }
        return -1;
    }  

    public void frameRendered(hdrcRenderControl rc, RENDER_PARAMS rp)
    {
        // Ignore this event.
    }
    /**
     * Passing discarded frames on keeps receivers in step even when the originator drops the
     * frame.
     */
    public void frameDiscarded(hdrcRenderControl rc, RENDER_PARAMS rp)
    {
        // Pass the discarded frame's render params on to the linked controls.
        renderParamsChanged(rc, rp);
    }
    
    public void finalRenderRequested(hdrcRenderControl rc)
    {
        // Nothing is forwarded until this group has pushed params to some control.
        if (!m_bSentLinkedParams)
            return;
        
        for (ControlEntry ce : m_controls)
        {
            // Don't send the event right back to the originating RC
            // Also skip re-sending event to any controls which are not configured for receiving rp
            if (!ce.m_bReceiveParams || (rc == ce.m_control))
                continue;

            try
            {
                ce.m_control.renderFinal(false);
            }
            catch (IOException e)
            {
            }
        }
    }

    protected class ControlEntry
    {
        hdrcRenderControl m_control;
        boolean m_bReceiveParams;
        boolean m_bSendParams;

        public ControlEntry(hdrcRenderControl rc, boolean bReceiveParams, boolean bSendParams)
        {
            m_control = rc;
            m_bReceiveParams = bReceiveParams;
            m_bSendParams = bSendParams;
        }
    }
}

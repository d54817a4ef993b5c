/*
 * Drives several render queues from one render control, one queue per volume data context, and
 * keeps the inherited m_queue pointed at the first of them. The array init builds the queues and
 * tags each with a FrameReceiver that carries its index; the single-context init passes it two
 * copies of the same contexts. Parameter, view-mode and final-render calls are either sent to
 * every queue or routed through the abstract my* hooks, some of them for a single queue index.
 * Both releaseSessionResources and a repeated init empty the queue list and release every queue in
 * it except m_queue.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.POLYGON_PARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Image;
import java.io.IOException;
import java.util.Vector;

public abstract class hdrcMultiEngineRenderControl extends hdrcRenderControl implements hdrcIRenderParamsReceiver
{
    private static final long serialVersionUID = 5341340932503223831L;

    /**
     * One queue per volume context from the last array init, in context order; its index is the n
     * passed to the *Specific methods and to FrameReceiver. Null before the first array init and
     * after releaseSessionResources.
     */
    protected Vector<hdrcRenderQueue> m_renderQueues;

    abstract protected void myRenderFinal() throws IOException;
    abstract protected void myFrameReceived(int idx, Image renderImage, RENDER_PARAMS rp);
    abstract protected RENDER_PARAMS myGetRenderParams(boolean forceUpdateFromServer) throws IOException;
    abstract protected int mySetRenderParams(RENDER_PARAMS rp) throws IOException;
    abstract protected int mySetRenderParamsSpecific(int n, RENDER_PARAMS rp) throws IOException;
    abstract protected RENDER_PARAMS myGetRenderParamsSpecific(int n, boolean forceUpdateFromServer) throws IOException;
    abstract protected RENDER_PARAMS myGetRenderParamsCachedSpecific(int n);

    hdrcMultiEngineRenderControl()
    {
        try
        {
            // The cast selects the single-context overload. With all three arguments null it
            // builds only the queue that paints the control black before init.
            init(null, (hdrcVolumeDataContext) null, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseSessionResources() throws IOException
    {
        if (m_renderQueues != null)
        {
            while (m_renderQueues.size() > 0)
            {
                hdrcRenderQueue q = m_renderQueues.remove(0);
                // m_queue is skipped, so this loop never releases it; the lists are cleared before
                // the base release runs last.
                if (q != m_queue) {
                    q.releaseSessionResources();
                }
            }
        }
        m_renderQueues = null;
        m_volumes = null;
        m_octrees = null;

        super.releaseSessionResources();
    }

    @Override
    public boolean init(hdrcServerContext srvCtx, hdrcVolumeDataContext volCtx, hdrcOctreeContext octreeCtx) throws IOException
    {
        // With nothing to initialise, this returns false with only a queue to paint from.
        if ((srvCtx == null) && (volCtx == null) && (octreeCtx == null))
        {
            m_queue = new hdrcRenderQueue(false);
            return false;
        }
        // The same contexts fill both slots, so a single-context init builds two queues over one
        // data set, reported as indices 0 and 1.
        hdrcVolumeDataContext[] volCtxs = new hdrcVolumeDataContext[] { volCtx, volCtx };
        hdrcOctreeContext[] octreeCtxs = new hdrcOctreeContext[] { octreeCtx, octreeCtx };
        return init(srvCtx, volCtxs, octreeCtxs);
    }
    /**
     * Gives subclasses the base control's single-context init; a plain super.init from a subclass
     * would land in the override above and rebuild the queue list.
     */
    protected boolean callRCInit(hdrcServerContext srvCtx, hdrcVolumeDataContext volCtx, hdrcOctreeContext octreeCtx) throws IOException
    {
        return super.init(srvCtx, volCtx, octreeCtx);
    }

    /**
     * Arrays from the last array init in which every queue was built; the getters return them by
     * reference, and releaseSessionResources sets them to null.
     */
    protected hdrcVolumeDataContext[] m_volumes;
    protected hdrcOctreeContext[] m_octrees;
    /**
     * Binds one queue's frame callbacks to its index: converted frames reach myFrameReceived with
     * that index, while raw and discarded frames go to control-wide handlers without it.
     */
    protected class FrameReceiver implements hdrcRQFrameListener
    {
        private int m_idx;
        public FrameReceiver(int n)
        {
            m_idx = n;
        }
        @Override
        public void convertedFrameReady(Image renderImage, RENDER_PARAMS rp)
        {
            myFrameReceived(m_idx, renderImage, rp);
        }
        @Override
        public boolean rawFrameReady(VOLVISIMAGE vi, RENDER_PARAMS rp, boolean spinMode)
        {
            // Dispatches virtually, so a subclass override of rawFrameReady receives raw frames
            // from every queue.
            return hdrcMultiEngineRenderControl.this.rawFrameReady(vi, rp, spinMode);
        }
        @Override
        public void discardedFrame(RENDER_PARAMS rp)
        {
            // Calls the base control's implementation directly, skipping any override of
            // discardedFrame in this class or a subclass.
            hdrcMultiEngineRenderControl.super.discardedFrame(rp);
        }
    }

    /**
     * The base control is set up with the first contexts before the queues are built. When volCtxs
     * is non-null, octreeCtxs must be non-null and at least as long, since both are indexed
     * together; an empty volCtxs throws on element 0, which the catch below handles.
     */
    public boolean init(hdrcServerContext srvCtx, hdrcVolumeDataContext[] volCtxs, hdrcOctreeContext[] octreeCtxs) throws IOException
    {
        try
        {
            super.init(srvCtx, volCtxs != null ? volCtxs[0] : null, octreeCtxs != null ? octreeCtxs[0] : null);
            if (m_renderQueues != null)
            {
                while (m_renderQueues.size() > 0)
                {
                    hdrcRenderQueue q = m_renderQueues.remove(0);
                    // The current m_queue is skipped here; once a first new queue exists, m_queue
                    // is released below as that queue replaces it.
                    if (q != m_queue)
                        q.releaseSessionResources();
                }
            }
            m_renderQueues = new Vector<hdrcRenderQueue>();
            if (volCtxs != null)
            {
                for (int i = 0; i < volCtxs.length; i++)
                {
                    hdrcRenderQueue q = new hdrcRenderQueue(false);
                    // A failing queue returns false at once: queues already built stay in the
                    // list, and m_volumes and m_octrees keep their earlier values.
                    if (!q.init(srvCtx, volCtxs[i], octreeCtxs[i]))
                        return false;
                    m_renderQueues.add(q);
                    q.setFrameListener(new FrameReceiver(i));
                    if (i == 0)
                    {
                        // Releases the previous m_queue, whatever set it, before queue 0 takes its
                        // place.
                        if (m_queue != null)
                            m_queue.releaseSessionResources();
                        m_queue = q;
                    }
                }
            }
            m_volumes = volCtxs;
            m_octrees = octreeCtxs;
            return true;
        }
        catch (RuntimeException e)
        {
            // Runtime failures update the image size with false and are then rethrown; the queue
            // list may be left partly built.
            e.printStackTrace();
            updateImageSize(false);
            throw e;
        }
    }

    @Override
    public void stopThreads() throws InterruptedException
    {
        if (m_renderQueues != null)
        {
            // The queues stay in the list, so releaseSessionResources or a new init still
            // releases them. An interrupted queue does not stop the others from being stopped.
            for (int i = 0; i < m_renderQueues.size(); i++)
            {
                hdrcRenderQueue q = m_renderQueues.get(i);
                if (q != m_queue)
                {
                    try
                    {
                        q.stopThreads();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.stopThreads();
    }

    public hdrcVolumeDataContext[] getVolumeDataContexts()
    {
        return m_volumes;
    }

    public hdrcOctreeContext[] getOctreeContexts()
    {
        return m_octrees;
    }

    @Override
    public int setRenderParams(RENDER_PARAMS rp) throws IOException
    {
        return setRenderParams(rp, true);
    }

    @Override
    public int setRenderParams(RENDER_PARAMS rp, boolean fireEvent) throws IOException
    {
        // When the control is hidden, no hook runs and the result stays 1; only the member copies
        // of the params are updated. The event still fires in either case.
        int ret = 1;
        setRenderImageSize(rp);
        if (isVisible())
            ret = mySetRenderParams(rp);
        else
            updateRenderParamMembers(rp);
        if (fireEvent)
            fireRenderParamsChanged(rp);
        return ret;
    }

    /**
     * Polygon params are not handled: both polygon overloads return 0 without touching any queue
     * or firing an event.
     */
    @Override
    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp) throws IOException
    {
        return 0;
    }

    @Override
    public int setRenderParams(RENDER_PARAMS rp, POLYGON_PARAMS pp, boolean fireEvent) throws IOException
    {
        return 0;
    }

    /**
     * Same flow as setRenderParams, but the visible path goes to the hook for queue n; the fired
     * event carries rp without n.
     */
    public int setRenderParamsSpecific(int n, RENDER_PARAMS rp, boolean fireEvent) throws IOException
    {
        int ret = 1;
        setRenderImageSize(rp);
        if (isVisible())
            ret = mySetRenderParamsSpecific(n, rp);
        else
            updateRenderParamMembers(rp);
        if (fireEvent)
            fireRenderParamsChanged(rp);
        return ret;
    }

    public RENDER_PARAMS getRenderParamsSpecific(int n, boolean forceUpdateFromServer) throws IOException
    {
        return myGetRenderParamsSpecific(n, forceUpdateFromServer);
    }

    public RENDER_PARAMS getRenderParamsCachedSpecific(int n)
    {
        return myGetRenderParamsCachedSpecific(n);
    }

    @Override
    public int setViewMode(int viewmode) throws IOException
    {
        // Returns E_UNEXPECTED before any array init; otherwise every queue gets the mode before
        // m_viewMode records it.
        if (m_renderQueues == null)
            return hdrcDefines.E_UNEXPECTED;
        for (hdrcRenderQueue q : m_renderQueues)
            q.setViewMode(viewmode);
        m_viewMode = viewmode;
        return 0;
    }

    @Override
    public boolean isFinalShown()
    {
        // True only when every queue shows its final frame; a non-null but empty list also counts
        // as true.
        if (m_renderQueues == null)
            return false;
        for (hdrcRenderQueue q : m_renderQueues)
            if (!q.isFinalShown())
                return false;
        return true;
    }

    public void setViewModeSpecific(int n, int viewmode) throws IOException
    {
        // No range check: an n outside the list throws from Vector.get, and a null engine context
        // throws here. The mode is set on the engine context, and m_viewMode is left unchanged.
        m_renderQueues.get(n).getRenderEngineContext().setViewMode(viewmode);
    }

    @Override
    public hdrcVolumeDataContext getVolumeDataContext()
    {
        // Read from the engine context of queue 0, not from m_volumes, so it reflects what the
        // first queue holds.
        if ((m_renderQueues == null) || (m_renderQueues.size() == 0))
            return null;
        hdrcRenderEngineContext ec = m_renderQueues.get(0).getRenderEngineContext();
        if (ec == null)
            return null;
        return ec.getVolumeDataContext();
    }

    @Override
    public hdrcOctreeContext getOctreeContext()
    {
        if ((m_renderQueues == null) || (m_renderQueues.size() == 0))
            return null;
        hdrcRenderEngineContext ec = m_renderQueues.get(0).getRenderEngineContext();
        if (ec == null)
            return null;
        return ec.getOctreeContext();
    }

    public hdrcVolumeDataContext getSpecificVolumeDataContext(int n)
    {
        // Returns null for an n at or past the end of the list; a negative n still throws from
        // Vector.get.
        if ((m_renderQueues == null) || (m_renderQueues.size() <= n))
            return null;
        hdrcRenderEngineContext ec = m_renderQueues.get(n).getRenderEngineContext();
        if (ec == null)
            return null;
        return ec.getVolumeDataContext();
    }

    public hdrcOctreeContext getSpecificOctreeContext(int n)
    {
        if ((m_renderQueues == null) || (m_renderQueues.size() <= n))
            return null;
        hdrcRenderEngineContext ec = m_renderQueues.get(n).getRenderEngineContext();
        if (ec == null)
            return null;
        return ec.getOctreeContext();
    }

    public hdrcRenderQueue getSpecificRenderQueue(int n)
    {
        if ((m_renderQueues == null) || (m_renderQueues.size() <= n))
            return null;
        return m_renderQueues.get(n);
    }

    @Override
    public RENDER_PARAMS getRenderParams(boolean forceUpdateFromServer) throws IOException
    {
        return myGetRenderParams(forceUpdateFromServer);
    }

    @Override
    public RENDER_PARAMS getRenderParams() throws IOException
    {
        return getRenderParams(true);
    }

    /**
     * Every renderFinal overload ignores its arguments, calls myRenderFinal and returns 0.
     */
    @Override
    public int renderFinal() throws IOException
    {
        myRenderFinal();
        return 0;
    }
    @Override
    public int renderFinal(boolean lastOnly, int delay) throws IOException
    {
        myRenderFinal();
        return 0;
    }
    @Override
    public int renderFinal(boolean lastOnly) throws IOException
    {
        myRenderFinal();
        return 0;
    }
    @Override
    public int renderFinal(boolean lastOnly, boolean priority, int delay) throws IOException
    {
        myRenderFinal();
        return 0;
    }
}

/*
 * Records segmentation edits on the current octree as undo entries and provides clear and invert
 * operations built on them. segmentStart captures the start map, taken from the newest matching
 * undo entry or read from the octree, and segmentEnd reads the map again and adds an entry that
 * pairs the two. clear and invert open a volume segmentation session, bracket the server edit with
 * these two calls, release the session and then request a final render. With no undo system set
 * nothing is recorded, though clear and invert still make their edit.
 */
package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.hdrcIVolumeSegmentation;
import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.utils.undo.hdrcMultiUndoable;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrc.utils.undo.hdrcUndoable;

import java.io.IOException;
import java.util.Vector;

public abstract class hdrcSegmentingAdaptor extends hdrcAdaptor
{
    /**
     * Must be set before any method here runs; every operation reaches the engine, octree and
     * server through it.
     */
    protected hdrcIRenderParamsReceiver m_pRenderControl;
    protected hdrcUndoSystem m_undo = null;
    private byte[] m_startSeg = null;
    private byte[][] m_startSeg8TF = null;
    private int m_startGran;
    private boolean m_startMultiTF;
    hdrcServerContext m_server;
    /**
     * Chooses the two-dimensional colorization map instead of the flat segmentation map; keep it
     * unchanged between a segmentStart and its segmentEnd, since both read it.
     */
    private boolean m_b8TF = false;
    
    public void setUndoSystem(hdrcUndoSystem undo)
    {
        m_undo = undo;
    }
    
    public void set8TF (boolean b8TF)
    {
        m_b8TF = b8TF;
    }

    public void segmentStart()
    {
        // Defaults: no server, channel -1, multiTF off.
        segmentStart (null, -1, false);
    }
    
    public void segmentStart(hdrcServerContext server, int ocodeChannel, boolean multiTF)
    {
        if (m_undo == null)
            return;
        hdrcRenderEngineContext engine= m_pRenderControl.getRenderEngineContext();
        if (engine == null)
            return;
        hdrcOctreeContext octree = engine.getOctreeContext();
        if (octree == null)
            return;
        // the most recent segmentation change on this octree holds the current start state
        Vector undos = m_undo.getPast();
        // Scans the past from newest to oldest; a composite entry is searched in index order, and
        // its first change on the same octree id wins. Changes on other octrees are skipped.
        hdrcUndoSegmentationChange seg = null;
        int i = undos.size();
        while (--i >= 0)
        {
            hdrcUndoable undo = (hdrcUndoable) undos.get(i);
            if (undo instanceof hdrcUndoSegmentationChange)
            {
                seg = (hdrcUndoSegmentationChange) undo;
                if (seg.getOctree().getId() == octree.getId())
                    break;
                seg = null;
            }
            else if (undo instanceof hdrcMultiUndoable)
            {
                hdrcMultiUndoable mu = (hdrcMultiUndoable) undo;
                undo = null;
                hdrcUndoable[] munds = mu.getUndos();
                int j = 0;
                while (j < munds.length)
                {
                    undo = munds[j];
                    if (undo instanceof hdrcUndoSegmentationChange)
                    {
                        seg = (hdrcUndoSegmentationChange) undo;
                        if (seg.getOctree().getId() == octree.getId())
                            break;
                        seg = null;
                    }
                    ++j;
                }
                if (seg != null)
                    break;
            }
        }
        // Reusing the latest entry's finish state makes this edit start where the previous one
        // ended, without reading the octree; the stored granularity and multiTF flag replace the
        // arguments, while the server still comes from the caller.
        if (seg != null)
        {
            if (m_b8TF)
                m_startSeg8TF = seg.getFinish8TF();
            else
                m_startSeg = seg.getFinish();
            m_startGran = seg.getFinishGranularity();
            m_server = server;
            m_startMultiTF = seg.getFinishMultiTF();
        }
        else
        {
            try
            {
                if (m_b8TF)
                    m_startSeg8TF = octree.getColorizationMap();
                else
                    m_startSeg = octree.getSegmentationMap();
                m_startGran = ocodeChannel;
                m_server = server;
                m_startMultiTF = multiTF;
            }
            catch (IOException e)
            {
                // no start state, so segmentEnd records no undo entry with an earlier edit's map
                m_startSeg = null;
                m_startSeg8TF = null;
            }
        }
    }
    
    public void segmentEnd()
    {
        segmentEnd (-1, false);
    }
    
    public void segmentEnd(int ocodeChannel, boolean multiTF)
    {
        if (m_undo == null)
            return;
        // Nothing is recorded when segmentStart found no start state.
        if (m_startSeg == null && m_startSeg8TF == null)
            return;
        try
        {
            hdrcRenderEngineContext engine= m_pRenderControl.getRenderEngineContext();
            if (engine == null)
                return;
            hdrcOctreeContext octree = engine.getOctreeContext();
            if (octree == null)
                return;
            if (m_b8TF)
            {
                byte[][] finish = octree.getColorizationMap();
                // The entry holds the start granularity, the channel passed here, and both the
                // start and end multiTF flags, so the two sides can differ.
                m_undo.addUndoable(new hdrcUndoSegmentationChange (octree, m_server, m_startSeg8TF, finish, m_startGran, ocodeChannel, m_startMultiTF, multiTF));
            }
            else
            {
                byte[] finish = octree.getSegmentationMap();
                m_undo.addUndoable(new hdrcUndoSegmentationChange (octree, m_server, m_startSeg, finish, m_startGran, ocodeChannel , m_startMultiTF, multiTF));
            }
        }
        catch (IOException e)
        {
        }
    }
    
    public void clear()
    {
        // Defaults: no multiTF, no preservation, channel -1.
        clear (false, false, -1);
    }
    
    public void clear(boolean multiTF, boolean preserve)
    {
        clear (multiTF, preserve, -1);
    }
    
    public void clear(boolean multiTF, boolean preserve, int ocodeChannel)
    {
        try
        {
            hdrcRenderEngineContext engine = m_pRenderControl.getRenderEngineContext();
            if (engine == null)
                return;
            // Each call opens its own segmentation session from the server context.
            hdrcIVolumeSegmentation seg = engine.getServerContext().createVolumeSegmentation();
            try
            {
                seg.SetVolumeData(engine.getOctreeContext());
                // Start is captured before Clear and end after it, so the undo entry brackets
                // exactly this edit. Session resources are released after the end state is read,
                // or when a call fails.
                segmentStart (engine.getServerContext(), ocodeChannel, multiTF);
                seg.Clear(multiTF, preserve);
                segmentEnd(ocodeChannel, multiTF);
            }
            finally
            {
                seg.releaseSessionResources();
            }
            // Reached only if nothing above threw; a null engine returns before any edit or
            // render, and an IOException is printed and skips the render.
            m_pRenderControl.renderFinal();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public void invert()
    {
        // Defaults: no multiTF, channel -1.
        invert (false, -1);
    }

    public void invert(boolean multiTF, int ocodeChannel)
    {
        try
        {
            hdrcRenderEngineContext engine = m_pRenderControl.getRenderEngineContext();
            if (engine == null)
                return;
            hdrcIVolumeSegmentation seg = engine.getServerContext().createVolumeSegmentation();
            try
            {
                seg.SetVolumeData(engine.getOctreeContext());
                // Same bracketing as in clear, so the undo entry covers only the inversion.
                segmentStart (engine.getServerContext(), ocodeChannel, multiTF);
                seg.Invert(multiTF);
                segmentEnd(ocodeChannel, multiTF);
            }
            finally
            {
                seg.releaseSessionResources();
            }
            m_pRenderControl.renderFinal();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}

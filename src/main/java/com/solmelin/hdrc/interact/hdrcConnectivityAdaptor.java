package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.hdrcIVolumeSegmentation;
import com.solmelin.hdrc.hdrcOctreeContext;
import com.solmelin.hdrc.hdrcRenderEngineContext;
import com.solmelin.hdrc.utils.undo.hdrcUndoSystem;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RAYSTOPINFO;
import com.solmelin.hdrcsrv.SEGMENTATION_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VERTEX3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * Select a continuous region of voxels
 */
public class hdrcConnectivityAdaptor extends hdrcSegmentingAdaptor implements hdrcDefines {

    /**
     * Negative values are local select modes. The segmentation engine never receives them
     * directly.
     */
    public static final int SEGMENTATION_TYPE_SELECT = -1;
    public static final int SEGMENTATION_TYPE_SELECT_MULTI_TF = -2;

    private int m_type = 1;
    private double m_connectivity = 0;        //Values from -1 to 1, represent min and max connectivity supported by seg engine respectively.
    /**
     * The default radius is effectively unbounded.
     */
    private double m_radius = Double.MAX_VALUE;
    private boolean m_bAutoAssessRange = false;

    //Sets what operation is done with the connectivity region
    public void setType(int segType) {
        m_type = segType;
    }

    //Gets what operation is done with the connectivity region
    public int getType() {
        return m_type;
    }

    //Sets the connectivity level
    //How strict/lenient the connectivity algorithm is.  Values from 0-100, represent min and max connectivity respectively.
    public void setConnectivity(double connectivity) {
        // Maps 0..100 onto -1..1. For example, 75 is stored as 0.5, and getConnectivity returns
        // 75.
        m_connectivity = (connectivity / 50) - 1;
    }

    //Gets the connectivity level
    //How strict/lenient the connectivity algorithm is.  Values from 0-100, represent min and max connectivity respectively.
    public double getConnectivity() {
        return (m_connectivity + 1) * 50;
    }

    //Does the connectivity algorithm auto assess how sensitive the range of data to be included
    public boolean getAutoAssessRange() {
        return m_bAutoAssessRange;
    }

    //Does the connectivity algorithm auto assess how sensitive the range of data to be included
    public void setAutoAssessRange(boolean bAutoAssess) {
        m_bAutoAssessRange = bAutoAssess;
    }

    //Restricts the connectivity to be under the specified size
    public void setRadius(double radius) {
        m_radius = radius;
    }

    //Retrieves the size to which the connectivity is restricted
    public double getRadius() {
        return m_radius;
    }

    /**
     * These smoothing settings are sent with every click. Range is replaced below.
     */
    int m_kernSize = 3;
    int m_stepGran = 2;
    int m_mode = 0;
    double m_range = 1;

    //Specify the type of smoothing to use with connectivity
    public void setNewParams(int kernSize, int stepGran, int mode, double range) {
        m_kernSize = kernSize;
        m_stepGran = stepGran;
        m_mode = mode;
        m_range = range;
    }

    public hdrcConnectivityAdaptor(hdrcIRenderParamsReceiver pRenderControl)
    {
        m_pRenderControl = pRenderControl;
    }

    public hdrcConnectivityAdaptor(hdrcIRenderParamsReceiver pRenderControl, hdrcUndoSystem undo) {
        m_pRenderControl = pRenderControl;
        m_undo = undo;
    }

    @Override
    public void mouseClicked(int x, int y) {
        hdrcIVolumeSegmentation seg = null;
        try {
            hdrcRenderEngineContext rc = m_pRenderControl.getRenderEngineContext();

            // With no engine context or no volume the click is ignored.
            if (rc == null) {
                return;
            }

            hdrcOctreeContext octree = rc.getOctreeContext();
            if (octree == null) {
                return;
            }

            //create the segmentation connectivity object with default params
            seg = rc.getServerContext().createVolumeSegmentation();

            seg.SetVolumeData(octree);
            // A click that segments is one undoable step when an undo system is set.
            segmentStart();

            //Types 1 and 5 invert the selection before and after segmenting
            if ((m_type == 1) ||
                    (m_type == 5)) {
                seg.Invert(m_type == 5);
            }

            if ((m_type == SEGMENTATION_TYPE_SELECT_MULTI_TF) ||
                    (m_type == SEGMENTATION_TYPE_SELECT)) {
                seg.Clear(m_type == SEGMENTATION_TYPE_SELECT_MULTI_TF, false);
            }

            RAYSTOPINFO stopInfo = new RAYSTOPINFO();

            //shoot the ray
            POINT[] pp = new POINT[1];
            pp[0] = new POINT(x, y);
            RAYSTOPINFO[] rinfos = new RAYSTOPINFO[1];
            // rinfos[0] is the same object as stopInfo, so the ray results are read from stopInfo
            // afterwards.
            rinfos[0] = stopInfo;

            // Every return after the initial inversion must invert back, or the selection is left
            // inverted.
            if (rc.shootRay(pp, rinfos, 1) < 0) {
                //If nothing was hit, restore the inverted selection
                if ((m_type == 1) ||
                        (m_type == 5)) {
                    seg.Invert(m_type == 5);
                }
                return;
            }

            //get the voxel
            VERTEX3D vtx = new VERTEX3D(stopInfo.vtx.x, stopInfo.vtx.y, stopInfo.vtx.z);
            // A hit on a zero-valued voxel is treated like a miss.
            if (stopInfo.VoxelValue == 0) {
                if ((m_type == 1) ||
                        (m_type == 5)) {
                    seg.Invert(m_type == 5);
                }
                return;
            }

            //Map the selected type to the segmentation engine type
            SEGMENTATION_PARAMS sp = new SEGMENTATION_PARAMS();
            // Local types map to engine types: 1 and 2 give 2, 5 and 6 give 6, -2 gives 5, -1
            // gives 1.
            switch (m_type) {
                case 1:
                case 2:
                    sp.Type = 2;
                    break;
                case 5:
                case 6:
                    sp.Type = 6;
                    break;
                case SEGMENTATION_TYPE_SELECT_MULTI_TF:
                    sp.Type = 5;
                    break;
                case SEGMENTATION_TYPE_SELECT:
                    sp.Type = 1;
                    break;
                default:
                    // This RuntimeException is not caught by the IOException handler and escapes
                    // mouseClicked.
                    throw new RuntimeException("Unexpected segmentation type!");
            }

            if (m_bAutoAssessRange && m_mode != 0) {
                //Sample offsets around the hit voxel
                VECTOR3D[] vVtxSample = new VECTOR3D[27];
                int vtxIdx = 0;
                for (int k = -1; k <= 1; k++) {
                    // For k from -1 to 1 this gives -1, 0, 1, covering the 3x3x3 neighbourhood.
                    int zPos = ((k + 1) % 3) - 1;
                    for (int j = -1; j <= 1; j++) {
                        int yPos = ((j + 1) % 3) - 1;
                        for (int i = -1; i <= 1; i++) {
                            int xPos = ((i + 1) % 3) - 1;
                            vVtxSample[vtxIdx] = new VECTOR3D(xPos, yPos, zPos);
                            vtxIdx++;
                        }
                    }
                }
                // Both branches set -1, replacing any range given to setNewParams.
                m_range = -1;
            } else {
                m_range = -1;
            }

            sp.KernelSize = m_kernSize;
            sp.StepGranularity = m_stepGran;
            sp.ConnectivityMode = m_mode;
            sp.Connectivity = m_connectivity;
            sp.ConnectivityRadius = m_radius;
            sp.Range = m_range;

            seg.SetSegmentationParams(sp);

            //Segment
            seg.Segment(vtx, stopInfo.SubVolumeMin, stopInfo.SubVolumeMax);

            //Invert back for types 1 and 5
            if ((m_type == 1) ||
                    (m_type == 5)) {
                seg.Invert(m_type == 5);
            }
            segmentEnd();

            //represent results
            m_pRenderControl.renderFinal();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            //release session resources if this is available, on every return
            try {
                if (seg != null)
                    seg.releaseSessionResources();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}

package com.solmelin.hdrc;

import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Links render controls like {@link hdrcRenderControlLinkGroup}, except that zoom changes are adjusted according
 * to the differences in the X spacing of the volume data of the linked controls, so that every linked control
 * keeps the same number of pixels per millimeter as the control whose parameters changed.
 */
public class hdrcRenderControlLinkGroupZoomAdjusted extends hdrcRenderControlLinkGroup implements hdrcDefines
{
    /**
     * Parallel to m_controls: entry i holds the volume data params of control i.
     * renderParamsChanged looks them up by control index and walks both lists in step, so they
     * must grow and shrink together.
     */
    protected Vector<VOLUME_DATA_PARAMS> m_vdps = new Vector<VOLUME_DATA_PARAMS>();   // corresponds to m_controls
    protected boolean m_bSlabCenterIsLocation = false;

    public boolean getSlabCenterIsLocation() {
	return m_bSlabCenterIsLocation;
    }

    /**
     * When this is <code>true</code>, and the changed render params touch the transform or slab, while
     * the linked params don't include the Z offset:
     * <ul>
     * <li>The slab center of the control whose params changed is computed from its own slab thickness.</li>
     * <li>Each linked control gets its offset moved so that its own slab center (computed from its own
     * slab thickness) lies at that position.</li>
     * </ul>
     *
     * @param bSlabCenterIsLocation whether slab centers are kept at the same location
     */
    public void setSlabCenterIsLocation(boolean bSlabCenterIsLocation) {
	m_bSlabCenterIsLocation = bSlabCenterIsLocation;
    }

    @Override
    public void addControl(hdrcRenderControl control, boolean receiveParams, boolean sendParams) {
	try {
	    // If fetching the volume data params fails, neither list is changed and the control is not
	    // linked.
	    VOLUME_DATA_PARAMS vdp = control.getRenderEngineContext().getVolumeDataContext().getVolumeDataParams();
	    m_vdps.add(vdp);
	    super.addControl(control, receiveParams, sendParams);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void stopLinking() {
	super.stopLinking();
	m_vdps.clear();
    }

    @Override
    public void renderParamsChanged(hdrcRenderControl control, RENDER_PARAMS rp) {
	if (m_rp == null)
	    throw new IllegalStateException("You must call setParamsToLink() before linking any controls!");

	VOLUME_DATA_PARAMS vdp = m_vdps.elementAt(this.getControlIndex(control));
	VECTOR3D slabCenterInMaster = null;
	// The slab center is computed once from the changed control, because it is the same target for
	// every linked control.
	if (m_bSlabCenterIsLocation
		&& ((rp.Mask & RPM_TRANSFORM) != 0)
		&& ((m_rp.Mask & RPM_TRANSFORM_RSS) == 0)) {
	    RENDER_PARAMS rpControl = control.getRenderParamsCached();
	    VECTOR3D vSlabCenterInControl = rpControl.Transform.getOffsetVector();
	    if (rpControl.SlabThickness > 0.0f) {
		double dd = hdrc3DHelpers.distanceToSlabCenter(rpControl, vdp);
		VECTOR3D vd = rpControl.Transform.getZVector().scale(dd);
		// Slab center = offset + Z * distance. For example, an offset at z = 10 with distance 5
		// gives a center at z = 15.
		slabCenterInMaster = vSlabCenterInControl.add(vd);
	    } else
		slabCenterInMaster = rpControl.Transform.getOffsetVector();
	}

	Iterator<ControlEntry> it = m_controls.iterator();
	Iterator<VOLUME_DATA_PARAMS> vdpIt = m_vdps.iterator();
	// Each linked control turns this value back into a zoom using its own X spacing.
	double pixelsPerMillimeter = hdrc3DHelpers.getPixelsPerMillimeter(vdp.Spacing.x, rp.Zoom);
	while (it.hasNext()) {
	    ControlEntry ce = it.next();
	    VOLUME_DATA_PARAMS vdpEntry = vdpIt.next();
	    if (ce.m_bReceiveParams && control != ce.m_control) {
		RENDER_PARAMS rpCopy = rp.ourClone();
		// Only params that are both linked and present in the change are forwarded (and the
		// offset that keeps slab centers together, below).
		rpCopy.Mask = (m_rp.Mask & rp.Mask);
		rpCopy.FlagsMask = (m_rp.FlagsMask & rp.FlagsMask);

		if (m_bSlabCenterIsLocation
			&& ((rp.Mask & RPM_TRANSFORM) != 0)
			&& ((m_rp.Mask & RPM_TRANSFORM_RSS) == 0)) {
		    RENDER_PARAMS rpControl = ce.m_control.getRenderParamsCached();
		    if (rpControl.SlabThickness != 0.0f) {
			double dd = hdrc3DHelpers.distanceToSlabCenter(rpControl, vdpEntry);
			VECTOR3D vd = rpControl.Transform.getZVector().scale(dd);
			// Each linked control subtracts its own distance, so its slab center lands on the
			// master's. With the center at z = 15 and a linked distance of 2, the new offset is z
			// = 13.
			VECTOR3D linkedSlabCenter = slabCenterInMaster.sub(vd);
			rpCopy.Transform.setOffsetVector(linkedSlabCenter);
		    } else
			rpCopy.Transform.setOffsetVector(slabCenterInMaster);
		    // The moved offset is sent even when the offset itself is not linked.
		    rpCopy.Mask |= RPM_TRANSFORM_OFFSET;
		}

		if ((rpCopy.Mask & RPM_ZOOM) != 0) {
		    // Change the zoom to maintain the same pixels per millimeter as the
		    // master render control.
		    rpCopy.Zoom = (float) hdrc3DHelpers.getZoomForPixelsPerMillimeter(vdpEntry.Spacing.x, pixelsPerMillimeter);
		}

		// Nothing is sent when no linked param changed.
		if (rpCopy.Mask != 0 || rpCopy.FlagsMask != 0) {
		    try {
			m_bSentLinkedParams = true;
			// A failure on one control is ignored, so the remaining controls are still updated.
			ce.m_control.setRenderParams(rpCopy, false);
		    } catch (IOException e) {
		    }
		}
	    }
	}
    }
}

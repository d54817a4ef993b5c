/*
 * Three controls share one server context, two on volume a and one on volume b, whose voxels are
 * half as wide. A view change on the sender must reach the receivers, changed as each link group
 * adapts it. The first test runs the same script against the plain, Sides and ZoomAdjusted groups
 * in turn, resetting the controls between rounds. The second checks that the zoom-adjusted group
 * passes the sender's offset on as the slab centre. idle paints until rendering stops.
 */
package hdrcext;

import static hdrcext.ControlsTest.paintUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcRenderControlLinkGroup;
import com.solmelin.hdrc.hdrcRenderControlLinkGroupSides;
import com.solmelin.hdrc.hdrcRenderControlLinkGroupZoomAdjusted;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RAW_DATASET_DESCRIPTION;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sender's view changes reach the linked controls, as each group adapts them. */
class LinkGroupTest implements hdrcDefines {
	static void idle(hdrcRenderControl rc) throws Exception {
		paintUntil(rc, () -> !rc.isRendering());
	}

	@Test
	void linkedControlsFollowTheSender(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext a = TestVolumes.block(sc, dir, 16, 4, 12);
		// Volume b is described by hand as 16³ 8-bit raw voxels with spacing 0.5.
		RAW_DATASET_DESCRIPTION rdd = new RAW_DATASET_DESCRIPTION(
				TestVolumes.cube(Files.createDirectory(dir.resolve("b")), 16, (x, y, z) -> 50).toString());
		rdd.Dimension.x = rdd.Dimension.y = rdd.Dimension.z = 16;
		rdd.Spacing.x = rdd.Spacing.y = rdd.Spacing.z = 0.5;
		rdd.Files[0].NumSlices = 16;
		rdd.Files[0].NumBits = 8;
		hdrcVolumeDataContext b = sc.loadRawFiles(rdd);
		hdrcRenderControl[] rc = new hdrcRenderControl[3]; // the sender, and receivers of a and b
		for (int k = 0; k < 3; k++) {
			rc[k] = new hdrcRenderControl();
			rc[k].setSize(64, 64);
			assertTrue(rc[k].init(sc, k < 2 ? a : b, null));
		}
		RENDER_PARAMS link = new RENDER_PARAMS();
		// Only the transform, the zoom and the RF_DONT_NORMALIZE_TF flag are linked; unflag clears
		// that flag again at the end of each round.
		link.Mask = RPM_TRANSFORM | RPM_ZOOM;
		link.FlagsMask = RF_DONT_NORMALIZE_TF;
		RENDER_PARAMS unflag = new RENDER_PARAMS();
		unflag.FlagsMask = RF_DONT_NORMALIZE_TF;
		hdrcRenderControlLinkGroup plain = new hdrcRenderControlLinkGroup();
		hdrcRenderControlLinkGroupSides sides = new hdrcRenderControlLinkGroupSides();
		hdrcRenderControlLinkGroupZoomAdjusted zoomAdjusted = new hdrcRenderControlLinkGroupZoomAdjusted();
		for (hdrcRenderControlLinkGroup g : new hdrcRenderControlLinkGroup[] { plain, sides, zoomAdjusted }) {
			g.setParamsToLink(link);
			// Judging by these calls and the comments, the second flag marks a receiver and the
			// third a sender.
			g.addControl(rc[2], true, false);
			g.stopLinking(); // an emptied group links afresh
			g.addControl(rc[0], g == zoomAdjusted, true);
			if (g == sides) {
				// rc[1] gets the side view and rc[2] the top view of the sender's orientation.
				sides.addControl(rc[1], true, false, hdrcRenderControlLinkGroupSides.VIEW_SIDE);
				sides.addControl(rc[2], true, false, hdrcRenderControlLinkGroupSides.VIEW_TOP);
			} else { // zoom-adjusted: all three send and receive
				g.addControl(rc[1], true, g == zoomAdjusted);
				g.addControl(rc[2], true, g == zoomAdjusted);
			}
			RENDER_PARAMS rp = new RENDER_PARAMS();
			// The render range is set here but not linked, so the receivers must not take its 16.
			rp.Mask = RPM_ZOOM | RPM_RENDER_RANGE_MIN_MAX;
			rp.Zoom = 3;
			rp.RenderRangeMax = 16;
			rp.FlagsMask = rp.Flags = RF_DONT_NORMALIZE_TF; // a linked flag
			// quick changes while the sender's last frame waits for its paint: the receivers end on the latest
			rc[0].setSagittal();
			rc[0].setRenderParams(rp);
			rc[0].setCoronal(); // x (1,0,0), y (0,0,-1), z (0,1,0)
			idle(rc[0]);
			rc[0].renderFinal();
			for (int k = 1; k < 3; k++) {
				hdrcRenderControl r = rc[k];
				paintUntil(r, r::isFinalShown); // the final render was passed on
				RENDER_PARAMS got = r.getRenderParams();
				assertNotEquals(16, got.RenderRangeMax); // not linked
				assertEquals(RF_DONT_NORMALIZE_TF, got.Flags & RF_DONT_NORMALIZE_TF);
				assertEquals(g == zoomAdjusted && k == 2 ? 1.5f : 3f, got.Zoom); // b's voxels are half as wide
				MATRIX44D t = got.Transform;
				// Axes are read column by column: m11 m21 m31 is the first one.
				String axes = t.m11 + " " + t.m21 + " " + t.m31 + " / " + t.m12 + " " + t.m22 + " " + t.m32 + " / " + t.m13
						+ " " + t.m23 + " " + t.m33;
				String coronal = "1.0 0.0 0.0 / 0.0 0.0 -1.0 / 0.0 1.0 0.0";
				String side = "0.0 1.0 0.0 / 0.0 0.0 -1.0 / -1.0 -0.0 -0.0"; // (z, y, -x)
				String top = "1.0 0.0 0.0 / -0.0 -1.0 -0.0 / 0.0 0.0 -1.0"; // (x, -z, y)
				// The group's class name labels the failing round.
				assertEquals(g != sides ? coronal : k == 1 ? side : top, axes, g.getClass().getSimpleName());
			}
			// Unlinks first, then sets each control back to axial and clears the flag, so the next
			// group starts from the same state.
			g.stopLinking();
			for (hdrcRenderControl r : rc) {
				r.setAxial();
				r.setRenderParams(unflag);
			}
		}
		for (hdrcRenderControl r : rc)
			r.releaseSessionResources();
		sc.disconnect();
	}

	@Test
	void theZoomAdjustedGroupKeepsSlabCentersTogether(@TempDir Path dir) throws Exception {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcVolumeDataContext a = TestVolumes.block(sc, dir, 16, 4, 12);
		hdrcRenderControlLinkGroupZoomAdjusted g = new hdrcRenderControlLinkGroupZoomAdjusted();
		RENDER_PARAMS link = new RENDER_PARAMS();
		link.Mask = RPM_ZOOM; // the transform is not linked
		g.setParamsToLink(link);
		// The slab centre is treated as a location to link.
		g.setSlabCenterIsLocation(true);
		hdrcRenderControl[] rc = new hdrcRenderControl[2]; // the sender and a receiver, both without a slab
		for (int k = 0; k < 2; k++) {
			rc[k] = new hdrcRenderControl();
			rc[k].setSize(64, 64);
			assertTrue(rc[k].init(sc, a, null));
			g.addControl(rc[k], k == 1, k == 0);
		}
		RENDER_PARAMS rp = rc[0].getRenderParams();
		// Only the offset is sent, and it still reaches the receiver although the transform itself
		// is not linked.
		rp.Mask = RPM_TRANSFORM_OFFSET;
		rp.Transform.setOffsetVector(3, -2, 5);
		rc[0].setRenderParams(rp);
		MATRIX44D t = rc[1].getRenderParams().Transform;
		// m14, m24 and m34 form the offset column.
		assertEquals("3.0 -2.0 5.0", t.m14 + " " + t.m24 + " " + t.m34);
		for (hdrcRenderControl r : rc)
			r.releaseSessionResources();
		sc.disconnect();
	}
}

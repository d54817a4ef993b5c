package hdrcext;

import com.solmelin.hdrc.hdrcRenderControl;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrc.hdrcVolumeDataContext;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** Render controls to drive and the mouse gestures that drive them. */
class Gestures implements hdrcDefines {
	/** A 160x160 control on the volume (with an octree) at zoom 2, 10 mm slab, of the given render type. */
	static hdrcRenderControl control(hdrcServerContext sc, hdrcVolumeDataContext vdc, int type) throws IOException {
		return control(new hdrcRenderControl(), sc, vdc, type);
	}

	/** The same, on a control of the caller's. */
	static hdrcRenderControl control(hdrcRenderControl rc, hdrcServerContext sc, hdrcVolumeDataContext vdc, int type)
			throws IOException {
		rc.init(sc, vdc, sc.createOctree(vdc.getNID()));
		rc.setSize(160, 160);
		rc.updateImageSize(false);
		rc.setViewMode(1);
		RENDER_PARAMS rp = new RENDER_PARAMS();
		rp.Mask = RPM_RENDER_TYPE | RPM_ZOOM | RPM_SLAB_THICKNESS;
		rp.RenderType = type;
		rp.Zoom = 2;
		rp.SlabThickness = 10;
		rc.setRenderParams(rp);
		return rc;
	}

	static void mouse(Component c, int id, int button, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.getMaskForButton(button), x, y, 1, false,
				id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button));
	}

	/** Presses at the first point, drags through the others and releases at the last. */
	static void drag(Component c, int button, int... xy) {
		mouse(c, MouseEvent.MOUSE_PRESSED, button, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			mouse(c, MouseEvent.MOUSE_DRAGGED, button, xy[i], xy[i + 1]);
		mouse(c, MouseEvent.MOUSE_RELEASED, button, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** Waits (at most 5 s) until no control has rendering left, three checks in a row. */
	static void idle(hdrcRenderControl... cs) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(10)) {
			boolean busy = false;
			for (hdrcRenderControl c : cs)
				busy |= c.isRendering();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Waits (at most 5 s) for a condition. */
	static boolean until(java.util.function.BooleanSupplier ok) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	interface Run {
		void run() throws IOException;
	}

	/** What run prints on System.err. */
	static String printed(Run run) throws IOException {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}
}

/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.ADAPTIVEJPEGPARAMS;
import com.solmelin.hdrcsrv.COLORED_POINT;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A render engine: its volume and octree, view mode, transfer functions and RENDER_PARAMS (each
 * set merged in with combineWith). Rendering is done by a Renderer made from a snapshot of them.
 * Transfer function 0 is RenderRanges itself; 1..7 are the alternate ones.
 * A 4D engine holds one volume (and octree) per phase and shows phase (frame / framesPerPhase) mod
 * phases; each render at a first stage (<= 1) but the first after setVolume4D or setPhase starts
 * the next frame, and later stages refine that frame; setPhase goes to a phase's first.
 */
public class Engine {
	public static final int TF_COUNT = 8;
	public static final int E_FAIL = 0x80004005, E_INVALIDARG = 0x80070057, E_NOTIMPL = 0x80004001;
	private static final int[] TYPE_RENDER = { 0x40, 0x80, 0x100, 0x200 }; // MPR, PAR, PER, MIP engines

	/** RENDER_ENGINE_ID_* the engine was made for, or -1. */
	public final int type;
	public Volume volume;
	public Octree octree;
	public long volumeHandle, octreeHandle;
	public int vmin, vmax = 4095;
	public final RENDER_PARAMS rp = new RENDER_PARAMS();
	public final RENDER_RANGE_PARAMS[][] tfs = new RENDER_RANGE_PARAMS[TF_COUNT][];
	public int viewMode;
	/** Bit i: transfer function i changed since getAndResetModifiedTFs. */
	public int modifiedTFs;
	/** Kept for the parts that draw them: polygon mask and call lists, flags, curved MPR path. */
	public int polygonMask, curvedAxis, curvedLength;
	public long[] callLists, flags;
	public MATRIX44D[] curvedPath;
	private int m_changeStamp;
	/** 4D: volume and octree handles per phase (null: one volume); the frame shown. */
	public long[] phaseVolumes, phaseOctrees;
	public int framesPerPhase = 1, frame;
	private boolean m_frameStarted;
	public boolean adaptiveJPEG;
	public ADAPTIVEJPEGPARAMS adaptiveJPEGParams;
	/** The last frame rendered, for setRenderParamsRenderAndSendPrevFrame. */
	public VOLVISIMAGE last;

	public Engine(int type) {
		this.type = type;
		rp.Mask = 0x7FFFFFFF;
		rp.RenderType = type >= 0 && type < 4 ? TYPE_RENDER[type] : 0x200;
		rp.Transform.setIdentity();
		rp.Zoom = 1;
		rp.ViewAngle = 60;
		rp.Quality = 4;
		rp.RenderImageSize.cx = rp.RenderImageSize.cy = 256;
		rp.NumRenderingThreads = Runtime.getRuntime().availableProcessors();
		tfs[0] = rp.RenderRanges;
		for (int i = 1; i < TF_COUNT; i++) {
			tfs[i] = new RENDER_RANGE_PARAMS[8];
			for (int r = 0; r < 8; r++)
				tfs[i][r] = new RENDER_RANGE_PARAMS();
		}
		defaults();
		setViewMode(1);
	}

	/** Grey window and transfer functions over the volume's values: a ramp from clear black to opaque white. */
	private void defaults() {
		rp.RenderRangeMin = vmin * 16;
		rp.RenderRangeMax = vmax * 16;
		for (RENDER_RANGE_PARAMS[] tf : tfs)
			for (int r = 0; r < 8; r++) {
				tf[r].Type = 1;
				tf[r].Status = r == 0 ? 0 : 1;
				tf[r].iPnt = r == 0 ? 2 : 0;
				COLORED_POINT[] p = tf[r].aPnt;
				p[0].x = vmin * 16;
				p[1].x = vmax * 16;
				p[1].y = p[1].y2 = 4095;
				p[1].c = p[1].c2 = 0xFFFFFF;
			}
	}

	/** setVolumeData: 0 for none; the first volume sets the grey window and the default TFs. */
	public synchronized int setVolume(long vh, long oh) {
		phaseVolumes = phaseOctrees = null;
		return load(vh, oh);
	}

	/** setVolumeData4D: the first n volumes (and octrees, 0 or a null array for none), phase 0. */
	public synchronized int setVolume4D(long[] vh, long[] oh, int n) {
		if (vh == null || n < 1 || vh.length < n || (oh != null && oh.length < n))
			return E_INVALIDARG;
		for (int i = 0; i < n; i++) {
			Volume v = Handles.get(vh[i], Volume.class);
			Octree o = oh == null ? null : Handles.get(oh[i], Octree.class);
			if (v == null || (oh != null && oh[i] != 0 && (o == null || o.volume != v)))
				return E_INVALIDARG;
		}
		phaseVolumes = Arrays.copyOf(vh, n);
		phaseOctrees = oh == null ? new long[n] : Arrays.copyOf(oh, n);
		frame = 0;
		m_frameStarted = false;
		return load(phaseVolumes[0], phaseOctrees[0]);
	}

	public synchronized int phase() {
		return phaseVolumes == null ? 0 : frame / Math.max(1, framesPerPhase) % phaseVolumes.length;
	}

	public synchronized int setPhase(int p) {
		if (phaseVolumes == null || p < 0 || p >= phaseVolumes.length)
			return E_INVALIDARG;
		frame = p * Math.max(1, framesPerPhase);
		m_frameStarted = false;
		return load(phaseVolumes[p], phaseOctrees[p]);
	}

	private int load(long vh, long oh) {
		Volume v = Handles.get(vh, Volume.class);
		Octree o = Handles.get(oh, Octree.class);
		if ((vh != 0 && v == null) || (oh != 0 && (o == null || o.volume != v)))
			return E_INVALIDARG;
		boolean first = volume == null;
		volume = v;
		octree = o;
		volumeHandle = vh;
		octreeHandle = oh;
		if (v != null) {
			vmin = Integer.MAX_VALUE;
			vmax = Integer.MIN_VALUE;
			for (int i = 0; i < v.data.length; i++) {
				vmin = Math.min(vmin, v.get(i));
				vmax = Math.max(vmax, v.get(i));
			}
			if (first)
				defaults();
		}
		return 0;
	}

	/** A handle of the engine's volume (or octree) for the caller, 0 when it has none. */
	public synchronized long volumeHandle() {
		if (volume != null && Handles.get(volumeHandle, Volume.class) != volume)
			volumeHandle = Handles.put(volume);
		return volume == null ? 0 : volumeHandle;
	}

	public synchronized long octreeHandle() {
		if (octree != null && Handles.get(octreeHandle, Octree.class) != octree)
			octreeHandle = Handles.put(octree);
		return octree == null ? 0 : octreeHandle;
	}

	public synchronized void setRenderParams(RENDER_PARAMS p) {
		if (p == null)
			return;
		rp.combineWith(p);
		if ((p.Mask & 0x1000) != 0)
			modifiedTFs |= 1;
	}

	/** The call lists drawn (bit i of mask: lists[i]); null lists (no POLYGON_PARAMS) keep those set before. */
	public synchronized void setMeshes(int mask, long[] lists) {
		if (lists != null) {
			polygonMask = mask;
			callLists = lists.clone();
		}
	}

	/** A copy of the current params, full Mask. */
	public synchronized RENDER_PARAMS params() {
		return rp.ourClone();
	}

	/** Fills the caller's params in place. */
	public synchronized void getRenderParams(RENDER_PARAMS dst) {
		dst.Mask = 0;
		dst.FlagsMask = 0;
		dst.combineWith(rp);
		dst.cbSize = rp.cbSize;
		dst.Reserved = rp.Reserved;
		dst.AutoNav = rp.AutoNav;
		dst.AutoNavSpeed = rp.AutoNavSpeed;
	}

	/** VM_VEWMPR (0) turns on the front clipping plane (flag 0x100), VM_VIEW3D (1) off. */
	public synchronized void setViewMode(int mode) {
		viewMode = mode;
		rp.FlagsMask |= 0x100;
		rp.Flags = mode == 0 ? rp.Flags | 0x100 : rp.Flags & ~0x100;
	}

	public synchronized int setTransferFunction(int i, RENDER_RANGE_PARAMS[] src) {
		if (i < 0 || i >= TF_COUNT || src == null)
			return E_INVALIDARG;
		for (int r = 0; r < 8 && r < src.length; r++)
			if (src[r] != null)
				tfs[i][r] = new RENDER_RANGE_PARAMS(src[r]);
		modifiedTFs |= 1 << i;
		return 0;
	}

	/** Fills the caller's 8 ranges; returns how many hold points. */
	public synchronized int getTransferFunction(int i, RENDER_RANGE_PARAMS[] dst) {
		if (i < 0 || i >= TF_COUNT || dst == null)
			return E_INVALIDARG;
		int n = 0;
		for (int r = 0; r < 8 && r < dst.length; r++) {
			dst[r] = new RENDER_RANGE_PARAMS(tfs[i][r]);
			n += tfs[i][r].iPnt > 0 ? 1 : 0;
		}
		return n;
	}

	/**
	 * A renderer for these params (null: the engine's own), or null without a volume; it draws
	 * the call lists polygonMask selects (bit i: list i), through the octree's active transfer
	 * function, and RT_MPR_CURVED along the curved path when one is set.
	 */
	public synchronized Renderer renderer(RENDER_PARAMS p) {
		if (volume == null)
			return null;
		p = p != null ? p : rp;
		if (octree != null && octree.activeTF > 0) {
			p = p.ourClone();
			p.RenderRanges = tfs[octree.activeTF];
		}
		Renderer r = new Renderer(volume, octree, p, vmin, vmax);
		List<CallList> meshes = new ArrayList<CallList>();
		for (int i = 0; callLists != null && i < callLists.length && i < 32; i++)
			if ((polygonMask & 1 << i) != 0 && Handles.get(callLists[i], CallList.class) != null)
				meshes.add(Handles.get(callLists[i], CallList.class));
		r.meshes = meshes;
		if (p.RenderType == 0x2000 && curvedPath != null && curvedPath.length > 1)
			r.curve = new Curve(curvedPath, curvedPath.length);
		return r;
	}

	/** Renders into out (Type 1027, BGR, tightly packed) at the given stage; E_FAIL without a volume. */
	public int render(RENDER_PARAMS p, int stage, VOLVISIMAGE out) {
		Renderer r;
		int phase;
		synchronized (this) {
			if (volume != null && out != null && stage <= 1 && phaseVolumes != null) {
				if (m_frameStarted)
					frame++;
				m_frameStarted = true;
				load(phaseVolumes[phase()], phaseOctrees[phase()]);
			}
			r = renderer(p);
			phase = phase();
		}
		if (r == null || out == null)
			return E_FAIL;
		out.Phase = phase;
		out.Data = r.image();
		out.Width = r.width;
		out.Height = r.height;
		out.Pitch = r.width * 3;
		out.Type = 1027;
		out.DataSize = out.Data.length;
		out.Stage = stage;
		out.CompressionType = out.CompressionParam = 0;
		synchronized (this) {
			out.ChangeStamp = ++m_changeStamp;
		}
		return 0;
	}
}

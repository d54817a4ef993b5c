/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrc.hdrcRQFrameListener;
import com.solmelin.hdrc.hdrcRenderQueue;
import com.solmelin.hdrcsrv.ADAPTIVEJPEGPARAMS;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VOLVISIMAGE;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A render queue: an engine for its volume, the frame listener, its settings, and one worker
 * thread. Requests (render params, render, renderFinal, updateImage) go to a single pending slot;
 * a request that replaces one not yet taken takes its params with the newer ones merged in, and
 * only a frame dropped by clearQueue is reported discarded (listener.discardedFrame).
 * The worker renders the request's params snapshot and hands the frame to the queue's own
 * fireConvertedFrameReady: Stage 1 for interactive frames, 7 for final ones.
 */
public class RenderQueue implements Runnable {
	private static final Method FIRE;
	static {
		try {
			FIRE = hdrcRenderQueue.class.getDeclaredMethod("fireConvertedFrameReady", hdrcRQFrameListener.class,
					VOLVISIMAGE.class, RENDER_PARAMS.class);
			FIRE.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A frame to deliver: a rendering of rp at stage, or the caller's image. */
	private static class Request {
		int stage;
		RENDER_PARAMS rp;
		VOLVISIMAGE image;
	}

	public final boolean rawFrames;
	public hdrcRenderQueue owner;
	public hdrcRQFrameListener listener;
	public VOLVISIMAGE frame;
	public Engine engine;
	public long engineHandle;
	private boolean m_ownEngine;
	/** Params set before an engine exists, merged into it by init. */
	private final RENDER_PARAMS m_early = new RENDER_PARAMS();
	/** The settings, each read back by its getter where the SDK has one. */
	public boolean noFinalRenders, dontRenderWhileDisplaying, localRendering, parameterIgnoring, autonavigating,
			adaptiveJPEG;
	public int compressionType, compressionLevel, finalCompressionType, finalCompressionLevel, maxFPS = 1000,
			viewMode = 1;
	public double autonavFPS;
	public long finalRenderTimeout;
	public ADAPTIVEJPEGPARAMS adaptiveJPEGParams;

	private Request m_pending;
	private final List<RENDER_PARAMS> m_discarded = new ArrayList<RENDER_PARAMS>();
	private boolean m_busy, m_finalShown;
	private Thread m_worker;
	private long m_lastFrame;

	public RenderQueue(boolean rawFrames) {
		this.rawFrames = rawFrames;
	}

	/**
	 * init: a new engine on the volume (init4D: one per phase), the early params and view mode,
	 * then a final frame.
	 */
	public synchronized boolean init(long serverNid, long[] volumes, long[] octrees) {
		if (Server.of(serverNid) == null || volumes == null || volumes.length == 0)
			return false;
		Engine e = new Engine(-1);
		if (volumes.length == 1 ? Handles.get(volumes[0], Volume.class) == null
				|| e.setVolume(volumes[0], octrees == null ? 0 : octrees[0]) != 0
				: e.setVolume4D(volumes, octrees, volumes.length) != 0)
			return false;
		releaseEngine();
		e.setViewMode(viewMode);
		e.setRenderParams(m_early);
		engine = e;
		engineHandle = Handles.put(e);
		m_ownEngine = true;
		submit(7, null, null);
		return true;
	}

	/** setRenderEngineContext: render through another engine (0: none). */
	public synchronized int useEngine(long nid) {
		Engine e = Handles.get(nid, Engine.class);
		if (nid != 0 && e == null)
			return Engine.E_INVALIDARG;
		releaseEngine();
		engine = e;
		engineHandle = nid;
		return 0;
	}

	private void releaseEngine() {
		if (m_ownEngine)
			Handles.remove(engineHandle);
		m_ownEngine = false;
		engine = null;
		engineHandle = 0;
	}

	public synchronized RENDER_PARAMS params() {
		return engine != null ? engine.params() : m_early.ourClone();
	}

	/** Merges params in without rendering. */
	public synchronized void update(RENDER_PARAMS rp) {
		if (engine != null)
			engine.setRenderParams(rp);
		else if (rp != null)
			m_early.combineWith(rp);
	}

	public synchronized void setViewMode(int mode) {
		viewMode = mode;
		if (engine != null)
			engine.setViewMode(mode);
	}

	/** Queues a rendering of the current params (stage 1 or 7), or the caller's image and params. */
	public synchronized int submit(int stage, VOLVISIMAGE image, RENDER_PARAMS rp) {
		if (image == null && (engine == null || (stage == 7 && noFinalRenders)))
			return 0;
		Request r = new Request();
		r.stage = image != null ? image.Stage : stage;
		r.image = image;
		r.rp = rp != null ? rp.ourClone() : params();
		if (m_pending != null) { // the newer params are merged into the pending ones: nothing is discarded
			m_pending.rp.combineWith(r.rp);
			r.rp = m_pending.rp;
		}
		m_pending = r;
		m_finalShown = false;
		if (m_worker == null) {
			m_worker = new Thread(this, "hdrcext render queue");
			m_worker.setDaemon(true);
			m_worker.start();
		}
		notifyAll();
		return 0;
	}

	/** clearQueue: the pending frame is dropped (and reported discarded). */
	public synchronized void clear() {
		if (m_pending != null)
			m_discarded.add(m_pending.rp);
		m_pending = null;
		notifyAll();
	}

	public synchronized boolean isRendering() {
		return m_pending != null || m_busy;
	}

	public synchronized boolean isFinalShown() {
		return m_finalShown && m_pending == null && !m_busy;
	}

	/** Waits until the worker has taken every request (at most 10 s). */
	public synchronized void waitForParams() {
		long end = System.currentTimeMillis() + 10000;
		while (m_pending != null && m_worker != null && System.currentTimeMillis() < end)
			try {
				wait(100);
			} catch (InterruptedException e) {
				return;
			}
	}

	/**
	 * stopThreads: ends the worker; a later request starts a new one. Waits at most 2 s: a worker
	 * held in the listener (waiting for a paint on the thread calling this) ends after that frame.
	 */
	public void stop() throws InterruptedException {
		Thread t;
		synchronized (this) {
			t = m_worker;
			m_worker = null;
			notifyAll();
		}
		if (t != null && t != Thread.currentThread())
			t.join(2000);
	}

	/** releaseSessionResources: stops the worker and lets the engine go. */
	public void release() throws InterruptedException {
		stop();
		synchronized (this) {
			m_pending = null;
			m_discarded.clear();
			releaseEngine();
		}
	}

	public void run() {
		Thread me = Thread.currentThread();
		while (true) {
			Request r;
			List<RENDER_PARAMS> discarded;
			hdrcRQFrameListener l;
			synchronized (this) {
				while (m_worker == me && m_pending == null && m_discarded.isEmpty())
					try {
						wait();
					} catch (InterruptedException e) {
						m_worker = null;
					}
				if (m_worker != me) {
					notifyAll();
					return;
				}
				r = m_pending;
				m_pending = null;
				discarded = new ArrayList<RENDER_PARAMS>(m_discarded);
				m_discarded.clear();
				m_busy = r != null;
				l = listener;
				notifyAll();
			}
			try {
				for (RENDER_PARAMS rp : discarded)
					if (l != null)
						l.discardedFrame(rp);
				if (r != null)
					deliver(r, l);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			synchronized (this) {
				m_busy = false;
				m_finalShown = r != null && r.stage == 7 && m_pending == null;
				notifyAll();
			}
		}
	}

	private void deliver(Request r, hdrcRQFrameListener l) throws Exception {
		if (r.stage != 7 && r.image == null) {
			long wait = m_lastFrame + 1000 / Math.max(1, maxFPS) - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
		}
		m_lastFrame = System.currentTimeMillis();
		VOLVISIMAGE f = frame != null ? frame : new VOLVISIMAGE();
		if (r.image != null)
			copy(r.image, f);
		else {
			Engine e;
			synchronized (this) {
				e = engine;
			}
			if (e == null || e.render(r.rp, r.stage, f) != 0)
				return;
		}
		if (l == null || owner == null)
			return;
		if (rawFrames && !l.rawFrameReady(f, r.rp, false))
			return;
		FIRE.invoke(owner, l, f, r.rp);
	}

	static void copy(VOLVISIMAGE from, VOLVISIMAGE to) {
		to.Width = from.Width;
		to.Height = from.Height;
		to.Pitch = from.Pitch;
		to.Type = from.Type;
		to.DataSize = from.DataSize;
		to.Stage = from.Stage;
		to.ChangeStamp = from.ChangeStamp;
		to.CompressionType = from.CompressionType;
		to.CompressionParam = from.CompressionParam;
		to.ClusterParam = from.ClusterParam;
		to.Phase = from.Phase;
		to.Data = from.Data;
	}
}

/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrc.hdrcJobInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * A server job: startJob* hands a loader to start(), which runs it on a thread of its own and
 * returns the job's handle. The loader reports its progress through step(), which also ends the
 * job once it is cancelled. finish() waits for the end and hands over the result.
 */
public class ServerJob {
	public static final int E_ABORT = 0x80004004;
	/** HRESULT_FROM_WIN32(ERROR_FILE_NOT_FOUND): a file or directory that is not there. */
	public static final int E_NOT_FOUND = 0x80070002;

	/** What a job computes; null or an exception means it failed. */
	public interface Work {
		Object run() throws IOException;
	}

	private static final ThreadLocal<ServerJob> s_current = new ThreadLocal<ServerJob>();
	private final Thread m_thread;
	private volatile int m_prog, m_err;
	private volatile boolean m_cancelled;
	private Object m_result;

	private ServerJob(String name, Work work) {
		m_thread = new Thread(() -> run(name, work), "hdrcext job " + name);
		m_thread.setDaemon(true);
	}

	/** Starts the work; returns the job's handle. */
	public static long start(String name, Work work) {
		ServerJob job = new ServerJob(name, work);
		long id = Handles.put(job);
		Server.log("start job " + id + ": " + name);
		job.m_thread.start();
		return id;
	}

	private void run(String name, Work work) {
		s_current.set(this);
		Object result = null;
		int err = 0;
		try {
			result = work.run();
			if (result == null)
				err = Engine.E_FAIL;
		} catch (IOException | RuntimeException e) {
			Server.log(name + ": " + e);
			err = e instanceof FileNotFoundException || e instanceof NoSuchFileException ? E_NOT_FOUND : Engine.E_FAIL;
		}
		synchronized (this) {
			m_result = m_cancelled ? null : result;
			m_err = m_cancelled ? E_ABORT : err;
			m_prog = 100;
		}
	}

	/**
	 * Called by a loader after unit `done` of `total`: sets the running job's progress (it never
	 * goes back, and reaches 100 only when the job ends) and throws once the job is cancelled.
	 * Does nothing outside a job.
	 */
	public static void step(int done, int total) throws IOException {
		ServerJob job = s_current.get();
		if (job == null)
			return;
		if (job.m_cancelled)
			throw new IOException("cancelled");
		job.m_prog = Math.max(job.m_prog, Math.min(99, (int) (100L * done / Math.max(total, 1))));
	}

	/** Fills the caller's hdrcJobInfo; E_INVALIDARG for an unknown job. */
	public static int info(long id, hdrcJobInfo info) {
		ServerJob job = Handles.get(id, ServerJob.class);
		if (job == null || info == null)
			return Engine.E_INVALIDARG;
		synchronized (job) {
			info.m_prog = job.m_prog;
			info.m_err = job.m_err;
		}
		return 0;
	}

	/**
	 * Stops the job at its next step and drops its result, also when it has already ended: the
	 * caller said it no longer wants it. finish() then gives null.
	 */
	public static int cancel(long id) {
		ServerJob job = Handles.get(id, ServerJob.class);
		if (job == null)
			return Engine.E_INVALIDARG;
		synchronized (job) {
			job.m_cancelled = true;
			if (job.m_prog == 100) {
				job.m_result = null;
				job.m_err = E_ABORT;
			}
		}
		return 0;
	}

	/** Waits for the job to end and removes it; null for an unknown job. */
	public static ServerJob end(long id) {
		ServerJob job = Handles.get(id, ServerJob.class);
		if (job == null)
			return null;
		try {
			job.m_thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		Handles.remove(id);
		return job;
	}

	/** end(id)'s result if it is a c, else null. */
	public static <T> T finish(long id, Class<T> c) {
		ServerJob job = end(id);
		return job != null && c.isInstance(job.m_result) ? c.cast(job.m_result) : null;
	}

	/** The result of an ended job. */
	public synchronized Object result() {
		return m_result;
	}

	/** The error code of an ended job, 0 when it succeeded. */
	public synchronized int error() {
		return m_err;
	}
}

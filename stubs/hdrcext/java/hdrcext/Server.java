/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One hdrcServerContext's connection to the stand-in server, which runs in this process: the host
 * name must resolve, and nothing is sent over a network. While connected it owns a Stream.
 */
public class Server {
	private static int s_logFlags;
	private static String s_logFolder;

	/** Held between beginServerCall and endServerCall: exclusive use of the stream. */
	public final ReentrantLock callLock = new ReentrantLock();
	private long m_stream;
	private String m_host;

	/** 1 when connected; -2 when the host name does not resolve. Never -3 (no licence file). */
	public synchronized int connect(String host, int port, int options) {
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			log("connect " + host + ": unknown host");
			return -2;
		}
		disconnect();
		m_host = host + ":" + port;
		m_stream = Handles.put(new Stream());
		log("connect " + m_host);
		return 1;
	}

	public synchronized boolean connected() {
		return m_stream != 0;
	}

	/** The handle of the stream, 0 while not connected. */
	public synchronized long stream() {
		return m_stream;
	}

	public synchronized void disconnect() {
		if (m_stream != 0) {
			Handles.remove(m_stream);
			m_stream = 0;
			log("disconnect " + m_host);
		}
	}

	/** The server behind a handle, or null for 0, an unknown handle or a closed connection. */
	public static Server of(long nid) {
		Server s = Handles.get(nid, Server.class);
		return s != null && s.connected() ? s : null;
	}

	/** setLoggingEnabled: iFlags are the TO_* bits; lines go to <folder>/hdrcext.log, or stderr. */
	public static synchronized int setLogging(boolean detailed, int flags, String folder) {
		if (folder != null && !folder.isEmpty() && !new java.io.File(folder).isDirectory())
			return Engine.E_INVALIDARG;
		s_logFlags = flags | (detailed ? 4 : 0);
		s_logFolder = folder;
		return 0;
	}

	/** Logs a command when TO_SHOW_COMMANDS (1) is on. */
	public static synchronized void log(String command) {
		if ((s_logFlags & 1) == 0)
			return;
		if (s_logFolder == null || s_logFolder.isEmpty()) {
			System.err.println("hdrcext: " + command);
			return;
		}
		try (Writer w = new FileWriter(new java.io.File(s_logFolder, "hdrcext.log"), true)) {
			w.write(System.currentTimeMillis() + " " + command + "\n");
		} catch (IOException e) {
			// logging never fails a call
		}
	}
}

/*
 * Forwards each path call over one socket connection: a method writes a one-byte request code,
 * then its UTF string arguments, flushes, and reads the whole reply before returning. All methods
 * share one stream pair, so requests and replies stay in step only if each call reads exactly what
 * the server sends back. A failed exchange gives a fallback value: an empty string, an empty
 * array, false or -1. disconnect sends code 0 and then closes the socket.
 */
package com.solmelin.hdrc.path.client;

import com.solmelin.hdrc.path.hdrcPathAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * hdrcPathAPI implementation that forwards each call to a path server over a
 * socket; every request starts with a one-byte request code.
 */
public class hdrcPathServerContext implements hdrcPathAPI {
	
	private Socket m_socket;
	/**
	 * Both streams are buffered, so each request must be flushed before its reply is read;
	 * otherwise the read waits on bytes still held in the output buffer.
	 */
	private DataInputStream m_is;
	private DataOutputStream m_os;
	
	/**
	 * Connects at construction, so an unknown host or refused connection surfaces here as an
	 * exception and no object is made.
	 */
	public hdrcPathServerContext(String host, int port)
			throws UnknownHostException, IOException {
		m_socket = new Socket(host, port);
		m_is = new DataInputStream(new BufferedInputStream(m_socket
				.getInputStream()));
		m_os = new DataOutputStream(new BufferedOutputStream(m_socket
				.getOutputStream()));
	}
	
	public void disconnect() {
		// A failed write of the disconnect code is ignored; the finally block still closes the
		// socket.
		try {
			// send a request to disconnect to the server
			m_os.writeByte(0);
			m_os.flush();
		} catch (IOException ioe) {
		} finally {
			try {
				m_socket.close();
			} catch (IOException ioe) {
			}
		}
	}
	
	@Override
	public void setWorkingDirectory(String dir) {
		try {
			m_os.writeByte(1);
			m_os.writeUTF(dir);
			m_os.flush();
		} catch (IOException ioe) {
		}
	}
	
	@Override
	public String getWorkingDirectory() {
		try {
			m_os.writeByte(2);
			m_os.flush();
			// readUTF expects a two-byte length prefix followed by modified UTF-8 bytes, the
			// format writeUTF produces.
			return m_is.readUTF();
		} catch (IOException ioe) {
			return "";
		}
	}
	
	@Override
	public String nextDirectoryUp(String dir) {
		try {
			m_os.writeByte(3);
			m_os.writeUTF(dir);
			m_os.flush();
			
			return m_is.readUTF();
		} catch (IOException ioe) {
			return "";
		}
	}
	
	@Override
	public String[] getFilesInDirectory(String dir) {
		try {
			m_os.writeByte(4);
			m_os.writeUTF(dir);
			m_os.flush();
			
			// The reply is a count followed by that many strings; for example 2, "a.txt", "b.txt"
			// yields {"a.txt", "b.txt"}. A negative count is handled like any other I/O failure
			// and yields an empty array.
			int numFiles = m_is.readInt();
			if (numFiles < 0)
				throw new IOException("Invalid file count: " + numFiles);
			List<String> result = new ArrayList<String>();
			
			for (int i = 0; i < numFiles; i++) {
				result.add(m_is.readUTF());
			}
			
			return result.toArray(new String[result.size()]);
		} catch (IOException ioe) {
			return new String[] {};
		}
	}
	
	@Override
	public String[] getDirectoriesInDirectory(String dir) {
		try {
			m_os
					.writeByte(5);
			m_os.writeUTF(dir);
			m_os.flush();
			
			int numDirs = m_is.readInt();
			if (numDirs < 0)
				throw new IOException("Invalid directory count: " + numDirs);
			List<String> result = new ArrayList<String>();
			
			for (int i = 0; i < numDirs; i++) {
				result.add(m_is.readUTF());
			}
			
			return result.toArray(new String[result.size()]);
		} catch (IOException ioe) {
			return new String[] {};
		}
	}
	
	@Override
	public String getCallablePath(String dir, String fileName) {
		try {
			m_os
					.writeByte(6);
			m_os.writeUTF(dir);
			m_os.writeUTF(fileName);
			m_os.flush();
			
			return m_is.readUTF();
		} catch (IOException ioe) {
			return "";
		}
	}
	
	@Override
	public String nameFromCallablePath(String callablePath) {
		try {
			// This request uses code 8 and dirHasParent uses 7, so each code here must match the
			// server's numbering rather than the method order.
			m_os
					.writeByte(8);
			m_os.writeUTF(callablePath);
			m_os.flush();
			
			return m_is.readUTF();
		} catch (IOException ioe) {
			return "";
		}
	}
	
	@Override
	public boolean dirHasParent(String dirPath) {
		try {
			m_os
					.writeByte(7);
			m_os.writeUTF(dirPath);
			m_os.flush();
			
			return m_is.readBoolean();
		} catch (IOException ioe) {
			return false;
		}
	}
	
	@Override
	public long getFileSize(String pathToFile) {
		try {
			m_os.writeByte(9);
			m_os.writeUTF(pathToFile);
			m_os.flush();
			
			// -1 is returned when the exchange fails.
			return m_is.readLong();
		} catch (IOException e) {
			return -1;
		}
	}
	
}

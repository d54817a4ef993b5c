/*
 * Stand-in for the path server that hdrcPathServerContext browses files on, which can't be had
 * here. Only the requests that client sends; each is answered with hdrcPathAPIFileSystem on this
 * machine. See README.md, "Stand-ins".
 */
package com.solmelin.pathserver;

import com.solmelin.hdrc.path.hdrcPathAPIFileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the loopback address and serves each connection on its own thread with its own
 * hdrcPathAPIFileSystem, so every client keeps its own working directory.
 */
public class hdrcPathServer implements Runnable, Closeable {
	private final ServerSocket m_server;
	
	/** Port 0 picks a free port; see getPort. */
	public hdrcPathServer(int port) throws IOException {
		m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}
	
	public int getPort() {
		return m_server.getLocalPort();
	}
	
	/** Accepts connections until close. */
	@Override
	public void run() {
		try {
			while (true) {
				Socket s = m_server.accept();
				Thread t = new Thread(() -> serve(s), "hdrcPathServer " + s.getPort());
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException ioe) {
			// closed
		}
	}
	
	/** Stops accepting; connections already open run until their clients leave. */
	@Override
	public void close() throws IOException {
		m_server.close();
	}
	
	private static void serve(Socket s) {
		hdrcPathAPIFileSystem fs = new hdrcPathAPIFileSystem();
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				switch (in.readByte()) {
					case 1: // no reply
						fs.setWorkingDirectory(in.readUTF());
						break;
					case 2:
						out.writeUTF(fs.getWorkingDirectory());
						break;
					case 3:
						// null (above the top level) can't go through writeUTF
						String up = fs.nextDirectoryUp(in.readUTF());
						out.writeUTF(up == null ? "" : up);
						break;
					case 4:
						writeNames(out, fs.getFilesInDirectory(in.readUTF()));
						break;
					case 5:
						writeNames(out, fs.getDirectoriesInDirectory(in.readUTF()));
						break;
					case 6:
						String dir = in.readUTF();
						out.writeUTF(fs.getCallablePath(dir, in.readUTF()));
						break;
					case 7:
						out.writeBoolean(fs.dirHasParent(in.readUTF()));
						break;
					case 8:
						out.writeUTF(fs.nameFromCallablePath(in.readUTF()));
						break;
					case 9:
						out.writeLong(fs.getFileSize(in.readUTF()));
						break;
					default:
						// 0 is disconnect; after an unknown code the arguments can't be told apart
						// from the next request, so that ends the connection too.
						return;
				}
				out.flush();
			}
		} catch (IOException ioe) {
			// the client went away
		}
	}
	
	private static void writeNames(DataOutputStream out, String[] names) throws IOException {
		out.writeInt(names.length);
		for (String name : names)
			out.writeUTF(name);
	}
	
	/** Usage: hdrcPathServer PORT (0 picks a free one); prints the port it listens on. */
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java com.solmelin.pathserver.hdrcPathServer PORT");
			System.exit(2);
		}
		hdrcPathServer server = new hdrcPathServer(Integer.parseInt(args[0]));
		System.out.println(server.getPort());
		server.run();
	}
}

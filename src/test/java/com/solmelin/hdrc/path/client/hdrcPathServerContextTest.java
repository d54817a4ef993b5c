/*
 * Runs hdrcPathServerContext, a socket client, against an hdrcPathServer started in-process on a
 * free port. Each answer is checked against hdrcPathAPIFileSystem used locally on the same
 * directories. The tests also cover the top-level root token, what the client returns after
 * disconnect, a peer that resets the connection, and raw request codes that make the server close
 * the connection. Each test opens its own server in try-with-resources, so the server is closed
 * when the test ends.
 */
package com.solmelin.hdrc.path.client;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.path.hdrcPathAPIFileSystem;
import com.solmelin.pathserver.hdrcPathServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class hdrcPathServerContextTest {
	
	/**
	 * Port 0 lets the operating system pick a free port, which callers read back with getPort. The
	 * server loop runs on a daemon thread so that a loop that never returns cannot keep the JVM
	 * alive after the tests finish.
	 */
	private static hdrcPathServer start() throws IOException {
		hdrcPathServer server = new hdrcPathServer(0);
		Thread t = new Thread(server);
		t.setDaemon(true);
		t.start();
		return server;
	}
	
	@Test
	void browsesLikeTheFileSystem(@TempDir Path tmp) throws IOException {
		Path sub = Files.createDirectory(tmp.resolve("sub"));
		Files.write(tmp.resolve("a.txt"), new byte[123]);
		Files.createFile(sub.resolve("b.dat"));
		hdrcPathAPIFileSystem fs = new hdrcPathAPIFileSystem();
		try (hdrcPathServer server = start()) {
			hdrcPathServerContext client = new hdrcPathServerContext("127.0.0.1", server.getPort());
			hdrcPathServerContext other = new hdrcPathServerContext("127.0.0.1", server.getPort());
			client.setWorkingDirectory(sub.toString());
			fs.setWorkingDirectory(sub.toString());
			String wd = client.getWorkingDirectory();
			assertEquals(fs.getWorkingDirectory(), wd);
			assertEquals(new hdrcPathAPIFileSystem().getWorkingDirectory(), other.getWorkingDirectory());
			// sub holds only b.dat, so one file and no folders are expected.
			assertArrayEquals(new String[] {"b.dat"}, client.getFilesInDirectory(wd));
			assertArrayEquals(new String[] {}, client.getDirectoriesInDirectory(wd));
			
			assertTrue(client.dirHasParent(wd));
			String up = client.nextDirectoryUp(wd);
			assertEquals(fs.nextDirectoryUp(wd), up);
			client.setWorkingDirectory(up);
			fs.setWorkingDirectory(up);
			String top = client.getWorkingDirectory();
			assertEquals(fs.getWorkingDirectory(), top);
			assertArrayEquals(new String[] {"a.txt"}, client.getFilesInDirectory(top));
			assertArrayEquals(new String[] {"sub"}, client.getDirectoriesInDirectory(top));
			
			String back = client.getCallablePath(top, "sub");
			assertEquals(fs.getCallablePath(top, "sub"), back);
			assertEquals("sub", client.nameFromCallablePath(back));
			client.setWorkingDirectory(back);
			assertEquals(wd, client.getWorkingDirectory());
			
			String file = client.getCallablePath(top, "a.txt");
			// a.txt was written as 123 zero bytes.
			assertEquals(123L, client.getFileSize(file));
			assertEquals(fs.getFileSize(file), client.getFileSize(file));
			client.disconnect();
			other.disconnect();
		}
	}
	
	@Test
	void topLevelAndDisconnect() throws Exception {
		try (hdrcPathServer server = start()) {
			hdrcPathServerContext client = new hdrcPathServerContext("127.0.0.1", server.getPort());
			// Above the top level the file system answers null, sent as "".
			assertFalse(client.dirHasParent(hdrcPathAPIFileSystem.ROOT_TOKEN));
			assertEquals("", client.nextDirectoryUp(hdrcPathAPIFileSystem.ROOT_TOKEN));
			client.disconnect();
			// After disconnect, requests return "" for strings and -1 for sizes instead of
			// throwing.
			assertEquals("", client.getWorkingDirectory());
			assertEquals(-1, client.getFileSize("x"));
			
			// A server that dropped the connection: the request fails, disconnect still closes.
			try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				hdrcPathServerContext dropped = new hdrcPathServerContext("127.0.0.1", dropping.getLocalPort());
				Socket s = dropping.accept();
				// A linger time of 0 makes close send a reset instead of a normal end of stream.
				s.setSoLinger(true, 0); // reset, not a clean close
				s.close();
				assertEquals("", dropped.getWorkingDirectory());
				dropped.disconnect();
				// Reflection reads the private m_socket to confirm that disconnect closed it even
				// though the last request failed.
				Field socket = hdrcPathServerContext.class.getDeclaredField("m_socket");
				socket.setAccessible(true);
				assertTrue(((Socket) socket.get(dropped)).isClosed());
			}
			
			// Request 0, and an unknown code, make the server end that connection.
			for (int code : new int[] {0, 42}) {
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
					s.setSoTimeout(5000);
					s.getOutputStream().write(code);
					assertEquals(-1, s.getInputStream().read());
				}
			}
		}
	}
}

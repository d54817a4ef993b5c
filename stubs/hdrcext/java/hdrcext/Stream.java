/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The stream an hdrcSerializer talks through (its id is what getStreamID returned): an in-process
 * pipe to the stand-in server. What the client writes is buffered; flush hands the buffered
 * request to answer(), the server's side, which appends its answer where the client's reads take
 * it. Little-endian, as hdrcSerializerJava writes.
 */
public class Stream {
	private final ByteArrayOutputStream m_request = new ByteArrayOutputStream();
	private ByteBuffer m_answer = ByteBuffer.allocate(0);

	public synchronized void write(byte[] b, int off, int len) {
		m_request.write(b, off, len);
	}

	/** Writes the n low bytes of v, least significant first. */
	public void write(long v, int n) {
		write(bytes(v, n), 0, n);
	}

	/** Fills b[off..off+len) from the answer, or throws EOFException when it holds less. */
	public synchronized void read(byte[] b, int off, int len) throws EOFException {
		if (m_answer.remaining() < len)
			throw new EOFException("the server sent " + m_answer.remaining() + " of " + len + " bytes");
		m_answer.get(b, off, len);
	}

	/** Reads an n-byte little-endian value. */
	public long read(int n) throws EOFException {
		byte[] b = new byte[n];
		read(b, 0, n);
		long v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = (v << 8) | (b[i] & 0xFF);
		return v;
	}

	public synchronized void flush() {
		ByteBuffer request = ByteBuffer.wrap(m_request.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		m_request.reset();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(m_answer.array(), m_answer.position(), m_answer.remaining());
		if (request.remaining() >= 4)
			answer(request, answer);
		m_answer = ByteBuffer.wrap(answer.toByteArray());
	}

	/**
	 * The stand-in server's side of the stream: handles one request, whose first int is the method
	 * id (a CID_* of hdrcDefines), and writes its answer with put(). Add a case for each method the
	 * server answers. An unknown id gets no answer, so the client's next read fails (EOFException).
	 */
	private void answer(ByteBuffer request, ByteArrayOutputStream answer) {
		int method = request.getInt();
		switch (method) {
		case hdrcDefines.CID_RETRIEVE_DATA:
			DataHolder.retrieve(request, answer);
			break;
		default:
			break;
		}
	}

	/** Appends an n-byte little-endian value to an answer. */
	static void put(ByteArrayOutputStream answer, long v, int n) {
		answer.write(bytes(v, n), 0, n);
	}

	private static byte[] bytes(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}
}

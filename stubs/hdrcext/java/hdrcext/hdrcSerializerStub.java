/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcSerializer, over the Stream whose id hdrcServerContext.getStreamID gave.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class hdrcSerializerStub {
	private static Stream stream(long id) throws IOException {
		Stream s = Handles.get(id, Stream.class);
		if (s == null)
			throw new IOException("no open stream " + id);
		return s;
	}

	public static short readShort(hdrcSerializer self, long id) throws IOException {
		return (short) stream(id).read(2);
	}

	public static int readInt(hdrcSerializer self, long id) throws IOException {
		return (int) stream(id).read(4);
	}

	public static long readLong(hdrcSerializer self, long id) throws IOException {
		return stream(id).read(8);
	}

	public static float readFloat(hdrcSerializer self, long id) throws IOException {
		return Float.intBitsToFloat((int) stream(id).read(4));
	}

	public static double readDouble(hdrcSerializer self, long id) throws IOException {
		return Double.longBitsToDouble(stream(id).read(8));
	}

	/** Fills the whole array, or throws EOFException. */
	public static int readFully(hdrcSerializer self, long id, byte[] b) throws IOException {
		stream(id).read(b, 0, b.length);
		return b.length;
	}

	public static void writeShort(hdrcSerializer self, long id, short v) throws IOException {
		stream(id).write(v, 2);
	}

	public static void writeInt(hdrcSerializer self, long id, int v) throws IOException {
		stream(id).write(v, 4);
	}

	public static void writeLong(hdrcSerializer self, long id, long v) throws IOException {
		stream(id).write(v, 8);
	}

	public static void writeFloat(hdrcSerializer self, long id, float v) throws IOException {
		stream(id).write(Float.floatToIntBits(v), 4);
	}

	public static void writeDouble(hdrcSerializer self, long id, double v) throws IOException {
		stream(id).write(Double.doubleToLongBits(v), 8);
	}

	public static int writeFully(hdrcSerializer self, long id, byte[] b) throws IOException {
		stream(id).write(b, 0, b.length);
		return b.length;
	}

	public static int write(hdrcSerializer self, long id, byte[] b, int off, int len) throws IOException {
		stream(id).write(b, off, len);
		return len;
	}

	/** Hands the request to the server side; its answer is then read back. */
	public static void flush(hdrcSerializer self, long id) throws IOException {
		stream(id).flush();
	}
}

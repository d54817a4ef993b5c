/*
 * Gives Java code primitive and byte-array reads and writes on a serializer that lives in native
 * code, identified by the handle passed to the constructor. Every public method forwards to a
 * protected native method with that same handle, and a subclass can override the public methods to
 * serve them another way.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.io.IOException;

public class hdrcSerializer implements hdrcsrvsdConstants {
	
	static {
		JNICalls.initNativeCalls();
	}
	
	/**
	 * Set once by the constructor and never changed; no value, including 0, is rejected.
	 */
	private long m_id; //handle of the native serializer
	
	// JNI Serializer API definitions
	protected native short readShort(long id) throws IOException;

	protected native int readInt(long id) throws IOException;

	protected native long readLong(long id) throws IOException;

	protected native float readFloat(long id) throws IOException;

	protected native double readDouble(long id) throws IOException;

	protected native int readFully(long id, byte[] b) throws IOException;

	protected native void writeShort(long id, short value) throws IOException;

	protected native void writeInt(long id, int value) throws IOException;

	protected native void writeLong(long id, long value) throws IOException;

	protected native void writeFloat(long id, float value) throws IOException;

	protected native void writeDouble(long id, double value) throws IOException;

	protected native int writeFully(long id, byte[] b) throws IOException;

	protected native int write(long id, byte[] buf, int off, int len) throws IOException;

	protected native void flush(long id) throws IOException;
	
	/**
	 * Stores the handle without validation; whether it names a live native serializer is left to
	 * the caller.
	 */
	public hdrcSerializer(long id) {
		m_id = id;
	}

	/**
	 * Flush the underlying stream
	 */
	public void flush() throws IOException {
		flush(m_id);
	}


	public int readFully(byte[] b) throws IOException {
		return readFully(m_id, b);
	}

	public int writeFully(byte[] b) throws IOException {
		return writeFully(m_id, b);
	}

	/**
	 * Offset and length pass straight to the native write with no check here.
	 */
	public int write(byte[] buf, int off, int len) throws IOException {
		return write(m_id, buf, off, len);
	}


	public short readShort() throws IOException {
		return readShort(m_id);
	}

	public int readInt() throws IOException {
		return readInt(m_id);
	}

	public long readLong() throws IOException {
		return readLong(m_id);
	}

	public float readFloat() throws IOException {
		return readFloat(m_id);
	}

	public double readDouble() throws IOException {
		return readDouble(m_id);
	}

	public void writeShort(short value) throws IOException {
		writeShort(m_id, value);
	}

	public void writeInt(int value) throws IOException {
		writeInt(m_id, value);
	}

	public void writeLong(long value) throws IOException {
		writeLong(m_id, value);
	}

	public void writeFloat(float value) throws IOException {
		writeFloat(m_id, value);
	}

	public void writeDouble(double value) throws IOException {
		writeDouble(m_id, value);
	}
}

/*
 * Implements the serializer in pure Java over a DataInputStream and a DataOutputStream, with
 * little-endian byte order in both directions. Reads build values from single bytes, lowest first.
 * Writes reverse the bytes with flipEndian and then let DataOutputStream emit its usual big-endian
 * order, so the bytes on the stream also come out lowest first. Every public method of the base
 * class is overridden, so the native handle 0 given to the base constructor is not used by these
 * calls.
 */
package com.solmelin.hdrc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class hdrcSerializerJava extends hdrcSerializer {

	/**
	 * Neither stream is checked for null; a null one fails only when a method touches it.
	 */
	DataInputStream m_is;
	DataOutputStream m_os;

	protected static int readFully(DataInputStream inputStream, byte[] ret)
	throws IOException {
		// read may return fewer bytes than asked, so the loop repeats until the array is full; an
		// empty array returns 0 without reading.
		for(int done = 0; done < ret.length; ){
			int n = inputStream.read(ret, done, ret.length - done);
			// A negative count means the stream ended before the array was full.
			if(n < 0) throw new EOFException();
			done += n;
		}

		return ret.length;
	}

	/**
	 * Swaps the two bytes, e.g. 0x1234 becomes 0x3412.
	 */
	public static short flipEndian(short pValue) {
		short aA = (short)(((pValue & 0xFF))<<8);
		short aB = (short)(((pValue & 0xFF00)>>8));
		pValue = (short)(aA|aB);
		return pValue;
	}

	/**
	 * Reverses four bytes, e.g. 0x11223344 becomes 0x44332211; the masks after the right shifts
	 * strip sign extension when the top bit is set.
	 */
	public static int flipEndian(int pValue) {
		int aA = ((pValue&0xFF)<<(24));
		int aB = ((pValue & 0xFF00) << 8);
		int aC = ((pValue & 0xFF0000) >> 8) & 0xFF00;
		int aD = ((pValue & ~0xFFFFFF) >> 24) & 0xFF;
		pValue = aA|aB|aC|aD;
		return pValue;
	}

	public static long flipEndian(long pValue) {
		long aA = (pValue&0xFF)<<56;
		long aE = (pValue&(0xFF00))<<40;
		long aB = (pValue&(0xFF0000))<<24;
		long aC = (pValue&(0xFF000000L))<<8;
		long aD = (pValue&(0xFF00000000L))>>8;
		long aF = (pValue&(0xFF0000000000L))>>24;
		long aG = (pValue&(0xFF000000000000L))>>40;
		// The arithmetic shift copies the sign bit down, so the result is masked to one byte.
		long aH = ((pValue&(0xFF00000000000000L))>>56) & 0xFFL;

		pValue = aA|aB|aC|aD|aE|aF|aG|aH;
		return pValue;
	}

	/**
	 * The first byte is the low one: bytes 0x34 then 0x12 give 0x1234.
	 */
	protected static short readShort(DataInputStream inputStream)
	throws IOException {
		short l = (short)(0xFF & inputStream.readByte());
		short h = (short)(0xFF & inputStream.readByte());
		return (short)(h << 8 | l);		
	}

	protected static int readInt(DataInputStream inputStream) throws IOException {
		int b0 = 0xFF & (int)inputStream.readByte();
		int b1 = 0xFF & (int)inputStream.readByte();
		int b2 = 0xFF & (int)inputStream.readByte();
		int b3 = 0xFF & (int)inputStream.readByte();

		// Each byte was masked to 0..255 first, so OR-ing the shifted bytes brings in no sign
		// bits; bytes 44 33 22 11 read as 0x11223344.
		return b3 << 24 | b2 << 16 | b1 << 8 | b0;
	}

	protected static long readLong(DataInputStream inputStream) throws IOException {
		long b0 = 0xFF & (long)inputStream.readByte();
		long b1 = 0xFF & (long)inputStream.readByte();
		long b2 = 0xFF & (long)inputStream.readByte();
		long b3 = 0xFF & (long)inputStream.readByte();
		long b4 = 0xFF & (long)inputStream.readByte();
		long b5 = 0xFF & (long)inputStream.readByte();
		long b6 = 0xFF & (long)inputStream.readByte();
		long b7 = 0xFF & (long)inputStream.readByte();

		return (b7 << 56 |
				b6 << 48 |
				b5 << 40 |	
				b4 << 32 |
				b3 << 24 |
				b2 << 16 |
				b1 << 8  |
				b0);
	}

	protected static float readFloat(DataInputStream inputStream) throws IOException {
		int i = readInt(inputStream);

		return Float.intBitsToFloat(i);
	}

	protected static double readDouble(DataInputStream inputStream) throws IOException {
		long i = readLong(inputStream);

		return Double.longBitsToDouble(i);
	}

	//////////////////////////////////////
	// Now write the methods
	/////////////////////////////////////
	protected static void writeShort(DataOutputStream outputStream, short value)
	throws IOException {
		// writeShort emits the high byte first, so flipping beforehand puts the low byte on the
		// stream first, which is what readShort expects.
		value = flipEndian(value);
		outputStream.writeShort(value);
	}

	protected static void writeInt(DataOutputStream outputStream, int value)
	throws IOException {
		// For 0x11223344 the flip gives 0x44332211 and the stream receives 44 33 22 11.
		value = flipEndian(value);
		outputStream.writeInt(value);
	}

	protected static void writeLong(DataOutputStream outputStream, long value)
	throws IOException {
		value = flipEndian(value);
		outputStream.writeLong(value);
	}

	protected static void writeFloat(DataOutputStream outputStream, float value)
	throws IOException {
		int i = flipEndian(Float.floatToRawIntBits(value));
		outputStream.writeInt(i);
	}

	protected static void writeDouble(DataOutputStream outputStream, double value)
	throws IOException {
		long l = flipEndian(Double.doubleToRawLongBits(value));
		outputStream.writeLong(l);
	}

	public hdrcSerializerJava(DataInputStream is,
			DataOutputStream os) {
		// Handle 0 goes to the base class; every overridden method below works on the streams
		// instead.
		super(0);
		m_is = is;
		m_os = os;
	}

	/**
	 * Flush the underlying stream
	 */
	@Override
	public void flush() throws IOException {
		m_os.flush();
	}


	@Override
	public int readFully(byte[] b) throws IOException {
		return readFully(m_is, b);
	}

	@Override
	public int writeFully(byte[] b) throws IOException {
		// Returns b.length, since DataOutputStream.write either writes the whole array or throws.
		m_os.write(b);
		return b.length;
	}

	@Override
	public int write(byte[] buf, int off, int len) throws IOException {
		m_os.write(buf, off, len);
		return len;
	}


	@Override
	public short readShort() throws IOException {
		return readShort(m_is);
	}

	@Override
	public int readInt() throws IOException {
		return readInt(m_is);
	}

	@Override
	public long readLong() throws IOException {
		return readLong(m_is);
	}

	@Override
	public float readFloat() throws IOException {
		return readFloat(m_is);
	}

	@Override
	public double readDouble() throws IOException {
		return readDouble(m_is);
	}

	@Override
	public void writeShort(short value) throws IOException {
		writeShort(m_os, value);
	}

	@Override
	public void writeInt(int value) throws IOException {
		writeInt(m_os, value);
	}

	@Override
	public void writeLong(long value) throws IOException {
		writeLong(m_os, value);
	}

	@Override
	public void writeFloat(float value) throws IOException {
		writeFloat(m_os, value);
	}

	@Override
	public void writeDouble(double value) throws IOException {
		writeDouble(m_os, value);
	}
}

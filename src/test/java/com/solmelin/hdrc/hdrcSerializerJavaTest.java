/*
 * Checks that hdrcSerializerJava writes integers and floats little-endian and reads them back,
 * including values whose bytes have the top bit set and a NaN payload. It also checks that
 * readFully keeps reading through one-byte reads and throws EOFException when the stream ends
 * early. The constructor takes the input stream first and the output stream second, and each test
 * passes null for the side it does not use.
 */
package com.solmelin.hdrc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class hdrcSerializerJavaTest {

	@Test
	void writesLittleEndianAndReadsItBack() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		hdrcSerializerJava w = new hdrcSerializerJava(null, new DataOutputStream(bos));
		w.writeInt(0x12345678);
		w.writeShort((short) 0x8001);
		w.writeLong(0x0102030405060708L);
		w.writeFloat(-1.5f); // bits 0xBFC00000
		// Offset 2 and length 3 pick out bytes 9, 8, 7.
		assertEquals(3, w.write(new byte[] { 0, 0, 9, 8, 7, 0, 0, 0, 0, 0 }, 2, 3)); // the count written
		// Flushes any buffered bytes into bos before they are compared.
		w.flush();
		// Expected layout: 0x12345678 as 78 56 34 12, 0x8001 as 01 80, the long as 08 down to 01,
		// -1.5f (0xBFC00000) as 00 00 C0 BF, then 9 8 7.
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12, 0x01, (byte) 0x80,
				8, 7, 6, 5, 4, 3, 2, 1, 0, 0, (byte) 0xC0, (byte) 0xBF, 9, 8, 7 }, bos.toByteArray());

		// values whose bytes have the top bit set must not sign-extend into other bytes
		bos.reset();
		w.writeInt(0x80FF7F01);
		w.writeShort((short) 0xFF80);
		w.writeLong(0x800000FF00000080L);
		w.writeDouble(-0.1);
		w.writeFloat(Float.intBitsToFloat(0x7FC00123)); // NaN payload
		hdrcSerializerJava r = new hdrcSerializerJava(
				new DataInputStream(new ByteArrayInputStream(bos.toByteArray())), null);
		assertEquals(0x80FF7F01, r.readInt());
		assertEquals((short) 0xFF80, r.readShort());
		assertEquals(0x800000FF00000080L, r.readLong());
		assertEquals(-0.1, r.readDouble());
		// Raw bits are compared so the NaN payload itself must survive the round trip.
		assertEquals(0x7FC00123, Float.floatToRawIntBits(r.readFloat()));
	}

	@Test
	void readFullyLoopsOverShortReadsAndFailsAtEnd() throws IOException {
		// a stream that hands out one byte per read call
		InputStream trickle = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each call returns at most one byte, so readFully has to loop.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		hdrcSerializerJava r = new hdrcSerializerJava(new DataInputStream(trickle), null);
		byte[] four = new byte[4];
		assertEquals(4, r.readFully(four));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, four);
		// Only byte 5 is left and 2 are asked for.
		assertThrows(EOFException.class, () -> r.readFully(new byte[2]));
	}
}

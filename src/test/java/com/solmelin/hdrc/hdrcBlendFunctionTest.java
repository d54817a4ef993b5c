package com.solmelin.hdrc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class hdrcBlendFunctionTest {

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	static byte[] blend(hdrcIBlendedRCFunction f, int w, int h, byte[] s1, byte[] s2) {
		byte[] out = new byte[s1.length];
		f.blend(w, h, out, s1, s2);
		return out;
	}

	// bytes above 127 are negative in Java; every rule must treat them as 128..255
	static final byte[] S1 = b(200, 100, 0, 255, 3, 10);
	static final byte[] S2 = b(100, 100, 0, 1, 4, 250);

	@Test
	void additiveAverageAndMax() {
		assertArrayEquals(b(255, 200, 0, 255, 7, 255), blend(new hdrcBlendFunctionAdditive(), 2, 1, S1, S2));
		assertArrayEquals(b(150, 100, 0, 128, 3, 130), blend(new hdrcBlendFunctionAverage(), 2, 1, S1, S2));
		assertArrayEquals(b(200, 100, 0, 255, 4, 250), blend(new hdrcBlendFunctionMax(), 2, 1, S1, S2));
	}

	@Test
	void redBlueTakesFirstByteFromDriverAndThirdFromControlled() {
		byte[] controlled = b(1, 2, 3, 4, 5, 6, 7), driver = b(11, 12, 13, 14, 15, 16, 17);
		byte[] out = b(9, 9, 9, 9, 9, 9, 42);
		new hdrcBlendFunctionRedBlue().blend(2, 1, out, controlled, driver);
		assertArrayEquals(b(11, 0, 3, 14, 0, 6, 42), out); // trailing partial pixel untouched

		byte[] untouched = b(9, 9, 9);
		new hdrcBlendFunctionRedBlue().blend(1, 1, untouched, b(1, 2, 3), b(1, 2, 3, 4));
		assertArrayEquals(b(9, 9, 9), untouched); // size mismatch: nothing written
	}

	@Test
	void swipeSplitsByRowsOrByColumns() {
		int w = 4, h = 2, bpp = 3;
		byte[] controlled = new byte[w * h * bpp], driver = new byte[w * h * bpp];
		Arrays.fill(controlled, (byte) 1);
		Arrays.fill(driver, (byte) 2);
		hdrcBlendFunctionSwipe swipe = new hdrcBlendFunctionSwipe();

		// horizontal 50%: top row from controlled, bottom row from driver
		byte[] out = blend(swipe, w, h, controlled, driver);
		assertArrayEquals(rows(bpp, 1, 1, 1, 1, 2, 2, 2, 2), out);

		// vertical 25%: in each row the first pixel from controlled
		swipe.setDirection(true);
		swipe.setPercentage(25);
		out = blend(swipe, w, h, controlled, driver);
		assertArrayEquals(rows(bpp, 1, 2, 2, 2, 1, 2, 2, 2), out);
	}

	/** Expands one value per pixel into bpp bytes each. */
	static byte[] rows(int bpp, int... px) {
		byte[] r = new byte[px.length * bpp];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) px[i / bpp];
		return r;
	}
}

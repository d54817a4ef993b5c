/*
 * Calls JNICalls' native helpers directly: the clock, a bicubic scaler held by a handle, client
 * configuration, and 8-bit JPEG decoding. Each result is checked against a value the test can work
 * out itself.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.HDRCCLIENT_CONFIGURATION_INFO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class JNICallsTest {
	@Test
	void timesScalesAndDecodes() throws IOException {
		assertTrue(JNICalls.g_bNativeAvailable);
		// Within 1000 ms of the Java clock.
		assertEquals(System.currentTimeMillis(), JNICalls.getTimeLong(), 1000);

		long stretch = JNICalls.createStretch();
		// Two equal input rows {10, 200} are scaled to 4x4. out[4] starts row 1 and stays 10, and
		// out[6] lies between the two values. Column 2 must match in rows 0 and 3 (out[2] and
		// out[14]).
		byte[] in = { 10, (byte) 200, 10, (byte) 200 }, out = new byte[16];
		JNICalls.bicubicScale(stretch, in, out, 2, 2, 4, 4, 0, 0, 0);
		assertEquals(10, out[4]);
		assertTrue((out[6] & 0xFF) > 100);
		assertEquals(out[2], out[14]);
		JNICalls.destroyStretch(stretch);
		out[4] = 0;
		// The same call after destroyStretch; out[4] must stay as the test set it.
		JNICalls.bicubicScale(stretch, in, out, 2, 2, 4, 4, 0, 0, 0);
		assertEquals(0, out[4]); // that handle is gone

		HDRCCLIENT_CONFIGURATION_INFO info = new HDRCCLIENT_CONFIGURATION_INFO();
		assertEquals(0, JNICalls.configureClient(info));
		info.StreamPluginLocal = "/no/such/plugin.so";
		// A local stream plugin path that does not exist makes configuration return a negative
		// code.
		assertTrue(JNICalls.configureClient(info) < 0);

		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				img.getRaster().setSample(x, y, 0, 100);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		byte[] grey = new byte[64];
		JNICalls.decompressJPEG8(jpeg.toByteArray(), jpeg.size(), grey, 8);
		// grey[27] is pixel (3,3) of the 8x8 image; the tolerance of 2 allows for JPEG loss.
		assertEquals(100, grey[27] & 0xFF, 2);
	}
}

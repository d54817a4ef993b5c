/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrcext.JNICalls.
 */
package hdrcext;

import com.solmelin.hdrcsrv.HDRCCLIENT_CONFIGURATION_INFO;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Instant;

import javax.imageio.ImageIO;

public class JNICallsStub {
	/** How often initDataMarshalling ran: every class that loads the library calls it. */
	public static int marshallingInits;
	/** The client configuration last given to configureClient. */
	public static String streamPluginLocal, streamPluginRemote;

	private static class Stretch {
	}

	public static synchronized void initDataMarshalling(Class<?> c) {
		marshallingInits++;
	}

	/** Seconds since 1970, as System.currentTimeMillis counts (hdrcRenderControl mixes the two). */
	public static double getHPTime(Class<?> c) {
		Instant now = Instant.now();
		return now.getEpochSecond() + now.getNano() / 1e9;
	}

	public static long createStretch(Class<?> c) {
		return Handles.put(new Stretch());
	}

	public static void destroyStretch(Class<?> c, long stretch) {
		if (Handles.get(stretch, Stretch.class) != null)
			Handles.remove(stretch);
	}

	/**
	 * Scales the input image (bytes per pixel = in.length / (inWidth*inHeight)) into the output,
	 * bicubically: output pixel (x,y) shows input point (cx + (x - outWidth/2)/zoom, cy + ...).
	 * A zoom of 0 or less fits the whole input to the output, about its centre.
	 */
	public static void bicubicScale(Class<?> c, long stretch, byte[] in, byte[] out, int inWidth, int inHeight,
			int outWidth, int outHeight, float zoom, int cx, int cy) {
		if (Handles.get(stretch, Stretch.class) == null || inWidth <= 0 || inHeight <= 0)
			return;
		int bpp = in.length / (inWidth * inHeight);
		double zx = zoom > 0 ? zoom : (double) outWidth / inWidth, zy = zoom > 0 ? zoom : (double) outHeight / inHeight;
		double ox = zoom > 0 ? cx : inWidth / 2.0, oy = zoom > 0 ? cy : inHeight / 2.0;
		for (int y = 0; y < outHeight; y++)
			for (int x = 0; x < outWidth; x++) {
				double sx = ox + (x - outWidth / 2.0) / zx, sy = oy + (y - outHeight / 2.0) / zy;
				int ix = (int) Math.floor(sx), iy = (int) Math.floor(sy);
				for (int b = 0; b < bpp; b++) {
					double v = 0;
					for (int j = -1; j <= 2; j++)
						for (int i = -1; i <= 2; i++) {
							int px = Math.max(0, Math.min(inWidth - 1, ix + i)), py = Math.max(0, Math.min(inHeight - 1, iy + j));
							v += (in[(py * inWidth + px) * bpp + b] & 0xFF) * cubic(sx - ix - i) * cubic(sy - iy - j);
						}
					int k = (y * outWidth + x) * bpp + b;
					if (k < out.length)
						out[k] = (byte) Math.max(0, Math.min(255, Math.round(v)));
				}
			}
	}

	/** Catmull-Rom weight. */
	private static double cubic(double d) {
		d = Math.abs(d);
		return d < 1 ? 1.5 * d * d * d - 2.5 * d * d + 1 : d < 2 ? -0.5 * d * d * d + 2.5 * d * d - 4 * d + 2 : 0;
	}

	/** Keeps the plug-in paths; E_INVALIDARG (0x80070057) if the local plug-in file does not exist. */
	public static synchronized int configureClient(Class<?> c, HDRCCLIENT_CONFIGURATION_INFO info) {
		if (info == null || (info.StreamPluginLocal != null && !new File(info.StreamPluginLocal).isFile()))
			return Engine.E_INVALIDARG;
		streamPluginLocal = info.StreamPluginLocal;
		streamPluginRemote = info.StreamPluginRemote;
		return 0;
	}

	/**
	 * Decodes the first inSize bytes (a JPEG) into out, rows outWidth pixels apart: one byte a pixel
	 * for a grey image, else three (B, G, R, as the frames of a render queue).
	 */
	public static void decompressJPEG8(Class<?> c, byte[] in, int inSize, byte[] out, int outWidth) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(in, 0, Math.min(inSize, in.length)));
		if (img == null)
			throw new IOException("not a JPEG image");
		int type = img.getRaster().getNumBands() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
		BufferedImage conv = img;
		if (img.getType() != type) {
			conv = new BufferedImage(img.getWidth(), img.getHeight(), type);
			conv.getGraphics().drawImage(img, 0, 0, null);
		}
		byte[] px = ((DataBufferByte) conv.getRaster().getDataBuffer()).getData();
		int bpp = type == BufferedImage.TYPE_BYTE_GRAY ? 1 : 3, w = Math.min(outWidth, img.getWidth());
		for (int y = 0; y < img.getHeight() && (y * outWidth + w) * bpp <= out.length; y++)
			System.arraycopy(px, y * img.getWidth() * bpp, out, y * outWidth * bpp, w * bpp);
	}
}

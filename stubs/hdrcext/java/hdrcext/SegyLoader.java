/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads a SEG-Y file (big-endian; 3200-byte text header, 400-byte binary header, the extended
 * text headers of revision 1, then traces of a 240-byte header and the samples) into a Volume:
 * x the trace within its inline, y the sample (time or depth), z the inline. Traces per inline
 * come from the binary header's traces per ensemble, else from where the trace headers' inline
 * number (bytes 189-192) first changes, else all traces form one inline. Samples in IBM or IEEE
 * float, or 32-, 16- or 8-bit integers; they are kept as they are when all are integers of 16
 * bits, else scaled so the largest magnitude is 32767. Spacing 1.
 */
public class SegyLoader {
	public static Volume load(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException(path);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			in.skipNBytes(3200);
			byte[] binary = new byte[400];
			in.readFully(binary);
			ByteBuffer h = ByteBuffer.wrap(binary);
			int perEnsemble = h.getShort(12) & 0xFFFF, ns = h.getShort(20) & 0xFFFF, format = h.getShort(24);
			int extended = (h.get(300) & 0xFF) >= 1 ? Math.max(0, (int) h.getShort(304)) : 0;
			int size = format == 3 ? 2 : format == 8 ? 1 : format == 1 || format == 2 || format == 5 ? 4 : 0;
			if (ns == 0 || size == 0)
				throw new IOException(path + ": " + ns + " samples of format " + format + " are not read");
			in.skipNBytes(3200L * extended);
			long traces = (file.length() - 3600 - 3200L * extended) / (240 + (long) ns * size);
			if (traces < 1 || traces * ns > Integer.MAX_VALUE)
				throw new IOException(path + ": holds " + traces + " traces of " + ns + " samples");
			int nt = (int) traces;
			float[] samples = new float[nt * ns];
			int[] inline = new int[nt];
			byte[] header = new byte[240];
			boolean integral = true;
			float max = 0;
			for (int t = 0; t < nt; t++) {
				ServerJob.step(t, nt);
				in.readFully(header);
				inline[t] = ByteBuffer.wrap(header).getInt(188);
				for (int s = 0; s < ns; s++) {
					float v = sample(in, format);
					samples[t * ns + s] = v;
					integral &= v == Math.rint(v);
					max = Math.max(max, Math.abs(v));
				}
			}
			int nx = perEnsemble > 0 && perEnsemble <= nt ? perEnsemble : nt;
			for (int t = 1; perEnsemble == 0 && t < nt; t++)
				if (inline[t] != inline[0]) {
					nx = t;
					break;
				}
			Volume v = new Volume(nx, ns, (nt + nx - 1) / nx, 16, true);
			float scale = integral && max <= 32767 || max == 0 ? 1 : 32767 / max;
			for (int t = 0; t < nt; t++)
				for (int s = 0; s < ns; s++)
					v.set(t % nx, s, t / nx, Math.round(samples[t * ns + s] * scale));
			return v;
		}
	}

	private static float sample(DataInputStream in, int format) throws IOException {
		switch (format) {
		case 1: // IBM float: sign, base-16 exponent biased by 64, 24-bit fraction
			int b = in.readInt();
			float f = (b & 0x00FFFFFF) / (float) (1 << 24) * (float) Math.pow(16, ((b >>> 24) & 0x7F) - 64);
			return b < 0 ? -f : f;
		case 2:
			return in.readInt();
		case 3:
			return in.readShort();
		case 5:
			return in.readFloat();
		default:
			return in.readByte();
		}
	}
}

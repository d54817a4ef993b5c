/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import com.solmelin.hdrcsrv.VECTOR3D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One DICOM file held by the server, and the series built from such files. Reads uncompressed
 * little-endian files only (implicit or explicit VR; with or without the Part-10 preamble and
 * "DICM"): the top-level elements, sequences skipped, and one frame of 8- or 16-bit grey pixels.
 */
public class Dicom {
	public static final int ROWS = 0x00280010, COLUMNS = 0x00280011, BITS_ALLOCATED = 0x00280100,
			BITS_STORED = 0x00280101, PIXEL_REPRESENTATION = 0x00280103, SAMPLES = 0x00280002,
			POSITION = 0x00200032, ORIENTATION = 0x00200037, PIXEL_SPACING = 0x00280030,
			SLICE_THICKNESS = 0x00180050, SLICE_SPACING = 0x00180088, INSTANCE = 0x00200013,
			SERIES = 0x0020000E, TRANSFER_SYNTAX = 0x00020010, PIXEL_DATA = 0x7FE00010;
	private static final String IMPLICIT_LE = "1.2.840.10008.1.2", EXPLICIT_LE = "1.2.840.10008.1.2.1";
	/** Explicit VRs whose length takes 4 bytes after 2 reserved ones. */
	private static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";
	/** The elements of group 0028 that are US (for files in implicit VR). */
	private static final String US_0028 = "0002 0006 0010 0011 0100 0101 0102 0103";

	private record Element(String vr, int offset, int length) {
	}

	public final String path;
	private final byte[] m_data;
	private final Map<Integer, Element> m_elements = new HashMap<Integer, Element>();

	private Dicom(String path, byte[] data) {
		this.path = path;
		m_data = data;
	}

	/** The file as DICOM; null when it is none (or not uncompressed little endian). */
	public static Dicom read(File file) throws IOException {
		byte[] head = new byte[132];
		int n;
		try (InputStream in = new FileInputStream(file)) {
			n = in.readNBytes(head, 0, head.length);
		}
		boolean part10 = n == 132 && new String(head, 128, 4, StandardCharsets.US_ASCII).equals("DICM");
		// without the preamble: a data set that starts in group 0002 or 0008
		if (!part10 && (n < 8 || (head[0] != 2 && head[0] != 8) || head[1] != 0 || head[3] != 0))
			return null;
		Dicom d = new Dicom(file.getPath(), Files.readAllBytes(file.toPath()));
		try {
			return d.parse(part10 ? 132 : 0, part10 || (upper(head[4]) && upper(head[5]))) ? d : null;
		} catch (RuntimeException e) {
			return null; // malformed
		}
	}

	private static boolean upper(byte b) {
		return b >= 'A' && b <= 'Z';
	}

	/** Records the top-level elements; false for a transfer syntax other than uncompressed LE. */
	private boolean parse(int start, boolean explicit) {
		ByteBuffer b = ByteBuffer.wrap(m_data).order(ByteOrder.LITTLE_ENDIAN);
		b.position(start);
		boolean meta = start > 0;
		while (b.remaining() >= 8) {
			int group = b.getShort(b.position()) & 0xFFFF;
			if (meta && group != 2) {
				meta = false;
				String ts = string(TRANSFER_SYNTAX, 0);
				if (ts == null || !(ts.equals(IMPLICIT_LE) || ts.equals(EXPLICIT_LE)))
					return false;
				explicit = ts.equals(EXPLICIT_LE);
			}
			int tag = group << 16 | (b.getShort(b.position() + 2) & 0xFFFF);
			b.position(b.position() + 4);
			String vr = explicit ? vr(b) : implicitVR(tag);
			long len = length(b, explicit, vr);
			if (len == 0xFFFFFFFFL) {
				if (tag == PIXEL_DATA)
					return false; // encapsulated, so compressed
				skipUndefined(b, explicit);
				continue;
			}
			if (len > b.remaining())
				return false;
			m_elements.put(tag, new Element(vr, b.position(), (int) len));
			b.position(b.position() + (int) len);
		}
		return !meta;
	}

	private static String vr(ByteBuffer b) {
		byte[] v = new byte[2];
		b.get(v);
		return new String(v, StandardCharsets.US_ASCII);
	}

	private static long length(ByteBuffer b, boolean explicit, String vr) {
		if (!explicit)
			return b.getInt() & 0xFFFFFFFFL;
		if (LONG_VRS.contains(vr)) {
			b.getShort();
			return b.getInt() & 0xFFFFFFFFL;
		}
		return b.getShort() & 0xFFFF;
	}

	/** The binary VRs among the tags this reader needs; text (or unknown) for the others. */
	private static String implicitVR(int tag) {
		return tag == PIXEL_DATA ? "OW" : tag >>> 16 == 0x0028 && US_0028.contains(String.format("%04X", tag & 0xFFFF)) ? "US" : "UN";
	}

	/** Skips a sequence (or item) of undefined length, nested ones included. */
	private static void skipUndefined(ByteBuffer b, boolean explicit) {
		for (int depth = 1; depth > 0;) {
			int group = b.getShort() & 0xFFFF, element = b.getShort() & 0xFFFF;
			long len;
			if (group == 0xFFFE) {
				len = b.getInt() & 0xFFFFFFFFL;
				if (element == 0xE00D || element == 0xE0DD) {
					depth--;
					continue;
				}
			} else
				len = length(b, explicit, explicit ? vr(b) : "UN");
			if (len == 0xFFFFFFFFL)
				depth++;
			else
				b.position(b.position() + (int) len);
		}
	}

	public boolean has(int tag) {
		return m_elements.containsKey(tag);
	}

	private static int binarySize(String vr) {
		switch (vr) {
		case "US": case "SS": return 2;
		case "UL": case "SL": case "FL": return 4;
		case "FD": return 8;
		default: return 0;
		}
	}

	/** Value i of a tag (binary, or text split at backslashes) as a number; NaN when absent. */
	public double number(int tag, int i) {
		Element e = m_elements.get(tag);
		if (e == null || i < 0)
			return Double.NaN;
		int size = binarySize(e.vr);
		if (size == 0) {
			String s = string(tag, i);
			try {
				return s == null ? Double.NaN : Double.parseDouble(s);
			} catch (NumberFormatException x) {
				return Double.NaN;
			}
		}
		if ((i + 1) * size > e.length)
			return Double.NaN;
		ByteBuffer b = ByteBuffer.wrap(m_data, e.offset + i * size, size).order(ByteOrder.LITTLE_ENDIAN);
		switch (e.vr) {
		case "US": return b.getShort() & 0xFFFF;
		case "SS": return b.getShort();
		case "UL": return b.getInt() & 0xFFFFFFFFL;
		case "SL": return b.getInt();
		case "FL": return b.getFloat();
		default: return b.getDouble();
		}
	}

	/** Value i of a tag as text (binary values written out); null when absent. */
	public String string(int tag, int i) {
		Element e = m_elements.get(tag);
		if (e == null || i < 0)
			return null;
		if (binarySize(e.vr) > 0) {
			double v = number(tag, i);
			return Double.isNaN(v) ? null : v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
		}
		String[] parts = new String(m_data, e.offset, e.length, StandardCharsets.ISO_8859_1).split("\\\\", -1);
		return i < parts.length ? parts[i].replace('\0', ' ').trim() : null;
	}

	private double number(int tag, int i, double otherwise) {
		double v = number(tag, i);
		return Double.isNaN(v) ? otherwise : v;
	}

	private boolean image() {
		return has(PIXEL_DATA) && number(ROWS, 0) > 0 && number(COLUMNS, 0) > 0;
	}

	/** The DICOM files under a directory (and its subdirectories), by path; others left out. */
	public static List<Dicom> scan(String dir) throws IOException {
		if (dir == null || !new File(dir).isDirectory())
			throw new FileNotFoundException(dir);
		List<Path> files;
		try (var s = Files.walk(new File(dir).toPath())) {
			files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		List<Dicom> out = new ArrayList<Dicom>();
		for (int i = 0; i < files.size(); i++) {
			ServerJob.step(i, files.size());
			Dicom d = tryRead(files.get(i).toString());
			if (d != null)
				out.add(d);
		}
		return out;
	}

	/** One entry per path: the file as DICOM, or null where it is none or cannot be read. */
	public static List<Dicom> list(String[] paths) throws IOException {
		List<Dicom> out = new ArrayList<Dicom>();
		for (int i = 0; i < paths.length; i++) {
			ServerJob.step(i, paths.length);
			out.add(tryRead(paths[i]));
		}
		return out;
	}

	private static Dicom tryRead(String path) {
		try {
			return path == null ? null : read(new File(path));
		} catch (IOException e) {
			Server.log("DICOM " + path + ": " + e);
			return null;
		}
	}

	/** A directory as one volume: the series (Series Instance UID) with the most images in it. */
	public static Volume loadDirectory(String dir) throws IOException {
		Map<String, List<Dicom>> series = scan(dir).stream().filter(Dicom::image)
				.collect(Collectors.groupingBy(d -> String.valueOf(d.string(SERIES, 0))));
		List<Dicom> largest = series.values().stream().max(Comparator.comparingInt(List::size)).orElse(null);
		if (largest == null)
			throw new IOException("no DICOM images in " + dir);
		return series(largest);
	}

	/**
	 * The images among the files as one volume: ordered by position along the slice normal (else
	 * by instance number), spacing from Pixel Spacing and the distance between the first and the
	 * last slice (else Spacing Between Slices, else Slice Thickness), the orientation's columns the
	 * row, column and normal directions. Stored values, without rescale.
	 */
	public static Volume series(List<Dicom> files) throws IOException {
		List<Dicom> slices = files.stream().filter(Dicom::image).collect(Collectors.toList());
		if (slices.isEmpty())
			throw new IOException("no DICOM images");
		Dicom first = slices.get(0);
		int rows = (int) first.number(ROWS, 0), cols = (int) first.number(COLUMNS, 0);
		int bits = (int) first.number(BITS_ALLOCATED, 0, 16), stored = (int) first.number(BITS_STORED, 0, bits);
		boolean signed = first.number(PIXEL_REPRESENTATION, 0, 0) == 1;
		if (bits != 8 && bits != 16 || first.number(SAMPLES, 0, 1) != 1 || stored < 1 || stored > bits)
			throw new IOException(first.path + ": only grey 8- or 16-bit pixels are read");
		double[] o = new double[6];
		for (int k = 0; k < 6; k++)
			o[k] = first.number(ORIENTATION, k, k == 0 || k == 4 ? 1 : 0);
		VECTOR3D row = new VECTOR3D(o[0], o[1], o[2]), col = new VECTOR3D(o[3], o[4], o[5]);
		VECTOR3D normal = row.cross(col);
		boolean positioned = slices.stream().allMatch(d -> d.has(POSITION));
		if (positioned)
			slices.sort(Comparator.comparingDouble(d -> d.along(normal)));
		else if (slices.stream().allMatch(d -> d.has(INSTANCE)))
			slices.sort(Comparator.comparingDouble(d -> d.number(INSTANCE, 0)));
		int n = slices.size();
		Volume v = new Volume(cols, rows, n, bits, signed);
		v.spacing[0] = first.number(PIXEL_SPACING, 1, 1);
		v.spacing[1] = first.number(PIXEL_SPACING, 0, 1);
		double dz = positioned && n > 1 ? (slices.get(n - 1).along(normal) - slices.get(0).along(normal)) / (n - 1) : 0;
		v.spacing[2] = dz > 0 ? dz : first.number(SLICE_SPACING, 0, first.number(SLICE_THICKNESS, 0, 1));
		v.orientation.setIdentity();
		v.orientation.setXVector(row);
		v.orientation.setYVector(col);
		v.orientation.setZVector(normal);
		for (int z = 0; z < n; z++) {
			ServerJob.step(z, n);
			Dicom d = slices.get(z);
			Element e = d.m_elements.get(PIXEL_DATA);
			if (d.number(ROWS, 0) != rows || d.number(COLUMNS, 0) != cols || d.number(BITS_ALLOCATED, 0, 16) != bits
					|| e.length < rows * cols * bits / 8)
				throw new IOException(d.path + ": another image size than " + first.path);
			ByteBuffer b = ByteBuffer.wrap(d.m_data, e.offset, e.length).order(ByteOrder.LITTLE_ENDIAN);
			for (int y = 0; y < rows; y++)
				for (int x = 0; x < cols; x++) {
					int raw = (bits == 8 ? b.get() & 0xFF : b.getShort() & 0xFFFF) & ((1 << stored) - 1);
					v.set(x, y, z, signed && (raw >> (stored - 1)) != 0 ? raw - (1 << stored) : raw);
				}
		}
		return v;
	}

	/** Image Position (Patient) along a direction. */
	private double along(VECTOR3D dir) {
		return new VECTOR3D(number(POSITION, 0, 0), number(POSITION, 1, 0), number(POSITION, 2, 0)).dot(dir);
	}
}

/*
 * Builds a small DICOM series by hand and checks the server context's DICOM loaders against it.
 * slice writes each file element by element through text and element. series writes three slices
 * out of z order plus a text file, so the loaders have to order slices by position and skip what
 * is not DICOM. Covered are direct directory loading, custom datasets, scanning then loading a
 * series, file lists, their start/finish job forms, and reading and writing tags per file.
 * assertSeries holds the size and spacing that every load must give.
 */
package hdrcext;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcILiteDICOMFile;
import com.solmelin.hdrc.hdrcServerContext;
import com.solmelin.hdrcsrv.DICOM_TAG;
import com.solmelin.hdrcsrv.DICOM_TAG_DATA;
import com.solmelin.hdrcsrv.DICOM_TAG_REQUEST;
import com.solmelin.hdrcsrv.VOLUME_DATA_PARAMS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomTest {
	/** Writes a Part-10 file in explicit VR little endian: a 4x3 12-bit slice at height z, voxels = value. */
	static Path slice(Path dir, String name, double z, int value) throws IOException {
		// 1024 bytes holds every element written. The first 128 bytes stay zero as the preamble
		// before the "DICM" marker.
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		b.position(128);
		b.put("DICM".getBytes());
		text(b, 0x00020010, "UI", "1.2.840.10008.1.2.1");
		text(b, 0x00100010, "PN", "Doe^Jane");
		text(b, 0x00180050, "DS", "3");
		// Only the z component of the position changes between slices.
		text(b, 0x00200032, "DS", "-1\\2\\" + z);
		text(b, 0x00200037, "DS", "1\\0\\0\\0\\1\\0");
		// Tag and value pairs, each written as a 2-byte little-endian value. The 3 and 4 give the
		// 4x3 size and the 16 and 12 the allocated and stored bits named in the Javadoc.
		int[][] us = { { 0x00280010, 3 }, { 0x00280011, 4 }, { 0x00280100, 16 }, { 0x00280101, 12 }, { 0x00280103, 0 } };
		for (int[] e : us)
			element(b, e[0], "US", ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) e[1]).array());
		text(b, 0x00280030, "DS", "0.5\\0.75");
		// 24 bytes hold 12 pixels (4 × 3) of 2 bytes each.
		ByteBuffer px = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		while (px.hasRemaining())
			px.putShort((short) (0xF000 | value)); // bits above the 12 stored are ignored
		element(b, 0x7FE00010, "OW", px.array());
		// Only the bytes written so far are kept, so the file does not end in 1024-byte padding.
		return Files.write(dir.resolve(name), Arrays.copyOf(b.array(), b.position()));
	}

	static void text(ByteBuffer b, int tag, String vr, String s) {
		// Values must have even length. UIDs are padded with a NUL and other text with a space, so
		// "3" becomes "3 " and the 19-character UID grows to 20.
		element(b, tag, vr, (s.length() % 2 == 0 ? s : s + (vr.equals("UI") ? "\0" : " ")).getBytes());
	}

	static void element(ByteBuffer b, int tag, String vr, byte[] v) {
		// The tag is written as group then element, each 2 bytes: 0x00280010 becomes 0x0028 then
		// 0x0010.
		b.putShort((short) (tag >>> 16)).putShort((short) tag).put(vr.getBytes());
		// OW takes the long form, with 2 reserved zero bytes and a 4-byte length; the other VRs
		// used here take a 2-byte length.
		if (vr.equals("OW"))
			b.putShort((short) 0).putInt(v.length);
		else
			b.putShort((short) v.length);
		b.put(v);
	}

	/** Three slices 2.5 apart, written out of order, and a text file. */
	static Path series(Path dir) throws IOException {
		// Positions 5, 0 and 2.5 are written in that order, with voxel values 30, 10 and 20.
		slice(dir, "a.dcm", 5, 30);
		slice(dir, "b.dcm", 0, 10);
		slice(dir, "c.dcm", 2.5, 20);
		Files.writeString(dir.resolve("notes.txt"), "not DICOM");
		return dir;
	}

	static void assertSeries(VOLUME_DATA_PARAMS p) {
		// Compared as lists, so one assertion covers all three axes.
		assertEquals(Arrays.asList(4, 3, 3), Arrays.asList(p.Dimension.x, p.Dimension.y, p.Dimension.z));
		// columns 0.75 apart, rows 0.5, slices 2.5 (by position, so ordered; not the thickness 3)
		assertEquals(Arrays.asList(0.75, 0.5, 2.5), Arrays.asList(p.Spacing.x, p.Spacing.y, p.Spacing.z));
	}

	@Test
	void loadsADicomDirectory(@TempDir Path dir) throws IOException {
		String d = series(dir).toString();
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		assertSeries(sc.loadDicomDirectory(d).getVolumeDataParams());
		// 4096 bins cover every 12-bit value.
		int[] h = new int[4096];
		sc.loadCustomDataset(1, d).getHistogram(h);
		// The slice at z 2.5 holds 12 voxels of 20: 0xF014 counts as 20 once the bits above the 12
		// stored ones are dropped.
		assertEquals(12, h[20]);

		hdrcILiteDICOMFile[] files = sc.scanDICOMDirectory(d);
		// The text file is not counted as a DICOM file.
		assertEquals(3, files.length);
		assertSeries(sc.loadSeriesFromDICOMList(files, "s1").getVolumeDataParams());
		String[] list = { dir.resolve("b.dcm").toString(), dir.resolve("notes.txt").toString(), dir.resolve("none.dcm").toString() };
		files = sc.loadDICOMFromFileList(list);
		// Of the three paths, only the real DICOM file comes back; the text file and the missing
		// file are dropped.
		assertEquals(1, files.length);
		assertEquals(list[0], files[0].getPath());
		// A directory that does not exist gives null, not an empty result.
		assertNull(sc.scanDICOMDirectory(dir.resolve("none").toString()));
		assertNull(sc.loadDicomDirectory(dir.resolve("none").toString()));
		sc.disconnect();
	}

	@Test
	void loadsDicomAsJobs(@TempDir Path dir) throws Exception {
		String d = series(dir).toString();
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		long job = sc.startJobLoadDicomDirectory(d);
		// Waits for the job to finish through ServerJobsTest.await; m_err 0 means it succeeded.
		assertEquals(0, ServerJobsTest.await(sc, job).m_err);
		assertSeries(sc.finishJobLoadDicomDirectory(job).getVolumeDataParams());

		hdrcILiteDICOMFile[] files = sc.finishJobScanDICOMDirectory(sc.startJobScanDICOMDirectory(d));
		assertEquals(3, files.length);
		assertSeries(sc.finishJobLoadSeriesFromDICOMList(sc.startJobLoadSeriesFromDICOMList(files, "s1")).getVolumeDataParams());
		String[] list = { dir.resolve("none.dcm").toString(), files[2].getPath() };
		// This form is given the list and returns an array aligned with it, with null where a file
		// could not be read.
		files = sc.finishJobLoadDICOMFromFileList(sc.startJobLoadDICOMFromFileList(list), list);
		assertNull(files[0]);
		assertEquals(list[1], files[1].getPath());
		assertNull(sc.finishJobScanDICOMDirectory(sc.startJobScanDICOMDirectory(dir.resolve("none").toString())));
		sc.disconnect();
	}

	@Test
	void readsTags(@TempDir Path dir) throws IOException {
		hdrcServerContext sc = new hdrcServerContext("localhost", 4000);
		hdrcILiteDICOMFile[] files = sc.scanDICOMDirectory(series(dir).toString());
		// Four requests: a US value, element 2 (z) of the image position as a double, the patient
		// name, and tag (0008,0060), which slice never writes.
		DICOM_TAG_REQUEST[] q = { new DICOM_TAG_REQUEST(new DICOM_TAG(0x0028, 0x0011), 0, DICOM_TAG_DATA.DCTD_USHORT),
				new DICOM_TAG_REQUEST(new DICOM_TAG(0x0020, 0x0032), 2, DICOM_TAG_DATA.DCTD_FLOAT64),
				new DICOM_TAG_REQUEST(new DICOM_TAG(0x0010, 0x0010), 0, DICOM_TAG_DATA.DCTD_STRING),
				new DICOM_TAG_REQUEST(new DICOM_TAG(0x0008, 0x0060), 0, DICOM_TAG_DATA.DCTD_STRING) };
		DICOM_TAG_DATA[][] out = new DICOM_TAG_DATA[2][];
		// out gets a row for the file called on first, then a row for each file in the array.
		assertEquals(0, files[0].getTags(new hdrcILiteDICOMFile[] { files[1] }, q, out));
		assertEquals(4, out[0][0].m_intData);
		assertEquals(5.0, out[0][1].m_floatData); // a.dcm, then b.dcm
		assertEquals(0.0, out[1][1].m_floatData);
		assertEquals("Doe^Jane", out[1][2].m_stringData);
		// The unwritten tag is reported as DCTD_INVALID, not as an error for the whole call.
		assertEquals(DICOM_TAG_DATA.DCTD_INVALID, out[0][3].m_type);
		// With no further files and null data, one row comes back for files[0]; the absent tag
		// gets a negative code.
		int[][] set = files[0].setTags(new hdrcILiteDICOMFile[0], q, null);
		assertEquals(1, set[0][0]);
		assertTrue(set[0][3] < 0);
		// Releasing files[0] together with files[1] leaves nothing to release for files[1], so its
		// own release fails, while files[2] is still held.
		assertEquals(0, files[0].releaseSessionAllResources(new hdrcILiteDICOMFile[] { files[1] }));
		assertNotEquals(0, files[1].releaseSessionResources());
		assertEquals(0, files[2].releaseSessionResources());
		sc.disconnect();
	}
}

/*
 * Checks RENDER_PARAMS through its XML and binary forms, its Mask-driven merge, and its comparison
 * and cloning. sample() fills the fields with distinct values. bin() writes a params object
 * through hdrcSerializerJava into a byte array, so two objects can be compared as a whole by their
 * bytes rather than field by field. The XML tests load either from a temp file or from an
 * in-memory string via loadXml. One of them omits the Version element so that every legacy
 * conversion runs.
 */
package com.solmelin.hdrcsrv;

import static org.junit.jupiter.api.Assertions.*;

import com.solmelin.hdrc.hdrcSerializerJava;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RENDER_PARAMSTest {

	/** Every field the XML form carries, with distinct values (negative ints, high alpha bytes). */
	static RENDER_PARAMS sample() {
		RENDER_PARAMS p = new RENDER_PARAMS();
		p.Mask = 0x1FFFFFF;
		p.Flags = 0x25;
		p.FlagsMask = 0x2F;
		p.RenderType = 128;
		p.Transform.assign(1.5, -2.25, 3.125, 0.5, 4, 5, 6, 0.25, 7, 8, 9, 0.125, -10.5, 11.75, 12.5, 1);
		p.Zoom = 1.75f;
		p.ColorModel = 2;
		p.Quality = 3;
		p.LightModel = 4;
		p.DesiredFPS = 15;
		p.RenderRangeMin = -100;
		p.RenderRangeMax = 3000;
		// Range 1 gets two points and range 7 gets one, so three points are written in all; the
		// binary test's expected length depends on this count.
		RENDER_RANGE_PARAMS r = p.RenderRanges[1];
		r.Type = 2;
		r.iPnt = 2;
		// Colours with the top bit set are negative as Java ints, and 0xFFFFFFFF on the next line
		// is -1, so sign handling gets exercised.
		setPoint(r.aPnt[0], 100, 200, 300, 0x80FF2010, 0x01020304, 5, 6);
		setPoint(r.aPnt[1], 900, 4095, 17, 0x00123456, 0xFFFFFFFF, 0, 1);
		p.RenderRanges[7].Type = 1;
		p.RenderRanges[7].Status = 1;
		p.RenderRanges[7].iPnt = 1;
		setPoint(p.RenderRanges[7].aPnt[0], 7, 8, 9, 10, 11, 12, 13);
		p.ViewAngle = 30.5f;
		p.SlabThickness = 2.5f;
		p.GradInsenSlab = 7;
		p.CropBox.xr.Min = -5;
		p.CropBox.xr.Max = 60;
		p.CropBox.yr.Min = 1;
		p.CropBox.yr.Max = 62;
		p.CropBox.zr.Min = 2;
		p.CropBox.zr.Max = 63;
		p.BackColor = 0xC0102030;
		p.Brightness = 80;
		p.Shininess = 20;
		p.Reflection = 30;
		p.RaycastingPrecision = 2;
		p.RenderSamples = 9;
		p.CutPlanesMode = 1;
		setPlane(p.CutPlanes[0], 1, 1, 0.5f, -0.5f, 0.25f, -10f);
		setPlane(p.CutPlanes[15], 2, 3, 0f, 1f, 0f, 4.5f);
		p.RenderImageSize.cx = 640;
		p.RenderImageSize.cy = 480;
		p.NumRenderingThreads = 4;
		p.StereoMode = 1;
		p.StereoSeparation = 0.125;
		p.LightParams.attachment = 1;
		p.LightParams.dir = new VECTOR3D(0.1, -0.2, 0.97);
		return p;
	}

	static void setPoint(COLORED_POINT c, int x, int y, int y2, int col, int col2, int l1, int l2) {
		c.x = x;
		c.y = y;
		c.y2 = y2;
		c.c = col;
		c.c2 = col2;
		c.lighting1 = l1;
		c.lighting2 = l2;
	}

	static void setPlane(CUT_PLANE_PARAMS cp, int type, int status, float a, float b, float c, float d) {
		cp.Type = type;
		cp.Status = status;
		cp.Plane.a = a;
		cp.Plane.b = b;
		cp.Plane.c = c;
		cp.Plane.d = d;
	}

	static byte[] bin(RENDER_PARAMS p) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The serializer takes an input and an output stream; writing passes null for the input,
		// and reading passes null for the output.
		p.write(new hdrcSerializerJava(null, new DataOutputStream(bos)));
		return bos.toByteArray();
	}

	static boolean loadXml(RENDER_PARAMS p, String xml) {
		return p.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void xmlSaveAndLoadKeepsTheValues(@TempDir Path dir) throws IOException {
		RENDER_PARAMS rp = sample();
		String file = dir.resolve("preset.xml").toString();
		assertTrue(rp.saveToXML(file));

		RENDER_PARAMS loaded = new RENDER_PARAMS();
		assertTrue(loaded.loadFromXML(file));
		// Mask too: the fixed ControlParams block that follows has a Mask of its own
		assertArrayEquals(bin(rp), bin(loaded));

		// The parent directory does not exist, so the save reports false instead of throwing; the
		// load of a missing file below does the same.
		assertFalse(rp.saveToXML(dir.resolve("no/such/dir.xml").toString()));
		assertFalse(loaded.loadFromXML(dir.resolve("missing.xml").toString()));
	}

	@Test
	void xmlWithoutVersionGetsLegacyConversions() {
		// With no Version element, the loader applies each legacy step checked below, the older
		// ones first.
		String xml = "<Settings><RenderParams><Flags>1</Flags><FlagsMask>1</FlagsMask>"
				+ "<RenderRangeMin>10</RenderRangeMin><RenderRangeMax>255</RenderRangeMax>"
				+ "<RenderRanges><RenderRange><Type>4</Type><Status>0</Status><iPnt>1</iPnt>"
				+ "<ColoredPoint><Color><Alpha>255</Alpha><Red>1</Red><Green>2</Green><Blue>3</Blue></Color>"
				+ "<X>20</X><Y>100</Y><Lighting>9</Lighting></ColoredPoint></RenderRange></RenderRanges>"
				+ "<CutPlanes><CutPlane><Type>3</Type><Status>1</Status>"
				+ "<Plane><a>1</a><b>0</b><c>0</c><d>-4</d></Plane></CutPlane></CutPlanes>"
				+ "</RenderParams></Settings>";
		RENDER_PARAMS p = new RENDER_PARAMS();
		assertTrue(loadXml(p, xml));

		// < 2000: range bounds and point X stored 16 times smaller; Y is not scaled
		assertEquals(160, p.RenderRangeMin);
		// Worked: 10 * 16 = 160 and 255 * 16 = 4080; point X 20 becomes 320.
		assertEquals(4080, p.RenderRangeMax);
		COLORED_POINT cp = p.RenderRanges[0].aPnt[0];
		assertEquals(4, p.RenderRanges[0].Type);
		assertEquals(320, cp.x);
		assertEquals(100, cp.y);
		// < 2200: one colour / height per point, copied to the second; lighting zeroed
		assertEquals(0xFF030201, cp.c);
		assertEquals(cp.c, cp.c2);
		assertEquals(100, cp.y2);
		assertEquals(0, cp.lighting1);
		// < 2300: flag 0x100 forced and provided; cut planes 0..5 move to 6..11
		assertEquals(0x101, p.Flags);
		assertEquals(0x101, p.FlagsMask);
		assertEquals(3, p.CutPlanes[6].Type);
		assertEquals(-4f, p.CutPlanes[6].Plane.d);
		assertEquals(0, p.CutPlanes[0].Type);
		// The moved planes are not shared with their old slots; slot 0 holds a plane whose Type is
		// 0.
		assertNotSame(p.CutPlanes[0], p.CutPlanes[6]);
	}

	@Test
	void badXmlFailsTheLoad() {
		String range = "<RenderRange><Type>0</Type></RenderRange>";
		// Non-numeric Zoom, nine ranges, an iPnt of 51 and truncated XML must each make
		// loadFromXML return false rather than throw.
		String[] bad = {
				"<Settings><Version>2300</Version><RenderParams><Zoom>abc</Zoom></RenderParams></Settings>",
				"<Settings><RenderParams><RenderRanges>" + range.repeat(9) + "</RenderRanges></RenderParams></Settings>",
				"<Settings><RenderParams><RenderRanges><RenderRange><iPnt>51</iPnt></RenderRange>"
						+ "</RenderRanges></RenderParams></Settings>",
				"<Settings><RenderParams><Zoom>1</Zoom>", };
		for (String xml : bad)
			assertFalse(loadXml(new RENDER_PARAMS(), xml), xml);
	}

	@Test
	void binaryWriteAndReadKeepTheValues() throws IOException {
		RENDER_PARAMS rp = sample();
		// These fields are not set by sample(); setting them here lets the binary round trip cover
		// them too.
		rp.cbSize = 0x01020304;
		rp.Reserved = -7;
		rp.AutoNav = 3;
		rp.AutoNavSpeed = 0.5;
		rp.MinQualityBias = 2;
		rp.FrontSlabPolygonTransparency = 11;
		rp.Ambience = 12;
		rp.RearSlabPolygonTransparency = 13;

		byte[] bytes = bin(rp);
		// little-endian: cbSize's low byte first
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, java.util.Arrays.copyOf(bytes, 4));
		// fixed part (802 bytes) plus 28 bytes for each of the three points written
		assertEquals(802 + 3 * 28, bytes.length);

		RENDER_PARAMS back = new RENDER_PARAMS();
		back.read(new hdrcSerializerJava(new DataInputStream(new ByteArrayInputStream(bytes)), null));
		// Writing the read object again and comparing bytes checks every serialized field at once.
		assertArrayEquals(bytes, bin(back));
		assertEquals(12, back.Ambience);
		assertEquals(13, back.RearSlabPolygonTransparency);
		assertEquals(0.5, back.AutoNavSpeed);
	}

	@Test
	void combineWithCopiesOnlyMaskedGroups() {
		RENDER_PARAMS base = new RENDER_PARAMS();
		base.Mask = 0x1;
		base.RenderType = 1;
		base.Zoom = 1;
		base.Transform.m11 = 1;
		base.Transform.m14 = 5;
		base.Flags = 0b0110;
		base.FlagsMask = 0b0011;

		RENDER_PARAMS other = new RENDER_PARAMS();
		// other carries four groups; base carries only 0x1.
		other.Mask = 0x40 | 0x2 | 0x800 | 0x8000000;
		other.RenderType = 9;
		other.Zoom = 3;
		other.Transform.m11 = -1;
		other.Transform.m14 = 7;
		other.Transform.m24 = 8;
		other.RenderRangeMin = 10;
		other.RenderRangeMax = 20;
		other.LightParams.dir = new VECTOR3D(0, 0, 1);
		other.FlagsMask = 0b0001;
		other.Flags = 0;

		// The Mask becomes the union, 0x1 | 0x2 | 0x40 | 0x800 | 0x8000000 = 0x8000843, and only
		// other's masked groups copy values.
		base.combineWith(other);
		// other's RenderType of 9 is not taken.
		assertEquals(1, base.RenderType);
		assertEquals(3f, base.Zoom);
		assertEquals(7, base.Transform.m14); // bit 2
		assertEquals(0, base.Transform.m24); // bit 4 not given
		assertEquals(1, base.Transform.m11); // bit 0x10 not given
		assertEquals(10, base.RenderRangeMin);
		assertEquals(20, base.RenderRangeMax);
		assertEquals(0x8000843, base.Mask);
		// Bit 0 comes from other's Flags (0) because other provides it, bit 1 keeps base's 1, and
		// bit 2 is dropped since no FlagsMask covers it: 0b0110 becomes 0b0010. FlagsMask is the
		// union 0b0011.
		assertEquals(0b0010, base.Flags);
		assertEquals(0b0011, base.FlagsMask);
		assertEquals(1, base.LightParams.dir.z);
		// The direction vector is copied, not shared.
		assertNotSame(other.LightParams.dir, base.LightParams.dir);
	}

	@Test
	void compareReportsDifferingGroupsAndCloneIsDeep() {
		RENDER_PARAMS a = sample();
		// A fresh clone must compare equal before any change.
		RENDER_PARAMS b = a.ourClone();
		assertFalse(a.differsWith(b));

		b.Zoom = 9;
		b.Transform.m24 = 1;
		b.RenderRanges[1].aPnt[1].y2++;
		b.CutPlanes[15].Plane.b = 2;
		b.CropBox.zr.Max = 40;
		b.RearSlabPolygonTransparency = 5; // bit 0x80000000 not in either Mask
		// (also shows the clone is deep: shared objects would not differ)
		assertEquals(0x40 | 0x4 | 0x1000 | 0x10000 | 0x800000, a.getDifferingParams(b));
		// a is untouched by b's edit, so the crop box was copied.
		assertEquals(63, a.CropBox.zr.Max);

		// a bit held by one side only is reported even though the values match
		RENDER_PARAMS c = a.ourClone();
		c.Mask |= 0x2000000;
		// a's Mask is 0x1FFFFFF, which lacks 0x2000000.
		assertEquals(0x2000000, a.getDifferingParams(c));

		// flags: bits provided by one side only, plus shared bits that differ
		RENDER_PARAMS f1 = new RENDER_PARAMS(), f2 = new RENDER_PARAMS();
		f1.FlagsMask = 0x3;
		f1.Flags = 0x1;
		f2.FlagsMask = 0x1;
		// Bit 1 is provided by f1 only (0x2), and the shared bit 0 is 1 against 0 (0x1), giving
		// 0x3.
		assertEquals(0x3, f1.getDifferingFlags(f2));
		assertTrue(f1.differsWith(f2));
	}
}

/*
 * Holds one block of render settings. Each bit of Mask marks a field group as present, and each
 * bit of FlagsMask marks a bit of Flags as supplied. getDifferingFlags and getDifferingParams
 * compare two blocks against those masks. combineWith overlays the groups another block carries
 * onto this one, so a caller can keep a running state and apply partial updates to it. The fields
 * have two external forms: an XML document written by saveToXML and parsed back through the
 * DocHandler callbacks, and a binary stream handled by write and read, where a stream version
 * decides which later fields exist. The XML parse keeps its cursor state in the private m_ fields,
 * so one object must not parse two documents at once.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;

import qdxml.DocHandler;
import qdxml.QDParser;

/**
 * Implementing DocHandler lets QDParser call startElement, text and endElement on this object
 * directly. The unqualified RT_ and RF_ constants used below are inherited from the implemented
 * interfaces.
 */
public class RENDER_PARAMS implements Cloneable, DocHandler, hdrcDefines,
		clientConfig {
	/**
	 * Only the binary form carries this value: write and read move it first, and the XML form
	 * neither writes nor reads it.
	 */
	public int cbSize;
	/**
	 * Each group below owns one or more bits, and a group is compared, merged or printed only when
	 * its bit is set. The top bit 0x80000000 is the int sign bit, so a Mask that uses it is
	 * negative.
	 */
	public int Mask; // Which params do we have active?
	public int Reserved;
	/**
	 * A bit of Flags has meaning only where the same bit of FlagsMask is set; combineWith and
	 * getDifferingFlags both ignore Flags bits outside FlagsMask.
	 */
	public int Flags; // Modifies behavior by changing flags in fields
	public int FlagsMask; // Which flags are we providing?
	public int RenderType; // Mask=1
	/**
	 * Five bits share the matrix: 2, 4 and 8 cover m14, m24 and m34 each on its own, and 0x10
	 * covers the remaining thirteen entries.
	 */
	public MATRIX44D Transform = new MATRIX44D(); // Render Transform, Mask=0x3E
	public float Zoom; // Mask=0x40
	public int ColorModel; // Color model, Mask=0x80
	public int Quality; // Mask=0x100
	public int LightModel; // Mask=0x200
	public int DesiredFPS; // Frames per second, Mask=0x400
	public int RenderRangeMin; // Range Min for Rendering, Mask=0x800
	public int RenderRangeMax; // Range Max for Rendering, Mask=0x800
	/**
	 * Holds eight non-null entries from construction on; saveToXML, write and the XML loader all
	 * index it up to 8.
	 */
	public RENDER_RANGE_PARAMS RenderRanges[] = new RENDER_RANGE_PARAMS[8]; // Mask=0x1000
	public float ViewAngle; // View angle (for Perspective projection), Mask=0x2000
	public float SlabThickness; // Slab thickness for MPR types, Mask=0x4000
	public int GradInsenSlab; // Gradient-insensitive cut range, Mask=0x8000
	public CROP_BOX_PARAMS CropBox = new CROP_BOX_PARAMS(); // Mask=0x10000
	public int BackColor; // Background color, Mask=0x20000
	public int Brightness; // Mask=0x40000
	public int Shininess; // Mask=0x80000
	public int Reflection; // Mask=0x100000
	public int RaycastingPrecision; // Mask=0x200000
	public int RenderSamples; // Mask=0x400000
	//
	// CutPlanes position / orientation
	public int CutPlanesMode; // Mask=0x800000
	/**
	 * Sixteen entries, all filled by the constructor; bit 0x800000 governs this array together
	 * with CutPlanesMode.
	 */
	public CUT_PLANE_PARAMS CutPlanes[] = new CUT_PLANE_PARAMS[16];
	//
	// RenderImageSize
	public SIZE RenderImageSize = new SIZE(); // How big to render, Mask=0x1000000
	/**
	 * Has no Mask bit and no XML tag; together with AutoNavSpeed it travels only through write and
	 * read.
	 */
	public short AutoNav = 0;
	public double AutoNavSpeed;
	//
	// NumRenderingThreads
	public int NumRenderingThreads; // Mask=0x2000000
	//
	// Stereoscopic Vision
	public int StereoMode; // Mask=0x4000000
	/**
	 * Shares its bit with StereoMode, so the two are always compared and merged together.
	 */
	public double StereoSeparation; // Mask=0x4000000
	//
	// Extended Light Params
	public LIGHT_DEFINITION LightParams = new LIGHT_DEFINITION(); // Mask=0x8000000
	//
	// Renderer Kernel Versioning
	public int MinQualityBias; // Mask=0x10000000 - minimum level of quality bias.
	//
	// Front Slab Polygon Transparency Mask=0x20000000
	public int FrontSlabPolygonTransparency;
	//
	// Rear Slab Polygon Transparency Mask=0x80000000
	public int RearSlabPolygonTransparency;
	//
	public int Ambience; // Mask=0x40000000

	/**
	 * Format version of the XML being parsed, 1000 until a Version element is seen; endElement and
	 * loadFromXML use it to scale or upgrade older content.
	 */
	private int m_version;
	/**
	 * Most recent tracked container element, used to route element names that occur in more than
	 * one place, such as m11, cx, type, x or red.
	 */
	private String m_outerTag;
	/**
	 * Text from the latest text callback, parsed by endElement when the enclosing element closes.
	 */
	private String m_tagText;
	/**
	 * Cursors into RenderRanges, the current range's aPnt and CutPlanes. Each is reset when its
	 * list element opens and advanced when one item closes.
	 */
	private int m_rangeIdx;
	private int m_coloredPointIdx;
	private int m_cutPlaneIdx;

	/**
	 * Fills both arrays so that no slot is null; the other methods dereference every slot without
	 * checks.
	 */
	public RENDER_PARAMS() {
		int i;
		for (i = 0; i < 8; i++) {
			RenderRanges[i] = new RENDER_RANGE_PARAMS();
		}
		for (i = 0; i < 16; i++) {
			CutPlanes[i] = new CUT_PLANE_PARAMS();
		}

	}

	/**
	 * Shallow copy: the result shares Transform, both arrays, CropBox, RenderImageSize and
	 * LightParams with this object. ourClone gives an independent copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	// This makes a deep clone that includes the RENDER_RANGE_PARAMS[8]
	public RENDER_PARAMS ourClone() {

		RENDER_PARAMS p = new RENDER_PARAMS();
		try {
			p = (RENDER_PARAMS) clone();
		} catch (CloneNotSupportedException e) {
			// Callers receive null rather than an exception if cloning fails.
			return null;
		}
		// Up to here the clone shares every reference field. The nested objects are rebuilt from
		// here on so edits to the copy don't reach this one. The new LightParams takes only
		// attachment and dir.
		p.Transform = new MATRIX44D();
		p.Transform.m11 = Transform.m11;
		p.Transform.m12 = Transform.m12;
		p.Transform.m13 = Transform.m13;
		p.Transform.m14 = Transform.m14;
		p.Transform.m21 = Transform.m21;
		p.Transform.m22 = Transform.m22;
		p.Transform.m23 = Transform.m23;
		p.Transform.m24 = Transform.m24;
		p.Transform.m31 = Transform.m31;
		p.Transform.m32 = Transform.m32;
		p.Transform.m33 = Transform.m33;
		p.Transform.m34 = Transform.m34;
		p.Transform.m41 = Transform.m41;
		p.Transform.m42 = Transform.m42;
		p.Transform.m43 = Transform.m43;
		p.Transform.m44 = Transform.m44;
		// Each range is rebuilt through the RENDER_RANGE_PARAMS copy constructor instead of field
		// by field.
		p.RenderRanges = new RENDER_RANGE_PARAMS[8];
		int i;
		for (i = 0; i < 8; i++) {
			p.RenderRanges[i] = new RENDER_RANGE_PARAMS(RenderRanges[i]);
		}

		// Only Type, Status and the four plane coefficients are carried into the fresh planes.
		p.CutPlanes = new CUT_PLANE_PARAMS[16];
		for (i = 0; i < 16; i++) {
			p.CutPlanes[i] = new CUT_PLANE_PARAMS();
			p.CutPlanes[i].Type = CutPlanes[i].Type;
			p.CutPlanes[i].Status = CutPlanes[i].Status;
			p.CutPlanes[i].Plane.a = CutPlanes[i].Plane.a;
			p.CutPlanes[i].Plane.b = CutPlanes[i].Plane.b;
			p.CutPlanes[i].Plane.c = CutPlanes[i].Plane.c;
			p.CutPlanes[i].Plane.d = CutPlanes[i].Plane.d;
		}
		p.RenderImageSize = new SIZE();
		p.RenderImageSize.cx = RenderImageSize.cx;
		p.RenderImageSize.cy = RenderImageSize.cy;

		// The three axis ranges are copied value by value into a fresh box.
		p.CropBox = new CROP_BOX_PARAMS();
		p.CropBox.xr.Min = CropBox.xr.Min;
		p.CropBox.xr.Max = CropBox.xr.Max;
		p.CropBox.yr.Min = CropBox.yr.Min;
		p.CropBox.yr.Max = CropBox.yr.Max;
		p.CropBox.zr.Min = CropBox.zr.Min;
		p.CropBox.zr.Max = CropBox.zr.Max;

		p.LightParams = new LIGHT_DEFINITION();

		p.LightParams.attachment = LightParams.attachment;
		p.LightParams.dir = new VECTOR3D();
		p.LightParams.dir.x = LightParams.dir.x;
		p.LightParams.dir.y = LightParams.dir.y;
		p.LightParams.dir.z = LightParams.dir.z;
		return p;
	}



	/**
	 * True when any flag or any parameter group differs. Both results are tested with != 0 because
	 * a set sign bit 0x80000000 makes a result negative.
	 */
	public boolean differsWith(RENDER_PARAMS oth) {
		return getDifferingFlags(oth) != 0 || getDifferingParams(oth) != 0;
	}


	/**
	 * Returns a bit set in Flags layout. Example: FlagsMask 0b0011 against oth.FlagsMask 0b0110
	 * gives 0b0101 from the XOR. On the shared bit 0b0010, Flags 0b0010 against oth.Flags 0 adds
	 * it, so the result is 0b0111.
	 */
	public int getDifferingFlags(RENDER_PARAMS oth) {
		// A bit supplied by only one side counts as changed, whatever its value.
		int ret = (FlagsMask ^ oth.FlagsMask); // New flags - flag flip flop
		int mask = FlagsMask & oth.FlagsMask; // Flags provided by both
		ret |= mask & (Flags ^ oth.Flags);
		return ret;
	}


	/**
	 * Returns a bit set in Mask layout. A bit is set when exactly one side carries the group, or
	 * when both carry it and its values differ. Example: Mask 0x41 against oth.Mask 0x40 with
	 * equal Zoom gives 0x1, from the XOR only; with Zoom 1.0 against 2.0 the result is 0x41.
	 */
	public int getDifferingParams(RENDER_PARAMS oth) {

		int andsMask;
		int ret = 0;
		ret = Mask ^ oth.Mask;
		// mask and andsMask hold the same value: the groups that both sides carry.
		int mask = andsMask = Mask & oth.Mask;

		// 1. RenderType
		if ((andsMask & 1) != 0) {
			if (RenderType != oth.RenderType) {
				ret |= 1;
			}
		}
		// Each Transform bit is tested on its own, so a change in m14 sets bit 2 only, even when
		// the rest of the matrix also differs but bit 0x10 is absent.
		if ((mask & 0x3E) != 0) {
			if ((mask & 2) != 0)
				if (Transform.m14 != oth.Transform.m14) {
					ret |= 2;
				}
			if ((mask & 4) != 0)
				if (Transform.m24 != oth.Transform.m24) {
					ret |= 4;
				}
			if ((mask & 8) != 0)
				if (Transform.m34 != oth.Transform.m34) {
					ret |= 8;
				}
			if ((mask & 0x10) != 0)
				if (Transform.m11 != oth.Transform.m11
						|| Transform.m12 != oth.Transform.m12
						|| Transform.m13 != oth.Transform.m13
						|| Transform.m21 != oth.Transform.m21
						|| Transform.m22 != oth.Transform.m22
						|| Transform.m23 != oth.Transform.m23
						|| Transform.m31 != oth.Transform.m31
						|| Transform.m32 != oth.Transform.m32
						|| Transform.m33 != oth.Transform.m33
						|| Transform.m41 != oth.Transform.m41
						|| Transform.m42 != oth.Transform.m42
						|| Transform.m43 != oth.Transform.m43
						|| Transform.m44 != oth.Transform.m44) {
					ret |= 0x10;
				}
		}

		// 2. Zoom
		if ((andsMask & 0x40) != 0) {
			if (Zoom != oth.Zoom) {
				ret |= 0x40;
			}
		}

		// 3. Color Model
		if ((andsMask & 0x80) != 0)
			if (ColorModel != oth.ColorModel) {
				ret |= 0x80;
			}

		// 4. Quality
		if ((andsMask & 0x100) != 0)
			if (Quality != oth.Quality) {
				ret |= 0x100;
			}
		// 5. LightModel
		if ((andsMask & 0x200) != 0)
			if (LightModel != oth.LightModel) {
				ret |= 0x200;
			}
		// 6. DesiredFPS
		if ((andsMask & 0x400) != 0)
			if (DesiredFPS != oth.DesiredFPS) {
				ret |= 0x400;
			}
		// 7. RenderRangeMin/Max
		if ((andsMask & 0x800) != 0)
			if (RenderRangeMin != oth.RenderRangeMin
					|| RenderRangeMax != oth.RenderRangeMax) {
				ret |= 0x800;
			}
		// 8. RenderRanges
		if ((andsMask & 0x1000) != 0) {
			// Stops at the first differing range, since one difference is enough to set 0x1000.
			// oth.RenderRanges must be at least as long as this array.
			for (int r = 0; r < RenderRanges.length; r++) {
				// 1. Type, Status
				if (RenderRanges[r].Type != oth.RenderRanges[r].Type
						|| RenderRanges[r].Status != oth.RenderRanges[r].Status
						|| RenderRanges[r].iPnt != oth.RenderRanges[r].iPnt) {
					ret |= 0x1000;
					break;
				}
				// 2. Points
				boolean ptqquit = false;
				// Points are compared only up to iPnt, which the check above has already made
				// equal on both sides; points past iPnt never count.
				for (int pt = 0; pt < RenderRanges[r].iPnt; pt++) {

					if (RenderRanges[r].aPnt[pt].c != oth.RenderRanges[r].aPnt[pt].c
							|| RenderRanges[r].aPnt[pt].c2 != oth.RenderRanges[r].aPnt[pt].c2
							|| RenderRanges[r].aPnt[pt].x != oth.RenderRanges[r].aPnt[pt].x
							|| RenderRanges[r].aPnt[pt].y != oth.RenderRanges[r].aPnt[pt].y
							|| RenderRanges[r].aPnt[pt].y2 != oth.RenderRanges[r].aPnt[pt].y2
							|| RenderRanges[r].aPnt[pt].lighting1 != oth.RenderRanges[r].aPnt[pt].lighting1
							|| RenderRanges[r].aPnt[pt].lighting2 != oth.RenderRanges[r].aPnt[pt].lighting2) {
						ret |= 0x1000;
						ptqquit = true;
						break;
					}

				}
				// Carries the inner break outward so the range loop ends as well.
				if (ptqquit) {
					break;
				}
			}
		}
		// 9. ViewAngle
		if ((andsMask & 0x2000) != 0)
			if (ViewAngle != oth.ViewAngle) {
				ret |= 0x2000;
			}
		// 10. SlabThickness
		if ((andsMask & 0x4000) != 0)
			if (SlabThickness != oth.SlabThickness) {
				ret |= 0x4000;
			}
		// 11. CutTransparency
		if ((andsMask & 0x8000) != 0)
			if (GradInsenSlab != oth.GradInsenSlab) {
				ret |= 0x8000;
			}
		// 12. CropBox
		if ((andsMask & 0x10000) != 0)
			if (CropBox.xr.Min != oth.CropBox.xr.Min
					|| CropBox.xr.Max != oth.CropBox.xr.Max
					|| CropBox.yr.Min != oth.CropBox.yr.Min
					|| CropBox.yr.Max != oth.CropBox.yr.Max
					|| CropBox.zr.Min != oth.CropBox.zr.Min
					|| CropBox.zr.Max != oth.CropBox.zr.Max) {
				ret |= 0x10000;
			}

		// 13. BackColor / Brightness / Shininess / Reflection / Raycasting
		// Precision / RenderSamples

		// 6a. BackColor Mask=0x20000
		if ((andsMask & 0x20000) != 0)
			if (BackColor != oth.BackColor) {
				ret |= 0x20000;
			}
		if ((andsMask & 0x40000) != 0)
			if (Brightness != oth.Brightness) {
				ret |= 0x40000;
			}
		if ((andsMask & 0x80000) != 0)
			if (Shininess != oth.Shininess) {
				ret |= 0x80000;
			}
		if ((andsMask & 0x100000) != 0)
			if (Reflection != oth.Reflection) {
				ret |= 0x100000;
			}
		if ((andsMask & 0x200000) != 0)
			if (RaycastingPrecision != oth.RaycastingPrecision) {
				ret |= 0x200000;
			}
		if ((andsMask & 0x400000) != 0)
			if (RenderSamples != oth.RenderSamples) {
				ret |= 0x400000;
			}

		// 14. CutPlanes
		if ((andsMask & 0x800000) != 0)
			if (CutPlanesMode != oth.CutPlanesMode) {
				ret |= 0x800000;
			} else {
				int iCPM;
				// Planes are compared only when the modes match. All sixteen are then checked in
				// slot order until the first difference.
				for (iCPM = 0; iCPM < 16; iCPM++) {
					if (CutPlanes[iCPM].Type != oth.CutPlanes[iCPM].Type
							|| CutPlanes[iCPM].Status != oth.CutPlanes[iCPM].Status
							|| CutPlanes[iCPM].Plane.a != oth.CutPlanes[iCPM].Plane.a
							|| CutPlanes[iCPM].Plane.b != oth.CutPlanes[iCPM].Plane.b
							|| CutPlanes[iCPM].Plane.c != oth.CutPlanes[iCPM].Plane.c
							|| CutPlanes[iCPM].Plane.d != oth.CutPlanes[iCPM].Plane.d) {
						ret |= 0x800000;
						break;
					}
				}
			}
		// 15. RenderImageSize
		if ((andsMask & 0x1000000) != 0) {
			if (RenderImageSize.cx != oth.RenderImageSize.cx
					|| RenderImageSize.cy != oth.RenderImageSize.cy) {
				ret |= 0x1000000;
			}
		}
		// 16. Concurrent Rendering
		if ((andsMask & 0x2000000) != 0) {
			if (NumRenderingThreads != oth.NumRenderingThreads) {
				ret |= 0x2000000;
			}
		}
		// 17. Stereoscopic Vision
		if ((andsMask & 0x4000000) != 0) {
			// Mode and separation share one bit, so a change in either one sets it.
			if (StereoMode != oth.StereoMode
					|| StereoSeparation != oth.StereoSeparation) {
				ret |= 0x4000000;
			}
		}
		// 19. Use Extended Lighting Params
		if ((andsMask & 0x8000000) != 0) {
			// Only attachment and dir take part, the same parts that ourClone and combineWith
			// copy.
			if (LightParams.attachment != oth.LightParams.attachment
					|| LightParams.dir.x != oth.LightParams.dir.x
					|| LightParams.dir.y != oth.LightParams.dir.y
					|| LightParams.dir.z != oth.LightParams.dir.z) {
				ret |= 0x8000000;
			}
		}
		// 20. Renderer Kernel Versioning
		if ((andsMask & 0x10000000) != 0)
			if (MinQualityBias != oth.MinQualityBias) {
				ret |= 0x10000000;
			}
		if ((andsMask & 0x20000000) != 0)
			if (FrontSlabPolygonTransparency != oth.FrontSlabPolygonTransparency) {
				ret |= 0x20000000;
			}
		// 0x80000000 is tested before 0x40000000, but the order has no effect on the result, since
		// each test only ORs in its own bit.
		if ((andsMask & 0x80000000) != 0)
			if (RearSlabPolygonTransparency != oth.RearSlabPolygonTransparency) {
				ret |= 0x80000000;
			}
		if ((andsMask & 0x40000000) != 0)
			if (Ambience != oth.Ambience) {
				ret |= 0x40000000;
			}
		return ret;
	}


	/**
	 * Overlays other onto this object. Each group whose bit is in other.Mask is copied, the rest
	 * of this object is kept, and both masks become the union of the two sides.
	 */
	public void combineWith(RENDER_PARAMS other) {
		// Own flags outside our own mask are cleared
		Flags = (Flags & FlagsMask & ~other.FlagsMask) | (other.FlagsMask & other.Flags);
		// Example: FlagsMask 0b011, Flags 0b111, other.FlagsMask 0b010 and other.Flags 0 give
		// Flags 0b001 and FlagsMask 0b011. Bit 1 takes other's value, bit 0 keeps ours, and bit 2
		// lay outside our mask, so it is dropped.
		FlagsMask |= other.FlagsMask;

		// Mask only gains bits here and never loses one, so a group once present stays present.
		Mask |= other.Mask;

		// 1. Render Type
		if ((other.Mask & 1) != 0) {
			RenderType = other.RenderType;
		}
		// 1. Transform
		if ((other.Mask & 0x3E) != 0) {
			if ((other.Mask & 2) != 0) {
				Transform.m14 = other.Transform.m14;
			}
			if ((other.Mask & 4) != 0) {
				Transform.m24 = other.Transform.m24;
			}
			if ((other.Mask & 8) != 0) {
				Transform.m34 = other.Transform.m34;
			}
			if ((other.Mask & 0x10) != 0) {
				Transform.m11 = other.Transform.m11;
				Transform.m12 = other.Transform.m12;
				Transform.m13 = other.Transform.m13;
				Transform.m21 = other.Transform.m21;
				Transform.m22 = other.Transform.m22;
				Transform.m23 = other.Transform.m23;
				Transform.m31 = other.Transform.m31;
				Transform.m32 = other.Transform.m32;
				Transform.m33 = other.Transform.m33;
				Transform.m41 = other.Transform.m41;
				Transform.m42 = other.Transform.m42;
				Transform.m43 = other.Transform.m43;
				Transform.m44 = other.Transform.m44;
			}
		}

		// 2. Zoom
		if ((other.Mask & 0x40) != 0) {
			Zoom = other.Zoom;
		}

		// 3. Color Model
		if ((other.Mask & 0x80) != 0)
			ColorModel = other.ColorModel;

		// 4. Quality
		if ((other.Mask & 0x100) != 0)
			Quality = other.Quality;
		// 5. LightModel
		if ((other.Mask & 0x200) != 0)
			LightModel = other.LightModel;
		// 6. DesiredFPS
		if ((other.Mask & 0x400) != 0)
			DesiredFPS = other.DesiredFPS;
		// 7. RenderRangeMin/Max
		if ((other.Mask & 0x800) != 0) {
			RenderRangeMin = other.RenderRangeMin;
			RenderRangeMax = other.RenderRangeMax;
		}
		// 8. RenderRanges
		int r, pt;
		if ((other.Mask & 0x1000) != 0) {
			// iPnt is copied before the point loop, so other's count decides how many points are
			// taken. Points past that count keep this object's earlier values. Both aPnt arrays
			// must hold at least that many points.
			for (r = 0; r < RenderRanges.length; r++) {
				RenderRanges[r].Type = other.RenderRanges[r].Type;
				RenderRanges[r].Status = other.RenderRanges[r].Status;
				RenderRanges[r].iPnt = other.RenderRanges[r].iPnt;
				for (pt = 0; pt < RenderRanges[r].iPnt; pt++) {
					RenderRanges[r].aPnt[pt].c = other.RenderRanges[r].aPnt[pt].c;
					RenderRanges[r].aPnt[pt].c2 = other.RenderRanges[r].aPnt[pt].c2;
					RenderRanges[r].aPnt[pt].x = other.RenderRanges[r].aPnt[pt].x;
					RenderRanges[r].aPnt[pt].y = other.RenderRanges[r].aPnt[pt].y;
					RenderRanges[r].aPnt[pt].y2 = other.RenderRanges[r].aPnt[pt].y2;
					RenderRanges[r].aPnt[pt].lighting1 = other.RenderRanges[r].aPnt[pt].lighting1;
					RenderRanges[r].aPnt[pt].lighting2 = other.RenderRanges[r].aPnt[pt].lighting2;
				}
			}
		}
		// 9. ViewAngle
		if ((other.Mask & 0x2000) != 0)
			ViewAngle = other.ViewAngle;
		// 10. SlabThickness
		if ((other.Mask & 0x4000) != 0)
			SlabThickness = other.SlabThickness;
		// 11. CutTransparency
		if ((other.Mask & 0x8000) != 0)
			GradInsenSlab = other.GradInsenSlab;
		// 12. CropBox
		if ((other.Mask & 0x10000) != 0) {
			CropBox.xr.Min = other.CropBox.xr.Min;
			CropBox.xr.Max = other.CropBox.xr.Max;
			CropBox.yr.Min = other.CropBox.yr.Min;
			CropBox.yr.Max = other.CropBox.yr.Max;
			CropBox.zr.Min = other.CropBox.zr.Min;
			CropBox.zr.Max = other.CropBox.zr.Max;
		}

		// 13. BackColor / Brightness / Shininess / Reflection / Raycasting
		// Precision
		// 6a. BackColor Mask=0x20000
		if ((other.Mask & 0x20000) != 0)
			BackColor = other.BackColor;

		if ((other.Mask & 0x40000) != 0)
			Brightness = other.Brightness;
		if ((other.Mask & 0x80000) != 0)
			Shininess = other.Shininess;
		if ((other.Mask & 0x100000) != 0)
			Reflection = other.Reflection;
		if ((other.Mask & 0x200000) != 0)
			RaycastingPrecision = other.RaycastingPrecision;
		// 14. RenderSamples
		if ((other.Mask & 0x400000) != 0)
			RenderSamples = other.RenderSamples;

		// 14. CutPlanes
		if ((other.Mask & 0x800000) != 0) {
			int iCPM;
			// The mode and all sixteen planes move together under one bit, matching how
			// getDifferingParams compares them.
			CutPlanesMode = other.CutPlanesMode;
			for (iCPM = 0; iCPM < 16; iCPM++) {
				CutPlanes[iCPM].Type = other.CutPlanes[iCPM].Type;
				CutPlanes[iCPM].Status = other.CutPlanes[iCPM].Status;
				CutPlanes[iCPM].Plane.a = other.CutPlanes[iCPM].Plane.a;
				CutPlanes[iCPM].Plane.b = other.CutPlanes[iCPM].Plane.b;
				CutPlanes[iCPM].Plane.c = other.CutPlanes[iCPM].Plane.c;
				CutPlanes[iCPM].Plane.d = other.CutPlanes[iCPM].Plane.d;
			}
		}

		// 15. RenderImageSize
		if ((other.Mask & 0x1000000) != 0) {
			RenderImageSize.cx = other.RenderImageSize.cx;
			RenderImageSize.cy = other.RenderImageSize.cy;
		}
		// 16. NumRenderingThreads
		if ((other.Mask & 0x2000000) != 0) {
			NumRenderingThreads = other.NumRenderingThreads;
		}
		// 17. Stereo/Mono
		if ((other.Mask & 0x4000000) != 0) {
			StereoMode = other.StereoMode;
			StereoSeparation = other.StereoSeparation;
		}
		// 18. Extended Light Params
		if ((other.Mask & 0x8000000) != 0) {
			LightParams.attachment = other.LightParams.attachment;
			// dir is replaced by a new VECTOR3D built from other's dir, rather than being written
			// into the existing object.
			LightParams.dir = new VECTOR3D(other.LightParams.dir);
		}
		// 19. MinQualityBias
		if ((other.Mask & 0x10000000) != 0) {
			MinQualityBias = other.MinQualityBias;
		}
		// 20. Front Slab Polygon Transparency
		if ((other.Mask & 0x20000000) != 0) {
			FrontSlabPolygonTransparency = other.FrontSlabPolygonTransparency;
		}
		// 21. Rear Slab Polygon Transparency
		if ((other.Mask & 0x80000000) != 0) {
			RearSlabPolygonTransparency = other.RearSlabPolygonTransparency;
		}
		// 22. Ambience
		if ((other.Mask & 0x40000000) != 0) {
			Ambience = other.Ambience;
		}

	}

	/**
	 * Returns false when the file cannot be opened for writing; otherwise the result, and the
	 * closing of the stream, come from saveToXML(OutputStream).
	 */
	public boolean saveToXML(String filename) {
		FileOutputStream out;

		try {
			out = new FileOutputStream(filename);
		} catch (FileNotFoundException f) {
			return false;
		}
		return saveToXML(out);
	}


	/**
	 * Builds the whole document as one string, then writes it and closes out, so the caller's
	 * stream cannot be used afterwards. Returns false on any IOException.
	 */
	public boolean saveToXML(OutputStream out) {
		int i, j;
		String xml;
		try {
			// Version 2300 is written so that loadFromXML skips its upgrades for older files when
			// this document is read back.
			xml = "<Settings>\n<Version>2300</Version>\n<RenderParams>\n"
					+ "<Mask>" + Mask + "</Mask>\n" + "<Flags>" + Flags
					+ "</Flags>\n" + "<FlagsMask>" + FlagsMask
					+ "</FlagsMask>\n" + "<RenderType>" + RenderType
					+ "</RenderType>\n" + "<Transform>\n" + "<m11>"
					+ Transform.m11 + "</m11>\n" + "<m12>" + Transform.m12
					+ "</m12>\n" + "<m13>" + Transform.m13 + "</m13>\n"
					+ "<m14>" + Transform.m14 + "</m14>\n" + "<m21>"
					+ Transform.m21 + "</m21>\n" + "<m22>" + Transform.m22
					+ "</m22>\n" + "<m23>" + Transform.m23 + "</m23>\n"
					+ "<m24>" + Transform.m24 + "</m24>\n" + "<m31>"
					+ Transform.m31 + "</m31>\n" + "<m32>" + Transform.m32
					+ "</m32>\n" + "<m33>" + Transform.m33 + "</m33>\n"
					+ "<m34>" + Transform.m34 + "</m34>\n" + "<m41>"
					+ Transform.m41 + "</m41>\n" + "<m42>" + Transform.m42
					+ "</m42>\n" + "<m43>" + Transform.m43 + "</m43>\n"
					+ "<m44>" + Transform.m44 + "</m44>\n" + "</Transform>\n"

					+ "<Zoom>" + Zoom + "</Zoom>\n" + "<ColorModel>"
					+ ColorModel + "</ColorModel>\n" + "<Quality>" + Quality
					+ "</Quality>\n" + "<LightModel>" + LightModel
					+ "</LightModel>\n"
					+ "<DesiredFPS>" + DesiredFPS+ "</DesiredFPS>\n"
					+ "<RenderRangeMin>" + RenderRangeMin + "</RenderRangeMin>\n"
					+ "<RenderRangeMax>" + RenderRangeMax + "</RenderRangeMax>\n"
					+ "<RenderRanges>\n";

			// All eight ranges are written, each with only its first iPnt points.
			for (i = 0; i < 8; i++) {
				xml += ("<RenderRange>\n" + "<Type>" + RenderRanges[i].Type
						+ "</Type>\n" + "<Status>" + RenderRanges[i].Status
						+ "</Status>\n" + "<iPnt>" + RenderRanges[i].iPnt + "</iPnt>\n");

				for (j = 0; j < RenderRanges[i].iPnt; j++) {
					// Colours are split into bytes: bits 24 to 31 as Alpha, 0 to 7 as Red, 8 to 15
					// as Green and 16 to 23 as Blue. Example: c = 0x80102030 gives Alpha 128, Red
					// 48, Green 32 and Blue 16. colorVal rebuilds the int from the same shifts.
					xml += ("" + "<ColoredPoint>" + "\n" + "<Color>" + "\n"
							+ "<Alpha>" + ((RenderRanges[i].aPnt[j].c >> 24) & 0xFF) + "</Alpha>\n"
							+ "<Red>" + ((RenderRanges[i].aPnt[j].c >> 0) & 0xFF) + "</Red>\n"
							+ "<Green>" + ((RenderRanges[i].aPnt[j].c >> 8) & 0xFF) + "</Green>\n"
							+ "<Blue>" + ((RenderRanges[i].aPnt[j].c >> 16) & 0xFF) + "</Blue>\n"
							+ "</Color>\n" + "<Color2>\n" + "<Alpha2>" + ((RenderRanges[i].aPnt[j].c2 >> 24) & 0xFF) + "</Alpha2>\n"
							+ "<Red2>" + ((RenderRanges[i].aPnt[j].c2 >> 0) & 0xFF) + "</Red2>\n"
							+ "<Green2>" + ((RenderRanges[i].aPnt[j].c2 >> 8) & 0xFF) + "</Green2>\n"
							+ "<Blue2>" + ((RenderRanges[i].aPnt[j].c2 >> 16) & 0xFF) + "</Blue2>\n"
							+ "</Color2>\n" +"<X>" + RenderRanges[i].aPnt[j].x + "</X>\n" + "<Y>"
							+ RenderRanges[i].aPnt[j].y + "</Y>\n" + "<Y2>" + RenderRanges[i].aPnt[j].y2 + "</Y2>\n"
							+ "<Lighting>"+ RenderRanges[i].aPnt[j].lighting1+ "</Lighting>\n"
							+ "<Lighting2>"+ RenderRanges[i].aPnt[j].lighting2+ "</Lighting2>\n"
							+ "</ColoredPoint>\n");
				}
				xml += "</RenderRange>\n";
			}

			// GradInsenSlab is stored under the CutTransparency tag, which endElement maps back to
			// it.
			xml += ("</RenderRanges>\n" + "<ViewAngle>" + ViewAngle + "</ViewAngle>\n"
					+ "<SlabThickness>" + SlabThickness + "</SlabThickness>\n"
					+ "<CutTransparency>" + GradInsenSlab + "</CutTransparency>\n" + "<CropBox>\n"
					+ "<xmax>" + CropBox.xr.Max + "</xmax>\n"
					+ "<xmin>" + CropBox.xr.Min + "</xmin>\n"
					+ "<ymax>" + CropBox.yr.Max + "</ymax>\n"
					+ "<ymin>" + CropBox.yr.Min + "</ymin>\n"
					+ "<zmax>" + CropBox.zr.Max + "</zmax>\n"
					+ "<zmin>" + CropBox.zr.Min + "</zmin>\n" + "</CropBox>\n"
					+ "<BackColor>\n"
					+ "<Alpha>" + ((BackColor>>24) & 0xFF) + "</Alpha>\n"
					+ "<Red>" + ((BackColor>>0) & 0xFF) + "</Red>\n"
					+ "<Green>" + ((BackColor>>8) & 0xFF) + "</Green>\n"
					+ "<Blue>" + ((BackColor>>16) & 0xFF) + "</Blue>\n" + "</BackColor>\n" + "<Brightness>"
					+ Brightness+ "</Brightness>\n" + "<Shininess>" + Shininess + "</Shininess>\n" + "<Reflection>"
					+ Reflection + "</Reflection>\n" + "<RaycastingPrecision>" + RaycastingPrecision
					+ "</RaycastingPrecision>\n" + "<RenderSamples>"
					+ RenderSamples + "</RenderSamples>\n" + "<CutPlanesMode>" + CutPlanesMode
					+ "</CutPlanesMode>\n" + "<CutPlanes>\n");

			for (i = 0; i < 16; i++) {
				xml += ("<CutPlane>\n" + "<Type>" + CutPlanes[i].Type + "</Type>\n"
						+ "<Status>" + CutPlanes[i].Status + "</Status>\n"
						+ "<Plane>\n"
						+ "<a>" + CutPlanes[i].Plane.a + "</a>\n"
						+ "<b>" + CutPlanes[i].Plane.b + "</b>\n"
						+ "<c>" + CutPlanes[i].Plane.c + "</c>\n"
						+ "<d>" + CutPlanes[i].Plane.d + "</d>\n"
						+ "</Plane>\n"
						+ "</CutPlane>\n");
			}
			// MinQualityBias, both slab transparencies, Ambience, AutoNav, cbSize and Reserved are
			// not in the XML, so a load leaves them at their current values. The ControlParams
			// section is a fixed block: endElement ignores its Mask, and its matrix and coordinate
			// elements do not reach this object's fields.
			xml += ("</CutPlanes>\n"
					+ "<RenderImageSize>\n"
					+ "<cx>" + RenderImageSize.cx + "</cx>\n"
					+ "<cy>" + RenderImageSize.cy + "</cy>\n"
					+ "</RenderImageSize>\n"
					+ "<NumRenderingThreads>" + NumRenderingThreads + "</NumRenderingThreads>\n"
					+ "<StereoMode>" + StereoMode + "</StereoMode>\n"
					+ "<StereoSeparation>" + StereoSeparation + "</StereoSeparation>\n"
					+ "<LightParamsAttach>" + LightParams.attachment + "</LightParamsAttach>\n"
					+ "<LightParamsDirX>" + LightParams.dir.x + "</LightParamsDirX>\n"
					+ "<LightParamsDirY>" + LightParams.dir.y + "</LightParamsDirY>\n"
					+ "<LightParamsDirZ>" + LightParams.dir.z + "</LightParamsDirZ>\n"
					+ "</RenderParams>\n"
					+ "<ControlParams>\n"
					+ "<Mask>2147483647</Mask>\n"
					+ "<ControlSize>\n"
					+ "<cx>0</cx>\n"
					+ "<cy>0</cy>\n"
					+ "</ControlSize>\n"
					+ "<ForceRenderStage>1</ForceRenderStage>\n"
					+ "<HighlightCoord>\n"
					+ "<m11>0</m11>\n"
					+ "<m12>0</m12>\n"
					+ "<m13>0</m13>\n"
					+ "<m14>0</m14>\n"
					+ "<m21>0</m21>\n"
					+ "<m22>0</m22>\n"
					+ "<m23>0</m23>\n"
					+ "<m24>0</m24>\n"
					+ "<m31>0</m31>\n"
					+ "<m32>0</m32>\n"
					+ "<m33>0</m33>\n"
					+ "<m34>0</m34>\n"
					+ "<m41>0</m41>\n"
					+ "<m42>0</m42>\n"
					+ "<m43>0</m43>\n"
					+ "<m44>0</m44>\n"
					+ "</HighlightCoord>\n"
					+ "<CenterOfRotation>\n"
					+ "<x>0</x>\n"
					+ "<y>0</y>\n"
					+ "<z>0</z>\n"
					+ "</CenterOfRotation>\n"
					+ "<CompressionType>0</CompressionType>\n"
					+ "<CompressionParam>0</CompressionParam>\n"
					+ "</ControlParams>\n" + "</Settings>\n");
			// getBytes uses the platform default charset, and loadFromXML reads with the default
			// charset as well, so writer and reader need matching defaults.
			out.write(xml.getBytes());
			out.close();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Opens the file, delegates to loadFromXML(InputStream) and closes the stream afterwards,
	 * ignoring errors from close. Returns false when the file cannot be opened.
	 */
	public boolean loadFromXML(String filename) {
		FileInputStream in;

		try {
			in = new FileInputStream(filename);
		} catch (FileNotFoundException f) {
			return false;
		} finally {
			// Runs whether or not the open succeeded, clearing any text left from an earlier
			// parse.
			m_tagText = null;
		}
		try {
			return loadFromXML(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}


	/**
	 * Parses into this object and does not close in. Any exception, such as a malformed number or
	 * an index beyond the fixed arrays, prints a stack trace and returns false. Fields already set
	 * before the failure keep their new values.
	 */
	public boolean loadFromXML(InputStream in) {
		// A document without a Version element is treated as version 1000, so every upgrade below
		// and the scaling by 16 in endElement apply to it.
		m_version = 1000;
		InputStreamReader re = new InputStreamReader(in);
		try {
			QDParser.parse(this, re);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			m_tagText = null;
		}
		// Before 2200 a point had one colour and one height: c2 and y2 take copies of c and y, and
		// both lighting values become 0.
		if (m_version < 2200) {
			for (RENDER_RANGE_PARAMS range : RenderRanges) {
				for (int i = 0; i < range.iPnt; i++) {
					COLORED_POINT cp = range.aPnt[i];
					cp.c2 = cp.c;
					cp.y2 = cp.y;
					cp.lighting2 = 0;
					cp.lighting1 = 0;
				}
			}
		}
		// Before 2300, flag 0x100 is forced on in both Flags and FlagsMask, the same step read
		// takes for binary versions up to 13.
		if (m_version < 2300) {
			Flags |= 0x100;
			FlagsMask |= 0x100;
			// Older files keep their cut planes in the first six slots
			for (int i = 0; i <6; i++) {
				// Example: the plane loaded into slot 2 moves to slot 8, and slot 2 gets a fresh
				// CUT_PLANE_PARAMS. Slots 6 to 11 lose the objects they held, and slots 12 to 15
				// are untouched.
				CutPlanes[i + 6] = CutPlanes[i];
				CutPlanes[i] = new CUT_PLANE_PARAMS();
			}
		}
		return true;
	}


	/**
	 * Element names are trimmed and compared in lower case. m_outerTag remembers the last tracked
	 * container opened, and shared names like m11, cx, type, x or red are routed by it. The matrix
	 * is only taken from inside Transform, so HighlightCoord's m11 to m44 are ignored, and
	 * ControlParams' own Mask leaves Mask as RenderParams set it.
	 */
	public void startElement(String el, Hashtable<String,String> at)
			throws Exception {
		// Lower-casing lets the mixed-case names written by saveToXML match the lower-case
		// literals below.
		el = el.trim().toLowerCase();
		if (el.equals("renderranges")) {
			// Opening the list resets the range cursor, so ranges fill slots 0, 1, 2 and onward in
			// document order.
			m_rangeIdx = 0;
		} else if (el.equals("renderrange")) {
			// Each range restarts its point cursor at 0 and becomes the outer tag, so the Type and
			// Status that come before its first ColoredPoint go to the range.
			m_coloredPointIdx = 0;

			m_outerTag = el;

		} else if (el.equals("cutplanes")) {
			// Cut planes likewise fill from slot 0; a seventeenth CutPlane would index past the
			// array and end the parse with false.
			m_cutPlaneIdx = 0;
		} else if (el.equals("controlparams") || el.equals("highlightcoord")
				|| el.equals("centerofrotation") || el.equals("cutplane")
				|| el.equals("transform") || el.equals("backcolor")
				|| el.equals("renderimagesize") || el.equals("coloredpoint")) {
			m_outerTag = el;
		}

	}



	/**
	 * Parses m_tagText into the field named by the closing element. The first matching branch
	 * wins, names with several meanings are routed by m_outerTag, and unknown names are ignored.
	 */
	public void endElement(String el) throws Exception {
		el = el.trim().toLowerCase();
		// The ControlParams Mask comes after the RenderParams one and would otherwise overwrite
		// it.
		if (el.equals("mask") && !"controlparams".equals(m_outerTag)) {
			Mask = Integer.parseInt(m_tagText);
		} else if (el.equals("flags")) {
			Flags = Integer.parseInt(m_tagText);
		} else if (el.equals("flagsmask")) {
			FlagsMask = Integer.parseInt(m_tagText);
		} else if (el.equals("rendertype")) {
			RenderType = Integer.parseInt(m_tagText);
		} else if (el.equals("m11") && m_outerTag.equals("transform")) {
			// m_outerTag stays transform after Transform closes until the next tracked container
			// opens, and HighlightCoord opens as one, so its m11 to m44 fall through.
			Transform.m11 = Double.parseDouble(m_tagText);
		} else if (el.equals("m12") && m_outerTag.equals("transform")) {
			Transform.m12 = Double.parseDouble(m_tagText);
		} else if (el.equals("m13") && m_outerTag.equals("transform")) {
			Transform.m13 = Double.parseDouble(m_tagText);
		} else if (el.equals("m14") && m_outerTag.equals("transform")) {
			Transform.m14 = Double.parseDouble(m_tagText);
		} else if (el.equals("m21") && m_outerTag.equals("transform")) {
			Transform.m21 = Double.parseDouble(m_tagText);
		} else if (el.equals("m22") && m_outerTag.equals("transform")) {
			Transform.m22 = Double.parseDouble(m_tagText);
		} else if (el.equals("m23") && m_outerTag.equals("transform")) {
			Transform.m23 = Double.parseDouble(m_tagText);
		} else if (el.equals("m24") && m_outerTag.equals("transform")) {
			Transform.m24 = Double.parseDouble(m_tagText);
		} else if (el.equals("m31") && m_outerTag.equals("transform")) {
			Transform.m31 = Double.parseDouble(m_tagText);
		} else if (el.equals("m32") && m_outerTag.equals("transform")) {
			Transform.m32 = Double.parseDouble(m_tagText);
		} else if (el.equals("m33") && m_outerTag.equals("transform")) {
			Transform.m33 = Double.parseDouble(m_tagText);
		} else if (el.equals("m34") && m_outerTag.equals("transform")) {
			Transform.m34 = Double.parseDouble(m_tagText);
		} else if (el.equals("m41") && m_outerTag.equals("transform")) {
			Transform.m41 = Double.parseDouble(m_tagText);
		} else if (el.equals("m42") && m_outerTag.equals("transform")) {
			Transform.m42 = Double.parseDouble(m_tagText);
		} else if (el.equals("m43") && m_outerTag.equals("transform")) {
			Transform.m43 = Double.parseDouble(m_tagText);
		} else if (el.equals("m44") && m_outerTag.equals("transform")) {
			Transform.m44 = Double.parseDouble(m_tagText);
		} else if (el.equals("zoom")) {
			Zoom = Float.parseFloat(m_tagText);
		} else if (el.equals("colormodel")) {
			ColorModel = Integer.parseInt(m_tagText);
		} else if (el.equals("quality")) {
			Quality = Integer.parseInt(m_tagText);
		} else if (el.equals("lightmodel")) {
			LightModel = Integer.parseInt(m_tagText);
		} else if (el.equals("desiredfps")) {
			DesiredFPS = Integer.parseInt(m_tagText);
		} else if (el.equals("renderrangemin")) {
			RenderRangeMin = Integer.parseInt(m_tagText);
			// Files older than 2000 store values on a scale 16 times smaller: RenderRangeMin 100
			// in a version 1000 file loads as 1600. This relies on Version coming before these
			// elements, as saveToXML writes it first.
			if (m_version < 2000) {
				RenderRangeMin *= 16;
			}
		} else if (el.equals("renderrangemax")) {
			RenderRangeMax = Integer.parseInt(m_tagText);
			if (m_version < 2000) {
				RenderRangeMax *= 16;
			}
		} else if (el.equals("viewangle")) {
			ViewAngle = Float.parseFloat(m_tagText);
		} else if (el.equals("slabthickness")) {
			SlabThickness = Float.parseFloat(m_tagText);
		} else if (el.equals("cuttransparency")) {
			GradInsenSlab = Integer.parseInt(m_tagText);
		} else if (el.equals("brightness")) {
			Brightness = Integer.parseInt(m_tagText);
		} else if (el.equals("shininess")) {
			Shininess = Integer.parseInt(m_tagText);
		} else if (el.equals("reflection")) {
			Reflection = Integer.parseInt(m_tagText);
		} else if (el.equals("raycastingprecision")) {
			RaycastingPrecision = Integer.parseInt(m_tagText);
		} else if (el.equals("rendersamples")) {
			RenderSamples = Integer.parseInt(m_tagText);
		} else if (el.equals("cutplanesmode")) {
			CutPlanesMode = Integer.parseInt(m_tagText);
		} else if (el.equals("cx") && m_outerTag.equals("renderimagesize")) {
			RenderImageSize.cx = Integer.parseInt(m_tagText);
		} else if (el.equals("cy") && m_outerTag.equals("renderimagesize")) {
			RenderImageSize.cy = Integer.parseInt(m_tagText);
		} else if (el.equals("renderimagesize")) {
			// Clearing the outer tag when RenderImageSize closes keeps later cx or cy elements
			// from being taken as the image size.
			m_outerTag = "";
		} else if (el.equals("version")) {
			m_version = Integer.parseInt(m_tagText);
		} else if (el.equals("numrenderingthreads")) {
			NumRenderingThreads = Integer.parseInt(m_tagText);
		} else if (el.equals("stereomode")) {
			StereoMode = Integer.parseInt(m_tagText);
		} else if (el.equals("stereoseparation")) {
			StereoSeparation = Double.parseDouble(m_tagText);
		} else if (el.equals("lightparamsattach")) {
			LightParams.attachment = Integer.parseInt(m_tagText);
		} else if (el.equals("lightparamsdirx")) {
			LightParams.dir.x = Double.parseDouble(m_tagText);
		} else if (el.equals("lightparamsdiry")) {
			LightParams.dir.y = Double.parseDouble(m_tagText);
		} else if (el.equals("lightparamsdirz")) {
			LightParams.dir.z = Double.parseDouble(m_tagText);
		} else if (el.equals("xmax")) {
			CropBox.xr.Max = Integer.parseInt(m_tagText);
		} else if (el.equals("xmin")) {
			CropBox.xr.Min = Integer.parseInt(m_tagText);
		} else if (el.equals("ymax")) {
			CropBox.yr.Max = Integer.parseInt(m_tagText);
		} else if (el.equals("ymin")) {
			CropBox.yr.Min = Integer.parseInt(m_tagText);
		} else if (el.equals("zmax")) {
			CropBox.zr.Max = Integer.parseInt(m_tagText);
		} else if (el.equals("zmin")) {
			CropBox.zr.Min = Integer.parseInt(m_tagText);
		} else if (el.equals("renderrange")) {
			// The index advances only on close, so the Type, Status, iPnt and points of one range
			// all use the same index; a ninth range would index past the array.
			m_rangeIdx++;
		} else if (el.equals("coloredpoint")) {
			m_coloredPointIdx++;
		} else if (el.equals("cutplane")) {
			m_cutPlaneIdx++;
		} else if (el.equals("type")) {
			// A Type inside any other container is ignored.
			if (m_outerTag.equals("cutplane")) {
				CutPlanes[m_cutPlaneIdx].Type = Integer.parseInt(m_tagText);
			} else if (m_outerTag.equals("renderrange")) {
				RenderRanges[m_rangeIdx].Type = Integer.parseInt(m_tagText);
			}
		} else if (el.equals("status")) {
			// Unlike Type, a Status outside a cut plane always goes to the current range.
			if (m_outerTag.equals("cutplane"))
				CutPlanes[m_cutPlaneIdx].Status = Integer.parseInt(m_tagText);
			else
				RenderRanges[m_rangeIdx].Status = Integer.parseInt(m_tagText);
		} else if (el.equals("ipnt")) {
			// The count is checked against aPnt's capacity before it is stored, so iPnt never
			// exceeds the array. The exception ends the parse, and loadFromXML returns false.
			int nPnt = Integer.parseInt(m_tagText);
			if (nPnt > RenderRanges[m_rangeIdx].aPnt.length) {
				throw new IllegalArgumentException("iPnt out of range: " + nPnt);
			}
			RenderRanges[m_rangeIdx].iPnt = nPnt;
		} else if (el.equals("a")) {
			// a to d go to the current cut plane in any context; no other element written by
			// saveToXML uses these names.
			CutPlanes[m_cutPlaneIdx].Plane.a = Float.parseFloat(m_tagText);
		} else if (el.equals("b")) {
			CutPlanes[m_cutPlaneIdx].Plane.b = Float.parseFloat(m_tagText);
		} else if (el.equals("c")) {
			CutPlanes[m_cutPlaneIdx].Plane.c = Float.parseFloat(m_tagText);
		} else if (el.equals("d")) {
			CutPlanes[m_cutPlaneIdx].Plane.d = Float.parseFloat(m_tagText);
		} else if (el.equals("alpha")) {
			// Each channel call passes a mask that clears its own byte and the shift that places
			// the new one. Example: c = 0, then Red 200 gives 200, then Green 16 gives 200 + 4096
			// = 4296.
			colorVal(0xFFFFFF, 24);
		} else if (el.equals("blue")) {
			colorVal(0xFF00FFFF, 16);
		} else if (el.equals("green")) {
			colorVal(0xFFFF00FF, 8);
		} else if (el.equals("red")) {
			colorVal(0xFFFFFF00, 0);
		} else if (el.equals("alpha2")) {
			colorVal2(0xFFFFFF, 24);
		} else if (el.equals("blue2")) {
			colorVal2(0xFF00FFFF, 16);
		} else if (el.equals("green2")) {
			colorVal2(0xFFFF00FF, 8);
		} else if (el.equals("red2")) {
			colorVal2(0xFFFFFF00, 0);
		} else if (el.equals("x") && m_outerTag.equals("coloredpoint")) {
			RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].x = Integer
					.parseInt(m_tagText);
			// X values from files before 2000 are scaled by 16, like the render range bounds.
			if (m_version < 2000) {
				RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].x *= 16;
			}
		} else if (el.equals("y") && m_outerTag.equals("coloredpoint")) {
			RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].y = Integer
					.parseInt(m_tagText);
		} else if (el.equals("y2") && m_outerTag.equals("coloredpoint")) {
			RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].y2 = Integer
					.parseInt(m_tagText);
		} else if (el.equals("lighting") && m_outerTag.equals("coloredpoint")) {
			RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].lighting1 = Integer
					.parseInt(m_tagText);
		} else if (el.equals("lighting2") && m_outerTag.equals("coloredpoint")) {
			RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].lighting2 = Integer
					.parseInt(m_tagText);
		}

	}

	/**
	 * Sets one byte of a colour: inside a ColoredPoint it targets the current point's c, otherwise
	 * BackColor. The BackColor element sets the outer tag away from coloredpoint, so its channels
	 * land in the else branch.
	 */
	private void colorVal(int mask, int shift) {
		if (m_outerTag.equals("coloredpoint")) {
			RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].c &= mask;
			RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].c |= Integer
					.parseInt(m_tagText) << shift;
		} else {
			BackColor &= mask;
			BackColor |= Integer.parseInt(m_tagText) << shift;
		}
	}

	/**
	 * Same as colorVal but for c2, with no BackColor case, since Alpha2 to Blue2 appear only
	 * inside ColoredPoint.
	 */
	private void colorVal2(int mask, int shift) {
		RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].c2 &= mask;
		RenderRanges[m_rangeIdx].aPnt[m_coloredPointIdx].c2 |= Integer
				.parseInt(m_tagText) << shift;
	}


	/**
	 * No per-document set-up is needed: loadFromXML sets m_version before parsing, and the cursors
	 * are reset by their list elements.
	 */
	public void startDocument() throws Exception {
	}


	public void endDocument() throws Exception {
	}


	/**
	 * Keeps only the latest text; endElement parses it when the enclosing element closes.
	 */
	public void text(String str) throws Exception {
		m_tagText = str;

	}

	/**
	 * Writes every field in a fixed order that read mirrors for the newest version, so any change
	 * here must be matched there. Ambience is written before RearSlabPolygonTransparency, as read
	 * expects.
	 */
	public void write(hdrcSerializer ser) throws IOException {
		ser.writeInt(cbSize);
		ser.writeInt(Reserved);
		ser.writeInt(Mask);
		ser.writeInt(Flags);
		ser.writeInt(FlagsMask);
		ser.writeInt(RenderType);
		Transform.write(ser);
		ser.writeFloat(Zoom);
		ser.writeInt(ColorModel);
		ser.writeInt(Quality);
		ser.writeInt(LightModel);
		ser.writeInt(DesiredFPS);
		ser.writeInt(RenderRangeMin);
		ser.writeInt(RenderRangeMax);
		int i;
		for (i = 0; i < 8; i++) {
			RenderRanges[i].write(ser);
		}
		ser.writeFloat(ViewAngle);
		ser.writeFloat(SlabThickness);
		ser.writeInt(GradInsenSlab);
		CropBox.write(ser);
		ser.writeInt(BackColor);
		ser.writeInt(Brightness);
		ser.writeInt(Shininess);
		ser.writeInt(Reflection);
		ser.writeInt(RaycastingPrecision);
		ser.writeInt(RenderSamples);
		ser.writeInt(CutPlanesMode);
		for (i = 0; i < CutPlanes.length; i++) {
			CutPlanes[i].write(ser);
		}
		RenderImageSize.write(ser);
		ser.writeShort(AutoNav);
		ser.writeDouble(AutoNavSpeed);
		ser.writeInt(NumRenderingThreads);
		ser.writeInt(StereoMode);
		ser.writeDouble(StereoSeparation);
		LightParams.write(ser);
		ser.writeInt(MinQualityBias);
		ser.writeInt(FrontSlabPolygonTransparency);
		ser.writeInt(Ambience);
		ser.writeInt(RearSlabPolygonTransparency);
	}

	public void read(hdrcSerializer sr) throws IOException {
		// Integer.MAX_VALUE passes every version test below, so the full current layout is read.
		read(sr, Integer.MAX_VALUE);
	}

	/**
	 * ver is the stream format version: fields added later are read only once ver reaches their
	 * threshold, and otherwise keep their current values. Example: ver 21 reads Reserved and
	 * MinQualityBias but not the last three ints.
	 */
	public void read(hdrcSerializer sr, int ver) throws IOException {
		int i;
		cbSize = sr.readInt();
		// Reserved follows cbSize only from version 20 on.
		if (ver >= 20)
			Reserved = sr.readInt();
		Mask = sr.readInt();
		Flags = sr.readInt();
		FlagsMask = sr.readInt();
		// Streams up to version 13 get flag 0x100 forced on, as XML files before 2300 do.
		if (ver <= 13) {
			Flags |= 0x100;
			FlagsMask |= 0x100;
		}
		RenderType = sr.readInt();
		Transform.read(sr);
		Zoom = sr.readFloat();
		ColorModel = sr.readInt();
		Quality = sr.readInt();
		LightModel = sr.readInt();
		DesiredFPS = sr.readInt();
		RenderRangeMin = sr.readInt();
		RenderRangeMax = sr.readInt();

		if (ver >= 11) {
			for (i = 0; i < 8; i++) {
				RenderRanges[i].read(sr, ver);
			}
		} else {
			// Before version 11 only four ranges are stored, and ranges 4 to 7 keep their current
			// contents.
			for (i = 0; i < 4; i++) {
				RenderRanges[i].read(sr, ver);
			}
		}

		ViewAngle = sr.readFloat();
		SlabThickness = sr.readFloat();
		GradInsenSlab = sr.readInt();
		CropBox.read(sr);
		BackColor = sr.readInt();
		Brightness = sr.readInt();
		Shininess = sr.readInt();
		Reflection = sr.readInt();
		RaycastingPrecision = sr.readInt();
		RenderSamples = sr.readInt();
		CutPlanesMode = sr.readInt();

		int rr_nCutPlanes = 16;
		// Before version 17 only eight planes follow, into slots 0 to 7; slots 8 to 15 are
		// untouched.
		if (ver < 17) {
			rr_nCutPlanes = 8;
		}
		for (i = 0; i < rr_nCutPlanes; i++) {
			CutPlanes[i].read(sr);
		}
		RenderImageSize.read(sr);
		AutoNav = sr.readShort();
		AutoNavSpeed = sr.readDouble();
		// NumRenderingThreads and StereoMode are read from version 4, StereoSeparation from 5 and
		// LightParams from 7.
		if (ver >= 4) {
			NumRenderingThreads = sr.readInt();
			StereoMode = sr.readInt();
		}
		if (ver >= 5) {
			StereoSeparation = sr.readDouble();
		}

		if (ver >= 7) {
			LightParams.read(sr);
		}
		if (ver >= 20) {
			MinQualityBias = sr.readInt();
		}
		// The order matches write: front transparency, then Ambience, then rear transparency.
		if (ver >= 22) {
			FrontSlabPolygonTransparency = sr.readInt();
			Ambience = sr.readInt();
			RearSlabPolygonTransparency = sr.readInt();
		}
	}
	public void setCbSize(int cbSize) {
		this.cbSize = cbSize;
	}
	public int getCbSize(){
		return cbSize;
	}
	public void setMask(int mask) {
		this.Mask = mask;
	}
	public int getMask(){
		return Mask;
	}
	public void setReserved(int reserved) {
		this.Reserved = reserved;
	}
	public int getReserved(){
		return Reserved;
	}
	public void setFlags(int flags) {
		this.Flags = flags;
	}
	public int getFlags(){
		return Flags;
	}
	public void setFlagsMask(int flagsMask) {
		this.FlagsMask = flagsMask;
	}
	public int getFlagsMask(){
		return FlagsMask;
	}
	public void setRenderType(int renderType) {
		this.RenderType = renderType;
	}
	public int getRenderType(){
		return RenderType;
	}
	/**
	 * Stores the caller's object itself, so later changes the caller makes to it show up here.
	 */
	public void setTransform(MATRIX44D transform) {
		this.Transform = transform;
	}
	public MATRIX44D getTransform(){
		return Transform;
	}
	public void setZoom(float zoom) {
		this.Zoom = zoom;
	}
	public float getZoom(){
		return Zoom;
	}
	public void setColorModel(int colorModel) {
		this.ColorModel = colorModel;
	}
	public int getColorModel(){
		return ColorModel;
	}
	public void setQuality(int quality) {
		this.Quality = quality;
	}
	public int getQuality(){
		return Quality;
	}
	public void setLightModel(int lightModel) {
		this.LightModel = lightModel;
	}
	public int getLightModel(){
		return LightModel;
	}
	public void setDesiredFPS(int desiredFPS) {
		this.DesiredFPS = desiredFPS;
	}
	public int getDesiredFPS(){
		return DesiredFPS;
	}
	public void setRenderRangeMin(int renderRangeMin) {
		this.RenderRangeMin = renderRangeMin;
	}
	public int getRenderRangeMin(){
		return RenderRangeMin;
	}
	public void setRenderRangeMax(int renderRangeMax) {
		this.RenderRangeMax = renderRangeMax;
	}
	public int getRenderRangeMax(){
		return RenderRangeMax;
	}
	/**
	 * The array must keep eight non-null entries; the constructor, saveToXML, write and read all
	 * assume that size.
	 */
	public void setRenderRanges(RENDER_RANGE_PARAMS[] renderRanges) {
		this.RenderRanges = renderRanges;
	}
	/**
	 * Returns the live array, so changes made through it alter this object.
	 */
	public RENDER_RANGE_PARAMS[] getRenderRanges(){
		return RenderRanges;
	}
	public void setViewAngle(float viewAngle) {
		this.ViewAngle = viewAngle;
	}
	public float getViewAngle(){
		return ViewAngle;
	}
	public void setSlabThickness(float slabThickness) {
		this.SlabThickness = slabThickness;
	}
	public float getSlabThickness(){
		return SlabThickness;
	}
	public void setGradInsenSlab(int gradInsenSlab) {
		this.GradInsenSlab = gradInsenSlab;
	}
	public int getGradInsenSlab(){
		return GradInsenSlab;
	}
	public void setCropBox(CROP_BOX_PARAMS cropBox) {
		this.CropBox = cropBox;
	}
	public CROP_BOX_PARAMS getCropBox(){
		return CropBox;
	}
	public void setBackColor(int backColor) {
		this.BackColor = backColor;
	}
	public int getBackColor(){
		return BackColor;
	}
	public void setBrightness(int brightness) {
		this.Brightness = brightness;
	}
	public int getBrightness(){
		return Brightness;
	}
	public void setShininess(int shininess) {
		this.Shininess = shininess;
	}
	public int getShininess(){
		return Shininess;
	}
	public void setReflection(int reflection) {
		this.Reflection = reflection;
	}
	public int getReflection(){
		return Reflection;
	}
	public void setRaycastingPrecision(int raycastingPrecision) {
		this.RaycastingPrecision = raycastingPrecision;
	}
	public int getRaycastingPrecision(){
		return RaycastingPrecision;
	}
	public void setRenderSamples(int renderSamples) {
		this.RenderSamples = renderSamples;
	}
	public int getRenderSamples(){
		return RenderSamples;
	}
	public void setCutPlanesMode(int cutPlanesMode) {
		this.CutPlanesMode = cutPlanesMode;
	}
	public int getCutPlanesMode(){
		return CutPlanesMode;
	}
	/**
	 * The array must keep sixteen non-null entries; combineWith, getDifferingParams, ourClone and
	 * saveToXML all index up to 16.
	 */
	public void setCutPlanes(CUT_PLANE_PARAMS[] cutPlanes) {
		this.CutPlanes = cutPlanes;
	}
	public CUT_PLANE_PARAMS[] getCutPlanes(){
		return CutPlanes;
	}
	public void setRenderImageSize(SIZE renderImageSize) {
		this.RenderImageSize = renderImageSize;
	}
	public SIZE getRenderImageSize(){
		return RenderImageSize;
	}

	/**
	 * A flag counts only when it is also set in FlagsMask. RT_PARALLEL checks RF_USE_SLAB_PAR, the
	 * thick MIP, faded MIP and MinIP types check RF_USE_SLAB_MIP, and any other type returns false.
	 */
	public boolean rearCutEnabled() {
		if (RenderType == RT_PARALLEL && (Flags & RF_USE_SLAB_PAR & FlagsMask) != 0) {
			return true;
		} else if ((RenderType == RT_THICK_FADED_MIP || RenderType == RT_THICK_MIP || RenderType == RT_THICK_MINIP)
				&& (Flags & RF_USE_SLAB_MIP & FlagsMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lists only the groups whose Mask bit is set, one per line. Groups after RenderImageSize are
	 * not printed even when they are present.
	 */
	public String toString () {
		String ret = "";

		// 1. Render Type
		if ((Mask & 1) != 0) {
			ret += "Render Type = " + RenderType + "\n";
		}
		// 1. Transform
		if ((Mask & 0x3E) != 0) {
			// The matrix is printed whenever any of the five Transform bits is set.
			ret += "Transform = " + Transform.toString() + "\n";
		}
		// 2. Zoom
		if ((Mask & 0x40) != 0) {
			ret += "Zoom = " + Zoom + "\n";
		}
		// 3. Color Model
		if ((Mask & 0x80) != 0)
			ret += "Color Model = " + ColorModel + "\n";
		// 4. Quality
		if ((Mask & 0x100) != 0)
			ret += "Quality = " + Quality + "\n";
		// 5. LightModel
		if ((Mask & 0x200) != 0)
			ret += "Light Model = " + LightModel + "\n";
		// 6. DesiredFPS
		if ((Mask & 0x400) != 0)
			ret += "Desired FPS = " + DesiredFPS + "\n";
		// 7. RenderRangeMin/Max
		if ((Mask & 0x800) != 0) {
			ret += "Min/Max = " + RenderRangeMin + "/" + RenderRangeMax + "\n";
		}
		// 8. RenderRanges
		if ((Mask & 0x1000) != 0) {
			ret += "RenderRanges = (Implement me)\n";
		}
		// 9. ViewAngle
		if ((Mask & 0x2000) != 0)
			ret += "View Angle = " + ViewAngle + "\n";
		// 10. SlabThickness
		if ((Mask & 0x4000) != 0)
			ret += "Slab Thickness = " + SlabThickness + "\n";
		// 11. CutTransparency
		if ((Mask & 0x8000) != 0)
			ret += "Gradient Insensitive Slab = " + GradInsenSlab + "\n";
		// 12. CropBox
		if ((Mask & 0x10000) != 0)
			ret += "Crop Box = (Implement me)\n";

		// 13. BackColor / Brightness / Shininess / Reflection / Raycasting
		// Precision
		if ((Mask & 0x20000) != 0)
			ret += "Back Color = " + BackColor + "\n";

		if ((Mask & 0x40000) != 0)
			ret += "Brightness = " + Brightness + "\n";
		if ((Mask & 0x80000) != 0)
			ret += "Shininess = " + Shininess + "\n";
		if ((Mask & 0x100000) != 0)
			ret += "Reflection = " + Reflection + "\n";
		if ((Mask & 0x200000) != 0)
			ret += "Raycasting Precision = " + RaycastingPrecision + "\n";
		// 14. RenderSamples
		if ((Mask & 0x400000) != 0)
			ret += "Render Samples = " + RenderSamples + "\n";

		// 14. CutPlanes
		if ((Mask & 0x800000) != 0) {
			ret += "Cut Planes = ";
			// All sixteen planes are printed in slot order, whatever their Status.
			for (int iCPM = 0; iCPM < 16; iCPM++)
			{
				ret += "Status = " + CutPlanes[iCPM].Status + " Type = " +
				CutPlanes[iCPM].Type + "{ " +
				CutPlanes[iCPM].Plane.a + "," +
				CutPlanes[iCPM].Plane.b + "," +
				CutPlanes[iCPM].Plane.c + "," +
				CutPlanes[iCPM].Plane.d + " }" +
				"\n";
			}
		}

		// 15. RenderImageSize
		if ((Mask & 0x1000000) != 0) {
			ret += "Image Width/Height = " + RenderImageSize.cx + "/" + RenderImageSize.cy + "\n";
		}

		return ret;
	}

	/**
	 * True only for RT_PERSPECTIVE, RT_THICK_MIP_PERSPECTIVE and RT_THICK_MINIP_PERSPECTIVE.
	 */
	public static boolean isRenderTypePerspective(int renderType) {
		boolean ret = false;
		switch (renderType) {
			case RT_PERSPECTIVE:
			case RT_THICK_MIP_PERSPECTIVE:
			case RT_THICK_MINIP_PERSPECTIVE:
				ret = true;
			break;
		}
		return ret;
	}


}

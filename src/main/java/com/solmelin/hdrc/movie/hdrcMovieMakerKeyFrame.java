package com.solmelin.hdrc.movie;

import com.solmelin.hdrc.hdrcSerializerJava;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class that collects various parameters associated with a single keyframe used
 * in hdrcMovieMaker class.
 * 
 * Each keyframe contains a RENDER_PARAMS object (and a second one for window
 * types 1 to 5), together with the segment length, distances, frame index and
 * interpolation type of the keyframe.
 */

public class hdrcMovieMakerKeyFrame {

	public RENDER_PARAMS m_parms1; // params at the beginning of the segment
	public RENDER_RANGE_PARAMS[][] m_upperTFs1;
	public RENDER_PARAMS m_parms2; // params to reach at the end of the segment
	public RENDER_RANGE_PARAMS[][] m_upperTFs2;

	public double m_segmentLength; // how long does it take to get to the NEXT keyframe from this
	public double m_segmentStart;
	public double m_actualDist;
	public double m_travelDist; // distance covered from 0 to this point

	public int m_frameIdx;

	public int m_interpType;
	public int m_windowType;

	public static final int MMKF_INTERP_LINEAR = 0;
	public static final int MMKF_INTERP_CATMULL_ROM = 1;
	public static final int MMKF_INTERP_B_SPLINE = 2;

	public hdrcMovieMakerKeyFrame(RENDER_PARAMS parms1, double segmentLength, int interpType) {
		// Window type 0 keeps m_parms2 and both transfer-function arrays null.
		this(parms1, null, null, null, 0, segmentLength, interpType);
	}

	public hdrcMovieMakerKeyFrame(RENDER_PARAMS parms1, RENDER_PARAMS parms2, int windowType, double segmentLength,
			int interpType) {
		this(parms1, null, parms2, null, windowType, segmentLength, interpType);
	}

	public hdrcMovieMakerKeyFrame(RENDER_PARAMS parms1, RENDER_RANGE_PARAMS[][] upperTFs1, RENDER_PARAMS parms2,
			RENDER_RANGE_PARAMS[][] upperTFs2, int windowType, double segmentLength, int interpType) {
		m_segmentLength = segmentLength;
		m_interpType = interpType;
		m_windowType = windowType;

		// A null parms1 becomes a default RENDER_PARAMS, so m_parms1 is never null; load and save
		// use it without checking.
		if (parms1 != null) {
			m_parms1 = parms1.ourClone();
		} else {
			m_parms1 = new RENDER_PARAMS();
		}
		if (upperTFs1 != null) {
			m_upperTFs1 = cloneTFs(upperTFs1);
		}

		// Only window types 1 to 5 get a second params set, which save writes for every type but 0
		// and 6. Any type outside 0 to 6 throws.
		switch (m_windowType) {
		case hdrcMovie.WINDOW_TYPE_RED_BLUE:
		case hdrcMovie.WINDOW_TYPE_FUSION_ADD:
		case hdrcMovie.WINDOW_TYPE_FUSION_AVE:
		case hdrcMovie.WINDOW_TYPE_FUSION_MAX:
		case hdrcMovie.WINDOW_TYPE_WINDOW:
			if (parms2 != null) {
				m_parms2 = parms2.ourClone();
			} else {
				m_parms2 = new RENDER_PARAMS();
			}
			if (upperTFs2 != null) {
				m_upperTFs2 = cloneTFs(upperTFs2);
			}
			break;
		case hdrcMovie.WINDOW_TYPE_STANDARD:
		case hdrcMovie.WINDOW_TYPE_4D:
			// m_parms2 is kept as null for those two cases
			break;
		default:
			throw new RuntimeException("Invalid window type!");
		}
	}

	/**
	 * Deep copy with exactly 8 channels per row: source rows must hold at least 8 entries and only
	 * the first 8 are kept. A null source row stays all null, and a null channel inside a row
	 * becomes a default RENDER_RANGE_PARAMS.
	 */
	protected RENDER_RANGE_PARAMS[][] cloneTFs(RENDER_RANGE_PARAMS[][] src) {
		if (src == null)
			return null;

		// make a deep copy
		RENDER_RANGE_PARAMS[][] clone = new RENDER_RANGE_PARAMS[src.length][];
		for (int i = 0; i < clone.length; i++) {
			clone[i] = new RENDER_RANGE_PARAMS[8];

			if (src[i] == null)
				continue;

			for (int chan = 0; chan < clone[i].length; chan++) {
				if (src[i][chan] != null) {
					clone[i][chan] = new RENDER_RANGE_PARAMS(src[i][chan]);
				} else {
					clone[i][chan] = new RENDER_RANGE_PARAMS();
				}

			}

		}

		return clone;
	}

	public void load(DataInputStream dis) throws IOException {
		// Integer.MAX_VALUE is a version from 18 on, so this reads the layout save(dos) writes.
		load(dis, Integer.MAX_VALUE);
	}

	public void load(DataInputStream dis, int version) throws IOException {
		// Versions from 18 on use the window-type layout; older ones are read as 17.
		if (version >= 18)
			load18(dis, version);
		else
			load17(dis, version);
	}

	void load18(DataInputStream dis, int version) throws IOException {
		hdrcSerializerJava ser = new hdrcSerializerJava(dis, null);

		// Field order must mirror save18: window type, one or two params blocks, four doubles,
		// frame index, interpolation type.
		m_windowType = dis.readInt();
		if (m_windowType != hdrcMovie.WINDOW_TYPE_STANDARD && m_windowType != hdrcMovie.WINDOW_TYPE_4D) {
			// a keyframe built for window type 0 or 6 has no second params yet
			if (m_parms2 == null)
				m_parms2 = new RENDER_PARAMS();
			m_parms1.read(ser, version);
			m_parms2.read(ser, version);
		} else {
			m_parms1.read(ser, version);
		}

		m_segmentLength = dis.readDouble();
		m_segmentStart = dis.readDouble();
		m_actualDist = dis.readDouble();
		m_travelDist = dis.readDouble();

		m_frameIdx = dis.readInt();
		m_interpType = dis.readInt();
	}

	/**
	 * This layout has no window type or second params, so m_windowType and m_parms2 keep their
	 * current values.
	 */
	void load17(DataInputStream dis, int version) throws IOException {
		hdrcSerializerJava ser = new hdrcSerializerJava(dis, null);
		m_parms1.read(ser, version);
		m_segmentLength = dis.readDouble();
		m_segmentStart = dis.readDouble();
		m_actualDist = dis.readDouble();
		m_travelDist = dis.readDouble();

		m_frameIdx = dis.readInt();
		m_interpType = dis.readInt();
	}

	/**
	 * Writes the same layout as save18.
	 */
	public void save(DataOutputStream dos) throws IOException {
		hdrcSerializerJava ser = new hdrcSerializerJava(null, dos);

		dos.writeInt(m_windowType);
		// m_parms2 must be non-null here for every type other than 0 and 6.
		if (m_windowType != hdrcMovie.WINDOW_TYPE_STANDARD && m_windowType != hdrcMovie.WINDOW_TYPE_4D) {
			m_parms1.write(ser);
			m_parms2.write(ser);
		} else {
			m_parms1.write(ser);
		}

		dos.writeDouble(m_segmentLength);
		dos.writeDouble(m_segmentStart);
		dos.writeDouble(m_actualDist);
		dos.writeDouble(m_travelDist);

		dos.writeInt(m_frameIdx);

		dos.writeInt(m_interpType);
	}

	public void save(DataOutputStream dos, int version) throws IOException {
		// Versions from 18 on use the window-type layout, as load does.
		if (version >= 18)
			save18(dos);
		else
			save17(dos);
	}

	/**
	 * Omits m_windowType and m_parms2, so reading this back restores only the first params.
	 */
	public void save17(DataOutputStream dos) throws IOException {
		hdrcSerializerJava ser = new hdrcSerializerJava(null, dos);
		m_parms1.write(ser);
		dos.writeDouble(m_segmentLength);
		dos.writeDouble(m_segmentStart);
		dos.writeDouble(m_actualDist);
		dos.writeDouble(m_travelDist);

		dos.writeInt(m_frameIdx);

		dos.writeInt(m_interpType);
	}

	public void save18(DataOutputStream dos) throws IOException {
		hdrcSerializerJava ser = new hdrcSerializerJava(null, dos);

		dos.writeInt(m_windowType);
		if (m_windowType != hdrcMovie.WINDOW_TYPE_STANDARD && m_windowType != hdrcMovie.WINDOW_TYPE_4D) {
			m_parms1.write(ser);
			m_parms2.write(ser);
		} else {
			m_parms1.write(ser);
		}

		dos.writeDouble(m_segmentLength);
		dos.writeDouble(m_segmentStart);
		dos.writeDouble(m_actualDist);
		dos.writeDouble(m_travelDist);

		dos.writeInt(m_frameIdx);

		dos.writeInt(m_interpType);
	}
}

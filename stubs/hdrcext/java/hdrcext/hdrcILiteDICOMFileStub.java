/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins"): the natives
 * of com.solmelin.hdrc.hdrcILiteDICOMFile. Tag calls act on this file, then the related ones in
 * their order.
 */
package hdrcext;

import com.solmelin.hdrc.hdrcILiteDICOMFile;
import com.solmelin.hdrcsrv.DICOM_TAG_DATA;
import com.solmelin.hdrcsrv.DICOM_TAG_REQUEST;
import com.solmelin.hdrcsrv.SET_TAGS_RESULT;

public class hdrcILiteDICOMFileStub {
	/** HRESULT_FROM_WIN32(ERROR_NOT_FOUND): the file holds no such tag. */
	static final int E_NOT_FOUND = 0x80070490;

	public static long getID(hdrcILiteDICOMFile self, long nid) {
		return Handles.get(nid, Dicom.class) != null ? nid : 0;
	}

	public static long releaseSessionResources(hdrcILiteDICOMFile self, long nid) {
		if (Handles.get(nid, Dicom.class) == null)
			return Engine.E_INVALIDARG;
		Handles.remove(nid);
		return 0;
	}

	public static long releaseSessionAllResources(hdrcILiteDICOMFile self, long nid, long[] related) {
		long hr = releaseSessionResources(self, nid);
		for (int i = 0; related != null && i < related.length; i++)
			if (releaseSessionResources(self, related[i]) != 0)
				hr = Engine.E_INVALIDARG;
		return hr;
	}

	/** This file's Dicom and the related ones'; null where a handle is not a held file. */
	private static Dicom[] files(long nid, long[] related) {
		Dicom[] files = new Dicom[1 + (related == null ? 0 : related.length)];
		for (int i = 0; i < files.length; i++)
			files[i] = Handles.get(i == 0 ? nid : related[i - 1], Dicom.class);
		return files;
	}

	/**
	 * Row f of out (made when missing) gets file f's value of each request: value m_index of the
	 * tag, as the request's m_dataType; DCTD_INVALID where the file lacks it or is not held.
	 */
	public static int getTags(hdrcILiteDICOMFile self, long nid, DICOM_TAG_DATA[][] out, long[] related,
			DICOM_TAG_REQUEST[] requests) {
		Dicom[] files = files(nid, related);
		if (files[0] == null || out == null || requests == null || out.length < files.length)
			return Engine.E_INVALIDARG;
		for (int f = 0; f < files.length; f++) {
			if (out[f] == null || out[f].length < requests.length)
				out[f] = new DICOM_TAG_DATA[requests.length];
			for (int r = 0; r < requests.length; r++) {
				if (out[f][r] == null)
					out[f][r] = new DICOM_TAG_DATA();
				value(files[f], requests[r], out[f][r]);
			}
		}
		return 0;
	}

	private static void value(Dicom file, DICOM_TAG_REQUEST q, DICOM_TAG_DATA d) {
		int tag = q.m_tag == null ? -1 : q.m_tag.getGroup() << 16 | q.m_tag.getElement();
		d.m_type = DICOM_TAG_DATA.DCTD_INVALID;
		if (file == null || tag == -1)
			return;
		if (q.m_dataType == DICOM_TAG_DATA.DCTD_STRING) {
			d.m_stringData = file.string(tag, q.m_index);
			if (d.m_stringData != null)
				d.m_type = q.m_dataType;
			return;
		}
		double v = file.number(tag, q.m_index);
		if (Double.isNaN(v) || q.m_dataType < DICOM_TAG_DATA.DCTD_UBYTE || q.m_dataType > DICOM_TAG_DATA.DCTD_FLOAT64)
			return;
		d.m_type = q.m_dataType;
		if (q.m_dataType >= DICOM_TAG_DATA.DCTD_FLOAT32)
			d.m_floatData = v;
		else
			d.m_intData = (long) v;
	}

	/**
	 * The values to set never reach native code (the wrapper keeps them), so nothing is changed:
	 * per file and request S_FALSE (1) where the file holds the tag, which keeps its value, else
	 * E_NOT_FOUND; E_INVALIDARG for a file that is not held.
	 */
	public static int setTags(hdrcILiteDICOMFile self, long nid, long[] related, DICOM_TAG_REQUEST[] requests,
			SET_TAGS_RESULT result) {
		Dicom[] files = files(nid, related);
		if (files[0] == null || requests == null || result == null)
			return Engine.E_INVALIDARG;
		result.SetSize(files.length, requests.length);
		for (int f = 0; f < files.length; f++)
			for (int r = 0; r < requests.length; r++) {
				DICOM_TAG_REQUEST q = requests[r];
				boolean has = q != null && q.m_tag != null && files[f] != null
						&& files[f].has(q.m_tag.getGroup() << 16 | q.m_tag.getElement());
				result.arrData[f][r] = files[f] == null ? Engine.E_INVALIDARG : has ? 1 : E_NOT_FOUND;
			}
		return 0;
	}
}

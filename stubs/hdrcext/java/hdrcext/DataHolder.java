/*
 * Part of the stand-in for the native library hdrcext (see README.md, "Stand-ins").
 */
package hdrcext;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A data holder (hdrcServerContext.getObjectDataHolder). The SDK says only that it holds binary
 * data on the server, the most recent when retrieved, and nothing of its types; so every type
 * holds the same plain report of the server's state, made when retrieveData asks: UTF-8 text, a
 * line "data holder <id> type <type>", then one line per object the server holds, by handle:
 * "volume <id> <dx> <dy> <dz> <sx> <sy> <sz> <bits>", "dicom <id> <path>" and
 * "job <id> <progress> <error>".
 */
public class DataHolder {
	public final int type;

	public DataHolder(int type) {
		this.type = type;
	}

	public byte[] data(long id) {
		StringBuilder s = new StringBuilder("data holder " + id + " type " + type + "\n");
		Handles.all(Volume.class).forEach((h, v) -> s.append(String.format(Locale.ROOT, "volume %d %d %d %d %g %g %g %d\n",
				h, v.dx, v.dy, v.dz, v.spacing[0], v.spacing[1], v.spacing[2], v.bits)));
		Handles.all(Dicom.class).forEach((h, d) -> s.append("dicom " + h + " " + d.path + "\n"));
		Handles.all(ServerJob.class).forEach((h, j) -> {
			com.solmelin.hdrc.hdrcJobInfo info = new com.solmelin.hdrc.hdrcJobInfo(0, 0);
			ServerJob.info(h, info);
			s.append("job " + h + " " + info.m_prog + " " + info.m_err + "\n");
		});
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The server's answer on the stream to CID_RETRIEVE_DATA (22), whose request goes on with the
	 * submethod (0: retrieve), the holder's id and a maximum size (unused): the method id, the
	 * submethod and a result code (E_INVALIDARG for an unknown holder or submethod, then no data),
	 * then the byte count and the bytes.
	 */
	static void retrieve(ByteBuffer request, ByteArrayOutputStream answer) {
		int submethod = request.remaining() >= 4 ? request.getInt() : -1;
		long id = request.remaining() >= 8 ? request.getLong() : 0;
		DataHolder h = Handles.get(id, DataHolder.class);
		byte[] data = h != null && submethod == 0 ? h.data(id) : new byte[0];
		Stream.put(answer, 22, 4);
		Stream.put(answer, submethod, 4);
		Stream.put(answer, h != null && submethod == 0 ? 0 : Engine.E_INVALIDARG, 4);
		Stream.put(answer, data.length, 4);
		answer.write(data, 0, data.length);
	}
}

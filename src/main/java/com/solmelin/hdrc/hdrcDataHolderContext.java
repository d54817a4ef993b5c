package com.solmelin.hdrc;

import com.solmelin.hdrcsrv.hdrcDefines;
import com.solmelin.hdrcsrv.hdrcsrvsdConstants;

import java.io.IOException;

/**
 * A holder for loosely coupled, medium-size binary data.
 * This is a convenient solution for situations where you have data
 * on the server that you want to send to the client but not tie
 * up server-side resources with.
 */
public class hdrcDataHolderContext implements hdrcsrvsdConstants {
	// this is the reference to the internal ID of the underlying data holder object that lives
	// within the DLL
	private long Id;
	
	// We keep a reference to the server context that is managing this object.
	private hdrcServerContext m_serverContext;
	
	// We also keep a reference to the serializer that is managing this object.
	private hdrcSerializer m_ser;
	
	/**
	 * Don't associate data at the client side.  This is associated with the
	 * server side object managed within the DLL.
	 * */
	public void storeData(long cbData, byte[] data) {
	}
	
	/**
	 * Instead, data is retrieved from the server.  This must be the most
	 * recent data, as the server side data may have been updated.
	 * */
	public byte[] retrieveData(long cbMax) throws IOException {
        int sz;
        // The whole request and reply run between beginServerCall and endServerCall, which also
        // runs when an IOException ends the call.
        m_serverContext.beginServerCall();
        try {
            // data holder method, retrieve-data submethod
            m_ser.writeInt(hdrcDefines.CID_RETRIEVE_DATA);
            m_ser.writeInt(0);
            m_ser.writeLong(Id);
            // now the max, this value -- currently we don't use it.
            m_ser.writeInt(0);
            m_ser.flush();
            // skip the response header, then read the data.
            m_ser.readInt();
            m_ser.readInt();
            m_ser.readInt();
            // The reply is three discarded ints and then a byte count. The buffer is exactly that
            // size, so a count of zero returns an empty array and a negative count throws
            // NegativeArraySizeException.
            sz = m_ser.readInt();
            byte[] buf = new byte[sz];
            m_ser.readFully(buf);
            return buf;
        } finally {
            m_serverContext.endServerCall();
        }
	}
	
	public hdrcDataHolderContext(hdrcServerContext serverContext, hdrcSerializer ser, long Id) {
		this.Id = Id;
		m_serverContext = serverContext;
		m_ser = ser;
	}
}

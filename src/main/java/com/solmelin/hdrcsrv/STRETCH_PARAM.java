/*
 * Carries source size, start offset, a factor and destination size for a stretch. write and read
 * move the seven fields in declaration order: four ints, m_d as a 4-byte float, then two more
 * ints. The two methods must keep that order and those widths in step.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class STRETCH_PARAM {
    public int m_srcWidth;
    public int m_srcHeight;
    public int m_startX;
    public int m_startY;
    public float m_d;
    public int m_destWidth;
    public int m_destHeight;
    
    public void write(hdrcSerializer ser) throws IOException {
        ser.writeInt(m_srcWidth);
        ser.writeInt(m_srcHeight);
        ser.writeInt(m_startX);
        ser.writeInt(m_startY);
        ser.writeFloat(m_d);
        ser.writeInt(m_destWidth);
        ser.writeInt(m_destHeight);
    }
    
    public void read(hdrcSerializer ser) throws IOException {
        m_srcWidth = ser.readInt();
        m_srcHeight = ser.readInt();
        m_startX = ser.readInt();
        m_startY = ser.readInt();
        m_d = ser.readFloat();
        m_destWidth = ser.readInt();
        m_destHeight = ser.readInt();
    }

}

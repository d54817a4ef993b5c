/*
 * Holds render range settings plus up to MAX_POINT_CNT colored points, of which the first iPnt are
 * in use. write and read move Type, Status and the count as ints, followed by that many points.
 * The copy constructor duplicates each point's fields into fresh COLORED_POINT objects, so the
 * copy and the source never share points.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class RENDER_RANGE_PARAMS {
    private static final int MAX_POINT_CNT = 50;
    
    public RENDER_RANGE_PARAMS() {
        // Field initializers run before constructor bodies even though aPnt is declared further
        // down, so the array already exists here. Each slot is filled so that read can call
        // aPnt[i].read directly.
        for (int i = 0; i < aPnt.length; i++) {
            aPnt[i] = new COLORED_POINT();
        }
    }
    public RENDER_RANGE_PARAMS(RENDER_RANGE_PARAMS x) {
        Type = x.Type;
        Status = x.Status;
        iPnt = x.iPnt;
        for (int i = 0; i < MAX_POINT_CNT; i++)
        {
            aPnt[i] = new COLORED_POINT();
            aPnt[i].x = x.aPnt[i].x;
            aPnt[i].y = x.aPnt[i].y;
            aPnt[i].y2 = x.aPnt[i].y2;
            aPnt[i].c = x.aPnt[i].c;
            aPnt[i].c2 = x.aPnt[i].c2;
            aPnt[i].lighting1 = x.aPnt[i].lighting1;
            aPnt[i].lighting2 = x.aPnt[i].lighting2;
        }
    }
    public int     Type;
    public int     Status;
    public int iPnt;
    public COLORED_POINT[] aPnt = new COLORED_POINT[MAX_POINT_CNT];
    public void write(hdrcSerializer ser) throws IOException {
        ser.writeInt(Type);
        ser.writeInt(Status);
        ser.writeInt(iPnt);
        // Only the first iPnt points are written; the reader takes its loop count from the int
        // written just before them.
        for (int i = 0; i < iPnt; i++)
            aPnt[i].write(ser);
    }
    
    public void read(hdrcSerializer ser) throws IOException {
        // Passes Integer.MAX_VALUE as cb to each point's read.
        read(ser, Integer.MAX_VALUE);
    }

    public void read(hdrcSerializer ser, int cb) throws IOException {
        Type = ser.readInt();
        Status = ser.readInt();
        int cnt = ser.readInt();
        // The count must fit the current aPnt array, which setAPnt can replace; otherwise reading
        // stops before any point is touched.
        if (cnt < 0 || cnt > aPnt.length) {
            throw new IOException("Invalid point count: " + cnt);
        }
        iPnt = cnt;
        for (int i = 0; i < iPnt; i++)
            aPnt[i].read(ser, cb);
    }
    
	public void setType(int type) {
		Type = type;
	}
	public int getType() {
		return Type;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public int getStatus() {
		return Status;
	}
	public void setIPnt(int iPnt1) {
		iPnt = iPnt1;
	}
	public int getIPnt() {
		return iPnt;
	}
	public void setAPnt(COLORED_POINT[] apnt) {
		aPnt = apnt;
	}
	public COLORED_POINT[] getAPnt() {
		return aPnt;
	}
}

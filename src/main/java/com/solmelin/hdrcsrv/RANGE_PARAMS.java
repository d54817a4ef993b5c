/*
 * Holds an integer Min/Max pair with bean accessors and serializes it as two ints, Min first; read
 * must consume exactly the order that write produces.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class RANGE_PARAMS {
    public int Min;
    public int Max;

    public void read(hdrcSerializer ser) throws IOException {
        Min = ser.readInt();
        Max = ser.readInt();
    }
    
    public void write(hdrcSerializer ser) throws IOException {
        ser.writeInt(Min);
        ser.writeInt(Max);
    }
    
	public void setMin(int min) {
		Min = min;
	}
	public int getMin() {
		return Min;
	}
	public void setMax(int max) {
		Max = max;
	}
	public int getMax() {
		return Max;
	}
}

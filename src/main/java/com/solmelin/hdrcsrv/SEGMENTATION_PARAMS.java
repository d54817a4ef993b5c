/*
 * Carries segmentation settings. write and read move cbSize, Mask, Type and BoxSize as ints and
 * then Connectivity as a double, in that order; read leaves the remaining fields untouched.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class SEGMENTATION_PARAMS {
    public int cbSize;
    public int Mask;
    public int Type;
    public int BoxSize;
    public double Connectivity;

    // the following fields are not serialized
    public int KernelSize;
    public int StepGranularity;
    public int ConnectivityMode;
    public double Range;
    public double ConnectivityRadius;

    public void write(hdrcSerializer ser) throws IOException {
        ser.writeInt(cbSize);
        ser.writeInt(Mask);
        ser.writeInt(Type);
        ser.writeInt(BoxSize);
        ser.writeDouble(Connectivity);
    }
    
    public void read(hdrcSerializer ser) throws IOException {
        cbSize = ser.readInt();
        Mask = ser.readInt();
        Type = ser.readInt();
        BoxSize = ser.readInt();
        Connectivity = ser.readDouble();
    }

}

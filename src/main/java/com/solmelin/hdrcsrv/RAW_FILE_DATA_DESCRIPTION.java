/*
 * Describes how one raw data file is laid out and serializes that description. The stream
 * constructor reads fields in exactly the order save writes them: the length-prefixed name bytes,
 * three longs, DataType, three shorts (BigEndian, NumBits, Signed), LinePitch, and then the min
 * and max values as doubles.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class RAW_FILE_DATA_DESCRIPTION {
    /**
     * Possible values of DataType.
     */
    public static final int FDT_INTEGER = 0;
    public static final int FDT_FLOAT = 1;
    
    public String FileName;
    public long NumSlices;
    public long Offset;
    public long SlicePitch;
    public int DataType;
    public boolean BigEndian;
    public short NumBits;
    public boolean Signed;
    public int LinePitch;
    
    public double MinValue, MaxValue;
    
    public RAW_FILE_DATA_DESCRIPTION() {
        
    }
    public RAW_FILE_DATA_DESCRIPTION(hdrcSerializer ser, int cb) throws IOException {
        // The length is checked before it sizes the name buffer, because a negative size would
        // make the allocation throw.
        int len = ser.readInt();
        if (len < 0) {
            throw new IOException("Invalid file name length: " + len);
        }
        byte[] b_name = new byte[len];
        
        ser.readFully(b_name);
        // Bytes are decoded with the platform default charset, the same one getBytes uses in save,
        // so a name round-trips under the same charset.
        FileName = new String(b_name);
        NumSlices = ser.readLong();
        Offset = ser.readLong();
        SlicePitch = ser.readLong();
        DataType = ser.readInt();
        // Booleans travel as shorts: save writes 1 or 0, and any nonzero value reads as true.
        BigEndian = ser.readShort() != 0;
        NumBits = ser.readShort();
        Signed = ser.readShort() != 0;
        LinePitch = ser.readInt();
        MinValue = ser.readDouble();
        MaxValue = ser.readDouble();
    }
    
    public void save(hdrcSerializer ser) throws IOException {
        byte[] b_name = FileName.getBytes();
        ser.writeInt(b_name.length);
        ser.writeFully(b_name);
        ser.writeLong(NumSlices);
        ser.writeLong(Offset);
        ser.writeLong(SlicePitch);
        ser.writeInt(DataType);
        ser.writeShort((short)(BigEndian ? 1 : 0));
        ser.writeShort(NumBits);
        ser.writeShort((short)(Signed ? 1 : 0));
        ser.writeInt(LinePitch);
        ser.writeDouble(MinValue);
        ser.writeDouble(MaxValue);
    }

}

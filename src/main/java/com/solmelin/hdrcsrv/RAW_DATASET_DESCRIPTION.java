/*
 * Describes a raw volume dataset: voxel dimension, spacing, orientation matrix and one descriptor
 * per data file. The stream constructor and save use the same order (Dimension, Spacing,
 * Orientation, file count, then each RAW_FILE_DATA_DESCRIPTION), so a saved description reads back
 * field for field. toString joins the file names for display.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class RAW_DATASET_DESCRIPTION {
    public VECTOR3L Dimension = new VECTOR3L();
    public VECTOR3D Spacing = new VECTOR3D();
    public MATRIX44D Orientation = new MATRIX44D();
    public int NumFiles;
    public RAW_FILE_DATA_DESCRIPTION[] Files;
    
    /**
     * Creates a single-file description in which only FileName is set; every other file field
     * keeps its default value.
     */
    public RAW_DATASET_DESCRIPTION(String filename) {
        Orientation.setIdentity();
        NumFiles = 1;
        Files = new RAW_FILE_DATA_DESCRIPTION[1];
        Files[0] = new RAW_FILE_DATA_DESCRIPTION();
        Files[0].FileName = filename;
    }
    /**
     * NumFiles stays 0 and Files stays null; save and toString still work because their loops run
     * zero times.
     */
    public RAW_DATASET_DESCRIPTION() {
        Orientation.setIdentity();
    }
    public RAW_DATASET_DESCRIPTION(hdrcSerializer ser, int cb) throws IOException {
        Dimension.read(ser);
        Spacing.read(ser);
        Orientation.read(ser);
        int cnt = ser.readInt();
        // A negative count is rejected before it can reach the array allocation. cb is passed on
        // unchanged to each file entry.
        if (cnt < 0) {
            throw new IOException("Invalid file count: " + cnt);
        }
        NumFiles = cnt;
        Files = new RAW_FILE_DATA_DESCRIPTION[NumFiles];
        for (int i = 0; i < NumFiles; i++) {
            Files[i] = new RAW_FILE_DATA_DESCRIPTION(ser, cb);
        }
    }
    
    public void save(hdrcSerializer ser) throws IOException {
        Dimension.write(ser);
        Spacing.write(ser);
        Orientation.write(ser);
        ser.writeInt(NumFiles);
        for (int i = 0; i < NumFiles; i++) {
            Files[i].save(ser);
        }
    }
    
    public String toString() {
        return toString(0);
    }
    
    /**
     * Each name is followed by ';', and a positive max_len keeps only the last max_len characters.
     * For example, "a.raw" and "b.raw" give "a.raw;b.raw;", and max_len 6 turns that into
     * "b.raw;".
     */
    public String toString(int max_len) {
        String name = "";
        for (int i = 0; i < NumFiles; i++) {
            name += Files[i].FileName + ";";
        }
        if (max_len > 0) {
            if (name.length() > max_len) {
                name = name.substring(name.length() - max_len, name.length());
            }
        }
        return name;
    }

}

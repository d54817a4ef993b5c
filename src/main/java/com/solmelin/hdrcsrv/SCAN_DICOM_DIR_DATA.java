/*
 * Holds parallel arrays of file ids and paths; SetSize reallocates both to the same length and
 * drops earlier contents.
 */
package com.solmelin.hdrcsrv;

public class SCAN_DICOM_DIR_DATA {
    public long[] idFiles;
    public String[] paths;
    
    public void SetSize(int cnt) {
        idFiles = new long[cnt];
        paths = new String[cnt];
    }
}

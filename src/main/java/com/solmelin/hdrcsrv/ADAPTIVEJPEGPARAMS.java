/*
 * Holds four integer settings read in a fixed order from a hdrcSerializer. read consumes five ints
 * and drops the last one, which keeps the stream aligned for the data that follows. There is no
 * write method. Reserved has no accessor and is reached only as a public field.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class ADAPTIVEJPEGPARAMS {
	public int LowerCompressionLimit;
    public int UpperCompressionLimit;
    public int JPEGSensitivity;
    public int Reserved;
    
    public ADAPTIVEJPEGPARAMS()
    {
    	
    }
    
    public void read(hdrcSerializer xdr) throws IOException
    {
    	// The order of these reads is the wire layout; reordering them would assign values to the
    	// wrong fields.
    	LowerCompressionLimit = xdr.readInt();
    	UpperCompressionLimit = xdr.readInt();
    	JPEGSensitivity = xdr.readInt();
    	Reserved = xdr.readInt();
    	
    	// one more value on the stream, read and discarded
    	xdr.readInt();
    }

    public void setLowerCompressionLimitValue(int value) {
        this.LowerCompressionLimit = value;
    }

    public int getLowerCompressionLimitValue() {
        return LowerCompressionLimit;
    }

    public void setUpperCompressionLimitValue(int value) {
        this.UpperCompressionLimit = value;
    }

    public int getUpperCompressionLimitValue() {
        return this.UpperCompressionLimit;
    }

    public void setJPEGSensitivityValue(int value) {
        this.JPEGSensitivity = value;
    }

    public int getJPEGSensitivityValue() {
        return this.JPEGSensitivity;
    }

 
}
// End of ADAPTIVEJPEGPARAMS.java

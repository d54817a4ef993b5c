/*
 * Holds one point with a position, a second y, two colour values and two lighting values, and
 * serializes them as ints. write always emits all seven fields. read takes a protocol number:
 * below 6 only x, y and c are on the stream, and the remaining fields are filled in by the code.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class COLORED_POINT {
	public COLORED_POINT()
	{
    }
    
    /**
     * @param xdr XDR stream to write to.
     */
    public void write(hdrcSerializer xdr) throws IOException
    {
    	xdr.writeInt( x );
    	xdr.writeInt( y );
        xdr.writeInt( y2 );
    	xdr.writeInt( c );
        xdr.writeInt( c2 );
        xdr.writeInt( lighting1 );
        xdr.writeInt( lighting2 );
    }

    /** 
     * @param xdr XDR stream to read from.
     */
    public void read(hdrcSerializer xdr) throws IOException
    {
        // Integer.MAX_VALUE selects the newest layout, which matches the seven ints that write
        // produces.
        read(xdr, Integer.MAX_VALUE);
    }

    public void read(hdrcSerializer xdr, int proto) throws IOException {
        x = xdr.readInt();
    	y = xdr.readInt();
        // For protocol 5, the stream holds three ints (x, y, c). Then y2 copies y, c2 copies c,
        // and both lighting values become 0.
        if(proto >= 6)
        {
           y2 = xdr.readInt();
        }
        else
        {
           y2 = y;
        }
    	c = xdr.readInt();
        if(proto >= 6)
        {
           c2 = xdr.readInt();
           lighting1 = xdr.readInt();
           lighting2 = xdr.readInt();
        }
        else
        {
           c2 = c;
           lighting1 = 0;
           lighting2 = 0;
        }
    }

	public int getX() {
		return x;
	}

    public int getY() {
        return y;
    }

	public void setC(int c)
	{
		this.c = c;
	}
	
	public int getC()
	{
		return c;
	}
 
    ///////////////////////////////////////////////////////////////////////////
    // Data Members
    
    public int x;
    public int y;
  	public int y2;
    public int c;
  	public int c2;
    public int lighting1;
    public int lighting2;






}
// End of COLORED_POINT.java

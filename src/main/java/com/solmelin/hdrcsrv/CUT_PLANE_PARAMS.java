/*
 * Holds a plane equation plus two integer codes, Type and Status. Both read and write use the
 * order Type, Status, then the four plane coefficients, through PLANEEQF. toString prints all of
 * them on one line.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class CUT_PLANE_PARAMS
{
    public CUT_PLANE_PARAMS()
    {
    	// read, write and toString all use Plane without a null check, so it must stay non-null.
    	// Keep this in mind with setPlane as well.
    	Plane = new PLANEEQF();
    }

    public void write( hdrcSerializer xdr ) throws IOException
    {
        xdr.writeInt( Type );
        xdr.writeInt( Status );
        Plane.write( xdr );
    }


    public void read( hdrcSerializer xdr ) throws IOException
    {
    	Type = xdr.readInt();
        Status = xdr.readInt();
        Plane.read( xdr );
    }

    public void setType( int value )
    {
        this.Type = value;
    }

    public int getType()
    {
        return Type;
    }

    public void setStatus( int value )
    {
        this.Status = value;
    }

    public int getStatus()
    {
        return Status;
    }

    public void setPlane( PLANEEQF value )
    {
        this.Plane = value;
    }

    public PLANEEQF getPlane()
    {
        return Plane;
    }

    @Override
    public String toString()
    {
    	return "CUT_PLANE_PARAMS: Type=" + Type + " Status=" + Status + " Plane={" + Plane.a + "," + Plane.b + "," + Plane.c + "," + Plane.d + "}";
    }
    
    public int Type;
    public int Status;
    public PLANEEQF Plane;

}
// End of CUT_PLANE_PARAMS.java

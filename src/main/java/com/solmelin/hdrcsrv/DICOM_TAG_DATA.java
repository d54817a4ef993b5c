/*
 * Holds one typed value. On the stream it is one type byte followed by a payload chosen by that
 * type: a length-prefixed string, one int for the integer kinds, or one double for both float
 * kinds. A type with no matching case, DCTD_INVALID included, has no payload.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DICOM_TAG_DATA 
{
    public DICOM_TAG_DATA( byte type )
    {
        m_type = type;
    }
    
    /**
     * m_type keeps its default of 0 here, which equals DCTD_STRING, until read or a field
     * assignment changes it.
     */
    public DICOM_TAG_DATA()
    {
        
    }
    
    /**
     * When no string has been read or set, this returns the shared fallback text instead of null.
     */
    public String getValidString()
    {
        if ( m_stringData == null )
        {
            return g_invalidString;
        }
        return m_stringData;
    }
    
    /**
     * Static, so the change applies to every instance at once.
     */
    public static void setInvalidTagString( String str )
    {
    	g_invalidString = str;
    }
    
	public void write(hdrcSerializer xdr) throws IOException
	{
		xdr.writeFully(new byte[] { m_type });
		
		switch ( m_type )
		{
			case DICOM_TAG_DATA.DCTD_STRING:
			{
                // getBytes and the matching new String in read both use the platform default
                // charset, so both ends must agree on it.
                byte strArr[] = m_stringData.getBytes();
                xdr.writeInt( strArr.length );
                xdr.writeFully( strArr );
				break;  
			}
		
			case DICOM_TAG_DATA.DCTD_ULONG:
			case DICOM_TAG_DATA.DCTD_SLONG:
			case DICOM_TAG_DATA.DCTD_USHORT:
			case DICOM_TAG_DATA.DCTD_SSHORT:
			case DICOM_TAG_DATA.DCTD_UBYTE:
			{
				// ULONG values above 2147483647 narrow to a negative int with the same 32 bits.
				// read turns these back into the unsigned value.
				xdr.writeInt( (int) m_intData );
				break;
			}
			
            case DICOM_TAG_DATA.DCTD_FLOAT32:
            case DICOM_TAG_DATA.DCTD_FLOAT64:
			{
            	xdr.writeDouble( m_floatData );				
				break;
			}
		}	
	}
	
	public void read(hdrcSerializer xdr) throws IOException
	{
        byte[] tmpArray = new byte[1];
        xdr.readFully( tmpArray );
        m_type = tmpArray[0];
		
		switch ( m_type )
		{
			case DICOM_TAG_DATA.DCTD_STRING:
			{
				int len = xdr.readInt();
				// A negative length is rejected before any allocation. Length 0 yields an empty
				// string.
				if ( len < 0 )
				{
					throw new IOException( "Invalid string length: " + len );
				}
                byte strArr[] = readBytes( xdr, len );
                m_stringData = new String( strArr );
				break;
			}

			case DICOM_TAG_DATA.DCTD_SLONG:
			case DICOM_TAG_DATA.DCTD_USHORT:
			case DICOM_TAG_DATA.DCTD_SSHORT:
			case DICOM_TAG_DATA.DCTD_UBYTE:
			{
				m_intData = xdr.readInt();
				break;
			}
			
			case DICOM_TAG_DATA.DCTD_ULONG:
			{
				// reinterpret the signed 32-bit value as unsigned
				m_intData = xdr.readInt();
				// Example: a stream value of -1 becomes -1 + 4294967296 = 4294967295.
				if(m_intData < 0)
					m_intData += 0x100000000L;
				break;
            }
			
            case DICOM_TAG_DATA.DCTD_FLOAT32:
            case DICOM_TAG_DATA.DCTD_FLOAT64:
            {
            	m_floatData = xdr.readDouble();   
            	break;
            }
		}				
	}	

	/**
	 * Lengths up to 64 KiB are read in a single array. Larger lengths are read chunk by chunk, so
	 * memory grows only as bytes actually arrive, not all at once from the declared length.
	 */
	private static byte[] readBytes( hdrcSerializer xdr, int len ) throws IOException
	{
		final int chunkSize = 65536;
		if ( len <= chunkSize )
		{
			byte[] data = new byte[len];
			xdr.readFully( data );
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream( chunkSize );
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while ( remaining > 0 )
		{
			int n = Math.min( remaining, chunkSize );
			// readFully fills the whole array, so the last chunk needs an array exactly n long.
			// For a length of 150000, the reads are 65536, 65536 and then 18928 bytes.
			if ( n < chunk.length )
			{
				chunk = new byte[n];
			}
			xdr.readFully( chunk );
			out.write( chunk, 0, n );
			remaining -= n;
		}
		return out.toByteArray();
	}

    public long m_intData;
    public double m_floatData;
    public String m_stringData;
    public byte m_type;
    
    public static final byte DCTD_STRING = (byte)0;    
    public static final byte DCTD_UBYTE = (byte)1;    
    public static final byte DCTD_USHORT = (byte)2;
    public static final byte DCTD_SSHORT = (byte)3;
    public static final byte DCTD_ULONG = (byte)4;
    public static final byte DCTD_SLONG = (byte)5;
    public static final byte DCTD_FLOAT32 = (byte)6;
    public static final byte DCTD_FLOAT64 = (byte)7;
    public static final byte DCTD_INVALID = (byte)(-1);
    
    protected static String g_invalidString = "INV_TAG";

}

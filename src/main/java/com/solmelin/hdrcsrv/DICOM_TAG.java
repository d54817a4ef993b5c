/*
 * Stores a tag's group and element numbers as shorts, shifted down by 32768. This shift maps
 * 0..65535 onto the short range -32768..32767. The stream and the getters always carry the
 * unshifted value.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class DICOM_TAG {
    public DICOM_TAG(int group, int elem)
    {
        // Example: group 16 is stored as 16 - 32768 = -32752, and getGroup adds 32768 back to
        // return 16. Values outside 0..65535 wrap in the cast.
        m_element = (short) ( elem - OFFSET );
        m_group = (short) ( group - OFFSET );
    }
    
    public int getElement()
    {
    	return m_element + OFFSET;
    }
    
    public int getGroup()
    {
    	return m_group + OFFSET;
    }
    
	public void write(hdrcSerializer xdr) throws IOException
	{
		xdr.writeInt( OFFSET + m_group );
		xdr.writeInt( OFFSET + m_element );
	}
	
	public void read(hdrcSerializer xdr) throws IOException
	{        
        m_group = (short) ( xdr.readInt() - OFFSET );
        m_element = (short) ( xdr.readInt() - OFFSET );
	}
	
    private short m_element;
    private short m_group;
    
    private static int OFFSET = 32768;    
}

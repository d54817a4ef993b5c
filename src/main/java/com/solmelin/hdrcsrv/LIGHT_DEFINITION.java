package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

/**
 * Wire layout is the attachment int followed by the direction vector. dir is created up front so
 * read() can fill it in place.
 */
public class LIGHT_DEFINITION
{
  public LIGHT_DEFINITION()
  {
    dir = new VECTOR3D();
  }
  
  /**
   * @param xdr XDR stream to write to.
   */
  public void write(hdrcSerializer xdr) throws IOException {
    xdr.writeInt( attachment );
    dir.write( xdr );
  }

  /** 
   * @param xdr XDR stream to read from.
   */
  public void read(hdrcSerializer xdr) throws IOException {
    attachment = xdr.readInt();
    dir.read( xdr );
  }

  public int attachment;
  public VECTOR3D dir;
  
}
// End of LIGHT_DEFINITION.java

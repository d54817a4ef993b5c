/*
 * Holds a screen position, opacity and color as four ints and moves them through an
 * hdrcSerializer; write and read share the order screenX, screenY, opacity, color.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class POINTVISIBLEINFO {
	public int screenX;
	public int screenY;
	public int opacity;
	public int color;
	public void write(hdrcSerializer writer) throws IOException {
		writer.writeInt(this.screenX);
		writer.writeInt(this.screenY);
		writer.writeInt(this.opacity);
		writer.writeInt(this.color);
	}
	public void read(hdrcSerializer reader) throws IOException {
		this.screenX = reader.readInt();
		this.screenY= reader.readInt();
		this.opacity= reader.readInt();
		this.color= reader.readInt();
	}
}

/*
 * Groups three RANGE_PARAMS, one each for x, y and z. read and write delegate to them in x, y, z
 * order, so on the stream the three ranges sit back to back.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;

public class CROP_BOX_PARAMS {
	public RANGE_PARAMS xr;
	public RANGE_PARAMS yr;
	public RANGE_PARAMS zr;

	/**
	 * All three ranges are allocated here because read fills the existing objects in place. The
	 * setters replace these references, and the getters return the live objects.
	 */
	public CROP_BOX_PARAMS()
	{
		xr = new RANGE_PARAMS();
		yr = new RANGE_PARAMS();
		zr = new RANGE_PARAMS();
	}

	public void read(hdrcSerializer xdr) throws IOException {
		xr.read(xdr);
		yr.read(xdr);
		zr.read(xdr);
	}

	public void write(hdrcSerializer xdr) throws IOException {
		xr.write(xdr);
		yr.write(xdr);
		zr.write(xdr);
	}

	public void setXr(RANGE_PARAMS xr) {
		this.xr = xr;
	}

	public RANGE_PARAMS getXr() {
		return this.xr;
	}

	public void setYr(RANGE_PARAMS yr) {
		this.yr = yr;
	}

	public RANGE_PARAMS getYr() {
		return this.yr;
	}

	public void setZr(RANGE_PARAMS zr) {
		this.zr = zr;
	}

	public RANGE_PARAMS getZr() {
		return this.zr;
	}
}
// End of CROP_BOX_PARAMS.java

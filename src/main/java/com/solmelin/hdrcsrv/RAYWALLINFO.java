/*
 * Bundles a ray's stop record with two wall samples and a direction flag.
 */
package com.solmelin.hdrcsrv;

public class RAYWALLINFO 
{
	public RAYSTOPINFO Stop = new RAYSTOPINFO();
	/**
	 * Two samples allocated up front, so both slots start non-null.
	 */
	public RAYWALLSAMPLE [] Extremes = { new RAYWALLSAMPLE(), new RAYWALLSAMPLE() };
	public boolean bValueGoesUp;
}

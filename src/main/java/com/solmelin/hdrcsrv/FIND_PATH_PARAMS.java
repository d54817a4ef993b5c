package com.solmelin.hdrcsrv;

/**
 * Parameters of hdrcIVolumeSegmentation.FindPath; its fields are defined by the server.
 */
public class FIND_PATH_PARAMS
{
}

package com.solmelin.hdrcsrv;

/**
 * Result of hdrcIVolumeSegmentation.FindPath; its fields are defined by the server.
 */
public class FIND_PATH_RESULT
{
}

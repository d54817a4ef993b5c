package com.solmelin.hdrcsrv;

/**
 * Parameters of hdrcPolygonUtilContext.extractPolygons; its fields are defined by the server.
 */
public class POLYGON_EXTRACT_PARAMS
{
}

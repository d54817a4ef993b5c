package com.solmelin.hdrcsrv;

/**
 * Parameters of hdrcVolumeShadowContext.applyVolumetricLight; its fields are defined by the server.
 */
public class VOLUME_LIGHT_PARAMS
{
}

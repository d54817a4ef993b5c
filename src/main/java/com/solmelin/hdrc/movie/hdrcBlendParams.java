package com.solmelin.hdrc.movie;

import com.solmelin.hdrcsrv.RENDER_PARAMS;

/**
 * The params of both volumes of a fused movie frame.
 */
public class hdrcBlendParams {
	public RENDER_PARAMS m_param1;
	public RENDER_PARAMS m_param2;
}

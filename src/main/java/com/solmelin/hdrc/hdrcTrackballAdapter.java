package com.solmelin.hdrc;

/**
 * Trackball adapter in the com.solmelin.hdrc package; all behaviour comes from
 * com.solmelin.hdrc.interact.hdrcTrackballAdapter.
 */
public class hdrcTrackballAdapter extends com.solmelin.hdrc.interact.hdrcTrackballAdapter {
    /**
     * Gives the trackball adapter this package's name; all behaviour is inherited.
     */
    public hdrcTrackballAdapter(hdrcRenderControl renderControl) {
        super(renderControl);
    }
}

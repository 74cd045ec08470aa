package com.renrinix.freeflight.thermal;

/**
 * Interface called when frames are rendered on screen (thus displayed).
 */
public interface OnRenderedListener
{
    /**
     * Called after a frame has been displayed; no frame data is passed.
     */
    void onRendered();
}

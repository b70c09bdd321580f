package com.htc.vr.sdk.overlay;

/**
 * Carried by VROverlayParams; it holds no setting.
 */
class VROverlayFormat {

    /**
     * With no fields, every instance is alike.
     */
    public VROverlayFormat() {
    }
}

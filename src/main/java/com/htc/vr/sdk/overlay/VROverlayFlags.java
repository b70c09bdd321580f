/*
 * Holds an integer flag mask, which always reads zero because there is no setter.
 */
package com.htc.vr.sdk.overlay;

class VROverlayFlags {
    private int _flags = 0;

    public VROverlayFlags() {
    }

    public int getFlags() {
        return _flags;
    }
}

/*
 * Holds an X, Y, Z position, zero by default, plus an error status that package code can only set
 * to RequestFailed.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayPosition {

    public float X = 0;
    public float Y = 0;
    public float Z = 0;
    private VROverlayError overlayError = VROverlayError.None;

    void setError() {
        this.overlayError = VROverlayError.RequestFailed;
    }

    public VROverlayError getError() {
        return overlayError;
    }
}

/*
 * Holds the result of a blend-colour query. The channels start at 0 and the error at None. The
 * package-private setters fill them in, and setError marks the result RequestFailed. A channel
 * that was never set reads 0, so callers check getError before using the colour.
 */
package com.htc.vr.sdk.overlay;

/**
 * The blend colour of an overlay, each channel in 0.0f to 1.0f, as read by
 * VRCustomizeOverlay.getBlendOverlayColor.
 */
public class VROverlayBlendColor {

    private float red = 0;
    private float green = 0;
    private float blue = 0;
    private VROverlayError overlayError = VROverlayError.None;

    public VROverlayBlendColor() {
    }

    void setRed(float red) {
        this.red = red;
    }

    void setGreen(float green) {
        this.green = green;
    }

    void setBlue(float blue) {
        this.blue = blue;
    }

    void setError() {
        this.overlayError = VROverlayError.RequestFailed;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public VROverlayError getError() {
        return overlayError;
    }
}

package com.htc.vr.sdk.overlay;

public class VROverlayPosition {

    /**
     * These coordinates are static, so every instance and caller shares one position.
     */
    public static float X = 0;
    public static float Y = 0;
    public static float Z = 0;
    private VROverlayError overlayError = VROverlayError.None;

    void setError() {
        this.overlayError = VROverlayError.RequestFailed;
    }

    public VROverlayError getError() {
        return overlayError;
    }
}

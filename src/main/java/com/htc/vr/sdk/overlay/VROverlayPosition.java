package com.htc.vr.sdk.overlay;

public class VROverlayPosition {

    /**
     * These coordinates are static, so every instance and caller shares one position.
     */
    public static float X = 0;
    public static float Y = 0;
    public static float Z = 0;
    private static VROverlayError overlayError = VROverlayError.None;

    /**
     * overlayError is static, so one setError call marks every instance as failed, and nothing
     * shown resets it to None.
     */
    void setError() {
        this.overlayError = VROverlayError.RequestFailed;
    }

    public VROverlayError getError() {
        return overlayError;
    }
}

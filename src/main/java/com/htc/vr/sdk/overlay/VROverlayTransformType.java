package com.htc.vr.sdk.overlay;

public enum VROverlayTransformType {
    None(0),
    Absolute(1),
    Fixed(2);

    /**
     * Each constant is a single shared instance, so once setError has marked one, its getError
     * keeps returning RequestFailed.
     */
    private VROverlayError overlayError = VROverlayError.None;

    private int type;

    VROverlayTransformType(int type) {
        this.type = type;
    }

    int getValue() {
        return this.type;
    }

    void setError() {
        this.overlayError = VROverlayError.RequestFailed;
    }

    public VROverlayError getError() {
        return overlayError;
    }
}

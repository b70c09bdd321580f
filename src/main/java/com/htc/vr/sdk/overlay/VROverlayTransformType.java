package com.htc.vr.sdk.overlay;

public enum VROverlayTransformType {
    None(0),
    Absolute(1),
    Fixed(2);

    /**
     * A single static error is shared by all constants; setError on any one of them changes what
     * getError returns for all.
     */
    private static VROverlayError overlayError = VROverlayError.None;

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

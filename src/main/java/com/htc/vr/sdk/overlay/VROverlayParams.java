/*
 * Bundles an overlay type with optional flags and format for VROverlayFactory, which reads only
 * the type. The no-argument constructor supplies a TYPE_NONE type, for which the factory returns
 * null. The other constructors store whatever they are given, so any flags or format not passed
 * stay null.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayParams {

    private VROverlayType type;
    private VROverlayFlags flags;
    private VROverlayFormat format;

    public VROverlayParams() {
        this.type = new VROverlayType();
    }

    public VROverlayParams(VROverlayType _type) {
        this.type = _type;
    }

    VROverlayParams(VROverlayType _type, VROverlayFlags _flags) {
        this.type = _type;
        this.flags = _flags;
    }

    VROverlayParams(VROverlayType _type, VROverlayFlags _flags, VROverlayFormat _format) {
        this.type = _type;
        this.flags = _flags;
        this.format = _format;
    }

    public VROverlayType getVROverlayType() {
        return this.type;
    }

    VROverlayFlags getVROverlayFlags() {
        return this.flags;
    }

    VROverlayFormat getVROverlayFormat() {
        return this.format;
    }
}

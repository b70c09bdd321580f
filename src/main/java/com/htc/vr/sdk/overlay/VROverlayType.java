/*
 * Wraps an integer overlay code and an optional name; VROverlayFactory switches on the code to
 * pick the overlay class. Codes are not checked here, so an unmatched value such as the default
 * TYPE_NONE only shows up as a null overlay from the factory.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayType {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CUSTOMIZEOVERLAY = 2;
    public static final int TYPE_SYSTEMDIALOGOVERLAY = 5;
    public static final int TYPE_KEYBOARDOVERLAY = 6;
    public static final int TYPE_STRESSTESTOVERLAY = 7;
    public static final int TYPE_BINARYCOMPATIBILITY = 9;

    private int _type = TYPE_NONE;
    private String _name = "";

    public VROverlayType() {
    }

    public VROverlayType(int type) {
        this._type = type;
    }

    VROverlayType(int type, String name) {
        this._type = type;
        this._name = name;
    }

    public int getType() {
        return this._type;
    }

    String getName() {
        return this._name;
    }
}

/*
 * Loads the wvr_api native library and declares one native setter for the runtime version.
 */
package com.htc.vr.sdk;

public class WvrBridge {
    static {
        System.loadLibrary("wvr_api");
    }
    public static native void nativeSetRuntimeVerion(int runtimeVersion);
}

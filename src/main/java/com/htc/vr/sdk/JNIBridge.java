package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Per-platform bridge to the native runtime for checks that need the activity context. Its
 * natives live in the libraries the owning platform loads (vr_jni, wvr_api).
 */
public class JNIBridge {
    private static final String TAG = "JNIBridge";

    /**
     * This is the context the native check receives on every call.
     */
    private final Context mContext;

    public JNIBridge(Context context) {
        mContext = context;
    }

    /**
     * Called when the client is ready: the native runtime checks the HMD's degrees of freedom for
     * this activity.
     */
    public void checkHMD6DoF() {
        Log.d(TAG, "checkHMD6DoF");
        nativeCheckHMD6DoF(mContext);
    }

    /**
     * Resolved from the native libraries the platform loads; calling before they are loaded throws
     * UnsatisfiedLinkError.
     */
    private native void nativeCheckHMD6DoF(Context context);
}

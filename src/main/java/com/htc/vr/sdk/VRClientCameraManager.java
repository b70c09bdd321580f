/*
 * Client-side camera manager whose start and stop depend on three flags: the host is resumed, the
 * user asked for the camera, and the camera is running. Lifecycle and service-binding calls re-run
 * getCameraDevice, which starts or stops the concrete camera and tells native code through
 * onAndroidCameraState; frames reach native code through onCameraFrameAvailable via mCallback. The
 * static factories pick RemoteVRCameraManager when an IVRCameraManager is given and
 * OldVRCameraManager otherwise.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

public abstract class VRClientCameraManager {
    private static final String TAG = "VRClientCameraManager";

    private boolean mIsResumed = false;
    private boolean mBinderReady = false;
    private Context mContext = null;
    private IVRCameraManager mIVRCameraManager;
    /**
     * Process-wide instance set by initVRCameraManager.
     */
    private static VRClientCameraManager mVRClientCameraManager = null;

    public boolean mHasCameraBinder;
    public boolean mUserStarted = false;
    public boolean mCameraStarted = false;

    // Callback
    public interface VRCameraCallback {

        void onFrameAvailable(byte[] buf, int width, int height);
    }

    /**
     * Forwards each frame straight to the native onCameraFrameAvailable with width and height
     * unchanged.
     */
    public VRCameraCallback mCallback = new VRCameraCallback() {
        @Override
        public void onFrameAvailable(byte[] buf, int width, int height) {
            onCameraFrameAvailable(buf, width, height);
        }
    };

    public interface VRAndroidCameraStateCallback{
        void onCameraState(boolean isPause);
    }

    /**
     * isPause true means the camera was just stopped and false that it was just started, matching
     * the two branches of getCameraDevice.
     */
    public VRAndroidCameraStateCallback mStateCallback = new VRAndroidCameraStateCallback() {
        @Override
        public void onCameraState(boolean isPause) {
            onAndroidCameraState(isPause);
        }
    };

    // JNI
    public native void nativeInit();

    public native void nativeRelease();

    public native void onCameraFrameAvailable(byte[] buf, int width, int height);

    public native void onAndroidCameraState(boolean isPause);

    // Camera APIs
    public abstract void initCameraResource();

    public abstract void releaseCameraResource();

    public abstract int startCamera();

    public abstract float[] getCameraIntrinsic();

    public abstract int getCameraImageWidth();

    public abstract int getCameraImageHeight();

    public abstract int getCameraImageFormat();

    public abstract int getCameraImageType();

    public abstract long getCameraFrameTimestamp();

    // From native
    public abstract boolean startCameraFromNative();

    public abstract boolean stopCameraFromNative();

    public abstract void stopCamera();

    public VRClientCameraManager(Context context, IVRCameraManager iVRCameraManager) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        mContext = context;
        mIVRCameraManager = iVRCameraManager;
    }

    public boolean hasCameraBinder() {
        Log.i(TAG, "hasCameraBinder : " + mHasCameraBinder);
        return mHasCameraBinder;
    }

    void onPause() {
        Log.i(TAG, "onPause mBinderReady : " + mBinderReady);
        mIsResumed = false;
        // Re-evaluated only while the service is bound; while unbound, the flag is just recorded
        // and takes effect in onServiceConnected.
        if (mBinderReady) getCameraDevice();
    }

    void onResume() {
        Log.i(TAG, "onResume mBinderReady : " + mBinderReady);
        mIsResumed = true;
        if (mBinderReady) getCameraDevice();
    }

    void onServiceConnected() {
        mBinderReady = true;
        // Runs unconditionally so a resume or user start recorded before binding is acted on now.
        getCameraDevice();
    }

    void onServiceDisconnected() {
        mBinderReady = false;
    }

    public static VRClientCameraManager create(Context context, IVRCameraManager iVRCameraManager) {
        // Builds a new instance each call without storing it; initVRCameraManager makes the same
        // choice but keeps the result as the shared instance.
        return (iVRCameraManager != null) ? (new RemoteVRCameraManager(context, iVRCameraManager)) : (new OldVRCameraManager(context, null));
    }

    public static void initVRCameraManager(Context context, IVRCameraManager iVRCameraManager) {
        mVRClientCameraManager = (iVRCameraManager != null) ? (new RemoteVRCameraManager(context, iVRCameraManager)) : (new OldVRCameraManager(context, null));
    }

    public static VRClientCameraManager getVRCameraManager() {
        // Null until initVRCameraManager has run, so callers must handle a null result.
        if (mVRClientCameraManager == null)
            Log.i(TAG, "VRCameraManager instance is not ready yet");
        return mVRClientCameraManager;
    }

    void getCameraDevice() {
        Log.i(TAG, "getCameraDevice " + "mCameraStarted(" + mCameraStarted + "), mIsResumed(" + mIsResumed + "), mUserStarted(" + mUserStarted + ")");
        // Example: with the camera stopped, resumed and user-started, it starts and reports
        // isPause false; after onPause clears mIsResumed with the camera running, the second
        // branch stops it and reports true. Any other combination only logs. This method reads
        // mCameraStarted but does not change it.
        if (!mCameraStarted && mIsResumed && mUserStarted) {
            startCamera();
            mStateCallback.onCameraState(false);
        } else if (mCameraStarted && (!mIsResumed || !mUserStarted)) {
            stopCamera();
            mStateCallback.onCameraState(true);
        } else {
            Log.w(TAG, "getCameraDevice " + "mCameraStarted(" + mCameraStarted + "), mIsResumed(" + mIsResumed + "), mUserStarted(" + mUserStarted + ")");
        }
    }
}

/*
 * Wraps a lazily created VRCamera and guards it with an in-use flag: startCamera refuses a second
 * start until stopCamera, clean or onPause clears the flag, and each accessor creates the backend
 * on first use. Only API level 22 or higher gets a backend (VRAndroidCamera2); below that the
 * backend stays null and calls fall back to CAMERASTATE_UNKNOWN, cached sizes or null.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class VRCameraService {
    private static final String TAG = "VRCameraService";

    private VRCamera mVRCamera = null;

    /**
     * Static, so every instance shares one context and the latest constructor call replaces it.
     */
    private static Context mContext = null;

    private int mPreviewWidth;
    private int mPreviewHeight;

    private int frameWidth;
    private int frameHeight;
    private boolean alreadyInUse;

    public VRCameraService(Context context) {
        Log.v(TAG, "VRCameraService ctor");
        if (context != mContext) {
            mContext = context;
        }
        alreadyInUse = false;
    }

    public void clean() {
        stopCamera();
    }

    public int startCamera(int width, int height, VRClientCameraManager.VRCameraCallback cb) {
        int ret = 0;
        Log.d(TAG, String.format("startCamera, width = %d, height =%d", width, height));

        // A second start while running returns CAMERASTATE_ALREADY_IN_USE without touching the
        // backend.
        if(alreadyInUse) return VRCamera.CAMERASTATE_ALREADY_IN_USE;

        if (mVRCamera == null) {
            getCameraInstance();
        }
        if (mVRCamera == null) ret = VRCamera.CAMERASTATE_UNKNOWN;
        else ret = mVRCamera.startCamera(width, height, cb);

        // The flag follows the result, so a failed start leaves the service free for another
        // attempt.
        if(ret==VRCamera.CAMERASTATE_SUCCESS)
            alreadyInUse = true;
        else
            alreadyInUse = false;

        Log.d(TAG, String.format("startCamera, ret is %d", ret));
        return ret;
    }

    public void stopCamera() {
        if (mVRCamera == null) {
            getCameraInstance();
        }

        if (mVRCamera != null) {
            Log.i(TAG, "stopCamera");
            mVRCamera.stopCamera();
        }
        // Cleared even when no backend exists, so the next start is not refused.
        alreadyInUse = false;
    }

    public int getFrameWidth() {
        if (mVRCamera == null) {
            getCameraInstance();
        }

        if (mVRCamera != null) {
            frameWidth = mVRCamera.getFrameWidth();
        }
        // Without a backend this returns the last width read, or 0 if none was ever read.
        Log.i(TAG, String.format("getFrameWidth return frame width = %d", frameWidth));
        return frameWidth;
    }

    public int getFrameHeight() {
        if (mVRCamera == null) {
            getCameraInstance();
        }

        if (mVRCamera != null) {
            frameHeight = mVRCamera.getFrameHeight();
        }
        Log.i(TAG, String.format("getFrameHeight return frame width = %d", frameHeight));
        return frameHeight;
    }

    public float[] getCameraIntrinsic() {
        if (mVRCamera == null) {
            getCameraInstance();
        }

        if (mVRCamera == null) return null;
        else return mVRCamera.getCameraIntrinsic();
    }

    /**
     * Returns the cached backend, or null when the context is missing or the API level is below
     * 22; a null result is retried on each later call.
     */
    private VRCamera getCameraInstance() {
        if (mVRCamera == null) {
            if (mContext == null) {
                Log.e(TAG, String.format("Context is null, cant create camera instance"));
                return null;
            }

            Log.i(TAG, String.format("API Level is %d, create Camera instance and get suitable size", Build.VERSION.SDK_INT));
            if (Build.VERSION.SDK_INT >= 22) {
                mVRCamera = new VRAndroidCamera2(mContext);
            } else {
                Log.i(TAG, String.format("the sdk version doesn't support"));
            }
        }
        return mVRCamera;
    }

    public void onPause() {
        Log.v(TAG,"onPause");
        // Stops only a running camera, so pausing an idle service does not create or touch a
        // backend.
        if(alreadyInUse)
            stopCamera();
    }

    public void onResume() {

    }
}

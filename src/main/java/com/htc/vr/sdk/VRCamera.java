/*
 * Abstract camera backend: subclasses start and stop a capture at a requested size, report frame
 * size and intrinsics, and deliver frames through the stored callback; startCamera returns one of
 * the CAMERASTATE codes, with 0 meaning success.
 */
package com.htc.vr.sdk;

import android.content.Context;

public abstract class VRCamera {
    private static final String TAG = "VRCamera";

    public static final int CAMERASTATE_SUCCESS = 0;
    public static final int CAMERASTATE_SERVICE_NOT_FOUND = 1;
    public static final int CAMERASTATE_CONFIGURATION_ERROR = 2;
    public static final int CAMERASTATE_PERMISSION_DENIED = 3;
    public static final int CAMERASTATE_CAN_NOT_LOCK_CAMERA = 4;
    public static final int CAMERASTATE_CAMERA_ACCESS_EXCEPTION = 5;
    public static final int CAMERASTATE_CAN_NOT_FIND_JAVA_CLASS = 6;
    public static final int CAMERASTATE_ALREADY_IN_USE = 7;
    public static final int CAMERASTATE_UNKNOWN = 99;

    /**
     * Upper bound for preview sizes, 1920 by 1080; suitableWidth and suitableHeight hold the size
     * a subclass settles on.
     */
    protected static final int MAX_PREVIEW_WIDTH = 1920;
    protected static final int MAX_PREVIEW_HEIGHT = 1080;
    protected int suitableHeight;
    protected int suitableWidth;

    protected VRClientCameraManager.VRCameraCallback mCameraCallback = null;
    protected Context mContext = null;

    protected int mWidth = 0;
    protected int mHeight = 0;
    protected int mImageFormat;

    public VRCamera(Context context) {
        // A null context fails at construction with NullPointerException, so mContext is never
        // null afterwards.
        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        this.mContext = context;
    }

    public interface VRCameraCallback {
        void onFrameAvailable(byte[] buf, int width, int height, int imageFormat);
    }

    /**
     * Absolute difference of the two values without Math.abs, e.g. abs(3, 7) and abs(7, 3) both
     * give 4.
     */
    protected int abs(int a, int b) {
        if (a > b) {
            return (a - b);
        } else {
            return (b - a);
        }
    }

    public abstract int startCamera(int width, int height, VRClientCameraManager.VRCameraCallback callback);

    public abstract void stopCamera();

    public abstract int getFrameWidth();

    public abstract int getFrameHeight();

    public abstract float[] getCameraIntrinsic();
}

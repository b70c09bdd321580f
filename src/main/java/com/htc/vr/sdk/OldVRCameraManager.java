/*
 * Supplies camera frames from a local VRCameraService object rather than a remote camera binder.
 * Frame size and intrinsics come from that service. The format is fixed at YUV_420_888 and the
 * image type at 1. The start and stop calls pass the inherited mCallback to the service and record
 * the outcome in mCameraStarted. The native entry points also set mUserStarted before delegating.
 * There is no frame timestamp, and resource init and release do nothing.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

public class OldVRCameraManager extends VRClientCameraManager {
    private static final String TAG = "OldVRCameraManager";

    private VRCameraService mVRCameraService;

    public OldVRCameraManager(Context context, IVRCameraManager ivrCameraManager) {
        super(context, ivrCameraManager);
        // Marks this manager as not backed by a camera binder; RemoteVRCameraManager sets the same
        // flag to true.
        mHasCameraBinder = false;
        mVRCameraService = new VRCameraService(context);
        nativeInit();
    }

    @Override
    public int getCameraImageWidth() {
        return mVRCameraService.getFrameWidth();
    }

    @Override
    public int getCameraImageHeight() {
        return mVRCameraService.getFrameHeight();
    }

    @Override
    public int getCameraImageFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getCameraImageType() {
        // single CPU image
        return 1;
    }

    @Override
    public int startCamera() {
        // Opens the stream at the service's own frame size, so it matches what getCameraImageWidth
        // and getCameraImageHeight report.
        int ret = mVRCameraService.startCamera(mVRCameraService.getFrameWidth(), mVRCameraService.getFrameHeight(), mCallback);
        // 0: no error, 7: camera already opened
        if (ret == VRCamera.CAMERASTATE_SUCCESS || ret == VRCamera.CAMERASTATE_ALREADY_IN_USE)
            mCameraStarted = true;
        else
            mCameraStarted = false;
        Log.i(TAG, "startCamera ret :" + ret);
        return ret;
    }

    @Override
    public boolean startCameraFromNative() {
        Log.i(TAG, "startCameraFromNative");
        // mUserStarted is set and true is returned whatever startCamera yields; the real outcome
        // is only held in mCameraStarted.
        mUserStarted = true;
        startCamera();
        return true;
    }

    @Override
    public void stopCamera() {
        mVRCameraService.stopCamera();
        mCameraStarted = false;
    }

    @Override
    public boolean stopCameraFromNative() {
        Log.i(TAG, "stopCameraFromNative");
        mUserStarted = false;
        stopCamera();
        return true;
    }

    @Override
    public float[] getCameraIntrinsic() {
        return mVRCameraService.getCameraIntrinsic();
    }

    @Override
    public long getCameraFrameTimestamp() {
        Log.i(TAG, "The API is not support in older version");
        // With no per-frame time available on this path, 0 is returned for every frame.
        return 0;
    }

    @Override
    public void initCameraResource() {
    }

    @Override
    public void releaseCameraResource() {
    }
}

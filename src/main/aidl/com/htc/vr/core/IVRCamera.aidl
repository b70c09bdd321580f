package com.htc.vr.core;

import android.os.Bundle;
import android.view.Surface;

interface IVRCamera {
    Bundle getVRCameraInfo(IBinder token);
    void registerImageUpdateSurface(IBinder token, in Surface surface);
    void unregisterImageUpdateSurface(IBinder token);
    float[] getStereoCameraIntrinsic(IBinder token);
}

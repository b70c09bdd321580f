package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.InteractionMode;

interface IVRClient_api1 {
    void serverReady(boolean hasExternalDisplay, boolean dimScreen);
    void finishActivity();
    String getSDKVersion();
    InteractionMode getInteractionMode();
    void updateOEMInternalBinder(IBinder oemBinder);
    void notifyConfigChanged(in Bundle config);
}

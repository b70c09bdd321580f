package com.htc.vr.sdk.svrvrplatform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRPlatform;

/**
 * SVR implementation of VRPlatform.
 * The app renders through the SVR runtime itself, so there is no RenderBase, vsync or overlay
 * connector here; the base class still drives the config, mirror, audio and VR-mode parts.
 */
public class SvrVRPlatform extends VRPlatform {

    private final String TAG = "Svr_VRPlatform";

    public SvrVRPlatform(Context context, VRActivityDecorator decorator) {
        super(context, decorator);
        Log.d(TAG, "Constructor");
        // Set after super returns, so code run by the base constructor still sees the earlier
        // value.
        mVRPlatformType = "SVR";
    }

    @Override
    public void onLowMemory() {
        // Only logged; nothing is released here.
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes are only logged; VR mode is not changed here.
        Log.d(TAG, "onWindowFocusChanged");
    }

    /**
     * Without RenderBase there is no native loop to stop, so the activity is finished directly.
     */
    @Override
    public void closeVrActivity() {
        Log.d(TAG, "closeVrActivity");
        ((Activity) mContext).finish();
    }

    @Override
    public void setCustomContextSurfaceType(int type) {
        // Without RenderBase there is no render context to configure, so the type is only logged.
        Log.d(TAG, "setCustomContextSurfaceType(" + type + ") ignored");
    }

    @Override
    public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity) {
        // Logged and dropped, since this platform never renders through RenderBase.
        Log.d(TAG, "setUsingRenderBaseActivity(" + usingRenderBaseActivity + ") ignored");
    }

    @Override
    public void setPresentView(View view) {
        // The view is not presented; the app draws through its own runtime.
        Log.d(TAG, "setPresentView ignored");
    }

    @Override
    public void hookUnitySurface(SurfaceView surfaceView) {
    }
}

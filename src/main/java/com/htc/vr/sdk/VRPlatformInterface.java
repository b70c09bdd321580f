/*
 * Lifecycle, input and rendering hooks that a VR platform implementation offers its host activity,
 * including the mirror setting callback and the view used on a presentation display.
 */
package com.htc.vr.sdk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * <p>The VR platform interface.</p>
 */
public interface VRPlatformInterface {
    void onCreate(Bundle theBundle);
    void onStart();
    void onStop();
    void onResume();
    void onPause();
    void onPostPause();
    void onLowMemory();
    void onDestroy();
    void onOverlayDestroy();
    void onWindowFocusChanged(boolean focus);
    /**
     * Reports whether an external display was found once the VR environment check ends.
     */
    void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);

    boolean dispatchTouchEvent(MotionEvent ev);
    boolean dispatchKeyEvent(KeyEvent event);
    boolean onKeyDown(int keyCode, KeyEvent event);

    void closeVrActivity();

    void setCustomContextSurfaceType(int type);
    void setUsingRenderBaseActivity(boolean enableRenderBase);
    boolean takeScreenshot(int type);
    void onConfigChanged(Bundle bundle);
    /**
     * The callback receives each mirror setting that VRMiracastConnector fetches.
     */
    void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback);
    void setPresentView(View mView);
    void hookUnitySurface(SurfaceView unitySurfaceView);
}

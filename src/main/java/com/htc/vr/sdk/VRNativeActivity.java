/*
 * Hosts a native VR app and forwards its lifecycle to the helpers built with it: the activity
 * decorator, the overlay service connector, display vsync and the camera service. System bars are
 * kept hidden in immersive sticky mode from creation on and again on every resume. Native code is
 * told the client is active on resume and inactive on pause.
 */
package com.htc.vr.sdk;

import android.app.NativeActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class VRNativeActivity extends NativeActivity {

    private final static String TAG = "VRNativeActivity";

    private VRCameraService mVRCameraService = null;
    private VRActivityDecorator mDecorator = new VRActivityComplexDecorator(this);
    /**
     * Receives onCreate, pause, resume and destroy from this activity.
     */
    private VRBaseServiceConnector mConnector = new VROverlayServiceManagerDecorator();
    private VRDispVsync mVRDispVsync = new VRDispVsync(this);

    static {
        // Loaded when the class is initialised, before setClientActive or any other native call
        // can run.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_api");
    }

    public VRNativeActivity() {
        // Built in the constructor and kept until onDestroy cleans it up.
        mVRCameraService = new VRCameraService(this);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // The helpers are set up before super.onCreate, which starts the native code.
        mDecorator.onCreate(savedInstanceState);
        mConnector.onCreate(this, savedInstanceState);
        mVRDispVsync.init();

        // Set sticky mode after create
        setImmersiveSticky();
        View decorView = getWindow().getDecorView();
        // The system can bring the bars back on user interaction; this listener hides them again
        // on each visibility change.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setImmersiveSticky();
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Log.v("VRNativeActivity", "onDestroy()");
        mDecorator.onDestroy();
        mConnector.onDestroy();
        if (mVRCameraService != null) {
          Log.d("VRNativeActivity", "VRNativeActivity clean VRCameraServiceNative");
          // Fields are set to null after cleanup so native resources are released only once.
          mVRCameraService.clean();
          mVRCameraService = null;
        }
        if (mVRDispVsync != null) {
          Log.d("VRNativeActivity", "VRActivity clean VRDispVsyncNative");
          mVRDispVsync.clean();
          mVRDispVsync = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        mDecorator.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mDecorator.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.v("VRNativeActivity", "onPause()");
        // The native side is told the client is inactive before any helper pauses.
        setClientActive(false);
        mDecorator.onPause();
        mConnector.onVRActivityPause();
        mVRDispVsync.stopinvalOnVsync();
        mVRCameraService.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.v("VRNativeActivity", "onResume()");
        mDecorator.onResume();
        // The decorator resumes first, and the client is marked active before the connector
        // resume, which may start the mirror setting check.
        setClientActive(true);
        mConnector.onVRActivityResume();
        mVRDispVsync.startinvalOnVsync();
        setImmersiveSticky();
        mVRCameraService.onResume();
        super.onResume();
    }

    void setImmersiveSticky() {
        View decor = getWindow().getDecorView();
        // The layout flags let content draw under the bars, the hide flags remove them, and sticky
        // lets a swipe show them only briefly.
        int flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decor.setSystemUiVisibility(flag);
    }

    // Client callback
    public native void setClientActive(boolean isActive);
}

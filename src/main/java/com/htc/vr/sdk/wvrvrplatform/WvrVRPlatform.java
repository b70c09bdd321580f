/*
 * Adapts a VR activity's lifecycle to a WVR rendering backend: each lifecycle callback first runs
 * the superclass step and then, when mUsingRenderBaseActivity is set, forwards the call to a
 * shared RenderBase. A VRDispVsync is initialised in onCreate, started in onResume and stopped in
 * onPostPause. The native client-active flag is raised on resume and lowered on pause. onDestroy
 * releases the helpers and may end the process. Key dispatch also feeds the Unreal volume
 * interception and a hold-both-volume-keys screenshot timer.
 */
package com.htc.vr.sdk.wvrvrplatform;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.JNIBridge;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRAndroidContext;
import com.htc.vr.sdk.VRDispVsync;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;

/**
 * WVR implementation of VRPlatform.
 * It forwards the activity lifecycle to RenderBase and drives the display vsync.
 */
public class WvrVRPlatform extends VRPlatform {

    private final String TAG = "Wvr_VRPlatform";
    /**
     * Static, so every instance shares one RenderBase and each new constructor call replaces it
     * with its own.
     */
    private static RenderBase mRenderBase = null;
    private VRDispVsync mVRDispVsync;
    private Context mContext;
    private JNIBridge mJNIBridge = null;

    /**
     * Read at every forwarded lifecycle call, so a change through setUsingRenderBaseActivity
     * applies from the next callback onward; it defaults to true.
     */
    protected boolean mUsingRenderBaseActivity = true;

    //Triggering Instant Screen Capture
    private Handler mHandler = new Handler();
    /**
     * Set while the key is held down; the screenshot timer is armed only when both flags are true
     * together.
     */
    private boolean mVolumeUp = false;
    private boolean mVolumeDown = false;

    public WvrVRPlatform(Context context,  VRActivityDecorator decorator) {
        this(context, decorator, null);
    }

    public WvrVRPlatform(Context context, VRActivityDecorator decorator,
                                   VRAndroidContext androidContext){
        super(context,decorator);
        Log.d(TAG,"Constructor");
        mContext = context;
        mRenderBase = null;
        mRenderBase = new RenderBase(mContext, androidContext);
        mVRDispVsync = new VRDispVsync(mContext);
        mJNIBridge = new JNIBridge(mContext);
        mVRPlatformType = "WVR";
        // Decorate the service manager
        mConnector = new VROverlayServiceManagerDecorator(mConfigServiceConnector);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "mUsingRenderBaseActivity: " + mUsingRenderBaseActivity);
        super.onCreate(savedInstanceState);
        if(mUsingRenderBaseActivity)
            mRenderBase.onCreate(savedInstanceState);

        Log.d(TAG,"onCreate");
        // Vsync is initialised here and started later in onResume, so onResume must not run before
        // this.
        mVRDispVsync.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mUsingRenderBaseActivity)
            mRenderBase.onStart();
        Log.d(TAG,"onStart");


    }

    @Override
    public void onResume() {
        super.onResume();
        // Vsync starts before RenderBase resumes.
        mVRDispVsync.startinvalOnVsync();

        if(mUsingRenderBaseActivity)
            mRenderBase.onResume();
        Log.d(TAG,"onResume");

        // Native flag, paired with setClientActive(false) in onPause.
        setClientActive(true);

        //add vr overlay support
        if(mConnector != null) {
            mConnector.onVRActivityResume();
            nativeOverlayOnResume(mContextId);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(mUsingRenderBaseActivity)
            mRenderBase.onWindowFocusChanged(hasFocus);
        Log.d(TAG,"onWindowFocusChanged");
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mUsingRenderBaseActivity)
            mRenderBase.onPause();
        Log.d(TAG,"onPause");
        setClientActive(false);

        //stop vsync
        if (mRenderBase.getCustomContextSurfaceType() == RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG,"The Unity type will stop vsync later in onPostPause.");
        } else {
            onPostPause();
        }
    }

    @Override
    public void onPostPause() {
        Log.d(TAG,"onPostPause");
        mVRDispVsync.stopinvalOnVsync();
    }

    @Override
    public void onStop() {
        Log.d(TAG,"onStop");
        if(mUsingRenderBaseActivity)
            mRenderBase.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stays true when RenderBase is not in use, so the process is then always killed;
        // otherwise RenderBase.onDestroy decides.
        boolean mNeedForceClose = true;
        if(mUsingRenderBaseActivity)
            mNeedForceClose = mRenderBase.onDestroy();

        Log.d(TAG,"onDestroy");

        if(mJNIBridge != null) {
            Log.d(TAG,"VRActivity clean JNIBridge");
            mJNIBridge = null;
        }

        if(mVRDispVsync != null) {
            Log.d(TAG,"VRActivity clean VRDispVsyncNative");
            // Vsync is cleaned before any kill, so its cleanup runs even when the process ends
            // just below.
            mVRDispVsync.clean();
            mVRDispVsync = null;
        }

        if (mNeedForceClose) {
            int pid = android.os.Process.myPid();
            Log.i(TAG, "killProcess " + pid);
            android.os.Process.killProcess(pid);
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG,"onLowMemory");
        if(mUsingRenderBaseActivity)
            mRenderBase.onLowMemory();
    }

    @Override
    public void closeVrActivity(){
        Log.d(TAG, "closeVrActivity");
        if(mUsingRenderBaseActivity)
            mRenderBase.closeVrActivity();
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted");

        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);

        if (mUsingRenderBaseActivity) {
            mRenderBase.vrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        super.dispatchKeyEvent(event);
        Log.d(TAG, "dispatchKeyEvent");
        if(mUsingRenderBaseActivity)
            mRenderBase.dispatchKeyEvent(event);

        //intercept KEYCODE_VOLUME_UP & KEYCODE_VOLUME_DOWN key event
        //only if the custom context surface type is Unreal
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Only a key-down of either volume key is passed to the audio manager, and only for the
        // Unreal surface type.
        if ((KeyEvent.KEYCODE_VOLUME_UP == keyCode ||
                KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) &&
                action == KeyEvent.ACTION_DOWN &&
                mRenderBase.getCustomContextSurfaceType() == RenderBase.UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            mVRAudioManager.interceptVolumeKeyevent(event.getKeyCode(), event);
        }

        // Instant Screen Capture, press both volume up and down for 3 seconds
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mVolumeUp = true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mVolumeDown = true;
            }

            // Example: pressing up sets mVolumeUp and posts nothing; pressing down while up is
            // held sets both flags and schedules the screenshot 3000 ms later.
            if (mVolumeUp && mVolumeDown) {
                mHandler.postDelayed(mRunnable, 3000);
            }
        } else if (action == KeyEvent.ACTION_UP) {
            // Releasing either key clears its flag and cancels the pending screenshot, so both
            // keys must be held for the full 3 seconds.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mVolumeUp = false;
                mHandler.removeCallbacks(mRunnable);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mVolumeDown = false;
                mHandler.removeCallbacks(mRunnable);
            }
        }
        // Returns true for every event, whatever the superclass or RenderBase did with it.
        return true;
    }

    private final ContentObserver mVRDataContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only logs the changed uri.
            Log.i(TAG,"onChange uri = "+uri.toString());
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = super.onKeyDown(keyCode, event);
        Log.d(TAG, " Get KeyEvent ");
        return res;
    }

    // Instant Screen Capture
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copies of this runnable before taking the screenshot.
            mHandler.removeCallbacks(mRunnable);
            takeScreenshotForUT();
            Log.v(TAG, "take screenshot");
        }
    };

    @Override
    public void triggerClientReady()
    {
        super.triggerClientReady();
        Log.d(TAG,"triggerClientReady()");

        // The bridge is set to null in onDestroy, so the 6DoF check is skipped after destruction.
        if (mJNIBridge != null) {
            mJNIBridge.checkHMD6DoF();
        }

        mRenderBase.triggerClientReady();

    }

    @Override
    public void setPresentView(View view){
        this.mRenderBase.setPresentView(view);
    }

    @Override
    public void hookUnitySurface(SurfaceView surfaceView) {
    }

    @Override
    public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity) {
        mUsingRenderBaseActivity = usingRenderBaseActivity;
    }

    @Override
    public void setCustomContextSurfaceType(int type) {
        mRenderBase.setCustomContextSurfaceType(type);
    }

    /**
     * Native hook raised in onResume and lowered in onPause.
     */
    private native void setClientActive(boolean active);

    static {
        // Loads both native libraries when the class is initialised, before any native method such
        // as setClientActive can be called.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_api");
    }
}

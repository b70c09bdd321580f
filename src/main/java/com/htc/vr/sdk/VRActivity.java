/*
 * Activity base class that forwards its lifecycle, input and configuration calls to a VR delegate
 * created with it. The delegate is built in a field initializer, so it exists before the
 * constructor body and before onCreate. Most methods then reach the current platform directly
 * through mDelegate.mVRPlatform, which is the deferred platform until the service connects.
 * Start-up lifecycle steps call super before the delegate, while pause and stop notify the
 * delegate first. On the SVR platform, orientation requests are ignored and the process is killed
 * after destroy.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

public class VRActivity extends Activity {

	private static final String TAG = "VRCORE_VRActivity";
	/**
	 * Constructed with this activity as owner, which is why VR routes server-ready and config
	 * events back here.
	 */
	private VR mDelegate = new VR(this);

	public VRActivity() {
        Log.i(TAG, "VRActivity: start");
        Log.i(TAG, "VRActivity: end");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "[CheckPoint_A_1] onCreate() start (" + getApplicationContext().getPackageName()  + ") reversion is 3.0.4" );

		super.onCreate(savedInstanceState);
		mDelegate.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate: end");
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		Log.d(TAG, "setRequestedOrientation(" + requestedOrientation + ")");

		// Requests are dropped on SVR; other platforms pass them on to Activity.
		if (mDelegate.IsSVRPlatform())
			return;

		super.setRequestedOrientation(requestedOrientation);
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart() start ("+ getApplicationContext().getPackageName() + ") reversion is 3.0.4");

		super.onStart();
		mDelegate.onStart();

		Log.v(TAG, "onStart() end");
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume() start ("+ getApplicationContext().getPackageName() + ") reversion is 3.0.4");

		super.onResume();
		mDelegate.onResume();

		Log.v(TAG, "onResume() end");
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause() start ("+ getApplicationContext().getPackageName() + ") reversion is 3.0.4");

		// The delegate pauses before the Activity does, the reverse of the resume order.
		mDelegate.onPause();
		super.onPause();

		Log.v(TAG, "onPause() end");
	}

	protected void onPostPause() {
		Log.v(TAG, "onPostPause() start ("+ getApplicationContext().getPackageName() + ") reversion is 3.0.4");

		mDelegate.onPostPause();
	}
	@Override
	protected void onStop() {
		Log.v(TAG, "onStop() start ("+ getApplicationContext().getPackageName() + ") reversion is 3.0.4");

		mDelegate.onStop();
		super.onStop();

		Log.v(TAG, "onStop() end");
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy() (" + getApplicationContext().getPackageName()  + ") reversion is 3.0.4" );
		mDelegate.onDestroy();
		// Overlay teardown follows the delegate's destroy and comes before super.onDestroy.
		mDelegate.mVRPlatform.onOverlayDestroy();
		super.onDestroy();

		// On the SVR platform the process is terminated after destroy.
		if (mDelegate.IsSVRPlatform()) {
			Log.v(TAG, "onDestroy() kill itself (" + getApplicationContext().getPackageName()  + ")" );
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		mDelegate.mVRPlatform.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(TAG, "onLowMemory");
		mDelegate.mVRPlatform.onLowMemory();
	}

	/**
	 * Tears down the VR side through the delegate without finishing the activity.
	 */
	protected void informStop() {
		Log.v(TAG, "informStop() start (" + getApplicationContext().getPackageName() + ")");

		mDelegate.informStop();

		Log.v(TAG, "informStop() end");
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The platform handles the key first; only when it returns false does the Activity's
		// default key handling run.
		boolean ret = mDelegate.mVRPlatform.onKeyDown(keyCode, event);
		if (ret == false) {
			Log.d(TAG, "onKeyDown: Key Event handled by default handler");
			return super.onKeyDown(keyCode, event);
		}
		return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	    // The platform's result is ignored, and the event is also dispatched normally every time.
	    mDelegate.mVRPlatform.dispatchKeyEvent(event);
	    return super.dispatchKeyEvent(event);
    }

    /**
     * Same display choice as in VR: the first presentation display named with "Overlay" or "HDMI",
     * else the default display.
     */
    private Display getTargetDisplay() {
        DisplayManager displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
        Display[] presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        if ((presentationDisplays.length > 0)) {
            for(Display d : presentationDisplays){
                if (d.getName().contains("Overlay") || d.getName().contains("HDMI"))
                    return d;
            }
        }
        return getWindowManager().getDefaultDisplay();
    }
    public Context getContext() {
        return this;
    }

    public void closeVrActivity() {
    	mDelegate.mVRPlatform.closeVrActivity();
    }

    /**
     * Reached from VR when the owner is this activity; it informs the platform only, not VR's
     * runtime event listener.
     */
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
		Log.d(TAG, "onVrEnvironmentVerifyCompleted");
		mDelegate.mVRPlatform.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

	/**
	 * Hands back to VR.onConfigChanged, which updates the platform and then the runtime listener.
	 */
	public void onConfigChanged(Bundle data) {

		Log.v(TAG, "onConfigChanged");
		mDelegate.onConfigChanged(data);
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// The platform sees the touch, but normal Activity dispatch decides the return value.
		mDelegate.mVRPlatform.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void setPresentView(View surface) {
		mDelegate.mVRPlatform.setPresentView(surface);
	}
	public void setUsingRenderBaseActivity(boolean usingBaseActivity) {
		mDelegate.mVRPlatform.setUsingRenderBaseActivity(usingBaseActivity);
	}
	public void setCustomContextSurfaceType(int Type) {
		mDelegate.mVRPlatform.setCustomContextSurfaceType(Type);
	}
	public boolean IsSVRPlatform() { return mDelegate.IsSVRPlatform(); }

	/**
	 * Posts finish() to the UI thread so it may be called from any thread.
	 */
	public void finishOnUiThread() {
		Log.i(TAG, "finishOnUiThread");
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback) {
		mDelegate.mVRPlatform.registerMirrorScreenSettingCallback(callback);
	}

	public void hookUnitySurface(SurfaceView unitySurfaceView) {
		mDelegate.mVRPlatform.hookUnitySurface(unitySurfaceView);
	}

	public AssetFileDescriptor getControllerModelFileDescriptor(final int type) {
		return mDelegate.getControllerModelFileDescriptor(type);
	}

	public String getConfigData(final String key) {
		return mDelegate.getConfigData(key);
	}

	public Bundle getConfigBundle(final String key) {
		return mDelegate.getConfigBundle(key);
	}
}

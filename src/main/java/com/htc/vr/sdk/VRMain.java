/*
 * Render-thread body: binds the VR context to this thread, raises it to urgent display priority,
 * then hands the singleton's arguments to native initialization.
 */
package com.htc.vr.sdk;

import android.util.Log;

/**
 * VRMain : for internal used.
 *
 */
class VRMain implements Runnable {
	private VRAndroidContext mVRContext = null;

	VRMain(VRAndroidContext vrContext) {
		mVRContext = vrContext;
	}

	@Override
	public void run() {
		Log.i("WVR_renderbase", "[CheckPoint_D] Render thread create");
		mVRContext.makeCurrent();

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

		RenderBase.nativeInit(RenderBase.mSingleton.getArguments());
	}
}

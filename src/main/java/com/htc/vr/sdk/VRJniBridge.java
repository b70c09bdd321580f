/*
 * Static native entry points into the wvr_api library, which loads when the class initializes.
 */
package com.htc.vr.sdk;

public class VRJniBridge {
	public native static int nativeGetInteractionMode();
	public native static int nativeGetGazeTriggerType();
	public native static void nativeSetServerVersionName(String versionName);

	public native static int nativeGetWaveSDKVersion();

	static {
		System.loadLibrary("wvr_api");
	}
}

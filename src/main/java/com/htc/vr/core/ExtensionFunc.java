/*
 * Owns a native peer, created in the constructor and released in finalize, and forwards init, quit
 * and input-request calls to a Callback. The private forwarding methods and the InputAttribute
 * factories have no Java callers here, so they are entered from native code through JNI.
 */
package com.htc.vr.core;

import android.content.Context;

public class ExtensionFunc {
	private long ptr;
	private final Callback mCallback;

	static final String TAG = "NopExtensionFunc";

	interface Callback {
		int init(int devType);

		void quit();

		boolean setInputRequest(int devType, InputAttribute[] request);
	}

	public ExtensionFunc(Context context, Callback cb) {
		ptr = nativeCreate();

		mCallback = cb;
	}

	@Override
	protected void finalize() {
		nativeDelete(ptr);
	}

	private int init(int devType) {
		return mCallback.init(devType);
	}

	private void quit() {
		mCallback.quit();
	}

	/**
	 * The callback's boolean result is dropped.
	 */
	private void setInputRequest(int devType, InputAttribute[] request) {
		mCallback.setInputRequest(devType, request);
	}

	private static InputAttribute[] createInputAttributeArray(int length) {
		return new InputAttribute[length];
	}

	private static InputAttribute createInputAttribute(int id, int capability, int axisType) {
		return new InputAttribute(id, capability, axisType);
	}

	private native long nativeCreate();
	private native void nativeDelete(long ptr);

	static {
		System.loadLibrary("wvr_api");
	}
}

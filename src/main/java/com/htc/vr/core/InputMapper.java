/*
 * Connects the native input API to an input-mapping plugin loaded from a dex file. The constructor
 * creates the native ExtensionFunc with this object as callback and initializes the plugin. The
 * native init then creates the core API and event receiver and passes every current device to the
 * plugin. Attach, detach, update and type-change events keep the plugin's device set current,
 * input requests go to the plugin, and the plugin's resulting table comes back through onChange to
 * nativeSet.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.core.plugin.IInputMapper;
import com.htc.vr.sdk.VRAndroidContext;

import java.util.HashMap;

public class InputMapper implements InputMapperInterface, ExtensionFunc.Callback, OnReceiveCoreEvent.Listener, IInputMapper.Listener {
	static final String TAG = "InputDevMapping";
	String mIInputMapperDexName = "vr.plugin.client.dex";
	String mIInputMapperClassName = "com.htc.vr.core.plugin.InputMapperPlugin";
	final Context mOwner;
	ExtensionFunc mExtensionFunc;
	final VRAndroidContext mVRContext;
	IInputMapper mMapping;
	VRCoreApi mNativeApi;
	OnReceiveCoreEvent mReceive;

	static native void nativeSet(int devType, InputAttribute[][] table);
	static native void nativeClear(int devType);

	static {
		System.loadLibrary("wvr_api");
	}

	public InputMapper(Context context, VRAndroidContext vrc, IBinder serviceBinder) {
		mOwner = context;
		mExtensionFunc = new ExtensionFunc(context, this);
		mVRContext = vrc;
		mMapping = createInputMapper();
		mMapping.init(mOwner, this, serviceBinder);
	}

	/**
	 * Returns null when loading or instantiating the class fails, because the return in the
	 * finally block replaces any exception.
	 */
	IInputMapper createInputMapper() {
		ClassLoader loader = mVRContext.getDexManager().load("dex/" + mIInputMapperDexName);
		IInputMapper mapping = null;
		try {
			mapping = (IInputMapper)loader.loadClass(mIInputMapperClassName).newInstance();
		} catch(Exception ex) {
			Log.e(TAG, "failed to load plugin from " + mIInputMapperDexName + " " + mIInputMapperClassName);
			Log.e(TAG, "failed to load plugin", ex);
		} finally {
			return mapping;
		}
	}

	@Override
	public void onDeviceAttach(DeviceInformation info) {
		mMapping.add(info);
	}

	@Override
	public void onDeviceDeattach(DeviceInformation info) {
		// Detaching also clears that device type's table on the native side.
		mMapping.remove(info);
		nativeClear(info.getType());
	}

	@Override
	public void onDeviceUpdate(DeviceInformation info) {
		// An update is handled as remove then add, so the plugin recomputes from the new
		// information.
		mMapping.remove(info);
		mMapping.add(info);
	}

	@Override
	public void onEvent(int code) {
		Log.d(TAG, "onEvent(" + code + ")");
		// Device types changed: hand the current device list to the mapper
		if(code == 108) {
			DeviceInformation[] devs = mNativeApi.getDevices();
			mMapping.onDeviceTypeChanged(devs);
		}
	}

	@Override
	public synchronized int init(int devType) {
		Log.d(TAG, "call by native WVR_Init");
		mNativeApi = new VRCoreApi();
		mReceive = new OnReceiveCoreEvent();
		mReceive.registerEventListener(this);
		DeviceInformation[] devs = mNativeApi.getDevices();
		for(DeviceInformation dev : devs) {
			mMapping.add(dev);
		}
		return 0;
	}

	@Override
	public synchronized void quit() {
		Log.d(TAG, "call by native WVR_Quit");
		mReceive = null;
		mNativeApi = null;
	}

	@Override
	public boolean setInputRequest(int devType, InputAttribute[] request) {
		Log.d(TAG, "call by native WVR_SetInputRequest");
		mMapping.setInputRequest(devType, request);
		return true;
	}

	@Override
	public void onChange(int devType, HashMap<InputAttribute, InputAttribute> inputs) {
		Log.d(TAG, "devType: " + devType + ", table size: " + inputs.size());
		// Flattens the map into rows of [request, mapped attribute] pairs, ordered by the
		// HashMap's key iteration.
		InputAttribute[][] table = new InputAttribute[inputs.size()][2];
		int i = 0;
		for(InputAttribute key : inputs.keySet()) {
			table[i][0] = key;
			table[i][1] = inputs.get(key);
			++i;
		}
		nativeSet(devType, table);
	}
}

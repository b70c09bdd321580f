/*
 * Keeps, for each device type, the latest device capabilities and the latest input request, and
 * sends the native layer a mapping whenever a type has both. Device attach, update and detach
 * callbacks fill and empty the capability map. setInputRequest stores requests, and loadLocked
 * combines the two through DefaultMapping and passes the result to InputMapper.nativeSet via
 * onChange. init must run before onEvent does anything, because it creates the core API and
 * registers this object for events. onDeviceTypeChanged moves requests between the right and left
 * slots when controllers change slot, matching them by device id.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.sdk.VRAndroidContext;

import java.util.HashMap;

public class NopInputMapper implements InputMapperInterface, ExtensionFunc.Callback, OnReceiveCoreEvent.Listener {

    static {
        // Runs once, when the class is first initialized, so the native library is present before
        // any instance is made.
        System.loadLibrary("wvr_api");
    }

    /**
     * Only these two type keys are compared in onDeviceTypeChanged; other types never trigger a
     * swap.
     */
    private static final int DEVICE_LEFT = 3;
    private static final int DEVICE_RIGHT = 2;

    static final String TAG = "InputDevMapping";

    VRCoreApi mNativeApi;
    OnReceiveCoreEvent mReceive;

    /**
     * Holds a copy of the capabilities of each attached device, keyed by type; add replaces the
     * entry, and remove or a slot move drops it.
     */
    HashMap<Integer, DeviceInformation> mDevicesCap = new HashMap<Integer, DeviceInformation>();

    /**
     * Per device type: mapping from the device's input attribute to the requested input attribute.
     */
    HashMap<Integer, HashMap<InputAttribute, InputAttribute>> mDevices =
            new HashMap<Integer, HashMap<InputAttribute, InputAttribute>>();

    /**
     * Holds the last request array for each type; remove never clears it, so a device that
     * detaches and reattaches gets its request applied again in add.
     */
    HashMap<Integer, InputAttribute[]> mSetupMap = new HashMap<Integer, InputAttribute[]>();
    /**
     * Turns one device's capabilities plus its request array into a map from input id to the
     * requested attribute.
     */
    private DefaultMapping mApi = new DefaultMapping();
    ExtensionFunc mExtensionFunc;

    final Context mOwner;

    public NopInputMapper(Context context, VRAndroidContext VRContext, IBinder binder) {
        mOwner = context;
        mExtensionFunc = new ExtensionFunc(mOwner, this);
    }

    @Override
    public void onDeviceAttach(DeviceInformation device) {
        add(device);
    }

    @Override
    public void onDeviceDeattach(DeviceInformation device) {
        remove(device);
        InputMapper.nativeClear(device.getType());
    }

    @Override
    public void onDeviceUpdate(DeviceInformation device) {
        remove(device);
        add(device);
    }

    @Override
    public void onEvent(int event) {
        // The field is read once into a local, so a quit that nulls it between the check and the
        // getDevices call cannot cause a null dereference.
        VRCoreApi nativeApi = mNativeApi;
        if (nativeApi == null) {
            return;
        }

        DeviceInformation[] devices = nativeApi.getDevices();
        switch (event) {
            // device type changed
            case 108: {
                onDeviceTypeChanged(devices);
            }
        }
    }

    /**
     * Compares the new device list with mDevicesCap and tells apart a swap of both controllers,
     * one controller moving from left to right, and one moving from right to left. Any other
     * combination is logged and leaves every map unchanged.
     */
    public synchronized void onDeviceTypeChanged(DeviceInformation[] devices)
    {
        Log.d(TAG, "onDeviceTypeChanged devices count: " + devices.length
                + " version: " + "3.0.4");

        HashMap<Integer, DeviceInformation> newDevicesCap = new HashMap<Integer, DeviceInformation>();
        // When two devices report the same type, the one later in the array replaces the earlier
        // one.
        for (DeviceInformation device : devices) {
            newDevicesCap.put(device.getType(), device);
            Log.d(TAG, "    " + device);
        }
        // Both slots are filled before and after, and both ids differ: for example, right id 7 and
        // left id 8 becoming right id 8 and left id 7.
        if(newDevicesCap.containsKey(DEVICE_RIGHT) &&
                newDevicesCap.containsKey(DEVICE_LEFT) &&
                mDevicesCap.containsKey(DEVICE_RIGHT) &&
                mDevicesCap.containsKey(DEVICE_LEFT) &&
                newDevicesCap.get(DEVICE_RIGHT).getId() != mDevicesCap.get(DEVICE_RIGHT).getId() &&
                newDevicesCap.get(DEVICE_LEFT).getId() != mDevicesCap.get(DEVICE_LEFT).getId()) {
            Log.d(TAG, "2 hand exchange");
            // Requests are swapped, capabilities are taken from the new list, and both sides are
            // reloaded so the native layer gets both new mappings.
            if (mSetupMap.containsKey(DEVICE_RIGHT) && mSetupMap.containsKey(DEVICE_LEFT)) {
                InputAttribute[] right = mSetupMap.get(DEVICE_RIGHT);
                mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
                mSetupMap.put(DEVICE_LEFT, right);
                mDevicesCap.put(DEVICE_RIGHT, newDevicesCap.get(DEVICE_RIGHT));
                mDevicesCap.put(DEVICE_LEFT, newDevicesCap.get(DEVICE_LEFT));
                loadLocked(DEVICE_RIGHT);
                loadLocked(DEVICE_LEFT);
            } else if (mSetupMap.containsKey(DEVICE_RIGHT)) {
                Log.d(TAG, "2 hand exchange but only right to left hand");
                // Only the right slot had a request, so it moves to the left slot. Its old
                // capabilities come with it, and the right slot takes the new right-slot device
                // with no request.
                mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
                mDevicesCap.put(DEVICE_LEFT, mDevicesCap.get(DEVICE_RIGHT));
                mSetupMap.remove(DEVICE_RIGHT);
                mSetupMap.remove(DEVICE_RIGHT);
                mDevicesCap.put(DEVICE_RIGHT, newDevicesCap.get(DEVICE_RIGHT));
                mDevices.remove(DEVICE_RIGHT);
                loadLocked(DEVICE_LEFT);
            } else if (mSetupMap.containsKey(DEVICE_LEFT)) {
                Log.d(TAG, "2 hand exchange but only left to right hand");
                mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
                mDevicesCap.put(DEVICE_RIGHT, mDevicesCap.get(DEVICE_LEFT));
                mSetupMap.remove(DEVICE_LEFT);
                mDevicesCap.put(DEVICE_LEFT, newDevicesCap.get(DEVICE_LEFT));
                mDevices.remove(DEVICE_LEFT);
                loadLocked(DEVICE_RIGHT);
            } else {
                Log.d(TAG, "not call WVR_SetInputRequest skip left to right hand");
            }
        } else if (newDevicesCap.containsKey(DEVICE_RIGHT) &&
                mDevicesCap.containsKey(DEVICE_LEFT) &&
                !newDevicesCap.containsKey(DEVICE_LEFT) &&
                !mDevicesCap.containsKey(DEVICE_RIGHT) &&
                newDevicesCap.get(DEVICE_RIGHT).getId() == mDevicesCap.get(DEVICE_LEFT).getId()) {
            // Nothing was requested for the old slot, so there is no request to move; the
            // capabilities still move with the controller.
            if (!mSetupMap.containsKey(DEVICE_LEFT)) {
                Log.d(TAG, "not call WVR_SetInputRequest skip 2 hand exchange");
                mDevicesCap.put(DEVICE_RIGHT, mDevicesCap.get(DEVICE_LEFT));
                mDevicesCap.remove(DEVICE_LEFT);
                return;
            }
            // One controller changed slot, which is recognized by an unchanged id: for example,
            // before {left: id 5}, after {right: id 5}. Its request and capabilities move to the
            // right key, and the left mapping is dropped.
            Log.d(TAG, "left to right hand");
            mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
            mDevicesCap.put(DEVICE_RIGHT, mDevicesCap.get(DEVICE_LEFT));
            mSetupMap.remove(DEVICE_LEFT);
            mDevicesCap.remove(DEVICE_LEFT);
            mDevices.remove(DEVICE_LEFT);
            loadLocked(DEVICE_RIGHT);
        } else if (newDevicesCap.containsKey(DEVICE_LEFT) &&
                mDevicesCap.containsKey(DEVICE_RIGHT) &&
                !newDevicesCap.containsKey(DEVICE_RIGHT) &&
                !mDevicesCap.containsKey(DEVICE_LEFT) &&
                newDevicesCap.get(DEVICE_LEFT).getId() == mDevicesCap.get(DEVICE_RIGHT).getId()) {
            // Mirror of the left-to-right case: a single controller with the same id now reports
            // the left type.
            if (!mSetupMap.containsKey(DEVICE_RIGHT)) {
                Log.d(TAG, "not call WVR_SetInputRequest skip right to left hand");
                mDevicesCap.put(DEVICE_LEFT, mDevicesCap.get(DEVICE_RIGHT));
                mDevicesCap.remove(DEVICE_RIGHT);
                return;
            }
            Log.d(TAG, "right to left hand");
            mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
            mDevicesCap.put(DEVICE_LEFT, mDevicesCap.get(DEVICE_RIGHT));
            mSetupMap.remove(DEVICE_RIGHT);
            mSetupMap.remove(DEVICE_RIGHT);
            mDevicesCap.remove(DEVICE_RIGHT);
            mDevices.remove(DEVICE_RIGHT);
            loadLocked(DEVICE_LEFT);
        } else {
            // Falls through to here when any condition above fails, for example when both slots
            // are present but only one id changed.
            Log.e(TAG, "Unknow error");
            Log.e(TAG, "NEW DeviceInformation: ");
            for (DeviceInformation device: newDevicesCap.values()) {
                Log.e(TAG, "    " + device);
            }
            Log.e(TAG, "ORIGIN DeviceInformation: ");
            for (DeviceInformation device: mDevicesCap.values()) {
                Log.e(TAG, "    " + device);
            }
            return;
        }
    }

    /**
     * Builds the core API, subscribes to core events, then adds each device already present, which
     * also applies any requests stored earlier. It always returns 0.
     */
    @Override
    public synchronized int init(int flags) {
        Log.d(TAG, "call by native WVR_Init");
        mNativeApi = new VRCoreApi();
        mReceive = new OnReceiveCoreEvent();
        mReceive.registerEventListener(this);

        DeviceInformation[] devices = mNativeApi.getDevices();
        for (DeviceInformation device : devices) {
            add(device);
        }

        return 0;
    }

    /**
     * Only the references are dropped; mDevicesCap and mSetupMap remain, so a later init
     * overwrites the capabilities and reloads the saved requests.
     */
    @Override
    public synchronized void quit() {
        Log.d(TAG, "call by native WVR_Quit");
        mReceive = null;
        mNativeApi = null;
    }

    /**
     * Returns false only for a null array. Otherwise the request replaces any earlier one for that
     * type, and it is applied at once if the device is known, or later when add sees that type.
     */
    @Override
    public boolean setInputRequest(int deviceType, InputAttribute[] requests) {
        Log.d(TAG, "call by native WVR_SetInputRequest");

        if (requests ==  null) {
            return false;
        }
        Log.d(TAG, "device type: " + deviceType + " array size: " + requests.length);
        synchronized (this) {
            // The array is cloned (a shallow copy), so later changes the caller makes to its array
            // do not alter the stored request.
            mSetupMap.put(deviceType, requests.clone());
            if (mDevicesCap.containsKey(deviceType)) {
                loadLocked(deviceType);
            }
        }

        return true;
    }

    /**
     * Flattens the mapping into pairs of [device attribute, requested attribute] for the native
     * call; an empty map sends a zero-length array.
     */
    public void onChange(int deviceType, final HashMap<InputAttribute, InputAttribute> data) {
        Log.d(TAG, "type: " + deviceType + ", " + data.size());
        InputAttribute[][] result = new InputAttribute[data.size()][2];
        int i = 0;
        // Pair order follows HashMap iteration order, which is unspecified, so the native side
        // must not rely on it.
        for (InputAttribute from : data.keySet()) {
            result[i][0] = from;
            result[i][1] = data.get(from);
            ++i;
        }

        InputMapper.nativeSet(deviceType, result);
    }

    /**
     * Records the device's capabilities under its type and, if a request for that type is already
     * stored, builds and sends the mapping at once.
     */
    public synchronized void add(DeviceInformation device) {
        // When the analog bit 16 or 17 is set, the axis type for that input is set to 1 or 2 on
        // the caller's object, before it is copied.
        if(Utils.getValueBoolean(device.getAnalog(), 16)) {
            device.getAxisType().put(16, 1);
        }
        if(Utils.getValueBoolean(device.getAnalog(), 17)) {
            device.getAxisType().put(17, 2);
        }
        Log.d(TAG, "id = " + device.getId() + ", type = " + device.getType());
        mDevicesCap.put(device.getType(), new DeviceInformation(device));
        if (mSetupMap.containsKey(device.getType())) {
            loadLocked(device.getType());
        }
    }

    /**
     * Callers must hold this object's lock and must have entries for deviceType in both
     * mDevicesCap and mSetupMap, because both are passed to setup and devCap is dereferenced.
     */
    private void loadLocked(int deviceType) {
        Log.d(TAG, "NopMapperPlugin rule: "+ mApi.getClass().getName() + " version: " + "3.0.4");
        HashMap<Integer, InputAttribute> setupData = mApi.setup(mDevicesCap.get(deviceType), mSetupMap.get(deviceType));
        HashMap< InputAttribute, InputAttribute > data = new HashMap<InputAttribute, InputAttribute>();
        DeviceInformation devCap = mDevicesCap.get(deviceType);
        for (Integer inputId : setupData.keySet()) {
            // Each key pairs the input id with the device's capability for it and its axis type,
            // which is 0 when add recorded none. For example, id 16 with analog bit 16 set gets
            // axis type 1.
            InputAttribute cap = new InputAttribute(inputId,
                    devCap.getCapability(inputId),
                    devCap.getAxisType().containsKey(inputId)
                            ? devCap.getAxisType().get(inputId)
                            : 0);
            data.put(cap, setupData.get(inputId));
        }
        // The stored mapping is replaced before the native call, so mDevices always holds what was
        // last sent for that type.
        mDevices.put(deviceType, data);

        onChange(deviceType, data);
    }

    /**
     * Sends an empty mapping first, so the native layer drops the type's old pairs, then forgets
     * the capabilities and mapping but keeps the request.
     */
    public synchronized void remove(DeviceInformation device) {
        Log.d(TAG, "id = " + device.getId() + ", type = " + device.getType());
        final HashMap<InputAttribute, InputAttribute> data = new HashMap<InputAttribute, InputAttribute>();
        onChange(device.getType(), data);
        mDevicesCap.remove(device.getType());
        mDevices.remove(device.getType());
    }

}

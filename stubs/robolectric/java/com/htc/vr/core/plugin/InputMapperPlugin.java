/*
 * Stand-in for the VR runtime's input mapper plug-in (in its dex/vr.plugin.client.dex, which a JVM
 * cannot load: the dex class loader's parent finds this class here): it keeps the latest instance,
 * the listener and plug-in module it was given, the devices per type and the app's requests; its
 * table changes go out through the listener.
 */
package com.htc.vr.core.plugin;

import android.content.Context;
import android.os.IBinder;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputMapperPlugin implements IInputMapper {
    public static volatile InputMapperPlugin current;
    public volatile Listener listener;
    public volatile IBinder module;
    public final Map<Integer, DeviceInformation> devices = new ConcurrentHashMap<>();
    public final Map<Integer, InputAttribute[]> requests = new ConcurrentHashMap<>();

    public InputMapperPlugin() {
        current = this;
    }

    @Override
    public void init(Context context, Listener listener, IBinder module) {
        this.listener = listener;
        this.module = module;
    }

    @Override
    public void onDeviceTypeChanged(DeviceInformation[] devices) {
        this.devices.clear();
        for (DeviceInformation device : devices) {
            add(device);
        }
    }

    @Override
    public void add(DeviceInformation device) {
        devices.put(device.getType(), device);
    }

    @Override
    public void remove(DeviceInformation device) {
        devices.remove(device.getType());
    }

    @Override
    public boolean setInputRequest(int type, InputAttribute[] table) {
        requests.put(type, table);
        return true;
    }
}

/*
 * Stand-in for the VR runtime's input mapper plug-in (in its dex/vr.plugin.client.dex, which a JVM
 * cannot load: the dex class loader's parent finds this class here): it keeps the latest instance,
 * the listener and plug-in module it was given, the devices per type and the app's requests. When a
 * device type has both a device and a request, it maps each requested input that the device has to
 * that input of the device, and reports the table through the listener.
 */
package com.htc.vr.core.plugin;

import android.content.Context;
import android.os.IBinder;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;

import java.util.HashMap;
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
        report(device.getType());
    }

    @Override
    public void remove(DeviceInformation device) {
        devices.remove(device.getType());
    }

    @Override
    public boolean setInputRequest(int type, InputAttribute[] table) {
        requests.put(type, table);
        report(type);
        return true;
    }

    private void report(int type) {
        DeviceInformation device = devices.get(type);
        InputAttribute[] request = requests.get(type);
        if (device == null || request == null) {
            return;
        }
        HashMap<InputAttribute, InputAttribute> table = new HashMap<>();
        for (InputAttribute wanted : request) {
            int capability = device.getCapability(wanted.getId());
            if (capability != 0) {
                Integer axis = device.getAxisType().get(wanted.getId());
                table.put(new InputAttribute(wanted.getId(), capability, axis != null ? axis : 0), wanted);
            }
        }
        listener.onChange(type, table);
    }
}

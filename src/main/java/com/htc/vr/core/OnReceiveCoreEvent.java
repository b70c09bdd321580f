package com.htc.vr.core;

/**
 * Receives the VR runtime's core events (device attach, detach, update and event codes such as
 * 108, device type changed) and hands them to the registered listener.
 */
public class OnReceiveCoreEvent {
    public interface Listener {
        void onEvent(int event);

        void onDeviceAttach(DeviceInformation device);

        void onDeviceDeattach(DeviceInformation device);

        void onDeviceUpdate(DeviceInformation device);
    }

    private Listener mListener;

    public void registerEventListener(Listener listener) {
        mListener = listener;
    }
}

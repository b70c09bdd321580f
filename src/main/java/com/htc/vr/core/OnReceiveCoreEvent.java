package com.htc.vr.core;

/**
 * Registers a listener with the VR runtime, which calls it with its core events (device attach,
 * detach, update and event codes such as 108, device type changed).
 */
public class OnReceiveCoreEvent {
    public interface Listener {
        void onEvent(int event);

        void onDeviceAttach(DeviceInformation device);

        void onDeviceDeattach(DeviceInformation device);

        void onDeviceUpdate(DeviceInformation device);
    }

    /**
     * Kept here as well as handed to native; a later registration replaces this reference.
     */
    private Listener mListener;

    public void registerEventListener(Listener listener) {
        mListener = listener;
        nativeRegisterEventListener(listener);
    }

    private native void nativeRegisterEventListener(Listener listener);
}

/*
 * Exposes the native device list, calling nativeGetDevices afresh on every read of devices.
 */
package com.htc.vr.core

class VRCoreApi {
    
    val devices : Array<DeviceInformation>
        get() = nativeGetDevices()
    
    private external fun nativeGetDevices() : Array<DeviceInformation>
}

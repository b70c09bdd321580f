/*
 * Holds device configuration, an optional camera manager binder, and converts it to and from a
 * Bundle through BundleHelper. A null Bundle yields a default instance whose cameraManager is
 * null.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder

data class VRDeviceConfiguration(
    var cameraManager : IBinder? = null
) {
    companion object {
        fun from(bundle: Bundle?) : VRDeviceConfiguration {
            return (bundle?.let {
                BundleHelper.fromBundle<VRDeviceConfiguration>(bundle)
            } ?: VRDeviceConfiguration())
        }
    }
    
    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }
}

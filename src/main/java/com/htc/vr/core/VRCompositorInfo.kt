/*
 * Holds the display size, refresh rate and per-eye size kept by VRCompositor, converted to and
 * from an Android Bundle through BundleHelper.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRCompositorInfo(
        val displayWidth: Int = 0,
        val displayHeight: Int = 0,
        val displayRefreshRate: Float = 0f,
        val eyeWidth: Int = 0,
        val eyeHeight: Int = 0) {

    companion object {

        fun from(bundle: Bundle?): VRCompositorInfo {
            // A null bundle gives all-zero fields.
            bundle ?: return VRCompositorInfo()
            return BundleHelper.from(bundle, VRCompositorInfo::class.java)
        }
    }

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }
}

/*
 * Holds five image-related ints and converts them to and from a Bundle through BundleHelper. A
 * null bundle yields an instance with every field zero.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRCameraInfo(
        val imgType: Int = 0,
        val imgFormat: Int = 0,
        val imgWidth: Int = 0,
        val imgHeight: Int = 0,
        val imgSize: Int = 0
) {
    companion object {
        fun from(bundle: Bundle?): VRCameraInfo {
            if (bundle == null)
                return VRCameraInfo()

            return BundleHelper.from(bundle, VRCameraInfo::class.java)
        }
    }

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }
}

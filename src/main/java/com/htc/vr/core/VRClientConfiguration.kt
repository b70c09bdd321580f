/*
 * Carries two client flags across an Android Bundle, converting both ways through BundleHelper.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRClientConfiguration(
        val useRemoteCompositor: Boolean = false,
        val useRemoteCamera: Boolean = true) {

    companion object {

        fun from(bundle: Bundle?): VRClientConfiguration {
            // A null bundle yields the defaults: remote compositor off, remote camera on.
            bundle ?: return VRClientConfiguration()
            return BundleHelper.from(bundle, VRClientConfiguration::class.java)
        }
    }

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }
}

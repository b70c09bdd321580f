/*
 * Holds a compositor layer setup as two per-eye lists of render targets, each pairing a
 * destination rectangle with a source texture rectangle, and converts it to and from an Android
 * Bundle. The companion getters build new RectF and RenderTarget presets on every access, so
 * callers can change them without affecting each other. from() copies bundle keys onto fields of
 * the same name by reflection and rebuilds the eye-target values from nested Bundles. toBundle()
 * hands the work to BundleHelper.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.os.Bundle

data class VRCompositorLayerConfig(
    var leftEyeTargets: MutableList<RenderTarget> = arrayListOf(),
    var rightEyeTargets: MutableList<RenderTarget> = arrayListOf()
) {
    data class RenderTarget(
        var targetRect: RectF = targetRectFullScreen,
        var textureRect: RectF = textureRectFullScreen
    )

    companion object {
        /**
         * Spans -1 to 1 on both axes, with top (1) above bottom (-1).
         */
        val targetRectFullScreen: RectF
            get() = RectF(-1f, 1f, 1f, -1f)

        val targetRectLeftHalf: RectF
            get() = RectF(-1f, 1f, 0f, -1f)

        val targetRectRightHalf: RectF
            get() = RectF(0f, 1f, 1f, -1f)

        /**
         * Texture rectangles span 0 to 1, so half width is 0.5.
         */
        val textureRectFullScreen: RectF
            get() = RectF(0f, 0f, 1f, 1f)

        val textureRectLeftHalf: RectF
            get() = RectF(0f, 0f, 0.5f, 1f)

        val textureRectRightHalf: RectF
            get() = RectF(0.5f, 0f, 1f, 1f)

        /**
         * The left eye fills the whole target from the left half of the texture, as in a
         * side-by-side image.
         */
        val renderTargetLeftEye: RenderTarget
            get() = RenderTarget(targetRectFullScreen, textureRectLeftHalf)

        val renderTargetRightEye: RenderTarget
            get() = RenderTarget(targetRectFullScreen, textureRectRightHalf)

        // Each bundle key is written by reflection into the field of the same name.
        fun from(bundle: Bundle?): VRCompositorLayerConfig {
            // A null bundle gives a default config with two empty target lists.
            if (bundle == null) {
                return VRCompositorLayerConfig()
            }

            val instanceClass = VRCompositorLayerConfig::class.java
            val result = instanceClass.newInstance()
            for (key in bundle.keySet()) {
                var value = bundle.get(key)
                // A key with no matching field throws NoSuchFieldException.
                val field = instanceClass.getDeclaredField(key)
                field.isAccessible = true

                // The eye-target values arrive as Bundles and must become RenderTargets before
                // they are assigned.
                when (key) {
                    "leftEyeTargets" -> value = toRenderTargets(value)
                    "rightEyeTargets" -> value = toRenderTargets(value)
                }

                field.set(result, value)
            }

            return result
        }

        @Suppress("UNCHECKED_CAST")
        private fun toRenderTargets(value: Any?): List<RenderTarget> {

            // For example, an Array of two Bundles becomes a list of two RenderTargets, and any
            // other type throws.
            val list: Iterable<*> = when (value) {
                is List<*> -> value
                is Array<*> -> value.asList()
                else -> throw RuntimeException("unsupported type: $value")
            }

            return list.map {
                // An element that is not a Bundle throws ClassCastException.
                val bundle = it as Bundle
                toRenderTarget(bundle)
            }
        }

        private fun toRenderTarget(bundle: Bundle): RenderTarget {

            val instanceClass = RenderTarget::class.java
            val result = instanceClass.newInstance()
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                val field = instanceClass.getDeclaredField(key)
                field.isAccessible = true
                // The value is set as it is, so targetRect and textureRect must already be RectF.
                field.set(result, value)
            }
            return result
        }
    }

    fun toBundle(): Bundle {
        // The lambda replaces the two target lists with BundleHelper.toBundles of those lists and
        // returns any other value unchanged.
        return BundleHelper.toBundle(this) { name, value ->
            when (name) {
                "leftEyeTargets" -> BundleHelper.toBundles(leftEyeTargets)
                "rightEyeTargets" -> BundleHelper.toBundles(rightEyeTargets)
                else -> value
            }
        }
    }
}

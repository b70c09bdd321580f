/*
 * Wraps the IVRCompositor binder so a client can register one output surface and register or
 * unregister layers. Each call is forwarded to the remote side. If the remote process is dead, the
 * call logs a warning instead of throwing, and the local surface bookkeeping has still changed.
 */
package com.htc.vr.core

import android.os.Binder
import android.os.DeadObjectException
import android.util.Log
import android.view.Surface

class VRCompositor internal constructor(private val mBinder: IVRCompositor, val info: VRCompositorInfo) {

    /**
     * This per-instance token identifies the client in output-surface calls, so unregistering
     * needs only the token.
     */
    private val mToken = Binder()

    private var mOutputSurface: Surface? = null

    fun registerOutputSurface(surface: Surface, width: Int, height: Int) {
        // Only one output surface at a time; registering twice without unregistering throws
        // IllegalStateException.
        check(mOutputSurface == null)
        mOutputSurface = surface
        try {
            mBinder.registerOutputSurface(mToken, surface, width, height)
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.registerOutputSurface: remote is dead")
        }

    }

    fun unregisterOutputSurface(surface: Surface) {
        // The surface passed must equal the registered one, otherwise IllegalStateException.
        check(mOutputSurface == surface)
        mOutputSurface = null
        try {
            mBinder.unregisterOutputSurface(mToken)
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.unregisterOutputSurface: remote is dead")
        }

    }

    fun registerLayer(layer: IVRCompositorLayer, width: Int, height: Int, order: Int = 0, config: VRCompositorLayerConfig? = null) {
        // Zero or negative sizes throw IllegalArgumentException before any remote call.
        require(width > 0)
        require(height > 0)
        try {
            mBinder.registerLayer(layer, width, height, order, config?.toBundle())
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.registerLayer: remote is dead")
        }

    }

    fun unregisterLayer(layer: IVRCompositorLayer) {
        try {
            mBinder.unregisterLayer(layer)
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.unregisterLayer: remote is dead")
        }

    }
}

/*
 * Holds the SDK component references for one client configuration and ties them to a native object
 * created when the instance is constructed. Only the renderer is passed on to native code, each
 * time it is assigned, and close releases the native object.
 */
package com.htc.vr.sdk

import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.VRAssetManager
import com.htc.vr.core.VRClientConfiguration
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorManager

/**
 * Aggregates the SDK components and provides a handle to the underlying native object.
 */
class VRAndroidContext(val clientConfiguration: VRClientConfiguration) : AutoCloseable {
  var compositor: VRCompositor? = null
  var compositorManager: VRCompositorManager? = null
  var assetManager: VRAssetManager? = null
  var cameraManager: IVRCameraManager? = null
  var dexManager: DexManager? = null
  /**
   * The null initializer sets the backing field directly, so the setter and its native call do not
   * run before mNativeHandle exists.
   */
  var doubleWideRenderer: DoubleWideRenderer? = null
    set(value) {
      field = value
      nativeSetRenderer(mNativeHandle, value)
    }

  private val mNativeHandle: Long = nativeCreate()

  fun makeCurrent() {
    nativeMakeCurrent(mNativeHandle)
  }

  override fun close() {
    nativeDestroy(mNativeHandle)
  }

  private external fun nativeCreate(): Long

  private external fun nativeDestroy(nativeHandle: Long)

  private external fun nativeMakeCurrent(nativeHandle: Long)

  private external fun nativeSetRenderer(nativeHandle: Long, renderer: DoubleWideRenderer?)
}

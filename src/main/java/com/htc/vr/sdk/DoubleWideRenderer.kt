/*
 * Draws left-eye and right-eye textures from the caller's GL thread into a single side-by-side
 * layer registered with the compositor; the layer is twice the eye width wide. Each draw flushes
 * the caller's GL commands and, on the first draw only, shares the caller's EGL context with a
 * separate rendering thread. It then blocks while that thread renders the texture into the
 * matching half. Once both halves have been drawn since the last swap, the rendering thread swaps
 * buffers and both ready flags reset. The layer's surface callbacks attach and detach the
 * rendering thread's output surface.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import com.htc.vr.core.GLHelper
import com.htc.vr.core.IVRCompositorLayer
import com.htc.vr.core.TextureRenderer
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorLayerConfig
import java.nio.FloatBuffer

class DoubleWideRenderer(compositor: VRCompositor) {
    
    private val mLayer = Layer()
    private val mRenderer: TextureRenderer
    private val mTargetBufferLeft: FloatBuffer
    private val mTargetBufferRight: FloatBuffer
    private val mRenderingThread = RenderingThread()
    /**
     * mContextAttached is read and written on the caller's thread, while the two ready flags are
     * touched only inside executeWait blocks.
     */
    private var mContextAttached = false
    private var mLeftFrameReady = false
    private var mRightFrameReady = false
    
    init {
        val info = compositor.info
        // For example, an eyeWidth of 1024 and an eyeHeight of 1024 give a layer of 2048 by 1024.
        val width = info.eyeWidth * 2
        val height = info.eyeHeight
        val depth = 0
        val layerConfig = VRCompositorLayerConfig()
        layerConfig.leftEyeTargets.add(VRCompositorLayerConfig.renderTargetLeftEye)
        layerConfig.rightEyeTargets.add(VRCompositorLayerConfig.renderTargetRightEye)
        compositor.registerLayer(mLayer, width, height, depth, layerConfig)
        mRenderer = TextureRenderer()
        mTargetBufferLeft = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectLeftHalf)
        mTargetBufferRight = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectRightHalf)
    }
    
    fun drawLeftEye(textureID: Int) {
        GLES20.glFlush() // force caller's gl commands to flush as soon as possible
        attachContext()
        mRenderingThread.executeWait { // wait for rendering thread to draw left frame
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            // Drawing the same eye twice before the other one overwrites that half and logs the
            // drop; the swap still waits for the other eye.
            if (mLeftFrameReady) {
                Log.w(TAG, "drawLeftEye: drop previous left frame")
            }
            mRenderer.render(textureID, mTargetBufferLeft)
            mLeftFrameReady = true
            // For example, left then right sets both flags, so the second call swaps once and
            // resets them. Left, left, right also swaps only once.
            doCheckSwapBuffers()
        }
    }
    
    fun drawRightEye(textureID: Int) {
        GLES20.glFlush() // force caller's gl commands to flush as soon as possible
        attachContext()
        mRenderingThread.executeWait { // wait for rendering thread to draw right frame
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            if (mRightFrameReady) {
                Log.w(TAG, "drawRightEye: drop previous right frame")
            }
            mRenderer.render(textureID, mTargetBufferRight)
            mRightFrameReady = true
            doCheckSwapBuffers()
        }
    }
    
    /**
     * Both flags must be true, so the swap happens only after each eye has rendered at least once.
     */
    private fun doCheckSwapBuffers() {
        if (mLeftFrameReady && mRightFrameReady) {
            mLeftFrameReady = false
            mRightFrameReady = false
            mRenderingThread.swapBuffers()
        }
    }
    
    private fun attachContext() {
        if (mContextAttached)
            return
        // retrieve caller's EGL context and attach to rendering thread's context
        val shareContext = EGL14.eglGetCurrentContext()
        Log.i(TAG, "attach EGLContext from caller to renderer: $shareContext")
        mRenderingThread.attachContext(shareContext)
        mContextAttached = true // attach context at most once
    }
    
    private inner class Layer : IVRCompositorLayer.Stub() {
        private var mSurface: Surface? = null
        
        override fun surfaceCreated(surface: Surface) {
            mSurface = surface
            // The surface is also kept in mSurface until surfaceDestroyed clears it.
            mRenderingThread.attachSurface(surface)
        }
        
        override fun surfaceDestroyed() {
            mRenderingThread.detachSurface()
            mSurface = null
        }
    }
    
    companion object {
        private const val TAG = "VRCORE"
    }
}

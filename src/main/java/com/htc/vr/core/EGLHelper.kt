/*
 * Wraps the EGL14 calls that set up and tear down an OpenGL ES 2 target on a window. A caller
 * first picks a config with getDefaultConfig, then passes it to createDefaultContext and
 * createDefaultWindowSurface, swaps buffers each frame, and destroys the surface and context at
 * the end. Each wrapper sends a failed EGL call to checkError, which reads eglGetError and throws
 * a RuntimeException carrying the code.
 */
package com.htc.vr.core

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface

object EGLHelper {
    fun getDefaultConfig(display: EGLDisplay): EGLConfig {
        val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE)
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // At most one config is requested. If the call fails, checkError throws. If it succeeds
        // with no match, count is 0 and configs[0] stays null, so the next line throws "no EGL
        // config".
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)) checkError()
        return configs[0] ?: throw RuntimeException("no EGL config")
    }

    fun createDefaultContext(display: EGLDisplay, config: EGLConfig, shareContext: EGLContext): EGLContext {
        // Asks for a client version 2 context, matching the EGL_OPENGL_ES2_BIT the config was
        // chosen with.
        val attributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        val context = EGL14.eglCreateContext(display, config, shareContext, attributes, 0)
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            // Throws with the EGL code when one is pending. The throw below covers a failure that
            // reports no code.
            checkError()
            throw RuntimeException("eglCreateContext failed")
        }
        return context
    }

    fun destroyContext(display: EGLDisplay, context: EGLContext) {
        if (!EGL14.eglDestroyContext(display, context)) checkError()
    }

    fun createDefaultWindowSurface(display: EGLDisplay, config: EGLConfig, surface: Surface): EGLSurface {
        val attributes = intArrayOf(EGL14.EGL_NONE)
        val eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attributes, 0)
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            checkError()
            throw RuntimeException("eglCreateWindowSurface failed")
        }
        return eglSurface
    }

    fun destroySurface(display: EGLDisplay, surface: EGLSurface) {
        if (!EGL14.eglDestroySurface(display, surface)) checkError()
    }

    fun swapBuffers(display: EGLDisplay, surface: EGLSurface) {
        if (!EGL14.eglSwapBuffers(display, surface)) checkError()
    }

    fun checkError() {
        val error = EGL14.eglGetError()
        // The code is printed in hex; for example, an error of 12291 prints as "EGL error:
        // 0x3003".
        if (error != EGL14.EGL_SUCCESS) throw RuntimeException("EGL error: 0x${Integer.toHexString(error)}")
    }
}

/*
 * Runs every EGL call on one background looper thread, so the display, config, context and surface
 * are only touched there. The constructor posts display setup first, and a Handler runs posts in
 * order, so later tasks see an initialized display and config. Context and surface are created
 * separately, and they are made current only once both exist. Rendering commands and buffer swaps
 * are dropped until then. Detaching either one first releases the current binding.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

import com.htc.vr.core.EGLHelper

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/** Dedicated thread that owns an EGL display, context and window surface. */
internal class RenderingThread {

  private val mHandlerThread: HandlerThread
  private val mHandler: Handler

  /**
   * Assigned by doInitialize on the render thread and read only by tasks posted after it.
   */
  private lateinit var mConfig: EGLConfig
  private var mDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
  private var mSurface: EGLSurface = EGL14.EGL_NO_SURFACE
  private var mContext: EGLContext = EGL14.EGL_NO_CONTEXT
  /**
   * True only while the context and surface are current on the render thread; execute, executeWait
   * and swapBuffers check it.
   */
  private var mAttached = false

  init {
    mHandlerThread = HandlerThread("double-wide-renderer")
    mHandlerThread.start()
    mHandler = Handler(mHandlerThread.looper)
    mHandler.post { doInitialize() }
  }

  fun attachContext(shareContext: EGLContext = EGL14.EGL_NO_CONTEXT) {
    Log.d("VRCORE", "RenderingThread attachContext: shareContext=$shareContext")
    mHandler.post {
      // Calling attachContext twice without detachContext fails this check, which throws on the
      // render thread.
      check(mContext == EGL14.EGL_NO_CONTEXT)
      mContext = EGLHelper.createDefaultContext(mDisplay, mConfig, shareContext)
      doAttachThread()
    }
  }

  fun detachContext() {
    Log.d("VRCORE", "RenderingThread detachContext")
    mHandler.post {
      check(mContext != EGL14.EGL_NO_CONTEXT)
      doDetachThread()
      EGLHelper.destroyContext(mDisplay, mContext)
      mContext = EGL14.EGL_NO_CONTEXT
    }
  }

  fun attachSurface(surface: Surface) {
    Log.d("VRCORE", "RenderingThread attachSurface: surface=$surface")
    mHandler.post {
      check(mSurface == EGL14.EGL_NO_SURFACE)
      mSurface = EGLHelper.createDefaultWindowSurface(mDisplay, mConfig, surface)
      doAttachThread()
    }
  }

  fun detachSurface() {
    Log.d("VRCORE", "RenderingThread detachSurface")
    // Blocks the caller until the surface is destroyed; a failed check inside comes back as an
    // ExecutionException from get.
    FutureTask {
          check(mSurface != EGL14.EGL_NO_SURFACE)
          doDetachThread()
          EGLHelper.destroySurface(mDisplay, mSurface)
          mSurface = EGL14.EGL_NO_SURFACE
        }
        .also { mHandler.post(it) }
        .get()
  }

  fun execute(command: () -> Unit) {
    mHandler.post {
      if (!mAttached) return@post
      command()
    }
  }

  @Throws(InterruptedException::class, ExecutionException::class)
  fun executeWait(command: () -> Unit) {
    // Blocks until the task has run; when not attached the command is skipped and get still
    // returns normally.
    FutureTask { Unit.takeIf { mAttached }?.also { command() } }.also { mHandler.post(it) }.get()
  }

  fun swapBuffers() {
    mHandler.post {
      if (!mAttached) return@post
      EGLHelper.swapBuffers(mDisplay, mSurface)
    }
  }

  private fun doInitialize() {
    mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    check(mDisplay != EGL14.EGL_NO_DISPLAY)
    val version = IntArray(2)
    // The major version goes to index 0 and the minor version to index 1 of the same array.
    if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) EGLHelper.checkError()

    mConfig = EGLHelper.getDefaultConfig(mDisplay)
  }

  private fun doTerminate() {
    check(mSurface == EGL14.EGL_NO_SURFACE)
    check(mContext == EGL14.EGL_NO_CONTEXT)
    check(!mAttached)

    if (!EGL14.eglTerminate(mDisplay)) EGLHelper.checkError()
    mDisplay = EGL14.EGL_NO_DISPLAY
  }

  private fun doAttachThread() {
    if (mAttached) return
    // Whichever of attachContext and attachSurface runs second passes this test, so surface then
    // context still makes both current.
    if (mContext == EGL14.EGL_NO_CONTEXT || mSurface == EGL14.EGL_NO_SURFACE) return
    if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) EGLHelper.checkError()
    mAttached = true
  }

  private fun doDetachThread() {
    if (!mAttached) return
    if (!EGL14.eglMakeCurrent(
        mDisplay,
        EGL14.EGL_NO_SURFACE,
        EGL14.EGL_NO_SURFACE,
        EGL14.EGL_NO_CONTEXT
      )
    )
      EGLHelper.checkError()
    mAttached = false
  }
}

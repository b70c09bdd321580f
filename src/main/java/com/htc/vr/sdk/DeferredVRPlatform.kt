/*
 * Buffers lifecycle, view and settings calls made before a real platform exists, so they can be
 * replayed on it later in their original order. Each forwarding method checks that it runs on the
 * main looper and then appends a lambda that captures its arguments. The four methods that return
 * a Boolean queue nothing and answer false. Calls are only delivered once execute is given a
 * platform.
 */
package com.htc.vr.sdk

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

// Queues platform calls made on the main thread and replays them later on a real platform.
class DeferredVRPlatform : VRPlatformInterface {

    /**
     * Each entry holds the arguments from the moment of the call: onWindowFocusChanged(true)
     * stores a lambda that later runs platform.onWindowFocusChanged(true). The list is not locked,
     * and it grows until execute empties it.
     */
    private val mCommands = mutableListOf<(VRPlatformInterface) -> Unit>()

    // Replays all queued calls in order on the given platform, then empties the queue.
    fun execute(platform: VRPlatformInterface) {
        // This loop runs over the live list, so adding a command to this object while the replay
        // is running would throw ConcurrentModificationException.
        mCommands.forEach {
            it(platform)
        }
        // Clearing after the replay stops a second execute from running the same calls again. If a
        // replayed call throws, this line is never reached, and every entry stays queued,
        // including the ones that already ran.
        mCommands.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // check throws IllegalStateException when called off the main thread, so nothing is queued
        // for that call.
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onCreate(savedInstanceState)
        }
    }

    override fun onStart() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onStart()
        }
    }

    override fun onResume() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onResume()
        }
    }

    override fun onPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onPause()
        }
    }

    override fun onPostPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onPostPause()
        }
    }

    override fun onStop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onStop()
        }
    }

    override fun onDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onDestroy()
        }
    }

    override fun onOverlayDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onOverlayDestroy()
        }
    }

    override fun onLowMemory() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onLowMemory()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onWindowFocusChanged(hasFocus)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // The key event is neither handled nor queued, so no later platform ever sees it.
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * The View reference is kept alive in the queue until execute runs or the object is dropped.
     */
    override fun setPresentView(view: View?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.setPresentView(view)
        }
    }

    override fun closeVrActivity() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.closeVrActivity()
        }
    }

    override fun onVrEnvironmentVerifyCompleted(hasExternalDisplay: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onVrEnvironmentVerifyCompleted(hasExternalDisplay)
        }
    }

    override fun setUsingRenderBaseActivity(usingRenderBaseActivity: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.setUsingRenderBaseActivity(usingRenderBaseActivity)
        }
    }

    /**
     * Touch events are dropped the same way, with false meaning not consumed.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun registerMirrorScreenSettingCallback(callback: VRMiracastConnector.Callback?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.registerMirrorScreenSettingCallback(callback)
        }
    }

    override fun setCustomContextSurfaceType(customContextSurfaceType: Int) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.setCustomContextSurfaceType(customContextSurfaceType)
        }
    }

    override fun hookUnitySurface(unitySurfaceView: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.hookUnitySurface(unitySurfaceView)
        }
    }

    /**
     * No screenshot is requested, now or later, and the caller always gets false.
     */
    override fun takeScreenshot(type: Int): Boolean {
        return false
    }

    override fun onConfigChanged(data: Bundle?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add {
            it.onConfigChanged(data)
        }
    }
}

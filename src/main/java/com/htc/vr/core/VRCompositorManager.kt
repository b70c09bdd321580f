/*
 * Wraps a remote compositor-manager binder, forwarding compositor registration and listener
 * subscription, and logs a DeadObjectException instead of throwing it, while other
 * RemoteExceptions reach the caller. Listener turns incoming binder callbacks into main-looper
 * calls. An available compositor is wrapped, stored in mCompositor and passed to
 * onCompositorAvailable. An unavailable one is passed to onCompositorUnavailable and then cleared.
 * The binder thread delivering the unavailable callback waits until the main thread has run it.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.FutureTask

class VRCompositorManager(private val mBinder: IVRCompositorManager) {
    
    @Throws(RemoteException::class)
    fun registerCompositor(compositor: IVRCompositor, info: VRCompositorInfo) {
        try {
            // The info is converted to a Bundle before it crosses the binder.
            mBinder.registerCompositor(compositor, info.toBundle())
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }
    
    @Throws(RemoteException::class)
    fun unregisterCompositor(compositor: IVRCompositor) {
        try {
            mBinder.unregisterCompositor(compositor)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }
    
    fun subscribeListener(listener: Listener) {
        try {
            // Passing the same Listener to unsubscribeListener sends the same stub instance that
            // was subscribed here.
            mBinder.subscribeListener(listener.binder)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }
    
    @Throws(RemoteException::class)
    fun unsubscribeListener(listener: Listener) {
        try {
            mBinder.unsubscribeListener(listener.binder)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }
    
    abstract class Listener {
        
        internal val binder: IVRCompositorListener.Stub
        private val mHandler: Handler
        
        init {
            binder = object : IVRCompositorListener.Stub() {
    
                override fun compositorAvailable(binder: IVRCompositor, info: Bundle?) {
                    Log.d("VRCORE", "compositorAvaileable: binder=$binder, info=$info")
                    // The wrapper is built on the binder thread. Only the field write and the
                    // callback are posted, so mCompositor is touched only inside main-looper
                    // tasks.
                    val compositor = VRCompositor(binder, VRCompositorInfo.from(info))
                    mHandler.post {
                        mCompositor = compositor
                        onCompositorAvailable(compositor)
                    }
                }
    
                override fun compositorUnavailable(binder: IVRCompositor) {
                    Log.d("VRCORE", "compositorUnavailable: binder=$binder")
                    // Any exception thrown by onCompositorUnavailable comes out of future.get() on
                    // the binder thread, wrapped in an ExecutionException.
                    val future = FutureTask<Unit> {
                        // If no compositor was stored, the callback is skipped and the field
                        // simply stays null.
                        mCompositor?.let { onCompositorUnavailable(it) }
                        mCompositor = null
                    }
                    mHandler.post(future)
                    future.get() // block until the callback has run on the main thread
                }
            }
            // This is assigned after the stub is created, which works because the stub reads it
            // only when a callback arrives.
            mHandler = Handler(Looper.getMainLooper())
        }
        
        private var mCompositor: VRCompositor? = null
        
        
        abstract fun onCompositorAvailable(compositor: VRCompositor)
        abstract fun onCompositorUnavailable(compositor: VRCompositor)
        
        
    }
    
}

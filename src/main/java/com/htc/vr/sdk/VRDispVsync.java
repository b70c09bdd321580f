/*
 * Drives a native vsync timer from Choreographer frame callbacks on a dedicated urgent-display
 * HandlerThread. init reads the display's app vsync offset and refresh rate and initializes native
 * code; startinvalOnVsync creates the thread and registers the first callback, after which doFrame
 * re-registers itself each frame and passes the offset-adjusted frame time and a frame counter to
 * native code. stopinvalOnVsync removes the callback and ends the thread, and clean shuts down
 * native code.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

public class VRDispVsync implements Choreographer.FrameCallback {

   private Context mCtx = null;
   private static final String TAG = "VRDispVsync";
   private Handler vsyncHandler;
   private HandlerThread vsyncThread;

   private long   mInvocationCount = 0;
   private float  mRefreshRate     = 0.0f;
   private long   mLastFrameTimeNanos = 0;
   /**
    * Replaced by the measured interval from the second frame on; reported in milliseconds by
    * getVsyncCycleTime.
    */
   private float  mVsyncCycleTimeNanos = 1.67E07f; // default: about 60hz
   private long   appVsyncOffset = 0;

   public static long MAX_FRAME_COUNT = 10000000L;

   public VRDispVsync(Context ctx) {
      mCtx = ctx;
      Log.d(TAG, "VRDispVsync()");
   }

   @Override
   public void doFrame(long frameTimeNanos) {

       // The first frame has no predecessor, so the default interval stays; e.g. frames at
       // 100,000,000 and 116,666,667 ns give 16,666,667 ns.
       if (mLastFrameTimeNanos != 0) {
           mVsyncCycleTimeNanos = frameTimeNanos - mLastFrameTimeNanos;
       }
       mLastFrameTimeNanos = frameTimeNanos;

       // Counts 1, 2, and so on up to MAX_FRAME_COUNT, then wraps back to 1, so native code never
       // sees 0.
       mInvocationCount = (mInvocationCount + 1) > MAX_FRAME_COUNT ? 1 : mInvocationCount + 1;
       // A Choreographer callback fires once, so reposting each frame keeps the loop running until
       // stopinvalOnVsync removes it.
       Choreographer.getInstance().postFrameCallback(this);

       setVsyncTimer(frameTimeNanos - appVsyncOffset, mInvocationCount);
   }

   private long getAppVsyncOffset() {
       WindowManager wmg = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
       if (wmg == null) {
           Log.w(TAG, "getAppVsyncOffset() " + "WindowManager is null. ");
           return 0;
       }

       Display disp = wmg.getDefaultDisplay();
       if (disp == null) {
           Log.w(TAG, "getAppVsyncOffset() " + "disp is null. ");
           return 0;
       }

       return disp.getAppVsyncOffsetNanos();
   }

   public void init() {
       // Offset and refresh rate are read before initNative so native code receives the display's
       // rate, or 0 if the display could not be queried.
       appVsyncOffset = getAppVsyncOffset();
       GetDispRefreshRate();
       initNative(mRefreshRate);
   }

   public void clean() {
       shutdownNative();
   }

   public void stopinvalOnVsync() {
       Log.d(TAG, "stopinvalOnVsync() ");

       if (vsyncThread != null && vsyncThread.isAlive()) {
           // Removal is posted to the vsync thread because the callback is registered on that
           // thread's Choreographer; quitSafely still runs messages already queued, so this
           // removal runs before the looper ends.
           vsyncHandler.post(new Thread() {
                 @Override
                 public void run() {
                    Choreographer.getInstance().removeFrameCallback(VRDispVsync.this);
                 }
           });
           vsyncThread.quitSafely();
           vsyncThread = null;
       }
   }

   public int startinvalOnVsync() {
       Log.d(TAG, "startinvalOnVsync()");

       vsyncThread = new HandlerThread("WaveVsync", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
       vsyncThread.start();
       vsyncHandler = new Handler(vsyncThread.getLooper());

       // Posting to the new looper makes Choreographer.getInstance return that thread's instance,
       // so every doFrame runs on the vsync thread.
       vsyncHandler.post(new Thread() {
             @Override
             public void run() {
                 Choreographer.getInstance().postFrameCallback(VRDispVsync.this);
             }
       });

       setVsyncThreadId(vsyncThread.getThreadId());
       Log.i(TAG, "vsyncThread tid:" + vsyncThread.getThreadId());
       return vsyncThread.getThreadId();
   }

   private float GetDispRefreshRate() {
       // A nonzero rate is cached and returned without querying the display again.
       if (mRefreshRate != 0) {
           return mRefreshRate;
       }

       if(mCtx == null){
           Log.w(TAG, "GetDispRefreshRate() " + "mCtx is null. ");
           return mRefreshRate;
       }

       WindowManager wmg = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
       if (wmg == null) {
           Log.w(TAG, "GetDispRefreshRate() " + "WindowManager is null. ");
           return mRefreshRate;
       }

       Display disp = wmg.getDefaultDisplay();
       if (disp == null) {
           Log.w(TAG, "GetDispRefreshRate() " + "disp is null. ");
           return mRefreshRate;
       }

       mRefreshRate = disp.getRefreshRate();
       Log.d(TAG, "GetDispRefreshRate() " + "rate: " + mRefreshRate);

       return mRefreshRate;
   }

   public double getVsyncCycleTime() {
       // Nanoseconds to milliseconds, e.g. 16,666,667 ns gives about 16.67.
       return (mVsyncCycleTimeNanos / 1000000.0);//ms
   }

   public native boolean setVsyncTimer(double synctime, long FrameCount);
   private native void setVsyncThreadId(int tid);
   public native void initNative(float refreshrate);
   public native void shutdownNative();
}

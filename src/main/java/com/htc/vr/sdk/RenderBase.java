/*
 * Connects an Android activity's lifecycle to a native VR runtime through static native methods.
 * The most recently constructed instance is kept in a static singleton, and static flags for
 * pause, surface readiness and focus decide when handlePause and handleResume actually reach
 * native code. Startup runs in order: onCreate, then vrEnvironmentVerifyCompleted, which chooses
 * presentation mode or mirror mode from whether an external link display is found, then
 * startVrRuntime, which builds the layout, or waits for onResume if the activity is paused. A
 * Handler named commandHandler carries the delayed runnables (presentation connect, the first
 * deferred pause, the verify-timeout warning) and the integer commands posted through sendMessage.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.opengl.GLES31;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vr.R;
import com.htc.vr.sdk.tools.VrRecordAgent;

/**
 * Most fields are static and shared by every instance, and the constructor overwrites the shared
 * context, activity and singleton, so the static methods act on whichever instance was built last.
 */
public class RenderBase {

    /**
     * Read by the static sendMessage, handleResume and getNativeSurface. initialize sets it to
     * null, so it stays null after onDestroy until another onCreate assigns it.
     */
    protected static RenderBase mSingleton;
    /**
     * Assigned only in startVrRuntime's NO_CUSTOM branch, so it stays null for the Unity, NDK and
     * Unreal types.
     */
    protected static VRSurface mSurface;
    /**
     * onDestroy waits on this thread when it is non-null. handleNativeExit and initialize clear
     * it.
     */
    protected static Thread mVRThread = null;
    public static boolean mExitCalledFromJava;
    /**
     * True means native pause has run, or a back key or closeVrActivity marked the runtime paused.
     * handleResume acts only while this is true.
     */
    public static boolean mIsPaused;
    /**
     * Neither handlePause nor handleResume calls native code while this is false, and initialize
     * resets it to false.
     */
    public static boolean mIsSurfaceReady;
    public static boolean mHasFocus;
    /**
     * Set in onPause and cleared in onResume. While it is true, a focus gain does not resume, and
     * vrEnvironmentVerifyCompleted defers startVrRuntime to onResume.
     */
    public static boolean mIsInPause; // for focus not lost but pause
    private boolean mRuntimeReady = false;

    private ImageView mLoadingImage = null;
    private TextView mLoadingText = null;

    private VrRecordAgent mVrRecordAgent = null;

    protected static Context mContext = null;
    protected static Activity mActivity = null;
    /**
     * Starts true, so onStop dismisses any presentation before verification.
     * vrEnvironmentVerifyCompleted recomputes it from the link display.
     */
    private boolean mPresenationMode = true;
    /**
     * Until this is true, onResume arms the 5-second warning and skips the presentation reconnect.
     */
    private boolean mVrEnvironmentVerifyCompleted = false;
    /**
     * Set when verification finishes during a pause, so that the next onResume starts the runtime
     * once and then clears the flag.
     */
    private boolean mStartVrRuntimeOnResume = false;

    private Display mLinkDisplay = null;
    private VRPresentation mPresentation = null;
    private View mPresentView = null;
    /**
     * Number of automatic re-show attempts left after a presentation is cancelled. onResume resets
     * it to 5, and each cancel uses one.
     */
    private int showPresentRetryCount = 5;

    static final String TAG = "WVR_renderbase";
    static final int COMMAND_UNUSED = 2;
    /**
     * The only command VRCommandHandler handles itself. Every other arg1 value goes to
     * onUnhandledMessage.
     */
    static final int COMMAND_SET_KEEP_SCREEN_ON = 5;
    protected static final int COMMAND_USER = 32768;
    /**
     * Set by onCreate so that only the first onPause defers handlePause by 2 seconds. That onPause
     * or any focus gain clears it.
     */
    private boolean mDelayedFlag = false;
    /**
     * setCustomContextSurfaceType accepts the contiguous range 0 to 3, so these four values must
     * stay in that order.
     */
    public static int NO_CUSTOM_CONTEXTSURFACE_TYPE = 0;
    public static int UNITY_CUSTOM_CONTEXTSURFACE_TYPE = 1;
    public static int NDK_CUSTOM_CONTEXTSURFACE_TYPE = 2;
    public static int UNREAL_CUSTOM_CONTEXTSURFACE_TYPE = 3;
    protected int mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;

    /**
     * onResume posts this with a 5-second delay while verification is pending. onPause and
     * vrEnvironmentVerifyCompleted remove it, so the toast appears only if the activity stays
     * resumed 5 seconds without a verify result.
     */
    private Runnable mWaitVrEnvVerifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mVrEnvironmentVerifyCompleted) {
                Log.e(TAG, "[Error] ****Waiting VR environment verify for launch : over 5 sec*****");
                Toast.makeText(mContext, "Waiting VR environment verify for launch..", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Posted 100 ms after onResume in presentation mode or from setPresentationModeLayout, and 200
     * ms after a cancelled presentation. onPause removes it so no connect runs while paused.
     */
    private Runnable mDelayedHandleLinkConnect = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "now start to call handleLinkConnect()");
            handleLinkConnect();
        }
    };

    /**
     * Static, so the static handleResume can cancel it through the singleton's handler. Focus gain
     * and onDestroy also remove it.
     */
    private static Runnable mDelayedOnPause = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "really run RenderBase.handlePause() only in onPause()");
            handlePause();
        }
    };

    public int getCustomContextSurfaceType() {
        return mCustomContextSurfaceType;
    }

    /**
     * Out-of-range input falls back to 0. For example, 5 logs a warning and stores
     * NO_CUSTOM_CONTEXTSURFACE_TYPE. Call this before onCreate, because onCreate reads the type
     * for the native init branch.
     */
    public void setCustomContextSurfaceType(int in) {

        if (in >= NO_CUSTOM_CONTEXTSURFACE_TYPE && in <= UNREAL_CUSTOM_CONTEXTSURFACE_TYPE)  {
            this.mCustomContextSurfaceType = in;
        } else {
            Log.w(TAG, "setCustomContextSurfaceType:" + in + " is invalid, using NO_CUSTOM_CONTEXTSURFACE_TYPE(0)");
            this.mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
        }
    }

    // lazily create the record agent
    public VrRecordAgent getVrRecordAgent() {
        if(mVrRecordAgent == null) {
            mVrRecordAgent = new VrRecordAgent();
        }
        return mVrRecordAgent;
    }

    /**
     * Returns an empty array here. Subclasses can override it.
     */
    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * Resets every shared static to its launch state. It also nulls mSingleton, which onCreate
     * reassigns right after calling it.
     */
    public static void initialize() {
        mSingleton = null;
        mSurface = null;
        mVRThread = null;
        mExitCalledFromJava = false;
        mIsPaused = false;
        mIsSurfaceReady = false;
        mHasFocus = true;
        mIsInPause = false;
    }

    /**
     * ctx must be an Activity, otherwise the cast throws ClassCastException.
     */
    public RenderBase(Context ctx, VRAndroidContext vr_ctx) {
        mContext = ctx;
        mActivity = (Activity)mContext;
        mSingleton = this;
        mVRContext = vr_ctx;
    }

    public void onCreate(Bundle savedInstanceState) {

        Log.v(TAG, "mCustomContextSurfaceType: " + mCustomContextSurfaceType);
        Log.v(TAG, "Device: " + android.os.Build.DEVICE);
        Log.v(TAG, "Model: " + android.os.Build.MODEL);

        // Custom types get native init before initialize runs, using the type already stored by
        // setCustomContextSurfaceType.
        if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE
             || mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE
             || mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.v(TAG, "onCreate: mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", don't create WVR thread, just call nativeInit4CustomContextSurfaceType!");
            nativeInit4CustomContextSurfaceType(mCustomContextSurfaceType);
        }

        initialize();
        // initialize has just cleared the singleton, so it must be set again here.
        mSingleton = this;
        Log.v(TAG, "onCreate(): " + mSingleton);

        this.setFPSBitmap();
        this.mDelayedFlag = true;
    }

    public void onStart() {
        Log.v(TAG, "onStart()");
    }

    public void onResume() {
        Log.v(TAG, "onResume()");
        // Completes a start that vrEnvironmentVerifyCompleted deferred because the activity was
        // paused.
        if (mStartVrRuntimeOnResume) {
            Log.d(TAG, "mStartVrRuntimeOnResume is true, call startVrRuntime");
            startVrRuntime();
            mStartVrRuntimeOnResume = false;
        }

        mIsInPause = false;
        // Each resume grants a fresh set of presentation retries.
        showPresentRetryCount = 5;
        if (!mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "Waiting VR environment verify begin! (5sec)");
            commandHandler.postDelayed(mWaitVrEnvVerifyRunnable, 5000);
        }

        // Resumes native code only if it is paused, the surface is ready and the window has focus.
        // Otherwise this does nothing.
        RenderBase.handleResume();

        Window win = mActivity.getWindow();

        if(win != null) {
            setImmersiveSticky(win.getDecorView());
        }

        // After verification, a presentation-mode resume reconnects the external display 100 ms
        // later. Mirror mode needs no reconnect.
        if (isPresentationModeEnable() && mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "[onResume] VR layout type: Presentation");
            Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
            commandHandler.postDelayed(mDelayedHandleLinkConnect, 100);
        } else if (mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "[onResume] VR layout type: Mirror");
        }
    }

    public void onPause() {
        Log.v(TAG, "onPause()");

        mIsInPause = true;

        Log.d(TAG, "remove mDelayedHandleLinkConnect callback.");
        // A pending connect must not show a presentation after the activity has paused.
        commandHandler.removeCallbacks(mDelayedHandleLinkConnect);

        // Example: if onCreate is followed by onPause at time 0, handlePause runs at 2000 ms
        // unless focus comes back first and cancels it. Every later onPause pauses at once.
        if(mDelayedFlag) {
            Log.v(TAG, "call postDelayed for RenderBase.handlePause() only in onPause()");
            commandHandler.postDelayed(mDelayedOnPause, 2000);
            mDelayedFlag = false;
        } else {
            RenderBase.handlePause();
        }
        // The timer is removed only while verification is pending, since
        // vrEnvironmentVerifyCompleted already removed it otherwise.
        if (!mVrEnvironmentVerifyCompleted) {
            commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
            Log.d(TAG, "Waiting VR environment verify end! (5sec)");
        }
    }

    public void onStop() {
        Log.v(TAG, "onStop()");

        // The presentation is discarded on stop, and handleLinkConnect builds a new one on the
        // next resume.
        if (isPresentationModeEnable()) {
            if (mPresentation != null) {
                mPresentation.dismiss();
                mPresentation = null;
            }
        }
    }

    /**
     * Returns true only when a VR thread existed and was waited on. It returns false when no
     * thread was recorded.
     */
    public boolean onDestroy() {
        boolean mNeedForceClose = false;

        Log.v(TAG, "onDestroy()");

        this.getVrRecordAgent().stop();

        Log.v(TAG, "call removeCallbacks");
        // A deferred pause must not fire after teardown.
        mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);

        // Send a quit message to the application
        mExitCalledFromJava = true;
        nativeQuit();
        mLinkDisplay = null;

        // Now wait for the WVR thread to quit
        if (mVRThread != null) {
            Log.v(TAG, "Starting waiting for WVR thread");
            try {
                // join gives up after 1000 ms even if the thread is still alive, and
                // mNeedForceClose becomes true either way.
                mVRThread.join(1000);
            } catch (Exception e) {
                Log.v(TAG, "Problem stopping thread: " + e);
            }
            mVRThread = null;
            mNeedForceClose = true;
            Log.v(TAG, "Finished waiting for WVR thread");
        }

        // Reset everything in case the user re opens the app
        initialize();

        return mNeedForceClose;
    }

    public void onLowMemory() {
        Log.v(TAG, "onLowMemory()");
        nativeLowMemory();
    }

    /**
     * Unity teardown only stops the recorder. It skips the native quit and reset done in
     * onDestroy.
     */
    protected void onUnityDestroy()
    {
        this.getVrRecordAgent().stop();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged(): " + hasFocus);

        // Stored before handleResume reads it below.
        mHasFocus = hasFocus;
        if (hasFocus) {
            Log.v(TAG, "call commandHandler.removeCallbacks");
            // Regaining focus within 2 seconds of the first onPause cancels that deferred pause,
            // so native code keeps running.
            commandHandler.removeCallbacks(mDelayedOnPause);
            mDelayedFlag = false;

            if (mIsInPause) {
                Log.i(TAG, "mIsInPause is true and hasFocus is true, invalid state, ignore onWindowFocusChanged flow.");
            } else {
                handleResume();

                // Custom context types also need the native window resynchronised after a
                // focus-driven resume.
                if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE
                    || mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE
                    || mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
                    Log.v(TAG, "mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", call nativeResyncWindow()!");
                    nativeResyncWindow();
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged() newConfig: " + newConfig);
    }

    /**
     * Returns true for every key except camera and zoom, so every other key is consumed. The back
     * key reaches native code only for the NO_CUSTOM and NDK types, and only from keyboard
     * sources.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Camera and zoom keys are left to Android
        if (keyCode == (KeyEvent.KEYCODE_CAMERA)
                || keyCode == (KeyEvent.KEYCODE_ZOOM_IN)
                || keyCode == (KeyEvent.KEYCODE_ZOOM_OUT)) {
            return false;
        }

        if (mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE
            || mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE) {
            // Forward the back key from keyboard sources to native
            if (((event.getSource()) & InputDevice.SOURCE_KEYBOARD) != 0) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        onNativeKeyDown(keyCode);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        onNativeKeyUp(keyCode);
                        RenderBase.nativeOnBackKey();

                        // Marks the runtime paused without the native pause calls. A following
                        // handlePause is then a no-op, while a later handleResume with surface and
                        // focus will run the native resume calls.
                        RenderBase.mIsPaused = true;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return true;
    }

    private void setImmersiveSticky(View v) {
        // The immersive-sticky flags exist from API 19 (KITKAT), so older devices keep their
        // default system UI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            v.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Idempotent: once mIsPaused is true, later calls do nothing. It pauses ATW before calling
     * nativeOnPause, and handleResume resumes them in the same order.
     */
    public static void handlePause() {
        Log.v(TAG, "handlePause(): RenderBase.mIsPaused: " + mIsPaused + " RenderBase.mIsSurfaceReady: " + mIsSurfaceReady);

        if (!RenderBase.mIsPaused && RenderBase.mIsSurfaceReady) {
            RenderBase.mIsPaused = true;
            RenderBase.nativeATWPause();
            RenderBase.nativeOnPause();
        }
    }

    /**
     * All three flags must hold. It cancels the deferred pause so that pause cannot undo this
     * resume, and mSurface is resumed only when the native-surface path created it.
     */
    public static void handleResume() {
        Log.v(TAG, "handleResume(): RenderBase.mIsPaused: " + mIsPaused + " RenderBase.mIsSurfaceReady: " + mIsSurfaceReady + " RenderBase.mHasFocus: " + mHasFocus);

        if (RenderBase.mIsPaused && RenderBase.mIsSurfaceReady && RenderBase.mHasFocus) {
            Log.v(TAG, "call removeCallbacks, nativeATWResume, nativeResume");
            mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);
            RenderBase.mIsPaused = false;
            RenderBase.nativeATWResume();
            RenderBase.nativeOnResume();
            if (RenderBase.mSurface != null) {
                RenderBase.mSurface.handleResume();
            }
        }
    }

    /**
     * Drops the thread reference, then finishes the activity if a singleton is still registered.
     */
    public static void handleNativeExit() {
        RenderBase.mVRThread = null;
        if (RenderBase.mSingleton != null) {
            RenderBase.mActivity.finish();
        }
    }

    /**
     * Hook for commands other than keep-screen-on. The base version ignores them, and the handler
     * discards the return value.
     */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    /**
     * The command travels in arg1 and the payload in obj. The result is Handler.sendMessage's,
     * which is true when the message was queued.
     */
    boolean sendCommand(int command, Object data) {
        Message msg = commandHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = data;
        return commandHandler.sendMessage(msg);
    }

    /**
     * The int param is autoboxed to Integer. For example, sendMessage(COMMAND_SET_KEEP_SCREEN_ON,
     * 1) reaches the handler as Integer 1 and adds the flag. mSingleton must be set, between
     * onCreate and onDestroy.
     */
    public static boolean sendMessage(int command, int param) {
        return mSingleton.sendCommand(command, param);
    }

    public static boolean sendMessage(int command, Object param) {
        return mSingleton.sendCommand(command, param);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Blocks the calling thread until the UI thread has fetched the service. The lock is held
     * while posting, so the runnable cannot notify before the wait begins.
     */
    public Object getSystemServiceFromUiThread(final String name) {
        final Object lock = new Object();
        final Object results[] = new Object[2]; // 1st element stores the
                                                // searched service,
                                                // 2nd element is a done flag
        synchronized (lock) {
          mActivity.runOnUiThread(new Runnable() {
            public void run() {
              synchronized (lock) {
                results[0] = mContext.getSystemService(name);
                results[1] = Boolean.TRUE;
                lock.notify();
              }
            }
          });

          // Called on the UI thread, runOnUiThread runs the runnable at once and re-enters the
          // same monitor, so the done flag is already set and the wait is skipped. After an
          // interrupt, the result may still be null.
          if (results[1] == null) {
            try {
                lock.wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
          }
        }
        return results[0];
    }

    /**
     * Uploads the font drawable as a GL texture and returns its name, or -1 if decoding fails. A
     * GL context must be current on the calling thread.
     */
    public int getFont() {
        Bitmap bitmap;
        int ret = -1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Disable default surface density scaling and use 100% scale
        options.inScaled = false;

        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.font, options);
        if(bitmap == null) {
            Log.e(TAG, "Unable to get font Bitmap!");
            return ret;
        }

        int[] textures = new int[1];
        GLES31.glGenTextures(1, textures, 0);
        ret = textures[0];

        // Bind the texture according to the set parameters
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, ret);

        // Load the data from the buffer into the texture handle
        GLUtils.texImage2D(GLES31.GL_TEXTURE_2D, 0, bitmap, 0);

        // Unbinding leaves GL_TEXTURE_2D bound to 0 for the caller.
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, 0);

        // We are done with the bitmap now
        bitmap.recycle();

        return ret;
    }

    /**
     * Unity takes the Surface of the SurfaceView nested in the present view. Every other type
     * reads mSurface, which only startVrRuntime's NO_CUSTOM branch assigns.
     */
    public static Surface getNativeSurface() {
        if (mSingleton.getCustomContextSurfaceType() == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            return mSingleton.getSurfaceFromViewInternal();
        } else {
            return mSurface.getNativeSurface();
        }
    }

    /**
     * Example: true with no Overlay or HDMI display shows a toast and finishes the activity. True
     * with such a display selects presentation mode. False selects mirror mode even if a display
     * exists.
     */
    public void vrEnvironmentVerifyCompleted(boolean external_display_ready) {
        Log.d(TAG, "Set mVrEnvironmentVerifyCompleted : " + external_display_ready);
        // The result has arrived, so the 5-second warning is no longer needed.
        commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
        Log.d(TAG, "Waiting VR environment verify end! (completed)");

        if (mSingleton == null) {
            Log.d(TAG, "[Error] Renderbase.mSingleton is null, it may be activity is already going to exit.");
            return;
        }

        mVrEnvironmentVerifyCompleted = true;

        mLinkDisplay = findLinkDisplay();

        if (external_display_ready && mLinkDisplay == null) {
            Log.d(TAG, "[Error] hasExternalDisplay=true, but can't find HMD display.");
            Toast.makeText(mContext, "Cant' find HMD display, please unplug/plug HMD", Toast.LENGTH_LONG).show();

            mActivity.finish();
            return;
        }

        if (external_display_ready && mLinkDisplay != null) {
            mPresenationMode = true;
        }
        else {
            mPresenationMode = false;
        }
        Log.v(TAG, "Presentation Mode: " + mPresenationMode);

        // Layout changes are not made while paused, so onResume finishes the start.
        if (mIsInPause) {
            // Not start vr runtime here, delay to onResume().
            Log.w(TAG, "mIsInPause is true in mVrEnvironmentVerifyCompleted, ignore startVrRuntime");
            mStartVrRuntimeOnResume = true;
        } else {
            // Start vr runtime directly
            if (mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE) {
                commandHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startVrRuntime();
                    }
                }, 100);
            } else {
                startVrRuntime();
            }
        }
    }

    /**
     * Depth-first search in child order. It returns the first SurfaceView found, including nested
     * ones, or null when the tree has none.
     */
    private final SurfaceView findSurfaceView(ViewGroup vg) {
        for (int i=0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);

                if(v instanceof SurfaceView) {
                    return (SurfaceView) v;
                } else if (v instanceof ViewGroup) {
                    v = findSurfaceView((ViewGroup)v);
                    if(v != null) {
                        return (SurfaceView) v;
                    }
                }
            }

        return null;
    }

    /**
     * Only the native path creates its own view here. Custom types must already have supplied
     * mPresentView through setPresentView.
     */
    private void startVrRuntime() {
        if (mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : native surface");

            mSurface = new VRSurface(this.mContext, this.mVRContext);
            setPresentView(mSurface);
        } else {
            if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
                Log.d(TAG, "startVrRuntime : unity surface");
            }
            else if (mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
                Log.d(TAG, "startVrRuntime : unreal surface");
            }
        }

        if (! isPresentationModeEnable()) {
            setMirrorModeLayout();
            Log.v(TAG, "Layout type : Mirror mode layout");
        } else {
            setPresentationModeLayout();
            Log.v(TAG, "Layout type : Presentation mode layout");
        }
    }

    /**
     * Wraps the present view in a full-screen FrameLayout. The view is first removed from any
     * earlier parent, because a View with a parent cannot be added elsewhere.
     */
    private void setMirrorModeLayout() {
        FrameLayout.LayoutParams layoutparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        FrameLayout mFrameLayout = new FrameLayout(mContext);
        mFrameLayout.setLayoutParams(layoutparams);

        if (mPresentView != null) {
            if (mPresentView.getParent() != null) {
                ((ViewGroup)mPresentView.getParent()).removeView(mPresentView);
            }

            mFrameLayout.addView(mPresentView);
        } else {
            Log.e(TAG, "setMirrorModeLayout : Mirror view is null");
        }

        // Added after the present view, so the loading image draws on top until triggerClientReady
        // removes it.
        if (VRPlatform.showLoadingLogo()) {
            mLoadingImage = new ImageView(mContext);
            mLoadingImage.setImageResource(R.drawable.runtime_loading);
            mLoadingImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLoadingImage.setScaleType(ImageView.ScaleType.FIT_XY);
            mFrameLayout.addView(mLoadingImage);
        }

        View v = mActivity.findViewById(R.id.error);

        // The content is replaced only when the current content has no view with id error, so an
        // error screen stays visible.
        if (v == null) {
            mActivity.setContentView(mFrameLayout);
        }
    }

    /**
     * The connect runs at 100 ms and the content swap at 200 ms, both on the main looper. The
     * loading text is looked up only after its layout is set.
     */
    private void setPresentationModeLayout() {
        Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
        commandHandler.postDelayed(mDelayedHandleLinkConnect, 100);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActivity.setContentView(R.layout.presentation_main_layout);
                mLoadingText = (TextView) mActivity.findViewById(R.id.loading_textview);
            }
         }, 200);
    }

    /**
     * Hides and detaches the loading image and text 500 ms later on the main thread. If native
     * code reports the record flag, it also prepares and starts the record agent.
     */
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady in RenderBase.");

        mRuntimeReady = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLoadingImage != null) {
                    if (mLoadingImage.getVisibility() == View.VISIBLE) {
                        mLoadingImage.setVisibility(View.GONE);
                        mLoadingImage.setImageResource(0);
                        mLoadingImage.setImageDrawable(null);
                        if (mLoadingImage.getParent() != null) {
                            ((ViewGroup)mLoadingImage.getParent()).removeView(mLoadingImage);
                        }

                        Log.d(TAG, "mLoadingImage is gone.");
                    }
                }
                if (mLoadingText != null) {
                    mLoadingText.setVisibility(View.GONE);
                    if (mLoadingText.getParent() != null) {
                        ((ViewGroup)mLoadingText.getParent()).removeView(mLoadingText);
                    }
                }
            }
         }, 500);

        if (nativeGetRecordFlag()) {
            this.getVrRecordAgent().prepare(mContext);
            this.getVrRecordAgent().start(0);
        }
    }

    /**
     * Keeps the last presentation display whose name contains "Overlay" or "HDMI". For example,
     * from [HDMI Screen, Overlay #1] it picks Overlay #1. Returns null when none matches.
     */
    private Display findLinkDisplay() {
        DisplayManager displayMgr = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display linkDisplay = null;
        Display[] presentationDisplays = displayMgr.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        if (presentationDisplays.length > 0) {
            // Pick the last presentation display whose name contains "Overlay" or "HDMI".
            for (Display display : presentationDisplays) {
                if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    linkDisplay = display;
                }
            }
        }

        if(linkDisplay == null) {
            Log.d(TAG, "Can't find any presentation display.");
        }

        return linkDisplay;
    }

    public Display getLinkDisplay() {
        return mLinkDisplay;
    }

    /**
     * Reuses the current presentation if it is on the same Display object. Otherwise it detaches
     * the view, dismisses the old presentation and builds a new one with a retry-on-cancel
     * listener.
     */
    private void handleLinkConnect() {
        mLinkDisplay = findLinkDisplay();

        if (mLinkDisplay == null || mPresentView == null) {
            Log.e(TAG, "[handleLinkConnect] Link Display or PresentationView not exist!");
            Toast.makeText(mContext, "[Error] External display is not exist.", Toast.LENGTH_LONG).show();

            return;
        }

        if (mPresentation == null || mPresentation.getDisplay() != mLinkDisplay) {
            if (mPresentView.getParent() != null) {
                ((ViewGroup)mPresentView.getParent()).removeView(mPresentView);
            }

            if (mPresentation != null) {
                mPresentation.dismiss();
            }
            mPresentation = null;

            mPresentation = new VRPresentation(mContext, mLinkDisplay, mPresentView);
            mPresentation.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Example: starting from 5, five cancels each schedule a re-show 200
                            // ms later and bring the count to 0. The sixth cancel only shows the
                            // error toast.
                            if (showPresentRetryCount > 0) {
                                Log.v(TAG, "VRPresentation was be canceled, retry again!" + showPresentRetryCount);
                                commandHandler.removeCallbacks(mDelayedHandleLinkConnect);
                                commandHandler.postDelayed(mDelayedHandleLinkConnect, 200);
                                showPresentRetryCount -= 1;

                                // Clearing it makes the scheduled connect build a new presentation
                                // instead of re-showing the cancelled one.
                                mPresentation = null;
                            } else {
                                Log.e(TAG, "VRPresentation: display metrics error, please un-plugin/plugin HMD again");
                                Toast.makeText(mContext, "Display metrics error, please unplug/plug HMD again.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }

        try {
            mPresentation.show();
        } catch (WindowManager.InvalidDisplayException ex) {
            Log.e(TAG, "Couldn't show presentation!  Display was removed in the meantime :" + ex);
            // The next connect attempt will then build a new presentation.
            mPresentation = null;
        }
    }

    public boolean isPresentationModeEnable() {
        return mPresenationMode;
    }

    /**
     * The native and NDK types get the same back-key sequence as dispatchKeyEvent. Unity and
     * Unreal only pause ATW, and only when native code reports it active (1). finish is posted to
     * the main looper, so this can be called from any thread.
     */
    public void closeVrActivity() {

        Log.d(TAG, "Force close VR activity");

        if (mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE
            || mCustomContextSurfaceType == RenderBase.NDK_CUSTOM_CONTEXTSURFACE_TYPE) {

            RenderBase.onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            RenderBase.onNativeKeyUp(KeyEvent.KEYCODE_BACK);
            RenderBase.nativeOnBackKey();

            RenderBase.mIsPaused = true;
        }
        else if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE
            || mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {

            Log.d(TAG, "mCustomContextSurfaceType is UNITY_CUSTOM_CONTEXTSURFACE_TYPE or UNREAL_CUSTOM_CONTEXTSURFACE_TYPE");

            if (nativeIsATWActive() == 1) {
                Log.d(TAG, "begin call RenderBase.nativeATWPause()");

                nativeATWPause();

                Log.d(TAG, "  end call RenderBase.nativeATWPause()");
            }
        }

        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    public void setPresentView(View view) {
        mPresentView = view;
    }

    /**
     * Returns the Surface of the first SurfaceView inside the present view. Returns null if that
     * view is not a ViewGroup or holds no SurfaceView.
     */
    public Surface getSurfaceFromViewInternal() {
        if (mPresentView != null && mPresentView instanceof ViewGroup) {
            Log.d(TAG, "The present View is also an instance of ViewGroup.");
            SurfaceView sv = findSurfaceView((ViewGroup)mPresentView);
            if (sv == null) {
                return null;
            }
            return sv.getHolder().getSurface();
        } else {
            return null;
        }
    }

    /**
     * Passed to VRSurface when the native-surface path starts.
     */
    private VRAndroidContext mVRContext;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so RenderBase must
     * be built on a thread that has one.
     */
    Handler commandHandler = new VRCommandHandler();

    protected static class VRCommandHandler extends Handler {
        public VRCommandHandler() {
        }

        /**
         * Reads the context through the static getContext, so messages are dropped once no context
         * is set.
         */
        public void handleMessage(Message msg) {
            Context context = RenderBase.getContext();
            if (context == null) {
                Log.e(TAG, "error handling message, getContext() returned null");
                return;
            }
            if (msg.arg1 == COMMAND_SET_KEEP_SCREEN_ON) {
                Window window = ((Activity)context).getWindow();
                if (window != null) {
                    // A non-zero Integer adds the keep-screen-on flag. Zero, null or any
                    // non-Integer payload clears it.
                    if ((msg.obj instanceof Integer) && (Integer)msg.obj != 0) {
                        Log.i(TAG, "add WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        Log.i(TAG, "clear WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            } else {
                RenderBase.mSingleton.onUnhandledMessage(msg.arg1, msg.obj);
            }
        }
    }

    /**
     * Declared native. Calling any of these before its library is loaded and linked throws
     * UnsatisfiedLinkError.
     */
    public static native int nativeInit(Object arg);

    public static native void nativePause();

    public static native void nativeResume();

    /**
     * To call on OnResume hook
     */
    public static native void nativeOnResume();

    /**
     * To call on OnPause hook
     */
    public static native void nativeOnPause();

    public static native int nativeIsATWActive();

    public static native void nativeQuit();

    public static native void nativeLowMemory();

    public static native void nativeOnBackKey();

    public static native void nativeSurfaceChanged();

    /**
     * call this method to pause my app
     */
    public static native void nativeATWPause();
    /**
     * call this method to resume my app
     */
    public static native void nativeATWResume();

    public static native void onNativeKeyDown(int keyCode);

    public static native void onNativeKeyUp(int keyCode);

    public static native void onNativeSurfaceChanged();

    public static native void onNativeSurfaceDestroyed();

    public static native void onNativeResize(int width, int height,
            int format, float refreshRate);

    public static native void nativeSurfaceDestroyed();

    public static native void onNativeAccel(float x,
            float y, float z);

    /**
     * Called once from onCreate, and its return value is ignored there.
     */
    public native int setFPSBitmap();

    public static native void nativeResyncWindow();

    /**
     * Decides whether triggerClientReady starts the record agent.
     */
    public native boolean nativeGetRecordFlag();

    /**
     * Called from onCreate for the Unity, NDK and Unreal types, before initialize resets the
     * static state.
     */
    public static native void nativeInit4CustomContextSurfaceType(int t);

}

/*
 * Bridges an Android SurfaceView to the VR renderer by reporting its surface lifecycle to
 * RenderBase's static state and native hooks. The constructor picks a display, preferring the one
 * RenderBase links to. surfaceDestroyed pauses the renderer and then clears the ready flag.
 * surfaceChanged reports the new size and native format code, and drops sizes whose shape
 * contradicts the activity's requested orientation. Otherwise it marks the surface ready, starts
 * the VR thread once, and resumes rendering when the activity has focus.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

class VRSurface extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "WVR_renderbase";
    private VRAndroidContext mVRContext;
    /**
     * Static, so every instance shares one display and one size, and the most recently constructed
     * surface overwrites them.
     */
    protected static Display mDisplay;
    protected static float mWidth, mHeight;

    public VRSurface(Context context, VRAndroidContext vrContext) {
        super(context);
        getHolder().addCallback(this);
        mVRContext = vrContext;

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // The display linked through the RenderBase singleton wins; the window manager's default
        // display is only a fallback when that returns null.
        mDisplay = RenderBase.mSingleton.getLinkDisplay();
        if (mDisplay == null)
            mDisplay = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A placeholder size of 1x1 that lasts until the first surfaceChanged stores the real
        // pixel size.
        mWidth = 1.0f;
        mHeight = 1.0f;
    }
    
    /**
     * Repeats the constructor's focus requests so input keeps reaching this view after the
     * activity resumes.
     */
    public void handleResume() {
        setFocusable(true);
        setFocusableInTouchMode(true);
       requestFocus();
    }

    public Surface getNativeSurface() {
        return getHolder().getSurface();
    }

    // Called when we have a valid drawing surface
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated()");
        // Only sets the holder type; readiness is decided later, in surfaceChanged.
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    // Called when we lose the surface
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed()");
        // Call this *before* setting mIsSurfaceReady to 'false'
        RenderBase.handlePause();
        RenderBase.mIsSurfaceReady = false;
        // The Java-side hook runs before its native counterpart.
        RenderBase.onNativeSurfaceDestroyed();
        RenderBase.nativeSurfaceDestroyed();
    }

    // Called when the surface is resized
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged()");

        // A_8, L_8, LA_88 and unknown formats only log, so they keep this default code.
        int sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565 by default
        switch (format) {
            case PixelFormat.RGB_565:
                Log.v(TAG, "pixel format RGB_565");
                sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565
                break;
            case PixelFormat.RGB_332:
                Log.v(TAG, "pixel format RGB_332");
                sdlFormat = 0x14110801; // SDL_PIXELFORMAT_RGB332
                break;
            case PixelFormat.RGB_888:
                Log.v(TAG, "pixel format RGB_888");
                // Not sure this is right, maybe SDL_PIXELFORMAT_RGB24 instead?
                sdlFormat = 0x16161804; // SDL_PIXELFORMAT_RGB888
                break;
            case PixelFormat.RGBA_8888:
                Log.v(TAG, "pixel format RGBA_8888");
                sdlFormat = 0x16462004; // SDL_PIXELFORMAT_RGBA8888
                break;
            case PixelFormat.RGBX_8888:
                Log.v(TAG, "pixel format RGBX_8888");
                sdlFormat = 0x16261804; // SDL_PIXELFORMAT_RGBX8888
                break;
            case PixelFormat.RGBA_5551:
                Log.v(TAG, "pixel format RGBA_5551");
                sdlFormat = 0x15441002; // SDL_PIXELFORMAT_RGBA5551
                break;
            case PixelFormat.RGBA_4444:
                Log.v(TAG, "pixel format RGBA_4444");
                sdlFormat = 0x15421002; // SDL_PIXELFORMAT_RGBA4444
                break;
            case PixelFormat.A_8:
                Log.v(TAG, "pixel format A_8");
                break;
            case PixelFormat.L_8:
                Log.v(TAG, "pixel format L_8");
                break;
            case PixelFormat.LA_88:
                Log.v(TAG, "pixel format LA_88");
                break;
            default:
                Log.v(TAG, "pixel format unknown " + format);
                break;
        }

        // Size and resize are reported before the orientation check, so the native side sees the
        // size even when this call is then skipped.
        mWidth = width;
        mHeight = height;
        RenderBase.onNativeResize(width, height, sdlFormat, mDisplay.getRefreshRate());
        Log.v(TAG, "Window size: " + width + "x" + height);

        boolean skip = false;
        int requestedOrientation = RenderBase.mActivity.getRequestedOrientation();
        Log.i(TAG, "requestedOrientation: " + requestedOrientation);
        Log.i(TAG, "rotation: " + mDisplay.getRotation());

        //Accept any of 4 orientations
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
        }
        //Accept only portrait orientation
        else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (mWidth > mHeight) {
                skip = true;
            }
        }
        //Accept only landscape orientation
        else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (mWidth < mHeight) {
                skip = true;
            }
        }

        // A mismatch is only trusted for clearly non-square surfaces. Example: 1080x1920 under
        // landscape gives 1920/1080 ≈ 1.78, which stays skipped; 1000x1100 gives 1.1 < 1.20, which
        // is accepted.
        if (skip) {
            double min = Math.min(mWidth, mHeight);
            double max = Math.max(mWidth, mHeight);

            if (max / min < 1.20) {
                Log.v(TAG, "Don't skip on such aspect-ratio. Could be a square resolution.");
                skip = false;
            }
        }

        // Returning here leaves mIsSurfaceReady unset, so rendering waits for a later
        // surfaceChanged with a matching shape.
        if (skip) {
            Log.v(TAG, "Skip .. Surface is not ready.");
            return;
        }

        // Paused with no VR thread yet: nothing is started and the surface is not marked ready.
        if (RenderBase.mIsInPause && RenderBase.mVRThread == null) {
            Log.i(TAG, "mIsInPause is true, invalid state, ignore surfaceChanged flow.");
            return;
        }

        /* Surface is ready */
        RenderBase.mIsSurfaceReady = true;

        RenderBase.onNativeSurfaceChanged();
        RenderBase.nativeSurfaceChanged();

        // The thread is created only when no custom context/surface type is set and none exists
        // yet, so repeated surfaceChanged calls start it at most once.
        if (RenderBase.mSingleton.getCustomContextSurfaceType() == RenderBase.NO_CUSTOM_CONTEXTSURFACE_TYPE && RenderBase.mVRThread == null)
        {
            // If we have an external context/surface, let the external app create the java
            // thread, otherwise create it here
            Log.v(TAG, "mCustomContextSurfaceType is 0, create thread in WVR java layer!");
            final Thread vrThread = new Thread(new VRMain(mVRContext), "VRThread");
            vrThread.start();
            // mVRThread holds this listener, not the VRMain thread; the listener waits for VRMain
            // to end and then runs native exit handling unless the exit was started from Java.
            RenderBase.mVRThread = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        vrThread.join();
                    } catch (Exception e) {
                        // exit handling below runs either way
                    } finally {
                        if (!RenderBase.mExitCalledFromJava) {
                            RenderBase.handleNativeExit();
                        }
                    }
                }
            }, "VRThreadListener");
            RenderBase.mVRThread.start();
        }
        
        // mIsSurfaceReady was just set to true, so between them these two branches resume whenever
        // mHasFocus is true, paused or not.
        if (RenderBase.mHasFocus && !RenderBase.mIsPaused) {
            /* Now start up the C app thread */
            RenderBase.handleResume();
        }
        else if (RenderBase.mIsPaused && RenderBase.mIsSurfaceReady && RenderBase.mHasFocus) {
            /* Activity still on pausing, but user wants to switch to this activity (WaveVRRenderActivity).
             * We should resume this activity.
             * Make sure the mIsPaused is true here.
             */
            RenderBase.handleResume();
        }
    }
}

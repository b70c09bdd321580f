/*
 * Shows content on an external presentation display in two independent forms. One is a blank black
 * presentation; the other is a mirror presentation holding a SurfaceView whose surface is handed
 * to native code as a virtual display of a given type. Both forms pick the display the same way:
 * the last presentation display whose name contains neither Overlay nor HDMI. The mirror keeps at
 * most one presentation up and tears it down through clear when hidden, when no display exists, or
 * when native code rejects the surface.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class VRShowOnExternalDisplay {
    private VRPresentation mPresentation;
    private Display mExternalDisplay;
    private Context mContext;
    private SurfaceView mSurfaceView;
    private final String TAG = "VRShowOnExternalDisplay";
    /**
     * Set to whatever was passed to show, whether or not a presentation could actually be
     * displayed.
     */
    private boolean mShowing = false;
    private VRPresentation mBlankPresentation = null;

    public VRShowOnExternalDisplay(Context ctx) {
        mContext = ctx;
        mPresentation = null;
        mExternalDisplay = null;
        mSurfaceView = null;
        mShowing = false;
        mBlankPresentation = null;
    }

    private void setExternalDisplay(Display display) {
        mExternalDisplay = display;
    }

    public boolean isShow() {
        return mShowing;
    }

    public void show(boolean isShow) {
        // Stopping ignores the type; starting through this overload uses distorted mono.
        show(isShow, VRPlatform.MIRROR_SCREEN_DISTORTED_MONO);
    }

    public void show(boolean isShow, int type) {
        mShowing = isShow;

        if (isShow) {
            Log.d(TAG, "Start showing on external display");
            // A new SurfaceView is made on each start, and its callback holds the native index for
            // that surface only.
            mSurfaceView = new SurfaceView(mContext);
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                // Native virtual display index for this surface; 0 means none has been added yet.
                int index = 0;
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // The native virtual display is added once the surface has a size, not on
                    // creation, and replaced at each change. A result of 0 or less clears the
                    // mirror.
                    if (index > 0) {
                        VRPlatform.nativeVirtualDisplayRemove(index);
                    }
                    index = VRPlatform.nativeVirtualDisplayAdd(holder.getSurface(), type);
                    if (index <= 0) {
                        clear();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Only a positive index was added, so only that one is removed when the
                    // surface goes away.
                    if (index > 0) {
                        VRPlatform.nativeVirtualDisplayRemove(index);
                    }
                }
            });

            // findExternalDisplay overwrites mExternalDisplay only on a match, so an earlier match
            // is kept if the current list has none.
            findExternalDisplay();
            if (mExternalDisplay != null) {
                // An earlier mirror presentation is dismissed first so only one is up at a time.
                if (mPresentation != null) {
                    mPresentation.dismiss();
                    mPresentation = null;
                }
                mPresentation = new VRPresentation(mContext, mExternalDisplay, mSurfaceView);
                try {
                    mPresentation.show();
                    Log.d(TAG, "Presentation show");
                } catch (WindowManager.InvalidDisplayException e) {
                    // If the display went away before show, the failure is only logged and
                    // mPresentation stays set until the next clear.
                    Log.d(TAG, "Fail to presentation show");
                }
            } else {
                Log.d(TAG, "No external display exist.");
                // With no display, the new SurfaceView is dropped without ever being shown.
                clear();
            }
        } else {
            Log.d(TAG, "Stop showing on external display");
            clear();
        }
    }

    public void showBlank(boolean isShow) {
        if (isShow) {
            // The blank screen is shown at most once; repeated requests return early so
            // presentations do not pile up.
            if (mBlankPresentation != null) {
                Log.d(TAG, "Blank presentation already show");
                return;
            }
            findExternalDisplay();

            if (mExternalDisplay != null) {
                mBlankPresentation = new VRPresentation(mContext, mExternalDisplay, null);
                try {
                    mBlankPresentation.show();
                    Log.d(TAG, "Blank presentation show");
                } catch (WindowManager.InvalidDisplayException e) {
                    Log.d(TAG, "Fail to blank presentation show");
                }
            }

        } else {
            // Hiding when nothing is shown only logs.
            if (mBlankPresentation != null) {
                mBlankPresentation.dismiss();
                mBlankPresentation = null;
            }
            Log.d(TAG, "Stop showing blank on external display");
        }
    }

    private void findExternalDisplay() {
        final DisplayManager dm = ((DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE));
        // Only displays the system lists as suitable for presentations are considered.
        final Display[] presentationDisplays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays.length > 0) {
            //Find the external display for showing screen
            for (Display display : presentationDisplays) {
                Log.d(TAG, "find presentation display: " + display.getName());
                if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    //Black list: skip overlay and HDMI displays
                  Log.d(TAG, "skip display: " + display.getName());
                  continue;
                }
                // The loop never breaks, so with several matches the last one wins; for example,
                // [Overlay #1, Wireless, HDMI] selects Wireless.
                setExternalDisplay(display);
            }
        }
    }

    /**
     * Dismisses the mirror presentation and drops the SurfaceView reference, leaving the blank
     * presentation alone.
     */
    private void clear() {
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
        if (mSurfaceView != null) {
            mSurfaceView = null;
        }
    }

}

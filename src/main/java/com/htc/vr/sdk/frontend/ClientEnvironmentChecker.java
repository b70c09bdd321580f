package com.htc.vr.sdk.frontend;

import android.app.Activity;

/**
 * Applies the environment the server asks for when it reports ready. Today that is the screen
 * dimming, which {@link BrightnessController} carries out on the activity window.
 *
 * <p>Built before the activity is attached, so the window is only touched in
 * {@link #setDimScreen(boolean)}, which must run on the UI thread.</p>
 */
public class ClientEnvironmentChecker {
    /**
     * Built in the constructor, before the activity is attached; the window is only reached later
     * through dim or restore.
     */
    private final BrightnessController mBrightnessController;

    public ClientEnvironmentChecker(Activity activity) {
        mBrightnessController = new BrightnessController(activity);
    }

    /**
     * Must run on the UI thread; the flag maps straight to dim or restore, and no state is kept
     * here.
     */
    public void setDimScreen(boolean dimScreen) {
        if (dimScreen) {
            mBrightnessController.dim();
        } else {
            mBrightnessController.restore();
        }
    }
}

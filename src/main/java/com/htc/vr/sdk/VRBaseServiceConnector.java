package com.htc.vr.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This is VR Loader Listener what actual VR service needed
 *
 */
public abstract class VRBaseServiceConnector implements com.htc.vr.sdk.VRServiceConnector {
    private static final String TAG = VRBaseServiceConnector.class.getSimpleName();

    protected Activity mOwner = null;
    protected VRActivityDecorator mDecorator = null;
    /**
     * Static, so the list is shared by every connector instance in the process, not owned by one.
     */
    protected static List<Bitmap> mLoadingAnimation = new ArrayList<>();
    /**
     * Static config bundle shared across instances; set once on environment verify or replaced
     * whenever onConfigChanged arrives.
     */
    protected static Bundle mBundle = null;
    /**
     * on super Activity onCreate()
     *
     * @param owner Activity Owner who associate with this service.
     * @param savedInstanceState saved state of the owner Activity
     *
     */
    public void onCreate(Activity owner, Bundle savedInstanceState) {
    }

    /**
     * on super Activity onResume()
     */
    public void onVRActivityResume() {
    }

    /**
     * on super Activity onPause()
     */
    public void onVRActivityPause() {
    }

    /**
     * on Base Activity onDestroy()
     */
    public void onDestroy() {
    }

    /**
     * Notify the button event to client.
     */
    public void onButtonEvent(int type, int buttonId) {
    }

    /**
     * Notify the button event of a device to client.
     */
    public void onButtonEvent(int type, int buttonId, int deviceIndex) {
    }

    /**
     * Notify the ray info to client.
     */
    public void onRayEvent(int id, float x, float y, int deviceIndex) {
    }

    /**
     * Notify current interaction mode changing
     */
    public void onInteractionModeChange(int InteractionMode) {
    }

    /**
     * Notify current gaze trigger type changing
     */
    public void onGazeTriggerChange(int GazeTriggerType) {
    }

    /**
     * Notify VR Environment Verify Completed
     *
     * @param hasExternalDisplay
     */
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        if (mDecorator != null) {
            // Asks the decorator only while no bundle is cached, so a later verify does not
            // overwrite one already set by onConfigChanged.
            if (mBundle == null) mBundle = mDecorator.getConfigBundle(null);
            if (mBundle != null) {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config once");
            } else {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
            }
        } else {
            Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
        }
    }

    public void onVROverlayResume() {
    }

    /**
     * Notify Client is Ready
     */
    public void triggerClientReady() {
    }

    public void onHMDLostTracking(boolean lostTracking) {
    }

    public void onOverlayShow(int overlayId) {
    }

    public void onOverlayDismiss(int overlayId) {
    }

    public void onDefaultTriggerIdChanged(int triggerId) {
    }

    public void onConfigChanged(Bundle extration) {
        Log.d(TAG, "onConfigChanged()");
        // Replaces the shared bundle outright, including with null, which sends later lookups back
        // to the decorator.
        mBundle = extration;
    }

    /**
     * <p>
     * get from decorator's config
     */
    protected String getValueFromDecorator(String key) {
        String value = null;
        if (mDecorator != null) {
            value = mDecorator.getConfigData(key);
            Log.d(TAG, "getValueFromDecorator() key = " + key + " value = " + value);
        }
        return value;
    }

    /**
     * <p>
     * get from bundle
     */
    protected String getValueFromBundle(String key) {
        String value = null;
        if (mBundle != null) {
            value = mBundle.getString(key);
            Log.d(TAG, "getValueFromBundle() key = " + key + " value = " + value);
        }
        return value;
    }

    /**
     * <p>
     * get config value, priority to get from bundle, then decorator. <br>
     *
     * @param key
     * @return null if no defined.
     */
    protected String getConfigValue(String key) {
        String value = getValueFromBundle(key);

        // An empty string counts as missing, so a blank bundle entry falls back to the decorator
        // value.
        if (value == null || value.isEmpty()) {
            value = getValueFromDecorator(key);
        }
        return value;
    }
}

/*
 * Mirrors the VR screen onto an external presentation display, driven by the activity lifecycle
 * and a mirror setting read from config. When the manifest allows projection, a blank presentation
 * goes up at creation. Once the client has signalled ready and the activity is in the foreground,
 * the setting is read on a background handler thread and handed to any registered callback on the
 * UI thread. The setting then either drops the blank screen, or starts mirroring and watches for
 * display changes. Pausing clears both flags, so the next fetch needs a resume and a new
 * triggerClientReady.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;

import org.json.JSONObject;

public class VRMiracastConnector extends VRBaseServiceConnector {

    private final static String TAG = VRMiracastConnector.class.getSimpleName();
    private final static boolean DEBUG = false;

    private VRShowOnExternalDisplay mVRShowOnExternalDisplay = null;
    private DisplayManager mDisplayerManager = null;
    private DisplayManager.DisplayListener mDisplayerListener = null;
    /**
     * Both flags must be true before a fetch is posted; isClientReady is set only by
     * triggerClientReady and cleared on pause.
     */
    private boolean isClientReady = false;
    private boolean isForeground = false;
    /**
     * Written on the handler thread, then read on the UI thread inside the runnable posted right
     * after.
     */
    private MirrorScreenSetting mSettings = null;

    /**
     * A missing key gives the default true, and a missing meta-data bundle throws and is caught,
     * leaving this initial true.
     */
    private boolean mIsProjectVrScreen = true;

    /**
     * Handler on a dedicated background thread made in onCreate; checkSettingAsync posts to it, so
     * onCreate must run before any fetch.
     */
    private Handler mHandler = null;
    private Callback mCallback = null;

    /**
     * Holder for the parsed setting: whether mirroring is on, the mirror type passed to the
     * external display, and the workaround1 integer.
     */
    public class MirrorScreenSetting {
        public Boolean enable;
        public int type;
        public int workaround1;
        public MirrorScreenSetting(Boolean enable, int type, int workaround1) {
            this.enable = enable;
            this.type = type;
            this.workaround1 = workaround1;
        }
    }

    /**
     * Called on the UI thread with each fetched setting, before the external display is updated
     * from it.
     */
    public interface Callback {
        public void onGetMirrorScreenSettingFinish(MirrorScreenSetting setting);
    }

    public VRMiracastConnector(VRActivityDecorator decorator) {
        mDecorator = decorator;
    }

    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        mOwner = owner;
        // Created before the manifest read so the blank screen can be shown straight away.
        mVRShowOnExternalDisplay = new VRShowOnExternalDisplay(mOwner);

        try {
            ApplicationInfo ai = owner.getPackageManager()
                    .getApplicationInfo(owner.getPackageName(), PackageManager.GET_META_DATA);
            mIsProjectVrScreen = ai.metaData.getBoolean("projectVrScreen", true);
        } catch (Exception ex) {
            Log.e(TAG, "Exception when read 'projectVrScreen' meta-data from AndroidManifest.xml");
        }
        Log.i(TAG, "projectVrScreen = " + mIsProjectVrScreen);

        // Covers the external display with black until a fetched setting decides what it shows.
        if (mIsProjectVrScreen) {
            mVRShowOnExternalDisplay.showBlank(true);
        }

        HandlerThread thread = new HandlerThread(VRConfigServiceConnector.class.getSimpleName() + " Thread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVROverlayResume");
        // Foreground alone starts nothing; checkSettingAsync returns early until
        // triggerClientReady has also run.
        isForeground = true;
        checkSettingAsync();
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVROverlayPause");
        isForeground = false;
        isClientReady = false;
        // With isForeground now false, the display listener is removed along with the mirror
        // presentation.
        stopCastIfNeeded(true);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Only the blank screen is dismissed here, since mirroring was already stopped on pause.
        mVRShowOnExternalDisplay.showBlank(false);
        if (mHandler != null)
            mHandler.getLooper().quitSafely();
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        // Moves to the UI thread so the flag is written on the thread the lifecycle callbacks use.
        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isClientReady = true;
                checkSettingAsync();
            }
        });
    }

    /**
     * The config read runs on the handler thread, while the callback and all presentation and
     * listener work are posted back to the UI thread.
     */
    private Runnable mCheckSettingAsync = new Runnable() {
        @Override
        public void run() {
            mSettings = getMirrorScreenSetting();

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        Log.i(TAG, "Call callback");
                        mCallback.onGetMirrorScreenSettingFinish(mSettings);
                    }

                    // Example: enable true but type MIRROR_SCREEN_OFF, or projectVrScreen false,
                    // only drops the blank screen; only an enabled, non-off type with projection
                    // allowed starts mirroring.
                    if (!mSettings.enable || !mIsProjectVrScreen
                            || mSettings.type == VRPlatform.MIRROR_SCREEN_OFF) {
                        mVRShowOnExternalDisplay.showBlank(false);
                    } else {
                        // The blank screen is requested first (a no-op if it is already up), then
                        // the mirror is shown with the chosen type, and the listener is attached
                        // so display add and remove events retrigger or stop the cast.
                        mVRShowOnExternalDisplay.showBlank(true);
                        mVRShowOnExternalDisplay.show(true, mSettings.type);
                        registerDisplayEvent();
                    }
                }
            });
        }
    };

    private void checkSettingAsync() {
        if (!isClientReady || !isForeground) {
            return;
        }

        mHandler.post(mCheckSettingAsync);
    }

    /**
     * Always stops the mirror presentation; the listener is removed only in the background, so a
     * removal while in the foreground keeps watching for a display to come back.
     */
    private void stopCastIfNeeded(boolean checkForeground) {
        if (!isForeground) {
            unregisterDisplayListener();
        }
        mVRShowOnExternalDisplay.show(false);
    }

    /**
     * Gets the display service lazily and registers one listener; the repeated calls after each
     * fetch reuse it instead of adding another.
     */
    private void registerDisplayEvent() {
        if (mDisplayerManager == null) {
            mDisplayerManager = (DisplayManager) mOwner.getSystemService(Context.DISPLAY_SERVICE);
        }
        if (mDisplayerManager == null) {
            return;
        }

        if (mDisplayerListener == null) {
            mDisplayerListener = new DisplayManager.DisplayListener() {
                // Id of the last presentation display added while listening; -1 means none, so
                // removing any other display does not stop the cast.
                int presentDisplayId = -1;
                @Override
                public final void onDisplayAdded(int displayId) {
                    Display display = mDisplayerManager.getDisplay(displayId);
                    boolean isPresent = (display.getFlags() & Display.FLAG_PRESENTATION) != 0;
                    // Same name filter that VRShowOnExternalDisplay uses when picking a display,
                    // so overlay and HDMI displays never trigger a fetch.
                    if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                        isPresent = false;
                    }

                    Log.i(TAG, "onDisplayAdded() " + displayId + " is presentation " + isPresent);
                    if (isPresent) {
                        presentDisplayId = displayId;
                        // A new presentation display re-runs the fetch, which shows the mirror on
                        // it if the setting and both flags still allow.
                        checkSettingAsync();
                    }
                }

                @Override
                public final void onDisplayRemoved(int displayId) {
                    Log.i(TAG, "onDisplayRemoved() " + displayId);
                    if (presentDisplayId == displayId) {
                        presentDisplayId = -1;
                        stopCastIfNeeded(false);
                    }
                    // The blank screen is dropped on any display removal, not just the tracked
                    // one.
                    mVRShowOnExternalDisplay.showBlank(false);
                }

                @Override
                public final void onDisplayChanged(int displayId) {
                    Log.i(TAG, "onDisplayChanged() " + displayId);
                }
            };
            // A null handler delivers events on the calling thread's looper, which here is the UI
            // thread.
            mDisplayerManager.registerDisplayListener(mDisplayerListener, null);
        }
    }

    private void unregisterDisplayListener() {

        if (mDisplayerManager == null || mDisplayerListener == null) {
            return;
        }

        mDisplayerManager.unregisterDisplayListener(mDisplayerListener);
        // Both fields are reset so the next registerDisplayEvent builds a fresh listener with
        // presentDisplayId back at -1.
        mDisplayerManager = null;
        mDisplayerListener = null;
    }

    private boolean getBooleanSetting(JSONObject data, String name) {
        Boolean ret = false;
        try {
            // A missing key is logged and gives false; Boolean.valueOf gives true only for "true"
            // in any letter case.
            ret = Boolean.valueOf(data.getString(name));
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }

        return ret;
    }

    private int getIntSetting(JSONObject data, String name, int def) {
        int ret = def;
        try {
            // Example: "2" gives 2, while "two" or a missing key throws, is logged, and leaves
            // def.
            ret = Integer.valueOf(data.getString(name));
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }

        return ret;
    }

    public void registerCallback(Callback callback) {
        // Only one callback is kept; a second registration is logged and replaces the first.
        if (mCallback != null)
            Log.e(TAG, "Double register callback");
        mCallback = callback;
    }

    private MirrorScreenSetting getMirrorScreenSetting() {
        // These defaults (off, MIRROR_SCREEN_OFF, 1) are returned unchanged when the entry is
        // missing or empty, or when the JSON fails to parse.
        MirrorScreenSetting setting = new MirrorScreenSetting(false, VRPlatform.MIRROR_SCREEN_OFF, 1);
        try {
            String value = getConfigValue("mirror_screen_setting");
            if (value == null || value.isEmpty()) {
                Log.i(TAG, "Cannot find setting node");
            }
            else {
                JSONObject json = new JSONObject(value);

                // Each field falls back on its own, so a partly valid object still fills the
                // fields it can read.
                setting.enable = getBooleanSetting(json, "mirror_screen_enable");
                setting.type = getIntSetting(json, "mirror_screen_type", VRPlatform.MIRROR_SCREEN_OFF);
                setting.workaround1 = getIntSetting(json, "mirror_screen_workaround1", 1);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Parsing setting exception = " + ex);
        }

        return setting;
    }
}

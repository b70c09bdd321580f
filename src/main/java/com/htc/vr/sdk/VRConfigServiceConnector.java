/*
 * Pushes rendering and controller configuration to the native VR layer through VRPlatform calls.
 * Each setting is read as JSON text from getConfigValue first and, for most settings, from the
 * bound IVRConfigService binder second. onCreate binds the service and starts a handler thread.
 * setConfigPreRenderReady runs on resume when mBundle is set, and after environment verification;
 * it applies overlay, performance, watchdog and foveation settings. triggerClientReady applies
 * stencil mesh and neck model settings and queues the virtual wall update on the handler thread.
 * The serviceConn callbacks maintain mService and mServiceConnected, which every service fallback
 * checks before use, and onDestroy unbinds and stops the thread.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

/**
 * mOwner, mDecorator, mBundle, mLoadingAnimation and getConfigValue are used here but not declared
 * in this class, so they come from VRBaseServiceConnector. Failures while reading or parsing are
 * caught and logged inside this class, so a bad or missing value skips only the native call it
 * feeds.
 */
public class VRConfigServiceConnector extends VRBaseServiceConnector {
    private static final String TAG = VRConfigServiceConnector.class.getSimpleName();
    /**
     * Receives the vertical and horizontal offsets that setSetNeckModelOffset picks for the
     * current platform type.
     */
    private static native void nativeSetNeckModelOffset(float ver_offset, float hoz_offset);

    /**
     * Set only by the no-argument setOverlayAttribute and returned by getOverlayAttribute. It
     * stays null until that method has parsed an overlay_property root.
     */
    private OverlayAttribute mOverlayAttribute = null;

    /**
     * Identity hash of the owning activity, set in onCreate, passed to nativeCustomizeChaperone,
     * and reset to 0 in onDestroy.
     */
    private int mContextId = 0;
    /**
     * Bound to the thread started in onCreate, so posted work such as the virtual wall update runs
     * there and not on the caller's thread.
     */
    Handler mHandler = null;

    /**
     * Filled by setBeamAttribute: widths and length are taken as read, and each color channel is a
     * 0..1 fraction of a hex pair. A color string that fails isColorFormat leaves its four
     * channels at 0.
     */
    public class ControllerBeamAttribute {
        public float mStartWidth = 0;
        public float mEndWidth = 0;
        public float mLength = 0;
        public float mStartColorR = 0;
        public float mStartColorG = 0;
        public float mStartColorB = 0;
        public float mStartColorA = 0;
        public float mEndColorR = 0;
        public float mEndColorG = 0;
        public float mEndColorB = 0;
        public float mEndColorA = 0;
    }

    /**
     * Flags come from the enable member of the gaze, loading and block_bg nodes. The block
     * background color has no alpha member.
     */
    public class OverlayAttribute {
        public int mEnableGaze = 0;
        public int mEnableLoading = 0;
        public int mEnableBlockBG = 0;
        public float mBlockBGColorR = 0;
        public float mBlockBGColorG = 0;
        public float mBlockBGColorB = 0;
    }

    /**
     * Filled by setPointAttribute; the color channels use the same 0..1 scaling as the beam
     * colors.
     */
    public class ControllerPointAttribute {
        public float mPointDiameter = 0;
        public float mPointDistance = 0;
        public float mPointColorR = 0;
        public float mPointColorG = 0;
        public float mPointColorB = 0;
        public float mPointColorA = 0;
    }

    /**
     * The four offset triples come from three-element JSON arrays, with index 0, 1 and 2 for X, Y
     * and Z; the last four fields are plain scalars.
     */
    public class ControllerArmModelAttribute {
        public float mHeadToElbowOffsetX = 0;
        public float mHeadToElbowOffsetY = 0;
        public float mHeadToElbowOffsetZ = 0;
        public float mElbowToWristOffsetX = 0;
        public float mElbowToWristOffsetY = 0;
        public float mElbowToWristOffsetZ = 0;
        public float mWristToControllerOffsetX = 0;
        public float mWristToControllerOffsetY = 0;
        public float mWristToControllerOffsetZ = 0;
        public float mElbowPitchAngleOffsetX = 0;
        public float mElbowPitchAngleOffsetY = 0;
        public float mElbowPitchAngleOffsetZ = 0;
        public float mElbowPitchAngleMin = 0;
        public float mElbowPitchAngleMax = 0;
        public float mElbowYAxisRaiseHeight = 0;
        public float mElbowZAxisRaiseDepth = 0;
    }

    /**
     * The defaults survive only when the JSON gives a policy of -1 or an empty mask string. If
     * reading fails, no attribute is sent at all.
     */
    public class PerformanceConfigAttribute {
        public int policy = 1;
        public String render_cpu_affinity_mask = "f0";
        public String warp_cpu_affinity_mask = "c0";

        PerformanceConfigAttribute() {}
    }

    /**
     * Filled by setWatchDogConfig, which needs all six keys; if any one is missing, nothing is
     * sent.
     */
    public class WatchDogConfig {
        public int mDefaultTimeoutMs = 0;
        public int mDefaultWarningMs = 0;
        public int mSubmitTimeoutMs = 0;
        public int mSubmitWarningMs = 0;
        public int mUnityTimeoutMs = 0;
        public int mUnityWarningMs = 0;
    }

    /**
     * Defaults are disabled, center (0, 0) and radius (1, 1). setStencilMeshConfig sends these
     * unchanged when no config string is found.
     */
    public class StencilMeshConfigAttribute {
        public boolean enable = false;
        public float[] center = {0, 0};
        public float[] radius = {1, 1};
    }

    /**
     * Each present flag is true only when every key of its set is non-null in the JSON, and native
     * code receives the object only if at least one flag is set.
     */
    public class FoveationConfig {
        // two separate sets of foveation configuration
        //     v1: foveation
        //     v2: foveationPeri
        public boolean is1stConfigPresent = false;
        public boolean is2ndConfigPresent = false;
        // v1
        public double focalX = 0.0f;
        public double focalY = 0.0f;
        public double gainX = 0.0f;
        public double gainY = 0.0f;
        public double area = 0.0f;
        public double minimum = 0.0f;
        // v2
        public double leftFocalX = 0.0f;
        public double leftFocalY = 0.0f;
        public double leftFovealFov = 0.0f;
        public int    leftPeriQuality = 0;
        public double rightFocalX = 0.0f;
        public double rightFocalY = 0.0f;
        public double rightFovealFov = 0.0f;
        public int    rightPeriQuality = 0;
    }

    /**
     * Set by triggerClientReady and cleared only after nativeCustomizeChaperone succeeds. A run
     * posted from onServiceConnected before triggerClientReady therefore returns at once.
     */
    private boolean virtualWallNeedUpdate = false;
    /**
     * Applies the virtual wall images and scales, trying getConfigValue values first and the bound
     * service second. It is posted from both triggerClientReady and onServiceConnected, so
     * whichever of the two arrives last, with data available, completes the update.
     */
    private Runnable mUpdateVirtualWall = new Runnable() {
        @Override
        public void run() {
            // check if this update is necessary, i.e. virtualWallNeedUpdate is true
            if (!virtualWallNeedUpdate)
            {
                Log.d(TAG, "Don't need to set virtual wall property.");
                return;
            }
            // try to get data from client
            boolean virtualWallSetDone = false;
            // StringToBitMap returns null instead of throwing, so only the numeric parsing or the
            // native call can abort this path. For example, Float.valueOf on a null value throws,
            // which leaves virtualWallSetDone false and hands over to the service path.
            try {
                Bitmap tile = StringToBitMap(getConfigValue("virtualWallTileImage"));
                Bitmap camera = StringToBitMap(getConfigValue("virtualWallCameraImage"));
                float scaleTile = Float.valueOf(getConfigValue("scaledTile"));
                float scaleCamera = Float.valueOf(getConfigValue("scaledCamera"));
                float extHeight = Float.valueOf(getConfigValue("extendHeight"));

                // The bitmaps may be null here when decoding failed.
                VRPlatform.nativeCustomizeChaperone(mContextId, tile, camera, scaleTile, scaleCamera, extHeight);
                virtualWallSetDone = true;
                Log.d(TAG, "Set virtualWall property done.");
            } catch (Exception e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            }

            // else, try to get data from OEM service
            if (mServiceConnected && mService != null && !virtualWallSetDone)
            {
                // asInterface wraps the raw binder. Each getter below is a remote call and may
                // throw RemoteException, which is caught apart from other failures.
                try {
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    Bitmap tile = configService.getVirtualWallTileImage();
                    Bitmap camera = configService.getVirtualWallCameraImage();
                    float scaleTile = configService.getVirtualWallScaledTile();
                    float scaleCamera = configService.getVirtualWallScaledCamera();
                    float extHeight = configService.getVirtualWallExtendHeight();

                    VRPlatform.nativeCustomizeChaperone(mContextId, tile, camera, scaleTile, scaleCamera, extHeight);
                    virtualWallSetDone = true;
                    Log.d(TAG, "Set virtualWall property done.");
                } catch (RemoteException e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                } catch (Exception e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                }
            }
            // On failure the flag stays set, so the next posted run retries both sources.
            if (virtualWallSetDone)
            {
                virtualWallNeedUpdate = false;
            }
        }
    };

    /**
     * setOverlayAttributeFromServer returns false at once if this decorator is null.
     */
    public VRConfigServiceConnector(VRActivityDecorator decorator){
        mDecorator = decorator;
    }

    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        Log.d(TAG, "VRConfigServiceConnector onCreate");
        mOwner = owner;

        // The activity's identity hash becomes the context key for the virtual wall native call.
        mContextId = System.identityHashCode(mOwner);

        // Binds only when no connection is recorded. The explicit component names the config
        // service, and BIND_AUTO_CREATE starts it if it is not running.
        if (!mServiceConnected) {
            Intent mIntent = new Intent()
                    .setClassName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService")
                    .putExtra("VERSION", "3.0.4");
            mOwner.bindService(mIntent, serviceConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : bindService");
        }
        // A new handler thread starts on each onCreate, and onDestroy quits its looper. mHandler
        // must exist before triggerClientReady or onServiceConnected post to it.
        HandlerThread thread = new HandlerThread(VRConfigServiceConnector.class.getSimpleName() + " Thread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = " + mBundle);
        // Without mBundle, setConfigPreRenderReady runs only from onVrEnvironmentVerifyCompleted.
        // With mBundle set, every resume sends the settings again.
        if (mBundle != null){
            setConfigPreRenderReady();
        }
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVRActivityPause");
    }

    @Override
    public void onDestroy() {
        // The bind made in onCreate is undone whether or not the service is connected now.
        if (mOwner != null) {
            mOwner.unbindService(serviceConn);
            Log.d(TAG, "unBind service.");
        }

        // quitSafely lets messages that are already due, such as a queued virtual wall update, run
        // before the thread ends.
        if (mHandler != null)
            mHandler.getLooper().quitSafely();

        mContextId = 0;

        Log.d(TAG, "onDestroy");
    }

    /**
     * These overrides of the base connector's event callbacks are empty; this connector reacts
     * only to lifecycle and configuration events.
     */
    @Override
    public void onButtonEvent(int type, int buttonId) {

    }
    @Override
    public void onButtonEvent(int type, int buttonId, int deviceIndex) {

    }
    @Override
    public void onRayEvent(int id, float x, float y, int deviceIndex) {

    }

    @Override
    public void onInteractionModeChange(int state){
        // Nothing by default, override to handle interaction mode.
    }

    @Override
    public void onGazeTriggerChange(int trigger){
        // Nothing by default, override to handle gaze trigger change.
    }

    /**
     * Reports success only when both setOverlayControllerAttribute and setOverlayAttribute
     * succeed. The loading animation result is overwritten by the next step, so a missing
     * animation alone never triggers the service fallback in setConfigPreRenderReady.
     */
    private boolean setOverlayAttributeFromServer(){
        boolean result = false;
        if (mDecorator == null){
            return result;
        }
        try {
            // The emptiness check keeps repeated calls, one per resume, from appending the same
            // frames again.
            if (mLoadingAnimation.size() == 0) {
                // any processing to retrieve and create loading animation
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server.");
                result = loadLoadingAnimationFromOem();
                Log.d(TAG, "setOverlayAttributeFromServer() mLoadingAnimation.length() = " + mLoadingAnimation.size());
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server "
                        + (result ? "done" : "not done"));
            }
            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute from server.");
            result = setOverlayControllerAttribute();
            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute "
                    + (result ? "done" : "not done"));
            // setOverlayAttribute runs only after the controller step succeeds. A false here skips
            // it and makes setConfigPreRenderReady fall back to the service.
            if (result) {
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute from server.");
                result = setOverlayAttribute();
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute "
                        + (result ? "done" : "not done"));
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromServer() Set overlay perproty error : " + e);
        }
        return result;
    }

    /**
     * Expects getConfigValue("Loading") to be a JSON object whose Loading member is an array of
     * Base64 image strings, and appends one decoded bitmap per element. A frame that fails to
     * decode is still appended as null and counts toward success. If a JSONException stops the
     * loop, frames added so far stay in the list, so later setOverlayAttributeFromServer calls see
     * it as non-empty and skip loading.
     */
    private boolean loadLoadingAnimationFromOem(){
        String loading_png = getConfigValue("Loading");
        if ((loading_png != null) && (!loading_png.isEmpty())) {
            JSONArray jsonArray;
            try {
                JSONObject json = new JSONObject(loading_png);
                jsonArray = json.getJSONArray("Loading");
                Log.d(TAG, "setOverlayAttributeFromServer() jsonArray.length() = " + jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    loading_png = jsonArray.getString(i);
                    mLoadingAnimation.add(StringToBitMap(loading_png));
                }
            } catch (JSONException e) {
                Log.d(TAG, "setOverlayAttributeFromServer() e = " + e);
                return false;
            }
            return (mLoadingAnimation.size() > 0);
        } else {
            return false;
        }
    }

    /**
     * Applies the same controller and overlay settings from the bound service. Both service-based
     * setters catch their own errors, so this returns true whenever a binder is held; true does
     * not show that any value was applied.
     */
    private boolean setOverlayAttributeFromOem(){
        boolean result = false;
        try {
            if (mServiceConnected && mService != null) {
                IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayControllerAttribute from oem_service.");
                setOverlayControllerAttribute(configService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");
                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayAttribute from oem_service.");
                setOverlayAttribute(configService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromOem() Exception: " + e);
        }
        return result;
    }

    /**
     * Decodes Base64 text with DEFAULT flags into a bitmap and returns null when decoding throws.
     * BitmapFactory itself returns null for bytes that are not a supported image, so callers may
     * receive null either way.
     */
    private static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Runs the pre-render settings in a fixed order: overlay and controller settings (client
     * first, service as fallback), then performance, watchdog and foveation. It can run several
     * times, and each run resends every value it finds.
     */
    private void setConfigPreRenderReady(){
        Log.i(TAG, "[CheckPoint_C_0] setConfigPreRenderReady(): start");

        // The service overlay path is used only when the client path as a whole reported failure.
        if (!setOverlayAttributeFromServer()){
            Log.d(TAG, "setConfigPreRenderReady() get attribute from server failed!");
            setOverlayAttributeFromOem();
        }

        setPerformanceAttribute();
        setWatchDogConfig();
        setFoveationConfig();

        Log.i(TAG, "[CheckPoint_C_1] setConfigPreRenderReady(): end");
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {

        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        setConfigPreRenderReady();
    }

    @Override
    public void triggerClientReady(){
        // Applies the settings that need a ready client: stencil mesh and neck model at once. It
        // then marks the virtual wall as pending and queues it on the handler thread, where a
        // later onServiceConnected post can also complete it.
        Log.d(TAG, "triggerClientReady");
        setStencilMeshConfig();
        setSetNeckModelOffset();
        virtualWallNeedUpdate = true;
        mHandler.post(mUpdateVirtualWall);
    }

    @Override
    public void onOverlayShow(int overlayId){
    }

    @Override
    public void onOverlayDismiss(int overlayId){
    }

    @Override
    public void onDefaultTriggerIdChanged(int   buttonId){
    }

    /**
     * Returns "" only for a null object or an empty name. A missing key throws JSONException, and
     * a nested object comes back as its JSON text.
     */
    private String getJsonString(JSONObject obj, String attr) throws JSONException {
        String s = "";
        if ((obj == null) || attr.isEmpty()) {
            return s;
        }
        s = obj.getString(attr);
        return s;
    }

    /**
     * -1.0 is returned only for a null object or an empty name. Every caller in this class passes
     * a freshly parsed object and a literal name, so it gets either the stored number or a
     * JSONException.
     */
    private float getJsonFloat(JSONObject obj, String attr) throws JSONException {
        float f = -1.0f;
        if ((obj == null) || attr.isEmpty()) {
            return f;
        }
        f = (float)obj.getDouble(attr);
        return f;
    }

    /**
     * Same contract as getJsonFloat, with -1 as the early-return value.
     */
    private int getJsonInt(JSONObject obj, String attr) throws JSONException {
        int i = -1;
        if ((obj == null) || attr.isEmpty()) {
            return i;
        }
        i = obj.getInt(attr);
        return i;
    }

    /**
     * Reads one element of the array stored under attr. A missing key or an index past the end
     * throws JSONException, and a value that is not an array throws ClassCastException from the
     * cast. -1.0 comes back only for a null object, an empty name or a negative index.
     */
    private float getJsonFloatArray(JSONObject obj, String attr, int index) throws JSONException {
        float f = -1.0f;
        if ( (obj == null) || attr.isEmpty() || (index < 0) ) {
            return f;
        }
        JSONArray array = (JSONArray)obj.get(attr);
        f = (float)array.getDouble(index);
        return f;
    }

    /**
     * Accepts '#' followed by six or eight hex digits, such as "#FF8000" or "#FF800080". "#FFF",
     * "#GG0000" and strings without a leading '#' are rejected. Callers check this before slicing
     * the string into two-digit channels.
     */
    private boolean isColorFormat(String colorFormat){
        if (colorFormat.isEmpty())
        {
            return false;
        }
        if (colorFormat.charAt(0) != '#'){
            return false;
        }
        // The length includes the '#', so 7 means RRGGBB and 9 means RRGGBBAA.
        int length = colorFormat.length();
        Log.i(TAG, "isColorFormat() colorFormat = " + colorFormat + " length = " + length);
        if ((length != 9) && (length != 7)){
            Log.i(TAG,"isColorFormat() invalid colorformat = " + colorFormat);
            return false;
        }
        int index = 1;
        while (index < length){
            if (Character.digit(colorFormat.charAt(index),16) == -1){
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * Builds a beam attribute and sends it with nativeSetControllerBeamAttributeClass. If any of
     * start_width, end_width, length, start_color or end_color is missing, JSONException is thrown
     * before the native call and nothing is sent. An invalid color string only leaves that color
     * at 0.
     */
    private void setBeamAttribute(JSONObject beam_json) {
        ControllerBeamAttribute beam = new ControllerBeamAttribute();
        try {

            beam.mStartWidth = getJsonFloat(beam_json, "start_width");
            beam.mEndWidth =  getJsonFloat(beam_json, "end_width");
            beam.mLength =  getJsonFloat(beam_json, "length");

            String start_color = getJsonString(beam_json, "start_color");
            Log.i(TAG, "setBeamAttribute() start_color = " + start_color);
            if (!start_color.isEmpty() && isColorFormat(start_color)){
                // Each channel is a hex pair divided by 255. "#FF8000" gives R 1.0, G 128/255 ≈
                // 0.502, B 0.0 and, with no alpha pair, A 1.0; "#FF800080" gives the same RGB with
                // A ≈ 0.502.
                beam.mStartColorR = Integer.valueOf(start_color.substring(1, 3), 16) / 255.0f;
                beam.mStartColorG = Integer.valueOf(start_color.substring(3, 5), 16) / 255.0f;
                beam.mStartColorB = Integer.valueOf(start_color.substring(5, 7), 16) / 255.0f;
                // #RRGGBB carries no alpha and is taken as opaque
                beam.mStartColorA = start_color.length() == 9
                        ? Integer.valueOf(start_color.substring(7, 9), 16) / 255.0f : 1.0f;
            }

            String end_color = getJsonString(beam_json, "end_color");
            Log.i(TAG, "setBeamAttribute() end_color = " + end_color);
            // The end color follows the same rule as the start color, with alpha 1.0 for a
            // seven-character string.
            if (!end_color.isEmpty() && isColorFormat(end_color)){
                beam.mEndColorR = Integer.valueOf(end_color.substring(1, 3), 16) / 255.0f;
                beam.mEndColorG = Integer.valueOf(end_color.substring(3, 5), 16) / 255.0f;
                beam.mEndColorB = Integer.valueOf(end_color.substring(5, 7), 16) / 255.0f;
                beam.mEndColorA = end_color.length() == 9
                        ? Integer.valueOf(end_color.substring(7, 9), 16) / 255.0f : 1.0f;
            }
            Log.i(TAG, "setBeamAttribute() start_width = " + beam.mStartWidth +
                    " end_width = " + beam.mEndWidth + " length = " + beam.mLength +
                    " start_color_r = " + beam.mStartColorR +
                    " start_color_g = " + beam.mStartColorG +
                    " start_color_b = " + beam.mStartColorB +
                    " start_color_a = " + beam.mStartColorA +
                    " end_color_r = " + beam.mEndColorR +
                    " end_color_g = " + beam.mEndColorG +
                    " end_color_b = " + beam.mEndColorB +
                    " end_color_a = " + beam.mEndColorA);
            VRPlatform.nativeSetControllerBeamAttributeClass(beam);
        } catch (JSONException e) {
            Log.e(TAG, "setBeamAttribute() e = " + e);
        }
    }

    /**
     * Same flow as setBeamAttribute for diameter, distance and a single color. If any of the three
     * keys is missing, nothing is sent.
     */
    private void setPointAttribute(JSONObject point_json) {
        ControllerPointAttribute point = new ControllerPointAttribute();
        try {
            point.mPointDiameter = getJsonFloat(point_json, "diameter");
            point.mPointDistance = getJsonFloat(point_json, "distance");

            String color = getJsonString(point_json, "color");
            Log.i(TAG, "setPointAttribute() color = " + color);
            if (!color.isEmpty() && isColorFormat(color)){
                point.mPointColorR = Integer.valueOf(color.substring(1, 3), 16) / 255.0f;
                point.mPointColorG = Integer.valueOf(color.substring(3, 5), 16) / 255.0f;
                point.mPointColorB = Integer.valueOf(color.substring(5, 7), 16) / 255.0f;
                point.mPointColorA = color.length() == 9
                        ? Integer.valueOf(color.substring(7, 9), 16) / 255.0f : 1.0f;
            }
            Log.i(TAG, "setPointAttribute() diameter = " + point.mPointDiameter +
                    " distance = " + point.mPointDistance +
                    " color_r = " + point.mPointColorR +
                    " color_g = " + point.mPointColorG +
                    " color_b = " + point.mPointColorB +
                    " color_a = " + point.mPointColorA);
            VRPlatform.nativeSetControllerPointAttributeClass(point);
        } catch (JSONException e) {
            Log.e(TAG, "setPointAttribute() e = " + e);
        }
    }

    /**
     * Reads four three-element arrays and four scalars, then hands the same object to both
     * nativeSetArmModel and nativeSetControllerArmModeAttributeClass. Only JSONException is caught
     * here; a non-array value raises ClassCastException, which reaches the catch in
     * setOverlayControllerAttribute.
     */
    private void setCtrllerArmModelAttribute(JSONObject model_json) {
        ControllerArmModelAttribute model = new ControllerArmModelAttribute();
        try {
            model.mHeadToElbowOffsetX = getJsonFloatArray(model_json, "head_to_elbow_offset", 0);
            model.mHeadToElbowOffsetY = getJsonFloatArray(model_json, "head_to_elbow_offset", 1);
            model.mHeadToElbowOffsetZ = getJsonFloatArray(model_json, "head_to_elbow_offset", 2);

            model.mElbowToWristOffsetX = getJsonFloatArray(model_json, "elbow_to_wrist_offset", 0);
            model.mElbowToWristOffsetY = getJsonFloatArray(model_json, "elbow_to_wrist_offset", 1);
            model.mElbowToWristOffsetZ = getJsonFloatArray(model_json, "elbow_to_wrist_offset", 2);

            model.mWristToControllerOffsetX = getJsonFloatArray(model_json, "wrist_to_controller_offset", 0);
            model.mWristToControllerOffsetY = getJsonFloatArray(model_json, "wrist_to_controller_offset", 1);
            model.mWristToControllerOffsetZ = getJsonFloatArray(model_json, "wrist_to_controller_offset", 2);

            model.mElbowPitchAngleOffsetX = getJsonFloatArray(model_json, "elbow_pitch_angle_offset", 0);
            model.mElbowPitchAngleOffsetY = getJsonFloatArray(model_json, "elbow_pitch_angle_offset", 1);
            model.mElbowPitchAngleOffsetZ = getJsonFloatArray(model_json, "elbow_pitch_angle_offset", 2);

            model.mElbowPitchAngleMin = getJsonFloat(model_json, "elbow_pitch_angle_min");
            model.mElbowPitchAngleMax = getJsonFloat(model_json, "elbow_pitch_angle_max");

            model.mElbowYAxisRaiseHeight = getJsonFloat(model_json, "elbow_yaxis_raise_height");
            model.mElbowZAxisRaiseDepth = getJsonFloat(model_json, "elbow_zaxis_raise_depth");

            Log.i(TAG, "setCtrllerArmModelAttribute() head_to_elbow_offset.x       = " + model.mHeadToElbowOffsetX +
                    " head_to_elbow_offset.y       = " + model.mHeadToElbowOffsetY +
                    " head_to_elbow_offset.z       = " + model.mHeadToElbowOffsetZ +
                    " elbow_to_wrist_offset.x      = " + model.mElbowToWristOffsetX +
                    " elbow_to_wrist_offset.y      = " + model.mElbowToWristOffsetY +
                    " elbow_to_wrist_offset.z      = " + model.mElbowToWristOffsetZ +
                    " wrist_to_controller_offset.x = " + model.mWristToControllerOffsetX +
                    " wrist_to_controller_offset.y = " + model.mWristToControllerOffsetY +
                    " wrist_to_controller_offset.z = " + model.mWristToControllerOffsetZ +
                    " elbow_pitch_angle_offset.x   = " + model.mElbowPitchAngleOffsetX +
                    " elbow_pitch_angle_offset.y   = " + model.mElbowPitchAngleOffsetY +
                    " elbow_pitch_angle_offset.z   = " + model.mElbowPitchAngleOffsetZ +
                    " elbow_pitch_angle_min        = " + model.mElbowPitchAngleMin +
                    " elbow_pitch_angle_max        = " + model.mElbowPitchAngleMax +
                    " elbow_yaxis_raise_height     = " + model.mElbowYAxisRaiseHeight +
                    " elbow_zaxis_raise_depth      = " + model.mElbowZAxisRaiseDepth);
            VRPlatform.nativeSetArmModel(model);
            VRPlatform.nativeSetControllerArmModeAttributeClass(model);
        } catch (JSONException e) {
            Log.e(TAG, "setCtrllerArmModelAttribute() e = " + e);
        }
    }

    /**
     * Service-side counterpart of setOverlayAttribute(): it reads overlay_property from the binder
     * and sends a local OverlayAttribute, leaving mOverlayAttribute untouched. gaze, loading and
     * block_bg must all be present keys, because getString throws on a missing one and the catch
     * then skips the native call.
     */
    private void setOverlayAttribute(IVRConfigService configService) {
        try {
            String overlay_config = configService.getConfigValue("overlay_property");
            if ((overlay_config != null) && (!overlay_config.isEmpty())) {
                JSONObject json = new JSONObject(overlay_config);
                OverlayAttribute overlay = new OverlayAttribute();
                // getString returns the nested object as JSON text, which is parsed again here. An
                // empty string value only leaves that flag at 0.
                String gaze = json.getString("gaze");
                if (!gaze.isEmpty()) {
                    JSONObject gaze_json = new JSONObject(gaze);
                    overlay.mEnableGaze = getJsonInt(gaze_json, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
                }

                String loading = json.getString("loading");
                if (!loading.isEmpty()) {
                    JSONObject loading_json = new JSONObject(loading);
                    overlay.mEnableLoading = getJsonInt(loading_json, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find loading node");
                }

                String block_bg = json.getString("block_bg");
                if (!block_bg.isEmpty()) {
                    JSONObject block_bg_json = new JSONObject(block_bg);
                    overlay.mEnableBlockBG = getJsonInt(block_bg_json, "enable");
                    String color = getJsonString(block_bg_json, "color");
                    Log.i(TAG, "setOverlayAttribute() blockBbColor = " + color);
                    // Only the first six hex digits are used. An alpha pair in #RRGGBBAA passes
                    // isColorFormat and is ignored.
                    if (!color.isEmpty() && isColorFormat(color)) {
                        overlay.mBlockBGColorR = Integer.valueOf(color.substring(1, 3), 16) / 255.0f;
                        overlay.mBlockBGColorG = Integer.valueOf(color.substring(3, 5), 16) / 255.0f;
                        overlay.mBlockBGColorB = Integer.valueOf(color.substring(5, 7), 16) / 255.0f;
                    }
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
                }

                Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + overlay.mEnableGaze +
                        " mEnableLoading = " + overlay.mEnableLoading +
                        " mEnableBlockBG = " + overlay.mEnableBlockBG +
                        " mBlockBGColorR = " + overlay.mBlockBGColorR +
                        " mBlockBGColorG = " + overlay.mBlockBGColorG +
                        " mBlockBGColorB = " + overlay.mBlockBGColorB );
                VRPlatform.nativeSetOverlayAttributeClass(overlay);
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
    }

    /**
     * Reads overlay_property via getConfigValue into mOverlayAttribute and returns true only after
     * nativeSetOverlayAttributeClass has been called. mOverlayAttribute is replaced before its
     * nodes are parsed, so if parsing fails partway, getOverlayAttribute returns the partly filled
     * object.
     */
    private boolean setOverlayAttribute() throws Exception {
        boolean result = false;
        try {
            String overlay_config = getConfigValue("overlay_property");
            if ((overlay_config != null) && (!overlay_config.isEmpty())) {
                JSONObject json = new JSONObject(overlay_config);
                mOverlayAttribute = new OverlayAttribute();
                String gaze = json.getString("gaze");
                if (!gaze.isEmpty()) {
                    JSONObject gaze_json = new JSONObject(gaze);
                    mOverlayAttribute.mEnableGaze = getJsonInt(gaze_json, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
                }

                String loading = json.getString("loading");
                if (!loading.isEmpty()) {
                    JSONObject loading_json = new JSONObject(loading);
                    mOverlayAttribute.mEnableLoading = getJsonInt(loading_json, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find loading node");
                }

                String block_bg = json.getString("block_bg");
                if (!block_bg.isEmpty()) {
                    JSONObject block_bg_json = new JSONObject(block_bg);
                    mOverlayAttribute.mEnableBlockBG = getJsonInt(block_bg_json, "enable");
                    String color = getJsonString(block_bg_json, "color");
                    Log.i(TAG, "setOverlayAttribute() blockBbColor = " + color);
                    if (!color.isEmpty() && isColorFormat(color)) {
                        mOverlayAttribute.mBlockBGColorR = Integer.valueOf(color.substring(1, 3), 16) / 255.0f;
                        mOverlayAttribute.mBlockBGColorG = Integer.valueOf(color.substring(3, 5), 16) / 255.0f;
                        mOverlayAttribute.mBlockBGColorB = Integer.valueOf(color.substring(5, 7), 16) / 255.0f;
                    }
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
                }

                Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + mOverlayAttribute.mEnableGaze +
                        " mEnableLoading = " + mOverlayAttribute.mEnableLoading +
                        " mEnableBlockBG = " + mOverlayAttribute.mEnableBlockBG +
                        " mBlockBGColorR = " + mOverlayAttribute.mBlockBGColorR +
                        " mBlockBGColorG = " + mOverlayAttribute.mBlockBGColorG +
                        " mBlockBGColorB = " + mOverlayAttribute.mBlockBGColorB );
                VRPlatform.nativeSetOverlayAttributeClass(mOverlayAttribute);
                result = true;
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
        return result;
    }

    /**
     * Null until the no-argument setOverlayAttribute has parsed an overlay_property root.
     */
    public OverlayAttribute getOverlayAttribute() {
        return mOverlayAttribute;
    }

    @Override
    public void onConfigChanged(Bundle update)
    {
        Log.d(TAG, "onConfigChanged() overrided");
        super.onConfigChanged(update);
        // Re-applies controller position, battery policy and controller attributes from
        // getConfigValue after the base class handles the update. The service fallback and the
        // overlay flags are not re-read here.
        setOverlayControllerAttribute();
    }

    /**
     * Applies three sections, each in its own try, so a failure in one does not stop the others.
     * Returns true if the position string matched or if controller_property was parsed through its
     * arm node; the battery section never changes the result. For example, with no position but a
     * complete controller_property, the result is true.
     */
    private boolean setOverlayControllerAttribute() {
        boolean result = false;
        try {
            // Set controllerPosition related
            String pos = getConfigValue("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + pos);
            if ((pos != null) && (!pos.isEmpty())) {
                // Each coordinate needs a decimal point. "0.1,-0.25,0.3" matches, while "1,2,3" or
                // "0.1, 0.2, 0.3" with spaces does not, and the translation is then left unset.
                // find() also accepts the triple inside other text, such as "[0.1,-0.25,0.3]".
                Pattern p = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(pos);
                if (m.find()) {
                    try
                    {
                        MatchResult mr = m.toMatchResult();
                        float x = Float.parseFloat(mr.group(1));
                        float y = Float.parseFloat(mr.group(2));
                        float z = Float.parseFloat(mr.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                        result = true;
                    }
                    catch (Exception e){
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }


        // Set support battery level display policy.
        try {
            // The policy defaults to 0 and is sent even when battery_indicator is missing, empty
            // or lacks show. Only a parse error or a non-integer show skips the native call.
            int battery_level_show_hide_policy = 0;
            String batteryIndicatorJSON = getConfigValue("battery_indicator");
            if ((batteryIndicatorJSON != null) && (!batteryIndicatorJSON.isEmpty())) {
                JSONObject biJsonRoot = new JSONObject(batteryIndicatorJSON);
                if (biJsonRoot.has("show")) {
                    battery_level_show_hide_policy = biJsonRoot.getInt("show");
                    Log.i(TAG, "[BatteryLevel] battery_indicator show = " + battery_level_show_hide_policy);
                } else {
                    Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                }
            } else {
                if (batteryIndicatorJSON == null) {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
                } else {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
                }
            }
            VRPlatform.nativeSetBatteryShowHidePolicy(battery_level_show_hide_policy);
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }


        // Set controller related attributions
        try {
            String ctrller = getConfigValue("controller_property");
            if ((ctrller != null) && (!ctrller.isEmpty())) {
                JSONObject json = new JSONObject(ctrller);
                // beam, pointer and arm must all be keys. A missing one throws from getString into
                // the outer catch, which skips the later nodes and leaves result as the position
                // step set it; nodes already applied stay applied.
                String beam = json.getString("beam");
                if (!beam.isEmpty()) {
                    JSONObject beam_json = new JSONObject(beam);
                    setBeamAttribute(beam_json);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
                }

                String point = json.getString("pointer");
                if (!point.isEmpty()) {
                    JSONObject point_json = new JSONObject(point);
                    setPointAttribute(point_json);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }

                String model = json.getString("arm");
                if (!model.isEmpty()) {
                    JSONObject model_json = new JSONObject(model);
                    setCtrllerArmModelAttribute(model_json);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
                result = true;
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find controller_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
        return result;
    }

    /**
     * Service-side counterpart of the no-argument version: position and controller_property come
     * from the binder, while battery_indicator is still read through getConfigValue. It returns
     * nothing, so its caller cannot tell whether any section was applied.
     */
    private void setOverlayControllerAttribute(IVRConfigService configService) {
        // Set controllerPosition related
        try {
            String pos = configService.getConfigValue("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + pos);
            if ((pos != null) && (!pos.isEmpty())) {
                Pattern p = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(pos);
                if (m.find()) {
                    try
                    {
                        MatchResult mr = m.toMatchResult();
                        float x = Float.parseFloat(mr.group(1));
                        float y = Float.parseFloat(mr.group(2));
                        float z = Float.parseFloat(mr.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                    }
                    catch (Exception e){
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }


        // Set support battery level display policy.
        try {
            int battery_level_show_hide_policy = 0;
            String batteryIndicatorJSON = getConfigValue("battery_indicator");
            if ((batteryIndicatorJSON != null) && (!batteryIndicatorJSON.isEmpty())) {
                JSONObject biJsonRoot = new JSONObject(batteryIndicatorJSON);
                if (biJsonRoot.has("show")) {
                    battery_level_show_hide_policy = biJsonRoot.getInt("show");
                    Log.i(TAG, "[BatteryLevel] battery_indicator show = " + battery_level_show_hide_policy);
                } else {
                    Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                }
            } else {
                if (batteryIndicatorJSON == null) {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
                } else {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
                }
            }
            VRPlatform.nativeSetBatteryShowHidePolicy(battery_level_show_hide_policy);
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }

        // Set controller related attributions
        try {
            String ctrller = configService.getConfigValue("controller_property");
            if ((ctrller != null) && (!ctrller.isEmpty())) {
                JSONObject json = new JSONObject(ctrller);
                String beam = json.getString("beam");
                if (!beam.isEmpty()) {
                    JSONObject beam_json = new JSONObject(beam);
                    setBeamAttribute(beam_json);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
                }

                String point = json.getString("pointer");
                if (!point.isEmpty()) {
                    JSONObject point_json = new JSONObject(point);
                    setPointAttribute(point_json);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }

                String model = json.getString("arm");
                if (!model.isEmpty()) {
                    JSONObject model_json = new JSONObject(model);
                    setCtrllerArmModelAttribute(model_json);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find controller_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
    }

    /**
     * Reads performance_property from getConfigValue, or from the service if that is null or
     * empty. The attribute is sent only when parsing reaches the end. policy,
     * render_cpu_affinity_mask and warp_cpu_affinity_mask must all exist; if one is missing, the
     * method throws and nothing is sent.
     */
    private void setPerformanceAttribute() {
        boolean readConfigResult = false;
        PerformanceConfigAttribute att = new PerformanceConfigAttribute();
        // Get performance_config from client.
        try {
            String performanceConfigJSON = getConfigValue("performance_property");
            if (performanceConfigJSON == null || performanceConfigJSON.isEmpty()){
                // If not get from client, get performance_config from oem-service.
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service.");
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    // The service's string replaces the client's null or empty one, and may itself
                    // be null.
                    performanceConfigJSON = configService.getConfigValue("performance_property");
                }
                else {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service failed.");
                }
            }
            // If neither source gave a string, isEmpty throws here and the catch leaves
            // readConfigResult false.
            if (!performanceConfigJSON.isEmpty()) {
                JSONObject jsonObj = new JSONObject(performanceConfigJSON);
                int policy = -1;
                String render_cpu_affinity_mask;
                String warp_cpu_affinity_mask;
                // Get performance.policy
                policy = jsonObj.getInt("policy");
                if (policy != -1)
                    att.policy = policy;
                // Get performance.render_cpu_affinity_mask
                render_cpu_affinity_mask = jsonObj.getString("render_cpu_affinity_mask");
                if (!render_cpu_affinity_mask.isEmpty())
                    att.render_cpu_affinity_mask = render_cpu_affinity_mask;
                // Get performance.warp_cpu_affinity_mask
                warp_cpu_affinity_mask = jsonObj.getString("warp_cpu_affinity_mask");
                if (!warp_cpu_affinity_mask.isEmpty())
                    att.warp_cpu_affinity_mask = warp_cpu_affinity_mask;
                readConfigResult = true;
            }
            else {
                Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() cannot find performance_property node.");
            }
        } catch (Exception e) {
            Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() fail: " + e);
        }

        if (!readConfigResult) {
            Log.e(TAG, "[VRPerformanceJAVA] Read performance settings from OEM-Service fail, use default performance setting.");
        } else {
            // Set attribute to native.
            VRPlatform.nativeSetPerformanceAttribute(att);
            Log.d(TAG, "[VRPerformanceJAVA] Set performance_property: policy=" + att.policy
                        + ", render_mask=" + att.render_cpu_affinity_mask
                        + ", warp_mask=" + att.warp_cpu_affinity_mask);
        }
    }

    /**
     * Reads neckmodel_property from getConfigValue only, with no service fallback. It picks the
     * key pair by platform type: SVR uses the svr_ keys and WVR uses the wvr_ keys, and any other
     * type sends 0, 0. A missing key for the chosen platform throws, and nothing is sent.
     */
    private void setSetNeckModelOffset() {
        try {
            String neckmodel_json = getConfigValue("neckmodel_property");
            if ((neckmodel_json == null) || neckmodel_json.isEmpty()) {
                Log.e(TAG, "[SetNeckModelOffsetJAVA] No neckmodel_property node found.");
            }
            else {
                JSONObject jsonObj = new JSONObject(neckmodel_json);
                float ver_offset = 0.0f;
                float hoz_offset = 0.0f;

                if (VRPlatform.getPlatformType().equals("SVR")) {
                    ver_offset = (float) jsonObj.getDouble("svr_vertical_offset");
                    hoz_offset = (float) jsonObj.getDouble("svr_horizontal_offset");
                }
                else if (VRPlatform.getPlatformType().equals("WVR")){
                    ver_offset = (float) jsonObj.getDouble("wvr_vertical_offset");
                    hoz_offset = (float) jsonObj.getDouble("wvr_horizontal_offset");
                }
                // Set value from oem json file.
                nativeSetNeckModelOffset(ver_offset, hoz_offset);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "[SetNeckModelOffsetJAVA] Exception fail: " + e + ", Suggest updating your OEM-Service to the latest version.");
        }
    }

    /**
     * Reads stencilmesh_config from getConfigValue, then from the service. It calls
     * nativeSetStencilMeshConfig even when no string is found, sending the defaults. enable is
     * optional and falls back to false, but center and radius each need a two-element array, or
     * the exception ends the method before the native call.
     */
    private void setStencilMeshConfig() {
        try {
            // Get stencilmesh config from client.
            String stencilConfigJSON = getConfigValue("stencilmesh_config");
            if (stencilConfigJSON == null || stencilConfigJSON.isEmpty()) {
                // If not set, get from oem-service.
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service.");
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    stencilConfigJSON = configService.getConfigValue("stencilmesh_config");
                }
                else {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service failed.");
                }
            }
            Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration: " + stencilConfigJSON);
            StencilMeshConfigAttribute att = new StencilMeshConfigAttribute();
            if ((stencilConfigJSON != null) && (!stencilConfigJSON.isEmpty())) {
                JSONObject jsonObj = new JSONObject(stencilConfigJSON);
                // Get stencilmesh_config.enable
                boolean enable = false;
                // enable has its own try, so a missing or non-boolean value only logs a warning;
                // the center and radius reads have no such guard.
                try {
                    enable = jsonObj.getBoolean("enable");
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: enable = " + enable);
                } catch (Exception e) {
                    Log.w(TAG, "[VRStencilMeshJAVA] stencilmesh_config: can't find enable value!");
                }
                att.enable = enable;
                // Get stencilmesh_config.center
                float[] center = { getJsonFloatArray(jsonObj, "center", 0),
                                   getJsonFloatArray(jsonObj, "center", 1) };
                // Only the first element is tested. A stored first value of exactly -1, which is
                // also the helpers' early-return value, keeps the default center even when the
                // second element differs.
                if (center[0] != -1.0f) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: center = [" + center[0] +
                            ", " + center[1] + "]");
                    att.center = center;
                }
                // Get radius
                float[] radius = { getJsonFloatArray(jsonObj, "radius", 0),
                                   getJsonFloatArray(jsonObj, "radius", 1) };
                if (radius[0] != -1.0f) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: radius = [" + radius[0] +
                            ", " + radius[1] + "]");
                    att.radius = radius;
                }
            } else {
                Log.d(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() cannot find stencilmesh_config node.");
            }
            // Reached with the defaults when no config string was found, and with the parsed
            // values otherwise.
            VRPlatform.nativeSetStencilMeshConfig(att);
        } catch (Exception e) {
            Log.e(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() fail: " + e);
        }
    }

    // Get watchdog time settings.
    private void setWatchDogConfig() {
        // Reads watchdog_config from getConfigValue, then from the service, and returns without
        // any native call if neither gives text. All six millisecond keys are required, because
        // getInt throws on a missing one and the catch then skips nativeSetWatchDogConfig.
        try {
            // Get watchdog config from client first.
            String jsonStr = getConfigValue("watchdog_config");
            Log.i(TAG, "setWatchdogConfig(): jsonStr = " + jsonStr);
            if ((jsonStr == null) || jsonStr.isEmpty()) {
                // Get watchdog config from OEM-Service.
                if (mServiceConnected && mService != null) {
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = configService.getConfigValue("watchdog_config");
                }
                if ((jsonStr == null) || jsonStr.isEmpty()) {
                    Log.i(TAG, "setWatchdogConfig(): watchdog_config not found");
                    return;
                }
            }

            JSONObject jsonObj = new JSONObject(jsonStr);
            WatchDogConfig config = new WatchDogConfig();
            config.mDefaultTimeoutMs = jsonObj.getInt("default_timeout_ms");
            config.mDefaultWarningMs = jsonObj.getInt("default_warning_ms");
            config.mSubmitTimeoutMs  = jsonObj.getInt("submit_timeout_ms");
            config.mSubmitWarningMs  = jsonObj.getInt("submit_warning_ms");
            config.mUnityTimeoutMs   = jsonObj.getInt("unity_timeout_ms");
            config.mUnityWarningMs   = jsonObj.getInt("unity_warning_ms");

            VRPlatform.nativeSetWatchDogConfig(config);
        } catch (Exception e) {
            Log.e(TAG, "setWatchdogConfig(): " + e);
        }
    }

    /**
     * Reads foveation_setting from getConfigValue, then from the service, and returns early if
     * both are empty. Values are copied with defaults of 0 whether or not their set is complete.
     * For example, JSON holding only the six v1 keys sends v1 with is2ndConfigPresent false and
     * all v2 fields at 0.
     */
    private void setFoveationConfig() {
        try {
            // Get foveation config from client first.
            String jsonStr = getConfigValue("foveation_setting");
            Log.i(TAG, "setFoveationConfig(): jsonStr = " + jsonStr);
            if ((jsonStr == null) || jsonStr.isEmpty()) {
                // Get foveation config from OEM-Service.
                if (mServiceConnected && mService != null) {
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = configService.getConfigValue("foveation_setting");
                }
                if ((jsonStr == null) || jsonStr.isEmpty()) {
                    Log.i(TAG, "setFoveationConfig(): foveation_setting not found");
                    return;
                }
            }

            JSONObject jsonObj = new JSONObject(jsonStr);
            FoveationConfig config = new FoveationConfig();

            // A set is valid only if all of its items exist.
            config.is1stConfigPresent = true;
            // isNull is true both for an absent key and for a JSON null value.
            if ((jsonObj.isNull("foveation_focalX")) || (jsonObj.isNull("foveation_focalY"))
                || (jsonObj.isNull("foveation_gainX"))
                || (jsonObj.isNull("foveation_gainY")) || (jsonObj.isNull("foveation_area"))
                || (jsonObj.isNull("foveation_minimum"))
                ) {
                Log.i(TAG, "setFoveationConfig(): v1 don't exist");
                config.is1stConfigPresent = false;
            }
            // These reads run whatever the flag says; optDouble returns the 0 fallback for absent
            // or non-numeric values.
            config.focalX = jsonObj.optDouble("foveation_focalX", 0.0f);
            config.focalY = jsonObj.optDouble("foveation_focalY", 0.0f);
            config.gainX = jsonObj.optDouble("foveation_gainX", 0.0f);
            config.gainY = jsonObj.optDouble("foveation_gainY", 0.0f);
            config.area = jsonObj.optDouble("foveation_area", 0.0f);
            config.minimum = jsonObj.optDouble("foveation_minimum", 0.0f);

            config.is2ndConfigPresent = true;
            if ((jsonObj.isNull("foveation_leftFocalX")) || (jsonObj.isNull("foveation_leftFocalY"))
                || (jsonObj.isNull("foveation_leftFovealFov"))
                || (jsonObj.isNull("foveation_leftPeriQuality"))
                || (jsonObj.isNull("foveation_rightFocalX"))
                || (jsonObj.isNull("foveation_rightFocalY"))
                || (jsonObj.isNull("foveation_rightFovealFov"))
                || (jsonObj.isNull("foveation_rightPeriQuality"))
                ) {
                Log.i(TAG, "setFoveationConfig(): v2 don't exist");
                config.is2ndConfigPresent = false;
            }
            config.leftFocalX = jsonObj.optDouble("foveation_leftFocalX", 0.0f);
            config.leftFocalY = jsonObj.optDouble("foveation_leftFocalY", 0.0f);
            config.leftFovealFov = jsonObj.optDouble("foveation_leftFovealFov", 0.0f);
            config.leftPeriQuality = jsonObj.optInt("foveation_leftPeriQuality", 0);
            config.rightFocalX = jsonObj.optDouble("foveation_rightFocalX", 0.0f);
            config.rightFocalY = jsonObj.optDouble("foveation_rightFocalY", 0.0f);
            config.rightFovealFov = jsonObj.optDouble("foveation_rightFovealFov", 0.0f);
            config.rightPeriQuality = jsonObj.optInt("foveation_rightPeriQuality", 0);

            // When neither set is complete, no native call is made.
            if ((config.is1stConfigPresent) || (config.is2ndConfigPresent)) {
                VRPlatform.nativeSetFoveationConfig(config);
            }
        } catch (Exception e) {
            Log.e(TAG, "setFoveationConfig(): " + e);
        }
    }

    /**
     * Public connection object passed to both bindService and unbindService; its callbacks
     * maintain mService and mServiceConnected.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceConnected");

            // A null binder leaves the connection unrecorded, so every service fallback stays
            // skipped.
            if (service == null) {
                Log.e(TAG, "onServiceConnected bind oem-service : [Error] IBinder service is null");
                return;
            } else {
                mService = service;
                mServiceConnected = true;
                // Retries the virtual wall update now that the service can act as a source. It
                // does nothing unless triggerClientReady has already set virtualWallNeedUpdate.
                mHandler.post(mUpdateVirtualWall);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceDisconnected");
            // After this, OEM fallbacks are skipped.
            mService = null;
            mServiceConnected = false;
        }
    };

    /**
     * Written only by the serviceConn callbacks and read by every service fallback, including the
     * virtual wall update on the handler thread.
     */
    private boolean mServiceConnected = false;
    /**
     * Raw binder of the config service, wrapped with IVRConfigService.Stub.asInterface at each
     * use.
     */
    private IBinder mService = null;
}

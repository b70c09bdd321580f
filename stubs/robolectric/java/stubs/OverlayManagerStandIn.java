/*
 * Stand-in for the headset's overlay manager, com.htc.vr.core.server/.VROverlayServiceManager
 * (part of the VR runtime, another app on the headset): a relay between the VR app and the overlay
 * apps. It keeps the VR app's activity callback and the overlay apps' event callbacks by service
 * name; what the VR app tells it (lifecycle, input) goes on to every event callback, and what an
 * overlay app asks of an overlay goes on to the activity callback. The app's state answers come
 * from what the app told it; everything the app told it is kept in order in "told".
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverlayManagerStandIn extends IVROverlayServiceManager.Stub {
    private static final String TAG = "OverlayManagerStandIn";
    public static final ComponentName COMPONENT = new ComponentName(
            "com.htc.vr.core.server", "com.htc.vr.core.server.VROverlayServiceManager");

    public volatile String callbackVersion;
    public volatile IVROverlayActivityCallback activityCallback;
    public volatile VRActivityStatus status = VRActivityStatus.ON_UNKNOWN;
    public volatile boolean clientReady;
    /** Set when an overlay app finds the activity callback dead, until the app registers again. */
    public volatile boolean callbackDied;
    public final Map<String, IVROverlayEventCallback> eventCallbacks = new ConcurrentHashMap<>();
    public final List<String> told = new CopyOnWriteArrayList<>();

    /** Hands a new stand-in to Robolectric for the intent both the VR app and overlay apps bind with. */
    public static OverlayManagerStandIn install(Application application) {
        OverlayManagerStandIn manager = new OverlayManagerStandIn();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(COMPONENT.getPackageName(), COMPONENT.getClassName()),
                COMPONENT, manager);
        return manager;
    }

    private interface Relay {
        void to(IVROverlayEventCallback callback) throws RemoteException;
    }

    private void tell(String what, Relay relay) {
        told.add(what);
        for (IVROverlayEventCallback callback : eventCallbacks.values()) {
            try {
                relay.to(callback);
            } catch (RemoteException e) {
                Log.d(TAG, what + " e = " + e);
            }
        }
    }

    // The VR app's side

    @Override
    public void registerCallbackVersion(String version, IVROverlayActivityCallback callback) {
        told.add("registerCallbackVersion " + version);
        callbackVersion = version;
        activityCallback = callback;
        callbackDied = false;
    }

    @Override
    public void onVROverlayResume() {
        status = VRActivityStatus.ON_RESUME;
        tell("onVROverlayResume", IVROverlayEventCallback::onVROverlayResume);
    }

    @Override
    public void triggerClientReady() {
        told.add("triggerClientReady");
        clientReady = true;
    }

    @Override
    public void onVROverlayPause() {
        status = VRActivityStatus.ON_PAUSE;
        clientReady = false;
        tell("onVROverlayPause", IVROverlayEventCallback::onVROverlayPause);
    }

    @Override
    public void onVROverlayDestroy() {
        status = VRActivityStatus.ON_DESTROYED;
        clientReady = false;
        tell("onVROverlayDestroy", IVROverlayEventCallback::onVROverlayDestroy);
    }

    @Override
    public void onButtonEvent(VREventType type, VRInputId inputId) {
        tell("onButtonEvent " + type + " " + inputId, c -> c.onButtonEvent(type, inputId));
    }

    @Override
    public void onButtonDeviceEvent(VREventType type, VRInputId inputId, int deviceIndex) {
        tell("onButtonDeviceEvent " + type + " " + inputId + " " + deviceIndex,
                c -> c.onButtonDeviceEvent(type, inputId, deviceIndex));
    }

    @Override
    public void onReceiveEvent(int type, int inputId, int deviceIndex) {
        tell("onReceiveEvent " + type + " " + inputId + " " + deviceIndex,
                c -> c.onReceiveEvent(type, inputId, deviceIndex));
    }

    @Override
    public void onRayEvent(int id, float x, float y, int deviceIndex) {
        tell("onRayEvent " + id + " " + x + " " + y + " " + deviceIndex, c -> c.onRayEvent(id, x, y, deviceIndex));
    }

    @Override
    public void onInteractionModeChange(int mode) {
        tell("onInteractionModeChange " + mode, c -> c.onInteractionModeChange(mode));
    }

    @Override
    public void onGazeTriggerTypeChange(int mode) {
        tell("onGazeTriggerTypeChange " + mode, c -> c.onGazeTriggerChange(mode));
    }

    @Override
    public void onOverlayShow(int overlayId) {
        tell("onOverlayShow " + overlayId, c -> c.onOverlayShow(overlayId));
    }

    @Override
    public void onOverlayDismiss(int overlayId) {
        tell("onOverlayDismiss " + overlayId, c -> c.onOverlayDismiss(overlayId));
    }

    @Override
    public void onDefaultTriggerIdChanged(VRInputId inputId) {
        tell("onDefaultTriggerIdChanged " + inputId, c -> c.onDefaultTriggerIdChanged(inputId));
    }

    // The overlay apps' side

    @Override
    public VRActivityStatus getVRActivityStatus() {
        return status;
    }

    @Override
    public int getClientVersion() throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.getClientVersion() : 0;
    }

    @Override
    public IVROverlayActivityCallback getActivityCallback() {
        return activityCallback;
    }

    @Override
    public void notifyActivityCallbackDied() {
        callbackDied = true;
    }

    @Override
    public boolean isCurrentVRActivityDied() {
        return activityCallback == null || callbackDied;
    }

    @Override
    public void registerEventCallback(String serviceName, IVROverlayEventCallback callback) {
        eventCallbacks.put(serviceName, callback);
    }

    @Override
    public void unRegisterEventCallback(String serviceName) {
        eventCallbacks.remove(serviceName);
    }

    @Override
    public int genOverlayWithName(String serviceName, int type) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.genOverlay(type) : -1;
    }

    @Override
    public int regenOverlay(int preId, int type) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.regenOverlay(preId, type) : -1;
    }

    @Override
    public VROverlayError delOverlay(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.delOverlay(id) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public boolean isOverlayShow(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null && app.isOverlayShow(id);
    }

    @Override
    public VROverlayError showOverlay(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.showOverlay(id) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError hideOverlay(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.hideOverlay(id) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setOverlaySize(int id, float ratio) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setOverlaySize(id, ratio) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setOverlayWidth(int id, float width) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setOverlayWidth(id, width) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setOverlayHeight(int id, float height) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setOverlayHeight(id, height) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setShowGaze(int id, boolean isShow) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setShowGaze(id, isShow) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setOverlayPose(int id, double[] matrix) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setOverlayPose(id, matrix) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setOverlayAbsolutePosition(int id, double[] matrix) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setOverlayAbsolutePosition(id, matrix) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setOverlayFixedPosition(int id, double[] matrix) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setOverlayFixedPosition(id, matrix) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public float[] getOverlayFixedPosition(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.getOverlayFixedPosition(id) : null;
    }

    @Override
    public int getOverlayTransformType(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.getOverlayTransformType(id) : 0;
    }

    @Override
    public VROverlayError setShadowAlpha(float ratio) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setShadowAlpha(ratio) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError setBlendOverlayColor(int id, float red, float green, float blue) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setBlendOverlayColor(id, red, green, blue) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public float[] getBlendOverlayColor(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.getBlendOverlayColor(id) : null;
    }

    @Override
    public VROverlayError setBlendOverlayAlpha(int id, float alpha) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.setBlendOverlayAlpha(id, alpha) : VROverlayError.OverlayUnavailable;
    }

    @Override
    public float getBlendOverlayAlpha(int id) throws RemoteException {
        IVROverlayActivityCallback app = activityCallback;
        return app != null ? app.getBlendOverlayAlpha(id) : -1f;
    }
}

package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;

interface IVROverlayServiceManager {
    void registerCallbackVersion(String version, IVROverlayActivityCallback callback);
    void onVROverlayResume();
    void triggerClientReady();
    void onVROverlayPause();
    void onVROverlayDestroy();
    void onButtonEvent(in VREventType type, in VRInputId inputId);
    void onButtonDeviceEvent(in VREventType type, in VRInputId inputId, int deviceIndex);
    void onReceiveEvent(int type, int inputId, int deviceIndex);
    void onRayEvent(int id, float x, float y, int deviceIndex);
    void onInteractionModeChange(int mode);
    void onGazeTriggerTypeChange(int mode);
    void onOverlayShow(int overlayId);
    void onOverlayDismiss(int overlayId);
    void onDefaultTriggerIdChanged(in VRInputId inputId);

    VRActivityStatus getVRActivityStatus();
    int getClientVersion();
    IVROverlayActivityCallback getActivityCallback();
    void notifyActivityCallbackDied();
    boolean isCurrentVRActivityDied();
    void registerEventCallback(String serviceName, IVROverlayEventCallback callback);
    void unRegisterEventCallback(String serviceName);

    int genOverlayWithName(String serviceName, int type);
    int regenOverlay(int preId, int type);
    VROverlayError delOverlay(int id);
    boolean isOverlayShow(int id);
    VROverlayError showOverlay(int id);
    VROverlayError hideOverlay(int id);
    VROverlayError setOverlaySize(int id, float ratio);
    VROverlayError setOverlayWidth(int id, float width);
    VROverlayError setOverlayHeight(int id, float height);
    VROverlayError setShowGaze(int id, boolean isShow);
    VROverlayError setOverlayPose(int id, in double[] matrix);
    VROverlayError setOverlayAbsolutePosition(int id, in double[] matrix);
    VROverlayError setOverlayFixedPosition(int id, in double[] matrix);
    float[] getOverlayFixedPosition(int id);
    int getOverlayTransformType(int id);
    VROverlayError setShadowAlpha(float ratio);
    VROverlayError setBlendOverlayColor(int id, float red, float green, float blue);
    float[] getBlendOverlayColor(int id);
    VROverlayError setBlendOverlayAlpha(int id, float alpha);
    float getBlendOverlayAlpha(int id);
}

package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * The callbacks a VR service connector receives from the platform: the owner Activity's
 * lifecycle, input and overlay events from the runtime, and configuration changes.
 * {@link VRBaseServiceConnector} implements all of them.
 */
public interface VRServiceConnector {
    /**
     * Only this callback is given the owner Activity; the ones after it take none.
     */
    void onCreate(Activity owner, Bundle savedInstanceState);
    void onVRActivityResume();
    void onVRActivityPause();
    void onDestroy();

    /**
     * Both overloads must be implemented; the second also carries the index of the device the
     * button is on.
     */
    void onButtonEvent(int type, int buttonId);
    void onButtonEvent(int type, int buttonId, int deviceIndex);
    void onRayEvent(int id, float x, float y, int deviceIndex);
    /**
     * The parameter names stand as they are; each is an int code passed on from the runtime.
     */
    void onInteractionModeChange(int InteractionMode);
    void onGazeTriggerChange(int GazeTriggerType);

    void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);
    void onVROverlayResume();
    void triggerClientReady();
    void onHMDLostTracking(boolean lostTracking);
    void onOverlayShow(int overlayId);
    void onOverlayDismiss(int overlayId);
    void onDefaultTriggerIdChanged(int triggerId);
    void onConfigChanged(Bundle extration);
}

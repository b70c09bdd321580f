/*
 * Base for connector decorators that wrap another VRBaseServiceConnector and pass its lifecycle,
 * button, ray, overlay, readiness and tracking events through unchanged. Subclasses override the
 * events they add behaviour to. When no inner connector is set, each forwarding method does
 * nothing.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;

public abstract class VRServiceConnectorDecorator extends VRBaseServiceConnector {
    private static final String TAG = "VRSCD";

    /**
     * Inner connector; may be null, and then every forwarding call below is skipped.
     */
    protected VRBaseServiceConnector mServiceConnector;
    protected Activity mOwner;
    protected ServiceConnection mConnection;

    protected String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    /**
     * Built once from the package name at construction, so a subclass that changes the package
     * must also rebuild the class name.
     */
    protected String SERVICE_CLASS_NAME = SERVICE_PACKAGE_NAME + ".VROverlayServiceManager";

    public VRServiceConnectorDecorator() {}

    /**
     * Wraps an existing connector so decorators can be chained, each one forwarding to the next.
     */
    public VRServiceConnectorDecorator(VRBaseServiceConnector serviceConnector) {
        mServiceConnector = serviceConnector;
    }

    @Override
    public void onCreate(Activity owner, Bundle bundle) {
        // The owner and bundle are passed through without being stored here.
        if (mServiceConnector != null)
            mServiceConnector.onCreate(owner, bundle);
    }

    @Override
    public void onVRActivityResume() {
        if (mServiceConnector != null)
            mServiceConnector.onVRActivityResume();
    }

    @Override
    public void onVRActivityPause() {
        if (mServiceConnector != null)
            mServiceConnector.onVRActivityPause();
    }

    @Override
    public void onDestroy() {
        if (mServiceConnector != null)
            mServiceConnector.onDestroy();
    }

    @Override
    public void onButtonEvent(int type, int buttonId) {
        if (mServiceConnector != null)
            mServiceConnector.onButtonEvent(type, buttonId);
    }

    @Override
    public void onButtonEvent(int type, int buttonId, int deviceIndex) {
        if (mServiceConnector != null)
            mServiceConnector.onButtonEvent(type, buttonId, deviceIndex);
    }

    @Override
    public void onRayEvent(int id, float x, float y, int deviceIndex) {
        if (mServiceConnector != null)
            mServiceConnector.onRayEvent(id, x, y, deviceIndex);
    }

    @Override
    public void onVROverlayResume() {
        if (mServiceConnector != null)
            mServiceConnector.onVROverlayResume();
    }

    @Override
    public void triggerClientReady() {
        // A connector such as VRMiracastConnector reads its settings only after readiness reaches
        // it.
        if (mServiceConnector != null)
            mServiceConnector.triggerClientReady();
    }

    @Override
    public void onHMDLostTracking(boolean isLost) {
        if (mServiceConnector != null)
            mServiceConnector.onHMDLostTracking(isLost);
    }

    @Override
    public void onOverlayShow(int overlayId) {
        if (mServiceConnector != null)
            mServiceConnector.onOverlayShow(overlayId);
    }

    @Override
    public void onOverlayDismiss(int overlayId) {
        if (mServiceConnector != null)
            mServiceConnector.onOverlayDismiss(overlayId);
    }

    @Override
    public void onDefaultTriggerIdChanged(int id) {
        if (mServiceConnector != null)
            mServiceConnector.onDefaultTriggerIdChanged(id);
    }

}

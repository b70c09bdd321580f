/*
 * Overlay variant that pins its overlay at the fixed position (0, 0, -1) through the service
 * manager and shows it, once the base class has generated or regenerated that overlay. A base
 * failure, a missing service manager or a RemoteException makes either method return false.
 * showOverlay returns OverlayUnavailable when no overlay is available; otherwise it records the
 * view before delegating to the base class.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;

public class VRBinaryCompatibilityOverlay extends VRCustomizeOverlay {

    private final String TAG = "VRStressTestOverlay";

    VRBinaryCompatibilityOverlay(IVROverlayServiceManager serviceManager, VROverlayService overlayService, VROverlayParams params) {
        super(serviceManager, overlayService, params);
    }

    @Override
    protected boolean genOverlay(){

        boolean res = super.genOverlay();
        if(!res) {
            return res;
        }

        if(null == mServiceManager) {
            return false;
        }

        try {
            // The float literals widen to doubles, and the position is applied before the overlay
            // is shown.
            mServiceManager.setOverlayFixedPosition(overlayId, new double[]{0.0f, 0.0f, -1.0f});
            mServiceManager.showOverlay(overlayId);
        }
        catch (RemoteException e) {
            Log.d(TAG, "genOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "genOverlay() overlayId =  " + overlayId);

        return true;
    }

    @Override
    protected boolean regenOverlay(final int preId) {

        boolean res = super.regenOverlay(preId);
        if(!res) {
            return res;
        }

        if(null == mServiceManager) {
            return false;
        }

        try {
            // Same placement and show sequence as genOverlay, applied to the id that the base
            // regenerated from preId.
            mServiceManager.setOverlayFixedPosition(overlayId, new double[]{0.0f, 0.0f, -1.0f});
            mServiceManager.showOverlay(overlayId);
        }
        catch (RemoteException e) {
            Log.d(TAG, "regenOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "regenOverlay() overlayId =  " + overlayId);

        return true;
    }

    @Override
    public VROverlayError showOverlay(View view) {
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if(!isOverlayAvailable()) {
            return error;
        }

        mOverlayView = view;

        return super.showOverlay(view);
    }

    /**
     * Returns OverlayUnavailable on every call and has no other effect.
     */
    public VROverlayError serverToClientTest() {
        return VROverlayError.OverlayUnavailable;
    }
}

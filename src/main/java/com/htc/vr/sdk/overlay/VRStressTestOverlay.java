/*
 * Extends the customize overlay for stress testing. After the parent creates or recreates an
 * overlay, it sets a fixed position and then shows the overlay. showOverlay attaches the caller's
 * view only on the first call with no view set; every later call skips the attach and resends the
 * bitmap of the view root already in place.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class VRStressTestOverlay extends VRCustomizeOverlay {

    private final String TAG = "VRStressTestOverlay";

    /*package*/ VRStressTestOverlay(IVROverlayServiceManager manager, VROverlayService service, VROverlayParams params) {
        super(manager, service, params);
    }

    @Override
    protected boolean genOverlay() {
        // The parent's result gates the extra steps; a false from the parent is returned
        // unchanged.
        boolean res = super.genOverlay();
        if (!res) {
            return res;
        }
        if (mServiceManager == null) {
            return false;
        }
        try {
            // The fixed position is {0, 0, -1}: centred on x and y, one unit along negative z.
            // The position is set before showOverlay so the overlay does not appear first at some
            // other place.
            mServiceManager.setOverlayFixedPosition(this.overlayId, new double[] {0.0, 0.0, -1.0});
            mServiceManager.showOverlay(this.overlayId);
        } catch (RemoteException e) {
            // A remote failure reports false even though the parent step already succeeded.
            Log.d(TAG, "genOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "genOverlay() overlayId =  " + this.overlayId);
        return true;
    }

    @Override
    protected boolean regenOverlay(int preId) {
        // Mirrors genOverlay after the parent's regenOverlay succeeds, so the recreated overlay
        // gets the same position and is shown again.
        boolean res = super.regenOverlay(preId);
        if (!res) {
            return res;
        }
        if (mServiceManager == null) {
            return false;
        }
        try {
            mServiceManager.setOverlayFixedPosition(this.overlayId, new double[] {0.0, 0.0, -1.0});
            mServiceManager.showOverlay(this.overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "regenOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "regenOverlay() overlayId =  " + this.overlayId);
        return true;
    }

    @Override
    public VROverlayError showOverlay(View view) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }

        // The view is attached only the first time; a different view passed later is ignored
        // because mOverlayView is already set.
        if (mOverlayView == null) {
            Log.d(TAG, "showOverlay() mOverlayView =  " + mOverlayView);
            mOverlayView = view;
            // The view-tree edits are handed to the UI thread through runOnUiThreadSync, ahead of
            // the bitmap send below.
            mService.runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mOverlayViewRoot.removeAllViews();
                    // An Android view can have only one parent, so it is detached from any
                    // previous parent first; otherwise addView would throw.
                    if (mOverlayView.getParent() != null) {
                        ( (ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
                    }
                    mOverlayViewRoot.addView(mOverlayView);
                }
            });
        }

        // Each call that gets past the availability check sends the root's current bitmap, whether
        // or not a view was just attached.
        error = mService.sendViewBitmap(mOverlayViewRoot, getOverlayId());
        Log.d(TAG, "showOverlay() error =  " + error);
        return error;
    }
}

/*
 * Builds the overlay object that matches the integer code in the params' overlay type. Each new
 * overlay gets the same service manager, service and params. Callers must check the result for
 * null, which comes back for missing params, a code with no case, or a NullPointerException during
 * lookup or construction.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

class VROverlayFactory {

    private static final String TAG = "VROverlayFactory";

    public static VROverlay getOverlay(VROverlayParams params, IVROverlayServiceManager serviceManager, VROverlayService service) {
        if (params == null) {
            Log.d(TAG, "getOverlay() params is null, please specify overlay type");
            return null;
        }

        Log.d(TAG, "getOverlay() serviceManager = " + serviceManager);
        try {
            // Params built with a null type make getVROverlayType() return null, so getType()
            // throws and the catch below turns that into null.
            switch (params.getVROverlayType().getType()) {
            case VROverlayType.TYPE_CUSTOMIZEOVERLAY:
                return new VRCustomizeOverlay(serviceManager, service, params);
            case VROverlayType.TYPE_SYSTEMDIALOGOVERLAY:
                return new VRSystemDialogOverlay(serviceManager, service, params);
            case VROverlayType.TYPE_KEYBOARDOVERLAY:
                return new VRKeyboardOverlay(serviceManager, service, params);
            case VROverlayType.TYPE_BINARYCOMPATIBILITY:
                return new VRBinaryCompatibilityOverlay(serviceManager, service, params);
            case VROverlayType.TYPE_STRESSTESTOVERLAY:
                return new VRStressTestOverlay(serviceManager, service, params);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "getOverlay() e = " + e + " message = " +  e.getMessage());
            return null;
        }
        // Reached for codes with no case, such as TYPE_NONE (0), the default of a no-argument
        // VROverlayType.
        return null;
    }
}

/*
 * Stand-in for the headset's OEM config service, vive.wave.vr.oem/.data.config.VRConfigService
 * (another app on the headset): it answers each config key and the virtual wall from what it was
 * given (null or 0 until then).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vive.wave.vr.oem.lib.IVRConfigService;

public class OemConfigServiceStandIn extends IVRConfigService.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");

    public final Map<String, String> values = new ConcurrentHashMap<>();
    public volatile Bitmap virtualWallTileImage;
    public volatile Bitmap virtualWallCameraImage;
    public volatile float virtualWallScaledTile;
    public volatile float virtualWallScaledCamera;
    public volatile float virtualWallExtendHeight;

    /** Hands a new stand-in to Robolectric for the intent the client binds with. */
    public static OemConfigServiceStandIn install(Application application) {
        OemConfigServiceStandIn service = new OemConfigServiceStandIn();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(COMPONENT.getPackageName(), COMPONENT.getClassName())
                        .putExtra("VERSION", "3.0.4"),
                COMPONENT, service);
        return service;
    }

    @Override
    public String getConfigValue(String key) {
        return values.get(key);
    }

    @Override
    public Bitmap getVirtualWallTileImage() {
        return virtualWallTileImage;
    }

    @Override
    public Bitmap getVirtualWallCameraImage() {
        return virtualWallCameraImage;
    }

    @Override
    public float getVirtualWallScaledTile() {
        return virtualWallScaledTile;
    }

    @Override
    public float getVirtualWallScaledCamera() {
        return virtualWallScaledCamera;
    }

    @Override
    public float getVirtualWallExtendHeight() {
        return virtualWallExtendHeight;
    }
}

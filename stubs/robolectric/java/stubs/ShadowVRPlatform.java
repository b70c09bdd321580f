/*
 * Stand-in for the native VR runtime's platform calls (VRPlatform's natives): it keeps the platform
 * that initialised its overlays, so that the runtime can call it back; the other natives answer
 * with defaults.
 */
package stubs;

import android.content.res.AssetManager;

import com.htc.vr.sdk.VRPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VRPlatform.class)
public class ShadowVRPlatform {
    private static volatile VRPlatform sCurrent;

    @RealObject
    private VRPlatform mPlatform;

    @Implementation
    protected int nativeOverlayInit(AssetManager assetManager, int contextId) {
        sCurrent = mPlatform;
        return 0;
    }

    // screenshots and config pushes (runtime jobs)

    // virtual displays (mirror screen, recording)

    // overlays

    public static VRPlatform current() {
        return sCurrent;
    }

    @Resetter
    public static void reset() {
        sCurrent = null;
    }
}

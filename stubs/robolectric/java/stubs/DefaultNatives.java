/*
 * Stand-ins for the native libraries vr_jni, wvr_api and vrcore where the app needs no more than
 * the library loaded and a plain answer: each shadow lets its class load, and each native without
 * an implementation here returns 0, false or null.
 */
package stubs;

import com.htc.vr.core.NopInputMapper;
import com.htc.vr.sdk.JNIBridge;
import com.htc.vr.sdk.VR;
import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.VRDispVsync;
import com.htc.vr.sdk.VRJniBridge;
import com.htc.vr.sdk.VRNativeActivity;
import com.htc.vr.sdk.VRVrModeService;
import com.htc.vr.sdk.WvrBridge;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class DefaultNatives {
    @Implements(VR.class)
    public static class ShadowVR {
        /** The device is an SVR one only when the start or a test says so ("-Dsvr=true"). */
        @Implementation
        protected boolean nativeIsSupportSvr() {
            return Boolean.getBoolean("svr");
        }
    }

    @Implements(VRJniBridge.class)
    public static class ShadowVRJniBridge {
        /** Interaction mode and gaze trigger type as the runtime numbers them, from 1. */
        public static volatile int interactionMode = 1;
        public static volatile int gazeTriggerType = 1;

        @Implementation
        protected static int nativeGetInteractionMode() {
            return interactionMode;
        }

        @Implementation
        protected static int nativeGetGazeTriggerType() {
            return gazeTriggerType;
        }

        public static void reset() {
            interactionMode = 1;
            gazeTriggerType = 1;
        }
    }

    /** The runtime's performance manager keeps the service it calls back (VR thread, cores, ...). */
    @Implements(VRVrModeService.class)
    public static class ShadowVRVrModeService {
        private static volatile VRVrModeService sCurrent;

        @RealObject
        private VRVrModeService mService;

        @Implementation
        protected boolean nativeInitVRPerformanceManager() {
            sCurrent = mService;
            return true;
        }

        public static VRVrModeService current() {
            return sCurrent;
        }

        public static void reset() {
            sCurrent = null;
        }
    }

    @Implements(WvrVRPlatform.class)
    public static class ShadowWvrVRPlatform extends ShadowVRPlatform {
    }

    @Implements(VRNativeActivity.class)
    public static class ShadowVRNativeActivity extends ShadowNativeActivity {
        /** Whether the runtime was last told that the client is active. */
        public volatile boolean clientActive;

        @Implementation
        protected void setClientActive(boolean isActive) {
            clientActive = isActive;
        }
    }

    @Implements(NopInputMapper.class)
    public static class ShadowNopInputMapper {
    }

    @Implements(VRConfigServiceConnector.class)
    public static class ShadowVRConfigServiceConnector {
        @Implementation
        protected static void nativeSetNeckModelOffset(float verOffset, float hozOffset) {
            ShadowVRPlatform.pushed.put("NeckModelOffset", new float[] {verOffset, hozOffset});
        }

        /** A new process of the app starts without the config its connectors cached, and pushed nothing. */
        public static void newProcess() {
            try {
                java.lang.reflect.Field bundle = com.htc.vr.sdk.VRBaseServiceConnector.class.getDeclaredField("mBundle");
                bundle.setAccessible(true);
                bundle.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ShadowVRPlatform.pushed.clear();
        }
    }

    @Implements(VRDispVsync.class)
    public static class ShadowVRDispVsync {
    }

    @Implements(JNIBridge.class)
    public static class ShadowJNIBridge {
    }

    @Implements(WvrBridge.class)
    public static class ShadowWvrBridge {
    }
}

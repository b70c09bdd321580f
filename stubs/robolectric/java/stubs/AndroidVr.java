/*
 * Stand-ins for the parts of the Android system that VR apps use and Robolectric leaves out: the
 * system's VR mode manager behind Activity.setVrModeEnabled (ActivityClient.setVrMode, a no-op in
 * Robolectric), which accepts only a component that the user has enabled as a VR listener
 * (Settings.Secure "enabled_vr_listeners") and keeps the mode it was set to; and the cores the
 * kernel reserves for the foreground app (Process.getExclusiveCores, null in Robolectric), kept as
 * the device was set up.
 */
package stubs;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

public class AndroidVr {
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class ShadowActivityClient {
        public static volatile boolean vrMode;
        public static volatile ComponentName vrComponent;

        @Implementation
        protected int setVrMode(IBinder token, boolean enabled, ComponentName packageName) {
            String listeners = Settings.Secure.getString(
                    RuntimeEnvironment.getApplication().getContentResolver(), "enabled_vr_listeners");
            if (listeners == null || !Arrays.asList(listeners.split(":")).contains(packageName.flattenToString())) {
                return -1;
            }
            vrMode = enabled;
            vrComponent = packageName;
            return 0;
        }

        public static void reset() {
            vrMode = false;
            vrComponent = null;
        }
    }

    @Implements(Process.class)
    public static class ShadowVrProcess extends ShadowProcess {
        public static volatile int[] exclusiveCores = new int[0];

        @Implementation
        protected static int[] getExclusiveCores() {
            return exclusiveCores;
        }

        public static void resetCores() {
            exclusiveCores = new int[0];
        }
    }
}

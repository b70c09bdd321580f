/*
 * Stand-in for the native VR runtime's render loop (RenderBase's natives): nativeInit runs on the
 * VR thread until nativeQuit, and once running tells the platform that the client is ready, as the
 * runtime does when its first frame is up. The other natives answer with defaults.
 */
package stubs;

import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(RenderBase.class)
public class ShadowRenderBase {
    private static final Object sLock = new Object();
    private static boolean sRunning;
    private static boolean sQuit;

    @Implementation
    protected static int nativeInit(Object arg) throws InterruptedException {
        synchronized (sLock) {
            sRunning = true;
            sQuit = false;
        }
        VRPlatform platform = ShadowVRPlatform.current();
        if (platform != null) {
            platform.triggerClientReady();
        }
        synchronized (sLock) {
            while (!sQuit) {
                sLock.wait();
            }
            sRunning = false;
        }
        return 0;
    }

    @Implementation
    protected static void nativeQuit() {
        synchronized (sLock) {
            sQuit = true;
            sLock.notifyAll();
        }
    }

    // recording

    // keys, screenshots and engine hosts (runtime jobs)

    public static boolean isRunning() {
        synchronized (sLock) {
            return sRunning;
        }
    }

    @Resetter
    public static void reset() {
        nativeQuit();
    }
}

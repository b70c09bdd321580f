/*
 * Stand-in for the native library vrcore behind VRCoreBridge: helpers through which a run or a test
 * asks the app, as vrcore does, on the caller's thread, to launch and shut down a package's plug-in
 * kit server and for the runtime connection, through VRCoreBridge's up-calls (launchServer,
 * shutdownServer, makeConnection), which hand back descriptors.
 */
package stubs;

import com.htc.vr.sdk.VRCoreBridge;

import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(VRCoreBridge.class)
public class ShadowVRCoreBridge {
    // Named apart from the up-calls: a shadow method of the same name and form would replace them.
    public static int requestServer(String packageName) {
        return ReflectionHelpers.callStaticMethod(VRCoreBridge.class, "launchServer",
                ClassParameter.from(String.class, packageName));
    }

    public static void releaseServer(String packageName) {
        ReflectionHelpers.callStaticMethod(VRCoreBridge.class, "shutdownServer",
                ClassParameter.from(String.class, packageName));
    }

    public static int requestConnection() {
        return ReflectionHelpers.callStaticMethod(VRCoreBridge.class, "makeConnection");
    }
}

/*
 * Stand-in for the native side of VRAndroidContext (wvr_api): it hands out a handle for each
 * context and keeps the latest context and the double-wide renderer it was given, through which the
 * native runtime draws the eyes (the drawLeftEye/drawRightEye up-calls).
 */
package stubs;

import com.htc.vr.sdk.DoubleWideRenderer;
import com.htc.vr.sdk.VRAndroidContext;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VRAndroidContext.class)
public class ShadowVRAndroidContext {
    private static final AtomicLong sHandles = new AtomicLong();
    private static volatile VRAndroidContext sCurrent;
    private static volatile DoubleWideRenderer sRenderer;

    @RealObject
    private VRAndroidContext mContext;

    @Implementation
    protected long nativeCreate() {
        sCurrent = mContext;
        return sHandles.incrementAndGet();
    }

    @Implementation
    protected void nativeSetRenderer(long nativeHandle, DoubleWideRenderer renderer) {
        sRenderer = renderer;
    }

    public static VRAndroidContext current() {
        return sCurrent;
    }

    public static DoubleWideRenderer renderer() {
        return sRenderer;
    }

    public static void reset() {
        sCurrent = null;
        sRenderer = null;
    }
}

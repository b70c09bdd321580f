/*
 * Stand-in for the camera side of the native VR runtime (vr_jni) behind VRClientCameraManager: it
 * lets the class load and keeps what the Java side hands it, each camera frame (packed YUV with its
 * size) and each camera state (paused or running), as the runtime would take them in.
 */
package stubs;

import com.htc.vr.sdk.VRClientCameraManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VRClientCameraManager.class)
public class ShadowVRClientCameraManager {
    public final AtomicInteger frames = new AtomicInteger();
    public volatile byte[] frame;
    public volatile int frameWidth;
    public volatile int frameHeight;
    /** Each state as reported: true for paused, false for running. */
    public final List<Boolean> states = new CopyOnWriteArrayList<>();

    @Implementation
    protected void onCameraFrameAvailable(byte[] buf, int width, int height) {
        frame = buf;
        frameWidth = width;
        frameHeight = height;
        frames.incrementAndGet();
    }

    @Implementation
    protected void onAndroidCameraState(boolean isPause) {
        states.add(isPause);
    }
}

/*
 * Stand-in for the native VR runtime's render loop (RenderBase's natives): nativeInit runs on the
 * VR thread until nativeQuit, and once running tells the platform that the client is ready, as the
 * runtime does when its first frame is up. It keeps the size of its surface (its frame) and the
 * keys, memory warnings and engine set-ups it is handed; the other natives answer with defaults.
 */
package stubs;

import android.graphics.Bitmap;

import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.tools.VrRecordAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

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
    private static volatile RenderBase sRecorder;

    @RealObject
    private RenderBase mRenderBase;

    /** The runtime's record settings, handed to the record agent before it prepares (0, null: unset). */
    public static volatile String recordFileName;
    public static volatile boolean recordAudio;
    public static volatile int recordWidth;
    public static volatile int recordHeight;
    public static volatile int recordBitRate;

    /** The runtime records its view when the start or a test says so ("-Drecord=true"). */
    @Implementation
    protected boolean nativeGetRecordFlag() {
        sRecorder = mRenderBase;
        boolean record = Boolean.getBoolean("record");
        if (record) {
            VrRecordAgent agent = mRenderBase.getVrRecordAgent();
            agent.setOutputFileName(recordFileName);
            agent.enableAudioRecording(recordAudio);
            agent.setVideoSize(recordWidth, recordHeight);
            agent.setBitRate(recordBitRate);
        }
        return record;
    }

    /** The render host whose record agent the runtime drives (pause, resume, settings). */
    public static RenderBase recorder() {
        return sRecorder;
    }

    // keys, screenshots and engine hosts (runtime jobs)

    private static volatile int sWidth = 1;
    private static volatile int sHeight = 1;
    /** The keys, memory warnings and engine set-ups the runtime was handed, in order. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void onNativeResize(int width, int height, int format, float refreshRate) {
        sWidth = width;
        sHeight = height;
    }

    @Implementation
    protected static void onNativeKeyDown(int keyCode) {
        received.add("keyDown " + keyCode);
    }

    @Implementation
    protected static void onNativeKeyUp(int keyCode) {
        received.add("keyUp " + keyCode);
    }

    @Implementation
    protected static void nativeOnBackKey() {
        received.add("backKey");
    }

    @Implementation
    protected static void nativeLowMemory() {
        received.add("lowMemory");
    }

    @Implementation
    protected static void nativeInit4CustomContextSurfaceType(int type) {
        received.add("customContextSurfaceType " + type);
    }

    /** The frame the renderer shows: a surface-sized bitmap (the stand-in draws nothing on it). */
    static Bitmap frame() {
        return Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
    }

    public static boolean isRunning() {
        synchronized (sLock) {
            return sRunning;
        }
    }

    public static void reset() {
        nativeQuit();
    }
}

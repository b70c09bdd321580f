/*
 * Stand-in for the native VR runtime's render loop (RenderBase's natives): nativeInit runs on the
 * VR thread until nativeQuit, and once running tells the platform that the client is ready, as the
 * runtime does when its first frame is up. As the runtime's performance manager it then asks the
 * app's VR mode service for the exclusive cores, makes its own thread the VR thread and asks for
 * sustained performance, keeping the answers. Each frame it draws its two eye textures through the
 * double-wide renderer while one is kept (the remote compositor), and its frame into the surface of
 * each virtual display (the mirror and the recording). On pause and resume it pauses and resumes
 * the recording and the overlays. It keeps the size of its surface (its frame) and the keys, memory
 * warnings and engine set-ups it is handed; the other natives answer with defaults.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.os.Process;

import com.htc.vr.sdk.DoubleWideRenderer;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.VRVrModeService;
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

    private static final long FRAME_MS = 16;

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
        VRVrModeService performance = DefaultNatives.ShadowVRVrModeService.current();
        if (performance != null) {
            exclusiveCores = performance.getExclusiveCores();
            vrThread = performance.setVrThread(Process.myTid()) ? Process.myTid() : 0;
            sustainedPerformance = performance.setSustainedPerformanceMode(true);
        }
        int[] eyes = new int[2];
        GLES20.glGenTextures(2, eyes, 0);
        eyeTextures = eyes;
        while (waitFrame()) {
            drawFrame(eyes);
        }
        return 0;
    }

    /** Waits for the next frame; answers false, no longer running, once told to quit. */
    private static boolean waitFrame() throws InterruptedException {
        synchronized (sLock) {
            if (!sQuit) {
                sLock.wait(FRAME_MS);
            }
            sRunning = !sQuit;
            return sRunning;
        }
    }

    private static void drawFrame(int[] eyes) {
        DoubleWideRenderer renderer = ShadowVRAndroidContext.renderer();
        if (renderer != null) {
            renderer.drawLeftEye(eyes[0]);
            renderer.drawRightEye(eyes[1]);
        }
        Bitmap frame = frame();
        for (ShadowVRPlatform.VirtualDisplay display : ShadowVRPlatform.virtualDisplays().values()) {
            try {
                Canvas canvas = display.surface.lockCanvas(null);
                canvas.drawBitmap(frame, 0, 0, null);
                display.surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                // A surface that cannot take a frame now (none, released, or locked by its producer).
            }
        }
    }

    /** What the app's VR mode service answered the performance manager (VR thread: 0 if refused). */
    public static volatile int[] exclusiveCores;
    public static volatile int vrThread;
    public static volatile boolean sustainedPerformance;
    /** The textures the runtime renders its eyes into. */
    public static volatile int[] eyeTextures;

    /** The runtime pauses its recording and tells the overlays that the client paused. */
    @Implementation
    protected static void nativeOnPause() {
        if (sRecorder != null) {
            sRecorder.getVrRecordAgent().pause();
        }
        VRPlatform platform = ShadowVRPlatform.current();
        if (platform != null) {
            platform.triggerClientPause();
        }
    }

    /** The runtime resumes its recording and, while its loop runs, tells the overlays the client is ready. */
    @Implementation
    protected static void nativeOnResume() {
        if (sRecorder != null) {
            sRecorder.getVrRecordAgent().resume();
        }
        VRPlatform platform = ShadowVRPlatform.current();
        if (platform != null && isRunning()) {
            platform.triggerClientReady();
        }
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

    private static volatile Bitmap sFrame;

    /** The frame the renderer shows: a surface-sized bitmap (the stand-in draws nothing on it). */
    static Bitmap frame() {
        Bitmap frame = sFrame;
        if (frame == null || frame.getWidth() != sWidth || frame.getHeight() != sHeight) {
            frame = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
            sFrame = frame;
        }
        return frame;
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

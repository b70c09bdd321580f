/*
 * Stand-in for the native VR runtime's platform calls (VRPlatform's natives): it keeps the platform
 * that initialised its overlays, so that the runtime can call it back, and the virtual displays it
 * mirrors its view into; the other natives answer with defaults. Its overlays (ids, serial numbers,
 * show state, placement, alpha, colour, frames received) answer from what it was given, and it
 * resumes them from its own thread once its render loop runs. While the render loop runs it takes a
 * screenshot of its frame on its own thread and hands it back; it keeps the last value of each
 * config push and of the viewport offset.
 */
package stubs;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.Surface;

import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.VRPlatform;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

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

    /** What the config pushes and the viewport handed to the runtime: the last value per native. */
    public static final Map<String, Object> pushed = new ConcurrentHashMap<>();

    /** The renderer, while it runs, takes the shot on its own thread and hands back its frame. */
    @Implementation
    protected boolean nativeTakeScreenshotAsync(final int requestCode, int screenType) {
        if (!ShadowRenderBase.isRunning()) {
            return false;
        }
        final Bitmap frame = ShadowRenderBase.frame();
        new Thread(new Runnable() {
            public void run() {
                mPlatform.onScreenshotResult(requestCode, frame);
            }
        }, "VRScreenshot").start();
        return true;
    }

    @Implementation
    protected static void setViewportOffset(float u, float v, boolean enableFlipX) {
        pushed.put("ViewportOffset", new float[] {u, v});
    }

    @Implementation
    protected static void nativeSetStencilMeshConfig(VRConfigServiceConnector.StencilMeshConfigAttribute attribute) {
        pushed.put("StencilMeshConfig", attribute);
    }

    @Implementation
    protected static void nativeSetBatteryShowHidePolicy(int value) {
        pushed.put("BatteryShowHidePolicy", value);
    }

    @Implementation
    protected static void nativeSetFoveationConfig(VRConfigServiceConnector.FoveationConfig attribute) {
        pushed.put("FoveationConfig", attribute);
    }

    @Implementation
    protected static void nativeSetControllerTranslation(float x, float y, float z) {
        pushed.put("ControllerTranslation", new float[] {x, y, z});
    }

    @Implementation
    protected static void nativeSetControllerArmModeAttributeClass(
            VRConfigServiceConnector.ControllerArmModelAttribute attribute) {
        pushed.put("ControllerArmModeAttributeClass", attribute);
    }

    @Implementation
    protected static void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attribute) {
        pushed.put("OverlayAttributeClass", attribute);
    }

    @Implementation
    protected static void nativeSetControllerPointAttributeClass(
            VRConfigServiceConnector.ControllerPointAttribute attribute) {
        pushed.put("ControllerPointAttributeClass", attribute);
    }

    @Implementation
    protected static void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute attribute) {
        pushed.put("ArmModel", attribute);
    }

    @Implementation
    protected static void nativeSetControllerBeamAttributeClass(
            VRConfigServiceConnector.ControllerBeamAttribute attribute) {
        pushed.put("ControllerBeamAttributeClass", attribute);
    }

    @Implementation
    protected static void nativeSetPerformanceAttribute(
            VRConfigServiceConnector.PerformanceConfigAttribute performanceAttribute) {
        pushed.put("PerformanceAttribute", performanceAttribute);
    }

    @Implementation
    protected static void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig watchDogConfig) {
        pushed.put("WatchDogConfig", watchDogConfig);
    }

    @Implementation
    protected static void nativeCustomizeChaperone(int overlayID, Bitmap bitmap, Bitmap groundbitmap,
            float roomwidth, float roomlength, float roomCornerPointX) {
        pushed.put("CustomizeChaperone", new Object[] {bitmap, groundbitmap, roomwidth, roomlength, roomCornerPointX});
    }

    // virtual displays (mirror screen, recording)
    /** A runtime that cannot mirror its view (switched off by a test) answers 0, no display. */
    public static volatile boolean canMirror = true;
    private static final Map<Integer, VirtualDisplay> sVirtualDisplays = new ConcurrentHashMap<>();
    private static final AtomicInteger sLastDisplayId = new AtomicInteger();

    /** A surface the runtime mirrors its view into, with the mirror type asked for. */
    public static class VirtualDisplay {
        public final Surface surface;
        public final int mirrorType;

        VirtualDisplay(Surface surface, int mirrorType) {
            this.surface = surface;
            this.mirrorType = mirrorType;
        }
    }

    @Implementation
    protected static int nativeVirtualDisplayAdd(Surface surface, int mirrorType) {
        if (!canMirror) {
            return 0;
        }
        int id = sLastDisplayId.incrementAndGet();
        sVirtualDisplays.put(id, new VirtualDisplay(surface, mirrorType));
        return id;
    }

    @Implementation
    protected static void nativeVirtualDisplayRemove(int displayId) {
        sVirtualDisplays.remove(displayId);
    }

    /** The virtual displays the runtime mirrors into now, by id. */
    public static Map<Integer, VirtualDisplay> virtualDisplays() {
        return sVirtualDisplays;
    }

    // overlays

    /** One overlay of the runtime's compositor, as the app's overlay calls left it. */
    public static class Overlay {
        public final int type;
        public volatile boolean shown;
        public volatile float alpha = 1f;
        /** -1 in each channel until a colour is set. */
        public volatile float[] color = {-1f, -1f, -1f};
        public volatile double[] pose;
        /** 0 none, 1 absolute, 2 fixed (relative to the tracked device). */
        public volatile int transformType;
        public volatile double[] transform;
        public volatile float size;
        public volatile float width;
        public volatile float height;
        public volatile boolean showShadow;
        public volatile boolean showGaze;
        /** Copies of the frames drawn into it: the app recycles its bitmaps once a call returns. */
        public final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        /** Frames that came through its overlay surfaces, as texture images. */
        public volatile int surfaceFrames;
        private final Set<Integer> mSerialNumbers = ConcurrentHashMap.newKeySet();
        private int mLastSerialNumber;

        Overlay(int type) {
            this.type = type;
        }
    }

    /** The overlays of this platform's context by id, and what it was given for all of them. */
    public final Map<Integer, Overlay> overlays = new ConcurrentHashMap<>();
    private final AtomicInteger mOverlayIds = new AtomicInteger();
    public final List<Bitmap> loadingFrames = new CopyOnWriteArrayList<>();
    public final List<Bitmap> gazeFrames = new CopyOnWriteArrayList<>();
    public volatile boolean overlayFocus;
    public volatile float shadowAlpha;
    public volatile int systemOverlayDuration;
    public volatile int recenters;

    /** The runtime resumes the overlays from its own thread once its render loop runs. */
    @Implementation
    protected int nativeOverlayOnResume(int contextId) {
        Thread runtime = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            while (!ShadowRenderBase.isRunning() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (ShadowRenderBase.isRunning() && sCurrent == mPlatform) {
                mPlatform.onVROverlayResume();
            }
        }, "overlay resume");
        runtime.setDaemon(true);
        runtime.start();
        return 0;
    }

    private static ShadowVRPlatform runtime() {
        return Shadow.extract(sCurrent);
    }

    private static Overlay overlay(int id) {
        return runtime().overlays.get(id);
    }

    private static int result(Overlay overlay) {
        return overlay != null ? 0 : -1;
    }

    @Implementation
    protected static int nativeCreateOverlay(int contextId, int type) {
        int id = runtime().mOverlayIds.incrementAndGet();
        runtime().overlays.put(id, new Overlay(type));
        return id;
    }

    @Implementation
    protected static int nativeRecreateOverlay(int contextId, int previousId, int type) {
        runtime().overlays.put(previousId, new Overlay(type));
        return previousId;
    }

    @Implementation
    protected static int nativeDestroyOverlay(int contextId, int id) {
        return result(runtime().overlays.remove(id));
    }

    @Implementation
    protected static int nativeShowOverlay(int contextId, int id) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.shown = true;
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeHideOverlay(int contextId, int id) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.shown = false;
        }
        return result(overlay);
    }

    @Implementation
    protected static boolean nativeIsOverlayShow(int contextId, int id) {
        Overlay overlay = overlay(id);
        return overlay != null && overlay.shown;
    }

    @Implementation
    protected static int nativeSetOverlay(int contextId, int id, Bitmap bitmap) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.frames.add(bitmap.copy(bitmap.getConfig(), false));
        }
        return result(overlay);
    }

    /** Called on the app's overlay surface thread as each frame posted to a surface comes in. */
    @Implementation
    protected static int nativeSetOverlayEGLImage(int contextId, int id, int texture, int width, int height) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.surfaceFrames++;
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeGetNextSerialNumber(int contextId, int id) {
        Overlay overlay = overlay(id);
        if (overlay == null) {
            return -1;
        }
        synchronized (overlay) {
            overlay.mSerialNumbers.add(++overlay.mLastSerialNumber);
            return overlay.mLastSerialNumber;
        }
    }

    @Implementation
    protected static int nativeWaitSetOverlay(int contextId, int id, Bitmap bitmap, int serialNumber) {
        Overlay overlay = overlay(id);
        if (overlay == null || !overlay.mSerialNumbers.remove(serialNumber)) {
            return -1;
        }
        overlay.frames.add(bitmap.copy(bitmap.getConfig(), false));
        return 0;
    }

    @Implementation
    protected static void nativeRemoveOverlaySerialNumber(int contextId, int id, int serialNumber) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.mSerialNumbers.remove(serialNumber);
        }
    }

    @Implementation
    protected static int nativeSetOverlayColor(int contextId, int id, float red, float green, float blue) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.color = new float[] {red, green, blue};
        }
        return result(overlay);
    }

    @Implementation
    protected static float[] nativeGetOverlayColor(int contextId, int id) {
        Overlay overlay = overlay(id);
        return overlay != null ? overlay.color.clone() : null;
    }

    @Implementation
    protected static int nativeSetOverlayAlpha(int contextId, int id, float alpha) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.alpha = alpha;
        }
        return result(overlay);
    }

    @Implementation
    protected static float nativeGetOverlayAlpha(int contextId, int id) {
        Overlay overlay = overlay(id);
        return overlay != null ? overlay.alpha : -1f;
    }

    @Implementation
    protected static int nativeSetOverlayPose(int contextId, int id, double[] pose) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.pose = pose.clone();
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeSetOverlayTransformAbsolute(int contextId, int id, double[] matrix) {
        return setTransform(id, 1, matrix);
    }

    @Implementation
    protected static int nativeSetOverlayTransformTrackedDeviceRelative(int contextId, int id, double[] position) {
        return setTransform(id, 2, position);
    }

    private static int setTransform(int id, int type, double[] transform) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.transformType = type;
            overlay.transform = transform.clone();
        }
        return result(overlay);
    }

    @Implementation
    protected static float[] nativeGetOverlayTransformTrackedDeviceRelative(int contextId, int id) {
        Overlay overlay = overlay(id);
        if (overlay == null || overlay.transformType != 2) {
            return null;
        }
        double[] position = overlay.transform;
        return new float[] {(float) position[0], (float) position[1], (float) position[2]};
    }

    @Implementation
    protected static int nativeGetOverlayTransformType(int contextId, int id) {
        Overlay overlay = overlay(id);
        return overlay != null ? overlay.transformType : 0;
    }

    @Implementation
    protected static int nativeSetOverlaySize(int contextId, int id, float size) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.size = size;
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeSetOverlayWidth(int contextId, int id, float width) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.width = width;
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeSetOverlayHeight(int contextId, int id, float height) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.height = height;
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeSetShowShadow(int contextId, int id, boolean show) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.showShadow = show;
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeSetShowGaze(int contextId, int id, boolean show) {
        Overlay overlay = overlay(id);
        if (overlay != null) {
            overlay.showGaze = show;
        }
        return result(overlay);
    }

    @Implementation
    protected static int nativeSetOverlayFocus(int contextId, boolean focus) {
        runtime().overlayFocus = focus;
        return 0;
    }

    @Implementation
    protected static int nativeSetShadowAlpha(int contextId, float alpha) {
        runtime().shadowAlpha = alpha;
        return 0;
    }

    @Implementation
    protected static int nativeSetSystemOverlayDuration(int duration) {
        runtime().systemOverlayDuration = duration;
        return 0;
    }

    @Implementation
    protected static int nativeResetZeroPose() {
        runtime().recenters++;
        return 0;
    }

    @Implementation
    protected static int nativeLoadingBitmap(int contextId, Bitmap bitmap) {
        runtime().loadingFrames.add(bitmap);
        return 0;
    }

    @Implementation
    protected static int nativeGazeBitmap(int contextId, Bitmap bitmap) {
        runtime().gazeFrames.add(bitmap);
        return 0;
    }


    public static VRPlatform current() {
        return sCurrent;
    }

    public static void reset() {
        sCurrent = null;
        canMirror = true;
        sVirtualDisplays.clear();
    }
}

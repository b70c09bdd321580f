/*
 * Drives VROverlayServiceManagerDecorator through an RRClient launched in the Headset harness,
 * with OverlayManagerStandIn playing the overlay manager and ShadowVRPlatform recording what
 * reaches the runtime. The tests cover several areas. The app registers its callback again after
 * the manager restarts, and overlay calls made through that callback land in the runtime's overlay
 * records. Draws after destroy are refused. The loading and gaze animations play, and runtime
 * input is mapped and forwarded. The two animation lists are static, so they are cleared around
 * each test and counts such as 3 and 101 depend on that.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.Surface;

import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.ralrinix.rrclient.RRClient;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import stubs.DefaultNatives;
import stubs.Headset;
import stubs.OverlayManagerStandIn;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class VROverlayServiceManagerDecoratorTest {
    /**
     * Set by launchReady before launch, so it stays null only in a test that never launches; close
     * relies on that null check.
     */
    private Headset<RRClient> headset;
    private OverlayManagerStandIn manager;

    /**
     * mGazeAnimation and mLoadingAnimation are static and outlive a test in the same JVM, so
     * without this the size checks would also count frames built by earlier tests.
     */
    @Before
    public void clearStaticFrames() {
        VROverlayServiceManagerDecorator.mGazeAnimation.clear();
        VRBaseServiceConnector.mLoadingAnimation.clear();
    }

    /**
     * Several tests close the headset themselves, so it is closed here only when its activity is
     * not already destroyed; closing twice is avoided.
     */
    @After
    public void close() throws Exception {
        VRBaseServiceConnector.mLoadingAnimation.clear();
        if (headset != null && !headset.activity().isDestroyed()) {
            headset.close();
        }
    }

    private void launchReady() throws Exception {
        launchReady(null);
    }

    /** Launches the app (the runtime's config holding this loading animation) until it can render overlays. */
    private void launchReady(String loadingConfig) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        headset = new Headset<>(RRClient.class, intent);
        if (loadingConfig != null) {
            headset.service.api1.configData.put("Loading", loadingConfig);
        }
        headset.launch();
        manager = headset.overlayManager;
        // The lambda reads the manager field, which is assigned one line above, so it must not be
        // moved below this wait.
        assertTrue(headset.runUntil(() -> manager.clientReady && decorator().isRenderReady(), 10000));
    }

    /**
     * Returns null when no VRPlatform is current, for example after close. Otherwise it casts the
     * platform's mConnector, which for RRClient is expected to be the decorator.
     */
    private VROverlayServiceManagerDecorator decorator() {
        VRPlatform platform = ShadowVRPlatform.current();
        return platform == null ? null : (VROverlayServiceManagerDecorator) platform.mConnector;
    }

    /**
     * The runtime's shadow holds the overlay map, frame lists and focus flag that the assertions
     * read back.
     */
    private ShadowVRPlatform runtime() {
        return Shadow.extract(ShadowVRPlatform.current());
    }

    @Test
    public void registersOnOverlayResumeAgainAfterReconnectAndTellsPauseAndDestroy() throws Exception {
        launchReady();
        assertEquals("3.0.4", manager.callbackVersion);
        IVROverlayActivityCallback callback = manager.activityCallback;
        assertNotNull(callback);
        assertEquals(VRActivityStatus.ON_RESUME, manager.status);

        // The overlay manager restarts: the app is disconnected and bound to the new one.
        OverlayManagerStandIn restarted = new OverlayManagerStandIn();
        ServiceConnection connection = decorator().mConnection;
        connection.onServiceDisconnected(OverlayManagerStandIn.COMPONENT);
        connection.onServiceConnected(OverlayManagerStandIn.COMPONENT, restarted);
        // A pause and resume follow the reconnect. The test then expects the restarted manager to
        // report clientReady and to hold the very same callback object, as assertSame checks.
        headset.pause();
        headset.resume();
        assertTrue(headset.runUntil(() -> restarted.clientReady, 10000));
        assertSame(callback, restarted.activityCallback);

        headset.pause();
        // The pause status reaches the new manager asynchronously and is polled, while
        // ON_DESTROYED is expected as soon as close returns.
        assertTrue(headset.runUntil(() -> restarted.status == VRActivityStatus.ON_PAUSE, 5000));
        headset.close();
        assertEquals(VRActivityStatus.ON_DESTROYED, restarted.status);
    }

    @Test
    public void overlaysDrawnAndPlacedReachNativeAndReadBack() throws Exception {
        launchReady();
        IVROverlayActivityCallback app = manager.activityCallback;
        // The type passed to genOverlay, 2 here, is stored on the runtime's overlay record under
        // the returned id.
        int id = app.genOverlay(2);
        ShadowVRPlatform.Overlay overlay = runtime().overlays.get(id);
        assertEquals(2, overlay.type);

        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // A draw consumes its bitmap: after the call it is recycled, so a caller must not draw it
        // again or reuse it.
        assertEquals(VROverlayError.None, app.drawBitmapToVRActivity(id, frame));
        assertTrue(frame.isRecycled());
        Bitmap next = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        // The asynchronous draw takes the serial number that getNextSerialNumber returns for this
        // overlay, and it recycles its bitmap as well.
        assertEquals(VROverlayError.None, app.asyncDrawBitmapToVRActivity(id, next, app.getNextSerialNumber(id)));
        assertTrue(next.isRecycled());
        // The second frame is 5 pixels wide instead of 4, which shows the asynchronous frame is
        // stored after the synchronous one.
        assertEquals(2, overlay.frames.size());
        assertEquals(5, overlay.frames.get(1).getWidth());

        assertFalse(app.isOverlayShow(id));
        assertEquals(VROverlayError.None, app.showOverlay(id));
        assertTrue(app.isOverlayShow(id));
        app.hideOverlay(id);
        assertFalse(app.isOverlayShow(id));
        app.setBlendOverlayAlpha(id, 0.5f);
        assertEquals(0.5f, app.getBlendOverlayAlpha(id), 0f);
        app.setBlendOverlayColor(id, 0.1f, 0.2f, 0.3f);
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f}, app.getBlendOverlayColor(id), 0f);
        // Size, width and height are kept as three separate values: setting width and height
        // leaves the earlier size of 0.8 in place.
        app.setOverlaySize(id, 0.8f);
        app.setOverlayWidth(id, 0.6f);
        app.setOverlayHeight(id, 0.4f);
        assertArrayEquals(new float[] {0.8f, 0.6f, 0.4f}, new float[] {overlay.size, overlay.width, overlay.height}, 0f);
        double[] pose = {0, 1, -2, 0, 0, 0, 1};
        app.setOverlayPose(id, pose);
        assertArrayEquals(pose, overlay.pose, 0);
        // An absolute position sets the transform type to 1 and a fixed position sets it to 2.
        // Each setter replaces the other's type, and the fixed position reads back as floats.
        app.setOverlayAbsolutePosition(id, new double[16]);
        assertEquals(1, app.getOverlayTransformType(id));
        app.setOverlayFixedPosition(id, new double[] {0, 0.5, -1});
        assertEquals(2, app.getOverlayTransformType(id));
        assertArrayEquals(new float[] {0, 0.5f, -1}, app.getOverlayFixedPosition(id), 0f);
        app.setOverlayFocus(true);
        assertTrue(runtime().overlayFocus);

        // Two surfaces are expected, and a second call returns the same array. After pause the
        // decorator stops being render ready and null is returned.
        Surface[] surfaces = app.getOverlaySurface(id);
        assertEquals(2, surfaces.length);
        assertSame(surfaces, app.getOverlaySurface(id));
        headset.pause();
        assertTrue(headset.runUntil(() -> !decorator().isRenderReady(), 1000));
        assertNull(app.getOverlaySurface(id));

        // Deleting the overlay removes its entry from the runtime's map, so a later lookup by id
        // gives null.
        assertEquals(VROverlayError.None, app.delOverlay(id));
        assertNull(runtime().overlays.get(id));
    }

    @Test
    public void drawsAfterDestroyAreRefusedAndStillRecycled() throws Exception {
        launchReady();
        IVROverlayActivityCallback app = manager.activityCallback;
        int id = app.genOverlay(2);
        ShadowVRPlatform.Overlay overlay = runtime().overlays.get(id);
        // The headset is closed after the overlay is created, so the calls below see a destroyed
        // activity but a valid overlay id.
        headset.close();

        assertTrue(app.isActivityDestroyed());
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // A refused draw still recycles the bitmap it was given, so the caller owns nothing after
        // the call whether it succeeded or not.
        assertEquals(VROverlayError.OverlayUnavailable, app.drawBitmapToVRActivity(id, frame));
        assertTrue(frame.isRecycled());
        Bitmap next = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        int serialNumber = app.getNextSerialNumber(id);
        assertEquals(VROverlayError.OverlayUnavailable, app.asyncDrawBitmapToVRActivity(id, next, serialNumber));
        assertTrue(next.isRecycled());
        assertTrue(overlay.frames.isEmpty());
        // The serial number was handed back, so the runtime takes no frame under it any more.
        assertEquals(-1, VRPlatform.nativeWaitSetOverlay(0, id, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), serialNumber));
    }

    @Test
    public void lostTrackingPlaysTheLoadingFramesAndGazeFollowsThePercentage() throws Exception {
        // Three blank PNG frames of 2, 3 and 4 pixels a side are stored as Base64 strings in a
        // JSON array under "Loading". That JSON string then becomes the runtime's "Loading" config
        // value.
        JSONArray frames = new JSONArray();
        for (int size = 2; size <= 4; size++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            frames.put(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        }
        launchReady(new JSONObject().put("Loading", frames).toString());
        List<Bitmap> loading = VRBaseServiceConnector.mLoadingAnimation;
        // The frames are decoded in config order: the third one is 4 pixels wide.
        assertEquals(3, loading.size());
        assertEquals(4, loading.get(2).getWidth());
        List<Bitmap> received = runtime().loadingFrames;
        // The most recent frame handed to the runtime is expected to be the first loading frame,
        // before tracking is ever lost.
        assertSame(loading.get(0), received.get(received.size() - 1));

        VRPlatform platform = ShadowVRPlatform.current();
        int before = received.size();
        // Tracking is lost for 300 ms while the main looper runs for 500 ms. More than 3 frames
        // means the three-frame animation went round at least once.
        Thread runtimeThread = lostTracking(platform, 300);
        headset.run(500);
        runtimeThread.join();
        int played = received.size() - before;
        assertTrue(played > 3);
        // Playback starts at frame 0 and follows the config order.
        assertEquals(loading, received.subList(before, before + 3));
        // Running 200 ms more after tracking is regained must add no frames, so playback stops
        // once tracking returns.
        headset.run(200);
        assertEquals(before + played, received.size());

        List<Bitmap> gaze = VROverlayServiceManagerDecorator.mGazeAnimation;
        // 101 gaze frames cover 0 to 100 percent, one for each value, so percentage p uses frame
        // p.
        assertEquals(101, gaze.size());
        // Drawn with pixels: an empty ring is not a full one.
        assertFalse(gaze.get(0).sameAs(gaze.get(100)));
        assertSame(gaze.get(0), runtime().gazeFrames.get(0));
        // Setting 50 percent is expected to send frame 50 to the runtime as its newest gaze frame.
        manager.activityCallback.setGazePercentage(50);
        assertSame(gaze.get(50), runtime().gazeFrames.get(runtime().gazeFrames.size() - 1));

        // Lost while paused: the slider is asked to stop, so it stops instead of spinning on the
        // main thread until tracking comes back.
        headset.pause();
        assertTrue(headset.runUntil(() -> !decorator().isRenderReady(), 1000));
        // Tracking is lost for 3000 ms, but running the looper for 300 ms must come back within
        // 2000 ms of wall time. This shows the main thread is not held until tracking returns.
        long start = System.currentTimeMillis();
        Thread whilePaused = lostTracking(platform, 3000);
        headset.run(300);
        assertTrue(System.currentTimeMillis() - start < 2000);
        whilePaused.join();
    }

    /** The runtime reports tracking lost and, this long later, regained, from its own thread. */
    private Thread lostTracking(VRPlatform platform, long millis) {
        // The runtime's callbacks arrive on a thread of their own, so they are sent from a new
        // thread here rather than from the test thread.
        Thread runtimeThread = new Thread(() -> {
            platform.onHMDLostTracking(true);
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // The finally block reports tracking as regained even if the sleep is interrupted,
                // so the runtime is never left in the lost state.
                platform.onHMDLostTracking(false);
            }
        });
        runtimeThread.start();
        return runtimeThread;
    }

    @Test
    public void runtimeInputReachesTheManagerAsMappedAndUnmappableEventsAreDropped() throws Exception {
        // Both static values are set before launch, so the platform already reports mode 3 and
        // trigger type 2 when the app first asks.
        DefaultNatives.ShadowVRJniBridge.interactionMode = 3;
        DefaultNatives.ShadowVRJniBridge.gazeTriggerType = 2;
        launchReady();
        IVROverlayActivityCallback app = manager.activityCallback;
        assertEquals(3, app.getInteractionMode());
        assertEquals(2, app.getGazeTriggerType());
        assertEquals(3000004, app.getClientVersion());
        assertEquals(3000004, manager.getClientVersion());
        assertFalse(app.isActivityDestroyed());

        VRPlatform platform = ShadowVRPlatform.current();
        // Messages sent to the manager while launching are dropped, so the list compared below
        // holds only the events sent by this test.
        manager.told.clear();
        // The expected list shows how the events map. A button event with 17 maps to the Trigger
        // and one with 99 is dropped. An event 3000 with 9 produces both a device event and a raw
        // onReceiveEvent, while 3000 with 99 produces only the raw one. A default trigger id of 16
        // maps to Touchpad and 99 is dropped.
        platform.onButtonEvent(201, 17);
        platform.onButtonEvent(201, 99);
        platform.onButtonEvent(3000, 9, 1);
        platform.onButtonEvent(3000, 99, 1);
        platform.onRayEvent(1, 0.5f, 0.25f, 0);
        platform.onInteractionModeChange(2);
        platform.onGazeTriggerChange(1);
        platform.onOverlayShow(5);
        platform.onOverlayDismiss(5);
        platform.onDefaultTriggerIdChanged(16);
        platform.onDefaultTriggerIdChanged(99);
        assertEquals(Arrays.asList("onButtonEvent ButtonUnpressed Trigger",
                "onButtonDeviceEvent ButtonPressed Digital_Trigger 1", "onReceiveEvent 3000 9 1",
                "onReceiveEvent 3000 99 1", "onRayEvent 1 0.5 0.25 0", "onInteractionModeChange 2",
                "onGazeTriggerTypeChange 1", "onOverlayShow 5", "onOverlayDismiss 5",
                "onDefaultTriggerIdChanged Touchpad"), manager.told);
        // The mode and trigger changes also update the values the app reads back, not only the
        // events forwarded to the manager.
        assertEquals(2, app.getInteractionMode());
        assertEquals(1, app.getGazeTriggerType());
    }
}

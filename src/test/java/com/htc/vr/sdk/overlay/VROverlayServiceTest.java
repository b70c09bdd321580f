/*
 * Tests VROverlayService through ExampleOverlayService, with RRClient running in the Headset
 * harness as the VR app and OverlayManagerStandIn as its overlay manager. The runtime's side is
 * faked by calling VRPlatform's ray and button callbacks and by reading ShadowVRPlatform's overlay
 * records. rayAt turns a tagged view's centre into the runtime's ray coordinates. Button events
 * then become touches, clicks or hovers on the overlay's views. Other tests cover following the VR
 * app's lifecycle, customize-overlay placement and blending, gaze clicks, the keyboard overlay,
 * pinned overlay types and uiThread task failure.
 */
package com.htc.vr.sdk.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.htc.vr.sdk.VRPlatform;
import com.ralrinix.overlayexample.ExampleOverlayService;
import com.ralrinix.rrclient.RRClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import stubs.Headset;
import stubs.OverlayManagerStandIn;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class VROverlayServiceTest {
    /**
     * The event ids passed to onButtonEvent for a press and a release of a device button, and the
     * button id used for the trigger in every input test here.
     */
    private static final int PRESSED = 3000;
    private static final int UNPRESSED = 3001;
    private static final int TRIGGER = 17;

    private Headset<RRClient> headset;
    private OverlayManagerStandIn manager;
    private ServiceController<ExampleOverlayService> overlayApp;
    private ExampleOverlayService example;
    private VROverlayService service;
    private VRPlatform platform;

    /**
     * The overlay app is destroyed before the VR app, and the headset is closed only if the test
     * has not closed it already.
     */
    @After
    public void close() throws Exception {
        if (overlayApp != null) {
            overlayApp.destroy();
        }
        if (headset != null && !headset.activity().isDestroyed()) {
            headset.close();
        }
    }

    /** Launches RRClient until it renders, then the example overlay app until its overlay is up. */
    private void start(int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        headset = new Headset<>(RRClient.class, intent).launch();
        manager = headset.overlayManager;
        assertTrue(headset.runUntil(() -> manager.clientReady, 10000));
        platform = ShadowVRPlatform.current();
        // The overlay app is started only after the VR app's manager is ready, so the service can
        // attach to a running client.
        overlayApp = Robolectric.buildService(ExampleOverlayService.class).create();
        example = overlayApp.get();
        // The same object is kept under two types: example gives the app's own state, such as
        // typed, and service gives VROverlayService's members.
        service = example;
        assertTrue(headset.runUntil(() -> shown(type) != null, 10000));
    }

    private ShadowVRPlatform runtime() {
        return Shadow.extract(platform);
    }

    /** The overlay of the app's current overlay in the VR runtime, if it has this type and is shown. */
    private ShadowVRPlatform.Overlay shown(int type) {
        VROverlay overlay = service.getVROverlay();
        ShadowVRPlatform.Overlay native_ = overlay == null ? null : runtime().overlays.get(overlay.getOverlayId());
        return native_ != null && overlay.getParams().getVROverlayType().getType() == type && native_.shown ? native_ : null;
    }

    /**
     * An overlay can get frames either as bitmaps or through its surface, so both counts are added
     * together.
     */
    private int frames(ShadowVRPlatform.Overlay overlay) {
        return overlay.frames.size() + overlay.surfaceFrames;
    }

    /** Points the ray of a device at the centre of a view on the overlay, as the runtime does (y up, 0..1). */
    private void rayAt(String tag, int deviceIndex) {
        View panel = service.getVROverlay().getOverlayView();
        View view = panel.findViewWithTag(tag);
        float x = (view.getLeft() + view.getWidth() / 2f) / panel.getMeasuredWidth();
        float y = 1 - (view.getTop() + view.getHeight() / 2f) / panel.getMeasuredHeight();
        platform.onRayEvent(-1, x, y, deviceIndex);
    }

    /**
     * Each action is stored as the masked action plus 10 times the pointer count, so
     * ACTION_POINTER_DOWN with two pointers is 25. Returning false lets the view handle the touch
     * as usual, so the click still happens.
     */
    private List<Integer> touches(String tag) {
        List<Integer> actions = new ArrayList<>();
        service.getVROverlay().getOverlayView().findViewWithTag(tag).setOnTouchListener((v, event) -> {
            actions.add(event.getActionMasked() + 10 * event.getPointerCount());
            return false;
        });
        return actions;
    }

    /** The system dialog is shown, and a trigger click on its "Keyboard" button brings up the keyboard. */
    private void openKeyboard() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        rayAt("Keyboard", 0);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        platform.onButtonEvent(UNPRESSED, TRIGGER, 0);
        assertTrue(headset.runUntil(() -> shown(VROverlayType.TYPE_KEYBOARDOVERLAY) != null, 5000));
    }

    /** Keeps the hover events the view gets. */
    private List<MotionEvent> hovers(View view) {
        List<MotionEvent> events = new ArrayList<>();
        view.setOnHoverListener((v, event) -> {
            events.add(MotionEvent.obtain(event));
            return false;
        });
        return events;
    }

    /**
     * Checks that the latest hover is a move that lands within 0.01 px of the view's centre in the
     * view's own coordinates. This shows the ray position was converted back into that view's
     * pixels.
     */
    private void assertHoverMoveAtCentre(View view, List<MotionEvent> hovers) {
        MotionEvent move = hovers.get(hovers.size() - 1);
        assertEquals(MotionEvent.ACTION_HOVER_MOVE, move.getActionMasked());
        assertEquals(view.getWidth() / 2f, move.getX(), 0.01f);
        assertEquals(view.getHeight() / 2f, move.getY(), 0.01f);
    }

    @Test
    public void followsTheVrAppAndItsOverlayFramesReachTheRuntime() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        // The service's event callback is registered with the manager under the service's class
        // name.
        assertSame(service.mOverlayEventCallback, manager.eventCallbacks.get(ExampleOverlayService.class.getName()));
        assertEquals(VRActivityStatus.ON_RESUME, service.vrActivityStatus);
        ShadowVRPlatform.Overlay dialog = shown(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        assertTrue(headset.runUntil(() -> frames(dialog) > 0, 5000));

        headset.pause();
        assertTrue(headset.runUntil(() -> service.vrActivityStatus == VRActivityStatus.ON_PAUSE, 1000));
        // While the VR app is paused the overlay has id -1. After resume a new runtime overlay is
        // created, so again differs from dialog.
        assertEquals(-1, service.getVROverlay().getOverlayId());
        headset.resume();
        assertTrue(headset.runUntil(() -> shown(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY) != null, 10000));
        ShadowVRPlatform.Overlay again = shown(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        assertNotEquals(dialog, again);
        assertTrue(headset.runUntil(() -> frames(again) > 0, 5000));

        headset.close();
        assertTrue(headset.runUntil(() -> service.vrActivityStatus == VRActivityStatus.ON_DESTROYED, 5000));
    }

    @Test
    public void customizeOverlayPlacesAndBlendsInTheVrApp() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        // Asking for the customize type returns a VRCustomizeOverlay that already has a runtime
        // record under its id.
        VRCustomizeOverlay custom = (VRCustomizeOverlay) service.getVROverlay(
                new VROverlayParams(new VROverlayType(VROverlayType.TYPE_CUSTOMIZEOVERLAY)));
        ShadowVRPlatform.Overlay overlay = runtime().overlays.get(custom.getOverlayId());
        assertEquals(VROverlayError.None, custom.showOverlay(new View(service)));
        assertTrue(overlay.shown);

        assertEquals(VROverlayError.None, custom.setBlendOverlayColor(0.25f, 0.5f, 0.75f));
        VROverlayBlendColor color = custom.getBlendOverlayColor();
        assertArrayEquals(new float[] {0.25f, 0.5f, 0.75f}, new float[] {color.getRed(), color.getGreen(), color.getBlue()}, 0f);
        // An alpha of 1.5 is refused with RequestFailed, and a 3-value pose with InvalidParameter.
        // A 7-value pose is stored in the runtime as it was given.
        assertEquals(VROverlayError.RequestFailed, custom.setBlendOverlayAlpha(1.5f));
        assertEquals(VROverlayError.None, custom.setBlendOverlayAlpha(0.5f));
        assertEquals(0.5f, custom.getBlendOverlayAlpha(), 0f);
        assertEquals(VROverlayError.InvalidParameter, custom.setOverlayPose(new double[3]));
        double[] pose = {0, 1, -2, 0, 0, 0, 1};
        assertEquals(VROverlayError.None, custom.setOverlayPose(pose));
        assertArrayEquals(pose, overlay.pose, 0);

        custom.setOverlayAbsolutePosition(new double[16]);
        assertEquals(VROverlayTransformType.Absolute, custom.getOverlayTransformType());
        // The fixed position cannot be read while the transform is absolute; the error is reported
        // inside the returned VROverlayPosition.
        assertEquals(VROverlayError.RequestFailed, custom.getOverlayFixedPosition().getError());
        custom.setOverlayFixedPosition(new double[] {0.5, 0, -2});
        assertEquals(VROverlayTransformType.Fixed, custom.getOverlayTransformType());
        VROverlayPosition fixed = custom.getOverlayFixedPosition();
        assertEquals(VROverlayError.None, fixed.getError());
        // A later read of another place leaves the position read before as it was.
        custom.setOverlayFixedPosition(new double[] {1, 2, 3});
        custom.getOverlayFixedPosition();
        assertArrayEquals(new float[] {0.5f, 0, -2}, new float[] {fixed.X, fixed.Y, fixed.Z}, 0f);

        assertEquals(VROverlayError.None, custom.hideOverlay());
        assertFalse(overlay.shown);
    }

    @Test
    public void deviceTriggerOnACustomOverlayButtonClicksIt() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        VRCustomizeOverlay custom = (VRCustomizeOverlay) service.getVROverlay(
                new VROverlayParams(new VROverlayType(VROverlayType.TYPE_CUSTOMIZEOVERLAY)));
        // A 200x100 button tagged "Go" on a custom panel receives a trigger click aimed at its
        // centre. One click is expected after the looper runs 100 ms.
        FrameLayout panel = new FrameLayout(service);
        Button button = new Button(service);
        button.setTag("Go");
        List<View> clicks = new ArrayList<>();
        button.setOnClickListener(clicks::add);
        panel.addView(button, new FrameLayout.LayoutParams(200, 100));
        assertEquals(VROverlayError.None, custom.showOverlay(panel));
        rayAt("Go", 0);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        platform.onButtonEvent(UNPRESSED, TRIGGER, 0);
        headset.run(100);
        assertEquals(List.of(button), clicks);
    }

    @Test
    public void aRayStayingOnAViewHoversItAtPixelsInsideIt() throws Exception {
        // Two ray events on the same view are sent, and the check is made only on the last
        // recorded hover. This is done both for a keyboard key and for a view on a customize
        // overlay.
        openKeyboard();
        View key = service.getVROverlay().getOverlayView().findViewWithTag("b");
        List<MotionEvent> keyHovers = hovers(key);
        rayAt("b", 0);
        rayAt("b", 0);
        assertHoverMoveAtCentre(key, keyHovers);

        VRCustomizeOverlay custom = (VRCustomizeOverlay) service.getVROverlay(
                new VROverlayParams(new VROverlayType(VROverlayType.TYPE_CUSTOMIZEOVERLAY)));
        FrameLayout panel = new FrameLayout(service);
        Button button = new Button(service);
        button.setTag("Go");
        panel.addView(button, new FrameLayout.LayoutParams(200, 100));
        assertEquals(VROverlayError.None, custom.showOverlay(panel));
        List<MotionEvent> buttonHovers = hovers(button);
        rayAt("Go", 0);
        rayAt("Go", 0);
        assertHoverMoveAtCentre(button, buttonHovers);
    }

    @Test
    public void aTaskRunSyncOnTheUiThreadThatThrowsStillReleasesItsCaller() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        // The task throws on the UI thread. The exception is expected to surface in the test's
        // runUntil, which runs that thread's looper, and the calling thread must still end within
        // 2000 ms. A daemon thread is used so that one left waiting cannot keep the JVM alive.
        Thread caller = new Thread(() -> service.runOnUiThreadSync(() -> {
            throw new IllegalStateException("task failed");
        }));
        caller.setDaemon(true);
        caller.start();
        assertThrows(IllegalStateException.class, () -> headset.runUntil(() -> !caller.isAlive(), 2000));
        caller.join(2000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void systemDialogTurnsDeviceButtonsIntoTouchesOnTheViewUnderTheRay() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        // The expected list reads as follows. The first press gives DOWN, and the second press
        // within 100 ms is dropped. After the 150 ms sleep the next press cancels and restarts the
        // touch. Device 1 then adds and removes a second pointer, and device 0's release ends the
        // touch, completing the click that opens the keyboard.
        List<Integer> touches = touches("Keyboard");
        rayAt("Keyboard", 0);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        Thread.sleep(150);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        // A second device presses on the same view while the first holds: one two-pointer touch.
        rayAt("Keyboard", 1);
        platform.onButtonEvent(PRESSED, TRIGGER, 1);
        platform.onButtonEvent(UNPRESSED, TRIGGER, 1);
        platform.onButtonEvent(UNPRESSED, TRIGGER, 0);
        // The repeated press within 100 ms is dropped; the one after it restarts the touch.
        assertEquals(List.of(MotionEvent.ACTION_DOWN + 10, MotionEvent.ACTION_CANCEL + 10, MotionEvent.ACTION_DOWN + 10,
                MotionEvent.ACTION_POINTER_DOWN + 20, MotionEvent.ACTION_POINTER_UP + 20, MotionEvent.ACTION_UP + 10), touches);
        assertTrue(headset.runUntil(() -> shown(VROverlayType.TYPE_KEYBOARDOVERLAY) != null, 5000));
    }

    @Test
    public void aThirdDeviceOnlyPointingKeepsOutOfTheTwoPointerTouch() throws Exception {
        // A third device points elsewhere and never presses, so it must not become a pointer.
        // Devices 0 and 1 press on the same view.
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        List<MotionEvent> touches = new ArrayList<>();
        service.getVROverlay().getOverlayView().findViewWithTag("Keyboard").setOnTouchListener((v, event) -> {
            touches.add(MotionEvent.obtain(event));
            return false;
        });
        rayAt("Keyboard", 0);
        rayAt("Keyboard", 1);
        platform.onRayEvent(-1, 0.01f, 0.01f, 2);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        platform.onButtonEvent(PRESSED, TRIGGER, 1);
        MotionEvent down = touches.get(0);
        MotionEvent second = touches.get(1);
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, second.getActionMasked());
        // The first pointer is looked up by its id in the two-pointer event and must keep the
        // coordinates it had in the first DOWN.
        assertEquals(down.getX(), second.getX(second.findPointerIndex(down.getPointerId(0))), 0f);
        assertEquals(down.getY(), second.getY(second.findPointerIndex(down.getPointerId(0))), 0f);
    }

    @Test
    public void systemDialogPressOutsideGoesToTheOutOfBoundListener() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        ShadowVRPlatform.Overlay dialog = shown(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        // A ray at (-1, -1) lies outside the panel. A press there reaches the out-of-bound
        // listener, which is expected to hide the dialog.
        platform.onRayEvent(-1, -1f, -1f, 0);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        assertFalse(dialog.shown);
    }

    @Test
    public void gazeOnTheDialogClicksAfterTwoSecondsUnlessTheTriggerIsTheButton() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        // With gaze trigger type 2, gazing at "Keyboard" for 2500 ms must not click, so the dialog
        // is still shown. After switching to type 1 the same gaze opens the keyboard.
        platform.onGazeTriggerChange(2);
        rayAt("Keyboard", -1);
        headset.run(2500);
        assertTrue(shown(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY) != null);

        platform.onGazeTriggerChange(1);
        rayAt("Keyboard", -1);
        assertTrue(headset.runUntil(() -> shown(VROverlayType.TYPE_KEYBOARDOVERLAY) != null, 5000));
    }

    @Test
    public void keyboardKeysClickByRayAndButtonOrGazeAndTypeThroughTheListeners() throws Exception {
        openKeyboard();
        // A trigger click on "a" types at once. A gaze on "c" types after a delay, so the text is
        // polled.
        rayAt("a", 0);
        platform.onButtonEvent(PRESSED, TRIGGER, 0);
        platform.onButtonEvent(UNPRESSED, TRIGGER, 0);
        assertEquals("a", example.typed.toString());

        rayAt("c", -1);
        assertTrue(headset.runUntil(() -> example.typed.toString().equals("ac"), 5000));
        rayAt("OK", 0);
        platform.onButtonEvent(UNPRESSED, TRIGGER, 0);
        assertTrue(headset.runUntil(() -> shown(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY) != null, 5000));
    }

    @Test
    public void stressTestAndCompatibilityOverlaysArePinnedAndShownAtOnce() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        // Both types are expected to be created in the runtime as customize overlays, shown at
        // once and pinned with transform type 2 at (0, 0, -1).
        for (int type : new int[] {VROverlayType.TYPE_STRESSTESTOVERLAY, VROverlayType.TYPE_BINARYCOMPATIBILITY}) {
            VROverlay overlay = service.getVROverlay(new VROverlayParams(new VROverlayType(type)));
            ShadowVRPlatform.Overlay pinned = runtime().overlays.get(overlay.getOverlayId());
            assertEquals(VROverlayType.TYPE_CUSTOMIZEOVERLAY, pinned.type);
            assertTrue(pinned.shown);
            assertEquals(2, pinned.transformType);
            assertArrayEquals(new double[] {0, 0, -1}, pinned.transform, 0);
        }
        // The current overlay is the compatibility one created last in the loop. Its
        // serverToClientTest is expected to return OverlayUnavailable.
        assertEquals(VROverlayError.OverlayUnavailable, ((VRBinaryCompatibilityOverlay) service.getVROverlay()).serverToClientTest());
    }

    @Test
    public void stopsDrawingWhenTheVrAppGoes() throws Exception {
        start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        ShadowVRPlatform.Overlay dialog = shown(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY);
        int drawn = frames(dialog);
        // requestLayout on the overlay's view root is expected to make it draw at least one more
        // frame while the VR app is up.
        service.mOverlayViewRoot.requestLayout();
        assertTrue(headset.runUntil(() -> frames(dialog) > drawn, 5000));

        headset.close();
        assertTrue(headset.runUntil(() -> service.vrActivityStatus == VRActivityStatus.ON_DESTROYED, 5000));
        // After the VR app is destroyed, the same request must add no frames within 300 ms.
        int before = frames(dialog);
        service.mOverlayViewRoot.requestLayout();
        headset.run(300);
        assertEquals(before, frames(dialog));
    }
}

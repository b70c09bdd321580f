package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.ralrinix.rrclient.RRClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.Headset;
import stubs.OverlayManagerStandIn;
import stubs.ShadowRenderBase;

@RunWith(RobolectricTestRunner.class)
public class RenderBaseTest {
    private static long vsyncThreads() {
        // Counts live threads carrying the vsync thread name; tests compare counts before and
        // after a step rather than against a fixed number.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("WaveVsync") && t.isAlive()).count();
    }

    @Test
    public void unityHostGivesItsViewAndKeepsVsyncUntilPostPause() throws Exception {
        Headset<RRClient> headset = VRActivityDecoratorTest.headset();
        RRClient activity = headset.activity();
        FrameLayout unityPlayer = new FrameLayout(RuntimeEnvironment.getApplication());
        SurfaceView unitySurface = new SurfaceView(RuntimeEnvironment.getApplication());
        unityPlayer.addView(unitySurface);
        // Type and views are set before launch, and the only message the render base receives is
        // the surface type with value 1.
        activity.setCustomContextSurfaceType(RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE);
        activity.setPresentView(unityPlayer);
        activity.hookUnitySurface(unitySurface);
        ShadowRenderBase.received.clear();
        headset.launch();
        assertTrue(headset.runUntil(() -> unityPlayer.isAttachedToWindow(), 15000));
        assertEquals(Arrays.asList("customContextSurfaceType 1"), ShadowRenderBase.received);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(unityPlayer, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertSame(unitySurface.getHolder().getSurface(), RenderBase.getNativeSurface());
        // With the host's surface in use, the render base's own loop is not running.
        assertFalse(ShadowRenderBase.isRunning());

        // Back key and, later, closeVrActivity add no message to the render base.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("customContextSurfaceType 1"), ShadowRenderBase.received);

        long vsync = vsyncThreads();
        headset.pause();
        // Pause alone keeps the vsync thread; onPostPause ends one within 3 s.
        assertEquals(vsync, vsyncThreads());
        activity.onPostPause();
        assertTrue(headset.runUntil(() -> vsyncThreads() == vsync - 1, 3000));

        activity.closeVrActivity();
        assertEquals(Arrays.asList("customContextSurfaceType 1"), ShadowRenderBase.received);
        assertTrue(headset.runUntil(activity::isFinishing, 3000));
        headset.close();
    }

    @Test
    public void userCommandReachesTheSubclass() {
        List<String> handled = new ArrayList<>();
        // The instance is only constructed, yet the static sendMessage below reaches its
        // onUnhandledMessage, which records command and param.
        new RenderBase(Robolectric.buildActivity(Activity.class).get(), null) {
            @Override
            protected boolean onUnhandledMessage(int command, Object param) {
                return handled.add(command + " " + param);
            }
        };
        assertTrue(RenderBase.sendMessage(RenderBase.COMMAND_USER, "recenter"));
        // Delivery happens on the main looper, so it is idled before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(RenderBase.COMMAND_USER + " recenter"), handled);
    }

    @Test
    public void briefPauseAfterLaunchLeavesTheRuntimeResumedAndALaterPauseReachesItAtOnce() throws Exception {
        Headset<RRClient> headset = VRActivityDecoratorTest.headset().launch();
        OverlayManagerStandIn manager = headset.overlayManager;
        assertTrue(headset.runUntil(() -> manager.clientReady, 10000));
        headset.pause();
        headset.run(300);
        headset.resume();
        // The index is taken after resume, so only messages told to the overlay manager after the
        // 300 ms pause are checked.
        int told = manager.told.size();
        headset.run(2500);
        assertFalse(RenderBase.mIsPaused);
        assertFalse(manager.told.subList(told, manager.told.size()).contains("onVROverlayPause"));

        // A later pause sets mIsPaused and the ON_PAUSE status with no looper run in between.
        headset.pause();
        assertTrue(RenderBase.mIsPaused);
        assertEquals(VRActivityStatus.ON_PAUSE, manager.status);
        headset.close();
    }
}

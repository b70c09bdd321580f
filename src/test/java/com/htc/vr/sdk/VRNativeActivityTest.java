/*
 * Checks that an activity whose drawing is native, hosted by the Headset harness, completes the
 * service handshake and tracks the resume state. While resumed, the client is marked active and
 * one extra live "WaveVsync" thread runs. Pausing clears the active and focused flags, tells the
 * overlay manager, and ends that thread. Stopping and destroying the activity clears the server's
 * started flag.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import stubs.DefaultNatives;
import stubs.Headset;
import stubs.VRServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class VRNativeActivityTest {
    /** An app whose code is native. */
    public static class NativeGame extends VRNativeActivity {
    }

    /**
     * Counts live threads whose name is exactly "WaveVsync". Callers compare the count with a
     * baseline instead of expecting a fixed number, because threads left alive by earlier tests in
     * the same JVM would also be counted.
     */
    private static long vsyncThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("WaveVsync") && t.isAlive()).count();
    }

    @Test
    public void hostsTheRuntimeAndReportsTheClientActiveWhileResumed() throws Exception {
        // This baseline is taken before the activity exists, so the later checks of vsync + 1 and
        // == vsync count only the thread this activity starts.
        long vsync = vsyncThreads();
        Headset<NativeGame> headset = new Headset<>(NativeGame.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeGame.class));
        // The app draws natively: its window is not laid out here.
        headset.controller.create().start().postCreate(null).resume();
        DefaultNatives.ShadowVRNativeActivity game = Shadow.extract(headset.activity());
        VRServiceStandIn.Api1 server = headset.service.api1;
        // readySent is polled through runUntil for up to 15000 ms; the test fails here if the
        // handshake never finishes in that time.
        assertTrue(headset.runUntil(() -> server.readySent, 15000));
        assertTrue(server.clientInfo.getBoolean("validate"));
        assertTrue(server.started && server.resumed && server.focused);
        assertTrue(game.clientActive);
        // Exactly one more thread than the baseline: a second one left over from an earlier resume
        // would make this fail.
        assertEquals(vsync + 1, vsyncThreads());

        headset.pause();
        // Both flags must be false together; the || makes the assertion fail if either one is
        // still set after pause.
        assertFalse(game.clientActive || server.focused);
        assertTrue(headset.overlayManager.told.contains("onVROverlayPause"));
        // The vsync thread is expected to end after pause, but not at once, so the count is polled
        // for up to 3000 ms until it is back at the baseline.
        assertTrue(headset.runUntil(() -> vsyncThreads() == vsync, 3000));
        headset.controller.stop().destroy();
        // started is checked only after stop and destroy have both run, so this does not show
        // which of the two clears it.
        assertFalse(server.started);
    }
}

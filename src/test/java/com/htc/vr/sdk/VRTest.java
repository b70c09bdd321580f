/*
 * Tests the VR delegate as hosted by a plain Activity that forwards each lifecycle call to it, and
 * the SDK on a device where the "svr" system property is set. The first test checks that a runtime
 * listener hears the verify result and config changes, and that a controller position from the
 * config is pushed to the runtime. The second checks the platform type, the audio stream, that
 * orientation requests are ignored, that screenshots come back null, and that the process is
 * killed on close.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import stubs.Headset;
import stubs.OemServiceStandIn;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class VRTest {
    /** An activity that is no VRActivity and hosts the SDK through its delegate, with a runtime listener. */
    public static class Host extends Activity {
        /**
         * Created as a field initialiser, so the delegate exists before onCreate runs and can be
         * handed the listener there.
         */
        final VR vr = new VR(this);
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listener is set before vr.onCreate, so a verify result that arrives during
            // start-up is not missed.
            vr.setRuntimeEventListener(new VR.OnRuntimeEventListener() {
                public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
                    events.add("verified " + hasExternalDisplay);
                }

                public void onConfigChanged(Bundle data) {
                    events.add("config " + data.getString("overlayControllerPosition"));
                }
            });
            vr.onCreate(savedInstanceState);
        }

        @Override
        protected void onStart() {
            super.onStart();
            vr.onStart();
        }

        @Override
        protected void onResume() {
            super.onResume();
            vr.onResume();
        }

        @Override
        protected void onPause() {
            // On the way down the delegate is called before super, while on the way up it is
            // called after. The delegate's work thus happens while the activity is still in the
            // matching state.
            vr.onPause();
            super.onPause();
        }

        @Override
        protected void onStop() {
            vr.onStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            vr.onDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void runtimeListenerHearsTheVerifyAndConfigChanges() throws Exception {
        Headset<Host> headset = new Headset<>(Host.class, new Intent(RuntimeEnvironment.getApplication(), Host.class));
        Host host = headset.launch().activity();
        // The first event is the verify result, here with no external display. The config change
        // is awaited only after that event has arrived.
        assertTrue(headset.runUntil(() -> !host.events.isEmpty(), 15000));
        Bundle update = new Bundle();
        update.putString("overlayControllerPosition", "0.5,0.25,-1.0");
        // A config change sent through the service client reaches the listener with the Bundle's
        // value. The comma-separated position is also parsed into three floats and pushed as
        // ControllerTranslation.
        headset.service.api1.client.notifyConfigChanged(update);
        assertEquals(Arrays.asList("verified false", "config 0.5,0.25,-1.0"), host.events);
        assertArrayEquals(new float[] {0.5f, 0.25f, -1.0f}, (float[]) ShadowVRPlatform.pushed.get("ControllerTranslation"), 0);
        headset.close();
    }

    @Test
    public void svrDeviceGetsTheSvrPlatformWithTheCallsMadeBeforeConnectionAndNoScreenshots() throws Exception {
        // The property is set before launch, so the SVR platform is chosen. The finally block
        // clears it so later tests in the same JVM are not affected.
        System.setProperty("svr", "true");
        try {
            Headset<VRActivity> headset = new Headset<>(VRActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), VRActivity.class));
            VRActivity activity = headset.launch().activity();
            assertTrue(headset.runUntil(() -> headset.service.api1.readySent, 15000));
            assertEquals("SVR", VRPlatform.getPlatformType());
            // On this platform the volume keys control the music stream, and a landscape request
            // leaves the orientation unspecified.
            assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

            OemServiceStandIn oem = new OemServiceStandIn();
            headset.service.api1.client.updateOEMInternalBinder(oem);
            // A system caller that would get a frame on the other platform gets a null screenshot
            // here.
            VRPlatformTest.caller(1001, "com.example.launcher", ApplicationInfo.FLAG_SYSTEM);
            oem.client.screenshot(0);
            assertTrue(headset.runUntil(() -> oem.screenshots.size() == 1, 3000));
            assertNull(oem.screenshots.get(0));

            activity.closeVrActivity();
            assertTrue(activity.isFinishing());
            headset.close();
            // Closing the headset is expected to kill this process, which Robolectric records
            // instead of carrying out.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            System.clearProperty("svr");
        }
    }
}

package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrinix.rrclient.RRClient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidVr;
import stubs.DefaultNatives;
import stubs.Headset;
import stubs.ShadowRenderBase;

@RunWith(RobolectricTestRunner.class)
public class HeadsetEnvironmentTest {
    /**
     * Component the tests write into the enabled_vr_listeners secure setting, and the one VR mode
     * is expected to be requested for once the vr.mode feature is present.
     */
    static final ComponentName LISTENER =
            new ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRListenerService");

    @Before
    public void grantStorage() {
        // Granted before every test, so each launched activity starts with external storage write
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void resetSystem() {
        // These shadows keep their values in statics across tests in the same JVM, so both are
        // cleared here.
        AndroidVr.ShadowActivityClient.reset();
        AndroidVr.ShadowVrProcess.resetCores();
    }

    /**
     * Returns an unlaunched harness, so a test can fill in service config data or flags before
     * calling launch().
     */
    static Headset<RRClient> headset() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        return new Headset<>(RRClient.class, intent);
    }

    static void vrModeFeature() {
        // Until this feature is set, the first half of the VR-mode test expects no VR component to
        // be requested even with the listener enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.vr.mode", true);
    }

    @Test
    public void androidVrModeFollowsVerifyResumeAndPauseAndPerformanceCallsReachTheSystem() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_vr_listeners", LISTENER.flattenToString());
        // Listener enabled but no vr.mode feature: after the ready call and 200 ms more, no VR
        // component was requested.
        Headset<RRClient> without = headset().launch();
        assertTrue(without.runUntil(() -> without.service.api1.readySent, 5000));
        without.run(200);
        assertNull(AndroidVr.ShadowActivityClient.vrComponent);
        without.close();

        vrModeFeature();
        // The process reports cores {6, 7}, and the render base value is cleared so the wait below
        // sees only what this launch hands over.
        AndroidVr.ShadowVrProcess.exclusiveCores = new int[] {6, 7};
        ShadowRenderBase.exclusiveCores = null;
        Headset<RRClient> headset = headset().launch();
        assertTrue(headset.runUntil(() -> AndroidVr.ShadowActivityClient.vrMode, 5000));
        assertEquals(LISTENER, AndroidVr.ShadowActivityClient.vrComponent);
        // Pause clears VR mode and resume sets it again at once, with no looper run between the
        // call and the check.
        headset.pause();
        assertFalse(AndroidVr.ShadowActivityClient.vrMode);
        headset.resume();
        assertTrue(AndroidVr.ShadowActivityClient.vrMode);

        assertTrue(DefaultNatives.ShadowVRVrModeService.current().isVrModeEnabled());
        // The runtime's performance manager, once its loop runs, got the cores and made its thread
        // the VR thread; this device has no sustained performance mode.
        assertTrue(headset.runUntil(() -> ShadowRenderBase.exclusiveCores != null, 5000));
        assertArrayEquals(new int[] {6, 7}, ShadowRenderBase.exclusiveCores);
        // A nonzero thread id that differs from the test thread's tid shows the VR thread is a
        // separate thread.
        assertTrue(ShadowRenderBase.vrThread != 0 && ShadowRenderBase.vrThread != Process.myTid());
        assertFalse(ShadowRenderBase.sustainedPerformance);
        headset.close();
    }

    @Test
    public void listenerNotEnabledShowsTheHintDialog() throws Exception {
        vrModeFeature();
        // A package with the listener's package name is installed, while this test never writes
        // enabled_vr_listeners.
        PackageInfo server = new PackageInfo();
        server.packageName = LISTENER.getPackageName();
        server.applicationInfo = new ApplicationInfo();
        server.applicationInfo.packageName = server.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(server);
        Headset<RRClient> headset = headset();
        // The test checks that the first two &&-separated parts of the text hint become the
        // dialog's title and message.
        headset.service.api1.configData.put("wavevr_service", "{\"show_enable_notify\":true,\"navigate_to_VR_helper\":true}");
        headset.service.api1.configData.put("enableWaveVRServiceTextHint", "Enable VR mode&&Turn on the WaveVR service&&Open VR helper");
        headset.launch();
        assertTrue(headset.runUntil(() -> headset.service.api1.readySent, 5000));
        headset.run(200);

        // The settings are read once verified; the next resume asks for VR mode with them.
        headset.pause();
        headset.resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enable VR mode", shadowOf(dialog).getTitle().toString());
        assertEquals("Turn on the WaveVR service", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(AndroidVr.ShadowActivityClient.vrMode);
        // The positive button opens the VR listener settings screen and leaves the activity
        // running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        headset.run(100);
        assertEquals(Settings.ACTION_VR_LISTENER_SETTINGS,
                shadowOf(headset.activity()).getNextStartedActivity().getAction());
        assertFalse(headset.activity().isFinishing());

        // Another pause and resume shows the dialog again; this time the negative button is
        // pressed and the activity finishes.
        headset.pause();
        headset.resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        headset.run(100);
        assertTrue(headset.activity().isFinishing());
        headset.close();
    }

    @Test
    public void serverReadyDimsTheScreenAndRestoresItWhenToldTo() throws Exception {
        Headset<RRClient> headset = headset();
        headset.service.api1.dimScreen = true;
        headset.launch();
        assertTrue(headset.runUntil(() -> headset.service.api1.readySent, 5000));
        // With dimScreen set, brightness is already 0 by the time the ready call has been sent.
        assertEquals(0f, headset.activity().getWindow().getAttributes().screenBrightness, 0f);
        // Dimmed twice, the brightness from before the first dim is the one restored.
        headset.service.api1.client.serverReady(false, true);
        // The test never set a brightness, so the value from before the first dim is
        // BRIGHTNESS_OVERRIDE_NONE, and that is what comes back when the second argument is false.
        headset.service.api1.client.serverReady(false, false);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                headset.activity().getWindow().getAttributes().screenBrightness, 0f);
        headset.close();
    }

    static List<Intent> volumeBroadcasts() {
        // Copies the shadow's broadcast list and keeps only the intents with the runtime
        // notification receiver action.
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .filter(i -> "com.htc.vr.core.server.notification.service.receiver".equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void volumeKeysStepTheMusicStreamAndAlarmsAreMutedWhileInFront() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Alarm starts at 5 and music at 4; the alarm must drop to 0 while the activity is in
        // front and return to 5 on pause.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Headset<RRClient> headset = headset().launch();
        assertTrue(headset.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0, 5000));
        assertEquals(AudioManager.STREAM_MUSIC, headset.activity().getVolumeControlStream());

        // Five up presses and one down press on a music volume of 4 give 4 + 5 - 1 = 8.
        for (int i = 0; i < 5; i++) {
            headset.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            headset.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        }
        headset.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At most three volume broadcasts for a burst of presses, 200 ms apart.
        assertTrue(headset.runUntil(() -> volumeBroadcasts().size() == 3, 5000));
        // Another second of looper time shows that no fourth broadcast follows.
        headset.run(1000);
        List<Intent> sent = volumeBroadcasts();
        assertEquals(3, sent.size());
        // The last broadcast carries the music stream and its final volume of 8.
        assertEquals(AudioManager.STREAM_MUSIC, sent.get(2).getIntExtra("volume_type", -1));
        assertEquals(8, sent.get(2).getIntExtra("volume_value", -1));

        headset.pause();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        headset.close();
    }
}

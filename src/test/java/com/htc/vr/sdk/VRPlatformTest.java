package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralrinix.rrclient.RRClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import stubs.ControllerModelsStandIn;
import stubs.Headset;
import stubs.OemServiceStandIn;
import stubs.ShadowRenderBase;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class VRPlatformTest {
    /**
     * Launches through VRActivityDecoratorTest's headset and waits up to 15000 ms for the render
     * loop to report it is running; each test that uses this starts from a rendering app.
     */
    private static Headset<RRClient> running() throws Exception {
        Headset<RRClient> headset = VRActivityDecoratorTest.headset().launch();
        assertTrue(headset.runUntil(ShadowRenderBase::isRunning, 15000));
        return headset;
    }

    /**
     * Registers a package with the given flags and signatures in Robolectric's package manager, so
     * the code under test can look up the package's flags and signatures.
     */
    private static void install(String packageName, int flags, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.signatures = signatures;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** An installed package that asks for screenshots through the uid it calls with. */
    static void caller(int uid, String packageName, int flags, Signature... signatures) {
        install(packageName, flags, signatures);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
    }

    private static KeyEvent key(int action, int keyCode) {
        return key(action, keyCode, InputDevice.SOURCE_KEYBOARD);
    }

    /**
     * The event source is part of the test: a back key from a mouse source is expected not to
     * reach the runtime, while one from the keyboard source is.
     */
    private static KeyEvent key(int action, int keyCode, int source) {
        return new KeyEvent(0, 0, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, source);
    }

    @Test
    public void oemScreenshotRequestFromASystemOrPlatformSignedAppGetsTheFrame() throws Exception {
        // The runtime's package is installed before launch, so it is already present when the app
        // starts and looks for it.
        PackageInfo runtime = new PackageInfo();
        runtime.packageName = "com.htc.vr.core.server";
        runtime.versionCode = 3000003;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(runtime);
        Headset<RRClient> headset = running();
        OemServiceStandIn oem = new OemServiceStandIn();
        headset.service.api1.client.updateOEMInternalBinder(oem);
        assertTrue(oem.client != null && oem.locked);

        // The "android" package is installed with a signature, as a reference for the callers
        // below. A caller that is not a system app and is signed differently gets no screenshot
        // within 300 ms.
        install("android", ApplicationInfo.FLAG_SYSTEM, new Signature("0a0b"));
        caller(10123, "com.example.other", 0, new Signature("0c0d"));
        oem.client.screenshot(0);
        headset.run(300);
        assertTrue(oem.screenshots.isEmpty());

        // A caller with FLAG_SYSTEM set is accepted even without signatures.
        caller(1001, "com.example.launcher", ApplicationInfo.FLAG_SYSTEM);
        oem.client.screenshot(0);
        assertTrue(headset.runUntil(() -> oem.screenshots.size() == 1, 5000));
        Bitmap shot = oem.screenshots.get(0);
        // The screenshot is at least 1x1: with a zero-sized surface the expected width and height
        // become 1.
        assertEquals(Math.max(RenderBase.mSurface.getWidth(), 1), shot.getWidth());
        assertEquals(Math.max(RenderBase.mSurface.getHeight(), 1), shot.getHeight());
        // A caller that is not a system app but is signed like "android" is accepted as well.
        caller(10124, "com.example.platform", 0, new Signature("0a0b"));
        oem.client.screenshot(0);
        assertTrue(headset.runUntil(() -> oem.screenshots.size() == 2, 5000));

        headset.pause();
        assertNull(oem.client);
        headset.close();
    }

    @Test
    public void bothVolumeKeysHeldThreeSecondsSaveAScreenshot() throws Exception {
        Headset<RRClient> headset = running();
        RRClient activity = headset.activity();
        File screenshots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots");

        // Both volume keys are held for 2900 ms and then one is released, which is just short of
        // three seconds. Nothing may be saved, even after the looper runs 500 ms more.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        headset.run(300);
        assertFalse(screenshots.exists() && screenshots.list().length > 0);

        // Volume down was never released, so pressing volume up again and holding for 3000 ms
        // counts as both held for three seconds.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // The app broadcasts from its own threads; Robolectric's list is read through a copy.
        assertTrue(headset.runUntil(() -> !new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                .stream().noneMatch(i -> "com.htc.ACTION_SCREENSHOT_SAVED".equals(i.getAction())), 5000));
        Intent saved = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .filter(i -> "com.htc.ACTION_SCREENSHOT_SAVED".equals(i.getAction())).findFirst().get();
        // The saved file is announced as a PNG. Its path is in the file_location extra, inside
        // Pictures/Screenshots, and its name is Screenshot_ followed by 8 digits, a dash, 6 digits
        // and .png.
        assertEquals("image/png", saved.getType());
        File png = new File(saved.getStringExtra("file_location"));
        assertEquals(screenshots, png.getParentFile());
        assertTrue(png.getName().matches("Screenshot_\\d{8}-\\d{6}\\.png") && png.length() > 0);
        headset.close();
    }

    @Test
    public void controllerModelIsUnpackedFromTheRuntimeZip() throws Exception {
        // The zip holds a directory entry, a small .obj file and a 3000-byte image. Only the two
        // files are expected in the unpacked result.
        File zip = File.createTempFile("controller", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("model/"));
            out.putNextEntry(new ZipEntry("model/controller.obj"));
            out.write("v 0 0 0\n".getBytes());
            out.putNextEntry(new ZipEntry("model/controller.png"));
            out.write(new byte[3000]);
        }
        Headset<RRClient> headset = VRActivityDecoratorTest.headset();
        ControllerModelsStandIn models = new ControllerModelsStandIn();
        models.models.put(1, zip);
        headset.service.api1.extension = models;
        headset.launch();
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.current() != null && headset.service.api1.readySent, 15000));

        // The file descriptor the activity returns for id 1 covers the whole zip, so its length
        // equals the file's length.
        assertEquals(zip.length(), headset.activity().getControllerModelFileDescriptor(1).getLength());
        HashMap<String, byte[]> files = ShadowVRPlatform.current().getControllerModel(1);
        assertEquals(2, files.size());
        assertArrayEquals("v 0 0 0\n".getBytes(), files.get("model/controller.obj"));
        assertEquals(3000, files.get("model/controller.png").length);
        // An id with no model gives null, not an empty map.
        assertNull(ShadowVRPlatform.current().getControllerModel(2));
        headset.close();
    }

    @Test
    public void keysGoToTheRuntimeAndVolumeKeysToTheAudioManager() throws Exception {
        Headset<RRClient> headset = running();
        RRClient activity = headset.activity();
        List<String> runtime = ShadowRenderBase.received;
        runtime.clear();
        // A back key with a mouse source sends nothing. The keyboard-source down and up send
        // keyDown and keyUp with code 4, which is KEYCODE_BACK, followed by backKey.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_MOUSE));
        assertTrue(runtime.isEmpty());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("keyDown 4", "keyUp 4", "backKey"), runtime);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // With the music stream at 5, volume down lowers it to 4 through AudioManager. A broadcast
        // with volume_value 4 is expected within 3000 ms.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(headset.runUntil(() -> HeadsetEnvironmentTest.volumeBroadcasts().stream()
                .anyMatch(i -> i.getIntExtra("volume_value", -1) == 4), 3000));

        runtime.clear();
        // Low memory is passed on to the runtime, and window focus is mirrored into
        // RenderBase.mHasFocus both ways.
        activity.onLowMemory();
        assertEquals(Arrays.asList("lowMemory"), runtime);
        activity.onWindowFocusChanged(false);
        assertFalse(RenderBase.mHasFocus);
        activity.onWindowFocusChanged(true);
        assertTrue(RenderBase.mHasFocus);

        runtime.clear();
        // Closing sends the runtime the same back-key sequence a real back press would, and then
        // the activity is expected to start finishing.
        activity.closeVrActivity();
        assertEquals(Arrays.asList("keyDown 4", "keyUp 4", "backKey"), runtime);
        assertTrue(headset.runUntil(activity::isFinishing, 3000));
        headset.close();
    }

    @Test
    public void centreBandTouchesMoveTheViewport() throws Exception {
        Headset<RRClient> headset = running();
        RRClient activity = headset.activity();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        // A touch at 55 percent of the width and 60 percent of the height is expected to push a
        // ViewportOffset of (0.05, -0.1). The x offset is the distance from the centre, and the y
        // offset has the opposite sign.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * 0.55f, height * 0.6f, 0));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new float[] {0.05f, -0.1f}, (float[]) ShadowVRPlatform.pushed.get("ViewportOffset"), 1e-4f);
        // The move's new offset of (0.1, -0.2) is checked only after 300 ms of main-looper time
        // has run.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, width * 0.6f, height * 0.9f, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertArrayEquals(new float[] {0.1f, -0.2f}, (float[]) ShadowVRPlatform.pushed.get("ViewportOffset"), 1e-4f);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, width * 0.6f, height * 0.9f, 0));

        // A new touch at 10 percent of the width is outside the centre band, so the offset is
        // expected to be zero on both axes.
        activity.dispatchTouchEvent(MotionEvent.obtain(30, 30, MotionEvent.ACTION_DOWN, width * 0.1f, height * 0.6f, 0));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new float[] {0f, -0f}, (float[]) ShadowVRPlatform.pushed.get("ViewportOffset"), 0);
        headset.close();
    }

    @Test
    public void informStopStopsTheServerAndTheRenderLoop() throws Exception {
        Headset<RRClient> headset = running();
        // informStop is expected to act at once on the server and clear its client, while the
        // render loop ends asynchronously within 3000 ms.
        headset.activity().informStop();
        assertFalse(headset.service.api1.started);
        assertNull(headset.service.api1.client);
        assertTrue(headset.runUntil(() -> !ShadowRenderBase.isRunning(), 3000));
    }
}

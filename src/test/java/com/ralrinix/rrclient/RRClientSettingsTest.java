/*
 * Tests how the client reads settings from DirectPreview/config.json, which values it pushes to
 * the decoder shadow, and how menu changes given in the set system property are applied and
 * written back. It also checks rotation of the log file and the permission request made when
 * storage is refused. Storage is granted per test rather than in a before hook, so the test that
 * relies on refused storage simply skips it. Launch, config writing and decoder lookup are shared
 * helpers from the stream test.
 */
package com.ralrinix.rrclient;

import static com.ralrinix.rrclient.RRClientStreamTest.decoder;
import static com.ralrinix.rrclient.RRClientStreamTest.launch;
import static com.ralrinix.rrclient.RRClientStreamTest.writeConfig;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.Headset;

@RunWith(RobolectricTestRunner.class)
public class RRClientSettingsTest {
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The set property carries menu changes into the launched client; it is cleared so the next
     * test starts with no pending change.
     */
    @After
    public void clearMenu() {
        System.clearProperty("set");
    }

    @Test
    public void loadPushesSettingsInRangeToTheDecoder() throws Exception {
        grantStorage();
        // Values in range and a full set of keys, so every setter is expected to be pushed.
        writeConfig("{\"HMD\":\"vive\",\"RenderWidth\":1440,\"RenderHeight\":1600,\"RenderSizeScale\":1.2,"
                + "\"RenderOverfillScale\":1.1,\"UseAutoPrecdictTime\":true,\"CtlPredictRate\":90,"
                + "\"HmdPredictRatio\":0.5,\"CtlPredictRatio\":0.25,\"MaxHmdPredictTimeInMs\":40,"
                + "\"MaxCtlPredictTimeInMs\":50,\"HmdPredict\":30,\"ControllerPredict\":20,\"RoomHeight\":1.5}");
        Headset<RRClient> headset = launch("127.0.0.1:1");
        Map<String, Object> pushed = decoder(headset).settings;
        assertEquals("vive", pushed.get("setHmdDevice"));
        // Width and height are pushed together as one WIDTHxHEIGHT string, 1440 and 1600 giving
        // 1440x1600.
        assertEquals("1440x1600", pushed.get("setRenderTextureSize"));
        assertEquals(1.2f, pushed.get("setRenderTargetScale"));
        assertEquals(1.1f, pushed.get("setRenderOverfillScale"));
        assertEquals(true, pushed.get("setAutoPredict"));
        assertEquals(90, pushed.get("setCtlPredictRate"));
        assertEquals(0.5f, pushed.get("setHmdPredictRatio"));
        assertEquals(0.25f, pushed.get("setCtlPredictRatio"));
        // Maximum predict times stay in milliseconds, 40 giving 40f.
        assertEquals(40f, pushed.get("setMaxHmdPredictTime"));
        assertEquals(50f, pushed.get("setMaxCtlPredictTime"));
        // HmdPredict and ControllerPredict are given in milliseconds and pushed in seconds: 30
        // gives 0.03f and 20 gives 0.02f.
        assertEquals(0.03f, pushed.get("setHmdPredictTime"));
        assertEquals(0.02f, pushed.get("setControllerPredictTime"));
        assertEquals(1.5f, pushed.get("setRoomHeight"));
        headset.close();
    }

    @Test
    public void loadLeavesOutOfRangeSettingsUnpushed() throws Exception {
        grantStorage();
        // Each value is zero or negative; RenderHeight alone is valid, yet the texture size is
        // still expected unpushed because its width is 0.
        writeConfig("{\"RenderWidth\":0,\"RenderHeight\":1600,\"RenderSizeScale\":0,\"CtlPredictRate\":-1,"
                + "\"HmdPredictRatio\":-0.5,\"HmdPredict\":-5,\"RoomHeight\":-1}");
        Headset<RRClient> headset = launch("127.0.0.1:1");
        Map<String, Object> pushed = decoder(headset).settings;
        for (String setter : new String[] {"setHmdDevice", "setRenderTextureSize", "setRenderTargetScale",
                "setCtlPredictRate", "setHmdPredictRatio", "setHmdPredictTime", "setRoomHeight"}) {
            assertFalse(setter, pushed.containsKey(setter));
        }
        // Keys absent from the file are still pushed, as false and 0f, unlike the out-of-range
        // ones.
        assertEquals(false, pushed.get("setAutoPredict"));
        assertEquals(0f, pushed.get("setCtlPredictRatio"));
        headset.close();
    }

    @Test
    public void menuChangesAreAppliedAndSaved() throws Exception {
        grantStorage();
        writeConfig("{\"HMD\":\"vive\"}");
        // Comma-separated key=value pairs, applied as if chosen from the menu once the client is
        // running.
        System.setProperty("set", "HmdPredict=30,ControllerPredict=20,RoomHeight=1.756,UseAutoPrecdictTime=true");
        // The server accepts the session so the client reaches the point where menu changes are
        // applied.
        try (RtspServer pc = new RtspServer("RTSP/1.0 200 OK")) {
            Headset<RRClient> headset = launch("127.0.0.1:" + pc.port());
            // read() gives an empty array until the file can be read, so polling on RoomHeight
            // waits for the save.
            assertTrue(headset.runUntil(() -> new String(read()).contains("RoomHeight"), 10000));
            JSONObject saved = new JSONObject(new String(read()));
            // HMD came only from the file, so the save keeps keys it did not change.
            assertEquals("vive", saved.getString("HMD"));
            assertEquals(30, saved.getInt("HmdPredict"));
            assertEquals(20, saved.getInt("ControllerPredict"));
            // 1.756 is expected back as 1.75, so the saved value is not the exact menu input.
            assertEquals(1.75, saved.getDouble("RoomHeight"), 1e-6);
            assertTrue(saved.getBoolean("UseAutoPrecdictTime"));
            // The saved 30 ms also takes effect in the running activity as 0.03 s.
            assertEquals(0.03f, headset.activity().mHmdPredict, 1e-6);
            headset.close();
        }
    }

    @Test
    public void renderScaleChangeIsSavedThenTheClientCloses() throws Exception {
        grantStorage();
        writeConfig("{}");
        // Changing the render scale is expected to save the file and then finish the activity.
        System.setProperty("set", "RenderSizeScale=1.25");
        try (RtspServer pc = new RtspServer("RTSP/1.0 200 OK")) {
            Headset<RRClient> headset = launch("127.0.0.1:" + pc.port());
            assertTrue(headset.runUntil(() -> headset.activity().isFinishing(), 10000));
            // 1.25 is expected to be saved as 1.2.
            assertEquals(1.2, new JSONObject(new String(read())).getDouble("RenderSizeScale"), 1e-6);
            assertFalse(headset.activity().RRClientIsRunning());
            headset.close();
        }
    }

    @Test
    public void menuChangeWithoutConfigDoesNotThrow() throws Exception {
        grantStorage();
        // No config.json is written before this launch, so the change runs with no file to update.
        Headset<RRClient> headset = launch("127.0.0.1:1");
        headset.activity().setConfigs("HmdPredict", "30");
        assertEquals(0.03f, headset.activity().mHmdPredict, 1e-6);
        headset.close();

        // Storage refused at launch, so config.json was not read: the change keeps what it holds.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeConfig("{\"HMD\":\"vive\"}");
        headset = launch("127.0.0.1:1");
        headset.activity().setConfigs("HmdPredict", "30");
        // The saved file still holds HMD, which the client never read.
        JSONObject saved = new JSONObject(new String(read()));
        assertEquals("vive", saved.getString("HMD"));
        assertEquals(30, saved.getInt("HmdPredict"));
        headset.close();
    }

    @Test
    public void largeLogIsRotatedSmallOneStays() throws Exception {
        grantStorage();
        File storage = Environment.getExternalStorageDirectory();
        File log = new File(storage, "rrClient.log");
        File old = new File(storage, "rrClient1.log");
        // An older rotated log exists and must be replaced by the large log.
        Files.write(old.toPath(), "older".getBytes());
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // A 3000001-byte log is rotated at launch: it is moved to rrClient1.log, so the
            // original name no longer exists.
            file.setLength(3000001);
        }
        launch("127.0.0.1:1").close();
        assertFalse(log.exists());
        assertEquals(3000001, old.length());

        // A five-byte log stays in place and the rotated file keeps its size.
        Files.write(log.toPath(), "small".getBytes());
        launch("127.0.0.1:1").close();
        assertTrue(log.exists());
        assertEquals(3000001, old.length());
    }

    @Test
    public void deniedStorageRequestsPermissionsAndReadsNoConfig() throws Exception {
        writeConfig("{\"HMD\":\"vive\"}");
        Headset<RRClient> headset = launch("127.0.0.1:1");
        // Storage was not granted in this test, so the activity must ask for permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(headset.activity()).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Request code 1 with these three permissions, in this order.
        assertArrayEquals(new String[] {"android.permission.INTERNET", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);
        // With storage refused the config written above must not reach the decoder.
        assertEquals(Boolean.FALSE, decoder(headset).storageEnabled);
        assertFalse(decoder(headset).settings.containsKey("setHmdDevice"));
        headset.close();
    }

    /**
     * Any read failure yields an empty array, so polling callers see no content instead of an
     * exception.
     */
    private static byte[] read() {
        try {
            return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DirectPreview/config.json").toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}

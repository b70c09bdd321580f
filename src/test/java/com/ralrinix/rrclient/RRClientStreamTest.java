/*
 * Tests how the client opens its stream, using a local RTSP server that answers every request with
 * a fixed status line, and how it starts and stops through the SDK. Shared helpers launch the
 * activity with an optional SetIP extra, write DirectPreview/config.json, and pull the activity's
 * shadow, which records what the client asked of its decoder. The tests check the first RTSP
 * request, the address chosen from config and SetIP, the stop on pause and the new session on
 * resume, and the view layout and loading image during startup.
 */
package com.ralrinix.rrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import stubs.Headset;
import stubs.ShadowRRClient;
import stubs.ShadowRenderBase;

@RunWith(RobolectricTestRunner.class)
public class RRClientStreamTest {
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A null address leaves SetIP out so the address must come from config.json.
     */
    static Headset<RRClient> launch(String setIp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class);
        if (setIp != null) {
            intent.putExtra("SetIP", setIp);
        }
        return new Headset<>(RRClient.class, intent).launch();
    }

    static void writeConfig(String json) throws Exception {
        File config = new File(Environment.getExternalStorageDirectory(), "DirectPreview/config.json");
        // Creates DirectPreview first, since Files.write does not make missing directories.
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), json.getBytes());
    }

    /**
     * The shadow records the decoder calls and URL the activity made.
     */
    static ShadowRRClient decoder(Headset<RRClient> headset) {
        return Shadow.extract(headset.activity());
    }

    @Test
    public void streamsFromSetIpAndStopsOnPause() throws Exception {
        try (RtspServer pc = new RtspServer("RTSP/1.0 200 OK")) {
            Headset<RRClient> headset = launch("127.0.0.1:" + pc.port());
            RRClient client = headset.activity();
            assertTrue(headset.runUntil(client::RRClientIsRunning, 5000));
            // The first request must be OPTIONS on the /live path with CSeq 1.
            assertEquals("OPTIONS rtsp://127.0.0.1:" + pc.port() + "/live RTSP/1.0|CSeq: 1", pc.requests.get(0));
            assertNotNull(decoder(headset).leftWindow);

            headset.pause();
            assertTrue(headset.runUntil(() -> !client.RRClientIsRunning(), 3000));
            headset.resume();
            // Resuming must open a new session, shown as a second request on the server, and run
            // again.
            assertTrue(headset.runUntil(() -> pc.requests.size() == 2 && client.RRClientIsRunning(), 5000));
            headset.close();
        }
    }

    @Test
    public void refusedSessionDoesNotRun() throws Exception {
        // A 404 answer refuses the session.
        try (RtspServer pc = new RtspServer("RTSP/1.0 404 Not Found")) {
            Headset<RRClient> headset = launch("127.0.0.1:" + pc.port());
            assertTrue(headset.runUntil(() -> pc.requests.size() == 1, 5000));
            // Waits 300 ms more after the single request so a late start would be caught.
            headset.run(300);
            assertFalse(headset.activity().RRClientIsRunning());
            headset.close();
        }
    }

    @Test
    public void addressComesFromConfigUnlessSetIpOverrides() throws Exception {
        // IP and Port in the config give the full address when no SetIP is passed.
        writeConfig("{\"IP\":\"127.0.0.4\",\"Port\":7000}");
        Headset<RRClient> fromConfig = launch(null);
        assertTrue(fromConfig.runUntil(() -> decoder(fromConfig).openedUrl != null, 5000));
        assertEquals("rtsp://127.0.0.4:7000/live", decoder(fromConfig).openedUrl);
        fromConfig.close();

        Headset<RRClient> hostOnly = launch("127.0.0.2");
        assertTrue(hostOnly.runUntil(() -> decoder(hostOnly).openedUrl != null, 5000));
        // A host-only SetIP replaces the host but keeps the config port, 7000.
        assertEquals("rtsp://127.0.0.2:7000/live", decoder(hostOnly).openedUrl);
        hostOnly.close();

        Headset<RRClient> both = launch("127.0.0.3:7100");
        assertTrue(both.runUntil(() -> decoder(both).openedUrl != null, 5000));
        // Host and port in SetIP replace both config values.
        assertEquals("rtsp://127.0.0.3:7100/live", decoder(both).openedUrl);
        both.close();
    }

    @Test
    public void startsThroughTheSdkAndQuitsOnDestroy() throws Exception {
        Headset<RRClient> headset = launch("127.0.0.1:1");
        // The client must report ready to the SDK service and then be started by it.
        assertTrue(headset.runUntil(() -> headset.service.api1.readySent, 5000));
        assertEquals("3.0.4", headset.service.api1.clientInfo.getString("buildVersion"));
        assertTrue(headset.service.api1.started);
        assertTrue(headset.runUntil(ShadowRenderBase::isRunning, 5000));
        // The content view's first child is a FrameLayout holding the SurfaceView then the loading
        // image.
        FrameLayout layout = (FrameLayout) ((android.view.ViewGroup) headset.activity().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
        ImageView loading = (ImageView) layout.getChildAt(1);
        // The loading image is hidden once rendering is under way.
        assertTrue(headset.runUntil(() -> loading.getVisibility() == View.GONE, 3000));

        headset.close();
        // Closing must stop rendering and tell the SDK the client is no longer started.
        assertTrue(headset.runUntil(() -> !ShadowRenderBase.isRunning(), 3000));
        assertFalse(headset.service.api1.started);
    }
}

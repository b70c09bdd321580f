/*
 * Tests how the client uses external displays on a simulated headset. With an HMD display it shows
 * a VRPresentation holding a VRSurface there and a loading text on the phone; without one it shows
 * a toast and finishes. When the service reports no external display, the client instead mirrors
 * to a plugged screen through a runtime virtual display, as the mirror_screen_setting config entry
 * says. Helpers plug in named displays, find the latest showing presentation on a display and
 * search a view tree for a SurfaceView. Storage permission is granted before each test and the
 * platform shadow is reset after.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.htc.vr.R;
import com.ralrinix.rrclient.RRClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import stubs.Headset;
import stubs.ShadowRenderBase;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class ExternalDisplayTest {
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void resetRuntime() {
        ShadowVRPlatform.reset();
    }

    /** A presentation display plugged in, as the HMD link ("HDMI") or a cast screen. */
    static int plugDisplay(String name) {
        // Adds a 1280x720dp external display and names it. The returned id is what tests use to
        // match presentations.
        int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.display.DisplayManager.class)
                .getDisplay(id)).setName(name);
        return id;
    }

    static Headset<RRClient> headset(boolean hasExternalDisplay) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        Headset<RRClient> headset = new Headset<>(RRClient.class, intent);
        // hasExternalDisplay selects the path: true expects the VR view on an HMD display, false
        // leads to the mirroring path.
        headset.service.api1.hasExternalDisplay = hasExternalDisplay;
        return headset;
    }

    static VRPresentation shownPresentation(int displayId) {
        // Only the most recent dialog is checked. Null unless it is a VRPresentation showing on
        // the given display.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof VRPresentation && dialog.isShowing()
                && ((VRPresentation) dialog).getDisplay().getDisplayId() == displayId ? (VRPresentation) dialog : null;
    }

    /**
     * Depth-first: returns the first SurfaceView in child order, searching inside a nested group
     * before later siblings, or null when the tree has none.
     */
    static SurfaceView surfaceOf(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SurfaceView) {
                return (SurfaceView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup && surfaceOf((ViewGroup) group.getChildAt(i)) != null) {
                return surfaceOf((ViewGroup) group.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void presentsVrViewOnHmdDisplayAndLoadingOnPhone() throws Exception {
        int hmd = plugDisplay("HDMI Screen");
        Headset<RRClient> headset = headset(true).launch();
        assertTrue(headset.runUntil(() -> shownPresentation(hmd) != null, 5000));
        // The HMD presentation must hold a VRSurface somewhere in its view tree.
        assertTrue(surfaceOf((ViewGroup) shownPresentation(hmd).getWindow().getDecorView()) instanceof VRSurface);
        // The loading text appears on the phone first and goes once the render loop runs.
        assertTrue(headset.runUntil(() -> headset.activity().findViewById(R.id.loading_textview) != null, 5000));
        // The runtime draws on the HMD; once it is ready the phone's loading text goes.
        assertTrue(headset.runUntil(ShadowRenderBase::isRunning, 5000));
        assertTrue(headset.runUntil(() -> headset.activity().findViewById(R.id.loading_textview) == null, 5000));
        assertFalse(headset.activity().isFinishing());
        headset.close();
    }

    @Test
    public void cancelledPresentationIsRetriedFiveTimes() throws Exception {
        int hmd = plugDisplay("HDMI Screen");
        Headset<RRClient> headset = headset(true).launch();
        assertTrue(headset.runUntil(() -> shownPresentation(hmd) != null, 5000));
        // Each of five cancels must be followed by a new presentation object, not the cancelled
        // one shown again.
        for (int retry = 0; retry < 5; retry++) {
            VRPresentation cancelled = shownPresentation(hmd);
            cancelled.cancel();
            assertTrue(headset.runUntil(() -> shownPresentation(hmd) != null && shownPresentation(hmd) != cancelled, 3000));
        }
        // After a sixth cancel, nothing is shown 600 ms later and a toast asks for the HMD to be
        // replugged.
        shownPresentation(hmd).cancel();
        headset.run(600);
        assertNull(shownPresentation(hmd));
        assertEquals("Display metrics error, please unplug/plug HMD again.", ShadowToast.getTextOfLatestToast());
        headset.close();
    }

    @Test
    public void withoutHmdDisplayTheAppSaysSoAndFinishes() throws Exception {
        // No display is plugged while an HMD is expected, so the app shows a toast and finishes.
        Headset<RRClient> headset = headset(true).launch();
        assertTrue(headset.runUntil(() -> headset.activity().isFinishing(), 5000));
        assertEquals("Cant' find HMD display, please unplug/plug HMD", ShadowToast.getTextOfLatestToast());
        headset.close();
    }

    @Test
    public void mirrorsToExternalDisplayAsTheSettingSaysUntilPauseOrUnplug() throws Exception {
        int screen = plugDisplay("Wireless display");
        Headset<RRClient> headset = headset(false);
        // Mirroring is enabled with type 1; both values are strings inside the JSON.
        headset.service.api1.configData.put("mirror_screen_setting",
                "{\"mirror_screen_enable\":\"true\",\"mirror_screen_type\":\"1\"}");
        headset.launch();
        List<VRMiracastConnector.MirrorScreenSetting> settings = new ArrayList<>();
        // The callback collects each setting the client reads.
        headset.activity().registerMirrorScreenSettingCallback(settings::add);
        // Until the setting is read the external display shows black.
        assertTrue(headset.runUntil(() -> shownPresentation(screen) != null, 5000));
        // Until then, the presentation has no SurfaceView.
        assertNull(surfaceOf((ViewGroup) shownPresentation(screen).getWindow().getDecorView()));

        // Once one virtual display exists, the callback has seen enable true and type 1, and the
        // virtual display carries mirror type 1.
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().size() == 1, 8000));
        assertTrue(settings.get(0).enable);
        assertEquals(1, settings.get(0).type);
        ShadowVRPlatform.VirtualDisplay mirror = ShadowVRPlatform.virtualDisplays().values().iterator().next();
        assertEquals(1, mirror.mirrorType);
        VRPresentation shown = shownPresentation(screen);
        // The presentation's SurfaceView surface is the same object given to the virtual display,
        // so the runtime draws straight to the screen.
        assertSame(mirror.surface, surfaceOf((ViewGroup) shown.getWindow().getDecorView()).getHolder().getSurface());

        headset.pause();
        // Pausing releases the virtual display and hides the presentation.
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().isEmpty(), 3000));
        assertFalse(shown.isShowing());

        // Back in front and ready again, a screen plugged in later is mirrored, and unplugging ends it.
        headset.resume();
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().size() == 1, 5000));
        // Unplugging the screen releases its virtual display, and plugging another one while in
        // front mirrors to it.
        ShadowDisplayManager.removeDisplay(screen);
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().isEmpty(), 3000));
        int other = plugDisplay("Wireless display 2");
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().size() == 1 && shownPresentation(other) != null, 5000));
        ShadowDisplayManager.removeDisplay(other);
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().isEmpty(), 3000));
        headset.close();
    }

    @Test
    public void noMirrorWhenTheSettingIsOffOrTheRuntimeCannot() throws Exception {
        int screen = plugDisplay("Wireless display");
        Headset<RRClient> headset = headset(false);
        headset.service.api1.configData.put("mirror_screen_setting", "{\"mirror_screen_enable\":\"false\",\"mirror_screen_type\":\"1\"}");
        headset.launch();
        List<VRMiracastConnector.MirrorScreenSetting> settings = new ArrayList<>();
        headset.activity().registerMirrorScreenSettingCallback(settings::add);
        // With mirroring off, a setting is still delivered, but with enable false; after 300 ms
        // there is still no presentation and no virtual display.
        assertTrue(headset.runUntil(() -> settings.size() == 1, 8000));
        assertFalse(settings.get(0).enable);
        headset.run(300);
        assertNull(shownPresentation(screen));
        assertTrue(ShadowVRPlatform.virtualDisplays().isEmpty());

        // Enabled, but the runtime answers no virtual display: the mirror is taken down again.
        headset.service.api1.configData.put("mirror_screen_setting", "{\"mirror_screen_enable\":\"true\",\"mirror_screen_type\":\"2\"}");
        // With canMirror off, the runtime gives no virtual display. Triggering client ready makes
        // the client deliver a second setting.
        ShadowVRPlatform.canMirror = false;
        ShadowVRPlatform.current().triggerClientReady();
        assertTrue(headset.runUntil(() -> settings.size() == 2, 5000));
        Dialog mirror = ShadowDialog.getLatestDialog();
        // The mirror presentation first shows with a SurfaceView, then is dismissed because no
        // virtual display came back.
        assertNotNull(surfaceOf((ViewGroup) mirror.getWindow().getDecorView()));
        assertTrue(headset.runUntil(() -> !mirror.isShowing(), 3000));
        headset.close();
    }
}

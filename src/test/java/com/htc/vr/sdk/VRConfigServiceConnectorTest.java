/*
 * Tests that VRConfigServiceConnector reads config from the runtime service and the OEM config
 * service, converts it and pushes it to the platform, which ShadowVRPlatform records in its pushed
 * map. The first test stages every source before launch and checks how each value was parsed,
 * defaulted or dropped. The second test checks a config change sent after launch and the
 * activity's direct queries to the runtime.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.ralrinix.rrclient.RRClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Headset;
import stubs.ShadowRenderBase;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class VRConfigServiceConnectorTest {
    /**
     * Static map shared with the platform shadow; each key is one value pushed to the platform.
     */
    private static final Map<String, Object> pushed = ShadowVRPlatform.pushed;

    @Test
    public void verifyPushesClientAndOemConfigToTheRuntime() throws Exception {
        Headset<RRClient> headset = VRActivityDecoratorTest.headset();
        Bundle client = new Bundle();
        // The empty warp mask is later expected to come out as c0, while the render mask 0f stays
        // as given.
        client.putString("performance_property",
                "{\"policy\":2,\"render_cpu_affinity_mask\":\"0f\",\"warp_cpu_affinity_mask\":\"\"}");
        // Given, yet the checks expect no WatchDogConfig key to be pushed.
        client.putString("watchdog_config", "{\"default_timeout_ms\":1000}");
        client.putString("neckmodel_property", "{\"wvr_vertical_offset\":0.1,\"wvr_horizontal_offset\":0.2}");
        headset.service.api1.configBundle = client;
        headset.service.api1.configData.put("foveation_setting", "{\"foveation_focalX\":0.5,\"foveation_focalY\":0.5,"
                + "\"foveation_gainX\":2,\"foveation_gainY\":2,\"foveation_area\":1,\"foveation_minimum\":0.25}");
        // The battery policy is the runtime's in both passes, the OEM service's own is not read.
        headset.service.api1.configData.put("battery_indicator", "{\"show\":4}");
        Map<String, String> oem = headset.oemConfig.values;
        oem.put("overlayControllerPosition", "0.1,-0.25,1.0");
        oem.put("battery_indicator", "{\"show\":2}");
        // Start colour #FF8000 gives green 128/255 and full alpha; end colour #00000080 gives
        // alpha 128/255 from its last pair. The pointer colour's red part is not hex, and red is
        // expected to come out 0. An arm offset is given, but no ArmModel key is expected.
        oem.put("controller_property", "{\"beam\":{\"start_width\":0.5,\"end_width\":0.1,\"length\":3,"
                + "\"start_color\":\"#FF8000\",\"end_color\":\"#00000080\"},"
                + "\"pointer\":{\"diameter\":0.02,\"distance\":1.5,\"color\":\"#zz0000\"},"
                + "\"arm\":{\"head_to_elbow_offset\":[0.2,-0.3]}}");
        // The block background #FF0000 gives red 1; gaze enable 1 is kept as 1.
        oem.put("overlay_property", "{\"gaze\":{\"enable\":1},\"loading\":{\"enable\":0},"
                + "\"block_bg\":{\"enable\":1,\"color\":\"#FF0000\"}}");
        oem.put("stencilmesh_config", "{\"enable\":true,\"center\":[0.1,0.2],\"radius\":[0.9,0.8]}");
        Bitmap tile = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        headset.oemConfig.virtualWallTileImage = tile;
        // Scale 1.5 and extend height 0.25 end up in the pushed chaperone array next to the tile
        // image.
        headset.oemConfig.virtualWallScaledTile = 1.5f;
        headset.oemConfig.virtualWallExtendHeight = 0.25f;
        headset.launch();
        // These two keys are awaited for up to 15 s before any check runs.
        assertTrue(headset.runUntil(() -> pushed.containsKey("NeckModelOffset") && pushed.containsKey("CustomizeChaperone"), 15000));

        // The comma-separated position string is split into three floats.
        assertArrayEquals(new float[] {0.1f, -0.25f, 1.0f}, (float[]) pushed.get("ControllerTranslation"), 0);
        // Battery policy 4 is the runtime's value, not the OEM's 2.
        assertEquals(4, pushed.get("BatteryShowHidePolicy"));
        VRConfigServiceConnector.ControllerBeamAttribute beam =
                (VRConfigServiceConnector.ControllerBeamAttribute) pushed.get("ControllerBeamAttributeClass");
        assertEquals(3f, beam.mLength, 0);
        assertEquals(128 / 255f, beam.mStartColorG, 1e-6);
        assertEquals(1f, beam.mStartColorA, 0);
        assertEquals(128 / 255f, beam.mEndColorA, 1e-6);
        VRConfigServiceConnector.ControllerPointAttribute pointer =
                (VRConfigServiceConnector.ControllerPointAttribute) pushed.get("ControllerPointAttributeClass");
        assertEquals(1.5f, pointer.mPointDistance, 0);
        assertEquals(0f, pointer.mPointColorR, 0);
        assertFalse(pushed.containsKey("ArmModel"));
        VRConfigServiceConnector.OverlayAttribute overlay =
                (VRConfigServiceConnector.OverlayAttribute) pushed.get("OverlayAttributeClass");
        assertEquals(1, overlay.mEnableGaze);
        assertEquals(1f, overlay.mBlockBGColorR, 0);
        VRConfigServiceConnector.PerformanceConfigAttribute performance =
                (VRConfigServiceConnector.PerformanceConfigAttribute) pushed.get("PerformanceAttribute");
        assertEquals(2, performance.policy);
        assertEquals("0f", performance.render_cpu_affinity_mask);
        assertEquals("c0", performance.warp_cpu_affinity_mask);
        assertFalse(pushed.containsKey("WatchDogConfig"));
        VRConfigServiceConnector.FoveationConfig foveation =
                (VRConfigServiceConnector.FoveationConfig) pushed.get("FoveationConfig");
        // One foveation config is marked present and the second absent, with minimum 0.25.
        assertTrue(foveation.is1stConfigPresent);
        assertFalse(foveation.is2ndConfigPresent);
        assertEquals(0.25, foveation.minimum, 0);
        VRConfigServiceConnector.StencilMeshConfigAttribute stencil =
                (VRConfigServiceConnector.StencilMeshConfigAttribute) pushed.get("StencilMeshConfig");
        assertTrue(stencil.enable);
        assertArrayEquals(new float[] {0.9f, 0.8f}, stencil.radius, 0);
        // Vertical offset 0.1 comes first and horizontal offset 0.2 second.
        assertArrayEquals(new float[] {0.1f, 0.2f}, (float[]) pushed.get("NeckModelOffset"), 1e-6f);
        // The array holds the tile, null, scale 1.5, 0 and extend height 0.25, in that order.
        assertArrayEquals(new Object[] {tile, null, 1.5f, 0f, 0.25f}, (Object[]) pushed.get("CustomizeChaperone"));
        headset.close();
    }

    @Test
    public void configChangeReachesThePlatformAndTheActivityAsksTheRuntime() throws Exception {
        Headset<RRClient> headset = VRActivityDecoratorTest.headset().launch();
        assertTrue(headset.runUntil(ShadowRenderBase::isRunning, 15000));
        Bundle update = new Bundle();
        update.putString("overlayControllerPosition", "0.5,0.25,-1.0");
        headset.service.api1.client.notifyConfigChanged(update);
        // The new translation is in the pushed map as soon as notifyConfigChanged returns, with no
        // looper run.
        assertArrayEquals(new float[] {0.5f, 0.25f, -1.0f}, (float[]) pushed.get("ControllerTranslation"), 0);

        headset.service.api1.configData.put("enableWaveVRServiceTextHint", "a&&b&&c");
        headset.service.api1.configBundle = update;
        // The values are changed after launch, so matching them shows the activity asks the
        // runtime on each call instead of reusing launch-time values.
        assertEquals("a&&b&&c", headset.activity().getConfigData("enableWaveVRServiceTextHint"));
        assertEquals("0.5,0.25,-1.0", headset.activity().getConfigBundle(null).getString("overlayControllerPosition"));
        headset.close();
    }
}

/*
 * Launches RRClient with a dex file in its assets and a binder registered under "InputMapper",
 * then checks the input-mapper plugin. The dex must be copied byte for byte into files/dex, the
 * plugin applied once, and the binder passed to it. It then follows WvrInput's devices: a request
 * for a device type yields a table row only for inputs that device has, and a detach removes both
 * the plugin's entry and the table.
 */
package com.htc.vr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.htc.vr.core.plugin.InputMapperPlugin;
import com.htc.vr.core.plugin.VRClientPlugin;
import com.ralrinix.rrclient.RRClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Headset;
import stubs.ShadowRenderBase;
import stubs.VRAssetManagerStandIn;
import stubs.WvrInput;

@RunWith(RobolectricTestRunner.class)
public class InputMapperPluginTest {
    @Test
    public void runtimePluginMapsInputAndItsTablesReachNative() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These are static, so they are reset; otherwise a plugin or count left by an earlier test
        // could satisfy the checks below.
        WvrInput.reset();
        InputMapperPlugin.current = null;
        VRClientPlugin.applied.set(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        Headset<RRClient> headset = new Headset<>(RRClient.class, intent);
        byte[] dex = "dex\n035\0plug-ins".getBytes();
        File shipped = File.createTempFile("vr.plugin.client", ".dex");
        Files.write(shipped.toPath(), dex);
        VRAssetManagerStandIn assets = new VRAssetManagerStandIn();
        assets.files.put("dex/vr.plugin.client.dex", shipped);
        headset.service.api1.assetManager = assets;
        IBinder module = new Binder();
        headset.service.api1.pluginModules.put("InputMapper", module);
        headset.launch();

        // Waits for both the plugin and the render loop, since the plugin can appear before the
        // loop is running.
        assertTrue(headset.runUntil(() -> InputMapperPlugin.current != null && ShadowRenderBase.isRunning(), 10000));
        InputMapperPlugin plugin = InputMapperPlugin.current;
        assertEquals(1, VRClientPlugin.applied.get());
        assertSame(module, plugin.module);
        File copied = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dex/vr.plugin.client.dex");
        assertArrayEquals(dex, Files.readAllBytes(copied.toPath()));

        // Device type 2 with only bit 17 set in its button mask (1 << 17 = 131072).
        DeviceInformation right = new DeviceInformation(1, 2, 1 << 17, 0, 0);
        WvrInput.devices.add(right);
        WvrInput.init(0);
        assertSame(right, plugin.devices.get(2));
        // The device has button 17 but not input 9: only 17 is mapped.
        WvrInput.setInputRequest(2, new int[] {17, 4, 0}, new int[] {9, 1, 0});
        InputAttribute[][] table = WvrInput.tables.get(2);
        assertEquals(1, table.length);
        assertEquals("(17, 1, 0)", table[0][0].toString());
        // The second column is the very object the plugin stored for the request, not an equal
        // copy.
        assertSame(plugin.requests.get(2)[0], table[0][1]);

        WvrInput.detach(right);
        // Detaching drops the device from the plugin and removes its table from native.
        assertFalse(plugin.devices.containsKey(2));
        assertFalse(WvrInput.tables.containsKey(2));
        headset.close();
        assertTrue(headset.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));
    }
}

package com.ralrinix.overlayexample;

import android.content.Intent;

import com.ralrinix.rrclient.RRClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import stubs.Headset;
import stubs.ShadowVRPlatform;

/**
 * Runs the example under Robolectric: RRClient on the headset's stand-ins (its PC at -DSetIP, else
 * 127.0.0.1:1) and the example overlay service next to it, joined by the overlay manager stand-in,
 * for -Dseconds=N (5 by default). The log goes to stdout, then the overlays the VR runtime holds.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayExampleStart {
    @Test
    public void run() throws Exception {
        // Robolectric's log goes to stdout, so the client's and the service's log lines show in
        // the run's output.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class)
                .putExtra("SetIP", System.getProperty("SetIP", "127.0.0.1:1"));
        Headset<RRClient> headset = new Headset<>(RRClient.class, intent).launch();
        ServiceController<ExampleOverlayService> overlayApp = Robolectric.buildService(ExampleOverlayService.class).create();
        // The property is in seconds and run takes milliseconds: the default 5 becomes 5000.
        headset.run(Long.getLong("seconds", 5) * 1000);
        ShadowVRPlatform runtime = Shadow.extract(ShadowVRPlatform.current());
        runtime.overlays.forEach((id, overlay) -> System.out.println("overlay " + id + ": type " + overlay.type
                + (overlay.shown ? ", shown" : ", hidden") + ", frames " + (overlay.frames.size() + overlay.surfaceFrames)));
        // The overlay service goes first, while the headset it is joined to is still open.
        overlayApp.destroy();
        headset.close();
    }
}

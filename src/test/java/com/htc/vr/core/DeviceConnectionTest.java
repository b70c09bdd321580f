/*
 * Runs RRClient under Robolectric and drives ShadowVRCoreBridge from a separate thread.
 * requestConnection must return the runtime connection's descriptor. requestServer must return -1
 * for a package that cannot be bound. Two requests for the same package must share one binding
 * while returning the descriptors the service handed out, in order. Only the second releaseServer
 * may unbind it.
 */
package com.htc.vr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.ralrinix.rrclient.RRClient;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Headset;
import stubs.ShadowRenderBase;
import stubs.PluginkitServiceStandIn;
import stubs.ShadowVRCoreBridge;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    private static final String KIT = "com.example.controllerkit";

    /** vrcore calls up from its own thread; the main looper runs meanwhile. */
    private static <T> T fromVrcore(Headset<RRClient> headset, ExecutorService vrcore, Callable<T> call) throws Exception {
        // Each call runs on the single vrcore thread. Meanwhile runUntil runs the main looper for
        // up to 5000 ms, so work the call posts to the main thread can finish. If the call threw,
        // result.get rethrows it wrapped.
        Future<T> result = vrcore.submit(call);
        assertTrue(headset.runUntil(result::isDone, 5000));
        return result.get();
    }

    @Test
    public void onePluginkitConnectionPerPackageReleasedOnTheLastShutdown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        Headset<RRClient> headset = new Headset<>(RRClient.class, intent);
        ParcelFileDescriptor runtimeConnection = ParcelFileDescriptor.open(File.createTempFile("vrcore", null),
                ParcelFileDescriptor.MODE_READ_WRITE);
        int runtimeFd = runtimeConnection.getFd();
        headset.service.api1.connection = runtimeConnection;
        PluginkitServiceStandIn kit = PluginkitServiceStandIn.install(app, KIT);
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.example.none", PluginkitServiceStandIn.CLASS));
        ExecutorService vrcore = Executors.newSingleThreadExecutor();
        headset.launch();
        assertTrue(headset.runUntil(ShadowRenderBase::isRunning, 10000));

        assertEquals(runtimeFd, (int) fromVrcore(headset, vrcore, ShadowVRCoreBridge::requestConnection));

        assertEquals(-1, (int) fromVrcore(headset, vrcore, () -> ShadowVRCoreBridge.requestServer("com.example.none")));
        // Counted after the failed request, so only the KIT binding is measured: bound + 1 after
        // two requests shows the second request reused the first binding.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        int first = fromVrcore(headset, vrcore, () -> ShadowVRCoreBridge.requestServer(KIT));
        int second = fromVrcore(headset, vrcore, () -> ShadowVRCoreBridge.requestServer(KIT));
        // handedOut lists the descriptors the service gave out, in order, so this checks that each
        // request passed its own descriptor back unchanged.
        assertEquals(kit.handedOut, java.util.Arrays.asList(first, second));
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());

        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        fromVrcore(headset, vrcore, () -> { ShadowVRCoreBridge.releaseServer(KIT); return null; });
        // The first release leaves one user, so nothing is unbound yet.
        assertEquals(unbound, shadowOf(app).getUnboundServiceConnections().size());
        fromVrcore(headset, vrcore, () -> { ShadowVRCoreBridge.releaseServer(KIT); return null; });
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        // The second release unbinds, and the bound count returns to its value before the
        // requests.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        vrcore.shutdown();
        headset.close();
        // Closing stops the render loop; the wait gives it up to 5000 ms.
        assertTrue(headset.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));
    }
}

package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.opengl.EGL14;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.vr.core.GLHelper;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositorInfo;
import com.htc.vr.core.VRCompositorLayerConfig;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;
import com.ralrinix.rrclient.RRClient;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Gpu;
import stubs.Headset;
import stubs.ShadowRenderBase;
import stubs.ShadowVRAndroidContext;
import stubs.ShadowVRPlatform;
import stubs.VRCompositorStandIn;
import stubs.VRServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteCompositorTest {
    /**
     * A camera manager whose register and unregister do nothing; tests only check which object the
     * context ends up holding.
     */
    private final IVRCameraManager mCamera = new IVRCameraManager.Stub() {
        public void registerCameraListener(IVRCameraListener listener) {
        }

        public void unregisterCameraListener(IVRCameraListener listener) {
        }
    };

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowVRPlatform.reset();
        Gpu.ShadowEGL.reset();
        Gpu.ShadowGL.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("svr");
        System.clearProperty("remoteCompositor");
    }

    private static Headset<RRClient> headset() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        return new Headset<>(RRClient.class, intent);
    }

    /**
     * The compositor is registered with its own info in a fresh manager, and the configuration
     * (true, true) goes to the service before launch. The wait requires a renderer, exactly one
     * EGL window and a running render base, for up to 10 s.
     */
    private static Headset<RRClient> launchWithCompositor(VRCompositorStandIn compositor) throws Exception {
        Headset<RRClient> headset = headset();
        VRCompositorStandIn.Manager manager = new VRCompositorStandIn.Manager();
        manager.registerCompositor(compositor, compositor.info);
        headset.service.api1.compositorManager = manager;
        headset.service.api1.clientConfiguration = new VRClientConfiguration(true, true).toBundle();
        headset.launch();
        assertTrue(headset.runUntil(() -> ShadowVRAndroidContext.renderer() != null
                && Gpu.ShadowEGL.windows.size() == 1 && ShadowRenderBase.isRunning(), 10000));
        return headset;
    }

    private static VRCompositorStandIn compositor() {
        // Eye width 1440 is half of the 2880 width, which matches the per-eye and full layer sizes
        // checked in the layer test.
        return new VRCompositorStandIn(new VRCompositorInfo(2880, 1600, 90f, 1440, 1600).toBundle());
    }

    private static float[] floats(FloatBuffer buffer) {
        float[] floats = new float[buffer.remaining()];
        // Reading from a duplicate copies the remaining floats without moving the caller's buffer
        // position.
        buffer.duplicate().get(floats);
        return floats;
    }

    @Test
    public void runtimeConfigurationChoosesCompositorAndCamera() throws Exception {
        // With svr set and configuration (true, false), the platform becomes WvrVRPlatform, one
        // listener is registered on an empty manager, the context gets no camera manager and the
        // old camera manager is used.
        System.setProperty("svr", "true");
        Headset<RRClient> remote = headset();
        VRCompositorStandIn.Manager manager = new VRCompositorStandIn.Manager();
        remote.service.api1.compositorManager = manager;
        remote.service.api1.cameraManager = mCamera;
        remote.service.api1.clientConfiguration = new VRClientConfiguration(true, false).toBundle();
        remote.launch();
        assertTrue(remote.runUntil(ShadowRenderBase::isRunning, 10000));
        assertEquals(new VRClientConfiguration(true, false), ShadowVRAndroidContext.current().getClientConfiguration());
        assertTrue(ShadowVRPlatform.current() instanceof WvrVRPlatform);
        assertEquals(1, manager.listeners.size());
        assertNull(ShadowVRAndroidContext.current().getCameraManager());
        assertTrue(VRClientCameraManager.getVRCameraManager() instanceof OldVRCameraManager);
        remote.close();
        assertTrue(remote.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));

        // A runtime whose call fails gives the defaults: local compositor, remote camera.
        System.clearProperty("svr");
        Headset<RRClient> failing = headset();
        // Service whose Api1 throws DeadObjectException from getClientConfiguration; getApi
        // returns that same Api1 for every level.
        VRServiceStandIn service = new VRServiceStandIn() {
            final Api1 mApi = new Api1() {
                @Override
                public Bundle getClientConfiguration(IVRClient_api1 client) throws RemoteException {
                    throw new DeadObjectException();
                }
            };

            @Override
            public IBinder getApi(int level) {
                return mApi;
            }
        };
        ((VRServiceStandIn.Api1) service.getApi(1)).cameraManager = mCamera;
        // Routes binding of VRServiceStandIn.COMPONENT to this failing service for the second
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(VRServiceStandIn.COMPONENT), VRServiceStandIn.COMPONENT, service);
        failing.launch();
        assertTrue(failing.runUntil(ShadowRenderBase::isRunning, 10000));
        // The failed call leaves the default configuration, passes mCamera through as a remote
        // camera manager and sets no compositor manager.
        assertEquals(new VRClientConfiguration(), ShadowVRAndroidContext.current().getClientConfiguration());
        assertSame(mCamera, ShadowVRAndroidContext.current().getCameraManager());
        assertTrue(VRClientCameraManager.getVRCameraManager() instanceof RemoteVRCameraManager);
        assertNull(ShadowVRAndroidContext.current().getCompositorManager());
        failing.close();
        assertTrue(failing.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));
    }

    @Test
    public void availableCompositorGetsADoubleWideLayerDrawnOnItsSurface() throws Exception {
        VRCompositorStandIn compositor = compositor();
        Headset<RRClient> headset = launchWithCompositor(compositor);
        VRAndroidContext context = ShadowVRAndroidContext.current();
        assertNotNull(context.getCompositor());
        assertEquals(1440, context.getCompositor().getInfo().getEyeWidth());
        // A compositor being present makes the double-wide renderer the one the context installed.
        assertSame(context.getDoubleWideRenderer(), ShadowVRAndroidContext.renderer());

        assertEquals(1, compositor.layers.size());
        VRCompositorStandIn.Layer layer = compositor.layers.get(0);
        assertEquals(2880, layer.width);
        assertEquals(1600, layer.height);
        // The layer's config sends the left eye render target to one list and the right eye target
        // to the other.
        assertEquals(new VRCompositorLayerConfig(
                        Arrays.asList(VRCompositorLayerConfig.Companion.getRenderTargetLeftEye()),
                        Arrays.asList(VRCompositorLayerConfig.Companion.getRenderTargetRightEye())),
                VRCompositorLayerConfig.Companion.from(layer.config));
        // The layer's surface is the one EGL window created, so rendering goes straight into the
        // compositor's surface.
        assertSame(layer.surface, Gpu.ShadowEGL.windows.get(0));

        // The runtime takes the compositor away from a binder thread; the call returns once the
        // main looper has run the listener, which only logs it.
        Thread unavailable = new Thread(() -> {
            try {
                headset.service.api1.compositorManager.unregisterCompositor(compositor);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        unavailable.start();
        // runUntil keeps pumping the main looper, which lets the blocked unregister call return;
        // the thread ending shows it did.
        assertTrue(headset.runUntil(() -> !unavailable.isAlive(), 5000));
        // Losing the compositor does not replace the renderer.
        assertSame(context.getDoubleWideRenderer(), ShadowVRAndroidContext.renderer());
        headset.close();
        assertTrue(headset.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));
    }

    @Test
    public void renderLoopDrawsTheEyesIntoTheirHalvesOfTheRuntimeCompositorsLayer() throws Exception {
        System.setProperty("remoteCompositor", "true");
        Headset<RRClient> headset = headset();
        // Takes the first compositor registered on the harness service's manager, before launch.
        VRCompositorStandIn compositor = (VRCompositorStandIn)
                ((VRCompositorStandIn.Manager) headset.service.api1.compositorManager).compositors.keySet().iterator().next();
        headset.launch();
        // Two swaps mean at least one full frame went through the loop.
        assertTrue(headset.runUntil(() -> Gpu.ShadowEGL.swaps.get() >= 2, 10000));
        assertEquals(1, compositor.layers.size());
        int[] eyes = ShadowRenderBase.eyeTextures;
        assertTrue(Gpu.ShadowGL.textures.contains(eyes[0]) && Gpu.ShadowGL.textures.contains(eyes[1]));
        // The first recorded vertex pointer holds the left-half target rect and the third the
        // right-half one, so each eye lands in its half of the layer.
        assertArrayEquals(floats(GLHelper.INSTANCE.createDirectBuffer(VRCompositorLayerConfig.Companion.getTargetRectLeftHalf())),
                Gpu.ShadowGL.pointers.get(0), 0f);
        assertArrayEquals(floats(GLHelper.INSTANCE.createDirectBuffer(VRCompositorLayerConfig.Companion.getTargetRectRightHalf())),
                Gpu.ShadowGL.pointers.get(2), 0f);
        // One swap a pair of eyes.
        int swaps = Gpu.ShadowEGL.swaps.get();
        // For example, 3 swaps need at least 6 draws.
        assertTrue(Gpu.ShadowGL.draws.get() >= 2 * swaps);

        // Once the compositor takes the surface away, the thread is detached and eyes draw nothing.
        compositor.layers.get(0).layer.surfaceDestroyed();
        assertTrue(EGL14.EGL_NO_SURFACE.equals(Gpu.ShadowEGL.current));
        // The draw count taken here must not change over the next 100 ms while no surface is
        // attached.
        int draws = Gpu.ShadowGL.draws.get();
        headset.run(100);
        assertEquals(draws, Gpu.ShadowGL.draws.get());
        headset.close();
        assertTrue(headset.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));
    }
}

/*
 * Drives the client camera manager on a simulated headset against two sources. One is a runtime
 * camera supplied through the camera manager placed on the service. When none is supplied, the
 * client uses the phone's own camera2 cameras. Runtime tests launch the client, wait until it
 * registers a listener with the runtime's manager, then fetch the manager singleton and read what
 * it hands to native through its shadow, which records frame bytes, frame size, a frame count and
 * pause states. The cases cover start and stop from native, chroma packing, a stop racing a
 * pending frame copy, zero-size cameras, pause and resume, and the phone camera's size choice and
 * permission check.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.htc.vr.core.VRCameraInfo;
import com.ralrinix.rrclient.RRClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import stubs.Headset;
import stubs.ShadowPhoneCamera;
import stubs.ShadowRenderBase;
import stubs.ShadowVRClientCameraManager;
import stubs.VRCameraManagerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * A 4x2 image has 8 luma bytes. At 4:2:0, each chroma plane has (4/2)*(2/2) = 2 bytes, which
     * is why U and V hold two values each.
     */
    private static final byte[] Y = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] U = {9, 10};
    private static final byte[] V = {11, 12};

    /** Launches the app on a headset whose runtime has this camera manager (null: none), until the runtime runs. */
    private static Headset<RRClient> launch(VRCameraManagerStandIn cameras) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        Headset<RRClient> headset = new Headset<>(RRClient.class, intent);
        // The camera manager is set before launch so the client finds it, or finds none when it is
        // null, as it connects.
        headset.service.api1.cameraManager = cameras;
        headset.launch();
        assertTrue(headset.runUntil(ShadowRenderBase::isRunning, 10000));
        return headset;
    }

    /** A runtime camera of 4x2 YUV_420_888 images. */
    private static VRCameraManagerStandIn runtimeCamera(boolean interleaved) {
        VRCameraManagerStandIn cameras = new VRCameraManagerStandIn();
        // The info bundle carries image type 1 and the 4x2 size that the getters are later
        // expected to report.
        cameras.camera.info = new VRCameraInfo(1, ImageFormat.YUV_420_888, 4, 2, 12).toBundle();
        cameras.camera.intrinsic = new float[] {300f, 300f, 2f, 1f, 0f};
        cameras.camera.y = Y;
        cameras.camera.u = U;
        cameras.camera.v = V;
        // With interleaved set, the frame handed to native is expected as NV12, meaning Y followed
        // by alternating U and V. Without it, the frame is Y, then the whole U plane, then the
        // whole V plane.
        cameras.camera.interleaved = interleaved;
        return cameras;
    }

    private static VRClientCameraManager connectedTo(Headset<RRClient> headset, VRCameraManagerStandIn cameras)
            throws InterruptedException {
        // The client counts as connected once it has added a listener to the runtime's manager.
        // Only after that does the test take the singleton from getVRCameraManager.
        assertTrue(headset.runUntil(() -> !cameras.listeners.isEmpty(), 10000));
        return VRClientCameraManager.getVRCameraManager();
    }

    @Test
    public void runtimeCameraStartedFromNativeDrawsFramesToNativeUntilStopped() throws Exception {
        VRCameraManagerStandIn cameras = runtimeCamera(false);
        Headset<RRClient> headset = launch(cameras);
        VRClientCameraManager camera = connectedTo(headset, cameras);
        // The shadow records each frame, its size and the count that the client passes to native.
        ShadowVRClientCameraManager runtime = Shadow.extract(camera);
        assertTrue(camera.hasCameraBinder());

        // Started before any size query.
        assertTrue(camera.startCameraFromNative());
        // Frames arrive on a background thread, so the test polls the count rather than checking
        // it once.
        assertTrue(headset.runUntil(() -> runtime.frames.get() > 0, 5000));
        // Planar packing: the 8 Y bytes, then the 2 U bytes, then the 2 V bytes, 12 bytes in all.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, runtime.frame);
        assertEquals(4, runtime.frameWidth);
        assertEquals(2, runtime.frameHeight);
        assertEquals(4, camera.getCameraImageWidth());
        assertEquals(2, camera.getCameraImageHeight());
        assertEquals(ImageFormat.YUV_420_888, camera.getCameraImageFormat());
        assertEquals(1, camera.getCameraImageType());
        assertArrayEquals(cameras.camera.intrinsic, camera.getCameraIntrinsic(), 0f);
        assertTrue(camera.getCameraFrameTimestamp() > 0);

        assertTrue(camera.stopCameraFromNative());
        // Stopping must take the client's surface back off the runtime camera.
        assertTrue(cameras.camera.surfaces.isEmpty());
        headset.close();
        // Closing the headset removes the listener the client registered.
        assertTrue(cameras.listeners.isEmpty());
    }

    @Test
    public void interleavedChromaIsPackedAsNv12() throws Exception {
        VRCameraManagerStandIn cameras = runtimeCamera(true);
        Headset<RRClient> headset = launch(cameras);
        VRClientCameraManager camera = connectedTo(headset, cameras);
        ShadowVRClientCameraManager runtime = Shadow.extract(camera);

        assertTrue(camera.startCameraFromNative());
        assertTrue(headset.runUntil(() -> runtime.frames.get() > 0, 5000));
        // NV12 pairs chroma by sample, U0 V0 U1 V1, giving 9, 11, 10, 12 after the 8 luma bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 10, 12}, runtime.frame);
        camera.stopCameraFromNative();
        headset.close();
    }

    /**
     * True when a thread of exactly this name is waiting to enter a monitor. It is used to see the
     * image reader's background thread stuck on the frame-copy lock.
     */
    private static boolean blocked(String thread) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals(thread) && t.getState() == Thread.State.BLOCKED);
    }

    @Test
    public void stopEndsWhileAFrameWaitsToBeCopiedAndAfterTheCameraWentAway() throws Exception {
        VRCameraManagerStandIn cameras = runtimeCamera(false);
        Headset<RRClient> headset = launch(cameras);
        // The cast exposes ImageReaderSync, the lock that the frame copy takes.
        RemoteVRCameraManager camera = (RemoteVRCameraManager) connectedTo(headset, cameras);
        assertTrue(camera.startCameraFromNative());
        Thread stop = new Thread(camera::stopCameraFromNative);
        // The stop comes while a frame waits for the copy before it.
        synchronized (camera.ImageReaderSync) {
            // While the test holds the lock, the image reader thread blocks mid-delivery, so a
            // frame is pending when the stop begins.
            assertTrue(headset.runUntil(() -> blocked("CameraBackgroundForImageReader"), 5000));
            stop.start();
            // The lock is released only after the stop thread is itself blocked, so the stop is
            // caught waiting while the copy is held.
            assertTrue(headset.runUntil(() -> stop.getState() == Thread.State.BLOCKED, 5000));
        }
        // Once the lock is free, the stop has five seconds to finish; a thread still alive means
        // the stop hung.
        stop.join(5000);
        assertFalse(stop.isAlive());

        // The runtime drops its surfaces and reports its camera unavailable.
        assertTrue(camera.startCameraFromNative());
        // The runtime clears its surfaces and then reports the camera unavailable through the
        // first registered listener, so the stop that follows runs against a camera already gone.
        cameras.camera.surfaces.clear();
        cameras.listeners.get(0).onCameraUnavailable(cameras.camera);
        Thread again = new Thread(camera::stopCameraFromNative);
        again.start();
        again.join(5000);
        assertFalse(again.isAlive());
        headset.close();
    }

    @Test
    public void aCameraWithoutSizeFailsEachStart() throws Exception {
        VRCameraManagerStandIn cameras = runtimeCamera(false);
        // Width and height of 0.
        cameras.camera.info = new VRCameraInfo(1, ImageFormat.YUV_420_888, 0, 0, 12).toBundle();
        Headset<RRClient> headset = launch(cameras);
        VRClientCameraManager camera = connectedTo(headset, cameras);
        assertEquals(VRCamera.CAMERASTATE_UNKNOWN, camera.startCamera());
        // A second call checks that a failed start does not change what the next start returns.
        assertEquals(VRCamera.CAMERASTATE_UNKNOWN, camera.startCamera());
        headset.close();
    }

    @Test
    public void pauseStopsTheUserStartedCameraAndResumeStartsItAgain() throws Exception {
        VRCameraManagerStandIn cameras = runtimeCamera(false);
        Headset<RRClient> headset = launch(cameras);
        VRClientCameraManager camera = connectedTo(headset, cameras);
        ShadowVRClientCameraManager runtime = Shadow.extract(camera);

        // A camera the user has not started stays off.
        headset.pause();
        headset.resume();
        // Pausing and resuming with no camera started adds no surface and records no state.
        assertTrue(cameras.camera.surfaces.isEmpty());
        assertTrue(runtime.states.isEmpty());

        assertTrue(camera.startCameraFromNative());
        // After a start, pause removes the surface and the shadow records true. Resume adds one
        // surface back and records false.
        headset.pause();
        assertTrue(cameras.camera.surfaces.isEmpty());
        assertEquals(Arrays.asList(true), runtime.states);
        headset.resume();
        assertEquals(1, cameras.camera.surfaces.size());
        assertEquals(Arrays.asList(true, false), runtime.states);
        // The count is taken now, because frames from before the pause would already satisfy a
        // plain positive check.
        int frames = runtime.frames.get();
        assertTrue(headset.runUntil(() -> runtime.frames.get() > frames, 5000));
        headset.close();
    }

    @Test
    public void aManagerMadeByCreatePausesAndResumesItsOwnCamera() throws Exception {
        VRCameraManagerStandIn cameras = runtimeCamera(false);
        // Built by create and driven by hand (init, service connected, resume) with no headset.
        // Pause and resume on this manager must still remove and restore its surface.
        VRClientCameraManager camera = VRClientCameraManager.create(RuntimeEnvironment.getApplication(), cameras);
        camera.initCameraResource();
        camera.onServiceConnected();
        camera.onResume();
        assertTrue(camera.startCameraFromNative());
        camera.onPause();
        assertTrue(cameras.camera.surfaces.isEmpty());
        camera.onResume();
        assertEquals(1, cameras.camera.surfaces.size());
        camera.stopCameraFromNative();
        camera.releaseCameraResource();
    }

    /** The phone has a front camera and then a back one, whose scene is an interleaved 1280x720 picture. */
    private static byte[] phoneCameras() {
        // The front camera is listed first, so the client must choose by facing rather than take
        // the first camera it sees.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowFront = Shadow.extract(front);
        shadowFront.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowFront.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The back camera offers three sizes, and the test expects 1280x720 to be opened.
        shadowBack.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowBack.set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, new float[] {900f, 900f, 640f, 360f, 0f});
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", front);
        shadowOf(manager).addCamera("1", back);

        // NV12 needs 1280*720 = 921600 luma bytes plus 2 * 230400 chroma bytes, 1382400 bytes in
        // all.
        byte[] packed = new byte[1280 * 720 * 3 / 2];
        ShadowPhoneCamera.y = new byte[1280 * 720];
        ShadowPhoneCamera.u = new byte[1280 * 720 / 4];
        ShadowPhoneCamera.v = new byte[1280 * 720 / 4];
        Arrays.fill(ShadowPhoneCamera.y, (byte) 16);
        Arrays.fill(packed, 0, 1280 * 720, (byte) 16);
        // U byte i and V byte i+7 sit side by side after the luma. For example, i = 0 puts U=0 at
        // offset 921600 and V=7 at 921601. Larger values wrap through the byte cast.
        for (int i = 0; i < ShadowPhoneCamera.u.length; i++) {
            ShadowPhoneCamera.u[i] = (byte) i;
            ShadowPhoneCamera.v[i] = (byte) (i + 7);
            packed[1280 * 720 + 2 * i] = (byte) i;
            packed[1280 * 720 + 2 * i + 1] = (byte) (i + 7);
        }
        // The phone camera delivers interleaved chroma, matching the NV12 layout built above.
        ShadowPhoneCamera.interleaved = true;
        return packed;
    }

    private static VRClientCameraManager connectedToPhoneCamera(Headset<RRClient> headset, VRClientCameraManager before)
            throws InterruptedException {
        // When the client falls back to the phone camera, it replaces the singleton, so the test
        // waits until it differs from the one seen before launch.
        assertTrue(headset.runUntil(() -> VRClientCameraManager.getVRCameraManager() != before, 10000));
        return VRClientCameraManager.getVRCameraManager();
    }

    @Test
    public void phoneCameraOpensTheBackCameraNearest720pAndSendsItsFrames() throws Exception {
        // CAMERA is granted before launch; the last test leaves it out and expects a denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        byte[] packed = phoneCameras();
        VRClientCameraManager before = VRClientCameraManager.getVRCameraManager();
        // With no runtime camera manager, the client uses the phone's cameras.
        Headset<RRClient> headset = launch(null);
        VRClientCameraManager camera = connectedToPhoneCamera(headset, before);
        ShadowVRClientCameraManager runtime = Shadow.extract(camera);
        // No binder, since this camera is local rather than supplied by the runtime.
        assertFalse(camera.hasCameraBinder());
        assertEquals(1280, camera.getCameraImageWidth());
        assertEquals(720, camera.getCameraImageHeight());

        assertTrue(camera.startCameraFromNative());
        assertTrue(headset.runUntil(() -> runtime.frames.get() > 0, 5000));
        assertArrayEquals(packed, runtime.frame);
        assertEquals(1280, runtime.frameWidth);
        assertEquals(720, runtime.frameHeight);
        // The intrinsics come from the back camera's LENS_INTRINSIC_CALIBRATION.
        assertArrayEquals(new float[] {900f, 900f, 640f, 360f, 0f}, camera.getCameraIntrinsic(), 0f);
        // A second start while the camera runs returns CAMERASTATE_ALREADY_IN_USE.
        assertEquals(VRCamera.CAMERASTATE_ALREADY_IN_USE, camera.startCamera());

        assertTrue(camera.stopCameraFromNative());
        headset.close();
    }

    @Test
    public void phoneCameraWithoutPermissionIsDenied() throws Exception {
        phoneCameras();
        VRClientCameraManager before = VRClientCameraManager.getVRCameraManager();
        Headset<RRClient> headset = launch(null);
        VRClientCameraManager camera = connectedToPhoneCamera(headset, before);

        // Without CAMERA permission, startCamera returns CAMERASTATE_PERMISSION_DENIED even though
        // cameras exist.
        assertEquals(VRCamera.CAMERASTATE_PERMISSION_DENIED, camera.startCamera());
        headset.close();
    }
}

/*
 * Stand-in for the VR runtime service's camera manager and its camera (IVRCameraManager and
 * IVRCamera of com.htc.vr.core.server/.VRService): the manager keeps its listeners and tells each
 * new one at once that the camera is available; the camera answers its info bundle and intrinsics
 * from what it was given, and draws its picture (Y, U and V samples, U and V interleaved or not)
 * into each registered surface at 30 frames a second until the surface is unregistered.
 */
package stubs;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.htc.vr.core.IVRCamera;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.IVRCameraManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VRCameraManagerStandIn extends IVRCameraManager.Stub {
    private static final String TAG = "VRCameraManagerStandIn";
    private static final long FRAME_MS = 33;

    public final Camera camera = new Camera();
    public final List<IVRCameraListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerCameraListener(IVRCameraListener listener) throws RemoteException {
        Log.i(TAG, "registerCameraListener");
        listeners.add(listener);
        listener.onCameraAvailable(camera);
    }

    @Override
    public void unregisterCameraListener(IVRCameraListener listener) {
        Log.i(TAG, "unregisterCameraListener");
        listeners.remove(listener);
    }

    public static class Camera extends IVRCamera.Stub {
        public volatile Bundle info;
        public volatile float[] intrinsic;
        public volatile byte[] y;
        public volatile byte[] u;
        public volatile byte[] v;
        public volatile boolean interleaved;
        /** The surface each client (by its token) has registered. */
        public final Map<IBinder, Surface> surfaces = new ConcurrentHashMap<>();
        private final Map<IBinder, Thread> mDrawers = new ConcurrentHashMap<>();

        @Override
        public Bundle getVRCameraInfo(IBinder token) {
            return info;
        }

        @Override
        public float[] getStereoCameraIntrinsic(IBinder token) {
            return intrinsic;
        }

        @Override
        public void registerImageUpdateSurface(final IBinder token, final Surface surface) {
            Log.i(TAG, "registerImageUpdateSurface");
            surfaces.put(token, surface);
            Thread drawer = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (surfaces.get(token) == surface) {
                            ShadowYuvImage.draw(surface, y, u, v, interleaved);
                            Thread.sleep(FRAME_MS);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }, "VRCameraStandIn");
            mDrawers.put(token, drawer);
            drawer.start();
        }

        @Override
        public void unregisterImageUpdateSurface(IBinder token) throws RemoteException {
            Log.i(TAG, "unregisterImageUpdateSurface");
            surfaces.remove(token);
            Thread drawer = mDrawers.remove(token);
            if (drawer != null) {
                try {
                    drawer.join();
                } catch (InterruptedException e) {
                    throw new RemoteException("interrupted");
                }
            }
        }
    }
}

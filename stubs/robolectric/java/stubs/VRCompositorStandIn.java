/*
 * Stand-in for the VR runtime's remote compositor (in com.htc.vr.core.server, another app on the
 * headset): a compositor that keeps its info bundle and the layers registered with it, and hands
 * each layer a Surface when it is registered (and takes it away when it is unregistered); and a
 * compositor manager that keeps the compositors the runtime registers and the subscribed listeners,
 * and tells each listener of each compositor as it comes and goes.
 */
package stubs;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.htc.vr.core.IVRCompositor;
import com.htc.vr.core.IVRCompositorLayer;
import com.htc.vr.core.IVRCompositorListener;
import com.htc.vr.core.IVRCompositorManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VRCompositorStandIn extends IVRCompositor.Stub {
    public final Bundle info;
    public final List<Layer> layers = new CopyOnWriteArrayList<>();
    public final Map<IBinder, Surface> outputSurfaces = new ConcurrentHashMap<>();

    public static class Layer {
        public IVRCompositorLayer layer;
        public int width;
        public int height;
        public int order;
        public Bundle config;
        public Surface surface;
    }

    public VRCompositorStandIn(Bundle info) {
        this.info = info;
    }

    @Override
    public void registerOutputSurface(IBinder token, Surface surface, int width, int height) {
        outputSurfaces.put(token, surface);
    }

    @Override
    public void unregisterOutputSurface(IBinder token) {
        outputSurfaces.remove(token);
    }

    @Override
    public void registerLayer(IVRCompositorLayer layer, int width, int height, int order, Bundle config)
            throws RemoteException {
        Layer registered = new Layer();
        registered.layer = layer;
        registered.width = width;
        registered.height = height;
        registered.order = order;
        registered.config = config;
        registered.surface = new Surface(new SurfaceTexture(0));
        layers.add(registered);
        layer.surfaceCreated(registered.surface);
    }

    @Override
    public void unregisterLayer(IVRCompositorLayer layer) throws RemoteException {
        for (Layer registered : layers) {
            if (registered.layer.asBinder() == layer.asBinder()) {
                layers.remove(registered);
                layer.surfaceDestroyed();
                registered.surface.release();
            }
        }
    }

    public static class Manager extends IVRCompositorManager.Stub {
        public final Map<IVRCompositor, Bundle> compositors = new ConcurrentHashMap<>();
        public final List<IVRCompositorListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void registerCompositor(IVRCompositor compositor, Bundle info) throws RemoteException {
            compositors.put(compositor, info);
            for (IVRCompositorListener listener : listeners) {
                listener.compositorAvailable(compositor, info);
            }
        }

        /** Listeners wait for their main looper here, so the runtime calls this off the main thread. */
        @Override
        public void unregisterCompositor(IVRCompositor compositor) throws RemoteException {
            compositors.remove(compositor);
            for (IVRCompositorListener listener : listeners) {
                listener.compositorUnavailable(compositor);
            }
        }

        @Override
        public void subscribeListener(IVRCompositorListener listener) throws RemoteException {
            listeners.add(listener);
            for (Map.Entry<IVRCompositor, Bundle> compositor : compositors.entrySet()) {
                listener.compositorAvailable(compositor.getKey(), compositor.getValue());
            }
        }

        @Override
        public void unsubscribeListener(IVRCompositorListener listener) {
            for (IVRCompositorListener subscribed : listeners) {
                if (subscribed.asBinder() == listener.asBinder()) {
                    listeners.remove(subscribed);
                }
            }
        }
    }
}

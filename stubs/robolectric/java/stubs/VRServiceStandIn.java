/*
 * Stand-in for the headset's VR runtime service, com.htc.vr.core.server/.VRService (another app on
 * the headset): it offers API level 1 ("3.0.4"), keeps the registered client and what it was told,
 * and tells the client that the server is ready (serverReady on the main looper) once the client
 * has started or resumed it, as the runtime does when the headset is ready. Its getters answer from
 * what it was given (null until then). With -DremoteCompositor=true it composites for the client:
 * its client configuration has the remote compositor on, and its compositor manager holds a
 * compositor of the headset's display, each eye half of it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;

import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositorInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VRServiceStandIn extends IVRService.Stub {
    private static final String TAG = "VRServiceStandIn";
    public static final ComponentName COMPONENT =
            new ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRService");

    public volatile int minApi = 1;
    public volatile int maxApi = 1;
    public final Api1 api1 = new Api1();

    /** Hands a new stand-in to Robolectric for the intent the client binds with. */
    public static VRServiceStandIn install(Application application) {
        VRServiceStandIn service = new VRServiceStandIn();
        if (Boolean.getBoolean("remoteCompositor")) {
            service.api1.clientConfiguration = new VRClientConfiguration(true, true).toBundle();
            Display display = application.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            Point size = new Point();
            display.getRealSize(size);
            VRCompositorStandIn compositor = new VRCompositorStandIn(new VRCompositorInfo(
                    size.x, size.y, display.getRefreshRate(), size.x / 2, size.y).toBundle());
            VRCompositorStandIn.Manager manager = new VRCompositorStandIn.Manager();
            manager.compositors.put(compositor, compositor.info);
            service.api1.compositorManager = manager;
        }
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(COMPONENT.getPackageName(), COMPONENT.getClassName()),
                COMPONENT, service);
        return service;
    }

    @Override
    public int getMinApiVersion() {
        return minApi;
    }

    @Override
    public int getMaxApiVersion() {
        return maxApi;
    }

    @Override
    public IBinder getApi(int level) {
        return level == 1 ? api1 : null;
    }

    public static class Api1 extends IVRService_api1.Stub {
        public volatile IVRClient_api1 client;
        public volatile Bundle clientInfo;
        public volatile boolean started;
        public volatile boolean resumed;
        public volatile boolean focused;
        public volatile boolean readySent;
        /** What the runtime found when it got ready: an HMD on an external display, a screen to dim. */
        public volatile boolean hasExternalDisplay;
        public volatile boolean dimScreen;
        public volatile Bundle configBundle;
        public final Map<String, String> configData = new ConcurrentHashMap<>();
        public volatile ParcelFileDescriptor connection;
        public volatile IVRServiceExtension_api1 extension;
        public volatile Bundle clientConfiguration;
        public volatile IVRCompositorManager compositorManager;
        public volatile IVRCameraManager cameraManager;
        public volatile IVRAssetManager assetManager;
        public final Map<String, IBinder> pluginModules = new ConcurrentHashMap<>();

        @Override
        public String getApiVersion() {
            return "3.0.4";
        }

        @Override
        public void registerClient(IVRClient_api1 client, Bundle info) {
            Log.i(TAG, "registerClient " + info);
            this.client = client;
            clientInfo = info;
        }

        @Override
        public void unregisterClient(IVRClient_api1 client) {
            Log.i(TAG, "unregisterClient");
            if (this.client != null && this.client.asBinder() == client.asBinder()) {
                this.client = null;
            }
        }

        @Override
        public void startServer(IVRClient_api1 client, boolean validate) {
            Log.i(TAG, "startServer validate=" + validate);
            started = true;
            ready(client);
        }

        @Override
        public void stopServer(IVRClient_api1 client) {
            Log.i(TAG, "stopServer");
            started = false;
        }

        @Override
        public void resumeServer(IVRClient_api1 client) {
            Log.i(TAG, "resumeServer");
            resumed = true;
            ready(client);
        }

        @Override
        public void suspendServer(IVRClient_api1 client) {
            Log.i(TAG, "suspendServer");
            resumed = false;
        }

        @Override
        public void notifyClientFocusd(IVRClient_api1 client, boolean focused) {
            Log.i(TAG, "notifyClientFocusd " + focused);
            this.focused = focused;
        }

        private void ready(final IVRClient_api1 client) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        client.serverReady(hasExternalDisplay, dimScreen);
                        readySent = true;
                    } catch (RemoteException e) {
                        Log.e(TAG, "serverReady", e);
                    }
                }
            });
        }

        @Override
        public ParcelFileDescriptor makeConnection() {
            return connection;
        }

        @Override
        public Bundle getConfigBundle(String key) {
            return configBundle;
        }

        @Override
        public String getConfigData(String key) {
            return configData.get(key);
        }

        @Override
        public IVRServiceExtension_api1 getExtension_2() {
            return extension;
        }

        @Override
        public Bundle getClientConfiguration(IVRClient_api1 client) throws RemoteException {
            return clientConfiguration;
        }

        @Override
        public IVRCompositorManager getCompositorManager(IVRClient_api1 client) {
            return compositorManager;
        }

        @Override
        public IVRCameraManager getCameraManager(IVRClient_api1 client) {
            return cameraManager;
        }

        @Override
        public IVRAssetManager getAssetManager(IVRClient_api1 client) {
            return assetManager;
        }

        @Override
        public IBinder getPluginModule(IVRClient_api1 client, String key) {
            return pluginModules.get(key);
        }
    }
}

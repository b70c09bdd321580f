/*
 * Binds the owning Activity to the VR runtime service, checks that the service supports API level
 * 1, registers the activity as a client and forwards the Activity lifecycle to the service.
 * onCreate starts an asynchronous bind. When mConnection receives the binder, it fetches the api1
 * interface and registers mToken with a description bundle. It then starts the server and replays
 * the started/stopped and focus state that the lifecycle methods recorded in mActive and mFocused.
 * Server callbacks on mToken and on the OEM client are posted to the UI thread and reach the
 * current Listener. Accessors return null or defaults while mService is null.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.vr.R;
import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositorManager;
import com.htc.vr.sdk.frontend.ClientEnvironmentChecker;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

/**
 * The class helps to bind wave vr service and customize the application in user-definable ways.
 */
public class VRActivityDecorator {
    private static final String TAG = "VRCORE Decorator";
    /**
     * Package of the runtime service; it builds the bind intent and is read again for manifest
     * metadata in getRuntimeVersion and for the versionCode in registerToOEM.
     */
    private static final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    private static final String SERVICE_CLASS_NAME = SERVICE_PACKAGE_NAME + ".VRService";
    protected final Activity mOwner;
    protected final ClientEnvironmentChecker mEnvironmentChecker;
    /**
     * True for a VR activity. It is sent to the server as "validate", passed to startServer, and
     * keeps finishActivity from closing the owner by itself.
     */
    protected final boolean mEnableUserValidation;

    /**
     * The only API level this client speaks. onServiceConnected gives up when the server's [min,
     * max] range excludes it: min=2 max=4 rejects it, min=1 max=3 accepts it.
     */
    private static final int USE_SERVICE_API = 1;
    /**
     * Threshold on the service package's versionCode. At or above it, the OEM binder gets the
     * locked register/unregister calls; below it, the plain ones.
     */
    private static final int OEM_TARGET_VERSION_2 = 3000003;

    /**
     * Passing messages from the VRActivityDecorator through this Listener.
     *
     * <p>You can set custom listeners by {@link #setListener(Listener)}.</p>
     *
     * <p>Your listener will receive messages like below:</p>
     * <ul>
     *     <li>{@link Listener#onConnected()}</li>
     *     <li>{@link Listener#onServerReady(boolean)}</li>
     *     <li>{@link Listener#onRequestScreenshot(int)}</li>
     *     <li>{@link Listener#onConfigChanged(Bundle)}</li>
     *     <li>...</li>
     * </ul>
     */
    public static class Listener {
        /**
         * A callback passing message after the application has connected to the application framework.
         */
        public void onConnected() {}

        /**
         * A callback notifying vr app to finish.
         */
        public void onFinishActivity() {}

        /**
         * A callback notifying that the vr environment of the activity is ready.
         */
        public void onServerReady(boolean hasExternalDisplay) {}

        /**
         * A callback notifying screenshot manager to
         * allocate resource and send message to vrlauncher.
         */
        public void onRequestScreenshot(int type) {}

        /**
         * A callback notifying someone to update new configuration bundle.
         */
        public void onConfigChanged(Bundle config) {}
    }

    /**
     * A no-op default, so server callbacks that arrive before setListener still have a target;
     * setListener rejects null to keep this field non-null.
     */
    private Listener mListener = new Listener();

    /**
     * isVRActivity becomes mEnableUserValidation; the environment checker created here later
     * receives the dim-screen flag from serverReady.
     */
    public VRActivityDecorator(Activity owner, boolean isVRActivity) {
        mOwner = owner;
        mEnableUserValidation = isVRActivity;
        mEnvironmentChecker = new ClientEnvironmentChecker(owner);
    }

    /**
     * Defaults to a non-VR activity, which the token's finishActivity callback closes directly.
     */
    public VRActivityDecorator(Activity owner) {
        this(owner, false);
    }

    /**
     * Replaces the activity content with the error layout, writing the message into both the left
     * and right text views, and skips a view that is absent. The owner is then finished later on
     * the main looper.
     */
    private void showMessageAndFinish(String message) {
        Log.e(TAG, message);
        View v = LayoutInflater.from(mOwner).inflate(R.layout.error_layout, null);
        TextView tv = (TextView) v.findViewById(R.id.left);
        if (tv != null) {
            tv.setText(message);
        }
        tv = (TextView) v.findViewById(R.id.right);
        if (tv != null) {
            tv.setText(message);
        }
        mOwner.setContentView(v);
        // The 5000 ms delay keeps the message on screen before finish; the caller returns right
        // away and does not wait for it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mOwner.finish();
            }
        }, 5000);
    }

    /**
     * Null until onServiceConnected assigns it, and null again after onServiceDisconnected; the
     * public methods that call it test for null first and then do nothing or return a default.
     */
    private IVRService_api1 mService;
    private IVRCameraManager mCameraManager;
    /**
     * Callback object handed to the server. It also serves as the client identity in every
     * IVRService_api1 call. Its methods run on binder threads, so those that touch the listener or
     * the activity post to the UI thread.
     */
    private IVRClient_api1 mToken = new IVRClient_api1.Stub() {

        @Override
        public void serverReady(final boolean hasExternalDisplay, final boolean dimScreen) throws RemoteException {
            Log.d(TAG, "IVRClient_api1::serverReady");
            // Both the dim flag update and the listener call run together on the UI thread, in
            // that order.
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEnvironmentChecker.setDimScreen(dimScreen);
                    mListener.onServerReady(hasExternalDisplay);
                }
            });
        }

        @Override
        public void finishActivity() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::finishActivity");
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onFinishActivity();
                    // A VR activity is left to its listener to close; only a non-VR activity is
                    // finished here.
                    if (!mEnableUserValidation) {
                        Log.i(TAG, "finish non VR Activity");
                        mOwner.finish();
                    }
                }
            });
        }

        @Override
        public String getSDKVersion() throws RemoteException {
            // Returns the same fixed version string that onServiceConnected sends as buildVersion
            // and compares with the server's getApiVersion.
            Log.d(TAG, "IVRClient_api1::getSDKVersion = 3.0.4");
            return "3.0.4";
        }

        @Override
        public InteractionMode getInteractionMode() throws RemoteException {
            // Runs on the calling binder thread without posting and converts the native integer
            // with InteractionMode.intToEnum.
            Log.d(TAG, "IVRClient_api1::getInteractionMode");
            // Query native layer.
            return InteractionMode.intToEnum(VRJniBridge.nativeGetInteractionMode());
        }

        @Override
        public void updateOEMInternalBinder(IBinder oemBinder) throws RemoteException {
            Log.d(TAG, "IVRClient_api1::updateOEMInternalBinder: oemBinder " + oemBinder);
            // Replaces any earlier OEM binder and registers at once. onResume registers again and
            // onPause unregisters, so OEM registration follows focus.
            mOEMInternalBinder = IVRCustomizedOEMService_api1.Stub.asInterface(
                    oemBinder);
            registerToOEM();
        }

        @Override
        public void notifyConfigChanged(final Bundle config) throws RemoteException {
            Log.d(TAG, "IVRClient_api1::notifyConfigChanged");
            // The bundle is stored on the binder thread, while the listener receives it later on
            // the UI thread.
            mOEMConfigBundle = config;
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigChanged(config);
                }
            });
        }
    };

    /**
     * mActive and mFocused record lifecycle state even while unbound, so onServiceConnected can
     * replay resume/suspend and focus once the connection arrives.
     */
    private boolean mActive = false;
    private boolean mFocused = false;
    /**
     * Connection passed to bindService in onCreate and to unbindService in onDestroy; its
     * callbacks drive the whole registration sequence.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "[CheckPoint_B] onServiceConnected: " + mOwner.getApplicationContext().getPackageName());

            IVRService vrservice = IVRService.Stub.asInterface(service);
            // A RemoteException anywhere in this block skips every remaining step. For example, a
            // failure in registerClient also skips startServer, the state replay and the native
            // bridge setup.
            try {
                int min = vrservice.getMinApiVersion();
                int max = vrservice.getMaxApiVersion();
                // On a range mismatch the error is shown, the activity finishes after the delay,
                // and mService stays null.
                if (USE_SERVICE_API < min || USE_SERVICE_API > max) {
                    final String errorMsg = String.format(
                            "Api%d is not supported by the server: min=%d max=%d", USE_SERVICE_API,
                            min, max);
                    showMessageAndFinish(errorMsg);
                    return;
                }

                // Asks for the binder of the agreed API level and wraps it as the api1 interface
                // used by every other method.
                IBinder api = vrservice.getApi(USE_SERVICE_API);
                mService = IVRService_api1.Stub.asInterface(api);
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 getApiVersion");

                String serverVersion = mService.getApiVersion();
                // A version mismatch is only logged; the connection continues as normal.
                if (!"3.0.4".equals(serverVersion)) {
                    String errorMsg = mOwner.getPackageName()
                            + " version is not compatible. client:3.0.4"
                            + " server: " + serverVersion;
                    Log.w(TAG, "RuntimeException: " + errorMsg);
                }
                // onConnected fires before registerClient and startServer, so a listener that
                // queries the service here does so before the client is registered.
                mListener.onConnected();
                // Describes the client to the server: native SDK level, build string, validation
                // flag, application info and, when it resolves, this activity's info.
                Bundle bundle = new Bundle();
                bundle.putInt("APILevel", VRJniBridge.nativeGetWaveSDKVersion());
                bundle.putString("buildVersion", "3.0.4");
                bundle.putBoolean("validate", mEnableUserValidation);
                bundle.putParcelable("applicationInfo", mOwner.getApplicationContext().getApplicationInfo());
                // If the activity cannot be found, activityInfo is simply left out of the bundle
                // and registration goes on.
                try {
                    ComponentName component = mOwner.getComponentName();
                    PackageManager packageManager = mOwner.getApplicationContext().getPackageManager();
                    ActivityInfo activityInfo = packageManager.getActivityInfo(component, 0);
                    bundle.putParcelable("activityInfo", activityInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 registerClient");
                // The calls run in this order: register, start, replay the started/stopped state
                // from mActive, then the focus state from mFocused. Each call names the client by
                // mToken.
                mService.registerClient(mToken, bundle);
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 startServer");
                mService.startServer(mToken, mEnableUserValidation);
                // Example: onStart ran before the bind finished, so mActive is true and
                // resumeServer is sent now instead of suspendServer.
                if (mActive) {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 resumeServer");
                    mService.resumeServer(mToken);
                } else {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 suspendServer");
                    mService.suspendServer(mToken);
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 notifyClientFocusd");
                mService.notifyClientFocusd(mToken, mFocused);

                // The native bridge asks for its connection through this callback. It returns null
                // when the service is gone or the remote call fails, so callers must handle a null
                // descriptor.
                VRCoreBridge.setActions(new VRCoreBridge.Actions() {
                    @Override
                    public ParcelFileDescriptor makeConnection() {
                        // mService is read when the native side asks, not when the callback is
                        // installed, so after a disconnect this yields null instead of using a
                        // dead binder.
                        if (mService == null) {
                            return null;
                        }
                        try {
                            Log.d(TAG, "VRActivityDecorator::setActions, callIVRService_api1 makeConnection");
                            return mService.makeConnection();
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                        return null;
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, mOwner.getApplicationContext().getPackageName() + "is disconnected with vr server");
            // Clearing mService turns the lifecycle and accessor methods into no-ops or defaults
            // until a new connection arrives.
            mService = null;
            Log.d(TAG, "VRActivityDecorator::onServiceDisconnected");
            // Only the listener is told here. Unlike the token's finishActivity, a non-VR activity
            // is not finished by this path.
            mListener.onFinishActivity();
            // The camera manager is told about the disconnect only if one exists.
            if (VRClientCameraManager.getVRCameraManager() != null) {
                VRClientCameraManager.getVRCameraManager().onServiceDisconnected();
            }
        }
    };

    /**
     * Set only by updateOEMInternalBinder. While it is null, registerToOEM, the unregister in
     * onPause and sendScreenshot log a warning and skip.
     */
    IVRCustomizedOEMService_api1 mOEMInternalBinder = null;
    /**
     * Filled by registerToOEM from the service package's versionCode. It stays 0 if that lookup
     * has never succeeded, which selects the plain register/unregister calls.
     */
    private int mServerVerCode = 0;
    Bundle mOEMConfigBundle = null;
    /**
     * Callback registered with the OEM binder. A screenshot request is passed on only when the
     * calling uid maps to a system app or to a package whose signature matches the "android"
     * package.
     */
    private IVRCustomizedOEMClient_api1 mCustomizedOEMClient = new IVRCustomizedOEMClient_api1.Stub() {
        @Override
        public void screenshot(final int type) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::screenshot");
            // check caller's permission
            PackageManager pm = mOwner.getApplicationContext().getPackageManager();
            // isSystemApp returns false for a null name, and the request is then dropped unless
            // the signature check matches.
            String callerPackageName = pm.getNameForUid(Binder.getCallingUid());
            boolean isSystem = isSystemApp(callerPackageName);
            // The signature check runs only when the caller is not a system app.
            boolean isSignedByFramework = !isSystem && (pm.checkSignatures("android", callerPackageName) == PackageManager.SIGNATURE_MATCH);
            if (!(isSystem || isSignedByFramework)) {
                Log.d(TAG, "caller " + callerPackageName + " is not allow to access screenshot");
                return;
            }
            // The permission check runs on the binder thread; only the listener call is posted to
            // the UI thread.
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onRequestScreenshot(type);
                }
            });
        }
    };

    /**
     * The very first method should be called before SDK usage in Activity#onCreate.
     *
     * <p>In {@code onCreate()}, we are trying to bind to vr server.</p>
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.i("VR_VERSION", "(client) " + mOwner.getApplicationContext().getPackageName() + " reversion is 3.0.4");
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        Log.d(TAG, "VRActivityDecorator::Bind " + SERVICE_CLASS_NAME);
        // With BIND_AUTO_CREATE the service is created if needed. The connection is delivered
        // later through mConnection, so mService is still null when onCreate returns.
        boolean success = mOwner.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Even when binding fails, onCreate goes on with the native version setup and the
        // activity-create notification.
        if (!success) {
            showMessageAndFinish("Could not bind VRService");
        }
        try {
            // Passes the service's maxWaveServerVersion metadata to native code, or 0 when it
            // cannot be read; a missing native method is only logged.
            WvrBridge.nativeSetRuntimeVerion(getRuntimeVersion(mOwner, SERVICE_PACKAGE_NAME));
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, e.getMessage());
        }
        VRCoreBridge.notifyActivityCreate(mOwner);
    }

    /**
     * <p>You should call this method in your {@link Activity#onStart()}.</p>
     */
    public void onStart() {
        // The flag is set before the null check, so a connection that arrives later replays it as
        // resumeServer.
        mActive = true;
        try {
            if (mService != null) {
                Log.d(TAG, "VRActivityDecorator::onStart, call IVRService_api1 resumeServer");
                mService.resumeServer(mToken);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * <p>You should call this method in your {@link Activity#onResume()}.</p>
     */
    public void onResume() {
        VRCoreBridge.notifyActivityResume();
        if (VRClientCameraManager.getVRCameraManager() != null) {
            VRClientCameraManager.getVRCameraManager().onResume();
        }
        // Focus is recorded before the null check, so onServiceConnected can report it if the
        // service is not bound yet.
        mFocused = true;
        if (mService == null) {
            return;
        }
        try {
            Log.d(TAG, "VRActivityDecorator::onResume, call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, true);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        // Registration with the OEM binder happens on each resume, after the focus notice.
        // registerToOEM re-reads the service version code each time.
        registerToOEM();
    }

    /**
     * <p>You should call this method in your {@link Activity#onPause()}.</p>
     */
    public void onPause() {
        VRCoreBridge.notifyActivityPause();
        if (VRClientCameraManager.getVRCameraManager() != null) {
            VRClientCameraManager.getVRCameraManager().onPause();
        }
        mFocused = false;
        if (mService == null) {
            return;
        }
        try {
            Log.d(TAG, "VRActivityDecorator::onPause, call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, false);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }

        // Mirrors registerToOEM, choosing the unregister call from the mServerVerCode stored by
        // the last registration so that the pair matches.
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
        } else {
            try {
                if (mServerVerCode >= OEM_TARGET_VERSION_2) {
                    mOEMInternalBinder.unregisterClientLocked(mCustomizedOEMClient);
                    Log.d(TAG, "unregisterLocked from oem success");
                } else {
                    mOEMInternalBinder.unregisterClient();
                    Log.d(TAG, "unregister from oem success");
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * <p>You should call this method in your {@link Activity#onStop()}.
     * In <code>onStop()</code>, the server will be suspended and the VR service
     * is marked as inactive.</p>
     */
    public void onStop() {
        // Cleared before the remote call, so a connection that arrives after onStop replays
        // suspendServer.
        mActive = false;
        try {
            if (mService != null) {
                mService.suspendServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onStop, call IVRService_api1 suspendServer");
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * You should call this method in your {@link Activity#onDestroy()}.
     */
    public void onDestroy() {
        // Stops the server, then unregisters the client, then releases camera resources. A remote
        // failure skips the remaining steps but not the unbind below.
        try {
            if (mService != null) {
                Log.d(TAG, "VRActivityDecorator::onDestroy, call IVRService_api1 stopServer");
                mService.stopServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onDestroy, call IVRService_api1 unregisterClient");
                mService.unregisterClient(mToken);
                if (VRClientCameraManager.getVRCameraManager() != null) {
                    VRClientCameraManager.getVRCameraManager().releaseCameraResource();
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        Log.d(TAG, "VRActivityDecorator::UNBIND " + SERVICE_CLASS_NAME);
        mOwner.unbindService(mConnection);
    }

    /**
     * Get Bundle from service by a configuration string.
     *
     * @param configName the configuration name
     * @return a key-value table corresponding to the input string.
     */
    public Bundle getConfigBundle(String configName) {
        // Returns null when no service is bound or the remote call fails, so callers must handle
        // null.
        Bundle configBundle = null;
        if (mService != null) {
            try {
                Log.d(TAG, "VRActivityDecorator::getConfigBundle, call IVRService_api1 getConfigBundle: key = " + configName);
                configBundle = mService.getConfigBundle(configName);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "There is no runtime server.");
        }
        return configBundle;
    }

    /**
     * Same contract as getConfigBundle but for a string value: null when unbound or on a remote
     * failure.
     */
    public String getConfigData(String configName) {
        String retString = null;
        if (mService != null) {
            try {
                Log.d(TAG, "VRActivityDecorator::getConfigData, call IVRService_api1 getConfigData");
                retString = mService.getConfigData(configName);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "There is no runtime server.");
        }
        return retString;
    }
    
    /**
     * Set a custom listener to receive messages from the framework.
     * @param listener a custom listener passing messages from the VRService.
     */
    public void setListener(Listener listener) {
        // Rejecting null keeps mListener non-null, since every callback calls it without checking.
        if (listener == null) {
            throw new NullPointerException();
        }

        mListener = listener;
    }

    /**
     * Reads the int stored under maxWaveServerVersion in the given package's manifest metadata. It
     * returns 0 when the package is missing, the metadata is absent or any exception occurs, and
     * Bundle.getInt also returns 0 when the key is absent.
     */
    private int getRuntimeVersion(Context mContext, String packageName) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    Log.d(TAG, key + ": " + metaData.getInt(key));
                }
                return metaData.getInt("maxWaveServerVersion");
            } else {
                Log.w(TAG, "Can't get application info from " + packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Get the {@link AssetFileDescriptor} of controller model from wave service.
     */
    
    public AssetFileDescriptor getControllerModelFileDescriptor(int controllerIndex) {
        // Returns null when unbound, when the server offers no extension interface, or when a
        // remote call fails.
        if (mService == null) {
            return null;
        }
        IVRServiceExtension_api1 extensionService = null;
        try {
            // extension api.
            Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor call IVRService_api1 getExtension");
            extensionService = mService.getExtension_2();
            if(extensionService == null) {
                Log.w(TAG, mOwner.getPackageName()+ " can't get extension api to check server vrsion.");
                return null;
            } else {
                Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor call IVRServiceExtension_api1 getControllerModelFileDescriptor");
                return extensionService.getControllerModelFileDescriptor(controllerIndex);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Falls back to a default-constructed configuration both when unbound and when the remote call
     * fails.
     */
    public VRClientConfiguration getClientConfiguration() {
        if (mService == null) {
            return new VRClientConfiguration();
        }
        try {
            Bundle bundle = mService.getClientConfiguration(mToken);
            return VRClientConfiguration.Companion.from(bundle);
        } catch (RemoteException ex) {
            Log.e(TAG, "getClientConfiguration: remote is dead", ex);
        }
        return new VRClientConfiguration();
    }
    
    /**
     * Wraps the server's compositor binder for this client; returns null when unbound or on a
     * remote failure.
     */
    public VRCompositorManager getCompositorManager() {
        if (mService == null) {
            return null;
        }
        try {
            return new VRCompositorManager(mService.getCompositorManager(mToken));
        } catch (RemoteException ex) {
            Log.e(TAG, "getCompositorManager: remote is dead", ex);
        }
        return null;
    }
    
    /**
     * Forwards the request with mToken, so the server hands out the camera manager for this
     * client; returns null when unbound or on failure.
     */
    public IVRCameraManager getCameraManager() {
        if (mService == null) {
            return null;
        }
        try {
            return mService.getCameraManager(mToken);
        } catch (RemoteException ex) {
            Log.e(TAG, "getCameraManager: remote is dead", ex);
        }
        return null;
    }
    
    /**
     * Forwards with mToken like the other accessors; returns null when unbound or when the remote
     * call fails.
     */
    public IVRAssetManager getAssetManager() {
        if (mService == null) {
            return null;
        }
        try {
            return mService.getAssetManager(mToken);
        } catch (RemoteException ex) {
            Log.e(TAG, "remote is dead", ex);
        }
        return null;
    }

    /**
     * Looks up a plugin binder by key for this client; returns null when unbound, on failure, or
     * when the server returns null.
     */
    public IBinder getPluginModule(String key) {
        if (mService == null) {
            return null;
        }
        try {
            return mService.getPluginModule(mToken, key);
        } catch (RemoteException ex) {
            Log.e(TAG, "getPluginModule(" + key + ") remote is dead", ex);
        }
        return null;
    }

    /**
     * Refreshes mServerVerCode from the installed service package, then registers
     * mCustomizedOEMClient. If the package lookup fails, the previously stored code, initially 0,
     * decides which call is used.
     */
    private void registerToOEM() {
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
        } else {
            // query the service version code
            try {
                PackageInfo pi = mOwner.getPackageManager().getPackageInfo(SERVICE_PACKAGE_NAME, 0);
                mServerVerCode = pi.versionCode;
                Log.d(TAG, "service version " + mServerVerCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.toString());
            }

            try {
                // Example: versionCode 3000003 or higher uses registerClientLocked; 3000002 uses
                // registerClient.
                if (mServerVerCode >= OEM_TARGET_VERSION_2) {
                    mOEMInternalBinder.registerClientLocked(mCustomizedOEMClient);
                    Log.d(TAG, "RegisterLocked to oem success");
                } else {
                    mOEMInternalBinder.registerClient(mCustomizedOEMClient);
                    Log.d(TAG, "Register to oem success");
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Hands the bitmap to the OEM binder; with no binder the bitmap is dropped and only a warning
     * is logged.
     */
    public void sendScreenshot(Bitmap bmp) {
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
        } else {
            try {
                mOEMInternalBinder.setScreenshotBitmap(bmp);
                Log.d(TAG, "Send screenshot success");
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Returns false for a null name, for a package that cannot be found, or for any lookup
     * exception; otherwise it reports the FLAG_SYSTEM bit.
     */
    private boolean isSystemApp(String pkgName) {
        if (pkgName == null)
            return false;

        ApplicationInfo info = null;
        try {
            PackageManager pm = mOwner.getPackageManager();
            info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info == null)
            return false;

        // FLAG_SYSTEM has the value 1, so the masked value is either 0 or 1 and the comparison
        // tests that bit.
        boolean systemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
        if (systemApp)
            Log.d(TAG, "package " + pkgName + " is installed as system app");
        return systemApp;
    }
}

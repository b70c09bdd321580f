/*
 * Publishes a subclass's Android view tree as an overlay inside a separate VR activity, using a
 * remote manager service and a per-activity callback. onCreate adds a hidden root FrameLayout to
 * the window manager, binds to the manager service and creates an executor. Once connected, it
 * registers mOverlayEventCallback and replays the activity's current lifecycle status. Remote
 * events arrive on binder threads and most are forwarded to the main thread through
 * mMainThreadHandler. Drawing goes through sendViewBitmap, which uses surfaces from the remote
 * side when it has them and otherwise renders a bitmap and sends it, either synchronously or on
 * the executor. isClientReady chains the readiness checks a caller can run before drawing.
 */
package com.htc.vr.sdk.overlay;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.CustomizeHandler;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A base class for {@link android.app.Service} that handles overlay drawing using
 * the Vive VR System.
 */
public abstract class VROverlayService extends Service {

    /**
     * The remote activity counts as busy while its queued task count is 32 or more;
     * checkAndWaitVRActivityIsBusy polls until the count drops below this.
     */
    private static final int VRActivityMaxTaskCount = 32;

    /**
     * Floor for mWaitTime: with 15, each polling loop makes at most 15 remote queries 1 ms apart,
     * and checkAndWaitActivityResumed sleeps 15 ms.
     */
    private static final int DefaultWaitTime = 15;

    /**
     * Bound that setWaitTime compares a requested wait time against.
     */
    private static final int MaxWaitTime = 120;
    private final String TAG = "VROverlayService";
    /**
     * Package and class of the manager service that getBindServiceIntent targets.
     */
    private final String SERVICE_PACKAGE_NAME  = "com.htc.vr.core.server";
    private final String SERVICE_CLASS_NAME = "com.htc.vr.core.server.VROverlayServiceManager";

    /**
     * Always this service; the anonymous callback and listener classes call back through it.
     */
    VROverlayService mSingleton = this;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it can become null at any
     * time; several methods copy it into a local or null-check it before use.
     */
    IVROverlayServiceManager mServiceManager;
    /**
     * Surfaces for the current overlay, or null to use the bitmap path; drawViewOnSurface indexes
     * entries 0 and 1, so a non-null array is expected to hold at least two.
     */
    Surface[] mOverlaySurface;
    /**
     * The single overlay this service drives; getVROverlay replaces it when the requested type
     * changes, and onDestroy deletes it.
     */
    VROverlay vrOverlay =null;
    BitmapUsage mBmpUsage = null;
    /**
     * Last known activity status, written by the lifecycle handlers and refreshed by
     * notifyVRActivityStatus and onPreDrawError.
     */
    VRActivityStatus vrActivityStatus = VRActivityStatus.ON_UNKNOWN;

    /**
     * Runtime class name of the concrete subclass; it is the key under which mOverlayEventCallback
     * is registered with the manager.
     */
    String mServiceName = getClass().getName();

    private VROverlayServiceManagerConnection mConnection = null;

    CustomizeHandler mMainThreadHandler = new CustomizeHandler();

    int overlayLeft = -1;
    int overlayBottom = -1;

    /**
     * Thread count for mExecutor, read once in onCreate; setThreadCount keeps it between 1 and
     * mThreadCount_Limit.
     */
    private int mThreadCount = 1;
    private int mThreadCount_Limit = 5;
    /**
     * Created in onCreate and shut down in onDestroy; runs the Multi_Thread bitmap draws in
     * sendViewBitmap.
     */
    ExecutorService mExecutor = null;
    /**
     * Used both as an iteration count for the polling loops and as a sleep length in milliseconds.
     */
    private int mWaitTime = DefaultWaitTime;
    /**
     * Starts true, becomes false in onCreate and true again in onDestroy; isDestroyed reads it so
     * events arriving outside that window are dropped.
     */
    boolean mServiceDestroyed = true;

    /**
     * Reset to 1 by getClientInfo before it asks the activity, and updated by
     * onInteractionModeChange.
     */
    protected int mInteractionMode = 1;

    /**
     * Reset to 1 by getClientInfo and updated by onGazeTriggerChange.
     */
    protected int mGazeTriggerType = 1;

    /**
     * Zero until getClientInfo reads it on resume, and reset to 0 on pause; compared with
     * mNewButtonEventVersion to choose which onButton overload forwards events.
     */
    private int mClientVersion = 0;
    protected ViewGroup mOverlayViewRoot = null;
    /**
     * Counts calls to addWindowManagerView; any count above 1 triggers a logged warning.
     */
    private int mAddViewCount = 0;
    /**
     * Index of the surface drawViewOnSurface draws into next; it starts at 1 and alternates 1, 0,
     * 1, ...
     */
    private int mSurfaceIndex = 1;

    /**
     * Client version threshold: clients at or above it get events through onButton(int, int, int),
     * older ones through the deprecated overloads.
     */
    private int mNewButtonEventVersion = 2099004;

    /**
     * <p>VROverlayService class can be extended by applications which wish to publish
     * overlay onto VR Activity.
     * </p>
     */
    protected VROverlayService(){
        super();
        Log.i(TAG, "(VROverlayService) mServiceName = "+mServiceName);
    }

    /**
     * Replays the activity's current state right after registration, so a service that connects
     * mid-session still gets its resume, pause or destroy hook. A RemoteException maps to
     * ON_UNKNOWN, and then no handler runs.
     */
    private void notifyVRActivityStatus(){

        try {
            vrActivityStatus = mServiceManager.getVRActivityStatus();
        } catch (RemoteException e) {
            vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
        }

        Log.d(TAG, "notifyVRActivityStatus() vrActivityStatus = "+vrActivityStatus);

        if (vrActivityStatus == VRActivityStatus.ON_RESUME) {
            Log.d(TAG, "notifyVRActivityStatus() onVROverlayResume()");
            _onVROverlayResume( );
            Log.d(TAG, "notifyVRActivityStatus() onVROverlayResume() End");
        }
        else if (vrActivityStatus == VRActivityStatus.ON_PAUSE)
            onVROverlayPause();
        else if (vrActivityStatus == VRActivityStatus.ON_DESTROYED)
            onVROverlayDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared first so callbacks posted after binding are not dropped by isDestroyed.
        mServiceDestroyed = false;

        Log.d(TAG, "onCreate() mServiceName = "+mServiceName +" VR_VERSION = 3.0.4");

        // Create root view
        mOverlayViewRoot = new FrameLayout(this);
        // The listener must be attached before the root is added to the window, so the first
        // layout already reaches vrOverlay.onLayoutChange.
        mOverlayViewRoot.addOnLayoutChangeListener(mOnLayoutChangeListener);

        // Failure is retried only once, after a 4 second sleep; if the second try also fails, it
        // is only logged and creation continues.
        boolean isaddViewDone = addWindowManagerView();

        // Retry once after a delay if adding the view failed
        if(!isaddViewDone) {
            Log.d(TAG, "onCreate() addWindowManagerView failed, wait 4 seconds then add again.");
            try {
                Thread.sleep(4000);
            } catch (Exception e){
                Log.d(TAG, "onCreate() e = "+e);
            }

            isaddViewDone = addWindowManagerView();
            if (!isaddViewDone) {
                Log.e(TAG, "onCreate() workaround failed!");
            }
        }

        // Binding returns immediately; onServiceConnected is delivered later on the main thread,
        // so mBmpUsage and mExecutor below exist before any connection callback runs.
        connectOverlayServiceManager();
        mBmpUsage = new BitmapUsage(0.15f);

        // A single thread keeps async bitmap draws in submission order; more threads let them
        // overlap.
        if (mThreadCount == 1) {
            mExecutor = Executors.newSingleThreadExecutor();
        } else {
            mExecutor = Executors.newFixedThreadPool(mThreadCount);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() mServiceName = "+mServiceName );
        super.onDestroy();

        // The root view is detached first, and then mServiceDestroyed is set, so posted runnables
        // and incoming callbacks that check isDestroyed return early from here on.
        mOverlayViewRoot.removeOnLayoutChangeListener(mOnLayoutChangeListener);
        removeWindowManagerView();
        mServiceDestroyed = true;

        // shutdown stops new draws from being accepted, while draws already queued can still run.
        mExecutor.shutdown();

        if (mConnection != null) {
            mConnection.unbindService();
            mConnection = null;
        }

        // The overlay gets its destroy notification before delOverlay; the field is nulled even
        // when it was already null.
        if (vrOverlay != null) {
            vrOverlay.onDestroy();
            vrOverlay.delOverlay();
        }

        vrOverlay = null;
    }

    /**
     * Called when compositor started, but before {@link #onVROverlayResume()}.
     *
     * Application can override this function as the early notification of overlay initialisation.
     *
     */
    protected void onVROverlayPreResume(){
        // Called from onServiceConnected before the status replay, whatever that status turns out
        // to be.
        Log.d(TAG, "onVROverlayPreResume() mServiceName = "+mServiceName);
    }

    /**
     * Called when compositor resumed.
     *
     */
    private void _onVROverlayResume() {
        // Order matters: client info comes first, so mClientVersion is current before button
        // events are dispatched. Pending async errors are cleared so errors from a previous
        // activity are not reported, and the subclass hook runs last, once the state is updated.
        Log.d(TAG, "onVROverlayResume() mServiceName = "+mServiceName);

        // Get some informations from VRActivity
        getClientInfo();

        // Release memory of drawing objects
        forceGCBitmaps();

        if (vrOverlay != null)
            vrOverlay.onVROverlayResume();

        mErrorVRActQueue.clear();
        vrActivityStatus = VRActivityStatus.ON_RESUME;
        onVROverlayResume();
    }

    /**
     * Empty hook for subclasses, called at the end of _onVROverlayResume.
     */
    protected void onVROverlayResume() {
    }

    /**
     * Called when compositor paused.
     *
     * Application can remove a overlay at here.
     *
     */
    protected void onVROverlayPause() {
        // Dropping the surfaces sends draws down the bitmap path until getVROverlay runs again,
        // and resetting mClientVersion routes button events through the older path until the next
        // resume; an override that skips super keeps both.
        Log.d(TAG, "onVROverlayPause() mServiceName = "+mServiceName);

        // Clean the surface resource
        mOverlaySurface = null;

        if (vrOverlay != null)
            vrOverlay.onVROverlayPause();

        mClientVersion = 0;
        vrActivityStatus = VRActivityStatus.ON_PAUSE;
    }

    /**
     * Called when compositor destroyed.
     *
     */
    protected void onVROverlayDestroy() {

        // Only notifies the overlay and records the status; surfaces and the overlay object are
        // kept until onDestroy or the next getVROverlay.
        Log.d(TAG, "onVROverlayDestroy() mServiceName = "+mServiceName);

        if (vrOverlay != null)
            vrOverlay.onVROverlayDestroy();

        vrActivityStatus = VRActivityStatus.ON_DESTROYED;
    }

    private void onVRActivityChanged() {
        Log.d(TAG, "onVRActivityChanged()");
    }

    @Deprecated
    protected void onButton(VREventType type, VRInputId inputId) {

        if (vrOverlay == null)
            return;

        try {
            vrOverlay.onButtonEvent(type,inputId);

        } catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = " + e);
        }
    }
    @Deprecated
    protected void onButton(VREventType type, VRInputId inputId, int deviceIndex){

        // Acts only for clients below the threshold: with mClientVersion 0, for example before the
        // first resume, the event is converted by VRTypes.getNewEventType and forwarded; at or
        // above the threshold it returns.
        if (mClientVersion >= mNewButtonEventVersion) {
            Log.d(TAG, "onButton() Newer than "+mNewButtonEventVersion+", go newer method");

            // Newer version will call another method !!!
            return;
        }

        if (vrOverlay == null) {
            return;
        }

        int newType = VRTypes.getNewEventType(type.getValue());
        try {
            vrOverlay.onButtonEvent(newType,inputId.getValue(),deviceIndex);

        } catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = " + e);
        }
    }

    protected void onButton(int type, int inputId, int deviceIndex) {

        // The opposite check to the deprecated overload, so for a given mClientVersion only one of
        // the two forwards to vrOverlay.
        if (mClientVersion < mNewButtonEventVersion) {
            Log.d(TAG, "onButton() Older than "+mNewButtonEventVersion+", go older method");

            // Older version will call another method !!!
            return;
        }

        if (vrOverlay == null)
            return;

        try {
            vrOverlay.onButtonEvent(type,inputId,deviceIndex);

        } catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = " + e);
        }
    }

    /**
     * Exceptions from the overlay are logged and not passed on to the binder thread.
     */
    protected void onRayEvent(int id, float x, float  y, int deviceIndex) {

        if (vrOverlay == null)
            return;

        try {
            vrOverlay.onRayEvent(id, x, y, deviceIndex);

        } catch (Exception e) {
            Log.d(TAG, "onRayEvent e = " + e);
        }

    }

    /**
     * @param mode
     */
    protected void onInteractionModeChange(int mode){
        Log.d(TAG, "onInteractionModeChange(), mode = "+mode);
        mInteractionMode = mode;
    }

    /**
     * @param mode
     */
    protected void onGazeTriggerChange(int mode){
        Log.d(TAG, "onGazeTriggerChange(), mode = "+mode);
        mGazeTriggerType = mode;
    }

    private void onTrigger(int id){
    }

    private void onDisable(int id){
    }

    protected void onServerShow() {
        Log.d(TAG, "onServerShow()");
    }

    protected void onServerHide() {
        Log.d(TAG, "onServerHide()");
    }

    /**
     * Only refreshes vrActivityStatus (ON_UNKNOWN when there is no manager or the query fails); no
     * lifecycle handler is called.
     */
    protected void onPreDrawError(VROverlayError error) {
        Log.d(TAG, "onPreDrawError() mServiceName = "+mServiceName +",  onPreDrawError() error =" + error);

        vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
        if (mServiceManager != null) {
            try {
                vrActivityStatus = mServiceManager.getVRActivityStatus();
            } catch (Exception e){
                Log.d(TAG, "onPreDrawError() e = "+e);
            }
        }

        Log.d(TAG, "onPreDrawError() mServiceName = "+mServiceName+", vrActivityStatus =" + vrActivityStatus);

    }

    /**
     * Returns with all fields untouched when no callback is available. Otherwise both modes go
     * back to 1 before the remote reads, so a failure keeps the defaults. mClientVersion is read
     * last and keeps its old value if an earlier read throws.
     */
    private void getClientInfo(){
        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        if (callback == null)
            return;

        if (mServiceManager == null)
            return;

        // Reset
        mSingleton.mInteractionMode = 1;
        mSingleton.mGazeTriggerType = 1;

        try {
            mSingleton.mInteractionMode = callback.getInteractionMode();
            mSingleton.mGazeTriggerType = callback.getGazeTriggerType();
            mSingleton.mClientVersion = mServiceManager.getClientVersion();
            Log.i(TAG, "getClientInfo() mServiceName = "+mServiceName +" mClientVersion = "+mSingleton.mClientVersion
                                        + " mInteractionMode = "+mSingleton.mInteractionMode
                                        + " mSingleton.mGazeTriggerType = "+mSingleton.mGazeTriggerType);
        } catch (Exception e){
            Log.d(TAG, "getClientInfo, e = "+ e);
        }
    }

    ViewGroup getOverlayViewRoot() {
        return mOverlayViewRoot;
    }

    /**
     * Get the VROverlay interface for the given params.
     * @return the VROverlay interface. null if something is wrong.
     * @see #getVROverlay()
     */
    protected VROverlay getVROverlay(VROverlayParams params) {
        Log.d(TAG, "getVROverlay() mServiceName =  "+mServiceName );

        if ( (params == null) || params.getVROverlayType() == null )
            return null;

        if (vrOverlay == null) {
            Log.d(TAG, "getVROverlay() new type");
            vrOverlay = VROverlayFactory.getOverlay(params, mServiceManager, this);
        }
        else {
            // Types are compared by their getType values, not by object identity.
            if (vrOverlay.getParams().getVROverlayType().getType() != params.getVROverlayType().getType()) {
                Log.d(TAG, "getVROverlay() type changed");
                vrOverlay.delOverlay();
                vrOverlay = VROverlayFactory.getOverlay(params, mServiceManager, this);
            }
        }

        if (vrOverlay != null) {
            vrOverlay.genOverlay();
            Log.d(TAG, "getVROverlay() genOverlay =  "+vrOverlay .getOverlayId());

            // Surfaces of an earlier overlay are dropped, so a failed request falls back to bitmaps.
            mOverlaySurface = null;
            IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
            if (callback != null) {

                // Check is EGLImage support.
                try {
                    mOverlaySurface = callback.getOverlaySurface(vrOverlay.getOverlayId());
                } catch (RemoteException e) {
                    Log.d(TAG, "getVROverlay() e = "+e);
                }
                // An empty array is turned into null so that the null check in sendViewBitmap
                // selects the bitmap path.
                if (mOverlaySurface != null && mOverlaySurface.length == 0)
                    mOverlaySurface = null;

                if (mOverlaySurface != null)
                    Log.d(TAG, "getVROverlay() Using EGLImage, mOverlaySurface.length = "+mOverlaySurface.length);
                else
                    Log.d(TAG, "getVROverlay() Using Bitmap");
            }
        }

        Log.d(TAG, "getVROverlay() vrOverlay =  "+vrOverlay);
        return vrOverlay;
    }

    /**
     * Overriding this function allow application to access VROverlay interface directly.
     * @return the VROverlay interface. null if something is wrong.
     * @see #getVROverlay(VROverlayParams params)
     */
    protected VROverlay getVROverlay() {
        return vrOverlay;
    }

    /**
     * Trigger an immediate recenter.
     * @return VROverlayError
     */
    protected VROverlayError triggerRecenter() {
        // RequestFailed is returned both when no activity callback is available and when the
        // remote call throws.
        VROverlayError error = VROverlayError.RequestFailed;

        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        if (callback == null)
            return error;

        try {
            error = callback.triggerRecenter();
        } catch (Exception e) {
            Log.d(TAG, "triggerRecenter() e = "+e);
        }

        return error;
    }

    /**
     * Set the shadow around the specific overlay.
     * @return VROverlayError
     */
    protected VROverlayError setShowShadow(boolean enable) {
        Log.d(TAG, "setShowShadow");
        VROverlayError error = VROverlayError.RequestFailed;
        if (vrOverlay == null) return error;

        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        if (callback == null)
            return error;

        try {
            // Uses the current overlay's overlayId field directly; without an overlay,
            // RequestFailed is returned before any remote call.
            error = callback.setShowShadow(vrOverlay.overlayId, enable);
        } catch (Exception e) {
            Log.d(TAG, "setShowShadow() e = "+e);
        }

        return error;
    }

    /**
     * Runs the specified action on the UI thread asynchronously.
     *
     * @param action the action to run on the UI thread
     */
    protected void runOnUiThreadAsync(Runnable action) {
        // Posts through mMainThreadHandler; the remote lifecycle callbacks use this form.
        mMainThreadHandler.runOnThreadAsync(action);
    }

    /**
     * Runs the specified action on the UI thread asynchronously after the given delay.
     *
     * @param action the action to run on the UI thread
     */
    protected void runOnUiThreadAsync(Runnable action, long delayMillis) {
        Log.d(TAG, "runOnUiThreadAsync() runnable = "+action +" delayMillis = "+ delayMillis);
        mMainThreadHandler.runOnThreadAsync(action, delayMillis);
    }

    protected void runOnUiThreadSync(Runnable runnable) {
        // Used by mOverlayEventCallback for input and mode events, rather than the async form used
        // for lifecycle events.
        mMainThreadHandler.runOnThreadSync(runnable);
    }

    /**
     * Binder stub registered with the manager in onServiceConnected; its methods run on binder
     * threads. Lifecycle events are posted asynchronously, input and mode events are run through
     * runOnUiThreadSync, and a few events run directly on the binder thread.
     */
    IVROverlayEventCallback mOverlayEventCallback = new IVROverlayEventCallback.Stub() {

        @Override
        public void onVROverlayResume() throws RemoteException {
            Log.d(TAG, "onVROverlayResume()");

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the service can be destroyed
                    // between posting and running.
                    if (isDestroyed()) {
                        return;
                    }

                    // The three lifecycle handlers all take mLock, so resume, pause and destroy
                    // never overlap one another.
                    synchronized (mLock) {
                        mSingleton._onVROverlayResume();
                    }
                }
            };
            runOnUiThreadAsync(runnable);
        }

        @Override
        public void onVROverlayPause() throws RemoteException {
            Log.d(TAG, "onVROverlayPause()");

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }

                    synchronized (mLock) {
                        mSingleton.onVROverlayPause();
                    }
                }
            };
            runOnUiThreadAsync(runnable);
        }

        @Override
        public void onVROverlayDestroy() throws RemoteException {
            Log.d(TAG, "onVROverlayDestroy()");

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }

                    synchronized (mLock) {
                        mSingleton.onVROverlayDestroy();
                    }
                }
            };
            runOnUiThreadAsync(runnable);
        }

        @Override
        @Deprecated
        public boolean isDashboardTab() throws RemoteException {
            // Always reports false.
            return false;
        }

        @Override
        public void onVRActivityChanged() throws RemoteException {
            Log.d(TAG, "onVRActivityChanged()");

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;

                    mSingleton.onVRActivityChanged();
                }
            };
            runOnUiThreadAsync(runnable);
        }

        @Override
        @Deprecated
        public void onButtonEvent(final VREventType type, final VRInputId inputId) throws RemoteException {

            // Dropped before posting when the service is destroyed.
            if (isDestroyed())
                return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSingleton.onButton(type, inputId);
                }
            };
            runOnUiThreadSync(runnable);
        }

        @Override
        @Deprecated
        public void onButtonDeviceEvent(final VREventType type, final VRInputId inputId, final int deviceIndex) throws RemoteException {

            Log.d(TAG, "onButtonDeviceEvent type = "+type +" inputId = "+inputId +" deviceIndex = "+deviceIndex);
            if (isDestroyed())
                return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSingleton.onButton(type, inputId, deviceIndex);
                    // For older clients this also calls the int overload with the converted type,
                    // so a subclass that overrides it still receives the event. The base
                    // implementation returns at its version check, so vrOverlay is reached once,
                    // through the deprecated overload.
                    if (mClientVersion < mNewButtonEventVersion) {
                        int newType = VRTypes.getNewEventType(type.getValue());
                        mSingleton.onButton(newType, inputId.getValue(), deviceIndex);
                    }
                }
            };
            runOnUiThreadSync(runnable);
        }

        @Override
        public void onReceiveEvent(final int type , final int inputId, final int deviceIndex) throws RemoteException {
            Log.d(TAG, "onReceiveEvent type = "+type +" inputId = "+inputId +" deviceIndex = "+deviceIndex);
            if (isDestroyed())
                return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSingleton.onButton(type, inputId, deviceIndex);
                }
            };
            runOnUiThreadSync(runnable);
        }

        @Override
        public void onRayEvent(final int id, final float x, final  float y, final int deviceIndex) throws RemoteException {

            if (isDestroyed())
                return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSingleton.onRayEvent(id, x, y, deviceIndex);
                }
            };
            runOnUiThreadSync(runnable);

        }

        @Override
        public void onInteractionModeChange(final int mode) throws RemoteException {
            Log.d(TAG, "onInteractionModeChange");
            if (isDestroyed())
                return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSingleton.onInteractionModeChange(mode);
                }
            };
            runOnUiThreadSync(runnable);
        }

        @Override
        public void onGazeTriggerChange(final int mode) throws RemoteException {
            if (isDestroyed())
                return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mSingleton.onGazeTriggerChange(mode);
                }
            };
            runOnUiThreadSync(runnable);
        }

        @Override
        public void onOverlayShow(int overlayId) throws RemoteException {
            // Show and dismiss are only logged; nothing is forwarded to the overlay or the
            // subclass.
            if (isDestroyed())
                return;
            Log.d(TAG, "VROverlayService::onOverlayShow(int overlayId) overlayId="+overlayId);
        }

        @Override
        public void onOverlayDismiss(int overlayId) throws RemoteException {
            if (isDestroyed())
                return;
            Log.d(TAG, "VROverlayService::onOverlayDismiss(int overlayId) overlayId="+overlayId);
        }

        @Override
        public void onTrigger(final int id) throws RemoteException {
            if (isDestroyed())
                return;

            // Runs directly on the binder thread; onTrigger and onDisable in the service are
            // empty.
            mSingleton.onTrigger(id);
        }

        @Override
        public void onDisable(final int id) throws RemoteException {
            if (isDestroyed())
                return;

            mSingleton.onDisable(id);
        }

        @Override
        public int getVROverlayId() throws RemoteException {
            // Goes through the overridable getVROverlay(), so a subclass override decides the id
            // reported; -1 means no overlay.
            VROverlay handler = getVROverlay();
            if (handler != null) {
                return handler.getOverlayId();
            }
            else {
                return -1;
            }
        }

        @Override
        public void onDefaultTriggerIdChanged(VRInputId id) throws RemoteException {
            Log.d(TAG, "onDefaultTriggerIdChanged inputId = "+id);
            if (isDestroyed())
                return;

            // Runs on the binder thread without posting; overlay exceptions are logged.
            if (vrOverlay == null) {
                return;
            }
            try {
                vrOverlay.onDefaultTriggerIdChanged(id);
            } catch (Exception e) {
                Log.d(TAG, "onDefaultTriggerIdChanged e = "+ e);
            }
        }

        @Override
        public void notifyServerShow() throws RuntimeException {
            // Not gated by isDestroyed and not posted, so the subclass hook runs on the binder
            // thread even after onDestroy.
            Log.d(TAG, "notifyServerShow() "+mServiceName);
            mSingleton.onServerShow();
        }

        @Override
        public void notifyServerHide() throws RuntimeException {
            Log.d(TAG, "notifyServerHide() "+mServiceName);
            mSingleton.onServerHide();
        }

    };

    /**
     * Selects how sendViewBitmap delivers bitmaps; getMethodType here always returns UI_Thread, so
     * Multi_Thread is used only if that method is overridden.
     */
    enum MethodType {
        UI_Thread,
        Multi_Thread

    }

    private final Object mLock = new Object();
    // Use old format, work without EGLImage
    private VROverlayError drawViewOnCanvas(View view, Canvas canvas) {
        if (view == null || canvas == null)
            return VROverlayError.InvalidView;

        // Let the view draw while ignoring its dirty state
        try {
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);

            Object mAttachInfo = attachInfoField.get(view);
            if (mAttachInfo != null) {
                Field shouldInvalidateField = mAttachInfo.getClass().getDeclaredField("mIgnoreDirtyState");
                shouldInvalidateField.setAccessible(true);
                shouldInvalidateField.setBoolean(mAttachInfo, true);
            }
        }catch (Exception e) {
            Log.d(TAG, "drawViewOnCanvas() e = "+e);
        }

        // Views can be handed over hidden (addWindowManagerView sets the root to GONE), so the
        // view is made visible before drawing.
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return VROverlayError.None;
    }

    // Use EGLImage
    private VROverlayError drawViewOnSurface(View view) {


        // Measures without constraints and draws into the current surface: clear to transparent,
        // draw, post, then switch to the other surface.
        if (view == null || mOverlaySurface == null)
            return VROverlayError.InvalidView;

        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        // Rejected only when both dimensions are non-positive; a view measuring 0x50 passes this
        // check.
        if (view.getMeasuredWidth() <= 0 && view.getMeasuredHeight() <= 0)
            return VROverlayError.InvalidView;

        // Lock the current surface for drawing
        Canvas canvas = null;
        try{
            canvas = mOverlaySurface[mSurfaceIndex].lockCanvas(null);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() lockCanvas e = "+ e);
            return VROverlayError.InvalidView;
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        VROverlayError error = drawViewOnCanvas(view, canvas);
        if (error != VROverlayError.None)
            return error;

        try{
            mOverlaySurface[mSurfaceIndex].unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() unlockCanvasAndPost e = "+ e);
            return VROverlayError.InvalidView;
        }

        // Flips 1 to 0 and 0 to 1, so the first successful draw uses surface 1 and the next uses
        // surface 0; early returns above leave the index unchanged.
        mSurfaceIndex = (mSurfaceIndex==0)?1:0;
        return error;
    }

    /**
     * Measures the view without constraints and renders it into a bitmap allocated through
     * mBmpUsage. A view measuring 400x300 gives an ARGB_8888 bitmap of 400*300*4 = 480,000 bytes.
     * Returns null for a zero size or on OutOfMemoryError, after forcing a collection in the
     * second case.
     */
    Bitmap getViewBitmap(View view) {

        Bitmap viewBitmap = null;
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        if (view.getMeasuredWidth() <= 0 && view.getMeasuredHeight() <= 0)
            return viewBitmap;

        try {
            viewBitmap = createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "getViewBitmap() createBitmap() e =  "+e);
            forceGCBitmaps();
            return viewBitmap;
        }

        Canvas canvas = new Canvas(viewBitmap);

        VROverlayError error = drawViewOnCanvas(view, canvas);
        if (error != VROverlayError.None) {
            // The bitmap is recycled before returning null so that a failed draw does not keep its
            // memory.
            viewBitmap.recycle();
            viewBitmap = null;
        }
        return viewBitmap;
    }

    /**
     * Returns null both when there is no manager and when the remote call throws, so callers only
     * need a null check.
     */
    IVROverlayActivityCallback getActivityCallback(IVROverlayServiceManager serviceManager) {

        IVROverlayActivityCallback callback = null;
        if (serviceManager == null) {
            Log.d(TAG, "getActivityCallback() serviceManager = null.");
            return callback;
        }

        try {
            callback = serviceManager.getActivityCallback();
        } catch (Exception e) {
            Log.d(TAG, "getActivityCallback() e = "+e);
        }

        return callback;
    }

    /**
     * Maps the exception to an error and reports it; only a DeadObjectException is passed on to
     * the manager.
     */
    void notifyVRActivityDied(Exception re) {
        VROverlayError error = handleRemoteException(re);
        notifyVRActivityDied(error);
    }

    void notifyVRActivityDied(VROverlayError error) {
        IVROverlayServiceManager serviceManager = mServiceManager;
        if (serviceManager == null) {
            Log.d(TAG, "notifyVRActivityDied() serviceManager is null.");
            return;
        }

        // Other errors, including a plain RemoteException, are ignored here.
        if (error != VROverlayError.DeadObjectException)
            return;

        try {
            serviceManager.notifyActivityCallbackDied();
        } catch (RemoteException e) {
            Log.d(TAG, "notifyVRActivityDied() e = "+e);
        }
    }

    /**
     * DeadObjectException becomes DeadObjectException, and any other exception becomes
     * RemoteException.
     */
    VROverlayError handleRemoteException(Exception re) {
        VROverlayError error = VROverlayError.RemoteException;

        if (re instanceof DeadObjectException) {
            error = VROverlayError.DeadObjectException;
        }

        return error;
    }

    /**
     * Polls isLowMemory up to mWaitTime times, 1 ms apart, and returns None as soon as memory is
     * not low. With mWaitTime 15, the worst case is 15 queries and about 15 ms of sleep before
     * OnLowMemory. A remote failure returns the mapped error at once.
     */
    VROverlayError checkLowMemory(IVROverlayActivityCallback callback) {
        // avoid low memory issue
        VROverlayError error = VROverlayError.None;
        boolean isOnLowMemory = true;

        for (int i = 0; i < mWaitTime; ++i) {
            try {
                isOnLowMemory = callback.isLowMemory();
            } catch (Exception e) {
                Log.d(TAG, "IVROverlayActivityCallback isLowMemory() e = " + e);
                error = handleRemoteException(e);
                notifyVRActivityDied(error);
                return error;
            }

            if (isOnLowMemory == false) {
                break;
            }

            try {
                Thread.currentThread().sleep(1);
            } catch (InterruptedException e) {
                Log.d(TAG, "IVROverlayActivityCallback checkLowMemory() e = " + e);
            }
        }

        if (isOnLowMemory) {
            error = VROverlayError.OnLowMemory;
        } else {
            error = VROverlayError.None;
        }

        return error;
    }

    /**
     * Checks once and, if the activity is not resumed, sleeps mWaitTime milliseconds; it does not
     * check again and returns nothing.
     */
    void checkAndWaitActivityResumed(IVROverlayActivityCallback callback) {
        boolean isResumed = checkActivityResumed(callback);
        if (!isResumed) {

            try {
                Thread.currentThread().sleep(mWaitTime);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    VROverlayError checkAndWaitBitmapUsage() {
        return mBmpUsage.checkAndWaitBitmapUsage();
    }

    /**
     * Hook for choosing the bitmap delivery mode; always UI_Thread here.
     */
    MethodType getMethodType(IVROverlayActivityCallback callback) {
        return MethodType.UI_Thread;
    }

    // Check activity is finished
    final private Queue <VROverlayError> mErrorVRActQueue = new LinkedList<VROverlayError>();
    /**
     * A dead activity, which includes having no manager, short-circuits with DeadObjectException
     * before any remote query. A destroyed activity clears errQueue and yields OverlayUnavailable.
     */
    VROverlayError checkActivityDestroyed(IVROverlayActivityCallback callback, Queue <VROverlayError> errQueue) {

        VROverlayError error = VROverlayError.None;
        if (isCurrentVRActivityDied()) {
            error = VROverlayError.DeadObjectException;
            return error;
        }
        boolean isActivityDestroyed = false;
        try {
            isActivityDestroyed = callback.isActivityDestroyed();
        } catch (Exception e) {
            Log.d(TAG, "isActivityDestroyed() e = " + e);
            error = handleRemoteException(e);
            notifyVRActivityDied(error);
            return error;
        }

        if (isActivityDestroyed) {
            errQueue.clear();
            error = VROverlayError.OverlayUnavailable;
            Log.d(TAG, "it is ActivityDestroyed.");
        }

        return error;
    }
    /**
     * Stops the service when the manager's binder dies.
     */
    private ServiceManagerOnBinderDiedListener mServiceManagerOnBinderDiedListener = new ServiceManagerOnBinderDiedListener();

    /**
     * The died-listener is set before bindService so that a death right after binding is not
     * missed.
     */
    private void connectOverlayServiceManager() {
        Log.d(TAG, "initService()");
        mConnection = new VROverlayServiceManagerConnection();
        mConnection.setOnBinderDiedListener(mServiceManagerOnBinderDiedListener);
        boolean bConnected = mConnection.bindService();
        Log.d(TAG, "initService() bound =  "+bConnected);
    }

    private Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return mBmpUsage.createBitmap(width, height, config);
    }

    /**
     * False when the activity is dead or the query throws; a DeadObjectException is also reported
     * to the manager.
     */
    private boolean checkActivityResumed(IVROverlayActivityCallback callback) {
        boolean isResumed = false;
        if (!isCurrentVRActivityDied()) {
            try {
                isResumed = callback.isActivityResumed();
            } catch (Exception e) {
                Log.d(TAG, "isActivityResumed() e = "+e);
                notifyVRActivityDied(handleRemoteException(e));
            }
        }
        return isResumed;
    }

    /**
     * Runs the checks in a fixed order and returns the first error: callback present, resume wait,
     * activity alive, bitmap budget, busy queue, low memory, activity destroyed. Low memory is
     * checked only when the activity is not busy, and only an OnLowMemory result from it counts.
     */
    VROverlayError isClientReady(IVROverlayActivityCallback callback) {
        VROverlayError error = VROverlayError.None;

        if (callback == null)
            return VROverlayError.OverlayUnavailable;

        // Check VRActivity is resumed.
        checkAndWaitActivityResumed(callback);
        // Check VRActivity is still alive.
        if (isCurrentVRActivityDied())
            return VROverlayError.DeadObjectException;

        error = checkAndWaitBitmapUsage();
        if (error.hasErrors())
            return error;

        // avoid vr activity no respond issue
        if (checkAndWaitVRActivityIsBusy(callback)) {
            error = VROverlayError.ServerBusy;
        } else if (VROverlayError.OnLowMemory == checkLowMemory(callback)) {
            Log.d(TAG, "VROverlayError.OnLowMemory. It is low memory on VRActivity.");

            error = VROverlayError.OnLowMemory;
        }

        if (error.hasErrors())
            return error;


        // Check is the activity destroyed
        error = checkActivityDestroyed(callback, mErrorVRActQueue);
        if (error.hasErrors())
            return error;

        return error;
    }

    /**
     * Surfaces, when present, are used, and their result is returned directly. Otherwise the view
     * is rendered to a bitmap and delivered according to getMethodType. In every bitmap case the
     * bitmap is recycled once delivery has finished or failed.
     */
    VROverlayError sendViewBitmap(View view, int id) {

        VROverlayError error;

        if (mOverlaySurface != null) {
            error = drawViewOnSurface(view);
            if (error != VROverlayError.None)
                Log.e(TAG, "Got some errors in drawViewOnSurface() error = "+error);
            return error;
        }

        // Use old drawing.
        final IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        MethodType type = getMethodType(callback);
        switch(type) {
            case Multi_Thread:
                // Report an error queued by an earlier asynchronous draw first.
                if (!mErrorVRActQueue.isEmpty())
                    return mErrorVRActQueue.poll();

                final Bitmap bitmap = getViewBitmap(view);
                if (bitmap == null) {
                    return VROverlayError.InvalidView;
                }

                // The serial number is fetched on the calling thread so that it follows call order
                // even when executor threads draw out of order.
                int seq = 0;
                try {
                    seq = callback.getNextSerialNumber(id);
                } catch (Exception e) {
                    Log.d(TAG, "getNextSerialNumber(id=" + id + ") e = " + e);
                    error = handleRemoteException(e);
                    recycleBitmap(bitmap);
                    notifyVRActivityDied(error);
                    return error;
                }

                // -1 means the activity has no slot for this overlay; the bitmap is released
                // before returning.
                if (seq == -1) {
                    recycleBitmap(bitmap);
                    return VROverlayError.OverlayUnavailable;
                }

                final int serialNumber = seq;
                Runnable r = new Runnable(){
                    public void run() {
                        // Runs on an executor thread; the activity is checked again there because
                        // it may have been destroyed since the call was queued.
                        VROverlayError err = checkActivityDestroyed(callback, mErrorVRActQueue);
                        if (err!= null && (!err.hasErrors()) ) {
                            try {
                                err = callback.asyncDrawBitmapToVRActivity(id, bitmap, serialNumber);
                            } catch (Exception e2) {
                                Log.d(TAG, "asyncDrawBitmapToVRActivity() e = " + e2);
                                err = handleRemoteException(e2);
                                notifyVRActivityDied(err);
                            }
                        }

                        recycleBitmap(bitmap);

                        if (err != null && err.hasErrors())
                            mErrorVRActQueue.add(err);

                    }
                };

                mExecutor.execute(r);
                // Reports success at once; a failure from this draw shows up as the return value
                // of a later sendViewBitmap call.
                return VROverlayError.None;

            default: // UI_Thread
                final Bitmap bitmap_ui = getViewBitmap(view);
                if (bitmap_ui == null) {
                    return VROverlayError.InvalidView;
                }

                try {
                    // Synchronous path: the destroyed check and the draw both run on the calling
                    // thread, and any remote failure is mapped and reported.
                    error = checkActivityDestroyed(callback, mErrorVRActQueue);
                    if (error != null && (!error.hasErrors()) )
                        error =  callback.drawBitmapToVRActivity(id, bitmap_ui);
                } catch (Exception e) {
                    Log.d(TAG, "sendViewBitmap() e = " + e);
                    error = handleRemoteException(e);
                    notifyVRActivityDied(error);
                }

                recycleBitmap(bitmap_ui);

                return error;
        } // end type switch
    }

    /**
     * Returns true when the activity stays busy for all mWaitTime polls, or when the remote query
     * throws. For example, task counts of 40, 35 and then 20 give false on the third poll, after
     * about 2 ms of sleep.
     */
    boolean checkAndWaitVRActivityIsBusy(IVROverlayActivityCallback callback) {

        boolean isBusy = true;
        for (int i = 0; isBusy && i < mWaitTime; ++i) {
            isBusy = true;
            int taskCount = 0;
            try {
                taskCount = callback.getTaskCountInQueueVRActivity();
            } catch (Exception e) {
                Log.d(TAG, "getTaskCountInQueueVRActivity() e = " + e);
                notifyVRActivityDied(e);
                return isBusy;
            }

            Log.d(TAG, "getTaskCountInQueueVRActivity() taskCount = " + taskCount);
            if (taskCount < VRActivityMaxTaskCount) {
                isBusy = false;
                break;
            }

            try {
                Thread.currentThread().sleep(1);
            } catch (InterruptedException e) {
                Log.d(TAG, "checkAndWaitVRActivityIsBusy() e = " + e);
            }
        }

        return isBusy;
    }

    boolean isDestroyed() {
        return mServiceDestroyed;
    }

    private void recycleBitmap(Bitmap bitmap) {
        mBmpUsage.recycleBitmap(bitmap);
    }

    /**
     * Treats a missing manager or a failed query as died, so callers fail closed.
     */
    private boolean isCurrentVRActivityDied() {
        boolean died = true;
        IVROverlayServiceManager serviceManager = mServiceManager;
        if (serviceManager == null) {
            Log.d(TAG, "isCurrentVRActivityDied() serviceManager is null.");
            return died;
        }

        try {
            died = serviceManager.isCurrentVRActivityDied();
        } catch (RemoteException e) {
            Log.d(TAG, "isCurrentVRActivityDied() e = "+e);
        }

        return died;
    }

    /**
     * Clamps to the range 1 to mThreadCount_Limit: 8 gives 5, 3 stays 3, and 0 or a negative value
     * gives 1.
     */
    private void setThreadCount(int count) {

        if (count >= mThreadCount_Limit) {
            mThreadCount = mThreadCount_Limit;
        } else {
            mThreadCount = (count > 1) ? count : 1;
        }
    }

    // avoid checking time too long
    private void setWaitTime(int milliseconds) {

        if (milliseconds > MaxWaitTime) {
            Throwable throwable = new RuntimeException("The max value(>" + MaxWaitTime + ") of WaitTime is invalid.");
        }

        // Values below the default are raised to it: 5 gives 15 and 50 stays 50. BitmapUsage
        // receives the unadjusted value.
        mWaitTime = (milliseconds > DefaultWaitTime) ? milliseconds : DefaultWaitTime;
        mBmpUsage.setWaitTimeWhenLowMemory(milliseconds);
    }

    /**
     * Adds the root as a wrap-content, untouchable, unfocusable, hardware-accelerated toast window
     * with a transparent format, set to GONE so that nothing shows on screen. Being attached to a
     * window gives its views the attach info that drawViewOnCanvas adjusts. Returns false if
     * addView throws.
     */
    private boolean addWindowManagerView() {
        boolean isDone = false;
        Log.d(TAG, "addWindowManagerView() mServiceName = "+mServiceName+" mAddViewCount = "+(++mAddViewCount));
        if (mAddViewCount > 1) {
            Log.e(TAG, "Warning: addWindowManagerView twice may cause \"Adding more than one toast window for UID at a time\"");
        }

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSPARENT);

        layoutParams.verticalMargin = -10f;
        layoutParams.gravity = Gravity.TOP;

        mOverlayViewRoot.setVisibility(View.GONE);
        try {
            Log.d(TAG, "windowManager.addView()");
            windowManager.addView(mOverlayViewRoot, layoutParams);
            isDone = true;
        } catch (Exception e) {
            Log.d(TAG, "windowManager.addView() e = "+e);
        }

        Log.d(TAG, "addWindowManagerView() addDone = "+isDone);
        return isDone;
    }

    /**
     * Removes the root synchronously; an exception, such as when the view was never added, is only
     * logged.
     */
    private void removeWindowManagerView() {
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Log.d(TAG, "removeWindowManagerView() mOverlayViewRoot = "+mOverlayViewRoot);

        try {
            Log.d(TAG, "removeWindowManagerView() mOverlayViewRoot.getWindowToken() = "+mOverlayViewRoot.getWindowToken());
            windowManager.removeViewImmediate(mOverlayViewRoot);
        } catch (Exception e) {
            Log.d(TAG, "removeWindowManagerView() e = "+e);
        }
    }

    /**
     * The second gc reclaims objects that became unreachable once their finalizers had run.
     */
    void forceGCBitmaps() {
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * Measures the changed view without constraints and notifies the overlay only when that size
     * differs from the old layout size. For example, an old layout of 0x0 and a measured size of
     * 300x200 calls vrOverlay.onLayoutChange(300, 200), while 300x0 only logs a warning.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int oldWidth = oldRight - oldLeft;
            int oldHeight = oldBottom - oldTop;

            v.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            // Only report a change when the measured size differs from the old layout size.
            if (v.getMeasuredWidth() == oldWidth && v.getMeasuredHeight() == oldHeight) {
                return;
            }

            if (vrOverlay != null && v.getMeasuredWidth() != 0 && v.getMeasuredHeight() != 0) {
                vrOverlay.onLayoutChange(v.getMeasuredWidth(), v.getMeasuredHeight());
            } else {
                Log.w(TAG, "onLayoutChange() something wrong!, vrOverlay = " + vrOverlay + ", width = " + v.getMeasuredWidth() + " height = " + v.getMeasuredHeight());
            }
        }
    };

    /**
     * When the manager's process dies and the service is still alive, it runs the destroy hook and
     * then stops itself, which leads on to onDestroy.
     */
    class ServiceManagerOnBinderDiedListener implements ServiceRebindableConnection.OnBinderDiedListener {
        @Override
        public void binderDied() {
            Log.d(TAG, "VROverlayServiceManager binderDied() mServiceName = "+mServiceName);
            if (!isDestroyed()) {
                Log.d(TAG, "VROverlayServiceManager binderDied() stopSelf");
                mSingleton.onVROverlayDestroy();
                mSingleton.stopSelf();
            }
        }
    }

    class VROverlayServiceManagerConnection extends ServiceRebindableConnection {

        public VROverlayServiceManagerConnection () {
            super("VROverlayServiceManagerConnection");
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The callback is registered before the pre-resume hook and the status replay, so
            // events the manager sends after registration are not lost. An exception skips the
            // remaining steps but leaves mServiceManager set.
            mServiceManager = IVROverlayServiceManager.Stub.asInterface(service);
            try {
                Log.d(TAG, "onServiceConnected() mServiceName = "+mServiceName);
                mServiceManager.registerEventCallback(mServiceName, mOverlayEventCallback);
                onVROverlayPreResume();
                notifyVRActivityStatus();
            } catch (Exception e) {
                Log.d(TAG, "onServiceConnected() e = "+e);
            }
            Log.d(TAG, "onServiceConnected() connected mServiceManager = " + mServiceManager);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the manager cleared, getActivityCallback returns null and
            // isCurrentVRActivityDied reports died until the connection comes back.
            mServiceManager = null;
            Log.d(TAG, "onServiceDisconnected() disconnected mServiceManager = " + mServiceManager);
        }

        @Override
        protected Intent getBindServiceIntent() {
            // An explicit component intent, built from SERVICE_PACKAGE_NAME and
            // SERVICE_CLASS_NAME.
            Intent intent = new Intent()
                    .setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
            return intent;
        }

        @Override
        protected Context getContext() {
            return VROverlayService.this;
        }
    }
}

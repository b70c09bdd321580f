/*
 * Bridges an Android view hierarchy to a remote overlay service. The service is reached through a
 * service manager whose calls can throw RemoteException, and the overlay is known by an integer id
 * that is -1 until genOverlay or regenOverlay succeeds. Ray and button events arrive with
 * normalized coordinates. They are hit-tested against the clickable views under mOverlayView,
 * replayed as synthetic mouse-source MotionEvents, and forwarded to per-view listeners. A pre-draw
 * listener pushes the root view through sendOverlayView on every draw while the activity is
 * resumed. The width and height set through the public setters are reused by onLayoutChange.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class VROverlay {
    private final String TAG = "VROverlay";
    public static final int MODE_TYPE_SYSTEMDEFAULT = 0x1;
    public static final int MODE_TYPE_GAZE = 0x2;
    public static final int MODE_TYPE_CONTROLLER = 0x3;
    public static final int TRIGGER_TYPE_TIMEOUT = 0x1;
    public static final int TRIGGER_TYPE_BUTTON = 0x2;
    public static final int TRIGGER_TYPE_TIMEOUT_BUTTON = 0x3;

    protected int overlayId = -1;
    protected VROverlayParams params = null;
    protected VROverlayService mService;
    protected IVROverlayServiceManager mServiceManager = null;
    protected ViewGroup mOverlayViewRoot = null;
    protected View mOverlayView = null;
    
    /**
     * Trigger flags are bitmasks tested with containInputIdFlag. A nonzero user-set mask replaces
     * the default mask entirely rather than combining with it.
     */
    protected int mDefaultTriggerIdFlags = VRTypes.DefaultFlag;
    protected int mUserSetTriggerIdFlags = 0x0;
    
    /**
     * Fractions of the hit view's measured size, recorded by isViewHit only for keyboard overlays.
     * The value -1 means no position has been recorded, and the button handler then skips touch
     * replay.
     */
    protected float mKeyboardViewX = -1.f;
    protected float mKeyboardViewY = -1.f;
    
    protected float mViewX = -1.f;
    protected float mViewY = -1.f;
    
    protected List<MultiTouchEvent> mMultiTouchEvents = new ArrayList<MultiTouchEvent>();
    
    /**
     * Per-pointer touch state. A new instance starts as ACTION_DOWN with an invalid pointer id, a
     * finger tool type, pressure and size 1, hover-first-enter set, and the button not pressed.
     */
    class MultiTouchEvent{
    	int mAction;
        MotionEvent.PointerProperties mPointerProperty = new MotionEvent.PointerProperties();	
        MotionEvent.PointerCoords mPointerCoord = new MotionEvent.PointerCoords();
        private int mDeviceIndex;
        boolean mHoverFirstEnter;
        boolean mButtonPressed;
        boolean mIsOutOfBoundary;
        MultiTouchEvent(float x, float y, int deviceIndex){
        	mDeviceIndex = deviceIndex;
            mAction = MotionEvent.ACTION_DOWN;
            mHoverFirstEnter = true;
            mButtonPressed = false;
            mIsOutOfBoundary = false;
            
            mPointerProperty.id = MotionEvent.INVALID_POINTER_ID;
            mPointerProperty.toolType =MotionEvent.TOOL_TYPE_FINGER;
            
            mPointerCoord.x = x;
            mPointerCoord.y = y;
            mPointerCoord.pressure = 1.0f;
            mPointerCoord.size = 1.0f;
        }
        public int getDeviceIndex(){
        	return mDeviceIndex;
        }
        @Override
        public String toString(){
        	return "mDeviceIndex = " + mDeviceIndex +
        		   " mAction = " + mAction +
        		   " mHoverFirstEnter = " + mHoverFirstEnter + 
        		   " mButtonPressed = " + mButtonPressed +
        		   " mIsOutOfBoundary = " + mIsOutOfBoundary +
        		   " mPointerProperty.id = " + mPointerProperty.id +
        		   " mPointerCoord.x = " + mPointerCoord.x +
        		   " mPointerCoord.y = " + mPointerCoord.y;
        }
    }

    protected float mRayX = -1.f;
    protected float mRayY = -1.f;

    protected boolean mShown = false;

    /**
     * Overlay width and height as last accepted by the service; -1 means unset. When one is
     * positive, onLayoutChange sends it instead of deriving a value from the measured size.
     */
    protected float mWidthRatio = -1.f;
    protected float mHeightRatio = -1.f;

    protected View mHitView = null;
    protected View mPreHitView = null;
    
    /**
     * Maps a device index to its hit view. onRayEvent clears the map before each put, so it holds
     * at most one entry: the device of the most recent ray event.
     */
    protected HashMap<Integer, View> mHitViewMap = new HashMap<Integer, View>();

    /**
     * Ray listeners keyed by view identity. A listener that throws during dispatch is removed
     * through the iterator, so it receives no further events.
     */
    protected HashMap<View, OnRayEventListener> overlayOnRayEventListenerMap =
            new HashMap<View, OnRayEventListener>();
    
    protected HashMap<View, OnKeyboardEventListener> overlayOnKeyboardEventListenerMap =
    		new HashMap<View, OnKeyboardEventListener>();
    

    /**
     * Runs before each draw of the observed tree. When the service is destroyed it returns false,
     * which cancels that draw pass. Otherwise the send runs synchronously on the UI thread, and
     * true lets the draw go ahead.
     */
    ViewTreeObserver.OnPreDrawListener mOverlayPreDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (mService.isDestroyed()) {
                        return false;
                    }
                    mService.runOnUiThreadSync(new Runnable() {
                        @Override
                        public void run() {
                            // Sends only while the activity is resumed. A null error is only
                            // logged; an error that reports problems is handed back to the
                            // service.
                            if (mService.vrActivityStatus == VRActivityStatus.ON_RESUME
                                    && mOverlayViewRoot != null) {
                                VROverlayError overlayError = sendOverlayView(mOverlayViewRoot);
                                if (overlayError == null) {
                                    Log.d(TAG,
                                            "onPreDraw() error = null, Could not read bitmap blob?");
                                } else if (overlayError.hasErrors()) {
                                    mService.onPreDrawError(overlayError);
                                }
                            }
                        }
                    });
                    return true;
                }
            };
    // #################### vr lifecycle start ####################
    protected VROverlay(IVROverlayServiceManager serviceManager, VROverlayService service,
            VROverlayParams params) {
        Log.d(TAG, "VROverlay()");
        if (serviceManager == null) {
            Log.d(TAG, "VROverlay() IVROverlayServiceManager is null");
            throw new NullPointerException("IVROverlayServiceManager is null");
        }

        if (service == null) {
            Log.d(TAG, "VROverlay() VROverlayService is null");
            throw new NullPointerException("VROverlayService is null");
        }

        if (params == null) {
            Log.d(TAG, "VROverlay() VROverlayParams is null");
            throw new NullPointerException("VROverlayParams is null");
        }

        this.mServiceManager = serviceManager;
        this.mService = service;
        this.params = params;
        mOverlayViewRoot = mService.getOverlayViewRoot();
        registerEventCallback();
    }

    protected void onVROverlayResume() {

    }

    /**
     * Resetting the id makes isOverlayAvailable false, so every remote setter returns
     * OverlayUnavailable until a new id is generated.
     */
    protected void onVROverlayPause() {
        Log.d(TAG, "onVROverlayPause set overlayId = -1");
        overlayId = -1;
    }

    protected void onVROverlayDestroy() {

    }

    /**
     * Unregisters the service callback and drops all ray listeners. Keyboard listeners are left in
     * their map.
     */
    protected void onDestroy() {
        unregisterEventCallback();
        overlayOnRayEventListenerMap.clear();
    }

    // #################### vr lifecycle end ####################
    public interface OnKeyboardEventListener{
    	void onKey(int state, int[] boardIds);
    }

    public interface OnRayEventListener {
        void onRayIn(View v);

        void onRayOut(View v);

        void onRayHover(View v, float x, float y);

        void onRayClick(View v, VREventType eventType, VRInputId inputId);

    }
    /**
     * Base implementation reports no error. The pre-draw listener treats a null result as a failed
     * send and any result with errors as a failure to report.
     */
    protected VROverlayError sendOverlayView(View v) {
        return VROverlayError.None;
    }

    /**
     * Each dimension uses the stored ratio when it is positive, otherwise measured pixels divided
     * by 1440; for example, a 720 px measured width gives 0.5. The surface size is always the
     * root's measured pixels. Any exception from the callback, including a remote one, is logged
     * and not rethrown.
     */
    protected void onLayoutChange(int measuredWidth, int measuredHeight) {
        if (mServiceManager != null) {
            Log.d(TAG, "onLayoutChange() width = " + measuredWidth + " height = " + measuredHeight);
            float width = 1440;
            float height = 1440;

            if (mWidthRatio > 0) {
                width = mWidthRatio;
            } else {
                width = measuredWidth / 1440.f;
            }

            if (mHeightRatio > 0) {
                height = mHeightRatio;
            } else {
                height = measuredHeight / 1440.f;
            }

            try {
                IVROverlayActivityCallback activityCallback =
                        mServiceManager.getActivityCallback();
                if (activityCallback != null) {
                    activityCallback.setOverlayWidth(overlayId, width);
                    activityCallback.setOverlayHeight(overlayId, height);
                    activityCallback.setOverlaySurfaceSize(overlayId,
                            mOverlayViewRoot.getMeasuredWidth(),
                            mOverlayViewRoot.getMeasuredHeight());
                } else {
                    Log.w(TAG, "onLayoutChange() IVROverlayActivityCallback is null !?");
                }
            } catch (Exception e) {
                Log.e(TAG, "onLayoutChange(id=" + getOverlayId() + ") e = " + e);
            }

        } else {
            Log.w(TAG, "onLayoutChange() mServiceManager is null !?");
        }

    }

    /**
     * ORs the input's flag into the default mask. Flags are only added here, never cleared.
     */
    protected void onDefaultTriggerIdChanged(VRInputId inputId) {
        Log.d(TAG, "onDefaultTriggerIdChanged inputId = " + inputId);
        mDefaultTriggerIdFlags |= VRInputId.getInputIdFlag(inputId);
    }

    /**
     * Clicks the hit view only on ButtonUnpressed, and only when the input is in the active
     * trigger mask. The matching listener's onRayClick gets every event type regardless of the
     * mask.
     */
    protected void onButtonEvent(VREventType eventType, VRInputId inputId) {
        View hitView = mHitView;
        int triggerIdFlags = mDefaultTriggerIdFlags;
        if (mUserSetTriggerIdFlags != 0) {
            triggerIdFlags = mUserSetTriggerIdFlags;
        }

        if (hitView != null) {
            try {
                if (VRInputId.containInputIdFlag(triggerIdFlags, inputId)) {
                    switch (eventType) {
                        case ButtonUnpressed:
                            hitView.performClick();
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }

            // Identity comparison, so only the listener registered for exactly the current hit
            // view is called.
            Iterator<Map.Entry<View, OnRayEventListener>> it =
                    overlayOnRayEventListenerMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<View, OnRayEventListener> entry = it.next();
                View v = entry.getKey();

                if (v == hitView) {
                    OnRayEventListener onRayEventListener = entry.getValue();
                    if (onRayEventListener != null) {
                        try {
                            onRayEventListener.onRayClick(v, eventType, inputId);
                        } catch (Exception e) {
                            it.remove();
                            Log.d(TAG, "onButtonEvent() e = " + e);
                        }
                    }
                }
            }

        }
    }
    
    /**
     * Integer form of the button handler. The hit view is looked up by device index, so a device
     * other than the one that sent the last ray event finds no view and nothing happens.
     */
    protected void onButtonEvent(int eventType, int inputId, int deviceIndex) {
        View hitView = mHitViewMap.get(deviceIndex);
        int triggerIdFlags = mDefaultTriggerIdFlags;
        if (mUserSetTriggerIdFlags != 0) {
            triggerIdFlags = mUserSetTriggerIdFlags;
        }

        if (hitView != null) {
            try {
                if (VRTypes.containInputIdFlag(triggerIdFlags, inputId)) {
                    switch (eventType) {
                    // replay the last keyboard hit position as a touch on the hit view
                    case VRTypes.WVR_EventType_ButtonPressed:
                        // The keyboard fractions are bottom-based, so y is flipped for the
                        // top-based touch event. For example, mKeyboardViewY 0.25 on a 200 px view
                        // gives y = 0.75 × 200 = 150.
                        if(mKeyboardViewX != -1.f && mKeyboardViewY != -1.f){
                            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, hitView.getMeasuredWidth() * mKeyboardViewX, (1 - mKeyboardViewY) * hitView.getMeasuredHeight(), 0);
                            motionEvent.setSource(InputDevice.SOURCE_MOUSE);
                            hitView.dispatchTouchEvent(motionEvent);
                        }
                        break;
                         
                    case VRTypes.WVR_EventType_ButtonUnpressed:
                        if(mKeyboardViewX != -1.f && mKeyboardViewY != -1.f){
                            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, hitView.getMeasuredWidth() * mKeyboardViewX, (1 - mKeyboardViewY) * hitView.getMeasuredHeight(), 0);
                            motionEvent.setSource(InputDevice.SOURCE_MOUSE);
                            hitView.dispatchTouchEvent(motionEvent);
                        }
                        // The click is performed on release even when no keyboard position is
                        // recorded and no touch was replayed.
                        hitView.performClick();
                        break;

                    default:
                        break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }

            Iterator<Map.Entry<View, OnRayEventListener>> it =
                    overlayOnRayEventListenerMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<View, OnRayEventListener> entry = it.next();
                View v = entry.getKey();

                if (v == hitView) {
                    OnRayEventListener onRayEventListener = entry.getValue();
                    if (onRayEventListener != null) {
                        try {
                            // The listener is notified only when both integers map to known enum
                            // values; otherwise the event is dropped for listeners without error.
                            if(VREventType.contains(eventType) && VRInputId.contains(inputId)){
                                VREventType et = VREventType.intToEnum(eventType);
                                VRInputId vi = VRInputId.intToEnum(inputId);
                                onRayEventListener.onRayClick(v, et, vi);
                            }
                        } catch (Exception e) {                         
                            it.remove();
                            Log.d(TAG, "onButtonEvent() e = " + e);
                        }
                    }
                }
            }

        }
    }
    
    /**
     * An id of -1 applies the event to any overlay; any other id must match this overlay's id. x
     * and y are fractions of mOverlayView's measured size, with y measured from the bottom edge.
     * For example, x 0.5 and y 0.25 on a 1000×800 view give xPos 500 and yPos 200.
     */
    protected void onRayEvent(int id, float x, float y, int deviceIndex) {
        if (id != -1 && getOverlayId() != id)
            return;

        if (mOverlayView == null)
            return;

        float xPos = mOverlayView.getMeasuredWidth() * x;
        float yPos = mOverlayView.getMeasuredHeight() * y;

        // The previous hit view is saved before replacement so that leaving it can be detected in
        // both branches below.
        mPreHitView = mHitView;
        mHitView = getHitView(xPos, yPos);
        mHitViewMap.clear();
        mHitViewMap.put(deviceIndex, mHitView);

        if (mHitView != null) {
            float deltaX = getRelativeLeft(mHitView); 
            // Same bottom-based offset as in isViewHit, so x and y become positions inside the
            // hit view.
            float deltaY = mOverlayView.getMeasuredHeight() - getRelativeTop(mHitView) - mHitView.getHeight();
            // Converts overlay positions to positions inside the hit view; these local values are
            // used only for the synthetic hover events.
            x = xPos - deltaX;
            y = yPos - deltaY;
            // A hover enter is dispatched only when the ray moves onto a different view that is
            // not already hovered. In that case the previous view is also cleared and gets a hover
            // exit at (-1, -1).
            if (mHitView != mPreHitView) {
                if (!mHitView.isHovered()) {
                    mHitView.setFocusable(true);
                    mHitView.setFocusableInTouchMode(true);
                    mHitView.requestFocus();
                    mHitView.setHovered(true);

                    MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_ENTER, x, y, 0);
                    motionEvent.setSource(InputDevice.SOURCE_MOUSE);
                    mHitView.dispatchGenericMotionEvent(motionEvent);

                    if (mPreHitView != null) {
                        // clear previous hover state
                        mPreHitView.setFocusable(false);
                        mPreHitView.setFocusableInTouchMode(false);
                        mPreHitView.requestFocus();
                        mPreHitView.setHovered(false);
                        motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1.f,
                                -1.f, 0);
                        motionEvent.setSource(InputDevice.SOURCE_MOUSE);
                        mPreHitView.dispatchGenericMotionEvent(motionEvent);
                    }
                }
            } else {
                // Same view as the last event, so only a hover move with the new local position is
                // sent.
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, x, y, 0);
                motionEvent.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(motionEvent);
            }
        } else if (mPreHitView != null) {
            // clear previous hover state
            mPreHitView.setFocusable(false);
            mPreHitView.setFocusableInTouchMode(false);
            mPreHitView.requestFocus();
            mPreHitView.setHovered(false);

            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1.f, -1.f, 0);
            motionEvent.setSource(InputDevice.SOURCE_MOUSE);
            mPreHitView.dispatchGenericMotionEvent(motionEvent);
        }

        // onRayIn and onRayHover are called on every event while the view stays hit, not only on
        // entry. Hover receives overlay-space xPos and yPos rather than view-local values.
        // onRayOut fires once, on the event where the view stops being hit.
        Iterator<Map.Entry<View, OnRayEventListener>> it =
                overlayOnRayEventListenerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<View, OnRayEventListener> entry = it.next();
            View v = entry.getKey();
            OnRayEventListener onRayEventListener = entry.getValue();

            if (onRayEventListener != null) {
                try {
                    if (v == mHitView) {
                        onRayEventListener.onRayIn(v);
                        onRayEventListener.onRayHover(v, xPos, yPos);
                    } else if (v == mPreHitView) {
                        onRayEventListener.onRayOut(v);
                    }
                } catch (Exception e) {
                    it.remove();
                    Log.d(TAG, "onRayEvent() e = " + e);
                }
            }
        }
    }

    /**
     * Registering again for the same view replaces its earlier listener.
     */
    void setOverlayOnRayEventListener(View v, OnRayEventListener listener) {
        overlayOnRayEventListenerMap.put(v, listener);
    }

    protected void setParams(VROverlayParams params) {
        this.params = params;
    }

    protected VROverlayParams getParams() {
        return params;
    }

    protected void setOverlayView(View v) {
        mOverlayView = v;
    }

    protected View getOverlayView() {
        return mOverlayView;
    }

    protected int getOverlayId() {
        return this.overlayId;
    }

    /**
     * The manager is non-null after construction, so in practice this is true exactly when
     * overlayId is not -1.
     */
    protected boolean isOverlayAvailable() {
        return mServiceManager != null && overlayId != -1;
    }

    /**
     * Returns true whenever the remote call does not throw, whatever id comes back. Callers rely
     * on isOverlayAvailable to tell whether the returned id is usable. On any failure the id stays
     * -1.
     */
    protected boolean genOverlay() {
        overlayId = -1;
        if (mServiceManager == null)
            return false;

        try {
            int type = params.getVROverlayType().getType();
            // types 7 and 9 are generated as type 2
            if (type == VROverlayType.TYPE_STRESSTESTOVERLAY) {
                type = VROverlayType.TYPE_CUSTOMIZEOVERLAY;
            }
            if (type == VROverlayType.TYPE_BINARYCOMPATIBILITY) {
                type = VROverlayType.TYPE_CUSTOMIZEOVERLAY;
            }
            overlayId = mServiceManager.genOverlayWithName(mService.mServiceName, type);
        } catch (RemoteException e) {
            Log.d(TAG, "genOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "genOverlay() overlayId =  " + overlayId);
        return true;
    }

    /**
     * Asks the service to replace an earlier id. The type from params is passed as it stands,
     * without the remapping that genOverlay applies.
     */
    protected boolean regenOverlay(int preId) {
        overlayId = -1;
        if (mServiceManager == null)
            return false;

        try {
            overlayId = mServiceManager.regenOverlay(preId, params.getVROverlayType().getType());
        } catch (RemoteException e) {
            Log.d(TAG, "regenOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "regenOverlay() overlayId =  " + overlayId);
        return true;
    }

    private boolean registerEventCallback() {
        boolean res = true;
        try {
            mServiceManager.registerEventCallback(mService.mServiceName,
                    mService.mOverlayEventCallback);
        } catch (RemoteException e) {
            Log.d(TAG, "registerEventCallback e = " + e);
            res = false;
        }
        return res;
    }

    private boolean unregisterEventCallback() {
        boolean res = true;
        try {
            mServiceManager.unRegisterEventCallback(mService.mServiceName);
        } catch (RemoteException e) {
            Log.d(TAG, "unregisterEventCallback e = " + e);
            res = false;
        }
        return res;
    }

    /**
     * Returns OverlayUnavailable without a remote call when no id is held. Deleting leaves
     * overlayId unchanged.
     */
    protected VROverlayError delOverlay() {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }
        try {
            error = mServiceManager.delOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "delOverlay() e = " + e);
            error = VROverlayError.OverlayUnavailable;
        }
        return error;
    }
    
    public void setOverlayOnKeyboardEventListener(View v, OnKeyboardEventListener listener){
    	overlayOnKeyboardEventListenerMap.put(v, listener);
    }

    /**
     * Synchronized on this overlay instance, so concurrent visibility queries are serialized.
     */
    public synchronized boolean isOverlayShow() {
        boolean res = false;
        if (!isOverlayAvailable()) {
            return res;
        }
        try {
            res = mServiceManager.isOverlayShow(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "isOverlayShow() e = " + e);
            res = false;
        }
        return res;
    }

    /**
     * Removing the listener before adding it keeps it registered at most once on this observer,
     * even when this is called repeatedly for the same view.
     */
    void addOverlayView(View v) {
        Log.d(TAG, "addOverlayView() mService.mServiceName = " + mService.mServiceName);
        ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(mOverlayPreDrawListener);
            viewTreeObserver.addOnPreDrawListener(mOverlayPreDrawListener);
        }
    }

    void removeOverlayView(View v) {
        Log.d(TAG, "removeOverlayView() mService.mServiceName = " + mService.mServiceName);
        ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(mOverlayPreDrawListener);
        }
    }

    public VROverlayError setOverlaySize(float ratio) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }
        try {
            error = mServiceManager.setOverlaySize(overlayId, ratio);
        } catch (RemoteException e) {
            Log.d(TAG, "setShadowAlpha() e = " + e);
            error = VROverlayError.OverlayUnavailable;
        }
        return error;
    }

    /**
     * The width is stored locally only when the service returns None, so a rejected value never
     * overrides the measured-size fallback in onLayoutChange.
     */
    public VROverlayError setOverlayWidth(float width) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }
        try {
            error = mServiceManager.setOverlayWidth(overlayId, width);
        } catch (RemoteException e) {
            error = VROverlayError.OverlayUnavailable;
            Log.d(TAG, "setOverlayWidth() e = " + e);
        }

        if (error == VROverlayError.None)
            mWidthRatio = width;

        return error;
    }

    /**
     * Same rule as the width setter: only a value the service accepts becomes the height used by
     * onLayoutChange.
     */
    public VROverlayError setOverlayHeight(float height) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }
        try {
            error = mServiceManager.setOverlayHeight(overlayId, height);
        } catch (RemoteException e) {
            error = VROverlayError.OverlayUnavailable;
            Log.d(TAG, "setOverlayHeight() e = " + e);
        }
        if (error == VROverlayError.None)
            mHeightRatio = height;

        return error;
    }

    public VROverlayError setShowGaze(boolean isShow) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }
        try {
            error = mServiceManager.setShowGaze(overlayId, isShow);
        } catch (RemoteException e) {
            Log.d(TAG, "setShowGaze() e = " + e);
            error = VROverlayError.OverlayUnavailable;
        }
        return error;
    }


    /**
     * True only when the service holds a surface array of exactly two entries.
     */
    public boolean supportSurfaceTexture() {
        if (mService == null) {
            return false;
        }
        return (mService.mOverlaySurface != null && mService.mOverlaySurface.length == 2) ?
                true : false;
    }

    /**
     * Returns the first clickable view that contains the point, in the order produced by
     * getAllChildren. x and y are overlay pixels, with y measured from the bottom edge.
     */
    protected View getHitView(float x, float y) {
        View view = null;
        if (mOverlayView == null) {
            return view;
        }

        ArrayList<View> allChildren = getAllChildren(mOverlayView);
        for (View child : allChildren) {
            if (child.isClickable() && isViewHit(child, x, y)) {
                view = child;
                break;
            }
        }
        return view;
    }

    protected View getHoverView(ViewGroup v) {
        if (v == null) {
            return null;
        }

        ArrayList<View> allChildren = getAllChildren(v);
        for (View child : allChildren) {
            if (child.isHovered() && child.isClickable()) {
                return child;
            }
        }
        return null;
    }

    /**
     * A non-group view yields a list holding only itself, while a group with no children yields an
     * empty list. For each child of a group, the group itself is added before that child's
     * subtree. A clickable group that contains the point therefore comes before its children in
     * getHitView.
     */
    protected ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<>();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Converts the view's top-based layout position into the bottom-based space used by ray
     * coordinates. For example, in an 800 px tall overlay, a view with top 100 and height 200
     * spans y from 500 to 700. The comparisons are strict, so a point exactly on an edge is not a
     * hit.
     */
    protected boolean isViewHit(View view, float x, float y) {
        boolean res = false;
        if (mOverlayView == null) {
            return res;
        }
        int lastX_component = getRelativeLeft(view);
        int lastY_component = mOverlayView.getMeasuredHeight() - getRelativeTop(view) - view.getHeight();//getHeight - Top() -Height 
        int rightBoundary = view.getWidth() + lastX_component;
        int lastBoud = view.getHeight() + lastY_component;

        if (x > lastX_component && x < rightBoundary && y > lastY_component
                && y < lastBoud) {
            // overlay type 6 keeps the relative hit position for keyboard touch events
            if (params != null && params.getVROverlayType().getType() == VROverlayType.TYPE_KEYBOARDOVERLAY) {
                // Fractions of the measured size, bottom-based for y. For example, y 550 in the
                // span above gives (550 − 500) / 200 = 0.25.
                mKeyboardViewX = (x - lastX_component) / view.getMeasuredWidth();
                mKeyboardViewY = (y - lastY_component) / view.getMeasuredHeight();
            }
            return true;
        }

        return res;
    }

    /**
     * Adds up left offsets while walking up the parent chain. The walk stops at a view whose
     * parent is null or is its own root view, so the result is relative to that topmost ancestor.
     */
    protected int getRelativeLeft(View myView) {

        if (myView.getParent() == null || myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * The same parent-chain walk as getRelativeLeft, summing top offsets instead.
     */
    protected int getRelativeTop(View myView) {
        if (myView.getParent() == null || myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }
}

/*
 * Bridges controller rays and button presses from the VR runtime into ordinary Android touch and
 * hover events on a dialog view shown as an overlay, and reports its pose, size and visibility to
 * the overlay service. Ray events map normalized hit coordinates to view pixels and keep one
 * MultiTouchEvent per device index; button events then reuse those stored coordinates to build
 * single- or multi-pointer touch events. The last ray event's device decides the hit view, which
 * drives the registered ray listeners and, for device -1, a gaze timer whose trigger replays a
 * press and release through onButtonEvent. showOverlay must attach and measure the view before it
 * can receive events, and hideOverlay clears all per-device state so a later show starts from no
 * focus.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VRSystemDialogOverlay extends VROverlay {
    private final String TAG = "VRSystemDialogOverlay";
    protected VRGaze mGaze = new VRGaze();
    /**
     * Time, input id, event type and device of the last accepted button event; isButtonRepeatedly
     * compares against them, and an input id of -1 means no event has been accepted yet.
     */
    private long mLastButtonEventTime = System.nanoTime();
    private int mLastInputId = -1;
    private int mLastEventType = -1;
    private int mLastDeviceIndex = -1;
    /**
     * Device index whose ray last entered the view with hover, or -2 for none; showOverlay replays
     * a ray event for this device, and -2 creates no MultiTouchEvent there.
     */
    private int mFocusDeviceIndex = -2;

    private OnOutOfBoundButtonEventListener mOnOutOfBoundButtonEventListener;
    private OnOutOfBoundListener mOnOutOfBoundListener;
    /**
     * 100,000,000 ns is a 100 ms window for dropping a repeated identical button event.
     */
    private final int mFilterSameEventInNs = 100000000;

    /**
     * Receives the raw masked event type and input id when a button arrives while that device's
     * pointer has no valid view coordinates.
     */
    public interface OnOutOfBoundListener {
        void onOutOfBoundListener(int eventType, int inputId, int deviceIndex);
    }

    /**
     *  !!! Deprecated !!!
     */
    @Deprecated
    public interface OnOutOfBoundButtonEventListener {
        /**
         * Called only when both the event type and the input id convert to their enums; otherwise
         * only OnOutOfBoundListener hears about the event.
         */
        void onOutOfBoundButtonEvent(VREventType evenType, VRInputId inputId, int deviceIndex);
    }

    VRSystemDialogOverlay(IVROverlayServiceManager mngr, VROverlayService service, VROverlayParams params) {
        super(mngr, service, params);
        Log.d(TAG, "VRSystemDialogOverlay()");

        // Gaze progress is forwarded as a percentage; sendGazePercentage sends zero instead
        // whenever the timer has already stopped.
        mGaze.setInProgressListener(new VRGaze.InProgressListener() {
            @Override
            public void inProgress(int percentage) {
                sendGazePercentage(percentage);
            }
        });

        mGaze.setOnTriggerListener(new VRGaze.OnTriggerListener() {
            @Override
            public void onTrigger() {
                mService.runOnUiThreadSync(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero user setting overrides the default trigger flags, the same
                        // choice onButtonEvent makes.
                        int triggerIdFlags = mUserSetTriggerIdFlags != 0 ? mUserSetTriggerIdFlags : mDefaultTriggerIdFlags;
                        List<Integer> inputList = VRTypes.getInputIdsFromFlags(triggerIdFlags);
                        // With no trigger input configured the gaze trigger does nothing;
                        // otherwise it always uses the first input id from the flags, so it passes
                        // the trigger-flag check in onButtonEvent.
                        if (inputList.size() > 0) {
                            if (mService.mGazeTriggerType != TRIGGER_TYPE_BUTTON) {
                                // Gaze trigger acts as a press followed by a release
                                onButtonEvent(VRTypes.WVR_EventType_ButtonPressed, inputList.get(0), -1);
                                // Device -1 is the gaze device; the two events differ in type, so
                                // the repeat filter does not drop the release.
                                onButtonEvent(VRTypes.WVR_EventType_ButtonUnpressed, inputList.get(0), -1);
                            }
                        }
                    }
                });
            }
        });
    }

    @Deprecated
    public void setOnOutOfBoundButtonEventListener(OnOutOfBoundButtonEventListener onOutOfBoundButtonEventListener) {
        mOnOutOfBoundButtonEventListener = onOutOfBoundButtonEventListener;
    }

    public void setOnOutOfBoundListener(OnOutOfBoundListener onOutOfBoundListener) {
        mOnOutOfBoundListener = onOutOfBoundListener;
    }

    @Override
    protected void onVROverlayResume() {
        super.onVROverlayResume();

        // Per-device pointer state is dropped on resume and rebuilt by the next ray event from
        // each device.
        mMultiTouchEvents.clear();

        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayResume() mService.mServiceName = " + mService.mServiceName);
            addOverlayView(mOverlayViewRoot);
        }
    }

    @Override
    protected void onVROverlayPause() {
        super.onVROverlayPause();

        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayPause() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    @Override
    protected void onVROverlayDestroy() {
        super.onVROverlayDestroy();

        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayDestroy() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mOverlayViewRoot != null) {
            removeOverlayView(mOverlayViewRoot);
        }
    }

    /**
     * Used only to make log lines readable; actions outside the six listed print as Unknown.
     */
    private String getActionName(int action) {
        String actionName = "Unknown";
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                actionName = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                actionName = "ACTION_UP";
                break;
            case MotionEvent.ACTION_MOVE:
                actionName = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                actionName = "ACTION_HOVER_ENTER";
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                actionName = "ACTION_HOVER_EXIT";
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                actionName = "ACTION_HOVER_MOVE";
                break;
        }
        return actionName;
    }

    /**
     * Entries are kept but reset: x and y of -1 make onButtonEvent treat the device as out of
     * bounds until a new ray event arrives, and hover will start again with an enter.
     */
    private void clearMultiTouchEvent() {
        for (VROverlay.MultiTouchEvent multiTouchEvent : mMultiTouchEvents) {
            multiTouchEvent.mPointerCoord.x = -1;
            multiTouchEvent.mPointerCoord.y = -1;
            multiTouchEvent.mButtonPressed = false;
            multiTouchEvent.mHoverFirstEnter = true;
            multiTouchEvent.mIsOutOfBoundary = false;
        }
    }

    /**
     * Linear search; returns null for a device that has never sent a ray event since the list was
     * last cleared.
     */
    private VROverlay.MultiTouchEvent getMultiTouchEvent(int deviceIndex) {
        for (VROverlay.MultiTouchEvent multiTouchEvent : mMultiTouchEvents) {
            if (multiTouchEvent.getDeviceIndex() == deviceIndex) {
                return multiTouchEvent;
            }
        }
        return null;
    }

    /**
     * Counts devices currently holding a trigger button, which becomes the pointer count of the
     * dispatched MotionEvent.
     */
    private int getMultiTouchCount() {
        int count = 0;
        for (VROverlay.MultiTouchEvent multiTouchEvent : mMultiTouchEvents) {
            if (multiTouchEvent.mButtonPressed) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Picks the id the new pointer should take given the id already in use: if another pointer
     * holds id 0, or no pointer has an id, the result is 1; if one holds id 1 the result is 0.
     */
    private int getMultiTouchValidId() {
        int id = 0;
        for (VROverlay.MultiTouchEvent multiTouchEvent : mMultiTouchEvents) {
            if (multiTouchEvent.mPointerProperty.id != -1) {
                id = multiTouchEvent.mPointerProperty.id;
            }
        }
        return id == 0 ? 1 : 0; //if 0 then return 1, if 1 then return 0.
    }

    private boolean dispatchMultiTouchEvent(VROverlay.MultiTouchEvent multiTouchEvent, View view) {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        // The count already includes the pointer being pressed or released, because onButtonEvent
        // sets mButtonPressed before a down and clears it only after an up.
        int pointerCount = getMultiTouchCount();
        int action = multiTouchEvent.mAction;
        MotionEvent.PointerProperties[] pointerPropertyArray = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] pointerCoordsArray = new MotionEvent.PointerCoords[pointerCount];
        // More than one button is pressed, so every pressed event is packed into one multi-pointer
        // MotionEvent.
        if (pointerCount > 1) {
            for (VROverlay.MultiTouchEvent event : mMultiTouchEvents) {
                if (!event.mButtonPressed) {
                    continue;
                }
                if (event.mPointerProperty.id == -1) {
                    event.mPointerProperty.id = getMultiTouchValidId();
                }
                event.mPointerCoord.size = 1.0f;
                event.mPointerCoord.pressure = 1.0f;
                pointerPropertyArray[event.mPointerProperty.id] = event.mPointerProperty;
                pointerCoordsArray[event.mPointerProperty.id] = event.mPointerCoord;
            }
            // Example: device A holds id 0 and device B presses and takes id 1; the action becomes
            // ACTION_POINTER_DOWN (5) plus 1 shifted by ACTION_POINTER_INDEX_SHIFT (8), which is
            // 261. A release uses the releasing pointer's own id in the same way.
            if (action == MotionEvent.ACTION_DOWN) {
                action = MotionEvent.ACTION_POINTER_DOWN + (0x0001 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else if (action == MotionEvent.ACTION_UP) {
                action = MotionEvent.ACTION_POINTER_UP + (multiTouchEvent.mPointerProperty.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }
        } else {
            // A lone pointer always uses id 0 and a plain DOWN, UP or MOVE action.
            if (multiTouchEvent.mPointerProperty.id == -1) {
                multiTouchEvent.mPointerProperty.id = 0;
            }
            multiTouchEvent.mPointerCoord.size = 1.0f;
            multiTouchEvent.mPointerCoord.pressure = 1.0f;
            pointerPropertyArray[0] = multiTouchEvent.mPointerProperty;
            pointerCoordsArray[0] = multiTouchEvent.mPointerCoord;
        }
        // Both times are taken at dispatch, so a press and its release do not share a down time.
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime
                , action, pointerCount, pointerPropertyArray, pointerCoordsArray, 0, 0
                , 1.0f, 1.0f, 0, 0
                , InputDevice.SOURCE_TOUCHSCREEN, 0);
        boolean ret = view.dispatchTouchEvent(motionEvent);
        if (action != MotionEvent.ACTION_MOVE) {
            Log.d(TAG, "dispatchMultiTouchEvent() motionEvent = " + motionEvent);
        }
        return ret;
    }

    private boolean dispatchTouchEvent(int action, float x, float y, View vg) {
        if (action != MotionEvent.ACTION_MOVE) {
            Log.d(TAG, "dispatchTouchEvent()"
                + " action = " + getActionName(action)
                + " x = " + x
                + " y = " + y
                + " vg = " + vg);
        }
        // Single-pointer touch at the given view coordinates, marked as coming from a touchscreen
        // so the view handles it as touch input.
        MotionEvent motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        motionEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return vg.dispatchTouchEvent(motionEvent);
    }

    /**
     * Hover enter, move and exit go through the generic motion path, which is where views receive
     * hover events.
     */
    private boolean dispatchGenericMotionEvent(int action, float x, float y, View vg) {
        if (action != MotionEvent.ACTION_HOVER_MOVE) {
            Log.d(TAG, "dispatchGenericMotionEvent()"
                + " action = " + getActionName(action)
                + " x = " + x
                + " y = " + y
                + " vg = " + vg);
        }
        MotionEvent motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        motionEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return vg.dispatchGenericMotionEvent(motionEvent);
    }

    /**
     * Reports a repeat only when type, input id and device all match the last accepted event
     * within 100 ms; an input id of -1 on either side never counts as a repeat.
     */
    private boolean isButtonRepeatedly(int currentType, int currentInputId, int currentDeviceIndex) {
        if (mLastInputId == -1 || currentInputId == -1) {
            return false;
        }
        long diff = System.nanoTime() - mLastButtonEventTime;
        float diffInMs = diff / 1000000F;

        if ((currentType == mLastEventType) && (currentInputId == mLastInputId) && (mLastDeviceIndex == currentDeviceIndex) && (diff < mFilterSameEventInNs)) {
            Log.d(TAG, "isButtonRepeatedly() same input id = " + currentInputId
                    + " in " + diffInMs + "ms");
            return true;
        }
        return false;
    }

    @Override
    protected synchronized void onButtonEvent(int maskedEvent, int inputId, int deviceIndex) {
        if (mOverlayView == null) {
            return;
        }

        if (!mShown) {
            Log.d(TAG, "onButtonEvent()"
                    + " mService.mServiceName = " + mService.mServiceName
                    + " hided");
            return;
        }

        // In gaze mode with a timeout trigger only gaze events (device -1) are accepted; with any
        // other trigger type every device's button is treated as the gaze device.
        if(mService.mInteractionMode == MODE_TYPE_GAZE) {
            if(mService.mGazeTriggerType == TRIGGER_TYPE_TIMEOUT) {
                if(deviceIndex != -1) {
                    return;
                }
            }
            else {
                if(deviceIndex != -1) {
                    deviceIndex = -1;
                }
            }
        }

        // The device must have sent a ray event first, since its entry is created only in
        // onRayEvent.
        MultiTouchEvent multiTouchEvent = getMultiTouchEvent(deviceIndex);
        if (multiTouchEvent == null) {
            Log.w(TAG, "onButtonEvent()"
                + " event is null!"
                + " deviceIndex = " + deviceIndex
                + " mMultiTouchEvents.size() = " + mMultiTouchEvents.size());
            for (MultiTouchEvent e : mMultiTouchEvents) {
                Log.w(TAG, "onButtonEvent()"
                    + " event is null!"
                    + " e = " + e);
            }
            return;
        }
        // A ray that left the view stores -1 coordinates, so the button cannot be placed and is
        // handed to the out-of-bound listeners instead of the view.
        if (multiTouchEvent.mPointerCoord.x == -1 || multiTouchEvent.mPointerCoord.y == -1) {
            Log.d(TAG, "onButtonEvent() invalid x,y");
            if (mOnOutOfBoundButtonEventListener != null) {
                int eventType = VREventType.getNewEventType(maskedEvent);

                if (VREventType.contains(eventType) && VRInputId.contains(inputId)) {
                    VREventType vrEventType = VREventType.intToEnum(eventType);
                    VRInputId vrInputId = VRInputId.intToEnum(inputId);
                    mOnOutOfBoundButtonEventListener.onOutOfBoundButtonEvent(vrEventType, vrInputId, deviceIndex);
                }
            }
            if (mOnOutOfBoundListener != null){
                mOnOutOfBoundListener.onOutOfBoundListener(maskedEvent,inputId,deviceIndex);
            }
            return;
        }

        // Dropped events leave the last-event state untouched, so the window is measured from the
        // last accepted event.
        if (isButtonRepeatedly(maskedEvent, inputId, deviceIndex)) {
            Log.d(TAG, "onButtonEvent() filter event inputId = " + inputId + ", due to repeat in 50ms.");
            return;
        }

        mLastButtonEventTime = System.nanoTime();
        mLastInputId = inputId;
        mLastEventType = maskedEvent;
        mLastDeviceIndex = deviceIndex;

        final int triggerIdFlags = mUserSetTriggerIdFlags != 0 ? mUserSetTriggerIdFlags : mDefaultTriggerIdFlags;
        Log.d(TAG, "onButtonEvent()"
            + " mServiceName = " + mService.mServiceName
            + " eventType = " + maskedEvent
            + " inputId = " + inputId
            + " triggerIdFlags = " + Integer.toString(triggerIdFlags, 2)
            + " mViewX = " + multiTouchEvent.mPointerCoord.x
            + " mViewY = " + multiTouchEvent.mPointerCoord.y);

        ViewGroup vg = (ViewGroup) mOverlayView;
        try {
            // Only inputs named in the trigger flags become touches; other buttons skip this block
            // but still reach the ray click listeners below.
            if (VRTypes.containInputIdFlag(triggerIdFlags, inputId)) {
                switch (maskedEvent) {
                    case VRTypes.WVR_EventType_ButtonPressed: {
                        multiTouchEvent.mButtonPressed = true;
                        multiTouchEvent.mAction = MotionEvent.ACTION_DOWN;
                        dispatchMultiTouchEvent(multiTouchEvent, vg);
                        break;
                    }
                    // The UP is dispatched while the pointer is still counted as pressed and still
                    // has its id, so a multi-pointer release names the right pointer; only
                    // afterwards is its id freed.
                    case VRTypes.WVR_EventType_ButtonUnpressed: {
                        multiTouchEvent.mAction = MotionEvent.ACTION_UP;
                        dispatchMultiTouchEvent(multiTouchEvent, vg);
                        multiTouchEvent.mPointerProperty.id = -1;
                        multiTouchEvent.mButtonPressed = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onButtonEvent() e = " + e);
        }

        // The map holds only the device of the most recent ray event, so a button from any other
        // device finds no hit view and reaches no click listener.
        View hitView = mHitViewMap.get(deviceIndex);

        Iterator<Map.Entry<View, VROverlay.OnRayEventListener>> iter = overlayOnRayEventListenerMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<View, VROverlay.OnRayEventListener> entry = iter.next();
            View ol = entry.getKey();

            if (ol != hitView) {
                continue;
            }

            VROverlay.OnRayEventListener l = entry.getValue();
            if (l == null) {
                continue;
            }

            // A listener that throws is removed through the iterator, so the loop goes on and that
            // listener gets no further events.
            try {
                if (VREventType.contains(maskedEvent) && VRInputId.contains(inputId)) {
                    VREventType vrEventType = VREventType.intToEnum(maskedEvent);
                    VRInputId vrInputId = VRInputId.intToEnum(inputId);
                    l.onRayClick(ol, vrEventType, vrInputId);
                }
            } catch (Exception e) {
                iter.remove();
                Log.d(TAG, "onButtonEvent() e = " + e);
            }
        }
    }

    @Override
    protected synchronized void onRayEvent(int id, float rayX, float rayY, int deviceIndex) {

        if (id != -1) { // -1 Means send event to every overlay
            if (getOverlayId() != id)
                return;
        }

        if (mOverlayView == null) {
            return;
        }

        ViewGroup vg = (ViewGroup) mOverlayView;

        mRayX = rayX;
        mRayY = rayY;
        // The ray's Y grows upward while view Y grows downward. Example: rayX 0.25 and rayY 0.25
        // on an 800 by 600 view give x 200 and y 600 minus 150, which is 450; -1 passes through
        // unchanged as the out-of-view marker.
        mViewX = (rayX != -1f) ? rayX * vg.getMeasuredWidth() : -1f;
        mViewY = (rayY != -1f) ? vg.getMeasuredHeight() - rayY * vg.getMeasuredHeight() : -1f;

        MultiTouchEvent multiTouchEvent = getMultiTouchEvent(deviceIndex);
        if (multiTouchEvent != null) {
            multiTouchEvent.mPointerCoord.x = mViewX;
            multiTouchEvent.mPointerCoord.y = mViewY;
        } else if (deviceIndex >= -1 /* -1 is mouse */) {
            mMultiTouchEvents.add(new VROverlay.MultiTouchEvent(mViewX, mViewY, deviceIndex));
            multiTouchEvent = getMultiTouchEvent(deviceIndex);
        }

        if (multiTouchEvent == null) {
            Log.w(TAG, "onRayEvent() cannot find deviceIndex = " + deviceIndex);
            return;
        }

        // The device counts as outside only when both ray coordinates are -1.
        multiTouchEvent.mIsOutOfBoundary = false;
        if (rayX == -1 && rayY == -1) {
            multiTouchEvent.mIsOutOfBoundary = true;
        }

        vg.setEnabled(true);

        // A held button turns the ray into a drag; otherwise hover follows enter once, move while
        // inside, and exit when the ray leaves, after which the next inside ray enters again.
        if (multiTouchEvent.mButtonPressed) {
            multiTouchEvent.mAction = MotionEvent.ACTION_MOVE;
            dispatchMultiTouchEvent(multiTouchEvent, vg);
        } else {
            if (!multiTouchEvent.mIsOutOfBoundary && multiTouchEvent.mHoverFirstEnter) {
                multiTouchEvent.mAction = MotionEvent.ACTION_HOVER_ENTER;
                multiTouchEvent.mHoverFirstEnter = false;
                mFocusDeviceIndex = deviceIndex;
            } else if (multiTouchEvent.mIsOutOfBoundary) {
                multiTouchEvent.mAction = MotionEvent.ACTION_HOVER_EXIT;
                multiTouchEvent.mHoverFirstEnter = true;
                mFocusDeviceIndex = -2;
            } else {
                multiTouchEvent.mAction = MotionEvent.ACTION_HOVER_MOVE;
            }
            dispatchGenericMotionEvent(multiTouchEvent.mAction, multiTouchEvent.mPointerCoord.x, multiTouchEvent.mPointerCoord.y, vg);
        }

        // The previous hit view is kept so listeners can be told which view the ray left.
        mPreHitView = mHitView;
        mHitView = getHoverView(vg);

        if(null != mHitView) {
            Log.d(TAG, "onRayEvent()"
                    + " mServiceName = " + mService.mServiceName
                    + " x = " + rayX
                    + " y = " + rayY
                    + " mHitView = " + mHitView);
        }

        // Only the latest device's hit view is kept, replacing any other device's.
        mHitViewMap.clear();
        mHitViewMap.put(deviceIndex, mHitView);

        // The gaze timer runs only while the gaze device (-1) hits a view and the trigger type is
        // not a button; moving onto a different view stops and restarts it so the countdown begins
        // again.
        if( mHitView != null 
                && deviceIndex == -1
                && mService.mGazeTriggerType != TRIGGER_TYPE_BUTTON) {
            
            // for switch gaze and mouse/laser event
            if (mHitView != mPreHitView) {
                if (mGaze.isTimerStart()) {
                    mGaze.stopTimer();
                }
            }

            if (!mGaze.isTimerStart()) {
                mGaze.startTimer();
            }
        } 
        else {
            // Any other ray, or the gaze leaving every view, stops a running timer.
            if (mPreHitView != null && mGaze.isTimerStart()) {
                mGaze.stopTimer();
            }
        }

        // The view under the ray gets onRayIn and onRayHover on every ray event, not only on
        // entry; the view it just left gets onRayOut, and when the hit view is unchanged the first
        // branch wins.
        Iterator<Map.Entry<View, VROverlay.OnRayEventListener>> iter = overlayOnRayEventListenerMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<View, VROverlay.OnRayEventListener> entry = iter.next();
            View ol = entry.getKey();
            VROverlay.OnRayEventListener l = entry.getValue();

            if (l == null) {
                continue;
            }

            try {
                if (ol == mHitView) {
                    l.onRayIn(ol);
                    l.onRayHover(ol, mViewX, mViewY);
                } else if (ol == mPreHitView) {
                    l.onRayOut(ol);
                }
            } catch (Exception e) {
                iter.remove();
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    @Override
    protected VROverlayError sendOverlayView(View overlay) {
        VROverlayError result = VROverlayError.OverlayUnavailable;

        if (mService == null)
            return result;

        result = mService.sendViewBitmap(overlay, getOverlayId());

        return result;
    }

    /**
     * Requires exactly seven values, of which the first four must each lie between -1 and 1;
     * anything else returns InvalidParameter without calling the service.
     */
    public VROverlayError setOverlayPose(double[] pose) {
        VROverlayError err = VROverlayError.OverlayUnavailable;

        if (!isOverlayAvailable()) {
            return err;
        }

        if (pose.length != 7) {
            return VROverlayError.InvalidParameter;
        }

        for (int i = 0; i < 4; i++) {
            if (pose[i] < -1 || pose[i] > 1) {
                return VROverlayError.InvalidParameter;
            }
        }

        try {
            err = mServiceManager.setOverlayPose(overlayId, pose);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
        }

        return err;
    }

    /**
     * The matrix is sent without any length or range check; a RemoteException leaves the result as
     * OverlayUnavailable.
     */
    public VROverlayError setOverlayAbsolutePosition(double[] matrix) {
        VROverlayError err = VROverlayError.OverlayUnavailable;

        if (!isOverlayAvailable()) {
            return err;
        }

        try {
            err = mServiceManager.setOverlayAbsolutePosition(overlayId, matrix);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
        }

        return err;
    }

    /**
     * Same flow as setOverlayAbsolutePosition, sending the pose array unchecked.
     */
    public VROverlayError setOverlayFixedPosition(double[] pose) {
        VROverlayError err = VROverlayError.OverlayUnavailable;

        if (!isOverlayAvailable()) {
            return err;
        }

        try {
            err = mServiceManager.setOverlayFixedPosition(overlayId, pose);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayFixedPosition() e = " + e);
        }

        return err;
    }

    /**
     * The local view and input state are torn down even when the service call fails, leaving the
     * overlay in the hidden state expected by showOverlay.
     */
    public synchronized VROverlayError hideOverlay() {
        VROverlayError error = VROverlayError.OverlayUnavailable;

        Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") Begin");

        if (!isOverlayAvailable()) {
            return error;
        }

        try {
            error = mServiceManager.hideOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") e = " + e);
        }

        removeOverlayView(mOverlayViewRoot);
        // Resetting focus to -2 makes the ray replay in the next showOverlay find no device, so no
        // hover is sent until a real ray event arrives.
        clearMultiTouchEvent();

        mViewX = -1;
        mViewY = -1;
        mRayX = -1;
        mRayY = -1;
        mPreHitView = null;
        mHitView = null;
        mHitViewMap.clear();
        mShown = false;
        mFocusDeviceIndex = -2;

        Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") End");

        return error;
    }

    /**
     * Attaches the view under the root on the UI thread, measures it, reports size to the activity
     * callback, asks the service to show it if needed, and replays the last ray so the hover state
     * matches the current pointer.
     */
    public synchronized VROverlayError showOverlay(View overlay) {

        VROverlayError error = VROverlayError.None;

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");

        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        if (overlay == null) {
            return VROverlayError.InvalidParameter;
        }

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") mService.mServiceName = " + mService.mServiceName);

        mOverlayView = overlay;

        mService.runOnUiThreadSync(new Runnable() {
            @Override
            public void run() {
                // The view is detached from any earlier parent first, because a view can have only
                // one parent when addView is called.
                mOverlayViewRoot.removeAllViews();
                if (mOverlayView.getParent() != null) {
                    ViewGroup parent = (ViewGroup) mOverlayView.getParent();
                    parent.removeView(mOverlayView);
                }
                mOverlayViewRoot.addView(mOverlayView);

                // Unspecified specs measure the content at its natural size, which then sets the
                // surface size in pixels.
                mOverlayViewRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                addOverlayView(mOverlayViewRoot);
            }
        });

        // Set Overlay Size
        float widthRadio = (mWidthRatio > 0) ? mWidthRatio : (mOverlayViewRoot.getMeasuredWidth() / 1440f);
        // Without a set ratio, the measured size is divided by 1440: a 720 by 360 view gives a
        // width ratio of 0.5 and a height ratio of 0.25. These read the sizes measured inside the
        // runnable, which must have run by this point.
        float heightRadio = (mHeightRatio > 0) ? mHeightRatio : (mOverlayViewRoot.getMeasuredHeight() / 1440f);

        try {
            IVROverlayActivityCallback overlayActivityCb = mServiceManager.getActivityCallback();
            if (overlayActivityCb != null) {
                overlayActivityCb.setOverlayWidth(overlayId, widthRadio);
                overlayActivityCb.setOverlayHeight(overlayId, heightRadio);
                overlayActivityCb.setOverlaySurfaceSize(overlayId,
                        mOverlayViewRoot.getMeasuredWidth(),
                        mOverlayViewRoot.getMeasuredHeight());
            }
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay() e = " + e);
        }

        // The service is asked to show the overlay only when it is not already shown; a draw pass
        // is then started so the first frame gets sent.
        boolean shown = isOverlayShow();

        if (!shown) {
            try {
                error = mServiceManager.showOverlay(overlayId);
                mOverlayPreDrawListener.onPreDraw();
            } catch (RemoteException e) {
                Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") e = " + e);
            }
        }

        mShown = true;

        // Clearing the hit view makes the replayed ray treat whatever it hits as newly entered, so
        // listeners get onRayIn again.
        mHitView = null;
        mHitViewMap.clear();
        onRayEvent(overlayId, mRayX, mRayY, mFocusDeviceIndex);

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") End");

        return error;
    }

    /**
     * Sends the gaze progress to the activity callback, but sends 0 whenever the timer has already
     * stopped so a late progress update cannot show a stale value.
     */
    private void sendGazePercentage(int percentage) {
        try {
            IVROverlayActivityCallback overlayActivityCb = mServiceManager.getActivityCallback();
            if (overlayActivityCb != null) {
                if (mGaze.isTimerStart()) {
                    overlayActivityCb.setGazePercentage(percentage);
                }
                else {
                    if (percentage != 0) {
                        Log.d(TAG, "But VRGaze(mGaze) is stopped. So send zero CP:" + percentage);
                    }
                    overlayActivityCb.setGazePercentage(0);
                }
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Replaces the trigger flags with the single flag for the given input; System and null are
     * rejected and leave the flags unchanged.
     */
    @Deprecated
    public VROverlayError setOverlayInputType(VRInputId type) {
        VROverlayError ret = VROverlayError.None;

        if (type == VRInputId.System) {
            return VROverlayError.InvalidParameter;
        } else {
            if (type != null) {
                mUserSetTriggerIdFlags = VRInputId.getInputIdFlag(type);
                Log.i(TAG, "setOverlayInputType() mUserSetTriggerIdFlags = " + mUserSetTriggerIdFlags);
            } else {
                ret = VROverlayError.InvalidParameter;
            }
        }

        return ret;
    }

    /**
     * Accepts any flag set from 1 up to VRTypes.MaxFlag; zero, negatives and larger values are
     * rejected, so a default can only be restored by the deprecated path or not at all.
     */
    public VROverlayError setOverlayInputFlags(int flags) {
        VROverlayError ret = VROverlayError.None;
        if (flags > VRTypes.MaxFlag || flags <= 0) {
            Log.i(TAG, "setOverlayInputFlags() InvalidParameter");
            return VROverlayError.InvalidParameter;
        }
        mUserSetTriggerIdFlags = flags;
        Log.i(TAG, "setOverlayInputFlags() mUserSetTriggerIdFlags = " + mUserSetTriggerIdFlags);
        return ret;
    }

    /**
     * Set the shadow alpha ratio
     *
     * @param ratio The shadow alpha ratio
     * @return The VROverlayError
     */
    public VROverlayError setShadowAlpha(float ratio) {
        // The ratio must lie in 0 to 1 inclusive; the value goes to the service manager without an
        // overlay id.
        VROverlayError result = VROverlayError.OverlayUnavailable;

        if (!isOverlayAvailable())
            return result;

        if (ratio < 0 || ratio > 1)
            return VROverlayError.InvalidParameter;

        try {
            result = mServiceManager.setShadowAlpha(ratio);
        } catch (RemoteException e) {
            Log.d(TAG, "setShadowAlpha() e = " + e);
        }

        return result;
    }
}

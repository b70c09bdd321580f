/*
 * Shows a View as a keyboard overlay. showOverlay attaches the view under the inherited overlay
 * root on the UI thread and asks the service to show it; hideOverlay asks the service to hide it
 * and detaches the root. onRayEvent turns normalized ray coordinates into a hit child view, sends
 * it mouse-source hover enter, move and exit events with focus changes, and passes ray in, hover
 * and out callbacks to registered listeners. For deviceIndex -1, hovering a view starts a VRGaze
 * dwell whose progress goes to the service's activity callback and whose completion sends a
 * trigger button event. sendKeyboardViewKeyCode forwards key codes to the registered keyboard
 * listeners.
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
import java.util.Map;

public class VRKeyboardOverlay extends VROverlay {
    private final String TAG = "VRKeyboardOverlay";
    private VRGaze mGaze;

    /**
     * The Constructor of this class.
     * @param serviceManager interprocess communication to update overlay data in overlay Service.
     * @param s an overlay service.
     * @param params must use VROverlayParams class to build parameters.
     */
    VRKeyboardOverlay(IVROverlayServiceManager serviceManager, VROverlayService s, VROverlayParams params) {
        super(serviceManager, s, params);
        // Each keyboard overlay owns its own dwell timer, and onRayEvent starts and stops it for
        // gaze input.
        mGaze = new VRGaze();
        mGaze.setInProgressListener(new VRGaze.InProgressListener() {
            @Override
            public void inProgress(final int percentage) {
                sendGazePercentage(percentage);
            }
        });
        mGaze.setOnTriggerListener(new VRGaze.OnTriggerListener() {
            @Override
            public void onTrigger() {
                // onTrigger runs on the VRGaze timer thread, so the button event is moved
                // synchronously to the UI thread, where the overlay's views live.
                mService.runOnUiThreadSync(new Runnable() {
                    @Override
                    public void run() {
                        onButtonEvent(VREventType.ButtonUnpressed.getValue(), VRInputId.Trigger.getValue(), -1);
                    }
                });
            }
        });
    }

    protected void onVROverlayResume() {
        super.onVROverlayResume();
        if( mOverlayViewRoot != null ){
            Log.d(TAG, "onVROverlayResume() mService.mServiceName = " + mService.mServiceName);
            addOverlayView(mOverlayViewRoot);
        }
    }

    protected void onVROverlayPause(){
        super.onVROverlayPause();
        if( mOverlayViewRoot != null ){
            Log.d(TAG, "onVROverlayPause() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onVROverlayDestroy() {
        super.onVROverlayDestroy();
        if( mOverlayViewRoot != null ){
            Log.d(TAG, "onVROverlayDestroy() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if( mOverlayViewRoot != null ){
            removeOverlayView(mOverlayViewRoot);
        }
    }

    protected void onRayEvent(final int id, final float xAxis, final float yAxis, final int deviceIndex) {
        // An id of -1 reaches every overlay; any other id must match this overlay's id.
        if( id != -1 && getOverlayId() != id ){
            return;
        }

        if (mOverlayView == null) {
            return;
        }

        mKeyboardViewX = -1.f;
        mKeyboardViewY = -1.f;

        // The axes are fractions of the view size; for example, xAxis 0.5 on a 1000-px-wide view
        // gives x = 500.
        float x = xAxis * mOverlayView.getMeasuredWidth();
        float y = yAxis * mOverlayView.getMeasuredHeight();

        mPreHitView = mHitView;
        mHitView = getHitView(x, y);

        // The map is cleared first, so it only ever holds the latest device's hit view.
        mHitViewMap.clear();
        mHitViewMap.put(deviceIndex, mHitView);

        if (mHitView != null) {
            float overlayRootX = getRelativeLeft(mHitView);
            // The hit view's bottom edge is measured upward from the root's bottom. For example, a
            // root 800 px tall with getRelativeTop 100 and a hit view 50 px tall gives 650.
            float overlayRootY = mOverlayView.getMeasuredHeight() - getRelativeTop(mHitView) - mHitView.getHeight();

            float hitX = x - overlayRootX;
            float hitY = y - overlayRootY;

            // When the ray moves to a different view, the old view loses focus and hover and gets
            // a HOVER_EXIT at (-1, -1). A running gaze dwell is stopped, so the new view starts
            // its own two-second count.
            if( mHitView != mPreHitView ){
                if( mPreHitView != null ){
                    mPreHitView.setFocusable(false);
                    mPreHitView.setFocusableInTouchMode(false);
                    mPreHitView.requestFocus();
                    mPreHitView.setHovered(false);
                    MotionEvent moveEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                    moveEvent.setSource(InputDevice.SOURCE_MOUSE);
                    mPreHitView.dispatchGenericMotionEvent(moveEvent);
                }

                if( deviceIndex == -1 && mGaze.isTimerStart() ){
                    mGaze.stopTimer();
                }
             }else{
                //HoverMove Event
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, hitX, hitY, 0);
                motionEvent.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(motionEvent);
            }

            // This runs on the first hit of a view, including right after the switch above. The
            // view gains focus and hover and gets HOVER_ENTER; for gaze, the dwell timer starts
            // here.
            if( !mHitView.isHovered() ){
                mHitView.setFocusable(true);
                mHitView.setFocusableInTouchMode(true);
                mHitView.requestFocus();
                mHitView.setHovered(true);
                //HoverEnter Event
                MotionEvent enterEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_ENTER, hitX, hitY, 0);
                enterEvent.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(enterEvent);

                if( deviceIndex == -1 && !mGaze.isTimerStart() ){
                    mGaze.startTimer();
                }
            }
        } else if (mPreHitView != null) {
            mPreHitView.setFocusable(false);
            mPreHitView.setFocusableInTouchMode(false);
            mPreHitView.requestFocus();
            mPreHitView.setHovered(false);
            //HoverExit Event
            MotionEvent moveEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
            moveEvent.setSource(InputDevice.SOURCE_MOUSE);
            mPreHitView.dispatchGenericMotionEvent(moveEvent);

            if( deviceIndex == -1 && mGaze.isTimerStart() ){
                mGaze.stopTimer();
            }
        }

        // The hit view's listener gets onRayIn and onRayHover on every event, and the previous
        // view's listener gets onRayOut. A listener that throws is removed through the iterator,
        // which keeps the iteration valid and stops later events from reaching it.
        Iterator iter = overlayOnRayEventListenerMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pairs = (Map.Entry) iter.next();
            View view = (View) pairs.getKey();
            OnRayEventListener onRayEventListener = (OnRayEventListener) pairs.getValue();

            if (onRayEventListener != null) {
                try {
                    if (view == mHitView) {
                        onRayEventListener.onRayIn(view);
                        onRayEventListener.onRayHover(view, x, y);
                    } else if (view == mPreHitView) {
                        onRayEventListener.onRayOut(view);
                    }
                } catch (Exception e) {
                    iter.remove();
                    Log.d(TAG, "onRayEvent() e = " + e);
                }
            }
        }
    }

    /**
     * Without a service it returns OverlayUnavailable; otherwise the view's bitmap is sent under
     * this overlay's id.
     */
    protected VROverlayError sendOverlayView(final View view){
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if( mService == null ){
            return error;
        }

        return mService.sendViewBitmap(view, getOverlayId());
    }

    /**
     * This method sets the overlay transform type to absolute and sets the world space matrix.
     * @param matrix world space matrix.
     * @return an error type.
     */
    public VROverlayError setOverlayAbsolutePosition(double[] matrix){
        // If the remote call throws, the method returns OverlayUnavailable.
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if( !isOverlayAvailable() ){
            return error;
        }

        try {
            error = mServiceManager.setOverlayAbsolutePosition(super.overlayId, matrix);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
        }
        return error;
    }

    /**
     * This method hides an overlay.
     * @return an error type.
     */
    public VROverlayError hideOverlay(){
        // The root is detached even when the service call fails or throws, so the view leaves the
        // display either way.
        VROverlayError error = VROverlayError.OverlayUnavailable;
        Log.d(TAG, "hideOverlay(id="+ getOverlayId() +") Begin");

        if( !isOverlayAvailable() ){
            return error;
        }

        try {
            error = mServiceManager.hideOverlay(super.overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "hideOverlay(id="+ getOverlayId() +") e = " + e);
        }

        removeOverlayView(mOverlayViewRoot);

        Log.d(TAG, "hideOverlay(id="+ getOverlayId() +") End");
        return error;
    }

    /**
     * runOnUiThreadSync returns only after the root holds the view, so the service is asked to
     * show a populated overlay. If that call throws, OverlayUnavailable is returned.
     */
    public VROverlayError showOverlay(final View view) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        Log.d(TAG, "showOverlay(id="+ getOverlayId() +") Begin");

        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        if( view == null ){
            return VROverlayError.InvalidParameter;
        }

        Log.d(TAG, "showOverlay(id="+ getOverlayId() +") mService.mServiceName = " + mService.mServiceName);
        mOverlayView = view;

        mService.runOnUiThreadSync(new Runnable() {
            @Override
            public void run() {
                // A View can have only one parent, so the view is first taken off the root and off
                // any earlier parent before addView.
                mOverlayViewRoot.removeAllViews();

                if (mOverlayView.getParent() != null) {
                    ((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
                }

                mOverlayViewRoot.addView(mOverlayView);
                addOverlayView(mOverlayViewRoot);
            }
        });

        try {
            error = mServiceManager.showOverlay(super.overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay(id="+ getOverlayId() +") e = " + e);
        }

        // Calls the inherited pre-draw listener once directly after the show request instead of
        // waiting for the next draw pass.
        mOverlayPreDrawListener.onPreDraw();

        Log.d(TAG, "showOverlay(id="+ getOverlayId() +") End");

        return error;
    }

    //gaze
    private void sendGazePercentage(int percentage) {
        // This is called from the VRGaze timer thread. A missing callback or a RemoteException
        // drops that update, and the dwell timer keeps running.
        try {
            IVROverlayActivityCallback cb = mServiceManager.getActivityCallback();
            if( cb != null ) {
                cb.setGazePercentage(percentage);
            }
        } catch (RemoteException e) {

        }
    }

    /**
     * Each registered keyboard listener gets the key codes; a listener that throws is removed from
     * the map. The method returns None whatever the listeners do.
     */
    public VROverlayError sendKeyboardViewKeyCode(final int primaryCode, final int[] keyCodes) {
        Iterator iter = overlayOnKeyboardEventListenerMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pairs = (Map.Entry) iter.next();
            OnKeyboardEventListener cb = (OnKeyboardEventListener) pairs.getValue();

            if (cb != null) {
                try {
                    cb.onKey(primaryCode, keyCodes);
                } catch (Exception e) {
                    iter.remove();
                    Log.d(TAG, "sendKeyboardViewKeyCode() e = " + e);
                }
            }
        }
        return VROverlayError.None;
    }
}

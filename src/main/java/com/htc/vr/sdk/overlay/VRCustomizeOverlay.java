package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class VRCustomizeOverlay extends VROverlay {
    private final String TAG = "VRCustomizeOverlay";

    /**
     * The Constructor of this class.
     * @param serviceManager interprocess communication to update overlay data in overlay Service.
     * @param s an overlay service.
     * @param params must use VROverlayParams class to build parameters.
     */
    VRCustomizeOverlay(IVROverlayServiceManager serviceManager, VROverlayService s, VROverlayParams params) {
        super(serviceManager, s, params);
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

    protected VROverlayError sendOverlayView(View view) {
        if( mService == null ){
            return VROverlayError.OverlayUnavailable;
        }
        return mService.sendViewBitmap(view, getOverlayId());
    }

    /**
     * This method sets the overlay background blend color.
     * @param red red value of overlay color.
     * @param green green value of overlay color.
     * @param blue blue value of overlay color.
     * @return an error type.
     */
    public VROverlayError setBlendOverlayColor(float red, float green, float blue){
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if( !isOverlayAvailable() ){
            return error;
        }

        // Each channel must be within 0.0f to 1.0f inclusive; anything outside is rejected before
        // any remote call.
        if(red < 0.0f || red > 1.0f || green < 0.0f || green > 1.0f || blue < 0.0f || blue > 1.0f){
            return VROverlayError.RequestFailed;
        }

        try {
            error = mServiceManager.setBlendOverlayColor(super.overlayId, red, green, blue);
        } catch (RemoteException e) {
            Log.d(TAG, "setBlendOverlayColor() e = " + e);
        }

        return error;
    }

    /**
     * This method gets the overlay background blend color.
     * @return a blend color object.
     */
    public VROverlayBlendColor getBlendOverlayColor(){
        VROverlayBlendColor c = new VROverlayBlendColor();

        if( !isOverlayAvailable() ){
            c.setError();
            return c;
        }

        try {
            float[] overlayColor = mServiceManager.getBlendOverlayColor(super.overlayId);
            // The service marks a missing color with -1.0f in any channel.
            if(overlayColor == null || overlayColor[0] == -1.0f || overlayColor[1] == -1.0f || overlayColor[2] == -1.0f){
                c.setError();
                return c;
            }

            c.setRed(overlayColor[0]);
            c.setGreen(overlayColor[1]);
            c.setBlue(overlayColor[2]);
        } catch (RemoteException e) {
            Log.d(TAG, "getBlendOverlayColor() e = " + e);
            c.setError();
        }
        return c;
    }

    /**
     * This method sets the overlay background alpha for blending color.
     * @param alpha alpha value (range 0.0f ~ 1.0f of overlay background).
     * @return an error type.
     */
    public VROverlayError setBlendOverlayAlpha(float alpha){
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if( !isOverlayAvailable() ){
            return error;
        }

        // Alpha outside 0.0f to 1.0f is rejected locally with RequestFailed.
        if(alpha < 0.0f || alpha > 1.0f){
            return VROverlayError.RequestFailed;
        }
        try {
            error = mServiceManager.setBlendOverlayAlpha(super.overlayId, alpha);
        } catch (RemoteException e) {
            Log.d(TAG, "setBlendOverlayAlpha() e = " + e);
        }
        return error;
    }

    /**
     * This method returns the overlay background alpha for blend color.
     * @return alpha value of overlay background, or -1.0f if the overlay is unavailable.
     */
    public float getBlendOverlayAlpha(){
        float alpha = -1.0f;

        if( !isOverlayAvailable() ){
            return alpha;
        }

        try {
            alpha = mServiceManager.getBlendOverlayAlpha(super.overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "getBlendOverlayAlpha() e = " + e);
        }
        return alpha;
    }

    /**
     * This method sets the overlay transform matrix.
     * @param matrix overlay transform matrix of 7 values.
     * @return an error type.
     */
    public VROverlayError setOverlayPose(double matrix[]){
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if( !isOverlayAvailable() ){
            return error;
        }

        // The pose must hold exactly 7 values; any other length is rejected before the remote
        // call, and a null array throws.
        if(matrix.length != 7){
            return VROverlayError.InvalidParameter;
        }

        try {
            error = mServiceManager.setOverlayPose(super.overlayId, matrix);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayPose() e = " + e);
        }

        return error;
    }

    /**
     * This method sets the overlay transform type to absolute and sets the world space matrix.
     * @param matrix world space matrix.
     * @return an error type.
     */
    public VROverlayError setOverlayAbsolutePosition(double[] matrix){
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
     * This method sets the overlay transform type to fixed and sets its position.
     * @param matrix fixed position matrix.
     * @return an error type.
     */
    public VROverlayError setOverlayFixedPosition(double[] matrix){
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if( !isOverlayAvailable() ){
            return error;
        }

        try {
            error = mServiceManager.setOverlayFixedPosition(super.overlayId, matrix);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayFixedPosition() e = " + e);
        }
        return error;
    }

    /**
     * This method gets the overlay transform fixed position.
     * @return position tracking axis of the tracking space.
     */
    public VROverlayPosition getOverlayFixedPosition(){
        VROverlayPosition pose = new VROverlayPosition();

        if( !isOverlayAvailable() ){
            pose.setError();
            return pose;
        }

        try {
            int type = mServiceManager.getOverlayTransformType(super.overlayId);
            // Transform type 2 means Fixed, matching getOverlayTransformType; any other type
            // yields an error-flagged result.
            if(type == 2/*Fixed*/){
                float[] res = mServiceManager.getOverlayFixedPosition(super.overlayId);
                if( res == null ){
                    pose.setError();
                }else{
                    pose.X = res[0];
                    pose.Y = res[1];
                    pose.Z = res[2];
                }
            }else{
                pose.setError();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getOverlayFixedPosition() e = " + e);
            pose.setError();
        }

        return pose;
    }

    /**
     * This method gets the overlay transform type.
     * @return an enumeration of transform type.
     */
    public VROverlayTransformType getOverlayTransformType(){
        VROverlayTransformType res = VROverlayTransformType.None;

        if( !isOverlayAvailable() ){
            return res;
        }

        try {
            int type = mServiceManager.getOverlayTransformType(super.overlayId);
            // Service codes map 1 to Absolute and 2 to Fixed; any other code flags an error on the
            // None value.
            if(type == 1){
                res = VROverlayTransformType.Absolute;
            }else if(type == 2){
                res = VROverlayTransformType.Fixed;
            }else{
                res.setError();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getOverlayTransformType() e = " + e);
        }
        return res;
    }

    /**
     * This method hides an overlay.
     * @return an error type.
     */
    public synchronized VROverlayError hideOverlay(){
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

        // The local view is detached even when the remote hide failed.
        removeOverlayView(mOverlayViewRoot);

        Log.d(TAG, "hideOverlay(id="+ getOverlayId() +") End");
        return error;
    }

    public synchronized VROverlayError showOverlay(final View view) {
        VROverlayError error = VROverlayError.None;
        Log.d(TAG, "showOverlay(id="+ getOverlayId() +") Begin");

        if (!isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        if( view == null ){
            return VROverlayError.InvalidParameter;
        }

        Log.d(TAG, "showOverlay(id="+ getOverlayId() +") mService.mServiceName = " + mService.mServiceName);
        mOverlayView = view;

        // The view swap and measure must finish on the UI thread before the sizes below are read,
        // so this call blocks until the runnable has run.
        mService.runOnUiThreadSync(new Runnable() {
            @Override
            public void run() {
                // The root holds at most one child, so any earlier overlay view is dropped before
                // the new one is added.
                mOverlayViewRoot.removeAllViews();

                // A view can have only one parent, so addView would throw if the view were still
                // attached somewhere else.
                if (mOverlayView.getParent() != null) {
                    ((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
                }

                mOverlayViewRoot.addView(mOverlayView);
                // Both specs are UNSPECIFIED, so the root measures at its content's natural size,
                // and that size drives the overlay dimensions below.
                mOverlayViewRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                addOverlayView(mOverlayViewRoot);
            }
        });

        float width, height;

        if( mWidthRatio > 0 ){
            width = mWidthRatio;
        }else{
            // With no explicit width ratio, the measured pixel width is scaled by 1440 pixels per
            // unit, so a 720-pixel-wide view gives a width of 0.5.
            width = mOverlayViewRoot.getMeasuredWidth()/1440.f;
        }

        if( mHeightRatio > 0 ){
            height = mHeightRatio;
        }else{
            // The same 1440 scale applies to height, so 360 measured pixels give 0.25.
            height = mOverlayViewRoot.getMeasuredHeight()/1440.f;
        }

        //Notify overlay width/height and surface size to the overlay service
        try {
            IVROverlayActivityCallback cb = mServiceManager.getActivityCallback();
            if( cb != null ) {
                cb.setOverlayWidth(super.overlayId, width);
                cb.setOverlayHeight(super.overlayId, height);
                cb.setOverlaySurfaceSize(super.overlayId, mOverlayViewRoot.getMeasuredWidth(), mOverlayViewRoot.getMeasuredHeight());
            }
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay() e = " + e);
        }

        // The pre-draw hook is invoked by hand so the current content is pushed at once instead of
        // waiting for the next frame.
        mOverlayPreDrawListener.onPreDraw();

        // The service is asked to show the overlay only when it is not already shown, so repeated
        // calls just refresh size and content; error then stays None.
        boolean isShow = isOverlayShow();

        if( !isShow) {
            try {
                error = mServiceManager.showOverlay(super.overlayId);
            } catch (RemoteException e) {
                Log.d(TAG, "showOverlay(id="+ getOverlayId() +") e = " + e);
                error = VROverlayError.RemoteException;
            }
        }

        Log.d(TAG, "showOverlay(id="+ getOverlayId() +") End");
        return error;
    }
}

/*
 * Fills a secondary display with a black full-size frame, with an optional view placed inside it;
 * without a view it shows a plain black screen.
 */
package com.htc.vr.sdk;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VRPresentation extends Presentation {
    static final String TAG = "VRPresentation";

    private View mView = null;
    private FrameLayout mFrameLayout;

    public VRPresentation(Context ctx, Display display, View theView) {
        super(ctx, display);
        mView = theView;
        Log.v(TAG, "VRPresentation constructor");
    }

    /**
     * Used for the blank screen: with mView null, onCreate adds nothing to the black frame.
     */
    public VRPresentation(Context ctx, Display display) {
        super(ctx, display);
        mView = null;
        Log.v(TAG, "VRPresentation constructor, mView=null");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wrap the view in a black FrameLayout and set it as the content view
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(layoutparams);
        frameLayout.setBackgroundColor(0xFF000000);
        if (mView != null) {
            // The view must not already have a parent, or addView throws.
            frameLayout.addView(mView);
        }
        setContentView(frameLayout);
        Log.v(TAG, "VRPresentation onCreate");
    }
}

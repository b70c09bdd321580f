/*
 * Dims an activity's window to zero brightness and later puts back the value it had. A flag makes
 * repeated dim or restore calls do nothing, so the saved value is never overwritten by zero.
 */
package com.htc.vr.sdk.frontend;

import android.app.Activity;
import android.view.WindowManager;

public class BrightnessController {
    private Activity mActivity;
    private boolean mDim;
    private float mOriginalBrightness;
    public BrightnessController(Activity activity){
        mActivity=activity;
    }
    public void dim() {
        if(mDim)
            return;
        mDim=true;
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            // Saved before zeroing so restore puts back the window's own setting, which may be the
            // negative "no override" value, not a real level.
            mOriginalBrightness = lp.screenBrightness;
            lp.screenBrightness = 0;
            mActivity.getWindow().setAttributes(lp);

    }

    public void restore(){
        if(!mDim)
            return;
        mDim=false;
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            lp.screenBrightness = mOriginalBrightness;
            mActivity.getWindow().setAttributes(lp);
            mOriginalBrightness = 0;
    }
}

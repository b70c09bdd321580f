/*
 * Runs a gaze-dwell countdown. startTimer schedules a daemon Timer whose task reports a percentage
 * to InProgressListener on every tick. When the count reaches 100, the task calls
 * OnTriggerListener and then stops itself. stopTimer cancels the timer, resets the count and
 * reports 0, so listeners see progress drop back to zero both after a trigger and after an early
 * stop.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class VRGaze {
    private static final String TAG = "VRGaze";
    public InProgressListener mInProgressListener;
    private final int mGazeTriggerMs = 2000;
    private final int mGazeTriggerPercentageMax = 100;
    /**
     * 2000 / 100 gives 20 ms per step, so counting from 0 to 100 takes about two seconds.
     */
    private int mSleepPeriod = mGazeTriggerMs/mGazeTriggerPercentageMax;
    private int mGazeTriggerPercentage = 0;
    private Timer mGazeTriggerTimer;
    public OnTriggerListener mOnTriggerListener;

    public interface InProgressListener{
        public void inProgress(int percentage);
    }
    public interface OnTriggerListener{
        public void onTrigger();
    }

    public void setOnTriggerListener(OnTriggerListener l){
        mOnTriggerListener = l;
    }
    public void setInProgressListener(InProgressListener l){
        mInProgressListener = l;
    }

    public class GazeTriggerTimerTask extends TimerTask {
        @Override
        public void run() {
            if(mInProgressListener != null){
                mInProgressListener.inProgress(mGazeTriggerPercentage);
            }

            // The value is reported before this check, so listeners receive 100 once, then the
            // trigger fires and stopTimer reports 0.
            if(mGazeTriggerPercentage == mGazeTriggerPercentageMax){
                if(mOnTriggerListener != null){
                    mOnTriggerListener.onTrigger();
                }

                if( mGazeTriggerTimer != null ) {
                    stopTimer();
                    return;
                }
            }
            mGazeTriggerPercentage++;
        }
    }

    public synchronized void startTimer(){
        mGazeTriggerPercentage = 0;
        Log.d(TAG, "startTimer()");
        mGazeTriggerTimer = new Timer(true);
        // A delay of 0 makes the first tick report 0 at once; after that, the count rises by one
        // every 20 ms.
        mGazeTriggerTimer.schedule(new GazeTriggerTimerTask(), 0, mSleepPeriod);
    }

    public synchronized void stopTimer(){
        Log.d(TAG, "stopTimer()");
        if( mGazeTriggerTimer != null ) {
            mGazeTriggerTimer.cancel();
            mGazeTriggerTimer = null;
        }
        mGazeTriggerPercentage = 0;

        if(mInProgressListener != null){
            mInProgressListener.inProgress(0);
        }
    }

    public boolean isTimerStart(){
        return (mGazeTriggerTimer == null)? false:true;
    }
}

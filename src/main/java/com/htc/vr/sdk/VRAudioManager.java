/*
 * Keeps audio for a VR activity on the music stream: it silences the alarm stream while resumed,
 * handles volume keys itself, and broadcasts the resulting music volume. onCreate must run first,
 * since it fetches the AudioManager the other methods use, and the context must be an Activity.
 * Each handled key press raises a counter capped at 3; a runnable on a main-thread Handler takes
 * one count and sends one broadcast per run, reposting itself every 200 ms until the counter is
 * zero.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class VRAudioManager {

    private AudioManager mAudioManager;
    /**
     * Alarm volume saved in onResume and restored in onPause; onPause before any onResume restores
     * 0.
     */
    private int mAlarmVolume;

    private String TAG = "VRAudioManager";
    private Context mContext;

    private int volumeEventCount = 0;
    private boolean isVolumeNotifyRunning = false;

    /*
     * Volume Dispatch Control
     */

    public static final int FLAG_FROM_KEY = 0x1000;
    /**
     * Created on the constructing thread, so the runnable executes on that thread's looper.
     */
    private Handler mHandler = new Handler();

    /**
     * E.g. three presses before the first run set the count to 3; broadcasts go out at about 0,
     * 200 and 400 ms, and the run at 600 ms finds 0 and stops.
     */
    private Runnable mVolumeChangeRunnable = new Runnable() {
        public void run() {

            if (volumeEventCount <= 0) {
                isVolumeNotifyRunning = false;
                Log.d(TAG, "Stop VolumeChanger.");
                return;
            }

            isVolumeNotifyRunning = true;

            // Removing pending copies first keeps at most one scheduled instance even if a post
            // from interceptVolumeKeyevent overlapped.
            mHandler.removeCallbacks(mVolumeChangeRunnable);

            modifyingEventCOunt(false);
            notifyVolumeChange();

            Log.d(TAG, "Handle Volume Event. ");
            mHandler.postDelayed(mVolumeChangeRunnable, 200);
        }
    };

    public VRAudioManager(Context context) {
        mContext = context;
    }

    public void onCreate(Bundle aSavedInstanceState) {
        Log.d(TAG, "onCreate");

        // The cast requires the context to be an Activity; volume keys that reach the system then
        // adjust the music stream.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void onStart() {}


    public void onResume() {
        Log.d(TAG, "onResume");

        mAlarmVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mAudioManager.setStreamVolume(
                AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void onPause() {
        Log.d(TAG, "onPause");

        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                mAlarmVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void onStop() {}

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    /**
     * Returns true only for volume down, up and mute, after adjusting the music stream; other keys
     * are left for the caller.
     */
    public boolean interceptVolumeKeyevent(int keyCode, KeyEvent evt) {

        boolean isConsumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d(TAG, "Consume Key : volume-down");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, FLAG_FROM_KEY);
                isConsumed = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d(TAG, "Consume Key : volume-up");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, FLAG_FROM_KEY);
                isConsumed = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Log.d(TAG, "Consume Key : mute");
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, FLAG_FROM_KEY);
                isConsumed = true;
                break;
        }

        if (isConsumed) {
            modifyingEventCOunt(true);

            // Starts the broadcast loop only when it is idle; while running, the higher count
            // keeps it going.
            if (!isVolumeNotifyRunning) {
                Log.d(TAG, "interceptVolumeKeyevent: start VolumeChanger");
                mHandler.post(mVolumeChangeRunnable);
            }
        }

        return isConsumed;
    }

    public boolean dispatchKeyEvent(KeyEvent evt) {
        Log.d(TAG, "dispatchKeyEvent");
        // Always reports the event as handled without acting on it.
        return true;
    }

    private void notifyVolumeChange() {
        int mCurrentMusicVolume = getCurrentVolume();

        Log.d(TAG, "notifyVolumeChange : " + mCurrentMusicVolume);

        Intent volumeintent = new Intent();
        volumeintent.setAction("com.htc.vr.core.server.notification.service.receiver");
        volumeintent.putExtra("volume_type", AudioManager.STREAM_MUSIC);
        volumeintent.putExtra("volume_value", mCurrentMusicVolume);
        // Receivers get the stream type and its current volume, read at send time rather than at
        // key-press time.
        mContext.sendBroadcast(volumeintent);
    }

    private int getCurrentVolume() {
        int currentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "CurrentMusicVolume: " + currentMusicVolume);
        return currentMusicVolume;
    }

    /**
     * The cap of 3 limits how many broadcasts a burst of presses can queue; decrementing never
     * goes below 0.
     */
    private synchronized void modifyingEventCOunt(boolean increase) {
        if (increase == true && volumeEventCount < 3)
            volumeEventCount++;
        else if (increase == false && volumeEventCount > 0) volumeEventCount--;

        Log.d(TAG, "modifyingEventCOunt:  VolumeEventCount = " + volumeEventCount);

    }


}

/*
 * Records VR display output to an MP4 file through a native virtual display that draws into the
 * video encoder's input surface. Setters store size, bit rate, file name and the audio choice.
 * prepare() builds the muxer, the encoders and the optional mic source from them. start(), pause()
 * and resume() add or remove the virtual display by the index it returns, and stop() ends
 * recording and drops the muxer so a later prepare can build a new one. A non-null mMuxer means
 * prepared; mIndex above zero means a display is attached.
 */
package com.htc.vr.sdk.tools;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.htc.vr.sdk.VRPlatform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class VrRecordAgent {

    private static final String TAG = VrRecordAgent.class.getSimpleName();
    /**
     * 8388608 is 8 × 1024 × 1024 bits per second, used when no positive bit rate was set.
     */
    private static final int BIT_RATE = 8388608;

    private int mOutputWidth;
    private int mOutputHeight;
    private int mBitRate;
    private String mFileName;
    private boolean mRecordAudio;

    private VideoEncoder mRecorder;
    private MediaMuxerWrapper mMuxer;
    private int mIndex = 0;
    private int mMirrorType;

    public VrRecordAgent() {
        reset();
    }

    private void setupEnv(Context context) {
        int width;
        int height;

        // Both sides must be positive to be used. Otherwise the size is half the target display,
        // so 2880×1600 gives 1440×800.
        if (mOutputWidth > 0 && mOutputHeight > 0) {
            width = mOutputWidth;
            height = mOutputHeight;
        } else {
            Display display = getTargetDisplay(context);
            width = display.getWidth() / 2;
            height = display.getHeight() / 2;
        }

        String path = null;
        if (mFileName != null && !mFileName.isEmpty()) {
            path = getOutputPath(mFileName);
        } else {
            path = getCapturePath();
        }

        int bitRate = (mBitRate > 0) ? mBitRate : BIT_RATE;
        // Default kept for resume() in case start() never attached a display.
        mMirrorType = VRPlatform.MIRROR_SCREEN_STEREO;

        try {
            mMuxer = new MediaMuxerWrapper(path);
            mRecorder = new VideoEncoder(mMuxer, width, height, bitRate);

            if (mRecordAudio) {
                // The source is not kept: its constructor makes it the encoder's listener, so
                // startRecording() on the muxer also starts the microphone capture.
                new MicAudioSource(new AudioEncoder(mMuxer));
            }

            mMuxer.prepare();
        } catch (IOException e) {
            // With mMuxer null, start, pause and resume do nothing, and a later prepare() tries
            // again.
            mMuxer = null;
            Log.e(TAG, e.toString());
        }
    }

    private Display getTargetDisplay(Context context) {
        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] disps = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display result = null;
        if (disps.length > 0) {
            int count = disps.length;
            for (int i = 0; i < count; ++i) {
                Display disp = disps[i];
                // Takes the first presentation display whose name contains either word, and
                // otherwise falls back to the default display.
                if (disp.getName().contains("Overlay") || disp.getName().contains("HDMI")) {
                    result = disp;
                    break;
                }
            }
        }

        if (result == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            result = wm.getDefaultDisplay();
        }

        return result;
    }

    private String getCapturePath() {
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        GregorianCalendar calendar = new GregorianCalendar();
        // The name is built from the local time to the second.
        String fileName = String.format("Record_%s.mp4", s.format(calendar.getTime()));
        return getOutputPath(fileName);
    }

    private String getOutputPath(String fileName) {
        // Builds external storage / Movies / name; the directory is not created here.
        return String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES, fileName);
    }

    public void setOutputFileName(String filename) {
        mFileName = filename;
    }

    public void enableAudioRecording(boolean enable) {
        mRecordAudio = enable;
    }

    public void setVideoSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    /**
     * Does nothing once prepared, so settings changed afterwards only apply after stop() and
     * another prepare().
     */
    public void prepare(Context context) {
        if (mMuxer != null) {
            return;
        }
        setupEnv(context);
    }

    /**
     * Only a positive index from the native call counts as attached and starts the encoders.
     * Otherwise mIndex holds that value and a later start() may try again.
     */
    public void start(int mirrorType) {
        if (mIndex > 0) {
            return;
        }
        if (mMuxer == null) {
            return;
        }
        Surface surface = mRecorder.getInputSurface();
        mIndex = VRPlatform.nativeVirtualDisplayAdd(surface, mirrorType);
        if (mIndex > 0) {
            mMuxer.startRecording();
            mMirrorType = mirrorType;
        }
    }

    /**
     * Only detaches the display; the encoders keep running but get no new frames.
     */
    public void pause() {
        if (mIndex <= 0) {
            return;
        }
        if (mMuxer == null) {
            return;
        }
        VRPlatform.nativeVirtualDisplayRemove(mIndex);
        mIndex = 0;
    }

    /**
     * Reattaches using the mirror type saved by start(); the encoders were never stopped, so they
     * are not restarted.
     */
    public void resume() {
        if (mIndex > 0) {
            return;
        }
        if (mMuxer == null) {
            return;
        }
        Surface surface = mRecorder.getInputSurface();
        mIndex = VRPlatform.nativeVirtualDisplayAdd(surface, mMirrorType);
    }

    /**
     * Removes the display first so no more frames arrive, then stops the encoders and the muxer
     * and drops them so a new prepare() starts a new file.
     */
    public void stop() {
        if (mIndex > 0) {
            if (mMuxer != null) {
                VRPlatform.nativeVirtualDisplayRemove(mIndex);
            }
            mIndex = 0;
        }
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    /**
     * Stops any recording first, then puts every setting back to its default; the constructor
     * calls this too.
     */
    public void reset() {
        stop();

        mFileName = null;
        mOutputWidth = 0;
        mOutputHeight = 0;
        mBitRate = 0;
        mRecordAudio = false;
    }
}

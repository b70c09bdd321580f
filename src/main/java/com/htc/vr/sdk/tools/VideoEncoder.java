/*
 * Sets up an H.264 encoder that is fed through an input Surface, not byte buffers, and registers
 * it with the muxer wrapper as the video track. Size and bit rate come from the constructor; frame
 * rate and key-frame interval are fixed.
 */
package com.htc.vr.sdk.tools;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

public class VideoEncoder extends Encoder {

    private static final String TAG = VideoEncoder.class.getSimpleName();
    private static final int TIMEOUT_US = 10000;
    private static final boolean DEBUG = false;

    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 10;
    private Surface mSurface;

    public VideoEncoder(MediaMuxerWrapper muxer, int width, int height, int bitrate) {
        super(muxer, MIME_TYPE);
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        muxer.registerEncoder(MIME_TYPE, this);
    }

    @Override
    protected MediaFormat getMediaFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // The surface color format tells the codec that frames come from the input surface made in
        // onConfigured.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // The key-frame interval is in seconds: 10 s at 30 fps is one key frame per 300 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        return format;
    }

    @Override
    protected void onConfigured() {
        // createInputSurface must run after configure and before start, which is where
        // Encoder.prepare calls this hook.
        mSurface = mEncoder.createInputSurface();
    }

    /**
     * Null until prepare() has run.
     */
    public Surface getInputSurface() {
        return mSurface;
    }

}

/*
 * Supplies a mono AAC audio setup to the shared Encoder base, which then runs the codec and the
 * muxer track. Creating one registers it with the given muxer wrapper under its audio MIME type,
 * so the muxer waits for this track before it starts.
 */
package com.htc.vr.sdk.tools;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class AudioEncoder extends Encoder {

    private static final String TAG = AudioEncoder.class.getSimpleName();
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int BIT_RATE = 64000;
    public static final int SAMPLE_RATE = 44100;

    public AudioEncoder(MediaMuxerWrapper muxer) {
        super(muxer, MIME_TYPE);
        muxer.registerEncoder(MIME_TYPE, this);
    }

    @Override
    protected MediaFormat getMediaFormat() {
        // The channel count passed here, the channel mask and KEY_CHANNEL_COUNT all say mono.
        // SAMPLE_RATE is public because MicAudioSource records at the same 44100 Hz.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        return format;
    }

    /**
     * Audio arrives through encode() buffers, so nothing is needed between configure and start.
     */
    @Override
    protected void onConfigured() {

    }
}

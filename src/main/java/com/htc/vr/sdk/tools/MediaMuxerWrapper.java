/*
 * Coordinates one MP4 MediaMuxer shared by at most one video and one audio Encoder. Encoders
 * register in their constructors, which sets how many tracks must be added before the muxer
 * starts. Each encoder's drain thread then calls addTrack and writeSampleData, and writers wait on
 * this object's monitor until the last track is added and the muxer has started. stopRecording
 * tells the encoders to stop and then releases the muxer, which wakes any waiting writer.
 */
package com.htc.vr.sdk.tools;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerWrapper {

    private MediaMuxer mMuxer;
    private Encoder mVideoEncoder;
    private Encoder mAudioEncoder;
    private int registeredCount;
    private int preparedCount;

    public MediaMuxerWrapper(String path) throws IOException {
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        registeredCount = 0;
        preparedCount = 0;
    }

    public synchronized void registerEncoder(String mime, Encoder encoder) {
        // Only the first encoder of each kind counts. A later video or audio registration is
        // ignored and does not raise registeredCount.
        if (mVideoEncoder == null && mime.startsWith("video")) {
            mVideoEncoder = encoder;
            registeredCount++;
        }
        if (mAudioEncoder == null && mime.startsWith("audio")) {
            mAudioEncoder = encoder;
            registeredCount++;
        }
    }

    /**
     * Waits until the muxer has started, as an encoder may have its track before the others do.
     */
    public synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Rechecks after every wakeup. A release() during the wait sets mMuxer to null, ends the
        // wait and drops the sample.
        while (mMuxer != null && preparedCount < registeredCount) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
        if (mMuxer == null) {
            return;
        }
        mMuxer.writeSampleData(trackIndex, data, info);
    }

    public synchronized int addTrack(MediaFormat format) {
        if (mMuxer == null) {
            return -1;
        }
        int track = mMuxer.addTrack(format);

        preparedCount++;
        // With video and audio registered, registeredCount is 2: the first call only adds a track,
        // and the second starts the muxer and wakes the writers.
        if (preparedCount >= registeredCount) {
            mMuxer.start();
            notifyAll();
        }
        return track;
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null) {
            mVideoEncoder.prepare();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.start();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.start();
        }
    }

    public void stopRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
        }
        // Runs right after the encoders are told to stop, while their drain threads may still be
        // writing. Those writes then find mMuxer null and are dropped.
        release();
    }

    private synchronized void release() {
        if (mMuxer != null) {
            try {
                // MediaMuxer.stop throws IllegalStateException if the muxer never started, for
                // example when a registered track was never added; it is ignored so release still
                // happens.
                mMuxer.stop();
            } catch (IllegalStateException e) {

            }
            mMuxer.release();
            mMuxer = null;
            notifyAll();
        }
    }
}

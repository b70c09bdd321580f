/*
 * Wraps a MediaCodec encoder and sends its output to a MediaMuxerWrapper from a background thread.
 * Calls must run in this order: prepare() builds the codec from the subclass's getMediaFormat()
 * and lets onConfigured() hook in before the codec starts; start() launches the drain thread;
 * stop() ends it. The drain thread adds a muxer track on the codec's first output format change
 * and writes each later non-empty buffer. It releases the codec when the quit flag ends the loop
 * or an IllegalStateException escapes. The caller, encode() and the drain thread share that quit
 * flag.
 */
package com.htc.vr.sdk.tools;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Encoder {

    private static final String TAG = Encoder.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int TIMEOUT_US = 10000;

    private MediaMuxerWrapper mMuxer;
    protected String mMimeType;
    private boolean isTrackAdded = false;
    private int mTrackIndex = -1;
    private AtomicBoolean quit = new AtomicBoolean(false);
    protected MediaCodec mEncoder;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * The finally releases the codec however the loop ends. A Thread can be started only once, so
     * an Encoder cannot record twice.
     */
    private Thread mThread = new Thread() {
        @Override
        public void run() {
            try {
                recordLoop();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                release();
            }
        }
    };

    private StatusListener mListener;

    public interface StatusListener {
        void onStart();

        void onStop();
    }

    public Encoder(MediaMuxerWrapper muxer, String mime) {
        mMuxer = muxer;
        mMimeType = mime;
    }

    public void setListener(StatusListener listener) {
        mListener = listener;
    }

    /**
     * The listener hears of the stop first. The drain thread sees the flag on its next pass,
     * within about one 10 ms dequeue timeout plus one 10 ms sleep.
     */
    public final void stop() {
        if (mListener != null) {
            mListener.onStop();
        }

        quit.set(true);
    }

    /**
     * The drain thread starts before the listener's onStart, so output is already being drained
     * when a source such as MicAudioSource begins calling encode().
     */
    public final void start() {
        mThread.start();

        if (mListener != null) {
            mListener.onStart();
        }
    }

    private void recordLoop() {
        while (!quit.get()) {
            // The timeout of TIMEOUT_US (10 ms) keeps the quit flag checked regularly even when
            // the codec produces nothing.
            int idx = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                handleFormatChange();
            } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            } else if (idx >= 0) {
                // Output that arrives before any format change has no muxer track. The exception
                // ends the loop, and the thread's finally releases the codec.
                if (!isTrackAdded) {
                    throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                }
                handleEncordedData(idx);
                mEncoder.releaseOutputBuffer(idx, false);
            }
        }
    }

    private void handleEncordedData(int idx) {
        ByteBuffer encodedData = mEncoder.getOutputBuffer(idx);

        // Codec-config buffers are dropped by zeroing their size, because the muxer already got
        // that data through the track format in handleFormatChange.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }
        if (bufferInfo.size == 0) {
            encodedData = null;
        }
        if (encodedData != null) {
            // Bounds the buffer to its valid bytes for the muxer; for example, offset 0 and size
            // 512 give position 0 and limit 512.
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);
            mMuxer.writeSampleData(mTrackIndex, encodedData, bufferInfo);
        }
    }

    private void handleFormatChange() {
        // Only one track per encoder is allowed, because the muxer may already have started with
        // the first one.
        if (isTrackAdded) {
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat format = mEncoder.getOutputFormat();

        Log.i(TAG, "format changed: " + format.toString());
        // Returns -1 if the muxer was already released. It may also start the muxer, once every
        // registered encoder has added its track.
        mTrackIndex = mMuxer.addTrack(format);

        isTrackAdded = true;
    }

    protected abstract MediaFormat getMediaFormat();

    protected abstract void onConfigured();

    public void prepare() throws IOException {
        MediaFormat format = getMediaFormat();

        Log.d(TAG, "created encode format: " + format);

        // mEncoder stays null until this runs, so prepare() must come before start() and encode().
        mEncoder = MediaCodec.createEncoderByType(mMimeType);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        onConfigured();
        mEncoder.start();
    }

    /**
     * Polls for a free input buffer in 10 ms steps until one frees up or recording stops; the
     * whole of data's remaining bytes must fit in that buffer. A length of zero or less queues an
     * empty end-of-stream buffer.
     */
    public void encode(ByteBuffer data, int length, long pts) {
        if (!isRecording()) {
            return;
        }

        // The index returned by dequeueInputBuffer points into this array.
        ByteBuffer[] buffers = mEncoder.getInputBuffers();
        while (isRecording()) {
            int idx = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (idx >= 0) {
                ByteBuffer buffer = buffers[idx];
                buffer.clear();
                if (data != null) {
                    buffer.put(data);
                }

                if (length <= 0) {
                    mEncoder.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mEncoder.queueInputBuffer(idx, 0, length, pts, 0);
                }
                break;
            }
        }
    }

    public boolean isRecording() {
        return !quit.get();
    }

    /**
     * Setting mEncoder to null makes a second release() do nothing.
     */
    private void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }
}

/*
 * Records microphone PCM on its own thread and feeds it to an AudioEncoder, marking each chunk
 * with a microsecond timestamp that never goes backward. It sets itself as the encoder's status
 * listener, so the encoder's start() and stop() start this thread and set its quit flag. The
 * thread reads 1024-byte chunks of 16-bit mono audio at the encoder's sample rate and passes each
 * one to encode(), which waits until the codec takes it.
 */
package com.htc.vr.sdk.tools;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MicAudioSource implements Encoder.StatusListener {

    private AudioEncoder mEncoder;

    private static final boolean DEBUG = false;
    private static final String TAG = MicAudioSource.class.getSimpleName();
    private AtomicBoolean quit = new AtomicBoolean(false);
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private long prePts = 0;
    private long offestPts = 0;

    private Thread mThread = new Thread() {

        @Override
        public void run() {
            // Audio priority makes the scheduler favour this read loop over normal-priority
            // threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // The minimum size is used only for AudioRecord's internal buffer. Each read takes
            // 1024 bytes, which is 512 samples or about 11.6 ms at 44100 Hz.
            int min_buffer_size = AudioRecord.getMinBufferSize(AudioEncoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int buffer_size = 1024;
            if (min_buffer_size == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "Recording parameters are not supported by hardware.");
                return;
            }
            AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.CAMCORDER,
                    AudioEncoder.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    min_buffer_size);

            if (audioRecord == null) {
                Log.e(TAG, "Create audio record failed.");
                return;
            }
            // A record that failed to start up must still be released. The thread then exits, so
            // no audio samples reach the muxer.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                Log.d(TAG, "Audio record not initialized.");
                return;
            }

            int readBytes = 0;
            ByteBuffer data = ByteBuffer.allocateDirect(buffer_size);
            audioRecord.startRecording();
            while (!quit.get()) {
                data.clear();
                readBytes = audioRecord.read(data, buffer_size);
                if (readBytes > 0) {
                    // A read into a direct buffer does not move its position, so the position is
                    // set by hand before the flip exposes exactly readBytes bytes. Negative
                    // results are error codes and are skipped.
                    data.position(readBytes);// set position as read data size
                    data.flip();// prepare buffer to read
                    mEncoder.encode(data, readBytes, getPTSUs());
                }
            }
            audioRecord.stop();
            audioRecord.release();
            Log.d(TAG, "Audio record released.");
        }
    };

    public MicAudioSource(AudioEncoder encoder) {
        mEncoder = encoder;
        mEncoder.setListener(this);
    }

    public final void stop() {
        Log.d(TAG, "stop");
        quit.set(true);
    }

    public void start() {
        Log.d(TAG, "start");
        mThread.start();
    }

    /**
     * Microseconds from System.nanoTime less an offset, kept from going backward: a result below
     * the previous one lowers the offset by the gap. For example, prePts 5000 and a raw value of
     * 4990 give diff 10, so the offset drops by 10 and the result is 5000.
     */
    protected long getPTSUs() {
        long result = System.nanoTime() / 1000L - offestPts;
        if (result < prePts) {
            long diff = prePts - result;
            offestPts -= diff;
            result += diff;
        }
        prePts = result;

        return result;
    }

    /**
     * Called from Encoder.start after the drain thread is up; this thread can be started only
     * once.
     */
    @Override
    public void onStart() {
        start();
    }

    @Override
    public void onStop() {
        stop();
    }
}

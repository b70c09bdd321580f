/*
 * Tests screen recording of a running headset client, driven by a system property and by static
 * fields on the render shadow that set file name, size, bit rate and audio. Each test launches the
 * client, waits for the mirror virtual display to appear, then checks the encoder formats the
 * headset saw and the movie written under external storage. One test drives the muxer and both
 * encoders directly, with no client, to check audio that arrives before video. The before and
 * after hooks share static shadow state, so every field a test sets must be cleared again in the
 * after hook.
 */
package com.htc.vr.sdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Display;

import com.htc.vr.sdk.VRPlatform;
import com.ralrinix.rrclient.RRClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import stubs.Headset;
import stubs.ShadowRenderBase;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Grants storage and microphone so the recorder may write and capture, and sets the record
     * property that asks the client to record.
     */
    @Before
    public void recordOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        System.setProperty("record", "true");
    }

    /**
     * Undoes everything a test may set on the shared static shadows; without this a file name,
     * size or audio flag from one test would reach the next.
     */
    @After
    public void recordOff() {
        System.clearProperty("record");
        ShadowRenderBase.recordFileName = null;
        ShadowRenderBase.recordAudio = false;
        ShadowRenderBase.recordWidth = 0;
        ShadowRenderBase.recordHeight = 0;
        ShadowRenderBase.recordBitRate = 0;
        ShadowVRPlatform.reset();
    }

    static Headset<RRClient> headset() {
        // Port 1 is used where the test starts no server, so these tests rely on recording rather
        // than a live stream.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        return new Headset<>(RRClient.class, intent);
    }

    /**
     * Returns the first format the headset recorded whose MIME type matches, or null when no
     * encoder of that type was set up.
     */
    static MediaFormat encoder(Headset<RRClient> headset, String mime) {
        for (MediaFormat format : headset.encoderFormats) {
            if (mime.equals(format.getString(MediaFormat.KEY_MIME))) {
                return format;
            }
        }
        return null;
    }

    /**
     * Lists the public Movies directory; the tests index into it, so they expect the recorder to
     * have created at least one file there.
     */
    static File[] movies() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).listFiles();
    }

    @Test
    public void recordsTheVrViewAndMicrophoneIntoMoviesUntilDestroy() throws Exception {
        // Adds an external display named HDMI whose size the default video size is derived from.
        int hdmi = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        Display target = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(hdmi);
        shadowOf(target).setName("HDMI");
        ShadowRenderBase.recordAudio = true;
        Headset<RRClient> headset = headset();
        headset.sound = new byte[] {0x12, 0x34};
        headset.launch();

        // Recording starts only once a mirror virtual display exists, so every later check waits
        // on this.
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().size() == 1, 8000));
        ShadowVRPlatform.VirtualDisplay mirror = ShadowVRPlatform.virtualDisplays().values().iterator().next();
        assertEquals(VRPlatform.MIRROR_SCREEN_STEREO, mirror.mirrorType);
        assertNotNull(mirror.surface);
        MediaFormat video = encoder(headset, MediaFormat.MIMETYPE_VIDEO_AVC);
        // With no size set on the shadow, the video is expected at half the HDMI display's width
        // and height.
        assertEquals(target.getWidth() / 2, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(target.getHeight() / 2, video.getInteger(MediaFormat.KEY_HEIGHT));
        // 8388608 is 8 × 1024 × 1024 bits per second, the expected default rate.
        assertEquals(8388608, video.getInteger(MediaFormat.KEY_BIT_RATE));
        assertNotNull(encoder(headset, MediaFormat.MIMETYPE_AUDIO_AAC));
        assertEquals(1, movies().length);
        File movie = movies()[0];
        // The name must be Record_ followed by eight digits, a dash, six digits and .mp4; the name
        // is passed as the message so a failure shows it.
        assertTrue(movie.getName(), movie.getName().matches("Record_\\d{8}-\\d{6}\\.mp4"));
        // The microphone's sound comes among the video frames.
        String sound = new String(new byte[] {0x12, 0x34, 0x12, 0x34}, StandardCharsets.ISO_8859_1);
        // The expected string is the two-byte sample twice in a row, so a single copy in the file
        // does not pass.
        assertTrue(headset.runUntil(() -> samples(movie).contains(sound), 5000));

        // Closing the client must remove the mirror display, and the file size must not change
        // during a further 300 ms.
        headset.close();
        assertTrue(ShadowVRPlatform.virtualDisplays().isEmpty());
        long length = movie.length();
        headset.run(300);
        assertEquals(length, movie.length());
    }

    /**
     * ISO-8859-1 maps each byte to one char, so String.contains here is a raw byte-sequence search
     * over the file.
     */
    private static String samples(File movie) {
        try {
            return new String(Files.readAllBytes(movie.toPath()), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void soundEncodedBeforeTheVideoHasItsFormatIsKept() throws Exception {
        headset();
        // Builds the recording pipeline by hand: muxer, a 16 × 16 video encoder at 100000 bits per
        // second, and an audio encoder sharing the muxer.
        File movie = new File(Environment.getExternalStorageDirectory(), "early.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(movie.getPath());
        VideoEncoder video = new VideoEncoder(muxer, 16, 16, 100000);
        AudioEncoder audio = new AudioEncoder(muxer);
        muxer.prepare();
        audio.start();
        // Audio is fed and given 300 ms before the video encoder even starts, so its output exists
        // before the video track has a format.
        audio.encode(ByteBuffer.wrap(new byte[] {0x12, 0x34, 0x56}), 3, 1);
        Thread.sleep(300);
        video.start();
        String sound = new String(new byte[] {0x12, 0x34, 0x56}, StandardCharsets.ISO_8859_1);
        // Polls at most 100 times at 20 ms, about 2 s, for the early sound to appear in the file.
        for (int i = 0; i < 100 && !samples(movie).contains(sound); i++) {
            Thread.sleep(20);
        }
        // Stops the muxer before the final check so the test ends with the file closed even if
        // polling ran out.
        muxer.stopRecording();
        assertTrue(samples(movie).contains(sound));
    }

    @Test
    public void nameSizeAndBitRateFromTheRuntimeAndNoAudioUnlessAsked() throws Exception {
        // Values set on the runtime shadow are expected to win over the display-derived size and
        // the default bit rate.
        ShadowRenderBase.recordFileName = "session.mp4";
        ShadowRenderBase.recordWidth = 640;
        ShadowRenderBase.recordHeight = 360;
        ShadowRenderBase.recordBitRate = 2000000;
        Headset<RRClient> headset = headset().launch();
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().size() == 1, 8000));
        MediaFormat video = encoder(headset, MediaFormat.MIMETYPE_VIDEO_AVC);
        assertEquals(640, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(360, video.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2000000, video.getInteger(MediaFormat.KEY_BIT_RATE));
        // recordAudio is left false, so no AAC encoder may be configured.
        assertNull(encoder(headset, MediaFormat.MIMETYPE_AUDIO_AAC));
        // The file in Movies must be the given name alone, with no generated Record_ file next to
        // it.
        assertArrayEquals(new String[] {"session.mp4"}, Arrays.stream(movies()).map(File::getName).toArray());
        headset.close();
    }

    @Test
    public void withoutVirtualDisplayNothingStartsAndNothingIsWritten() throws Exception {
        // Mirroring is refused, while audio is still requested.
        ShadowVRPlatform.canMirror = false;
        ShadowRenderBase.recordAudio = true;
        Headset<RRClient> headset = headset().launch();
        // Both encoders are still configured, one video and one audio format.
        assertTrue(headset.runUntil(() -> headset.encoderFormats.size() == 2, 8000));
        headset.run(500);
        // The movie file exists but stays empty, before and after close, because no display ever
        // feeds it.
        assertEquals(0, movies()[0].length());
        headset.close();
        assertEquals(0, movies()[0].length());
    }

    @Test
    public void videoFramesWithSoundOffStopWhileTheAppIsPausedAndGoOnAfterResume() throws Exception {
        Headset<RRClient> headset = headset().launch();
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().size() == 1, 8000));
        ShadowVRPlatform.VirtualDisplay mirror = ShadowVRPlatform.virtualDisplays().values().iterator().next();
        // Taken before the pause so it can be reset at the end.
        VrRecordAgent agent = ShadowRenderBase.recorder().getVrRecordAgent();
        File movie = movies()[0];
        assertTrue(headset.runUntil(() -> movie.length() > 0, 5000));

        headset.pause();
        // Pausing must tear down the mirror display; the 200 ms run lets in-flight frames land
        // before the size is sampled.
        assertTrue(headset.runUntil(() -> ShadowVRPlatform.virtualDisplays().isEmpty(), 1000));
        headset.run(200);
        long paused = movie.length();
        headset.run(500);
        assertEquals(paused, movie.length());

        headset.resume();
        // The display is checked right after resume without waiting, so it must be recreated
        // during resume itself, with the same surface and mirror type.
        assertEquals(1, ShadowVRPlatform.virtualDisplays().size());
        ShadowVRPlatform.VirtualDisplay again = ShadowVRPlatform.virtualDisplays().values().iterator().next();
        assertSame(mirror.surface, again.surface);
        assertEquals(mirror.mirrorType, again.mirrorType);
        assertTrue(headset.runUntil(() -> movie.length() > paused, 3000));

        // Resetting the agent must remove the display on its own, before the client is closed.
        agent.reset();
        assertTrue(ShadowVRPlatform.virtualDisplays().isEmpty());
        headset.close();
    }
}

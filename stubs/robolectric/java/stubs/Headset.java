/*
 * Stand-in for the headset itself, the host side of a run: it installs the VR runtime service
 * stand-in and its overlay manager, launches an activity with the given intent as the launcher
 * does, gives each SurfaceView of every window (the activity's, dialogs', presentations') its
 * surface callbacks as the window system does and takes the surface away when its window goes, and
 * runs the main looper in real time while the app's own threads work. The activity's window gets its
 * focus once it is shown at launch and again after each resume, and loses it at each pause, as the
 * window system gives it (ActivityController.windowFocusChanged). Its shared storage has the
 * Movies folder, its video and audio encoders keep the formats they were configured with, and its
 * microphone hears a set sound in real time. It asserts nothing.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

public class Headset<T extends Activity> {
    private static final long STEP_MS = 20;
    private static final int CODEC_BUFFER = 64 * 1024;

    public final VRServiceStandIn service;
    /** The formats the device's encoders were configured with, in order. */
    public final List<MediaFormat> encoderFormats = new CopyOnWriteArrayList<>();
    /** What the microphone hears: one 16-bit sample, over and over (silence unless a test says). */
    public volatile byte[] sound = {0, 0};
    public final OverlayManagerStandIn overlayManager;
    public final OemConfigServiceStandIn oemConfig;
    public final ActivityController<T> controller;
    private final Set<SurfaceView> mShown = new HashSet<>();
    /** Whether the activity's window gets the focus once it is shown. */
    private boolean mFocusDue;

    public Headset(Class<T> activityClass, Intent intent) {
        service = VRServiceStandIn.install(RuntimeEnvironment.getApplication());
        overlayManager = OverlayManagerStandIn.install(RuntimeEnvironment.getApplication());
        oemConfig = OemConfigServiceStandIn.install(RuntimeEnvironment.getApplication());
        // Each launch starts a new process of the app.
        DefaultNatives.ShadowVRConfigServiceConnector.newProcess();
        ShadowVRAndroidContext.reset();
        // The display's vsync comes at its frame interval as the clock moves, not at once. Robolectric
        // hands each vsync to the first choreographer made in this JVM, even one whose thread has
        // ended, so the main thread's comes first.
        ShadowChoreographer.setPaused(true);
        Choreographer.getInstance();
        // Shared storage has the standard folders the system makes.
        new java.io.File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
        // The device's AVC and AAC encoders: buffers that hold a frame or a microphone read, and out
        // comes what went in.
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(CODEC_BUFFER, CODEC_BUFFER,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        @Override
                        public void process(ByteBuffer in, ByteBuffer out) {
                            out.put(in);
                        }

                        @Override
                        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                            encoderFormats.add(format);
                        }
                    }));
        }
        // The microphone delivers 16-bit mono at 44.1 kHz, a read taking as long as its samples last.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                byte[] sample = sound;
                for (int i = 0; i < sizeInBytes; i++) {
                    buffer.put(i, sample[i % 2]);
                }
                try {
                    // Paced as 16-bit mono at 44.1 kHz whatever the record was set to (4410 bytes
                    // take 50 ms), and even a non-blocking read waits, unlike AudioRecord.
                    Thread.sleep(sizeInBytes * 1000L / (2 * 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        controller = Robolectric.buildActivity(activityClass, intent);
    }

    public T activity() {
        return controller.get();
    }

    /** Creates, starts and resumes the activity, and shows its window, which gets the focus once shown. */
    public Headset<T> launch() {
        controller.create().start().postCreate(null).resume().visible().topActivityResumed(true);
        mFocusDue = true;
        return this;
    }

    /** Runs the main looper for about this long in real time, giving new surfaces as they come. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!activity().isDestroyed()) {
                if (mFocusDue && activity().getWindow().getDecorView().isAttachedToWindow()) {
                    mFocusDue = false;
                    controller.windowFocusChanged(true);
                }
                for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                    showSurfaces(window);
                }
                dropDetachedSurfaces();
            }
            Thread.sleep(STEP_MS);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or the time is up; answers whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(STEP_MS);
        }
        return condition.getAsBoolean();
    }

    private void showSurfaces(View view) {
        // Every SurfaceView in a window gets its surface here, even one not visible, unlike
        // Android, which makes it only while the view and its window are shown.
        if (view instanceof SurfaceView && mShown.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            int width = Math.max(view.getWidth(), 1);
            int height = Math.max(view.getHeight(), 1);
            // The format is always RGBA_8888 here, whatever setFormat asked, unlike Android, which
            // reports the requested format.
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showSurfaces(group.getChildAt(i));
            }
        }
    }

    /** Takes the surface of each view whose window has gone. */
    private void dropDetachedSurfaces() {
        for (SurfaceView view : new HashSet<>(mShown)) {
            if (!view.isAttachedToWindow()) {
                mShown.remove(view);
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    /** Takes the surfaces away as the window system does when the window goes. */
    private void hideSurfaces() {
        for (SurfaceView view : mShown) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Takes the focus from the activity's window, as the window system does at a pause. */
    private void loseFocus() {
        mFocusDue = false;
        if (activity().hasWindowFocus()) {
            controller.windowFocusChanged(false);
        }
    }

    public void pause() throws InterruptedException {
        controller.pause();
        loseFocus();
        run(STEP_MS);
    }

    public void resume() throws InterruptedException {
        controller.resume();
        mFocusDue = true;
        run(STEP_MS);
    }

    /** Pauses, stops and destroys the activity. */
    public void close() throws InterruptedException {
        controller.pause();
        loseFocus();
        hideSurfaces();
        // The app ends its process on destroy: nothing it left queued runs after that.
        controller.stop().destroy();
    }
}

/*
 * Stand-in for the headset itself, the host side of a run: it installs the VR runtime service
 * stand-in and its overlay manager, launches an activity with the given intent as the launcher
 * does, gives each SurfaceView of every window (the activity's, dialogs', presentations') its
 * surface callbacks as the window system does and takes the surface away when its window goes, and
 * runs the main looper in real time while the app's own threads work. It asserts nothing.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

public class Headset<T extends Activity> {
    private static final long STEP_MS = 20;

    public final VRServiceStandIn service;
    public final OverlayManagerStandIn overlayManager;
    public final OemConfigServiceStandIn oemConfig;
    public final ActivityController<T> controller;
    private final Set<SurfaceView> mShown = new HashSet<>();

    public Headset(Class<T> activityClass, Intent intent) {
        service = VRServiceStandIn.install(RuntimeEnvironment.getApplication());
        overlayManager = OverlayManagerStandIn.install(RuntimeEnvironment.getApplication());
        oemConfig = OemConfigServiceStandIn.install(RuntimeEnvironment.getApplication());
        // Each launch starts a new process of the app.
        DefaultNatives.ShadowVRConfigServiceConnector.newProcess();
        // The display's vsync comes at its frame interval as the clock moves, not at once.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(activityClass, intent);
    }

    public T activity() {
        return controller.get();
    }

    /** Creates, starts and resumes the activity, and shows its window. */
    public Headset<T> launch() {
        controller.create().start().postCreate(null).resume().visible().topActivityResumed(true);
        return this;
    }

    /** Runs the main looper for about this long in real time, giving new surfaces as they come. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!activity().isDestroyed()) {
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
        if (view instanceof SurfaceView && mShown.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            int width = Math.max(view.getWidth(), 1);
            int height = Math.max(view.getHeight(), 1);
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

    public void pause() throws InterruptedException {
        controller.pause();
        run(STEP_MS);
    }

    public void resume() throws InterruptedException {
        controller.resume();
        run(STEP_MS);
    }

    /** Pauses, stops and destroys the activity. */
    public void close() throws InterruptedException {
        controller.pause();
        hideSurfaces();
        controller.stop().destroy();
        run(STEP_MS);
    }
}

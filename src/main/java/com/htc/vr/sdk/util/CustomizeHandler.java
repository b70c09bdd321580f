/*
 * Handler bound to a given looper (the main one by default) that runs tasks on that looper's
 * thread either asynchronously or synchronously, and can create and destroy an EGL context on that
 * thread. runOnThreadSync runs the task at once when called on that thread; otherwise it hands the
 * task to the shared SyncRunnable and blocks on its monitor until the task has run.
 * shareEGLContext stores a context and then synchronously runs a setup that builds an OpenGL ES 3
 * context sharing with it, using the same config id, and makes it current with no surface. For a
 * looper other than the main one, quit destroys that context on the thread before calling
 * quitSafely.
 */
package com.htc.vr.sdk.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class CustomizeHandler extends Handler {
    private final String TAG = "CustomizeHandler";
    /**
     * One SyncRunnable per handler, so callers on different threads take turns on its monitor and
     * only one synchronous task is in flight at a time.
     */
    private final SyncRunnable mSyncRunnable = new SyncRunnable();;

    public CustomizeHandler() {
        // Runs on the main looper.
        super(Looper.getMainLooper());

        Log.d(TAG, "CustomizeHandler() isMainThreadLooper = " + isMainThreadLooper() + " Thread name = " + Looper.getMainLooper().getThread().getName());
    }

    public CustomizeHandler(Looper looper) {
        super(looper);

        Log.d(TAG, "CustomizeHandler() isMainThreadLooper = " + isMainThreadLooper() + " Thread name = " + looper.getThread().getName());
    }

    class SyncRunnable implements Runnable {
        private Runnable mRunnable;

        public void setRunnable(Runnable r) {
            mRunnable = r;
        }

        @Override
        public void run() {
            // The task runs and notify() fires under this monitor. The caller holds the same
            // monitor from post() until wait() releases it, so the notify cannot arrive before the
            // caller is waiting. A task that throws still clears itself and wakes the caller.
            synchronized (this) {
                try {
                    if (mRunnable != null) {
                        mRunnable.run();
                    }
                } finally {
                    mRunnable = null;
                    notify();
                }
            }
        }
    }

    public void quit() {
        Log.d(TAG, "quit() isMainThreadLooper = " + isMainThreadLooper() + " Thread name = " + getLooper().getThread().getName());

        // The EGL teardown is skipped for the main looper; for any other looper it runs
        // synchronously, so it finishes before the loop is asked to stop.
        if (!isMainThreadLooper()) {
            runOnThreadSync(new Runnable() {
                @Override
                public void run() {
                    // Only a thread that has a context current does any teardown.
                    if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {
                        Log.d(TAG, "quit() This thread has EGLContext, destroy it.");

                        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                            // Release current context.
                            if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                                Log.e(TAG, "eglMakeCurrent failed");
                            }

                            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                        }

                        // Reset even when no display was held, so the guard in the setup runnable
                        // allows a later shareEGLContext.
                        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
                        mEGLContext = EGL14.EGL_NO_CONTEXT;

                        Log.d(TAG, "quit() destroy done.");
                    }
                }
            });
        }

        Log.d(TAG, "quit() run quitSafely()");
        // quitSafely lets messages that are already due run before the looper stops.
        getLooper().quitSafely();
    }

    private boolean isMainThreadLooper() {
        return (getLooper().getThread() == Looper.getMainLooper().getThread());
    }

    private boolean isInSameThread() {
        return (getLooper().getThread() == Thread.currentThread());
    }

    public void runOnThreadAsync(Runnable r) {
        post(r);
    }

    public void runOnThreadAsync(Runnable r, long delayMillis) {
        postDelayed(r, delayMillis);
    }

    public void runOnThreadSync(Runnable r) {
        // Running directly on the handler's own thread is required: posting and then waiting there
        // would block the very looper that has to run the task.
        if (isInSameThread()) {
            r.run();
        } else {
            synchronized (mSyncRunnable) {
                mSyncRunnable.setRunnable(r);

                post(mSyncRunnable);

                // The task clears itself once run, so an earlier wake-up, spurious or by an
                // interruption (only logged), waits again.
                while (mSyncRunnable.mRunnable != null) {
                    try {
                        mSyncRunnable.wait();
                    } catch (Exception e) {
                        Log.d(TAG, "runOnUiThreadSync() e = " + e);
                    }
                }
            }
        }
    }

    /**
     * EGL state read and written only by the setup and teardown runnables, which run on the
     * handler's thread.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLContext mSharedEGLContext = EGL14.EGL_NO_CONTEXT;

    public void shareEGLContext(EGLContext sharedEGLContext) {
        // A null context is turned into EGL_NO_CONTEXT by the setup.
        mSharedEGLContext = sharedEGLContext;

        runOnThreadSync(mSharedContextRunnable);
    }

    private Runnable mSharedContextRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                // A second setup with no quit in between throws here, on whichever thread runs the
                // runnable.
                throw new RuntimeException("EGL already set up");
            }

            if (mSharedEGLContext == null) {
                mSharedEGLContext = EGL14.EGL_NO_CONTEXT;
            }

            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }

            // eglInitialize writes the major version into slot 0 and the minor into slot 1.
            int[] version = new int[2];

            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
                // The display is reset on failure so the already-set-up guard does not block a
                // retry.
                mEGLDisplay = EGL14.EGL_NO_DISPLAY;
                throw new RuntimeException("unable to initialize EGL14");
            }

            // get egl config.
            EGLConfig mConfig = getConfig();

            // create egl context
            if (mConfig != null) {
                // Configure context for OpenGL ES 3.0.

                int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE };

                EGLContext context = EGL14.eglCreateContext(mEGLDisplay, mConfig, mSharedEGLContext, contextAttribs, 0);

                // The new context is kept only if EGL reports success; otherwise mEGLContext stays
                // EGL_NO_CONTEXT, and the checks below log the failure.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    mEGLContext = context;
                }
            }

            int[] values = new int[1];
            // The client version is queried only for the log line below.
            EGL14.eglQueryContext(mEGLDisplay, mEGLContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);

            if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, mEGLContext)) {
                Log.e(TAG, "eglMakeCurrent failed");
            }

            // Checks what is actually current instead of relying on the eglMakeCurrent result
            // alone.
            if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {
                Log.d(TAG, "EGLContext created, client version " + values[0]);
            } else {
                Log.w(TAG, "EGLContext not created!");
            }
            // End create GLContext.
        }
    };

    /**
     * Reads the EGL_CONFIG_ID of the shared context into slot 1 of the list {EGL_CONFIG_ID, id,
     * EGL_NONE}. That same list is then used as the attribute list for eglChooseConfig, so the new
     * context gets the shared context's config. When the query fails, null is returned and the
     * setup creates no context.
     */
    private EGLConfig getConfig() {
        final int numConfig[] = new int[1];
        final EGLConfig configBuf[] = new EGLConfig[1];
        int[] config_id_list = { EGL14.EGL_CONFIG_ID, 0, EGL14.EGL_NONE };
        boolean rst = EGL14.eglQueryContext(mEGLDisplay, mSharedEGLContext, EGL14.EGL_CONFIG_ID, config_id_list, 1);

        if (rst == false) {
            Log.e(TAG, "eglQueryContext EGL_CONFIG_ID failed");
            return null;
        }

        Log.d(TAG, "EGL_CONFIG_ID is " + config_id_list[1]);

        // The buffer holds one entry, so only the first match is kept; if nothing matches,
        // configBuf[0] stays null and null is returned.
        rst = EGL14.eglChooseConfig(mEGLDisplay, config_id_list, 0, configBuf, 0, configBuf.length, numConfig, 0);

        if (rst == false) {
            Log.e(TAG, "eglChooseConfig id = " + config_id_list[1]);
            return null;
        }

        return configBuf[0];
    }
}

/*
 * Manages overlay surfaces keyed by integer id, each made of two external OES textures, with a
 * SurfaceTexture and a Surface wrapped around each texture. GL work such as creating and deleting
 * textures is handed to mEglHandler, which runs on a dedicated HandlerThread that is given the
 * shared EGL context, because GL calls need a current context on the calling thread. When a
 * producer queues a frame into one of the Surfaces, its frame listener on that same thread latches
 * the frame. The listener then passes the context id, surface id, texture name and recorded size
 * to VRPlatform.nativeSetOverlayEGLImage. Public methods synchronize on the instance, and quit()
 * must come last because it nulls the handler.
 */
package com.htc.vr.sdk.overlay;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.util.CustomizeHandler;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the overlay surfaces, each backed by two external OES textures created on a thread
 * that shares the given EGL context.
 */
public class OverlaySurfaces {

    private static final String TAG = "OverlaySurfaces";

    /**
     * Entries are added and removed inside runnables given to mEglHandler, while lookups iterate
     * the list on the caller's thread.
     */
    private List<OverlaySurface> mOverlaySurfaces = new ArrayList<OverlaySurface>();
    private CustomizeHandler mEglHandler; //runs GL work on the shared EGL context
    /**
     * Passed unchanged to the native call with every frame, to say which context the overlay
     * images belong to.
     */
    private int mContextId;

    public OverlaySurfaces(int id, EGLContext eglShareContext) {
        // A real shared context is required, and EGL_NO_CONTEXT is rejected before any thread is
        // started.
        if (eglShareContext == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalArgumentException("EGL context is null");
        }

        mContextId = id;
        // Each instance gets its own thread, which quit() ends through the handler.
        HandlerThread renderThread = new HandlerThread("Overlay EGL Thread");
        renderThread.start();

        mEglHandler = new CustomizeHandler(renderThread.getLooper());
        mEglHandler.shareEGLContext(eglShareContext);
    }

    public synchronized void quit() {
        // Releasing textures needs the GL context, so it runs on the EGL thread before the list is
        // cleared and the handler is quit.
        mEglHandler.runOnThreadSync( new Runnable() {
            @Override
            public void run() {
                for (OverlaySurface os : mOverlaySurfaces) {
                    os.release();
                }
            }
        });
        mOverlaySurfaces.clear();
        mEglHandler.quit();
        mEglHandler = null;
    }

    public synchronized boolean containsId(int id) {
        for (OverlaySurface os : mOverlaySurfaces) {
            if (os.mId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * There is no duplicate check. A second add with the same id appends another entry, and
     * lookups by id keep returning the first one, so callers can test containsId beforehand.
     */
    public synchronized void add(final int id) {
        mEglHandler.runOnThreadSync( new Runnable() {
            @Override
            public void run() {
                int[] texNames = new int[2];

                // Both textures get the same setup: linear min and mag filtering and clamp-to-edge
                // wrapping on the external OES target.
                int[] textName1 = new int[1];
                GLES30.glGenTextures(1, textName1, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textName1[0]);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                int[] textName2 = new int[1];
                GLES30.glGenTextures(1, textName2, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textName2[0]);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                texNames[0] = textName1[0];
                texNames[1] = textName2[0];

                // Building the OverlaySurface inside this runnable means its SurfaceTextures are
                // also created on the EGL thread.
                OverlaySurface os = new OverlaySurface(id, texNames);
                mOverlaySurfaces.add(os);
                Log.d(TAG, "add() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
            }
        });
    }

    public synchronized void remove(final int id) {
        mEglHandler.runOnThreadSync( new Runnable() {
            @Override
            public void run() {
                // Looks up the entry, frees its GL and Surface resources, then drops it from the
                // list; the id is expected to exist.
                OverlaySurface os = getOverlaySurface(id);
                os.release();
                mOverlaySurfaces.remove(os);
                Log.d(TAG, "remove() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
            }
        });
    }

    /**
     * Returns false as soon as either of the two Surfaces is invalid. The id must be present,
     * because getSurface returns null otherwise.
     */
    public synchronized boolean isSurfaceValid(int id) {
        Surface[] surface = getSurface(id);
        for (Surface s : surface) {
            if (!s.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the entry's own two-element Surface array for the first matching id, or null when no
     * entry matches.
     */
    public synchronized Surface[] getSurface(int id) {
        for (OverlaySurface os : mOverlaySurfaces) {
            if (os.mId == id) {
                return os.mSurface;
            }
        }
        return null;
    }

    public synchronized void setSurfaceSize(final int id, final int width, final int height) {
        final OverlaySurface overlaySurface = getOverlaySurface(id);
        if (overlaySurface == null) {
            Log.e(TAG, "setSurfaceSize() cannot not overlaySurface which id = " + id);
            return;
        }
        Log.d(TAG, "setSurfaceSize() id = " + id + " width = " + width +" height = " + height);
        mEglHandler.runOnThreadSync( new Runnable() {
            @Override
            public void run() {
                // Width and height are written here on the EGL thread, which is the same thread
                // whose frame listener reads them; they stay 0 until this is called.
                // setDefaultBufferSize sets the buffer size that producers get from both Surfaces.
                overlaySurface.mWidth = width;
                overlaySurface.mHeight = height;
                for (int i = 0; i < 2; i++) {
                    overlaySurface.mSurfaceTexture[i].setDefaultBufferSize(width, height);
                }
            }
        });
    }

    private OverlaySurface getOverlaySurface(int id) {
        for (OverlaySurface os : mOverlaySurfaces) {
            if (os.mId == id) {
                return os;
            }
        }
        return null;
    }

    /**
     * One overlay slot; slot i pairs mTextName[i], mSurfaceTexture[i] and mSurface[i].
     */
    class OverlaySurface {
        int mId;
        int mWidth, mHeight;
        int[] mTextName = new int[2];
        SurfaceTexture[] mSurfaceTexture = new SurfaceTexture[2];
        Surface[] mSurface = new Surface[2];

        OverlaySurface(int id, int[] textName) {
            mId = id;
            mWidth = 0;
            mHeight = 0;
            for (int i = 0; i < 2; i++) {
                mTextName[i] = textName[i];
                final int texture = mTextName[i];
                mSurfaceTexture[i] = new SurfaceTexture(texture);
                // Passing mEglHandler makes the callback run on the EGL thread, where
                // updateTexImage has the texture's context. The id used inside is the constructor
                // argument.
                mSurfaceTexture[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        try {
                            surfaceTexture.updateTexImage();
                            // Reports the texture that just received a frame, so the native side
                            // is told which of the two textures was updated last. Exceptions are
                            // logged and that frame is dropped.
                            VRPlatform.nativeSetOverlayEGLImage(mContextId, id, texture, mWidth, mHeight);

                        } catch (Exception e) {
                            Log.w(TAG, "onFrameAvailable e = " + e);
                        }
                    }
                }, mEglHandler);
                mSurface[i] = new Surface(mSurfaceTexture[i]);
            }
        }

        /**
         * Deletes GL textures, so it must run on the EGL thread; quit() and remove() call it
         * there.
         */
        void release() {
            for (int i = 0; i < 2; i++) {
                GLES30.glDeleteTextures(1, new int[]{mTextName[i]}, 0);
                mSurface[i].release();
                mSurface[i] = null;
                mSurfaceTexture[i].release();
                mSurfaceTexture[i] = null;
            }
        }
    }
}

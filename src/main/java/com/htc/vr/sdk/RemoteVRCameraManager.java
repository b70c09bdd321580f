/*
 * Receives camera frames from a remote camera over binder. initCameraResource registers a listener
 * whose callbacks set or clear mIVRCamera under mLock, and getIVRCamera blocks until it is set.
 * startCamera fetches and caches the camera info, starts a background HandlerThread and an
 * ImageReader of that size, then registers the reader's surface with the remote camera, keyed by
 * mBinder. Each frame is copied on that thread into one packed YUV array and handed to mCallback.
 * stopCamera unregisters the surface, and releaseSurface closes the reader under ImageReaderSync
 * before joining the thread.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.IVRCamera;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.VRCameraInfo;

import java.nio.ByteBuffer;

public class RemoteVRCameraManager extends VRClientCameraManager {
    private static final String TAG = "RemoteVRCameraManager";
    //                  CPU Image Start

    // --------------------------------- Start CPU Thread --------------------------------- //
    private HandlerThread mBackgroundThread;
    /**
     * Passed to the ImageReader, so frame callbacks run on the background thread and not on the
     * caller's.
     */
    private Handler mBackgroundHandler;

    /**
     * Runs once per setupSurface; every start gets a fresh thread because stopBackgroundThread
     * quits and clears the previous one.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackgroundForImageReader");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }


    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets messages that are already due finish, so a frame callback in
            // progress completes before join returns.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException ex) {
                // An interrupted join leaves both fields pointing at the quitting thread.
                Log.w(TAG, "InterruptedException in stopBackgroundThread!", ex);
            }
        }
    }
    // --------------------------------- End CPU Thread --------------------------------- //

    // --------------------------------- Start ImageReader --------------------------------- //
    private ImageReader mImageReader;

    /**
     * Holds ImageReaderSync for the whole copy, so releaseSurface cannot close the reader while a
     * frame is being read.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {

                    synchronized (ImageReaderSync) {
                        // acquireLatestImage drops older queued frames and returns null when none
                        // is ready; in that case nothing is delivered.
                        Image tmp = reader.acquireLatestImage();
                        if (tmp == null) {
                            return;
                        }

                        // Stored before the size check, so getCameraFrameTimestamp reflects this
                        // frame even if it is rejected below.
                        timestamp = tmp.getTimestamp();
                        try {

                            // The output array is sized from the cached camera info, so a frame of
                            // any other size is dropped.
                            if (reader.getWidth() != mVRCameraInfo.getImgWidth() ||
                                    reader.getHeight() != mVRCameraInfo.getImgHeight()) {
                                Log.e(TAG, String.format("Invalid image width/height, mSize(%d, %d) " +
                                                "return size(%d, %d)", mVRCameraInfo.getImgWidth(),
                                        mVRCameraInfo.getImgHeight(), reader.getWidth(),
                                        reader.getHeight()));
                                tmp.close();
                                return;
                            }

                            // Y takes width*height bytes and U and V a quarter of that each. For
                            // example, 1280x720 gives 921600 + 2*230400 = 1382400 bytes.
                            int YUV420_888_yuvbytesize = mVRCameraInfo.getImgWidth() *
                                    mVRCameraInfo.getImgHeight() * 3 / 2;
                            byte[] yuvbytes = new byte[YUV420_888_yuvbytesize];
                            ByteBuffer ybyte = tmp.getPlanes()[0].getBuffer();
                            ByteBuffer ubyte = tmp.getPlanes()[1].getBuffer();
                            ByteBuffer vbyte = tmp.getPlanes()[2].getBuffer();

                            // Fully planar chroma is copied plane by plane; interleaved chroma is
                            // copied as the first U byte followed by the whole V buffer
                            int offset = 0;

                            // Pixel stride 1 with row stride width/2 means each chroma plane is
                            // tightly packed, so its remaining bytes can be copied in one get.
                            if (tmp.getPlanes()[1].getPixelStride() == 1 &&
                                    tmp.getPlanes()[1].getRowStride() ==
                                            mVRCameraInfo.getImgWidth() / 2 &&
                                    tmp.getPlanes()[2].getPixelStride() == 1 &&
                                    tmp.getPlanes()[2].getRowStride() ==
                                            mVRCameraInfo.getImgWidth() / 2) {
                                int y_len = mVRCameraInfo.getImgWidth() *
                                        mVRCameraInfo.getImgHeight();
                                // This bulk get needs the Y plane to hold at least width*height
                                // bytes, read as contiguous rows.
                                ybyte.get(yuvbytes, offset, y_len);
                                offset += y_len;
                                int u_len = ubyte.remaining();
                                ubyte.get(yuvbytes, offset, u_len);
                                offset += u_len;
                                int v_len = vbyte.remaining();
                                vbyte.get(yuvbytes, offset, v_len);
                            }
                            else {
                                int y_len = mVRCameraInfo.getImgWidth() *
                                        mVRCameraInfo.getImgHeight();
                                ybyte.get(yuvbytes, offset, y_len);
                                offset += y_len;

                                int pixelStride = 1;
                                ubyte.get(yuvbytes, offset, pixelStride);
                                offset += pixelStride;
                                int v_len = vbyte.remaining();
                                vbyte.get(yuvbytes, offset, v_len);
                            }
                            // The reader's width and height equal the cached info here, because of
                            // the check above.
                            mCallback.onFrameAvailable(yuvbytes, reader.getWidth(),
                                    reader.getHeight());
                        } catch (IllegalStateException ex) {
                            // Touching the planes of a closed image throws IllegalStateException;
                            // the frame is skipped and the image is still closed below.
                            Log.w(TAG, "IllegalStateException", ex);
                        } catch (NullPointerException ex) {
                            Log.w(TAG, "Image reader is closed!", ex);
                        }
                        // Closing returns the buffer to a reader limited to 2 images; an image
                        // left open would block later acquires.
                        tmp.close();
                    }
                }
            };
    // --------------------------------- End ImageReader --------------------------------- //

    //                  CPU Image End

    private IVRCameraManager mIVRCameraManager;
    /**
     * volatile so stopCamera can read it without mLock; it is written from the listener's binder
     * callbacks.
     */
    private volatile IVRCamera mIVRCamera;
    public boolean isCameraAvaliable = false;
    /**
     * Guards mIVRCamera, and getIVRCamera waits on it until a listener callback calls notifyAll.
     */
    private Object mLock = new Object();

    /**
     * Filled on the first successful query and never refreshed afterwards.
     */
    private VRCameraInfo mVRCameraInfo = null;

    /**
     * Written by the frame callback on the background thread and read by getCameraFrameTimestamp
     * on the caller's thread.
     */
    private long timestamp;

    /**
     * One Binder instance sent with every remote camera call, so register and unregister carry the
     * same token.
     */
    private IBinder mBinder = new Binder();

    public RemoteVRCameraManager(Context context, IVRCameraManager ivrCameraManager) {
        super(context, ivrCameraManager);
        mHasCameraBinder = true;
        mIVRCameraManager = ivrCameraManager;
        nativeInit();
    }

    private int NumOfReport = 0;

    private void registerCameraListener() {
        Log.d(TAG, "IVRCameraManager::registerCameraListener");
        try {
            mIVRCameraManager.registerCameraListener(mListener);
        } catch (RemoteException ex) {
            Log.e(TAG, "registerCameraListener", ex);
        }
    }

    private void unregisterCameraListener() {
        Log.d(TAG, "IVRCameraManager::unregisterCameraListener");
        try {
            mIVRCameraManager.unregisterCameraListener(mListener);
        } catch (RemoteException ex) {
            Log.e(TAG, "unregisterCameraListener", ex);
        }
    }

    /**
     * Each callback updates mIVRCamera under mLock and wakes every thread blocked in getIVRCamera.
     */
    public IVRCameraListener mListener = new IVRCameraListener.Stub() {

        @Override
        public void onCameraAvailable(IVRCamera ivrcamera) {
            Log.d(TAG, "IVRCameraListener::onCameraAvailable ivrcamera : " + ivrcamera.asBinder());
            synchronized (mLock) {
                mIVRCamera = ivrcamera;
                mLock.notifyAll();
            }
        }

        @Override
        public void onCameraUnavailable(IVRCamera ivrcamera) {
            Log.d(TAG, "IVRCameraListener::onCameraUnavailable : mIVRCamera set to null");
            synchronized (mLock) {
                // Once cleared, the next getIVRCamera call blocks until a camera is offered again.
                mIVRCamera = null;
                mLock.notifyAll();
            }
        }
    };

    /**
     * Waits with no timeout; if the wait is interrupted, it returns the current value, which may
     * be null.
     */
    public IVRCamera getIVRCamera() {
        Log.d(TAG, "RemoteVRCameraManager::getIVRCamera");
        synchronized (mLock) {
            Log.d(TAG, "RemoteVRCameraManager::getIVRCamera : mIVRCamera - wait() +");
            try {
                // The condition is rechecked after every wakeup, so a notify from
                // onCameraUnavailable keeps the caller waiting.
                while (mIVRCamera == null) {
                    mLock.wait();
                }
            } catch (InterruptedException ex) {
                Log.d(TAG, "InterruptedExceptione during getIVRCamera()", ex);
            }
            Log.d(TAG, "RemoteVRCameraManager::getIVRCamera : mIVRCamera - wait() -");
            return mIVRCamera;
        }
    }

    @Override
    public int getCameraImageWidth() {
        int ret = 0;
        // The first call may block until a camera is available; 0 is returned if the info query
        // fails.
        if (getVRCameraInfo() != null) {
            ret = mVRCameraInfo.getImgWidth();
        }
        return ret;
    }

    @Override
    public int getCameraImageHeight() {
        int ret = 0;
        if (getVRCameraInfo() != null) {
            ret = mVRCameraInfo.getImgHeight();
        }
        return ret;
    }

    @Override
    public int getCameraImageFormat() {
        int ret = 0;
        if (getVRCameraInfo() != null) {
            ret = mVRCameraInfo.getImgFormat();
        }
        return ret;
    }

    @Override
    public int getCameraImageType() {
        int ret = 0;
        if (getVRCameraInfo() != null) {
            ret = mVRCameraInfo.getImgType();
        }
        return ret;
    }

    /**
     * Queries the camera once and caches the result; a RemoteException leaves the cache null, so
     * the next call tries again.
     */
    private VRCameraInfo getVRCameraInfo() {
        if (mVRCameraInfo != null)
            return mVRCameraInfo;
        try {
            Bundle bundle = getIVRCamera().getVRCameraInfo(mBinder);
            mVRCameraInfo = VRCameraInfo.Companion.from(bundle);
            Log.i(TAG, "getVRCameraInfo " + mVRCameraInfo.toString());
            return mVRCameraInfo;
        } catch (RemoteException ex) {
            Log.e(TAG, "getVRCameraInfo RemoteException", ex);
        }
        return null;
    }

    /**
     * synchronized together with stopCamera, so a start and a stop on one instance cannot
     * interleave. A second start returns already-in-use without touching the surface.
     */
    @Override
    public synchronized int startCamera() {
        Log.i(TAG, "RemoteVRCameraManager synchronized startCamera change setupSurface");

        // 7: camera already opened
        if (mCameraStarted) {
            return VRCamera.CAMERASTATE_ALREADY_IN_USE;
        }
        try {
            // The reader and its thread must exist before the surface is handed to the remote
            // camera.
            if (setupSurface()) {
                getIVRCamera().registerImageUpdateSurface(mBinder, mImageReader.getSurface());
            } else {
                Log.w(TAG, "startCamera encounter error when setupSurface, return " +
                        "VRCamera.CAMERASTATE_UNKNOWN");
                return VRCamera.CAMERASTATE_UNKNOWN;
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "startCamera RemoteException", ex);
            // Undoes setupSurface, so a failed registration leaves no reader or thread behind.
            releaseSurface();
            return VRCamera.CAMERASTATE_UNKNOWN;
        }
        // Set only after registration succeeds, so stopCamera skips cleanup after a failed start.
        mCameraStarted = true;
        return VRCamera.CAMERASTATE_SUCCESS;
    }

    @Override
    public boolean startCameraFromNative() {
        Log.i(TAG, "RemoteVRCameraManager startCameraFromNative");
        // While mUserStarted is set, repeated native starts return true without calling
        // startCamera again.
        if (mUserStarted) return true;
        try {
            // An already-in-use result counts as failure here and leaves mUserStarted false.
            if (startCamera() == VRCamera.CAMERASTATE_SUCCESS) {
                Log.i(TAG, "RemoteVRCameraManager startCameraFromNative return true");
                mUserStarted = true;
                return true;
            } else {
                Log.i(TAG, "RemoteVRCameraManager startCameraFromNative return false");
                return false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "got exception", ex);
        }
        return false;
    }

    @Override
    public synchronized void stopCamera() {
        Log.i(TAG, "RemoteVRCameraManager synchronized stopCamera");
        // An early return when not started makes a second stop a no-op.
        if (!mCameraStarted) {
            return;
        }
        mCameraStarted = false;
        try {
            // The surface is released in finally, so the reader and thread are freed even if
            // unregistering fails; a camera the runtime reported unavailable is not waited for.
            IVRCamera camera = mIVRCamera;
            if (camera != null) {
                camera.unregisterImageUpdateSurface(mBinder);
            }
            Log.i(TAG, "IVRCameraManager stopCamera");
        } catch (RemoteException ex) {
            Log.e(TAG, "stopCamera RemoteException", ex);
        } finally {
            releaseSurface();
        }
    }

    @Override
    public boolean stopCameraFromNative() {
        Log.i(TAG, "RemoteVRCameraManager stopCameraFromNative");
        // Only a start made through startCameraFromNative is stopped here; a camera started
        // directly by startCamera keeps running.
        if (!mUserStarted) {
            return true;
        }
        stopCamera();
        mUserStarted = false;
        return true;
    }

    @Override
    public float[] getCameraIntrinsic() {
        Log.i(TAG, "RemoteVRCameraManager getCameraIntrinsic with getStereoCameraIntrinsic binder");
        try {
            Log.d(TAG, "IVRCameraManager getCameraIntrinsic");
            // Blocks until a camera is available, then returns its stereo intrinsics; null is
            // returned on a RemoteException.
            return getIVRCamera().getStereoCameraIntrinsic(mBinder);
        } catch (RemoteException ex) {
            Log.e(TAG, "getCameraIntrinsic RemoteException", ex);
        }
        return null;
    }

    @Override
    public long getCameraFrameTimestamp() {
        // Time of the last frame the reader delivered, or 0 before any frame; it keeps its value
        // after a stop.
        return timestamp;
    }

    @Override
    public void initCameraResource() {
        Log.i(TAG, "initCameraResource - registerCameraListener");
        // Must run before anything that reaches getIVRCamera; otherwise those calls wait until the
        // listener is offered a camera.
        registerCameraListener();
    }

    @Override
    public void releaseCameraResource() {
        Log.i(TAG, "releaseCameraResource - unregisterCameraListener");
        // mIVRCamera is not cleared here, so a camera already received stays in use after
        // unregistering.
        unregisterCameraListener();
    }

    /**
     * Shared only by the frame callback and releaseSurface.
     */
    Object ImageReaderSync = new Object();

    /**
     * getVRCameraInfo may block for the camera on first use; the later reads use the cached
     * mVRCameraInfo.
     */
    private boolean setupSurface() {
        Log.i(TAG, "setupSurface");
        // Setup is refused only when both dimensions are zero.
        if ((getVRCameraInfo().getImgWidth() == 0) && (mVRCameraInfo.getImgHeight() == 0)) {
            Log.e(TAG, "setupSurface with wrong size (width,height)=("
                    + mVRCameraInfo.getImgWidth() + ","
                    + mVRCameraInfo.getImgHeight() + ")");
            return false;
        }

        startBackgroundThread();
        // Two images let one frame be copied while the next is queued; acquireLatestImage in the
        // callback drops any backlog.
        mImageReader = ImageReader.newInstance(mVRCameraInfo.getImgWidth(), mVRCameraInfo.getImgHeight(), ImageFormat.YUV_420_888, 2);
        // The listener is bound to mBackgroundHandler, which is why startBackgroundThread must run
        // first.
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        Log.i(TAG, "registerImageUpdateSurface to WaveVR server");
        return true;
    }

    private void releaseSurface() {
        Log.i(TAG, "releaseSurface");
        // Taking the frame lock first makes close wait for any copy in progress; the thread is
        // joined after the lock is let go, as a frame callback waiting for the lock must end.
        synchronized (ImageReaderSync) {
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        }

        Log.i(TAG, "stopBackgroundThread outside ImageReaderSync");
        stopBackgroundThread();
    }
}

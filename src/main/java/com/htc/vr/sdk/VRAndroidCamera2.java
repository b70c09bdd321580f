/*
 * Streams frames from a non-front-facing Android camera through the Camera2 API and hands each one
 * to a VRClientCameraManager.VRCameraCallback as a single byte array. A caller first asks
 * getFrameWidth/getFrameHeight, which picks the camera and its preview size, then calls
 * startCamera with a size that camera lists exactly. startCamera starts a background
 * HandlerThread, creates an ImageReader and opens the device; the open callback then builds a
 * capture session whose repeating request feeds the reader. A one-permit semaphore is taken by
 * startCamera, released once the open succeeds or fails, and held by stopCamera during teardown,
 * so a stop waits for an open still in progress.
 */
package com.htc.vr.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VRAndroidCamera2 extends VRCamera {
    private static final String TAG = "VRAndroidCamera2";

    /**
     * Lock shared by the frame listener and stopCamera, so the reader cannot be closed while a
     * frame is being copied out of it.
     */
    Object ImageReaderSync = new Object();

    private String mCameraId;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;
    private ImageReader mImageReader;

    /**
     * Not read or written by any code in this class.
     */
    private long NumOfReport = 0L;

    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler = null;
    static final int DEFAULT_HEIGHT = 720;
    /**
     * Start value for the closest-height search in getSuitableSize; any real height difference
     * found there is expected to be smaller.
     */
    static final int FRAME_DIFF_MAXIMUM = 99999;
    /**
     * Returned by getFrameWidth/getFrameHeight when the size query fails.
     */
    static final int INVALID_FRAMESIZE = -1;

    /**
     * Set false in onOpened and true on disconnect or error; while false, each delivered frame
     * also triggers one extra single capture besides the repeating request.
     */
    private volatile boolean mStopRequestImage = true;

    /**
     * Runs on the background handler given to setOnImageAvailableListener, copies the newest image
     * into a YUV byte array and passes it to the callback.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (ImageReaderSync) {
                // acquireLatestImage drops older queued images, so with the reader's two-image
                // limit a slow callback skips frames instead of stalling the camera.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                try {
                    // Frames whose size or format differ from what startCamera configured are
                    // closed and dropped, so the array size computed below always matches the
                    // image.
                    if ((( reader.getWidth() != mWidth)) || (reader.getHeight() != mHeight)) {
                        Log.e(TAG, String.format("Invalid image width/height, mSize(%d, %d) return size(%d, %d)",
                                                 mWidth, mHeight,
                                                 reader.getWidth(), reader.getHeight()));
                        image.close();
                        return;
                    }

                    if (reader.getImageFormat() != mImageFormat) {
                        Log.e(TAG, String.format("Invalid image format, image format = %d", reader.getImageFormat()));
                        image.close();
                        return;
                    }
                    // 4:2:0 sizing: a full-resolution Y plane plus two quarter-size chroma planes,
                    // e.g. 1280x720 gives 921600 + 2*230400 = 1382400 bytes.
                    byte[] yuvbytes = new byte[mWidth * mHeight * 3/2];
                    ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                    ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                    ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

                    int offset = 0;

                    // With pixel stride 1 and row stride width/2 the U and V buffers are tightly
                    // packed, so each can be copied whole: U, then V, right after Y.
                    if ((image.getPlanes()[1].getPixelStride() == 1) && (image.getPlanes()[1].getRowStride() == mWidth/2) &&
                        (image.getPlanes()[2].getPixelStride() == 1) && (image.getPlanes()[2].getRowStride() == mWidth/2)) {
                        // Planar YUV_420_888 data
                        int ySize = mWidth * mHeight;
                        yBuffer.get(yuvbytes, offset, ySize);
                        offset += ySize;

                        int uSize = uBuffer.remaining();
                        uBuffer.get(yuvbytes, offset, uSize);
                        offset += uSize;

                        int vSize = vBuffer.remaining();
                        vBuffer.get(yuvbytes, offset, vSize);

                    } else {
                        // Y-plane
                        int ySize = mWidth * mHeight;
                        yBuffer.get(yuvbytes, offset, ySize);

                        offset += ySize;

                        // U-plane
                        int uSize = 1;
                        uBuffer.get(yuvbytes, offset, uSize);

                        offset += uSize;

                        // V-plane
                        int vSize = vBuffer.remaining();
                        vBuffer.get(yuvbytes, offset, vSize);
                    }

                    // The callback receives the reader's size, which the check above has made
                    // equal to mWidth/mHeight.
                    mCameraCallback.onFrameAvailable(yuvbytes, reader.getWidth(), reader.getHeight());
                } catch (IllegalStateException e) {
                    Log.w(TAG, "IllegalStateException");
                } catch (NullPointerException e) {
                    Log.w(TAG, "Image reader is closed!");
                }
                // Closed after any exception too, because the catch blocks fall through to here;
                // leaving it open would use up the reader's two-image limit.
                image.close();
            }

            // Request Next Image
            if (!mStopRequestImage) {
                try {
                    if (mCaptureSession != null) {
                        // A null handler makes capture callbacks arrive on this thread's looper,
                        // i.e. the background thread the listener runs on.
                        mCaptureSession.capture(mPreviewRequest, mCaptureCallback, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Receives results only for the single captures issued by the frame listener; process ignores
     * them.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result) {
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }

    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Releases the permit taken in startCamera before openCamera, so a waiting stopCamera
            // can proceed.
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            mStopRequestImage = false;
            Log.i(TAG, "Camera onOpened, try to createCameraPreviewSession!");
            // The session is built only after the device exists, since it needs mCameraDevice and
            // the ImageReader surface.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i(TAG, "Camera onDisconnected!");
            // The permit is still held only if this device was never opened.
            if (mCameraDevice != cameraDevice) {
                mCameraOpenCloseLock.release();
            }
            mStopRequestImage = true;
            if (mCameraDevice != null) {
                if (mCameraDevice == cameraDevice) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(TAG, String.format("CameraDevice.StateCallback, error = %d", error));
            // Same permit rule as onDisconnected: an open that fails never reached onOpened, so
            // the permit from startCamera is released here.
            if (mCameraDevice != cameraDevice) {
                mCameraOpenCloseLock.release();
            }
            mStopRequestImage = true;
            if (mCameraDevice != null) {
                if (mCameraDevice == cameraDevice) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(TAG, "Camera onClosed!");
        }
    };

    /** Camera2 API */
    public VRAndroidCamera2(Context context) {
        super(context);

        // Fixed format used both to query supported sizes and to create the ImageReader; the frame
        // listener rejects any other.
        mImageFormat = ImageFormat.YUV_420_888;
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        // All camera and reader callbacks are posted to this handler, keeping them off the
        // caller's thread.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets messages already due run before the looper stops, and join waits for
            // that; the fields are cleared only if the join finishes uninterrupted.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                Log.w(TAG, "InterruptedException in stopBackgroundThread!");
            }
        }
    }

    /**
     * Called from onOpened on the background thread; expects mCameraDevice and mImageReader to be
     * set.
     */
    private void createCameraPreviewSession() {
        try {
            // We set up a CaptureRequest.Builder with the output Surface.
            Log.i(TAG, "TEMPLATE_STILL_CAPTURE - mStopRequestImage " + mStopRequestImage);
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The reader surface is the only target, so every frame the camera delivers goes to
            // mOnImageAvailableListener.
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            // Here, we create a CameraCaptureSession for camera preview.
            mCameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                        Log.i(TAG, "createCaptureSession onConfigured ----OK----");

                        // The camera is already closed
                        if (null == mCameraDevice) {
                            return;
                        }

                        // When the session is ready, we start displaying the preview.
                        mCaptureSession = cameraCaptureSession;
                        try {
                            // Auto focus mode.
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                                       CaptureRequest.CONTROL_AF_MODE_AUTO);

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                                                       CaptureRequest.CONTROL_AWB_MODE_OFF);

                            mPreviewRequestBuilder.set(CaptureRequest.SHADING_MODE, 0);

                            // Flash is turned off.
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                                    CaptureRequest.FLASH_MODE_OFF);

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON);

                            // No video or optical stabilization
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, 0);
                            mPreviewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, 0);

                            // Finally, we start displaying the camera preview.
                            mPreviewRequest = mPreviewRequestBuilder.build();
                            // No capture callback is attached to the repeating request; frames
                            // still arrive through the ImageReader listener.
                            mCaptureSession.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
                        } catch (CameraAccessException e) {
                            Log.w(TAG, "CameraAccessException in onConfigured!");
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "IllegalStateException in onConfigured!");
                        }

                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        Log.e(TAG, "Camera onConfigureFailed --------");
                    }
                }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that the already chosen camera (mCameraId) offers exactly width x height in
     * mImageFormat; returns CAMERASTATE_SUCCESS only for an exact match.
     */
    private int setupCameraOutputs(int width, int height){

        int ret = CAMERASTATE_CONFIGURATION_ERROR;
        int flag = 0;

        if (width < 0 || height < 0) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
            return ret;
        }

        // Force limit to 1080p or below
        if (width > MAX_PREVIEW_WIDTH || height > MAX_PREVIEW_HEIGHT) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
            return ret;
        }

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return CAMERASTATE_SERVICE_NOT_FOUND;
        }

        try {
            // mCameraId is assigned only in getSuitableSize, so a size query must have succeeded
            // before this finds the intended camera.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            // Skip front camera
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return CAMERASTATE_CONFIGURATION_ERROR;
            }

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return CAMERASTATE_CONFIGURATION_ERROR;
            }

            Size[] sizes = map.getOutputSizes(mImageFormat);

            flag = 0;
            for (int i = 0; i < sizes.length; ++i) {
                // The flag stops later entries from matching again; one exact width and height
                // match is enough to succeed.
                if (flag == 0 && sizes[i].getWidth() == width && sizes[i].getHeight() == height) {
                    flag = 1;
                    ret = CAMERASTATE_SUCCESS;

                    Log.v(TAG, String.format("Support size [%d], width = %d, height =%d matched", i, sizes[i].getWidth(), sizes[i].getHeight()));
                }
            }

            if (flag == 0) {
                Log.w(TAG, String.format("Preview size invalid, width = %d, height =%d", width, height));
                return CAMERASTATE_CONFIGURATION_ERROR;
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException in setupCameraOutputs!");
            ret = CAMERASTATE_CONFIGURATION_ERROR;
        } catch (CameraAccessException e) {
            Log.w(TAG, "CameraAccessException in setupCameraOutputs!");
            ret = CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
        }

        return ret;
    }

    @Override
    public int startCamera(int width, int height, VRClientCameraManager.VRCameraCallback callback) {
        int ret;

        Log.i(TAG, String.format("startCamera, width = %d, height =%d", width, height));

        if (mContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", CAMERASTATE_PERMISSION_DENIED));
            return CAMERASTATE_PERMISSION_DENIED;
        }

        ret = setupCameraOutputs(width, height);
        if (ret != CAMERASTATE_SUCCESS) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
            return ret;
        }

        mWidth = width;
        mHeight = height;
        mCameraCallback = callback;
        startBackgroundThread();
        // Two images may be held at once; the listener acquires one at a time and closes it before
        // returning.
        mImageReader = ImageReader.newInstance(width, height, mImageFormat, 2);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

        /** Connect camera */
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            ret = CAMERASTATE_SERVICE_NOT_FOUND;
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
            return ret;
        }

        try {
            // Waits up to 2.5 s for the permit, which a previous stopCamera or an open still
            // pending may hold.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                ret = CAMERASTATE_CAN_NOT_LOCK_CAMERA;
                Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
                return ret;
            }
            // The permit stays held until mStateCallback reports opened, disconnected or error.
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            ret = CAMERASTATE_SUCCESS;
        } catch (CameraAccessException e) {
            ret = CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
            Log.w(TAG, "CameraAccessException in startCamera!");
        } catch (InterruptedException e) {
            ret = CAMERASTATE_UNKNOWN;
        }

        return ret;
    }

    @Override
    public void stopCamera() {
        Log.d(TAG, "stop Camera called");

        boolean locked = false;
        try {
            // Blocks until any open in progress reaches its state callback and releases the
            // permit.
            mCameraOpenCloseLock.acquire();
            locked = true;
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            // Taken so a frame being copied in onImageAvailable finishes before the reader closes.
            synchronized (ImageReaderSync) {
                if (mImageReader != null) {
                    Log.d(TAG, "Close image reader");
                    mImageReader.close();
                    mImageReader = null;
                }
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            if (locked) {
                mCameraOpenCloseLock.release();
            }
        }

        stopBackgroundThread();
    }

    @Override
    protected void finalize() {
        stopCamera();
    }

    private boolean bQuerySize = false;
    /**
     * Picks the first non-front camera that has a stream configuration map, records it in
     * mCameraId, and stores in suitableWidth/suitableHeight the supported size whose height is
     * closest to DEFAULT_HEIGHT.
     */
    private int getSuitableSize() {

        int ret = CAMERASTATE_SUCCESS;

        // Results are cached: once bQuerySize is true, later calls skip the query and return 0. A
        // permission denial or a failed query leaves the flag unset, so that case is queried again
        // next time.
        if (bQuerySize == false) {

            /* check permission */
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                Log.e(TAG, String.format("getSuitableSize unexpect return, VRCamera.CAMERASTATE_PERMISSION_DENIED"));
                return CAMERASTATE_PERMISSION_DENIED;
            }

            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return CAMERASTATE_SERVICE_NOT_FOUND;
            }

            // Find target camera ID, here, we assume the first one which has valid StreamConfigurationMap is the target
            try {
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                    // Skip front camera
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }

                    StreamConfigurationMap map = characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        continue;
                    }

                    int smallestDiff = FRAME_DIFF_MAXIMUM;
                    int diffHeight = FRAME_DIFF_MAXIMUM;

                    /* Support size list */
                    Size[] sizes = map.getOutputSizes(mImageFormat);
                    for (int i = 0; i < sizes.length; ++i) {
                        Log.v(TAG, String.format("Support size [%d], width = %d, height =%d", i, sizes[i].getWidth(), sizes[i].getHeight()));
                        // abs of the size's height and DEFAULT_HEIGHT is the measure; the
                        // comparison below is strict, so on a tie the size listed earlier is kept.
                        diffHeight = abs(sizes[i].getHeight(), DEFAULT_HEIGHT);
                        if (diffHeight < smallestDiff) {
                            suitableHeight = sizes[i].getHeight();
                            suitableWidth = sizes[i].getWidth();
                            smallestDiff = diffHeight;
                        }
                    }

                    Log.v(TAG, String.format("Support size width = %d, height =%d matched", suitableWidth, suitableHeight));
                    mCameraId = cameraId;
                    // Only the first qualifying camera is used; later cameras are not examined.
                    break;
                }
            } catch (CameraAccessException e) {
                ret = CAMERASTATE_CAMERA_ACCESS_EXCEPTION;
            } catch (NullPointerException e) {
                ret = CAMERASTATE_UNKNOWN;
            }

            // A camera list with no qualifying camera still counts as success here, leaving
            // mCameraId and the suitable size unchanged.
            bQuerySize = (ret == CAMERASTATE_SUCCESS);
        }

        return ret;
    }

    @Override
    public int getFrameWidth() {

        int ret = getSuitableSize();
        if (ret != CAMERASTATE_SUCCESS) {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
            return INVALID_FRAMESIZE;
        }

        Log.i(TAG, String.format("Camera2 Preview width =%d", suitableWidth));

        return suitableWidth;
    }

    @Override
    public int getFrameHeight() {

        // Shares getSuitableSize's cache with getFrameWidth, so both report the same selected
        // size.
        int ret = getSuitableSize();
        if (ret != CAMERASTATE_SUCCESS) {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
            return INVALID_FRAMESIZE;
        }

        Log.i(TAG, String.format("Camera2 Preview height =%d", suitableHeight));

        return suitableHeight;
    }

    @Override
    public float[] getCameraIntrinsic() {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            Log.e(TAG, "camera service not found");
            return null;
        }
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            return characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
        } catch (IllegalArgumentException | CameraAccessException ex) {
            Log.w(TAG, "Error when getCameraCharacteristics", ex);
            return null;
        }
    }
}
